package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A node of the attribute tree of an element: the element itself, an attribute set or an
 * attribute list. A node tells its parent when it changes, so that the parent can record the
 * change and the element becomes dirty.
 * <p>
 * The fields of this class are not serialized: the attribute sets and lists write their name
 * and parent themselves, and a node read back is writable, not new and not modified.
 */
public abstract class ElementNode implements Serializable
{
    private static final long serialVersionUID = 0L;

    transient String m_name;
    transient ElementNode m_parent;
    transient boolean m_readOnly;
    transient boolean m_isNew;
    transient boolean m_isModified;

    ElementNode(String name, ElementNode parent)
    {
        m_name = name;
        m_parent = parent;
        m_readOnly = false;
        // A node starts out new, writable and unmodified.
        m_isNew = true;
        m_isModified = false;
    }

    /**
     * @return true if the node was created and not yet stored
     */
    public boolean isNew()
    {
        return m_isNew;
    }

    /**
     * Marks this node modified and tells the parent that this node changed.
     */
    void markTreeModified()
    {
        m_isModified = true;
        // A node without a parent records the change only on itself.
        if (m_parent != null)
        {
            // Reported to the parent as a change of an existing child under this node's name, not
            // as a deletion.
            m_parent.markModified(m_name, true, false);
        }
    }

    /**
     * A copy of this node and of everything it refers to, made by serializing it. The attributes
     * of a cached element belong to the copy the cache keeps, so the attributes of a cloned
     * element are given the clone as their parent.
     */
    Object deepClone()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            // Serializing to memory and reading back gives a copy that shares no objects with this
            // node.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            Object clone = in.readObject();
            if (clone instanceof Element && ((Element)clone).getAttributes() != null)
            {
                ((ElementNode)((Element)clone).getAttributes()).m_parent = (Element)clone;
            }
            return clone;
        }
        catch (Exception e)
        {
            // Any failure, such as a field that cannot be serialized, becomes an Error, so callers
            // declare no checked exception.
            throw new Error("Could not clone " + this + ": " + e.toString());
        }
    }

    /**
     * Called by a child when it changed.
     *
     * @param attributeName   the name of the child in this node
     * @param oldValueExists  whether the child existed before
     * @param deletion        whether the child was deleted
     */
    abstract void markModified(String attributeName, boolean oldValueExists, boolean deletion);

    /**
     * Called when this node is removed from its parent.
     */
    abstract void delete();

    /**
     * @return the name (String) or list position (Integer) of the child in this node
     */
    abstract Object getNameFromParent(Object listItem);

    public abstract void setReadOnly(boolean readOnly);

    public abstract void applyDelta(IDelta delta) throws AttributeSetTypeException;

    public abstract void removeDeltaHistory();

    public abstract IDelta createDelta(boolean forSubclassing);
}
