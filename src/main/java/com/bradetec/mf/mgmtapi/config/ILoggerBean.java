package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractLoggerBean;

/**
 * This interface represents the Logger bean.
 */
public interface ILoggerBean extends IAbstractLoggerBean
{
    /**
     *  Represents the metrics collection property.
     */
    public interface IMetricsCollectionType extends IAbstractMetricsCollectionType
    {
        // no special methods
    }

    /**
     * Represents the component collections for the current logger.
     */
    public interface IComponentCollectionsType extends IAbstractComponentCollectionsType
    {
    }
}
