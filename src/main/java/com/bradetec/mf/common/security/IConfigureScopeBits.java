/*
 * Single-bit scope flags for configuration permissions, covering this or all folders and this or
 * all configurations and files; they can be combined with bitwise OR.
 */
package com.bradetec.mf.common.security;

public interface IConfigureScopeBits {

    static public final int THIS_FOLDER_SCOPE                        = 0x0001;
    static public final int ALL_FOLDERS_SCOPE                        = 0x0002;
    static public final int THIS_CONFIGURATION_OR_FILE_SCOPE         = 0x0004;
    static public final int ALL_CONFIGURATIONS_AND_FILES_SCOPE       = 0x0008;
}
