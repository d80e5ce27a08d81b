package com.bradetec.mf.framework.directory.storage.pse;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;

/**
 * Persistent piece of a DSBlob: the bytes of one chunk.
 */
public class DSBlobChunk implements IPersistent, IPersistentHooks {
    /**
     * Taken once at construction and stored as field 1, so the hash code stays the same across
     * loads from the store.
     */
    private int ODITheHashCode = HashPersistent.getNextHashCode();

    private byte[] m_bytes;
    private transient ObjectReference ODIref;
    transient public byte ODIObjectState;

    /**
     * The array is kept as given, not copied, so the caller must not change it afterwards.
     */
    public DSBlobChunk(byte[] bytes) {
        m_bytes = bytes;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getBytes() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }
        // an array has no read barrier of its own: its contents are fetched explicitly
        if (m_bytes != null) {
            ObjectStore.fetch(m_bytes);
        }

        return m_bytes;
    }

    public int getSize() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        // Only the length is read, so this skips the explicit array fetch that getBytes makes; a
        // chunk without an array has size 0.
        return m_bytes == null ? 0 : m_bytes.length;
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
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return ODITheHashCode;
    }

    /**
     * Field numbers 1 and 2 must match those used in flushContents.
     */
    public void initializeContents(GenericObject genericobject) {
        ClassInfo classinfo = myOdiClassInfoInstance;

        ODITheHashCode = genericobject.getIntField(1, classinfo);
        m_bytes = (byte[])genericobject.getArrayField(2, classinfo);
    }

    public void flushContents(GenericObject genericobject) {
        ClassInfo classinfo = myOdiClassInfoInstance;

        genericobject.setIntField(1, ODITheHashCode, classinfo);
        genericobject.setArrayField(2, m_bytes, classinfo);
    }

    public void clearContents() {
        ODITheHashCode = 0;
        m_bytes = null;
    }

    /**
     * Used by the store to create an empty instance that initializeContents fills.
     */
    public DSBlobChunk(ClassInfo classinfo) {
    }

    static private final ClassInfo getClassInfoInstance() {
        try {
            // The class name string must follow any rename of this class; a failed lookup leaves
            // the class info null.
            return ClassInfo.get(Class.forName("com.bradetec.mf.framework.directory.storage.pse.DSBlobChunk"));
        } catch (ClassNotFoundException classnotfoundexception) {
            return null;
        }
    }

    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
}
