package com.bradetec.mf.common.config.impl;

/**
 * An object whose references to elements can be replaced, e.g. when names are mapped.
 */
public interface ICanReplaceRef
{
    /**
     * @param isSystemAtts true when the object holds system attributes, where SUPER_REFERENCE is
     *        a String name rather than a Reference
     * @return false if some reference could not be resolved to a stored element
     */
    public boolean replaceReferences(boolean isSystemAtts, IReplaceRef replaceSrvc);
}
