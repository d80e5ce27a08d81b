package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * An ordered list of attribute values. Items are added at the end and deleted by position.
 * <p>
 * For its delta the list remembers the position each item had when the list was read (-1 for
 * items added since) and the positions of the deleted items: a DeltaAttributeList gives the
 * modified and deleted items by their old positions and the new items in the order they were
 * added.
 */
public final class AttributeList extends ContainerNode implements IAttributeList, ICanReplaceRef
{
    private static final long serialVersionUID = 0L;
    private static final int SERIALIZATION_VERSION = 3;
    /**
     * Compared with equals, so any Integer of -1 in m_oldPositions counts as an added item, not
     * just this instance.
     */
    private static final Integer ADDED = new Integer(-1);

    private ArrayList m_items;
    /** for each item, its position when the list was read, or -1 */
    private transient ArrayList m_oldPositions;
    /** the old positions of the deleted items */
    private transient ArrayList m_deletedPositions;

    /**
     * m_items and m_oldPositions always keep the same length; every add, delete and delta step
     * changes both at the same index.
     */
    public AttributeList(String name, ElementNode parent)
    {
        super(name, parent);
        m_items = new ArrayList();
        m_oldPositions = new ArrayList();
        m_deletedPositions = new ArrayList();
    }

    // IAttributeList ===================================================================

    public int getCount()
    {
        return m_items.size();
    }

    public Object getItem(int position)
    {
        return m_items.get(position);
    }

    public ArrayList getItems()
    {
        return (ArrayList)m_items.clone();
    }

    public IAttributeMetaData getItemMetaData(int position)
    {
        return createMetaData(new Integer(position));
    }

    public void addStringItem(String value) throws ReadOnlyException
    {
        addValue(value);
    }

    public void addIntegerItem(Integer value) throws ReadOnlyException
    {
        addValue(value);
    }

    public void addLongItem(Long value) throws ReadOnlyException
    {
        addValue(value);
    }

    public void addBooleanItem(Boolean value) throws ReadOnlyException
    {
        addValue(value);
    }

    public void addDecimalItem(BigDecimal value) throws ReadOnlyException
    {
        addValue(value);
    }

    public void addDateItem(Date value) throws ReadOnlyException
    {
        addValue(value);
    }

    public void addBytesItem(byte[] value) throws ReadOnlyException
    {
        addValue(value);
    }

    public void addReferenceItem(Reference value) throws ReadOnlyException
    {
        addValue(value);
    }

    public void addObjectItem(Object value) throws ReadOnlyException
    {
        addItem(value, true);
    }

    /**
     * @param simpleOnly true to take only the simple value types; false also takes attribute
     *        sets and lists, which are copied into this list
     */
    public void addItem(Object value, boolean simpleOnly) throws ReadOnlyException
    {
        // Nested sets and lists are copied with this list as parent, so the caller's node stays
        // where it was. A null value always throws.
        if (value instanceof ContainerNode && !simpleOnly)
        {
            value = ((ContainerNode)value).copy(this, null);
        }
        else if (value == null || !Util.validSimpleValue(value))
        {
            throw new IllegalArgumentException("A list item of the unsupported type "
                + (value == null ? "null" : value.getClass().getName()));
        }
        addValue(value);
    }

    public IAttributeSet addNewAttributeSetItem() throws ReadOnlyException
    {
        return addNewAttributeSetItem(null);
    }

    public IAttributeSet addNewAttributeSetItem(IAttributeSetType type) throws ReadOnlyException
    {
        checkReadOnly();
        AttributeSet set = new AttributeSet(null, this, (AttributeSetType)type);
        addValue(set);
        return set;
    }

    public IAttributeList addNewAttributeListItem() throws ReadOnlyException
    {
        checkReadOnly();
        AttributeList list = new AttributeList(null, this);
        addValue(list);
        return list;
    }

    public void deleteAttributeItem(int position) throws ReadOnlyException
    {
        checkReadOnly();
        Object value = m_items.remove(position);
        // The old position is taken from the same index to keep both lists in step. An item added
        // since the read leaves no deleted position, because the receiver of the delta never had
        // it.
        Integer oldPosition = (Integer)m_oldPositions.remove(position);
        if (!ADDED.equals(oldPosition))
        {
            m_deletedPositions.add(oldPosition);
        }
        if (value instanceof ElementNode)
        {
            ((ElementNode)value).delete();
        }
        markTreeModified();
    }

