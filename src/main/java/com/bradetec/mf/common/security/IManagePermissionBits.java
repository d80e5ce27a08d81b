/*
 * Bit flags for management permissions, covering life-cycle control, metrics, notification
 * subscription, attributes, actions and information. Each right has an allow bit at an even
 * position and a deny bit directly above it, for example ALLOW_SET_ATTRIBUTES 0x0040 and
 * DENY_SET_ATTRIBUTES 0x0080. ManagementPermission.setPermissions rejects a mask with both bits of
 * a pair set.
 */
package com.bradetec.mf.common.security;

public interface IManagePermissionBits {

    static public final int ALLOW_LIFE_CYCLE_CONTROL            = 0x0001;
    static public final int DENY_LIFE_CYCLE_CONTROL             = 0x0002;
    static public final int ALLOW_ENABLE_DISABLE_METRICS        = 0x0004;
    static public final int DENY_ENABLE_DISABLE_METRICS         = 0x0008;
    static public final int ALLOW_NOTIFICATION_SUBSCRIPTION     = 0x0010;
    static public final int DENY_NOTIFICATION_SUBSCRIPTION      = 0x0020;
    static public final int ALLOW_SET_ATTRIBUTES                = 0x0040;
    static public final int DENY_SET_ATTRIBUTES                 = 0x0080;
    static public final int ALLOW_PERFORM_ACTIONS               = 0x0100;
    static public final int DENY_PERFORM_ACTIONS                = 0x0200;
    static public final int ALLOW_GET_INFORMATION               = 0x0400;
    static public final int DENY_GET_INFORMATION                = 0x0800;
}
