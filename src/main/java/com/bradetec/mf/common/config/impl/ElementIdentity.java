package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The identity of an element. A new element has version 0 and creation timestamp 0; the
 * directory service gives it a timestamp when it is first stored, and each applied delta raises
 * the version by one.
 */
public final class ElementIdentity extends Identity implements IElementIdentity
{
    private static final long serialVersionUID = 0L;
    /**
     * Written first by writeObject and checked first by readObject, so this must change whenever
     * the written fields or their order change.
     */
    private static final int SERIALIZATION_VERSION = 3;

    private String m_type;
    private String m_releaseVersion;
    private long m_version;
    private long m_creationTimestamp;

    public ElementIdentity(String name, String type, String releaseVersion)
    {
        super(name);
        m_type = type;
        m_releaseVersion = releaseVersion;
        m_version = 0;
        m_creationTimestamp = 0;
    }

    public String getType()
    {
        return m_type;
    }

    public String getReleaseVersion()
    {
        return m_releaseVersion;
    }

    public long getVersion()
    {
        return m_version;
    }

    public void setVersion(long version)
    {
        m_version = version;
    }

    public long getCreationTimestamp()
    {
        return m_creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp)
    {
        m_creationTimestamp = creationTimestamp;
    }

    public String[] getNameComponents()
    {
        // A null name yields an empty array; "/a/b" yields {a, b}, and doubled or leading slashes
        // add no empty components.
        ArrayList components = new ArrayList();
        if (m_name != null)
        {
            StringTokenizer tokens = new StringTokenizer(m_name, "/");
            while (tokens.hasMoreTokens())
            {
                components.add(tokens.nextToken());
            }
        }
        return (String[])components.toArray(new String[components.size()]);
    }

    /**
     * Same name and same creation timestamp: the same stored entity, in any version.
     */
    public boolean equalEntity(IElementIdentity other)
    {
        // An identity not yet stored has timestamp 0, so two unstored identities with the same
        // name count as the same entity.
        if (other == null || other.getCreationTimestamp() != m_creationTimestamp)
        {
            return false;
        }
        return m_name == null ? other.getName() == null : m_name.equals(other.getName());
    }

    /**
     * Equal when it is the same entity (equalEntity), so identities read at different times match
     * in collections.
     */
    public boolean equals(Object other)
    {
        return other instanceof IElementIdentity && equalEntity((IElementIdentity)other);
    }

    /**
     * Only the name is hashed; equals also needs equal names, so equal identities always get equal
     * hash codes.
     */
    public int hashCode()
    {
        return m_name == null ? 0 : m_name.hashCode();
    }

    /**
     * The same entity in the same version.
     */
    public boolean equalVersion(IElementIdentity other)
    {
        return equalEntity(other) && other.getVersion() == m_version;
    }

    public ElementIdentity createClone()
    {
        ElementIdentity clone = new ElementIdentity(m_name, m_type, m_releaseVersion);
        // Set directly because the constructor resets version and creation timestamp to 0.
        clone.m_version = m_version;
        clone.m_creationTimestamp = m_creationTimestamp;
        return clone;
    }

    int estimateSize()
    {
        // The two longs are m_version and m_creationTimestamp.
        return Util.OBJECT_SIZE + Util.estimateSize(m_name) + Util.estimateSize(m_type)
            + Util.estimateSize(m_releaseVersion) + 2 * Util.LONG_SIZE;
    }

    public String toString()
    {
        return m_name + " (type " + m_type + ", release " + m_releaseVersion + ", version " + m_version
            + ", created " + m_creationTimestamp + ")";
    }

    /**
     * Only the fields declared here are written; m_name is a field of Identity. The order must
     * match readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
        out.writeObject(m_type);
        out.writeObject(m_releaseVersion);
        out.writeLong(m_version);
        out.writeLong(m_creationTimestamp);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        int version = in.readInt();
        // The field layout read below matches only version 3; any other version goes to
        // Util.throwSerialVersionMismatch first.
        if (version != SERIALIZATION_VERSION)
        {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        }
        m_type = (String)in.readObject();
        m_releaseVersion = (String)in.readObject();
        m_version = in.readLong();
        m_creationTimestamp = in.readLong();
    }
}
