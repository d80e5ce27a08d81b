/*
 * Records the changes made to one typed attribute set: which attribute names were deleted, added
 * or modified, plus a map from each name to its new value, where a value may itself be a nested
 * delta of a child set or list. The constructor sorts names into the three lists from a map of
 * status codes. The lists and value map are then queried, serialized behind a leading version
 * number, written out into a plain attribute set, or merged with another delta. Merging and
 * reverting use HashMap-backed name sets and rebuild the three arrays afterwards, so array order
 * after those calls follows HashMap iteration.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

final class DeltaAttributeSet implements IDeltaAttributeSet, IDelta, Serializable, ICanReplaceRef
{
    private static final long serialVersionUID = 0L;
	/**
	 * Written first by writeObject and compared by readObject; a stream carrying any other number
	 * is handed to Util's mismatch handler before any field is read.
	 */
	private static final int SERIALIZATION_VERSION = 3;
    private String m_typeName;
    private HashMap m_deltaValues;   //<String, ANY_TYPE>
    /**
     * The constructor and every method that replaces these arrays assign non-null arrays, and
     * emptyDelta, toAttributeSet and the merge methods read their length without a null check.
     */
    private String[] m_deletedAttributes;
    private String[] m_modifiedAttributes;
    private String[] m_newAttributes;


    /**
     * attrMods maps attribute names to Integer status codes: 1 deleted, 2 new, 3 modified. Any
     * other code is ignored, so that name lands in no list. deltaValues is kept by reference, not
     * copied. Example: {a=1, b=3, c=2, d=3} gives deleted [a], new [c] and modified [b, d], in
     * key-set order.
     */
    DeltaAttributeSet(String typeName, HashMap attrMods, HashMap deltaValues)     //<String, AttributeSetInternal::ModificationStatus>
    {
        m_typeName = typeName;
        m_deltaValues = deltaValues;

        // Sizes the arrays in a first pass and fills them in a second; both passes walk the same
        // unchanged key set, so each index ends exactly at its array's length.
        Set<String> keySet = attrMods.keySet();
        int deletedCount = 0;
        int newCount = 0;
        int modifiedCount = 0;
        for (String key : keySet)
        {
            // Each status value must be an Integer; any other type throws ClassCastException.
            switch ( ( (Integer)attrMods.get(key) ).intValue())
            {
                case 1 : // deleted
                    ++deletedCount;
                    break;

                case 2 : // new
                    ++newCount;
                    break;

                case 3 : // modified
                    ++modifiedCount;
                    break;
                default :
                    break;
            }//end switch
        }

        m_deletedAttributes = new String[deletedCount];
        m_newAttributes = new String[newCount];
        m_modifiedAttributes = new String[modifiedCount];

        int deletedIndex = 0;
        int newIndex = 0;
        int modifiedIndex = 0;
        for (String key : keySet)
        {
            switch ( ( (Integer)attrMods.get(key) ).intValue())
            {
                case 1 : // deleted
                    m_deletedAttributes[ deletedIndex++ ] = key;
                    break;

                case 2 : // new
                    m_newAttributes[ newIndex++ ] = key;
                    break;

                case 3 : // modified
                    m_modifiedAttributes[ modifiedIndex++ ] = key;
                    break;
                default :
                    break;
            }//end switch
        }


    }

    /**
     * Looks only at the name lists, so a delta whose value map still holds entries but whose three
     * lists are empty counts as empty.
     */
    public boolean emptyDelta()
    {
        return ( m_deletedAttributes.length == 0 &&
                 m_newAttributes.length == 0 &&
                 m_modifiedAttributes.length == 0 );
    }


    public int estimateSize()
    {
        // A fixed 64 for the object itself plus Util's estimates for the type name, the value map
        // and every listed name; the null checks cover fields that readObject may have set to
        // null.
        int totalSize = 64 + Util.estimateSize(m_typeName);

        if ( m_deltaValues != null )
        {
            totalSize += Util.estimateHashMapSize(m_deltaValues);
        }

        if ( m_deletedAttributes != null )
        {
            for (int i = 0; i < m_deletedAttributes.length; i++)
            {
                totalSize += Util.estimateSize (m_deletedAttributes[i]);
            }
        }

        if ( m_modifiedAttributes != null )
        {
            for (int i = 0; i < m_modifiedAttributes.length; i++)
            {
                totalSize += Util.estimateSize (m_modifiedAttributes[i]);
            }
        }

        if ( m_newAttributes != null )
        {
            for (int i = 0; i < m_newAttributes.length; i++)
            {
                totalSize += Util.estimateSize (m_newAttributes[i]);
            }
        }

        return totalSize;
    }
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The order below is the wire format: readObject reads the same five objects in the same
        // order after the version number.
        out.writeInt( SERIALIZATION_VERSION );

        out.writeObject(m_typeName);
        out.writeObject(m_deltaValues);
        out.writeObject(m_deletedAttributes);
        out.writeObject(m_modifiedAttributes);
        out.writeObject(m_newAttributes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        int readSerialVersion = in.readInt();

        if (readSerialVersion != SERIALIZATION_VERSION)
        {
			Util.throwSerialVersionMismatch(readSerialVersion, SERIALIZATION_VERSION);
        }

        m_typeName = (String)in.readObject();
        m_deltaValues = (HashMap)in.readObject();
        m_deletedAttributes = (String[])in.readObject();
        m_modifiedAttributes = (String[])in.readObject();
        m_newAttributes = (String[])in.readObject();
    }

    // ICanReplaceRef
    public boolean replaceReferences(boolean isSys, IReplaceRef replacer)
    {
        // Returns true only when every reference at this level and in nested replaceable values
        // resolved; a Reference whose replacement name starts with /NO_STORAGE: is still stored
        // but clears the result.
        boolean replacedAll = true;
        Set<String> keys = m_deltaValues.keySet();

        // Putting a new value under an existing key is not a structural change to a HashMap, so
        // the puts inside this loop do not break the key-set iteration.
        for (String key : keys)
        {
            Object value = m_deltaValues.get(key);
            // SUPER_REFERENCE is replaced as a string only in system sets; any failure there is
            // printed and rethrown as an Error, which ends the whole walk.
            if (isSys && key.equals("SUPER_REFERENCE"))
            {
                // Replace ony internal super reference.
                try
                {
                    m_deltaValues.put(key, replacer.replace((String) value));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw new Error(e.toString());
                }
            }
            else if (value instanceof ICanReplaceRef)
            {
                // A nested value is treated as system only when it sits under
                // _MF_SYSTEM_ATTRIBUTES, whatever isSys is at this level.
                if (!((ICanReplaceRef) value).replaceReferences(key.equals("_MF_SYSTEM_ATTRIBUTES"), replacer))
                {
                    replacedAll = false;
                }
            }
            else if (value instanceof Reference)
            {
                Reference newRef = replacer.replace((Reference)value);
                if (newRef.getElementName().startsWith("/NO_STORAGE:"))
                {
                    replacedAll = false;
                }
                m_deltaValues.put(key, newRef);
            }
        }

        return replacedAll;
    }

    String getTypeName()
    {
        return m_typeName;
    }

    public String[] getDeletedAttributesNames()
    {
        return m_deletedAttributes;
    }

    public String[] getModifiedAttributesNames()
    {
        return m_modifiedAttributes;
    }

    public String[] getNewAttributesNames()
    {
        return m_newAttributes;
    }

    /**
     * A name absent from the value map or mapped to null raises NotModifiedAttException; getValue
     * is the package-level variant that returns null instead.
     */
    public Object getNewValue(String attName) throws NotModifiedAttException
    {
        Object val = m_deltaValues.get(attName);
        if ( val == null )
        {
            throw new NotModifiedAttException();
        }
        return val;
    }

    Object getValue(String attName)
    {
        return m_deltaValues.get(attName);
    }

    void toAttributeSet(IAttributeSet as) throws Exception
    {
        // Flattens the delta into the given set: a boolean marker, the type name, three string
        // lists of names and a DELTA_VALUES child set. Nested deltas are written recursively into
        // child sets of the same shape, and every other value is stored as it is.
        as.setBooleanAttribute("_MF_DELTA_OJECT_IMPL", Boolean.TRUE);
        as.setStringAttribute("TYPE_NAME", m_typeName);

        IAttributeList deleted = as.createAttributeList("DELETED_ATTRIBUTES");
        IAttributeList newAtt = as.createAttributeList("NEW_ATTRIBUTES");
        IAttributeList modified = as.createAttributeList("MODIFIED_ATTRIBUTES");
        IAttributeSet values = as.createAttributeSet("DELTA_VALUES");

        for (int i = 0; i < m_deletedAttributes.length; i++)
        {
            deleted.addStringItem(m_deletedAttributes[i]);
        }
        for (int i = 0; i < m_newAttributes.length; i++)
        {
            newAtt.addStringItem(m_newAttributes[i]);
        }
        for (int i = 0; i < m_modifiedAttributes.length; i++)
        {
            modified.addStringItem(m_modifiedAttributes[i]);
        }

        Iterator it = m_deltaValues.keySet().iterator();
        while(it.hasNext())
        {
            String prop = (String)it.next();
            Object obj = m_deltaValues.get(prop);
            if (obj instanceof IDeltaAttributeSet)
            {
                IAttributeSet modAtt = values.createAttributeSet(prop);
                ((DeltaAttributeSet)obj).toAttributeSet(modAtt);
            }
            else if (obj instanceof IDeltaAttributeList)
            {
                IAttributeSet modAtt = values.createAttributeSet(prop);
                ((DeltaAttributeList)obj).toAttributeSet(modAtt);
            }
            else
            {
                ((AttributeSet)values).setAttributeObject(prop, obj, false);
            }
        }
    }
    ////////////////////////// Delta building //////////////////////

    void adjustToSubclassedModification(DeltaAttributeSet originalModification)
    {
        // Create local representaion of deleted/modified/new positions
        HashMap newAttrs = new HashMap();
        // Folds originalModification into this delta, and the original wins on conflict. Its
        // deletions drop a name from this delta's new and modified sets and from the value map.
        // Its new names are taken out of the deleted set and get the original value. Its
        // modifications are merged with whatever this delta holds for that name. HashMaps with
        // dummy values serve as name sets. Example: this delta new {a}, original deleted {a} and
        // new {b}, gives new {b} and deleted {a}.
        for (int i = 0; i < m_newAttributes.length; i++)
        {
            newAttrs.put(m_newAttributes[i], "");
        }
        HashMap modifiedAttrs = new HashMap();
        for (int i = 0; i < m_modifiedAttributes.length; i++)
        {
            modifiedAttrs.put(m_modifiedAttributes[i], "");
        }
        HashMap deletedAttrs = new HashMap();
        for (int i = 0; i < m_deletedAttributes.length; i++)
        {
            deletedAttrs.put(m_deletedAttributes[i], "");
        }

        // Merge with maybe existig mods
        for (int i = 0; i < originalModification.m_deletedAttributes.length; i++)
        {
            String delName = originalModification.m_deletedAttributes[i];
            newAttrs.remove(delName);
            modifiedAttrs.remove(delName);
            m_deltaValues.remove(delName);
            deletedAttrs.put(delName, "");
        }

        for (int i = 0; i < originalModification.m_newAttributes.length; i++)
        {
            String newName = originalModification.m_newAttributes[i];
            deletedAttrs.remove(newName);
            newAttrs.put(newName, "");
            m_deltaValues.put(newName,
                        originalModification.m_deltaValues.get(newName));
        }

        for (int i = 0; i < originalModification.m_modifiedAttributes.length; i++)
        {
            String modName = originalModification.m_modifiedAttributes[i];

            // For a name in the new set, a nested original delta is applied in place to the
            // AttributeSet this delta holds for it, and a plain original value replaces it.
            if (newAttrs.get(modName) != null)
            {
                Object origObject = originalModification.m_deltaValues.get(modName);
                if (! (origObject instanceof DeltaAttributeSet))
                {
                    m_deltaValues.put(modName, origObject);
                }
                else
                {
                    try
                    {
                        AttributeSet modifyingAttributeSet = (AttributeSet) m_deltaValues.get(modName);
                        modifyingAttributeSet.applyDelta((DeltaAttributeSet) origObject);
                    }
                    catch(AttributeSetTypeException exception)
                    {// Should never happen
                        throw new Error(exception.toString());
                    }
                }
            }
            else if (modifiedAttrs.get(modName) != null)
            {
                // Both sides modified the name: a plain original value replaces this one, an
                // original delta is applied to a full set held here, and two deltas are merged by
                // recursing one level down.
                Object origObject = originalModification.m_deltaValues.get(modName);
                Object currentVal = m_deltaValues.get(modName);
                if (! (origObject instanceof DeltaAttributeSet))
                {
                    m_deltaValues.put(modName, origObject);
                }
                else if (! (currentVal instanceof DeltaAttributeSet))
                {
                    try
                    {
                        ((AttributeSet) currentVal).applyDelta(
                            (DeltaAttributeSet) origObject);
                    }
                    catch(AttributeSetTypeException exception)
                    {// Should never happen
                        throw new Error(exception.toString());
                    }
                }
                else
                {
                    ((DeltaAttributeSet) currentVal).adjustToSubclassedModification(
                        (DeltaAttributeSet) origObject);
                }

            }
            else
            {
                modifiedAttrs.put(modName, "");
                m_deltaValues.put(modName,
                            originalModification.m_deltaValues.get(modName));
            }
        }

        // Convert representation back to collections of keys
        Iterator it = deletedAttrs.keySet().iterator();
        // Arrays are rebuilt from the name sets, so duplicates collapse into one entry.
        m_deletedAttributes = new String[deletedAttrs.size()];
        int i = 0;
        while (it.hasNext())
        {
            m_deletedAttributes[i++] = (String) it.next();
        }

        it = modifiedAttrs.keySet().iterator();
        m_modifiedAttributes = new String[modifiedAttrs.size()];
        i = 0;
        while (it.hasNext())
        {
            m_modifiedAttributes[i++] = (String) it.next();
        }

        it = newAttrs.keySet().iterator();
        m_newAttributes = new String[newAttrs.size()];
        i = 0;
        while (it.hasNext())
        {
            m_newAttributes[i++] = (String) it.next();
        }
    }

    /**
     * Removes from this delta's deleted and modified lists every name the original deleted,
     * leaving the new list and the value map as they are. Then, for each name the original
     * modified where this delta holds a nested delta, the original must also hold a delta, and the
     * two are merged by recursion; otherwise CannotAdjustToSuperModificationException names the
     * attribute.
     */
    void adjustToSuperclassModification(DeltaAttributeSet originalModification)
            throws CannotAdjustToSuperModificationException
    {
        // Create local representaion of deleted/modified positions
        HashMap deletedAttrs = new HashMap();
        int i;
        for (i = 0; i < m_deletedAttributes.length; i++)
        {
            deletedAttrs.put(m_deletedAttributes[i], "");
        }
        HashMap modifiedAttrs = new HashMap();
        for (i = 0; i < m_modifiedAttributes.length; i++)
        {
            modifiedAttrs.put(m_modifiedAttributes[i], "");
        }

        // Merge with maybe existig mods
        for (i = 0; i < originalModification.m_deletedAttributes.length; i++)
        {
            String delName = originalModification.m_deletedAttributes[i];
            deletedAttrs.remove(delName);
            modifiedAttrs.remove(delName);
        }

        // Convert representation back to collections of keys
        Iterator it = deletedAttrs.keySet().iterator();
        m_deletedAttributes = new String[deletedAttrs.size()];
        i = 0;
        while (it.hasNext())
        {
            m_deletedAttributes[i++] = (String) it.next();
        }

        it = modifiedAttrs.keySet().iterator();
        m_modifiedAttributes = new String[modifiedAttrs.size()];
        i = 0;
        while (it.hasNext())
        {
            m_modifiedAttributes[i++] = (String) it.next();
        }


        for (i = 0; i < originalModification.m_modifiedAttributes.length; i++)
        {
            Object value = m_deltaValues.get(originalModification.m_modifiedAttributes[i]);
            Object origValue = originalModification.m_deltaValues.get(originalModification.m_modifiedAttributes[i]);

            // A plain value here, or a name this delta has no value for, needs no check and is
            // skipped.
            if (value != null && value instanceof DeltaAttributeSet)
            {
                if (value instanceof DeltaAttributeSet &&
                    !(origValue instanceof DeltaAttributeSet))
                {
                    throw new CannotAdjustToSuperModificationException(originalModification.m_modifiedAttributes[i]);
                }
                else if ((value instanceof DeltaAttributeSet &&
                          origValue instanceof DeltaAttributeSet))
                {
                    try
                    {
                        ((DeltaAttributeSet)value).adjustToSuperclassModification((DeltaAttributeSet)origValue);
                    }
                    catch(CannotAdjustToSuperModificationException exception)
                    {
                        // Prefixes the failing path with this level's name, so a failure two
                        // levels deep reports outer|inner.
                        throw new CannotAdjustToSuperModificationException(originalModification.m_modifiedAttributes[i] + "|" + exception.getFailingAttribute());
                    }
                }
                else
                {// Neither of delta sets is a DeltaAttributeSet
                    throw new Error();
                }
            }
        }
    }

    void revertToTemplate(AttributeName attributes[])
    {
        for (int i = 0; i < attributes.length; i++)
        {
            revertToTemplate(attributes[i]);
        }
    }

    void revertToTemplate(AttributeName attribute)
    {
        // The same path is removed from all three lists, so it is reverted whatever kind of change
        // it was.
        m_deletedAttributes = revertInternal(m_deletedAttributes, attribute);
        m_modifiedAttributes = revertInternal(m_modifiedAttributes, attribute);
        m_newAttributes = revertInternal(m_newAttributes, attribute);
    }

    String[] revertInternal(String[] names, AttributeName attribute)
    {
        // Works on a clone and returns a fresh array when something is removed, so the array
        // passed in is left unaltered.
        String[] retArr = (String[]) names.clone();

        // Revert
        String attrName = (String) attribute.getComponent(0);
        Object val = getValue(attrName);
        for (int j = 0; j < names.length; j++)
        {
            if (names[j].equals(attrName))
            {
                // A path deeper than one level into a nested delta reverts only the inner
                // attribute. The outer name stays listed unless the nested delta ends up with no
                // changes at all. Example: reverting a/b where a's delta changed only b removes a
                // here and drops its value; if a also changed c, a stays.
                if (val != null && val instanceof IDelta  && attribute.getComponentCount() > 1)
                {
                    // Rebuilds the path without its first component: AttributeName is built from
                    // component one and then extended with the rest.
                    AttributeName attributeNext = new AttributeName((String) attribute.getComponent(1));
                    for (int k = 2; k < attribute.getComponentCount(); k++)
                    {
                        attributeNext.setNextComponent((String) attribute.getComponent(k));
                    }
                    ((DeltaAttributeSet) val).revertToTemplate(attributeNext);
                    if (
                        ((DeltaAttributeSet) val).getDeletedAttributesNames().length == 0 &&
                        ((DeltaAttributeSet) val).getNewAttributesNames().length == 0 &&
                        ((DeltaAttributeSet) val).getModifiedAttributesNames().length == 0)
                    {
                        retArr = removeModification(names, j);
                        m_deltaValues.remove(attrName);
                    }
                } else {
                    retArr = removeModification(names, j);
                    m_deltaValues.remove(attrName);
                }
            }
        }
        return retArr;
    }

    /**
     * Copies every name except the one at attributePosition into a new array.
     */
    String[] removeModification(String[] names, int attributePosition)
    {
        Vector<String> vector = new Vector<>(names.length);

        for (int k = 0; k < names.length; k++)
        {
            if (k != attributePosition)
            {
                vector.add( names[k]);
            }
        }

        String[] retArr = new String[vector.size()];
        vector.toArray(retArr);
        return retArr;
    }

    /**
     * Returns false if this delta, or any nested DeltaAttributeSet at any depth, holds a
     * DeltaAttributeList; plain values and full sets pass.
     */
    boolean properForSubclassing()
    {
        for (Object val : m_deltaValues.values())
        {
            if (val instanceof DeltaAttributeList)
            {
                return false;
            }
            else if (val instanceof DeltaAttributeSet && !((DeltaAttributeSet) val).properForSubclassing())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the attribute at the path is untouched by this delta. True when the first
     * component has no value here. False when it is changed at this level, or replaced by a full
     * set or list. Otherwise the nested delta answers for the rest of the path. Example: for a/b,
     * where a holds a nested delta that does not mention b, the result is true.
     */
    boolean inSuperElement(AttributeName name)
    {
        String attrName = (String) name.getComponent(0);
        Object val = null;
        try
        {
            // The exception only means no value, which the null check below treats as unchanged.
            val = getNewValue(attrName);
        }
        catch(NotModifiedAttException exception)
        {
        }

        if (val == null)
        {
            return true;
        }
        else if (name.getComponentCount() == 1)
        {
            return false;
        }
        else
        {
            if (val instanceof AttributeSet || val instanceof AttributeList)
            {
                return false;
            }
            else
            {
                return ((DeltaAttributeSet) val).inSuperElement(
                                                    com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(name));
            }
        }
    }

    /**
     * Walks the path down nested deltas and returns the names deleted at its end. An empty path
     * gives a copy of this level's list, and a path that leaves the changed part gives an empty
     * array. A full set or list replacing an element on the way gives null.
     */
    String[] getDeletedAttributes(AttributeName name)
    {
        if (name.getComponentCount() == 0)
        {
            return getDeletedAttributes();
        }

        String attrName = (String) name.getComponent(0);
        Object val = null;
        try
        {
            val = getNewValue(attrName);
        }
        catch(NotModifiedAttException exception)
        {
        }

        if (val == null)
        {
            return new String[0];
        }
        else
        {
            if (val instanceof AttributeSet || val instanceof AttributeList)
            {
                return null;
            }
            else
            {
                return ((DeltaAttributeSet) val).getDeletedAttributes(
                                                    com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(name));
            }
        }

    }

    /**
     * Returns a copy, so callers cannot alter this delta's list through the result.
     */
    private String[] getDeletedAttributes()
    {
        String[] retArr = new String[m_deletedAttributes.length];
        System.arraycopy(m_deletedAttributes, 0, retArr, 0,     m_deletedAttributes.length);
        return retArr;
    }
}
