/*
 * Declares the attribute key strings of a backup agent manager configuration element, with no
 * defaults.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IBackupAgentManagerConstants extends IVersion
{
    public static final String DS_TYPE="MF_BACKUP_AGENT_MANAGER";
    
    public static final String ARCHIVE_NAME_ATTR="ARCHIVE_NAME";
    public static final String CLASSNAME_ATTR="CLASSNAME";
    /**
     * Holds the same class name string as the agent manager constants, so both element types name
     * one class.
     */
    public static final String CLASSNAME_FIXED
        = "com.bradetec.mf.framework.manager.AgentManager";
    public static final String CLASSPATH_ATTR="CLASSPATH";
    public static final String CONFIG_ELEMENT_REFERENCES_ATTR="CONFIG_ELEMENT_REFERENCES";
    public static final String PRIMARY_AM_CONFIG_ELEMENT_REF_ATTR="PRIMARY_AM_CONFIG_ELEMENT_REF";

} // end of class IBackupAgentManagerConstants
