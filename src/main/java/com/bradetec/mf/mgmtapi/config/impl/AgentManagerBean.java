/*
 * Concrete agent manager bean that binds the generated abstract base to IAgentManagerBean. Its two
 * nested types, for metrics collection and AM references, only forward the parent, name and
 * new-object flag to their generated parents.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;

public class AgentManagerBean extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAgentManagerBean implements com.bradetec.mf.mgmtapi.config.IAgentManagerBean
{
	public AgentManagerBean(MgmtBeanFactory _factory)
	{
		super(_factory);
	}


	/**
	 * Adds nothing beyond implementing IMetricsCollectionType on top of the generated base.
	 */
	public static class MetricsCollectionType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAgentManagerBean.AbstractMetricsCollectionType implements com.bradetec.mf.mgmtapi.config.IAgentManagerBean.IMetricsCollectionType
    {
        public MetricsCollectionType(IMgmtBase _parent, String _name, boolean _newObject) throws MgmtException
        {
            super(_parent, _name, _newObject);
        }
    }   
    /**
     * Pass-through subclass that gives AM references their interface type.
     */
    public static class AMReferences extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAgentManagerBean.AbstractAMReferences implements com.bradetec.mf.mgmtapi.config.IAgentManagerBean.IAMReferences
    {
        public AMReferences(IMgmtBase _parent, String _name, boolean _newObject) throws MgmtException
        {
            super(_parent, _name, _newObject);
        }
    }
}
