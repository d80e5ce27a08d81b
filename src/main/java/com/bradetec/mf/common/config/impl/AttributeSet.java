package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A set of named attributes. An untyped set keeps its values in a map; a set created with an
 * AttributeSetType keeps them in a TypedAttSet and takes only the attribute names of its type.
 * <p>
 * Each change is recorded in the modification history (1 = deleted, 2 = new, 3 = modified),
 * from which createDelta builds the DeltaAttributeSet of an update.
 */
public final class AttributeSet extends ContainerNode implements IAttributeSet, ICanReplaceRef
{
    private static final long serialVersionUID = 0L;
    private static final int SERIALIZATION_VERSION = 3;

    /**
     * Modification codes, compared with equals. Deleted and then set again becomes MODIFIED, and
     * new and then deleted removes the entry.
     */
    static final Integer DELETED = new Integer(1);
    static final Integer NEW = new Integer(2);
    static final Integer MODIFIED = new Integer(3);

    /** name to value of an untyped set */
    private HashMap m_attributes;
    /** the values of a typed set */
    private TypedAttSet m_typedAttributes;
    /** name to modification code */
    private transient HashMap m_history;
    /** names MergeUtil must delete in the set this one is merged into */
    private transient ArrayList m_markedDeleted;

    /**
     * Exactly one of m_attributes and m_typedAttributes is set, chosen by whether a type is given.
     */
    public AttributeSet(String name, ElementNode parent, AttributeSetType type)
    {
        super(name, parent);
        if (type == null)
        {
            m_attributes = new HashMap();
        }
        else
        {
            m_typedAttributes = type.createTypedSet();
        }
        m_history = new HashMap();
    }

    /**
     * The attributes of a user element read back from its compact form.
     */
    public AttributeSet(String name, ElementNode parent, String user, byte[] password)
    {
        // The values go straight into the map without history and m_isNew is cleared, so the set
        // counts as read and its delta is empty.
        this(name, parent, null);
        if (user != null)
        {
            m_attributes.put(Element.USER_NAME_ATTRIBUTE, user);
        }
        if (password != null)
        {
            m_attributes.put(Element.USER_PASSWORD_ATTRIBUTE, password);
        }
        m_isNew = false;
    }

    // values ==========================================================================

    private Object getValue(String name)
    {
        if (m_typedAttributes != null)
        {
            return m_typedAttributes.get(name);
        }
        return m_attributes.get(name);
    }

    /**
     * A typed set may reject a name that is not in its type. A node value is attached here and
     * takes the attribute name as its name.
     */
    private void putValue(String name, Object value) throws AttributeSetTypeException
    {
        if (m_typedAttributes != null)
        {
            m_typedAttributes.put(name, value);
        }
        else
        {
            m_attributes.put(name, value);
        }
        if (value instanceof ElementNode)
        {
            ((ElementNode)value).m_parent = this;
            ((ElementNode)value).m_name = name;
        }
    }

    /**
     * A removed node is detached; the history is left to the caller.
     */
    private Object removeValue(String name)
    {
        Object value;
        if (m_typedAttributes != null)
        {
            value = m_typedAttributes.remove(name);
        }
        else
        {
            value = m_attributes.remove(name);
        }
        if (value instanceof ElementNode)
        {
            ((ElementNode)value).delete();
        }
        return value;
    }

    private HashMap valueMap()
    {
        if (m_typedAttributes != null)
        {
            return m_typedAttributes.getAttributes();
        }
        return m_attributes;
    }

    /**
     * Sets the value and records the change in the history.
     */
    private void setValue(String name, Object value) throws ReadOnlyException, AttributeSetTypeException
    {
        // A null value is a deletion. History rules: a value where there was none is NEW, but
        // MODIFIED if it was DELETED in the same period, since the receiver still has the old
        // value; replacing a value is MODIFIED unless it is still NEW. E.g. delete "a", then set
        // "a" gives MODIFIED.
        checkReadOnly();
        if (value == null)
        {
            deleteValue(name);
            return;
        }
        Object oldValue = getValue(name);
        putValue(name, value);
        // Setting the same node again must not detach it.
        if (oldValue instanceof ElementNode && oldValue != value)
        {
            ((ElementNode)oldValue).delete();
        }
        Integer code = (Integer)m_history.get(name);
        if (oldValue == null)
        {
            m_history.put(name, DELETED.equals(code) ? MODIFIED : NEW);
        }
        else if (!NEW.equals(code))
        {
            m_history.put(name, MODIFIED);
        }
        markTreeModified();
    }

