package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractBackupAgentManagerBean;

/**
 *  Interface for the Backup Agent Manager bean
 *
 */
public interface IBackupAgentManagerBean extends IAbstractBackupAgentManagerBean
{
    /**
     * Marker interface for the backup agent manager references
     */
    public interface IAMReferences extends IAbstractAMReferences
    {
    }

}
