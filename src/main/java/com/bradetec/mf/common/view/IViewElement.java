package com.bradetec.mf.common.view;

/**
 * A folder or a link of the logical view.
 */
public interface IViewElement
{
    /**
     * For a Link this is the spelling passed when it was opened, not the lower case storage key.
     */
    public String getName();

    public IViewElementAttributes getAttributes();
}