    /**
     * List items carry no name; their name is their position, found by getNameFromParent.
     */
    private void addValue(Object value) throws ReadOnlyException
    {
        checkReadOnly();
        if (value instanceof ElementNode)
        {
            ((ElementNode)value).m_parent = this;
            ((ElementNode)value).m_name = null;
        }
        m_items.add(value);
        m_oldPositions.add(ADDED);
        markTreeModified();
    }

    // ElementNode ======================================================================

    /**
     * An item changed; which items changed is found when the delta is made.
     */
    void markModified(String attributeName, boolean oldValueExists, boolean deletion)
    {
        markTreeModified();
    }

    void delete()
    {
        m_parent = null;
    }

    /**
     * Finds the item by identity, not equals, with a linear scan; returns its current position as
     * an Integer, or null if it is not in the list.
     */
    Object getNameFromParent(Object listItem)
    {
        for (int i = 0; i < m_items.size(); i++)
        {
            if (m_items.get(i) == listItem)
            {
                return new Integer(i);
            }
        }
        return null;
    }

    public void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
        for (int i = 0; i < m_items.size(); i++)
        {
            if (m_items.get(i) instanceof ElementNode)
            {
                ((ElementNode)m_items.get(i)).setReadOnly(readOnly);
            }
        }
    }

    public void removeDeltaHistory()
    {
        // The current positions become the old positions, so the next delta is measured from this
        // state.
        m_oldPositions = new ArrayList();
        for (int i = 0; i < m_items.size(); i++)
        {
            m_oldPositions.add(new Integer(i));
            if (m_items.get(i) instanceof ElementNode)
            {
                ((ElementNode)m_items.get(i)).removeDeltaHistory();
            }
        }
        m_deletedPositions = new ArrayList();
        m_isModified = false;
    }

    // deltas ===========================================================================

    /**
     * @return the changes made since the list was read or created
     */
    public IDelta createDelta(boolean forSubclassing)
    {
        HashMap modified = new HashMap();
        ArrayList newItems = new ArrayList();
        for (int i = 0; i < m_items.size(); i++)
        {
            Object item = m_items.get(i);
            Integer oldPosition = (Integer)m_oldPositions.get(i);
            // Modified items are keyed by their old position, which the receiver still has. Simple
            // values can only be added or deleted here, so only nested sets and lists show up as
            // modified.
            if (ADDED.equals(oldPosition))
            {
                newItems.add(AttributeSet.copyForDelta(item));
            }
            else if (item instanceof ElementNode && ((ElementNode)item).m_isModified)
            {
                modified.put(oldPosition, ((ElementNode)item).createDelta(forSubclassing));
            }
        }
        // Deletions can happen in any order; e.g. deleting old positions 4 and then 1 gives [1,
        // 4].
        return new DeltaAttributeList(sortedPositions(m_deletedPositions), modified, newItems.toArray());
    }

    private static int[] sortedPositions(ArrayList positions)
    {
        int[] result = new int[positions.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = ((Integer)positions.get(i)).intValue();
        }
        Arrays.sort(result);
        return result;
    }

    /**
     * The difference between this list and another one, item by item.
     *
     * @return null if the lists are equal, else a DeltaAttributeList
     */
    Object createDelta(AttributeList two)
    {
        // Compares position by position. With 5 items here and 3 in two, common is 3, deleted is
        // [3, 4] and there are no new items; the other way round, two's items 3 and 4 are new. An
        // item inserted at the front therefore shows as every later item modified plus one new
        // item at the end.
        int count = m_items.size();
        int otherCount = two.m_items.size();
        int common = Math.min(count, otherCount);
        HashMap modified = new HashMap();
        for (int i = 0; i < common; i++)
        {
            Object delta = Util.createDelta(m_items.get(i), null, two.m_items.get(i), null);
            if (delta != null)
            {
                modified.put(new Integer(i), AttributeSet.copyForDelta(delta));
            }
        }
        int[] deleted = new int[count - common];
        for (int i = common; i < count; i++)
        {
            deleted[i - common] = i;
        }
        Object[] newItems = new Object[otherCount - common];
        for (int i = common; i < otherCount; i++)
        {
            newItems[i - common] = AttributeSet.copyForDelta(two.m_items.get(i));
        }
        if (modified.isEmpty() && deleted.length == 0 && newItems.length == 0)
        {
            return null;
        }
        return new DeltaAttributeList(deleted, modified, newItems);
    }

    /**
     * Applies a delta: modified items by position, then the deletions, then the new items.
     */
    public void applyDelta(IDelta delta) throws AttributeSetTypeException
    {
        // Modified positions are old positions, so they must be applied before the deletions shift
        // the indexes.
        DeltaAttributeList deltaList = (DeltaAttributeList)delta;
        HashMap modified = deltaList.getModifiedItems();
        for (java.util.Iterator iterator = modified.keySet().iterator(); iterator.hasNext();)
        {
            Integer position = (Integer)iterator.next();
            Object newValue = modified.get(position);
            Object item = m_items.get(position.intValue());
            // Where the delta and the item are the same kind of container the item is updated in
            // place; otherwise the value replaces it as a copy.
            if (newValue instanceof DeltaAttributeSet && item instanceof AttributeSet)
            {
                ((AttributeSet)item).applyDelta((IDelta)newValue);
            }
            else if (newValue instanceof DeltaAttributeList && item instanceof AttributeList)
            {
                ((AttributeList)item).applyDelta((IDelta)newValue);
            }
            else
            {
                Object old = m_items.set(position.intValue(), copyValue(newValue));
                if (old instanceof ElementNode && old != newValue)
                {
                    ((ElementNode)old).delete();
                }
            }
        }
        // Cloned so that sorting leaves the delta's own array untouched.
        int[] deleted = deltaList.getDeletedItemNumbers().clone();
        Arrays.sort(deleted);
        // Deletes from the highest position down so earlier removals don't shift later ones; [1,
        // 4] removes 4, then 1.
        for (int i = deleted.length - 1; i >= 0; i--)
        {
            Object old = m_items.remove(deleted[i]);
            m_oldPositions.remove(deleted[i]);
            if (old instanceof ElementNode)
            {
                ((ElementNode)old).delete();
            }
        }
        Object[] newItems = deltaList.getNewItems();
        for (int i = 0; i < newItems.length; i++)
        {
            m_items.add(copyValue(newItems[i]));
            // The size before the add is the index the item gets.
            m_oldPositions.add(new Integer(m_oldPositions.size()));
        }
        // Every item not added locally takes its current position as its old position, so a later
        // delta refers to the state after this one was applied.
        for (int i = 0; i < m_oldPositions.size(); i++)
        {
            if (!ADDED.equals(m_oldPositions.get(i)))
            {
                m_oldPositions.set(i, new Integer(i));
            }
        }
    }

    private Object copyValue(Object value)
    {
        if (value instanceof ContainerNode)
        {
            return ((ContainerNode)value).copy(this, null);
        }
        return value;
    }

    // copies, sizes, references ========================================================

    ContainerNode copy(ElementNode parent, String name)
    {
        // Every copied item is marked as added, so a delta of the copy lists the whole content as
        // new items.
        AttributeList copy = new AttributeList(name, parent);
        copyTypesTo(copy);
        for (int i = 0; i < m_items.size(); i++)
        {
            copy.m_items.add(copy.copyValue(m_items.get(i)));
            copy.m_oldPositions.add(ADDED);
        }
        return copy;
    }

    public int estimateSize()
    {
        return Util.ELEMENT_NODE_SIZE + Util.estimateSize(m_name) + Util.estimateArrayListSize(m_items);
    }

    /**
     * Returns false if any replaced reference, here or in a nested node, names an element starting
     * with "/NO_STORAGE:"; the replacement is stored anyway. Nested nodes are always called with
     * isSystemAtts false.
     */
    public boolean replaceReferences(boolean isSystemAtts, IReplaceRef replaceSrvc)
    {
        boolean result = true;
        for (int i = 0; i < m_items.size(); i++)
        {
            Object item = m_items.get(i);
            if (item instanceof Reference)
            {
                Reference newRef = replaceSrvc.replace((Reference)item);
                if (newRef.getElementName().startsWith("/NO_STORAGE:"))
                {
                    result = false;
                }
                m_items.set(i, newRef);
            }
            else if (item instanceof ICanReplaceRef)
            {
                if (!((ICanReplaceRef)item).replaceReferences(false, replaceSrvc))
                {
                    result = false;
                }
            }
        }
        return result;
    }

    public String toString()
    {
        return "AttributeList " + m_name + " " + m_items;
    }

    /**
     * The position lists are transient; readObject rebuilds them from the current positions, so a
     * read list has no pending changes. Write and read order must match.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
        out.writeObject(m_name);
        out.writeObject(m_parent);
        out.writeObject(m_items);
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
        m_items = (ArrayList)in.readObject();
        m_oldPositions = new ArrayList();
        for (int i = 0; i < m_items.size(); i++)
        {
            m_oldPositions.add(new Integer(i));
        }
        m_deletedPositions = new ArrayList();
    }
}
