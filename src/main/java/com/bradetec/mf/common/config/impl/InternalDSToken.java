package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.INextVersionToken;

/**
 * The token the directory service uses on its own stored elements: getNextVersion just raises
 * the version by one.
 */
public final class InternalDSToken implements INextVersionToken
{
    /**
     * The class has no fields, so instances differ only by their type.
     */
    private static final long serialVersionUID = 0L;

    public InternalDSToken()
    {
    }
}
