/*
 * Names the attributes of the backup agent manager element. Its fixed class is the same
 * AgentManager class as the primary, and it points back to the primary through a config element
 * reference.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IBackupAgentManagerConstants
{
        
    //--- attributes ---
    String DS_TYPE = "MF_BACKUP_AGENT_MANAGER";
    String DS_C_VERSION = "102";
    String DS_P_VERSION = "7.5";

	String ARCHIVE_NAME_ATTR = "ARCHIVE_NAME";
    String CLASSNAME_ATTR = "CLASSNAME";
    String CLASSNAME_FIXED = "com.bradetec.mf.framework.manager.AgentManager";
    String CLASSPATH_ATTR = "CLASSPATH";
    String CONFIG_ELEMENT_REFERENCES_ATTR = "CONFIG_ELEMENT_REFERENCES";
    String PRIMARY_AM_CONFIG_ELEMENT_REF_ATTR = "PRIMARY_AM_CONFIG_ELEMENT_REF";

}
