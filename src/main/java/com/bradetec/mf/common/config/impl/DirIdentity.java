package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.dirconfig.IDirIdentity;

/**
 * The identity of a directory: its full path.
 */
public final class DirIdentity extends Identity implements IDirIdentity
{
    private static final long serialVersionUID = 0L;

    /**
     * The full path is passed unchanged to Identity as the name.
     */
    public DirIdentity(String name)
    {
        super(name);
    }
}
