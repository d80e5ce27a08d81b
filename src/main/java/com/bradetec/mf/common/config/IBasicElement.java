package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * What an element and the delta of an element have in common.
 */
public interface IBasicElement extends Serializable
{
    public IElementIdentity getIdentity();

    /**
     * Lets a receiver tell a deletion apart from a new or changed element.
     */
    public boolean isDeleted();
}
