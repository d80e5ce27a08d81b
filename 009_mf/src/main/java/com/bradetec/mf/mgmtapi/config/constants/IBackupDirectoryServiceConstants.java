/*
 * Names the attributes of the backup directory service element. It has a fixed component class, a
 * reference back to the primary configuration element, and a host directory that defaults to ".".
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IBackupDirectoryServiceConstants
{
        

    //--- attributes ---	
    String DS_TYPE = "MF_BACKUP_DIRECTORY_SERVICE";
    String DS_C_VERSION = "102";
    String DS_P_VERSION = "7.5";

    String CLASSNAME_ATTR = "CLASSNAME";
    String CLASSNAME_FIXED = "com.bradetec.mf.framework.directory.DSComponent";
    String CONFIG_ELEMENT_REFERENCES_ATTR = "CONFIG_ELEMENT_REFERENCES";
    String PRIMARY_CONFIG_ELEMENT_REF_ATTR = "PRIMARY_CONFIG_ELEMENT_REF";
    String HOST_DIRECTORY_ATTR = "HOST_DIRECTORY";
    String HOST_DIRECTORY_DEFAULT = ".";

	
}
