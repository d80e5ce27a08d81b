package com.bradetec.mf.common.config;

/**
 * Information about an attribute beyond its value.
 */
public interface IAttributeMetaData
{
    /**
     * @return true if the value comes from the template (super) element and was not changed in
     *         this subclassed element
     */
    public boolean isFromTemplate();
}
