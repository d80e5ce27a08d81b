package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The changes of an element: the identity of the version the changes were made on, and either
 * a DeltaAttributeSet or, when the attributes were replaced whole, an AttributeSet.
 */
public final class DeltaElement implements IDeltaDirElement, IDelta, ICanReplaceRef
{
    /**
     * SERIALIZATION_VERSION, not the serialVersionUID, guards the field layout: writeObject writes
     * it first and readObject rejects any other value. Change it whenever the written fields
     * change.
     */
    private static final long serialVersionUID = 0L;
    private static final int SERIALIZATION_VERSION = 3;

    private ElementIdentity m_identity;
    private Object m_deltaAttributes;

    /**
     * A whole attribute set is kept as a copy that belongs to no element.
     */
    public DeltaElement(IElementIdentity identity, Object deltaAttributes)
    {
        // The identity must be an ElementIdentity, or the cast fails. It is cloned so that later
        // version changes on the element do not move this delta.
        m_identity = ((ElementIdentity)identity).createClone();
        m_deltaAttributes = AttributeSet.copyForDelta(deltaAttributes);
    }

    public IElementIdentity getIdentity()
    {
        return m_identity;
    }

    public Object getDeltaAttributes()
    {
        return m_deltaAttributes;
    }

    /**
     * A delta is never the deletion of an element.
     */
    public boolean isDeleted()
    {
        return false;
    }

    public byte[] toBytes()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            // Failures become an unchecked Error, so callers need not declare IOException.
            throw new Error("Could not serialize the delta of " + m_identity + ": " + e.toString());
        }
    }

    public static DeltaElement fromBytes(byte[] bytes)
    {
        try
        {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // Any failure surfaces as an Error, including a version mismatch or bytes that hold
            // another class.
            return (DeltaElement)in.readObject();
        }
        catch (Exception e)
        {
            throw new Error("Could not read a delta: " + e.toString());
        }
    }

    public DeltaElement createClone()
    {
        // This is a full serialization round trip, so the clone shares no state with this delta.
        return fromBytes(toBytes());
    }

    public boolean replaceReferences(boolean isSystemAtts, IReplaceRef replaceSrvc)
    {
        if (m_deltaAttributes instanceof ICanReplaceRef)
        {
            return ((ICanReplaceRef)m_deltaAttributes).replaceReferences(isSystemAtts, replaceSrvc);
        }
        // A value that cannot hold references leaves nothing to replace, which counts as success.
        return true;
    }

    /**
     * Makes this delta (a subclassing delta: from the super element to the subclassed one) take
     * in a later modification of the subclassed element.
     */
    void adjustToSubclassedModification(DeltaElement subModification)
    {
        // A whole set in the later modification supersedes everything this delta held. Otherwise
        // one side must be a whole set, or both must be DeltaAttributeSets, or a cast fails.
        Object subAttributes = subModification.m_deltaAttributes;
        if (subAttributes instanceof AttributeSet)
        {
            m_deltaAttributes = AttributeSet.copyForDelta(subAttributes);
        }
        else if (m_deltaAttributes instanceof AttributeSet)
        {
            // Our whole set absorbs the later change set; a type error there is rethrown as an
            // Error.
            try
            {
                ((AttributeSet)m_deltaAttributes).applyDelta((IDelta)subAttributes);
            }
            catch (com.bradetec.mf.common.config.AttributeSetTypeException e)
            {
                throw new Error(e.toString());
            }
        }
        else
        {
            ((DeltaAttributeSet)m_deltaAttributes).adjustToSubclassedModification((DeltaAttributeSet)subAttributes);
        }
    }

    /**
     * @return true if this delta leaves the attribute as the super element has it
     */
    boolean inSuperElement(AttributeName name)
    {
        if (m_deltaAttributes instanceof DeltaAttributeSet)
        {
            return ((DeltaAttributeSet)m_deltaAttributes).inSuperElement(name);
        }
        // A whole set replaces every attribute, so none is left as the super element has it.
        return false;
    }

    /**
     * @return the names of the attributes of the set at name that this delta deletes, or null
     *         if the delta replaces the set whole
     */
    String[] getDeletedAttributes(AttributeName name)
    {
        if (m_deltaAttributes instanceof DeltaAttributeSet)
        {
            return ((DeltaAttributeSet)m_deltaAttributes).getDeletedAttributes(name);
        }
        return null;
    }

    public String toString()
    {
        return "DeltaElement " + m_identity;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The version goes first so that readObject can reject another format before reading any
        // field.
        out.writeInt(SERIALIZATION_VERSION);
        out.writeObject(m_identity);
        out.writeObject(m_deltaAttributes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        int version = in.readInt();
        if (version != SERIALIZATION_VERSION)
        {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        }
        m_identity = (ElementIdentity)in.readObject();
        m_deltaAttributes = in.readObject();
    }
}
