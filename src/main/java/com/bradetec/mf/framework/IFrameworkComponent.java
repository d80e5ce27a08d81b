package com.bradetec.mf.framework;

import com.bradetec.mf.common.config.IElementChange;

/**
 * A component of the framework hosted by a container; it is told of the changes of its
 * configuration.
 */
public interface IFrameworkComponent
{
    /**
     * Called with each change to the configuration of the component.
     */
    public void handleElementChange(IElementChange elementChange);
}
