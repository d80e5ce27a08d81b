package com.bradetec.mf.common.config;

/**
 * Receives element changes.
 */
public interface IElementChangeHandler
{
    /**
     * getChangeType of the change tells how to read getElement.
     */
    public void handleElementChange(IElementChange change);
}
