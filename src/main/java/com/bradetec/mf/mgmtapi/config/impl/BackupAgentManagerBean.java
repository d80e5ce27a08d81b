/*
 * Concrete backup agent manager bean that pairs the generated abstract base with
 * IBackupAgentManagerBean.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean;

public class BackupAgentManagerBean
extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractBackupAgentManagerBean
implements IBackupAgentManagerBean
{
	public BackupAgentManagerBean( MgmtBeanFactory _factory )
	{
		super( _factory );
	}


    /**
     * The AM references type for this bean, separate from AgentManagerBean.AMReferences because it
     * extends a different generated parent.
     */
    public static class AMReferences extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractBackupAgentManagerBean.AbstractAMReferences implements com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean.IAMReferences
{
    public AMReferences( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}
}
