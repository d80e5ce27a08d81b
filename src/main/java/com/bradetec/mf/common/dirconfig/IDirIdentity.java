package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IIdentity;

/**
 * The identity of a directory (folder) of the directory service; its name is the full path.
 */
public interface IDirIdentity extends IIdentity {
}
