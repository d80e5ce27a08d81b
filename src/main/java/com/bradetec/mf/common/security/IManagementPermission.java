/*
 * Describes one permission entry: a named principal with its kind (unknown, user or group), plus a
 * scope mask and a permission mask that can be changed after creation. The two type strings tell
 * configure permissions apart from manage permissions.
 */
package com.bradetec.mf.common.security;

public interface IManagementPermission {

    static public final String  SUPER_USER_NAME = "Administrator";

    static public final String  CONFIGURE_TYPE = "configure";
    static public final String  MANAGE_TYPE = "manage";

    static public final short   UNKNOWN_PRINCIPAL_TYPE = 0;
    static public final short   USER_PRINCIPAL_TYPE = 1;
    static public final short   GROUP_PRINCIPAL_TYPE = 2;

    public String getPrincipal();
    public short getPrincipalType();

    public int getScope();
    public void setScope(int scope);

    public int getPermissions();
    public void setPermissions(int permissions);
}
