package com.bradetec.mf.framework.monitor.storage.fs;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.MetricsFactory;

import java.io.IOException;

/**
 * A persisted metric: the historical metric built from the metric and its source, found by its
 * name.
 */
public class PSEMetric extends PSEObject {
    /**
     * The name is field 1 of this class's own record, read and written with this class's info, so
     * it does not clash with field 1 that PSEObject keeps under its own info.
     */
    private String m_name;

    public PSEMetric(IMetric metric, String source) throws IOException {
        // The event time is the metric's currency timestamp, and the stored object is the
        // historical form built from the source, not the raw metric.
        super(metric.getCurrencyTimestamp(), source, MetricsFactory.createMetric(source, metric));
        m_name = metric.getMetricIdentity().getName();
    }

    public String getName() {
        // A negative state means the fields are not loaded yet, so the store is asked to fetch
        // them before the name is read.
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_name;
    }

    /**
     * The stored historical metric.
     */
    public IMetric getMetric() throws Exception {
        return (IMetric)getObject();
    }

    public void initializeContents(GenericObject genericobject) {
        super.initializeContents(genericobject);
        // Must use the same index as flushContents, or the name is read back from the wrong field.
        m_name = genericobject.getStringField(1, myOdiClassInfoInstance);
    }

    public void flushContents(GenericObject genericobject) {
        super.flushContents(genericobject);
        genericobject.setStringField(1, m_name, myOdiClassInfoInstance);
    }

    public void clearContents() {
        super.clearContents();
        m_name = null;
    }

    /**
     * Used by the store to create an empty instance that initializeContents fills.
     */
    public PSEMetric(ClassInfo classinfo) {
        super(classinfo);
    }

    static private final ClassInfo getClassInfoInstance() {
        try {
            return ClassInfo.get(Class.forName("com.bradetec.mf.framework.monitor.storage.fs.PSEMetric"));
        } catch (ClassNotFoundException classnotfoundexception) {
            return null;
        }
    }

    /**
     * Resolved once when the class loads; it is null if the class lookup fails.
     */
    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
}
