/*
 * Records how one attribute set changed: the names of deleted, new and modified attributes, plus a
 * map from attribute name to its new value, which may itself be a nested delta. The constructor
 * sorts names out of a modification-code map. After that, the three name arrays and the value map
 * are the shared state that every other method reads or rewrites. Deltas can be rebased in two
 * directions: adjustToSubclassedModification folds another delta's changes into this one, and
 * adjustToSuperclassModification drops names the superclass deleted and checks that nested deltas
 * still fit. The delta can also be partly reverted by attribute path, queried by path, written out
 * as a plain attribute set, and serialized with an explicit version number.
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

final class DeltaAttributeSet implements IDeltaAttributeSet, IDelta, Serializable, ICanReplaceRef{

	private static final long serialVersionUID = 0L;
    
    /**
     * writeObject writes this first and readObject compares against it; a stream carrying any
     * other number is handed to Util.throwSerialVersionMismatch.
     */
    private static final int SERIALIZATION_VERSION = 3;
        
    private String m_typeName;
    /**
     * Values may be plain values, whole AttributeSet or AttributeList objects, or nested delta
     * objects; getNewValue treats a missing key and a null value alike as not modified.
     */
    private HashMap m_deltaValues; //<String attribute name, Object delta value>
    private String[] m_deletedAttributes;
    private String[] m_modifiedAttributes;
    private String[] m_newAttributes;
            
    /**
     * modHistory maps each attribute name to an Integer code. Codes other than 1, 2 and 3 are
     * skipped, and a null code fails on unboxing. deltaValues is stored as given, not copied.
     */
    DeltaAttributeSet(String typeName, HashMap modHistory, HashMap deltaValues) {
        m_typeName = typeName;
        m_deltaValues = deltaValues;
        
        Set set = modHistory.keySet();
        // The first pass only counts names per code, so each array can be allocated at its exact
        // size; the second pass fills them. Example: {a=1, b=3, c=3} gives one deleted slot, no
        // new slots and two modified slots.
        int deletedCount = 0;
        int newCount = 0;
        int modifiedCount = 0;
        // modification codes: 1 = deleted, 2 = new, 3 = modified
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            String attribute = (String)iterator.next();
            switch (((Integer)modHistory.get(attribute)).intValue()) {
                case 1:
                    deletedCount++;
                    break;
                case 2:
                    newCount++;
                    break;
                case 3:
                    modifiedCount++;
                    break;
            }
        }
        m_deletedAttributes = new String[deletedCount];
        m_newAttributes = new String[newCount];
        m_modifiedAttributes = new String[modifiedCount];
        
        // The counters are reset and reused as write indexes; both passes iterate the same
        // unchanged key set, so every counted slot is filled exactly once.
        deletedCount = 0;
        newCount = 0;
        modifiedCount = 0;
        
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            String attribute = (String)iterator.next();
            switch (((Integer)modHistory.get(attribute)).intValue()) {
                case 1:
                    m_deletedAttributes[deletedCount++] = attribute;
                    break;
                case 2:
                    m_newAttributes[newCount++] = attribute;
                    break;
                case 3:
                    m_modifiedAttributes[modifiedCount++] = attribute;
                    break;
            }
        }        
    }    
        
    /**
     * True only when no attribute is listed as deleted, new or modified; entries left in the value
     * map do not count.
     */
    public boolean emptyDelta() {
        return m_deletedAttributes.length == 0 && m_newAttributes.length == 0
                && m_modifiedAttributes.length == 0;                
    }
    
    /**
     * Rough size estimate: a fixed 64, plus the Util estimates of the type name, the value map and
     * every name in the three arrays; null fields add nothing.
     */
    public int estimateSize() {
        int estimate = 64 + Util.estimateSize(m_typeName);
        if (m_deltaValues != null) {
            estimate += Util.estimateHashMapSize(m_deltaValues);
        }
        
        if (m_deletedAttributes != null) {
            for (int i = 0; i < m_deletedAttributes.length; i++) {
                estimate += Util.estimateSize(m_deletedAttributes[i]);
            }
        }        
        if (m_modifiedAttributes != null) {
            for (int i = 0; i < m_modifiedAttributes.length; i++) {
                estimate += Util.estimateSize(m_modifiedAttributes[i]);
            }
        }        
        if (m_newAttributes != null) {
            for (int i = 0; i < m_newAttributes.length; i++) {
                estimate += Util.estimateSize(m_newAttributes[i]);
            }
        }
        
        return estimate;
    }
    
    /**
     * Field order here must match readObject exactly; the version int comes first so a reader can
     * detect a different layout before reading any field.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException {
        s.writeInt(SERIALIZATION_VERSION);
        s.writeObject(m_typeName);
        s.writeObject(m_deltaValues);
        s.writeObject(m_deletedAttributes);
        s.writeObject(m_modifiedAttributes);
        s.writeObject(m_newAttributes);
    }

    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException {
        // Fields are read in the same order that writeObject wrote them.
        int version = s.readInt();
        if (version != SERIALIZATION_VERSION) {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        }
        
        m_typeName = (String)s.readObject();
        m_deltaValues = (HashMap)s.readObject();
        m_deletedAttributes = (String[])s.readObject();
        m_modifiedAttributes = (String[])s.readObject();
        m_newAttributes = (String[])s.readObject();
    }
    
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.config.impl.ICanReplaceRef#replaceReferences(boolean, com.bradetec.mf.common.config.impl.IReplaceRef)
     */
    @Override
    public boolean replaceReferences(boolean inSysAttributesDelta, IReplaceRef replaceSrvc) {
        // Walks every value and rewrites references through replaceSrvc. It returns false if any
        // replaced Reference, here or in a nested value, now names an element under
        // "/NO_STORAGE:". Putting a new value under an existing key is not a structural change to
        // a HashMap, so the keySet iterator stays valid while values are written back.
        Set keys = m_deltaValues.keySet();
        Iterator iter = keys.iterator();
        boolean retVal = true;
        while(iter.hasNext()) {
            String key = (String)iter.next();
            Object value = m_deltaValues.get(key);
            // SUPER_REFERENCE is swapped as a String path only inside a system-attributes delta.
            // Any failure while replacing it is printed and rethrown as an Error, which ends the
            // whole walk.
            if(inSysAttributesDelta && key.equals("SUPER_REFERENCE")) {
                try {
                    m_deltaValues.put(key, replaceSrvc.replace((String)value));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Error(e.toString());
                }
            } else {
                // A nested value replaces its own entries, and it is told it is a
                // system-attributes delta only when stored under "_MF_SYSTEM_ATTRIBUTES". A false
                // result makes this call return false, but the walk still continues over the
                // remaining entries.
                if(value instanceof ICanReplaceRef) {
                    boolean ret =
                        ((ICanReplaceRef)value).replaceReferences(key.equals("_MF_SYSTEM_ATTRIBUTES"), replaceSrvc);
                    if(! ret)
                        retVal = false;
                } else if(value instanceof Reference) {                    
                    Reference newRef = replaceSrvc.replace((Reference)value);
                    // The new reference is stored even when it points under "/NO_STORAGE:"; only
                    // the return value reports that case.
                    if(newRef.getElementName().startsWith("/NO_STORAGE:")) {
                        retVal = false;
                    }
                    
                    m_deltaValues.put(key, newRef);
                }
            }
        }
        
        return retVal;
    }
    
    String getTypeName() {
        return m_typeName;
    }
    
    // IDeltaAttributeSet interface methods:
    
    @Override
    public String[] getDeletedAttributesNames() {
        // Returns the field itself, not a copy, so changes to the array show up in this delta;
        // getDeletedAttributes with an empty path returns a copy instead.
        return m_deletedAttributes;
    }
    
    @Override
    public String[] getModifiedAttributesNames() {
        return m_modifiedAttributes;
    }
    
    @Override
    public String[] getNewAttributesNames() {
        return m_newAttributes;
    }
    
    @Override
    public Object getNewValue(String attributeName) throws NotModifiedAttException {
        // A missing key and a key mapped to null both throw, so callers cannot tell them apart.
        Object value = m_deltaValues.get(attributeName);
        if (value == null) {
            throw new NotModifiedAttException();
        }
        return value;    
    }                
    
    /**
     * Same lookup as getNewValue, but returns null instead of throwing.
     */
    Object getValue(String attributeName) {
            return m_deltaValues.get(attributeName);
    }
    
    /**
     * Writes the delta into a plain attribute set: a boolean marker, TYPE_NAME, three string lists
     * of names, and a DELTA_VALUES sub-set. Nested deltas are converted recursively into sub-sets
     * of DELTA_VALUES under their own key. The casts assume these are the DeltaAttributeSet and
     * DeltaAttributeList implementations; any other value is stored as is.
     */
    void toAttributeSet(IAttributeSet attributeSet) throws Exception {
        attributeSet.setBooleanAttribute("_MF_DELTA_OJECT_IMPL", Boolean.TRUE);
        attributeSet.setStringAttribute("TYPE_NAME", m_typeName);
        IAttributeList deletedAttributes = attributeSet.createAttributeList("DELETED_ATTRIBUTES"); 
        IAttributeList newAttributes = attributeSet.createAttributeList("NEW_ATTRIBUTES");
        IAttributeList modifiedAttributes = attributeSet.createAttributeList("MODIFIED_ATTRIBUTES");
        IAttributeSet deltaValues = attributeSet.createAttributeSet("DELTA_VALUES");
        
        int i;
        for (i = 0; i < m_deletedAttributes.length; i++) {
            deletedAttributes.addStringItem(m_deletedAttributes[i]);
        }
        for (i = 0; i < m_newAttributes.length; i++) { 
            newAttributes.addStringItem(m_newAttributes[i]);
        }
        for (i = 0; i < m_modifiedAttributes.length; i++) {
            modifiedAttributes.addStringItem(m_modifiedAttributes[i]);
        }
        for (Iterator iterator = m_deltaValues.keySet().iterator(); iterator.hasNext();) {
            String key = (String)iterator.next();
            Object value = m_deltaValues.get(key);
            if (value instanceof IDeltaAttributeSet) {
                IAttributeSet convertedValue = deltaValues.createAttributeSet(key);
                ((DeltaAttributeSet)value).toAttributeSet(convertedValue);                
            } else {
                if (value instanceof IDeltaAttributeList) {
                    IAttributeSet convertedValue = deltaValues.createAttributeSet(key);
                    ((DeltaAttributeList)value).toAttributeSet(convertedValue);
                } else {
                    ((AttributeSet)deltaValues).setAttributeObject(key, value, false);
                }
            }
        }
    }
    
    /**
     * Merges the changes in subModification into this delta. First, names are copied into marker
     * maps and the other delta's deletions and additions are applied. Next, each of its
     * modifications is routed by whether this delta already added or modified that name. Finally,
     * the maps become arrays again. Example: this delta has new {a}, modified {b}, deleted {c};
     * subModification has deleted {a}, new {c}, modified {b, d}. The result is deleted {a}, new
     * {c}, modified {b, d}, with the values for c and d taken over and b merged.
     */
    void adjustToSubclassedModification(DeltaAttributeSet subModification) {
        HashMap newAttributes = createAttributeMap(m_newAttributes);
        HashMap modifiedAttributes = cloneModifiedAttributes();
        HashMap deletedAttributes = cloneDeletedAttributes();
        
        // Deletions and additions are merged before the modification loop, so its lookups see the
        // updated new and modified maps.
        populateDeletedAttributesDeltaValues(deletedAttributes, modifiedAttributes,
                                             newAttributes, subModification);
        
        for (int i = 0; i < subModification.m_modifiedAttributes.length; i++) {
            String attribute = subModification.m_modifiedAttributes[i];
            
            // The maps hold "" as a non-null marker, so get() != null works as a membership test.
            if (newAttributes.get(attribute) != null) {
                //the attribute was added by this delta, so only its value needs updating
                handleValue(attribute, subModification);
            } else if (modifiedAttributes.get(attribute) != null) {
                    //the attribute was modified by this delta as well as by the subclassed delta.
                    handleDeltaAttributeSetValue(attribute, subModification);
            } else {
                //the attribute was not touched by this delta; take over the subclassed modification.
                modifiedAttributes.put(attribute, "");
                // The value is copied by reference, so a nested delta object is then shared by
                // both deltas.
                m_deltaValues.put(attribute, subModification.m_deltaValues.get(attribute));
            }
        }
        // update delete and modified atributes.
        populateAttributes(deletedAttributes,
                           modifiedAttributes,
                           newAttributes);
    }

    /**
     * A deletion in subModification overrides whatever this delta did to the name: the name leaves
     * the new and modified maps, loses its value and is marked deleted. An addition there cancels
     * a deletion here and takes over the added value.
     */
    private void populateDeletedAttributesDeltaValues(HashMap deletedAttributes, HashMap modifiedAttributes,
                                                      HashMap newAttributes, DeltaAttributeSet subModification) {
        for (int i = 0; i < subModification.m_deletedAttributes.length; i++) {
            String attribute = subModification.m_deletedAttributes[i];
            newAttributes.remove(attribute);
            modifiedAttributes.remove(attribute);
            m_deltaValues.remove(attribute);
            deletedAttributes.put(attribute, "");
        }
        
        for (int i = 0; i < subModification.m_newAttributes.length; i++) {
            String attribute = subModification.m_newAttributes[i];
            deletedAttributes.remove(attribute);
            newAttributes.put(attribute, "");
            m_deltaValues.put(attribute, subModification.m_deltaValues.get(attribute));
        }
    }

    /**
     * Rebuilds all three arrays from map keys, so each name appears once per array; the order
     * follows HashMap iteration, not the earlier arrays.
     */
    private void populateAttributes(HashMap deletedAttributes, HashMap modifiedAttributes,
                                    HashMap newAttributes) {
        Iterator iterator = deletedAttributes.keySet().iterator();
        m_deletedAttributes = new String[deletedAttributes.size()];
        int j = 0;
        for (; iterator.hasNext(); j++) {
            m_deletedAttributes[j] = (String)iterator.next();
        }
        
        iterator = modifiedAttributes.keySet().iterator();
        m_modifiedAttributes = new String[modifiedAttributes.size()];
        j = 0;
        for (; iterator.hasNext(); j++) {
            m_modifiedAttributes[j] = (String)iterator.next();
        }
        
        iterator = newAttributes.keySet().iterator();
        m_newAttributes = new String[newAttributes.size()];
        j = 0;
        for (; iterator.hasNext(); j++) {
            m_newAttributes[j] = (String)iterator.next();
        }
    }

    /**
     * Reached for names both deltas modified. A plain new value replaces the old one. A nested
     * delta is either applied in place to an old whole AttributeSet or merged recursively into an
     * old nested delta. An AttributeSetTypeException from applying is rethrown as an Error
     * carrying only its text.
     */
    private void handleDeltaAttributeSetValue(String attribute,                                               
                                              DeltaAttributeSet subModification) throws Error {
        Object newValue = subModification.m_deltaValues.get(attribute);
        Object oldValue = m_deltaValues.get(attribute);
        
        if (!(newValue instanceof DeltaAttributeSet)) {
            // save actual value
            m_deltaValues.put(attribute, newValue);
        } else if (!(oldValue instanceof DeltaAttributeSet)) {
            //the new value is a delta attribute set and the old value is an attribute set:
            // apply the delta to the old value.
            try {
                ((AttributeSet)oldValue).applyDelta((DeltaAttributeSet)newValue);
            } catch (AttributeSetTypeException e) {
                throw new Error(e.toString());
            }
        } else {
            //both values are delta attribute sets: adjust the old one to the subclassed one.
            ((DeltaAttributeSet)oldValue).adjustToSubclassedModification((DeltaAttributeSet)newValue);
        }
    }

    /**
     * Reached for names this delta added, so the stored value is a whole value. A plain value from
     * subModification replaces it, and a nested delta is applied to it, which requires the stored
     * value to be an AttributeSet.
     */
    private void handleValue(String attribute,
                             DeltaAttributeSet subModification)  throws Error {
        Object newValue = subModification.m_deltaValues.get(attribute);
        if (!(newValue instanceof DeltaAttributeSet)) {
            //ok we actually have a new modified value.
            m_deltaValues.put(attribute, newValue);
        } else {
            //apply the subclassed delta to the attribute set added by this delta.
            AttributeSet original = (AttributeSet)m_deltaValues.get(attribute);
            try {
                original.applyDelta((DeltaAttributeSet)newValue);
            } catch (AttributeSetTypeException e) {
                throw new Error(e.toString());
            }
        }
    }
    
    /**
     * Rebases this delta onto superModification. Names the superclass deleted are dropped from
     * this delta's deleted and modified arrays; new names are left alone. For each attribute the
     * superclass modified, only a nested delta here needs checking, since a plain value here still
     * overrides. A nested delta here facing a plain superclass value cannot be rebased, so it
     * throws with that attribute's name.
     */
    void adjustToSuperclassModification(DeltaAttributeSet superModification)
            throws CannotAdjustToSuperModificationException {
        HashMap deletedAttributes = cloneDeletedAttributes();
        
        // Only the name arrays change here; values in m_deltaValues for the dropped names stay in
        // place.
        populateAttributes(deletedAttributes, superModification);
        
        for (int i = 0; i < superModification.m_modifiedAttributes.length; i++) {
            Object thisDeltaNewValue = m_deltaValues.get(superModification.m_modifiedAttributes[i]);
            Object superDeltaNewValue = superModification.m_deltaValues.get(superModification.m_modifiedAttributes[i]);
            if (thisDeltaNewValue != null) {
                if (thisDeltaNewValue instanceof DeltaAttributeSet) {
                    if (thisDeltaNewValue instanceof DeltaAttributeSet
                            && !(superDeltaNewValue instanceof DeltaAttributeSet)) {
                        throw new CannotAdjustToSuperModificationException(superModification.m_modifiedAttributes[i]);
                    }
                    
                    validateAndAdjustData(i, superDeltaNewValue,
                                          superModification, thisDeltaNewValue);                    
                }
            }
        }
    }

    /**
     * Takes the cloned deleted map and clones the modified one itself. After removing the
     * superclass deletions from both, it rebuilds those two arrays from the keys and leaves
     * m_newAttributes as it was.
     */
    private void populateAttributes(HashMap deletedAttributes, DeltaAttributeSet superModification) {
        HashMap modifiedAttributes = cloneModifiedAttributes();
        for (int i = 0; i < superModification.m_deletedAttributes.length; i++) {
            String removedAttribute = superModification.m_deletedAttributes[i];
            deletedAttributes.remove(removedAttribute);
            modifiedAttributes.remove(removedAttribute);
        }
        Iterator iterator = deletedAttributes.keySet().iterator();
        m_deletedAttributes = new String[deletedAttributes.size()];
        int j = 0;
        for (; iterator.hasNext(); j++) {
            m_deletedAttributes[j] = (String)iterator.next();
        }
        
        iterator = modifiedAttributes.keySet().iterator();
        m_modifiedAttributes = new String[modifiedAttributes.size()];
        j = 0;
        for (; iterator.hasNext(); j++) {
            m_modifiedAttributes[j] = (String)iterator.next();
        }
    }

    /**
     * Recurses into the nested deltas stored under the same name on both sides. A failure deeper
     * down is rethrown with this level's name prefixed, using "|" as the separator, so a clash at
     * y inside x reports "x|y".
     */
    private void validateAndAdjustData(int i, Object superDeltaNewValue,
                                       DeltaAttributeSet superModification,
                                       Object thisDeltaNewValue)
                                            throws CannotAdjustToSuperModificationException,
                                                   Error {
        if (thisDeltaNewValue instanceof DeltaAttributeSet
            && superDeltaNewValue instanceof DeltaAttributeSet) {
            try {
                ((DeltaAttributeSet)thisDeltaNewValue).adjustToSuperclassModification((DeltaAttributeSet)superDeltaNewValue);
            } catch (CannotAdjustToSuperModificationException e) {
                throw new CannotAdjustToSuperModificationException(
                        superModification.m_modifiedAttributes[i]
                        + "|" + e.getFailingAttribute());                
            }
        } else {
            throw new Error();
        }
    }

    private HashMap cloneDeletedAttributes() {
        return createAttributeMap(m_deletedAttributes);
    }

    private HashMap cloneModifiedAttributes() {
        return createAttributeMap(m_modifiedAttributes);
    }

    /**
     * Turns a name array into a set-like map whose values are the non-null marker ""; duplicate
     * names collapse into one key.
     */
    private HashMap createAttributeMap(String[] attributes) {
        HashMap newAttributes = new HashMap();
        for (int i = 0; i < attributes.length; i++) {
            newAttributes.put(attributes[i], "");            
        }
        return newAttributes;
    }

    /**
     * Returns a copy of modArray without the entry for attrName's first component, or an unchanged
     * copy if that name is absent; modArray itself is not altered. When a longer path leads into a
     * nested delta, only that inner path is reverted, and the entry here is dropped only if the
     * nested delta ends up empty. Dropping an entry also removes its value. Example: for path x,
     * y, z where x holds a nested delta, y, z is reverted inside it, and x goes only if that delta
     * then lists nothing.
     */
    String[] revertInternal(String[] modArray, AttributeName attrName) {
        String[] newArray = modArray.clone();
        String firstComponent = (String)attrName.getComponent(0);
        Object value = getValue(firstComponent);
        for (int i = 0; i < modArray.length; i++) {
            if (modArray[i].equals(firstComponent)) {
                if (value != null && value instanceof IDelta && attrName.getComponentCount() > 1) {
                    // revert only the nested attribute inside the delta value
                    newArray = createAttributeAndRetrieveModification(attrName, firstComponent, i,
                                                                      modArray, newArray, value);
                } else {
                    newArray = removeModification(modArray, i);
                    m_deltaValues.remove(firstComponent);
                }
            }
        }
        return newArray;
    }

    private String[] createAttributeAndRetrieveModification(AttributeName attrName, String firstComponent, int i,
                                                            String[] modArray, String[] newArrayParam, Object value) {
        String[] newArray = newArrayParam;
        // Rebuilds the path without its first component; for example, components x, y, z become y,
        // z.
        AttributeName subAttr = new AttributeName((String)attrName.getComponent(1));
        for (int m = 2; m < attrName.getComponentCount(); m++) {
            subAttr.setNextComponent((String)attrName.getComponent(m));
        }
        ((DeltaAttributeSet)value).revertToTemplate(subAttr);
        // drop the modification entirely once the nested delta became empty
        if (((DeltaAttributeSet)value).getDeletedAttributesNames().length == 0
                && ((DeltaAttributeSet)value).getNewAttributesNames().length == 0
                && ((DeltaAttributeSet)value).getModifiedAttributesNames().length == 0) {
            newArray = removeModification(modArray, i);
            m_deltaValues.remove(firstComponent);
        }
        return newArray;
    }

    /**
     * Copies every element except the one at removeIndex; an index outside the array yields an
     * equal-length copy.
     */
    String[] removeModification(String[] modArray, int removeIndex) {
        //the modification array will contain one less element
        Vector newAttrs = new Vector(modArray.length);
        
        for (int j = 0; j < modArray.length; j++) {
            if (j != removeIndex) {
                newAttrs.add(modArray[j]);
            }
        }
        
        String[] newArray = new String[newAttrs.size()];
        newAttrs.toArray(newArray);
        return newArray;
    }
    
    /**
     * Returns true if it is safe to use this delta attribute set
     * for subclassing. In other words, it has no sub delta attribute lists.
     * 
     * @return true if it is safe to use this delta attribute set for subclassing.
     * 
     */
    
    boolean properForSubclassing() {
        // Searches nested delta sets depth first; a DeltaAttributeList at any depth makes the
        // answer false.
        for (Iterator iterator = m_deltaValues.values().iterator(); iterator.hasNext();) {
            Object value = iterator.next();
            
            if (value instanceof DeltaAttributeList) {
                return false;
            } else if (value instanceof DeltaAttributeSet) {
                if (!((DeltaAttributeSet)value).properForSubclassing()) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * True when this delta holds no value for the path's first component, including deleted or
     * untouched names. A one-component path that has a value, or a path that reaches a whole
     * AttributeSet or AttributeList, gives false here. Otherwise the nested delta is asked about
     * the rest of the path; for example, for path a, b, the delta stored under a is asked about b.
     */
    boolean inSuperElement(AttributeName name) {
        Object newValue = findComponentNewValue(name);
        if (newValue == null) {
            return true;
        } else if (name.getComponentCount() == 1) {
            return false;
        } else if (newValue instanceof AttributeSet || newValue instanceof AttributeList) {
            return false;
        } else {
            return ((DeltaAttributeSet)newValue).inSuperElement(
                    com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(name));
        }
    }
    
    /**
     * Returns the names deleted at the element the path leads to. An empty path means this delta's
     * own deletions, returned as a copy. A first component without a value gives an empty array,
     * and a whole AttributeSet or AttributeList gives null. Otherwise the nested delta is asked
     * about the rest of the path.
     */
    String[] getDeletedAttributes(AttributeName name) {
        if (name.getComponentCount() == 0) {
            return getDeletedAttributes();
        } 
        
        Object newValue = findComponentNewValue(name);
        if (newValue == null) {
            return new String[0];
        } else if (newValue instanceof AttributeSet || newValue instanceof AttributeList) {
            return null;
        } else {
            return ((DeltaAttributeSet)newValue).getDeletedAttributes(
                    com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(name));
        }
    }

    /**
     * getNewValue's exception is turned into null, so callers only need to test for null.
     */
    private Object findComponentNewValue(AttributeName name) {
        String firstComponent = (String)name.getComponent(0);
        Object newValue = null;
        try {
            newValue = getNewValue(firstComponent);
        } catch (NotModifiedAttException e) {}
        return newValue;
    }

    /**
     * Returns a copy, so callers cannot change m_deletedAttributes through the result.
     */
    private String[] getDeletedAttributes() {
        String[] deletedAttributes = new String[m_deletedAttributes.length];
        System.arraycopy(m_deletedAttributes, 0, deletedAttributes, 0, m_deletedAttributes.length);
        return deletedAttributes;
    }
    
    /**
     * Reverts each path in order; each call sees the arrays left by the previous one.
     */
    void revertToTemplate(AttributeName[] attributes) {
        for (int i = 0; i < attributes.length; i++) {
            revertToTemplate(attributes[i]);
        }
    }
    
    /**
     * The same path is checked against all three arrays in turn, and each array is replaced by
     * revertInternal's result.
     */
    void revertToTemplate(AttributeName attribute) {
        m_deletedAttributes = revertInternal(m_deletedAttributes, attribute);
        m_modifiedAttributes = revertInternal(m_modifiedAttributes, attribute);
        m_newAttributes = revertInternal(m_newAttributes, attribute);
    }
}