    /**
     * Deleting a missing name does nothing. A NEW attribute loses its entry, since the receiver
     * never had it.
     */
    private void deleteValue(String name)
    {
        if (removeValue(name) == null)
        {
            return;
        }
        if (NEW.equals(m_history.get(name)))
        {
            m_history.remove(name);
        }
        else
        {
            m_history.put(name, DELETED);
        }
        markTreeModified();
    }

    // IAttributeSet ====================================================================

    public Object getAttribute(String attributeName)
    {
        return getValue(attributeName);
    }

    /**
     * String components step into sets and Integer components into lists; e.g. "a", 2, "b" gives
     * attribute b of item 2 of list a. A mismatched component or a position out of range gives
     * null, not an exception.
     */
    public Object getAttribute(AttributeName attributeName)
    {
        Object value = this;
        for (int i = 0; i < attributeName.getComponentCount() && value != null; i++)
        {
            Object component = attributeName.getComponent(i);
            if (value instanceof AttributeSet && component instanceof String)
            {
                value = ((AttributeSet)value).getValue((String)component);
            }
            else if (value instanceof AttributeList && component instanceof Integer)
            {
                AttributeList list = (AttributeList)value;
                int position = ((Integer)component).intValue();
                value = (position >= 0 && position < list.getCount()) ? list.getItem(position) : null;
            }
            else
            {
                value = null;
            }
        }
        return value;
    }

    public HashMap getAttributes()
    {
        // A shallow copy: nested sets and lists are the live ones.
        return (HashMap)valueMap().clone();
    }

    public String getTypeName()
    {
        if (m_typedAttributes != null)
        {
            return m_typedAttributes.getType().getName();
        }
        return null;
    }

    public IAttributeMetaData getAttributeMetaData(String attributeName)
    {
        return createMetaData(attributeName);
    }

    public String[] getDeletedAttributesInThisSubclassed()
    {
        Element element = getElement();
        if (element == null)
        {
            return new String[0];
        }
        return element.checkSubclassingDeletedAttributes(getCompoundName());
    }

    public void setStringAttribute(String attributeName, String value)
        throws ReadOnlyException, AttributeSetTypeException
    {
        setValue(attributeName, value);
    }

    public void setIntegerAttribute(String attributeName, Integer value)
        throws ReadOnlyException, AttributeSetTypeException
    {
        setValue(attributeName, value);
    }

    public void setLongAttribute(String attributeName, Long value)
        throws ReadOnlyException, AttributeSetTypeException
    {
        setValue(attributeName, value);
    }

    public void setBooleanAttribute(String attributeName, Boolean value)
        throws ReadOnlyException, AttributeSetTypeException
    {
        setValue(attributeName, value);
    }

    public void setDecimalAttribute(String attributeName, BigDecimal value)
        throws ReadOnlyException, AttributeSetTypeException
    {
        setValue(attributeName, value);
    }

    public void setDateAttribute(String attributeName, Date value)
        throws ReadOnlyException, AttributeSetTypeException
    {
        setValue(attributeName, value);
    }

    public void setBytesAttribute(String attributeName, byte[] value)
        throws ReadOnlyException, AttributeSetTypeException
    {
        setValue(attributeName, value);
    }

    public void setReferenceAttribute(String attributeName, Reference value)
        throws ReadOnlyException, AttributeSetTypeException
    {
        setValue(attributeName, value);
    }

    public void setObjectAttribute(String attributeName, Object value)
        throws ReadOnlyException, AttributeSetTypeException
    {
        setAttributeObject(attributeName, value, true);
    }

    /**
     * @param simpleOnly true to take only the simple value types; false also takes attribute
     *        sets and lists, which are copied into this set
     */
    public void setAttributeObject(String attributeName, Object value, boolean simpleOnly)
        throws ReadOnlyException, AttributeSetTypeException
    {
        // A container is copied with this set as parent under attributeName, so the caller's node
        // stays where it was.
        if (value instanceof ContainerNode && !simpleOnly)
        {
            value = ((ContainerNode)value).copy(this, attributeName);
        }
        else if (!Util.validSimpleValue(value))
        {
            throw new AttributeSetTypeException(attributeName + " has a value of the unsupported type "
                + value.getClass().getName());
        }
        setValue(attributeName, value);
    }

