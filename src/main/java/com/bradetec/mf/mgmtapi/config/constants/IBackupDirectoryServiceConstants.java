/*
 * Declares the attribute key strings of a backup directory service configuration element,
 * including a fixed class name and a reference key to its primary element.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IBackupDirectoryServiceConstants extends IVersion
{
    public static final String DS_TYPE="MF_BACKUP_DIRECTORY_SERVICE";
    
    public static final String CLASSNAME_ATTR="CLASSNAME";
    public static final String CLASSNAME_FIXED
        = "com.bradetec.mf.framework.directory.DSComponent";
    public static final String CONFIG_ELEMENT_REFERENCES_ATTR="CONFIG_ELEMENT_REFERENCES";
    public static final String PRIMARY_CONFIG_ELEMENT_REF_ATTR="PRIMARY_CONFIG_ELEMENT_REF";
    public static final String HOST_DIRECTORY_ATTR="HOST_DIRECTORY";
    /**
     * The default path "." is the same default the collections monitor uses for its directory.
     */
    public static final String HOST_DIRECTORY_DEFAULT=".";

} // end of class IBackupDirectoryServiceConstants
