/*
 * Single-bit scope flags for management permissions, ranging from all folders down to one
 * container or one component, and combinable with bitwise OR.
 */
package com.bradetec.mf.common.security;

public interface IManageScopeBits {

    static public final int ALL_FOLDERS_SCOPE             = 0x0001;
    static public final int THIS_CONTAINER_SCOPE          = 0x0002;
    static public final int ALL_CONTAINERS_SCOPE          = 0x0004;
    static public final int THIS_COMPONENT_SCOPE          = 0x0008;
    static public final int ALL_COMPONENTS_SCOPE          = 0x0010;
}
