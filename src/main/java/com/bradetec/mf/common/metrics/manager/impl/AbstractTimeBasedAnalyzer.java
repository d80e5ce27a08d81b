package com.bradetec.mf.common.metrics.manager.impl;

/**
 * Base class for analyzers that evaluate values against the metrics manager's timing.
 */
public abstract class AbstractTimeBasedAnalyzer
{
    /**
     * Shared with subclasses so rate analyzers can lock it and read its elapsed collection time
     * history.
     */
    protected MetricsManager m_metricsManager;


    protected AbstractTimeBasedAnalyzer( MetricsManager metricsManager )
    {
        m_metricsManager = metricsManager;
    }

}
