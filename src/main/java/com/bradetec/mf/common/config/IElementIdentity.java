package com.bradetec.mf.common.config;

/**
 * The identity of an element: name, type, release version, version and creation timestamp.
 */
public interface IElementIdentity extends IIdentity
{
    public String getType();

    public String getReleaseVersion();

    /**
     * Name and creation timestamp identify the entity; the version tells its states apart.
     */
    public long getVersion();

    /**
     * Tells an entity apart from an earlier one of the same name, see equalEntity.
     */
    public long getCreationTimestamp();

    /**
     * @return the components of the name, e.g. {"a", "b"} for "/a/b"
     */
    public String[] getNameComponents();

    /**
     * @return true if the other identity names the same entity (same name and creation timestamp)
     */
    public boolean equalEntity(IElementIdentity other);
}
