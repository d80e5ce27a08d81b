package com.bradetec.mf.framework.directory.storage.pse;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;

/**
 * Persistent item of a named collection of strings, found by the string itself.
 */
public class CollectionElement implements IPersistent, IPersistentHooks {
    /**
     * Taken once at construction and stored as field 1, so the hash code stays the same across
     * loads from the store.
     */
    private int ODITheHashCode = HashPersistent.getNextHashCode();

    private String m_name;
    private transient ObjectReference ODIref;
    transient public byte ODIObjectState;

    public CollectionElement(String name) {
        m_name = name;
    }

    public String getName() {
        // A negative state means the contents have not been fetched yet; every field read here is
        // guarded this way.
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_name;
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
        m_name = genericobject.getStringField(2, classinfo);
    }

    public void flushContents(GenericObject genericobject) {
        ClassInfo classinfo = myOdiClassInfoInstance;

        genericobject.setIntField(1, ODITheHashCode, classinfo);
        genericobject.setStringField(2, m_name, classinfo);
    }

    public void clearContents() {
        ODITheHashCode = 0;
        m_name = null;
    }

    /**
     * Used by the store to create an empty instance that initializeContents fills.
     */
    public CollectionElement(ClassInfo classinfo) {
    }

    static private final ClassInfo getClassInfoInstance() {
        try {
            // The class name string must follow any rename of this class; a failed lookup leaves
            // the class info null.
            return ClassInfo.get(Class.forName("com.bradetec.mf.framework.directory.storage.pse.CollectionElement"));
        } catch (ClassNotFoundException classnotfoundexception) {
            return null;
        }
    }

    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
}
