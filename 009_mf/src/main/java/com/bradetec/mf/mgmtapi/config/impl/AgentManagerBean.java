/*
 * Concrete agent-manager bean whose nested types bind the generated metrics-collection and
 * reference wrappers to their public interfaces. All behaviour comes from
 * AbstractAgentManagerBean; the constructors only pass the factory, or parent, name and virtual
 * flag, up the chain.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAgentManagerBean;

public class AgentManagerBean extends AbstractAgentManagerBean  implements IAgentManagerBean
{

    public AgentManagerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * Binds the generated metrics-collection wrapper to IMetricsCollectionType without adding
     * behaviour.
     */
    public static class MetricsCollectionType extends AbstractAgentManagerBean.AbstractMetricsCollectionType implements IAgentManagerBean.IMetricsCollectionType {

        public MetricsCollectionType(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }
    }

    /**
     * Binds the generated reference wrapper to IAMReferences without adding behaviour.
     */
    public static class AMReferences extends AbstractAgentManagerBean.AbstractAMReferences implements IAgentManagerBean.IAMReferences
    {

        public AMReferences(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }

    }
}
