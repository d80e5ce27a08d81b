package com.bradetec.ma.mgmtapi.util;

import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * Checks the last part of a name given to a configuration object.
 * FOLDER_NAME (2): the name of a folder (e.g. a collection); one path part, so no '/', and none of the
 * characters or sequences the directory rejects in element names.
 * COMPONENT_NAME (3): the name a component is deployed under; alpha-numeric, '-' and space characters only.
 */
public class ValidName
{
    public static final int FOLDER_NAME = 2;
    public static final int COMPONENT_NAME = 3;

    private static final String[] FOLDER_NAME_EXCLUDED = { "/", "\\", "::", ".*.", ".#.", "<", ">", "&" };

    public static void validate(String name, int nameType) throws MgmtException
    {
        // Blank or whitespace-only names fail for every name type, before any type check.
        if (name == null || name.trim().length() == 0)
            throw new MgmtException("Name cannot be empty");

        if (nameType == COMPONENT_NAME)
        {
            // \w admits letters, digits and '_', so underscores pass too; the whole name must
            // match, not only part of it.
            if (!name.matches("[\\w-\\x20]+"))
                throw new MgmtException("Name '" + name + "' may only hold alpha-numeric, '-' and space characters");
            return;
        }

        // Every type other than COMPONENT_NAME gets these folder checks; each excluded entry
        // matches as a plain substring.
        if (name.startsWith("$"))
            throw new MgmtException("Name '" + name + "' cannot begin with '$'");
        for (int i = 0; i < FOLDER_NAME_EXCLUDED.length; i++)
        {
            if (name.indexOf(FOLDER_NAME_EXCLUDED[i]) >= 0)
                throw new MgmtException("Name '" + name + "' cannot contain '" + FOLDER_NAME_EXCLUDED[i] + "'");
        }
    }
}
