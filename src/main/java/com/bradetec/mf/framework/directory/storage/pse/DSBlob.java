/*
 * Persistent container that keeps a blob as an ordered vector of DSBlobChunk objects, plus a
 * running byte total and a chunk count. Each read of a persisted field first calls
 * ObjectStore.fetch when the state byte is negative. Each write first calls ObjectStore.dirty when
 * bit 0x2 of the state is set. initializeContents and flushContents copy the four persisted fields
 * to and from GenericObject slots 1 to 4, and clearContents zeroes them. preDestroyPersistent
 * destroys each chunk and then the vector.
 */
package com.bradetec.mf.framework.directory.storage.pse;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;
import com.zenvenix.util.OSVector;

public class DSBlob implements IPersistent, IPersistentHooks {
    /**
     * Persisted in slot 1, so initializeContents replaces this freshly assigned value with the
     * stored one when the object is reloaded.
     */
    private int ODITheHashCode = HashPersistent.getNextHashCode();
    
    /**
     * Sum of getSize() over the chunks passed to addChunk.
     */
    private int m_blobSize;
    /**
     * Count of chunks added; preDestroyPersistent loops this many times over the vector, so it
     * must not exceed the vector's size.
     */
    private int m_blobLength;
    private OSVector m_blobChunks;
    private transient ObjectReference ODIref;
    transient public byte ODIObjectState;

    public DSBlob() {
        m_blobSize = 0;
        m_blobLength = 0;
        m_blobChunks = new OSVector();
    }

    public int getBlobSize() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_blobSize;
    }

    public void setBlobSize(int val) {
        if ((ODIObjectState & 0x2) != 0) {
            ObjectStore.dirty(this);
        }

        m_blobSize = val;
    }

    public int getBlobLength() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return m_blobLength;
    }

    public void setBlobLength(int val) {
        if ((ODIObjectState & 0x2) != 0) {
            ObjectStore.dirty(this);
        }

        m_blobLength = val;
    }

    public DSBlobChunk getBlobChunk(int idx) {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return (DSBlobChunk)m_blobChunks.get(idx);
    }

    public void addChunk(DSBlobChunk chunk) {
        // The dirty call comes before the vector and both counters change.
        if ((ODIObjectState & 0x2) != 0) {
            ObjectStore.dirty(this);
        }

        // Appends at the end, so indexes in getBlobChunk follow insertion order: adding chunks of
        // size 100 then 50 to an empty blob gives size 150 and length 2.
        m_blobChunks.add(m_blobChunks.size(), chunk);

        m_blobSize += chunk.getSize();
        m_blobLength += 1;
    }

    public void preDestroyPersistent() {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        
        // Destroys chunks by index from 0 up to m_blobLength, then destroys the vector itself.
        for (int i = 0; i < m_blobLength; i++ ) {
            Object chunk = m_blobChunks.get(i);
            ObjectStore.destroy(chunk);
        }
        ObjectStore.destroy(m_blobChunks);

        if ((ODIObjectState & 0x2) != 0) {
            ObjectStore.dirty(this);
        }

        // The field is nulled so the blob keeps no reference to the destroyed vector.
        m_blobChunks = null;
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

    protected synchronized Object clone() throws CloneNotSupportedException {
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        // Object.clone copies fields shallowly, so the copy shares the same chunk vector.
        DSBlob object = (DSBlob)super.clone();

        // A new hash code, a null store reference and state 0 keep the copy from carrying the
        // original's persistent identity.
        object.ODITheHashCode = object.ODIComputeHashCode();
        object.ODIref = null;
        object.ODIObjectState = 0;

        return object;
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

    /**
     * Identity comparison inherited from Object.
     */
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Override <code>Object.hashCode()</code> to make sure that this object
     * has a valid hash code.
     */
    public int hashCode() {
        // ODITheHashCode is a persisted field that clearContents zeroes, so it is fetched before
        // being returned.
        if (ODIObjectState<0) {
            ObjectStore.fetch(this);
        }

        return ODITheHashCode;
    }

    private int ODIComputeHashCode() {
        return HashPersistent.getNextHashCode();
    }

    public void initializeContents(GenericObject genericobject) {
        ClassInfo classinfo = myOdiClassInfoInstance;

        ODITheHashCode = genericobject.getIntField(1, classinfo);
        m_blobSize = genericobject.getIntField(2, classinfo);
        m_blobLength = genericobject.getIntField(3, classinfo);
        m_blobChunks = (OSVector)genericobject.getClassField(4, classinfo);
    }

    public void flushContents(GenericObject genericobject) {
        ClassInfo classinfo = myOdiClassInfoInstance;

        genericobject.setIntField(1, ODITheHashCode, classinfo);
        genericobject.setIntField(2, m_blobSize, classinfo);
        genericobject.setIntField(3, m_blobLength, classinfo);
        genericobject.setClassField(4, m_blobChunks, classinfo);
    }

    public void clearContents() {
        ODITheHashCode = 0;
        m_blobSize = 0;
        m_blobLength = 0;
        m_blobChunks = (OSVector)null;
    }


    /**
     * Only the hash-code field initializer runs here; m_blobChunks stays null, unlike in the
     * no-argument constructor.
     */
    public DSBlob(ClassInfo classinfo) {
    }

    /**
     * Returns null instead of throwing if the class cannot be loaded, and initializeContents and
     * flushContents then pass that null on.
     */
    static private final ClassInfo getClassInfoInstance() {
        try {
            return ClassInfo.get(Class.forName("com.bradetec.mf.framework.directory.storage.pse.DSBlob"));
        } catch (ClassNotFoundException classnotfoundexception) {
            return null;
        }
    }

    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
}
