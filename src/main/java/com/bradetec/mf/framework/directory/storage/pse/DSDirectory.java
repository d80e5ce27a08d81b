package com.bradetec.mf.framework.directory.storage.pse;

import com.bradetec.mf.common.config.impl.EntityName;
import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;

/**
 * Persistent record of one directory of the storage, found by its full name and listed by the
 * name of its parent ("" for the root).
 */
public class DSDirectory implements IPersistent, IPersistentHooks {
    /**
     * Taken once at construction and stored as field 1, so the hash code stays the same across
     * loads from the store.
     */
    private int ODITheHashCode = HashPersistent.getNextHashCode();

    private String m_directoryName;
    /**
     * Stored so listDirectories can query getParentDirectoryName(); it must equal exactly the
     * parent name string the query uses.
     */
    private String m_parentDirectoryName;
    private transient ObjectReference ODIref;
    transient public byte ODIObjectState;

    /**
     * The parent is computed once here and stored; a name EntityName rejects throws
     * IllegalArgumentException, so no record is made.
     */
    public DSDirectory(String directoryName) {
        m_directoryName = directoryName;
        try {
            // the parent as EntityName sees it, which is how PSEStorage names parents when it
            // lists and creates directories
            m_parentDirectoryName = new EntityName(directoryName).getParent();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid directory name " + directoryName);
        }
    }

    public String getDirectoryName() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_directoryName;
    }

    public String getParentDirectoryName() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_parentDirectoryName;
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
     * Field numbers 1 to 3 must match those used in flushContents.
     */
    public void initializeContents(GenericObject genericobject) {
        ClassInfo classinfo = myOdiClassInfoInstance;

        ODITheHashCode = genericobject.getIntField(1, classinfo);
        m_directoryName = genericobject.getStringField(2, classinfo);
        m_parentDirectoryName = genericobject.getStringField(3, classinfo);
    }

    public void flushContents(GenericObject genericobject) {
        ClassInfo classinfo = myOdiClassInfoInstance;

        genericobject.setIntField(1, ODITheHashCode, classinfo);
        genericobject.setStringField(2, m_directoryName, classinfo);
        genericobject.setStringField(3, m_parentDirectoryName, classinfo);
    }

    public void clearContents() {
        ODITheHashCode = 0;
        m_directoryName = null;
        m_parentDirectoryName = null;
    }

    /**
     * Used by the store to create an empty instance that initializeContents fills.
     */
    public DSDirectory(ClassInfo classinfo) {
    }

    static private final ClassInfo getClassInfoInstance() {
        try {
            // The class name string must follow any rename of this class; a failed lookup leaves
            // the class info null.
            return ClassInfo.get(Class.forName("com.bradetec.mf.framework.directory.storage.pse.DSDirectory"));
        } catch (ClassNotFoundException classnotfoundexception) {
            return null;
        }
    }

    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
}