    public IAttributeSet createAttributeSet(String attributeName)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException
    {
        return createAttributeSet(attributeName, null);
    }

    public IAttributeSet createAttributeSet(String attributeName, IAttributeSetType type)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException
    {
        checkReadOnly();
        AttributeSet set = new AttributeSet(attributeName, this, (AttributeSetType)type);
        setValue(attributeName, set);
        return set;
    }

    public IAttributeList createAttributeList(String attributeName)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException
    {
        checkReadOnly();
        AttributeList list = new AttributeList(attributeName, this);
        setValue(attributeName, list);
        return list;
    }

    public void deleteAttribute(String attributeName) throws ReadOnlyException, ConfigException
    {
        checkReadOnly();
        deleteValue(attributeName);
    }

    public void registerAttributeChangeHandler(Object context, IAttributeChangeHandler handler)
    {
        ((IChangeRegistration)context).registerAttributeChangeHandler(getCompoundName(), handler);
    }

    public void unregisterAttributeChangeHandler(Object context)
    {
        ((IChangeRegistration)context).unregisterAttributeChangeHandler(getCompoundName());
    }

    /**
     * The marks are transient, created on first use, and neither removeDeltaHistory nor
     * serialization keeps them.
     */
    public void mergeUtilHint_markAttributeDeleted(String attributeName) throws ReadOnlyException
    {
        checkReadOnly();
        if (m_markedDeleted == null)
        {
            m_markedDeleted = new ArrayList();
        }
        m_markedDeleted.add(attributeName);
    }

    public String[] mergeUtilHint_getAttributesMarkedDeleted()
    {
        if (m_markedDeleted == null)
        {
            return new String[0];
        }
        return (String[])m_markedDeleted.toArray(new String[m_markedDeleted.size()]);
    }

    // changes without history =========================================================

    /**
     * Sets a value without recording it in the history and without the read-only check; for
     * maintenance of system attributes.
     */
    public void setAttributeObjectNoHistory(String attributeName, Object value)
        throws AttributeSetTypeException
    {
        // No read-only check, no history and no tree mark. Unlike setValue, a null value is passed
        // to putValue instead of deleting.
        Object oldValue = getValue(attributeName);
        putValue(attributeName, value);
        if (oldValue instanceof ElementNode && oldValue != value)
        {
            ((ElementNode)oldValue).delete();
        }
    }

    /**
     * Gives an attribute another name, without recording it in the history.
     */
    public void renameNoHistory(String oldName, String newName) throws AttributeSetTypeException
    {
        if (oldName.equals(newName))
        {
            return;
        }
        // Removed directly, not by removeValue, so a node value stays attached and putValue gives
        // it the new name. A missing oldName does nothing.
        Object value = m_typedAttributes != null ? m_typedAttributes.remove(oldName) : m_attributes.remove(oldName);
        if (value != null)
        {
            putValue(newName, value);
        }
    }

    public void removeDeltaHistory()
    {
        m_history.clear();
        m_isModified = false;
        for (Iterator iterator = valueMap().values().iterator(); iterator.hasNext();)
        {
            Object value = iterator.next();
            if (value instanceof ElementNode)
            {
                ((ElementNode)value).removeDeltaHistory();
            }
        }
    }

    // ElementNode ======================================================================

    void markModified(String attributeName, boolean oldValueExists, boolean deletion)
    {
        // Called for a changed child; an existing NEW or DELETED entry is kept, since it already
        // makes the delta carry the whole value or the deletion.
        if (attributeName != null && !m_history.containsKey(attributeName))
        {
            m_history.put(attributeName, MODIFIED);
        }
        markTreeModified();
    }

    /**
     * A typed set also unregisters its TypedAttSet from its type.
     */
    void delete()
    {
        if (m_typedAttributes != null)
        {
            m_typedAttributes.getType().removeTypedSet(m_typedAttributes);
        }
        m_parent = null;
    }

