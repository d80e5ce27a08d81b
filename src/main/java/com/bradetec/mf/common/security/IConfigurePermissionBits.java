/*
 * Bit flags for configuration permissions, paired so that each allow bit sits at an even position
 * with its deny bit one position higher, the pairing ManagementPermission.setPermissions checks.
 */
package com.bradetec.mf.common.security;

public interface IConfigurePermissionBits {

    static public final int ALLOW_READ               = 0x0001;
    static public final int DENY_READ                = 0x0002;
    static public final int ALLOW_WRITE              = 0x0004;
    static public final int DENY_WRITE               = 0x0008;
    static public final int ALLOW_DELETE             = 0x0010;
    static public final int DENY_DELETE              = 0x0020;
    static public final int ALLOW_SET_PERMISSIONS    = 0x0040;
    static public final int DENY_SET_PERMISSIONS     = 0x0080;
}
