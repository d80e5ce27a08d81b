/*
 * Concrete backup agent-manager bean that binds its generated reference wrapper to IAMReferences.
 * It adds no behaviour beyond passing constructor arguments to the generated bases.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractBackupAgentManagerBean;

public class BackupAgentManagerBean extends AbstractBackupAgentManagerBean implements IBackupAgentManagerBean
{

    public BackupAgentManagerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }


    /**
     * Nested reference type; the constructor only forwards parent, name and virtual flag.
     */
    public static class AMReferences extends AbstractAMReferences implements IAMReferences
    {

        public AMReferences(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }

    }

}
