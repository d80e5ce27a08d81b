package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractAgentManagerBean;

/**
 *  Interface for the Agent Manager bean
 */
public interface IAgentManagerBean extends IAbstractAgentManagerBean
{
    /**
     * Marker interface for the agent manager references
     */
    public interface IAMReferences extends IAbstractAMReferences
    {
    }

    /**
     * Interface encapsulating the metrics collection
     */
    public interface IMetricsCollectionType extends IAbstractMetricsCollectionType
    {
    }

}
