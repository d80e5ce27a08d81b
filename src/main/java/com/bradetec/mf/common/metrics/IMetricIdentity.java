package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * The hierarchical name of a metric, e.g. "system.memory.CurrentUsage". A name may end in "*" to
 * stand for all metrics below its parent.
 */
public interface IMetricIdentity extends Serializable
{
    /**
     * This is one shared zero-length array for places that return no identities. Having no
     * elements, it cannot be changed, so all callers can share it.
     */
    public static final IMetricIdentity[] EMPTY_METRIC_IDENTITY_ARRAY = new IMetricIdentity[0];

    /**
     * @return the name components, one per level of the hierarchy.
     */
    public String[] getNameComponents();

    /**
     * @return the components joined with dots.
     */
    public String getName();

    /**
     * @return a dotted name that createMetricIdentity(String) splits back into the same
     * components.
     */
    public String getAbsoluteName();

    /**
     * @return true when this identity equals the given one or falls under the given pattern.
     */
    public boolean isInstanceOf(IMetricIdentity refId);
}