    Object getNameFromParent(Object listItem)
    {
        // Tries the node's own name first; otherwise a scan by identity over all values.
        if (listItem instanceof ElementNode && getValue(((ElementNode)listItem).m_name) == listItem)
        {
            return ((ElementNode)listItem).m_name;
        }
        for (Iterator iterator = valueMap().entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            if (entry.getValue() == listItem)
            {
                return entry.getKey();
            }
        }
        return null;
    }

    public void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
        for (Iterator iterator = valueMap().values().iterator(); iterator.hasNext();)
        {
            Object value = iterator.next();
            if (value instanceof ElementNode)
            {
                ((ElementNode)value).setReadOnly(readOnly);
            }
        }
    }

    // deltas ===========================================================================

    /**
     * @return the changes recorded since the set was read or created
     */
    public IDelta createDelta(boolean forSubclassing)
    {
        // DELETED names are carried only in the history copy. A changed nested node that is not
        // new gives a nested delta; new nodes, simple values and, for subclassing, lists go as
        // whole copies. The history is cloned so later changes don't alter the delta.
        HashMap deltaValues = new HashMap();
        for (Iterator iterator = m_history.keySet().iterator(); iterator.hasNext();)
        {
            String name = (String)iterator.next();
            Object code = m_history.get(name);
            if (DELETED.equals(code))
            {
                continue;
            }
            Object value = getValue(name);
            if (MODIFIED.equals(code) && value instanceof ElementNode && !((ElementNode)value).isNew()
                && !(forSubclassing && value instanceof AttributeList))
            {
                deltaValues.put(name, ((ElementNode)value).createDelta(forSubclassing));
            }
            else
            {
                deltaValues.put(name, copyForDelta(value));
            }
        }
        return new DeltaAttributeSet(getTypeName(), (HashMap)m_history.clone(), deltaValues);
    }

    /**
     * The difference between this set and another one.
     *
     * @return null if the sets are equal, the other set if the types differ, else a
     *         DeltaAttributeSet
     */
    Object createDelta(AttributeSetType type1, AttributeSet two, AttributeSetType type2)
    {
        // A type mismatch returns two itself, not a delta or a copy. A name holding null here
        // counts as new.
        String typeName = getTypeName();
        String otherTypeName = two.getTypeName();
        if (typeName == null ? otherTypeName != null : !typeName.equals(otherTypeName))
        {
            return two;
        }
        HashMap mine = valueMap();
        HashMap theirs = two.valueMap();
        HashMap history = new HashMap();
        HashMap deltaValues = new HashMap();
        for (Iterator iterator = mine.keySet().iterator(); iterator.hasNext();)
        {
            Object name = iterator.next();
            if (!theirs.containsKey(name))
            {
                history.put(name, DELETED);
            }
        }
        for (Iterator iterator = theirs.keySet().iterator(); iterator.hasNext();)
        {
            Object name = iterator.next();
            Object value = theirs.get(name);
            Object oldValue = mine.get(name);
            if (oldValue == null)
            {
                history.put(name, NEW);
                deltaValues.put(name, copyForDelta(value));
            }
            else
            {
                Object delta = Util.createDelta(oldValue, null, value, null);
                if (delta != null)
                {
                    history.put(name, MODIFIED);
                    deltaValues.put(name, copyForDelta(delta));
                }
            }
        }
        if (history.isEmpty())
        {
            return null;
        }
        return new DeltaAttributeSet(otherTypeName, history, deltaValues);
    }

    /**
     * Attribute sets and lists go into deltas as copies without a parent.
     */
    static Object copyForDelta(Object value)
    {
        if (value instanceof ContainerNode)
        {
            return ((ContainerNode)value).copy(null, null);
        }
        return value;
    }

    public void applyDelta(IDelta delta) throws AttributeSetTypeException
    {
        // Applied as deletions, new values, then modified values, without history or read-only
        // check; deleting first lets a name be deleted and added again in one delta.
        DeltaAttributeSet deltaSet = (DeltaAttributeSet)delta;
        String[] names = deltaSet.getDeletedAttributesNames();
        for (int i = 0; i < names.length; i++)
        {
            removeValue(names[i]);
        }
        names = deltaSet.getNewAttributesNames();
        for (int i = 0; i < names.length; i++)
        {
            setAttributeObjectNoHistory(names[i], copyValue(names[i], deltaSet.getValue(names[i])));
        }
        names = deltaSet.getModifiedAttributesNames();
        for (int i = 0; i < names.length; i++)
        {
            Object newValue = deltaSet.getValue(names[i]);
            Object value = getValue(names[i]);
            if (newValue instanceof DeltaAttributeSet && value instanceof AttributeSet)
            {
                ((AttributeSet)value).applyDelta((IDelta)newValue);
            }
            else if (newValue instanceof DeltaAttributeList && value instanceof AttributeList)
            {
                ((AttributeList)value).applyDelta((IDelta)newValue);
            }
            else
            {
                setAttributeObjectNoHistory(names[i], copyValue(names[i], newValue));
            }
        }
    }

    private Object copyValue(String name, Object value)
    {
        if (value instanceof ContainerNode)
        {
            return ((ContainerNode)value).copy(this, name);
        }
        return value;
    }

    // copies, sizes, references ========================================================

    ContainerNode copy(ElementNode parent, String name)
    {
        // A typed copy gets its own TypedAttSet from the same type.
        AttributeSet copy;
        if (m_typedAttributes != null)
        {
            AttributeSetType type = m_typedAttributes.getType();
            copy = new AttributeSet(name, parent, type);
        }
        else
        {
            copy = new AttributeSet(name, parent, null);
        }
        copyTypesTo(copy);
        for (Iterator iterator = valueMap().entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            // The copy has the same type as the source, so its names are expected to fit; a
            // failure becomes an Error.
            try
            {
                copy.putValue((String)entry.getKey(), copy.copyValue((String)entry.getKey(), entry.getValue()));
            }
            catch (AttributeSetTypeException e)
            {
                throw new Error(e.toString());
            }
        }
        return copy;
    }

    public int estimateSize()
    {
        return Util.ELEMENT_NODE_SIZE + Util.estimateSize(m_name) + Util.estimateHashMapSize(valueMap());
    }

    /**
     * Replaces the references in this set and the sets and lists below it. The system
     * attributes are left out unless isSystemAtts is set; there SUPER_REFERENCE holds the name
     * of the super element.
     */
    public boolean replaceReferences(boolean isSystemAtts, IReplaceRef replaceSrvc)
    {
        boolean result = true;
        HashMap values = valueMap();
        // The names are copied to an array because putValue writes to the map being walked.
        Object[] names = values.keySet().toArray();
        for (int i = 0; i < names.length; i++)
        {
            String name = (String)names[i];
            Object value = values.get(name);
            try
            {
                // The system attributes are handled only when asked for. Nested nodes are called
                // with false, so only the top level sees them.
                if (name.equals(Element.SYSTEM_ATTRIBUTES) && !isSystemAtts)
                {
                    continue;
                }
                if (isSystemAtts && name.equals(Element.SUPER_REFERENCE) && value instanceof String)
                {
                    putValue(name, replaceSrvc.replace((String)value));
                }
                else if (value instanceof Reference)
                {
                    Reference newRef = replaceSrvc.replace((Reference)value);
                    if (newRef.getElementName().startsWith("/NO_STORAGE:"))
                    {
                        result = false;
                    }
                    putValue(name, newRef);
                }
                else if (value instanceof ICanReplaceRef)
                {
                    if (!((ICanReplaceRef)value).replaceReferences(false, replaceSrvc))
                    {
                        result = false;
                    }
                }
            }
            catch (Exception e)
            {
                throw new Error(e.toString());
            }
        }
        return result;
    }

    public String toString()
    {
        return "AttributeSet " + m_name + " " + valueMap();
    }

    /**
     * Both maps are written, one of them null. The history is transient and starts empty on read;
     * the merge marks are not kept.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
        out.writeObject(m_name);
        out.writeObject(m_parent);
        out.writeObject(m_attributes);
        out.writeObject(m_typedAttributes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        int version = in.readInt();
        if (version != SERIALIZATION_VERSION)
        {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        }
        m_name = (String)in.readObject();
        m_parent = (ElementNode)in.readObject();
        m_attributes = (HashMap)in.readObject();
        m_typedAttributes = (TypedAttSet)in.readObject();
        m_history = new HashMap();
    }
}
