package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ITypeCollection;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.query.AttributeName;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The common part of attribute sets and lists: the attribute set types defined in them, the
 * path of the node in its element and the template information of its attributes.
 */
public abstract class ContainerNode extends ElementNode implements ITypeCollection
{
    private static final long serialVersionUID = 0L;

    /** type name to AttributeSetType; null until a type is created here */
    HashMap m_types;

    ContainerNode(String name, ElementNode parent)
    {
        super(name, parent);
    }

    /**
     * m_readOnly is inherited from ElementNode. A read-only node refuses new types.
     */
    void checkReadOnly() throws ReadOnlyException
    {
        if (m_readOnly)
        {
            throw new ReadOnlyException();
        }
    }

    /**
     * Looks for the type in this node and then in the nodes above it.
     */
    public IAttributeSetType getAttributeSetType(String typeName)
    {
        // A type defined here hides any type of the same name further up.
        if (m_types != null)
        {
            IAttributeSetType type = (IAttributeSetType)m_types.get(typeName);
            if (type != null)
            {
                return type;
            }
        }
        // The search stops at the first parent that is not a ContainerNode, and returns null when
        // no node on the way defines the type.
        if (m_parent instanceof ContainerNode)
        {
            return ((ContainerNode)m_parent).getAttributeSetType(typeName);
        }
        return null;
    }

    public IAttributeSetType createAttributeSetType(String typeName)
        throws ReadOnlyException, AttributeSetTypeException
    {
        checkReadOnly();
        if (m_types == null)
        {
            m_types = new HashMap();
        }
        // Only this node is checked, so a name defined higher up can be defined again here and
        // then shadows it.
        if (m_types.containsKey(typeName))
        {
            throw new AttributeSetTypeException("Attribute set type '" + typeName + "' already exists.");
        }
        AttributeSetType type = new AttributeSetType(typeName);
        m_types.put(typeName, type);
        markTreeModified();
        return type;
    }

    public String[] getAllTypeNames()
    {
        if (m_types == null)
        {
            return new String[0];
        }
        // Only types defined in this node, not inherited ones, in HashMap order.
        return (String[])m_types.keySet().toArray(new String[m_types.size()]);
    }

    public boolean typesEqual(ITypeCollection other)
    {
        // other must be a ContainerNode, or this cast throws ClassCastException.
        HashMap otherTypes = ((ContainerNode)other).m_types;
        int size = m_types == null ? 0 : m_types.size();
        int otherSize = otherTypes == null ? 0 : otherTypes.size();
        if (size != otherSize)
        {
            return false;
        }
        // A null map and an empty map count as equal.
        if (size == 0)
        {
            return true;
        }
        for (Iterator iterator = m_types.keySet().iterator(); iterator.hasNext();)
        {
            Object name = iterator.next();
            // Uses AttributeSetType.equals, which compares name and attribute names. A name
            // missing in other gives null, which never compares equal.
            if (!m_types.get(name).equals(otherTypes.get(name)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the element this node belongs to, or null for a detached node
     */
    Element getElement()
    {
        ElementNode node = m_parent;
        while (node != null && !(node instanceof Element))
        {
            node = node.m_parent;
        }
        return (Element)node;
    }

    /**
     * @return the path of this node below the top level attribute set of its element
     */
    public AttributeName getCompoundName()
    {
        java.util.LinkedList components = new java.util.LinkedList();
        ElementNode node = this;
        // Climbs only while the parent is a ContainerNode, so the top level node itself adds no
        // component. Each parent supplies the child's name (String) or list position (Integer).
        while (node.m_parent instanceof ContainerNode)
        {
            // addFirst keeps the outermost component first.
            components.addFirst(node.m_parent.getNameFromParent(node));
            node = node.m_parent;
        }
        AttributeName name = new AttributeName();
        for (Iterator iterator = components.iterator(); iterator.hasNext();)
        {
            Object component = iterator.next();
            if (component instanceof Integer)
            {
                name.setNextComponent(((Integer)component).intValue());
            }
            else
            {
                name.setNextComponent((String)component);
            }
        }
        return name;
    }

    /**
     * @param component the name (String) or position (Integer) of an attribute of this node
     */
    IAttributeMetaData createMetaData(Object component)
    {
        boolean fromTemplate = false;
        Element element = getElement();
        // A detached node has no element, so its attributes never count as coming from the
        // template.
        if (element != null)
        {
            AttributeName name = getCompoundName();
            if (component instanceof Integer)
            {
                name.setNextComponent(((Integer)component).intValue());
            }
            else
            {
                name.setNextComponent((String)component);
            }
            fromTemplate = element.checkSubclassingDelta(name);
        }
        return new AttributeMetaData(fromTemplate);
    }

    /**
     * Copies the type definitions of this node to the copy.
     */
    void copyTypesTo(ContainerNode copy)
    {
        if (m_types != null)
        {
            // HashMap.clone is shallow, so the copy shares the same AttributeSetType objects, and
            // with them their instance counts and read-only state.
            copy.m_types = (HashMap)m_types.clone();
        }
    }

    /**
     * @return a copy of this node and its content under the given parent
     */
    abstract ContainerNode copy(ElementNode parent, String name);

    abstract int estimateSize();

    public abstract boolean replaceReferences(boolean isSystemAtts, IReplaceRef replaceSrvc);
}
