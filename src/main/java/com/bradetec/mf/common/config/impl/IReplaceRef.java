package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

/**
 * Gives the replacement of a reference or of an element name.
 */
public interface IReplaceRef
{
    public Reference replace(Reference ref);

    /**
     * Only this path form declares VersionOutofSyncException; the Reference form declares none.
     */
    public String replace(String path) throws VersionOutofSyncException;
}
