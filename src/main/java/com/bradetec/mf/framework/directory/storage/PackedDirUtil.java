package com.bradetec.mf.framework.directory.storage;

import com.bradetec.mf.common.config.impl.EntityName;

/**
 * Packed directories hold many small elements (authentication users and groups) that a file
 * system storage keeps several to a file instead of one file each.
 */
public class PackedDirUtil
{
    // Names of the packed directories; matched ignoring case, as EntityName does.
    private static final String[] PACKED_DIRS = {"_MFUsers", "_MFGroups"};

    /**
     * Element types kept in packed directories; these types are reserved for that use.
     */
    public static final String[] ELEMENT_PACKING_TYPES = {"MF_AUTHENTICATION_USER", "MF_AUTHENTICATION_GROUP"};

    /**
     * Only static helpers; never instantiated.
     */
    private PackedDirUtil()
    {
    }

    /**
     * Returns true if the entity sits directly in a packed directory.
     */
    public static boolean underPackedDir(EntityName entityName)
    {
        // The root has no parent, so it is never inside a packed directory.
        if (entityName.isRoot())
        {
            return false;
        }
        String parentBaseName = entityName.getParentEntity().getBaseName();
        for (int i = 0; i < PACKED_DIRS.length; i++)
        {
            // Only the direct parent counts. An element in a sub-directory of _MFUsers is not
            // packed.
            if (parentBaseName.equalsIgnoreCase(PACKED_DIRS[i]))
            {
                return true;
            }
        }
        return false;
    }
}
