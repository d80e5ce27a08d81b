/*
 * Holds one change to an attribute list in three parts: the deleted item numbers, a map of
 * modified values keyed by Integer, and an array of new items. A custom serialized form starts
 * with a version number. replaceReferences rewrites any Reference values in place through the
 * supplied source, descending into nested values. toAttributeSet writes all three parts as child
 * containers of a plain attribute set, turning nested deltas into nested sets.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.Reference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Internal implementation used for serialization and deserialization
 * of {@link IDeltaAttributeList}.
 */
final class DeltaAttributeList implements IDeltaAttributeList, IDelta, Serializable, ICanReplaceRef {
    private static final long serialVersionUID = 0L;
    private static final int SERIALIZATION_VERSION = 3;

    private int[] m_deletedArray;
    private HashMap m_deltaVals;
    private Object[] m_newItems;

    DeltaAttributeList(int[] deleted, HashMap deltaVals, Object[] newItems) {
        m_deletedArray = deleted;
        m_deltaVals = deltaVals;
        m_newItems = newItems;
    }

    /**
     * Starts from a fixed 64 and adds 16 per deleted number; for example, 3 deleted numbers give
     * 64 + 48 = 112 before the map and new items are counted. Null parts add nothing.
     */
    public int estimateSize() {
        int s = 64; //8*8 for at least
        if (m_deletedArray != null) s += (4 * 4) * m_deletedArray.length;
        if (m_deltaVals != null) s += Util.estimateHashMapSize(m_deltaVals);
        if (m_newItems != null) {
            for (int i = 0; i < m_newItems.length; i++)
                s += Util.estimateSize(m_newItems[i]);
        }
        return s;
    }

    // serialize data in a customized way
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        // The version is written first so readObject can reject a stream in another format before
        // reading any fields.
        out.writeInt(SERIALIZATION_VERSION);

        // readObject reads these three objects back in this same order.
        out.writeObject(m_deletedArray);
        out.writeObject(m_deltaVals);
        out.writeObject(m_newItems);
    }

    // deserialization special arrangements
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
        int version = in.readInt();
        // Reading stops here if the versions differ, so the fields are never filled from a stream
        // in another format.
        if (version != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);

        m_deletedArray = (int[])in.readObject();
        m_deltaVals = (HashMap)in.readObject();
        m_newItems = (Object[])in.readObject();
    }

    /**
     * The deep flag is not read, and nested values are always called with false. Unlike
     * estimateSize, this method dereferences m_newItems and m_deltaVals without a null check. The
     * result is false if any nested call fails or any replaced reference name starts with
     * "/NO_STORAGE:". The replacement is stored either way.
     */
    public boolean replaceReferences(boolean deep, IReplaceRef secondPlaceSource) {
        boolean res = true; 
        for (int i = 0; i < m_newItems.length; i++) {
            Object val = m_newItems[i];
            if (val instanceof ICanReplaceRef) {
                if (!((ICanReplaceRef)val).replaceReferences(false, secondPlaceSource))
                    res = false;
            } else if (val instanceof Reference) {
                Reference newRef = secondPlaceSource.replace((Reference)val);
                if (newRef.getElementName().startsWith("/NO_STORAGE:"))
                    res = false;
                m_newItems[i] = newRef;
            }
        }
        // Iterates over a copy of the keys, so the map can be written to inside the loop.
        Object keys[] = m_deltaVals.keySet().toArray();
        for (int j = 0; j < keys.length; j++) {
            Object key = keys[j];
            Object val = m_deltaVals.get(key);
            if (val instanceof ICanReplaceRef) {
                if (!((ICanReplaceRef)val).replaceReferences(false, secondPlaceSource))
                    res = false;
            } else if (val instanceof Reference) {
                Reference newRef = secondPlaceSource.replace((Reference)val);
                if (newRef.getElementName().startsWith("/NO_STORAGE:"))
                    res = false;
                m_deltaVals.put(key, newRef);
            }
        }
        return res;
    }

    /* ---- Interface IDeltaAttributeList------ */

    public HashMap getModifiedItems() {
        return m_deltaVals;
    }

    public int[] getDeletedItemNumbers() {
        return m_deletedArray;
    }

    public Object[] getNewItems() {
        return m_newItems;
    }

    void toAttributeSet(IAttributeSet set) throws Exception {
        // Marks the set as a serialized delta before adding the DELETED_ITEMS, NEW_ITEMS and
        // DELTA_ITEMS children.
        set.setBooleanAttribute("_MF_DELTA_OJECT_IMPL", Boolean.TRUE);
        IAttributeList deleted = set.createAttributeList("DELETED_ITEMS"); 
        IAttributeList newVals = set.createAttributeList("NEW_ITEMS"); 
        IAttributeSet deltas = set.createAttributeSet("DELTA_ITEMS"); 

        for (int i = 0; i < m_deletedArray.length; i++) 
            deleted.addIntegerItem(new Integer(m_deletedArray[i]));

        for (int i = 0; i < m_newItems.length; i++) 
            ((AttributeList)newVals).addItem(m_newItems[i], false);

        Iterator it = m_deltaVals.keySet().iterator();
        while (it.hasNext()) {
            // Keys must be Integer, or this cast throws. Each key's string form names its entry
            // under DELTA_ITEMS.
            Integer key = (Integer)it.next();
            Object val = m_deltaVals.get(key);
            // Nested set deltas and list deltas become child sets filled recursively. Any other
            // value is stored directly under the key.
            if (val instanceof DeltaAttributeSet) {
                IAttributeSet s = deltas.createAttributeSet(key.toString()); 
                ((DeltaAttributeSet)val).toAttributeSet(s);
            } else
            if (val instanceof IDeltaAttributeList) {
                IAttributeSet s = deltas.createAttributeSet(key.toString()); 
                ((DeltaAttributeList)val).toAttributeSet(s);
            } else {
                ((AttributeSet)deltas).setAttributeObject(key.toString(), val, false);
            }
            
        }
    }
}
