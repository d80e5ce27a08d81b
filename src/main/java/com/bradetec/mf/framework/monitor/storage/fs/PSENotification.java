package com.bradetec.mf.framework.monitor.storage.fs;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.bradetec.mf.common.runtime.INotification;

import java.io.IOException;

/**
 * A persisted notification, found by its type and its source's canonical name.
 */
public class PSENotification extends PSEObject {
    /**
     * The type is field 1 of this class's own record, kept apart from PSEObject's fields by this
     * class's info.
     */
    private String m_type;

    public PSENotification(INotification notification) throws IOException {
        // The event time is the notification's own time stamp, and the source is its canonical
        // name. The notification itself is serialized unchanged.
        super(notification.getTimeStamp(), notification.getSourceIdentity().getCanonicalName(), notification);
        m_type = notification.getType();
    }

    public String getType() {
        // A negative state means the fields are not loaded yet, so they are fetched before the
        // type is read.
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_type;
    }

    /**
     * The stored notification.
     */
    public INotification getNotification() throws Exception {
        return (INotification)getObject();
    }

    public void initializeContents(GenericObject genericobject) {
        super.initializeContents(genericobject);
        // Must use the same index as flushContents, or the type is read back from the wrong field.
        m_type = genericobject.getStringField(1, myOdiClassInfoInstance);
    }

    public void flushContents(GenericObject genericobject) {
        super.flushContents(genericobject);
        genericobject.setStringField(1, m_type, myOdiClassInfoInstance);
    }

    public void clearContents() {
        super.clearContents();
        m_type = null;
    }

    /**
     * Used by the store to create an empty instance that initializeContents fills.
     */
    public PSENotification(ClassInfo classinfo) {
        super(classinfo);
    }

    static private final ClassInfo getClassInfoInstance() {
        try {
            return ClassInfo.get(Class.forName("com.bradetec.mf.framework.monitor.storage.fs.PSENotification"));
        } catch (ClassNotFoundException classnotfoundexception) {
            return null;
        }
    }

    /**
     * Resolved once when the class loads; it is null if the class lookup fails.
     */
    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
}
