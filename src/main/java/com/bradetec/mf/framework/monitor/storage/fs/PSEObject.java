package com.bradetec.mf.framework.monitor.storage.fs;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;

import java.io.IOException;
import java.io.Serializable;

/**
 * A persisted history item: the serialized event with its source, its event time and the time
 * it was taken for storage. The event time is kept negated, so that the ordered index on
 * getTimestamp() runs from the newest item to the oldest; queries compare it with negated bounds.
 */
public abstract class PSEObject implements IPersistent, IPersistentHooks {
    /**
     * Taken once at creation and stored as field 1, so a stored object reports the same hashCode
     * each time it is loaded again.
     */
    private int ODITheHashCode = HashPersistent.getNextHashCode();

    private long m_timestamp;
    private long m_storageTimestamp;
    private String m_source;
    private byte[] m_bytes;
    /**
     * The reference and the state belong to the in-memory object only and are never written to the
     * record.
     */
    private transient ObjectReference ODIref;
    transient public byte ODIObjectState;

    protected PSEObject(long timestamp, String source, Serializable object) throws IOException {
        // For example, an event at 1000 is kept as -1000 and a later one at 2000 as -2000, so
        // ascending order puts the later event first.
        m_timestamp = 0 - timestamp;
        // The storage time is taken when this object is built, not when the store writes it.
        m_storageTimestamp = System.currentTimeMillis();
        m_source = source;
        // The event is serialized here, so later changes to the event object do not reach the
        // stored copy.
        m_bytes = FSStorage.toBytes(object);
    }

    /**
     * The negated event time.
     */
    public long getTimestamp() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_timestamp;
    }

    public long getStorageTimestamp() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_storageTimestamp;
    }

    public String getSource() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_source;
    }

    /**
     * A new copy of the persisted event.
     */
    public Object getObject() throws Exception {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        // an array has no read barrier of its own: its contents are fetched explicitly
        ObjectStore.fetch(m_bytes);
        // Each call deserializes again, so two calls never return the same instance.
        return FSStorage.fromBytes(m_bytes);
    }

    //
    // IPersistent interface methods
    //
    public ObjectReference ODIgetRef() {
        return ODIref;
    }

    public void ODIsetRef(ObjectReference objectreference) {
        ODIref = objectreference;
    }

    public byte ODIgetState() {
        return ODIObjectState;
    }

    public void ODIsetState(byte state) {
        ODIObjectState = state;
    }

    //
    // IPersistentHooks interface methods
    //
    public void postInitializeContents() {
    }

    public void preFlushContents() {
    }

    public void preClearContents() {
    }

    public void preDestroyPersistent() {
    }

    public int hashCode() {
        // Fetched first, because an unloaded instance does not hold the stored hash code yet.
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return ODITheHashCode;
    }

    public void initializeContents(GenericObject genericobject) {
        // Field indexes 1 to 5 must match flushContents exactly; a subclass keeps its own fields
        // under its own class info.
        ClassInfo classinfo = myOdiClassInfoInstance;

        ODITheHashCode = genericobject.getIntField(1, classinfo);
        m_timestamp = genericobject.getLongField(2, classinfo);
        m_storageTimestamp = genericobject.getLongField(3, classinfo);
        m_source = genericobject.getStringField(4, classinfo);
        m_bytes = (byte[])genericobject.getArrayField(5, classinfo);
    }

    public void flushContents(GenericObject genericobject) {
        ClassInfo classinfo = myOdiClassInfoInstance;

        genericobject.setIntField(1, ODITheHashCode, classinfo);
        genericobject.setLongField(2, m_timestamp, classinfo);
        genericobject.setLongField(3, m_storageTimestamp, classinfo);
        genericobject.setStringField(4, m_source, classinfo);
        genericobject.setArrayField(5, m_bytes, classinfo);
    }

    public void clearContents() {
        ODITheHashCode = 0;
        m_timestamp = 0L;
        m_storageTimestamp = 0L;
        m_source = null;
        m_bytes = null;
    }

    /**
     * Used by the store to create an empty instance that initializeContents fills.
     */
    protected PSEObject(ClassInfo classinfo) {
    }

    static private final ClassInfo getClassInfoInstance() {
        try {
            return ClassInfo.get(Class.forName("com.bradetec.mf.framework.monitor.storage.fs.PSEObject"));
        } catch (ClassNotFoundException classnotfoundexception) {
            return null;
        }
    }

    /**
     * Resolved once when the class loads; it is null if the class lookup fails.
     */
    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
}
