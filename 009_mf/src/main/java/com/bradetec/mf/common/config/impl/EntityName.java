/*
 * Holds a slash-separated entity path as an array of components plus a cached full name; the root
 * has zero components and the name "/". Names parsed from strings must start with '/', and empty
 * components are skipped. For names under _MFUsers or _MFGroups, everything after that directory
 * is kept as one component that may contain slashes. Parent and child names are derived from the
 * component array, and the parent string is cached on first use.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.ConfigException;

import java.util.ArrayList;

public final class EntityName
{

    /**
     * Matched case-insensitively against each parsed component.
     */
    private static final String[] AUTHENTICATION_DIRS = {"_MFUsers", "_MFGroups"};

    private String m_entityName;
    private String m_parentName;
    private String[] m_nameComponents;



    public String toString() {
        return getName();
    }


    private EntityName(String[] names)
    {
        this(names, names.length);
    }

    private String partialName(int upTo) {
        String pname = "";
        for (int i = 0; i < m_nameComponents.length; i++) {
            pname += m_nameComponents[i];
            if (i + 1 < m_nameComponents.length) {
                pname += '/';
            }
        }
        return pname;
    }


    /**
     * Copies only the first size components, which is how getParentEntity drops the last one; a
     * size larger than names.length throws ArrayIndexOutOfBoundsException.
     */
    public EntityName(String[] names, int size)
    {
        m_nameComponents = new String[size];

        for (int i = 0; i < size; i++)
        {
            m_nameComponents[i] = new String(names[i]);
        }

        // Cache name
        m_entityName = componentsToName(m_nameComponents);
        m_parentName = null;
    }

    public EntityName createChild(String name)
    {
        // Rejects a slash so the added name stays a single component.
        if (name.indexOf('/') != -1) {
            throw new IllegalArgumentException("The child name includes the '/' character.");
        }
        
        String[] names = new String[m_nameComponents.length + 1];
        for (int i = 0; i < m_nameComponents.length; i++) {
            names[i] = new String(m_nameComponents[i]);
        }
        names[names.length - 1] = name;

        return new EntityName(names);
    }
    
    /**
     * Example: "//a//b/" parses to components [a, b] and name "/a/b", and "/x/_MFUsers/u/v" gives
     * [x, _MFUsers, "u/v"] with name "/x/_MFUsers/u/v". A lone "/" gives the root.
     */
    public EntityName(String entityName) throws ConfigException
    {
        if (entityName == null || entityName.length() == 0)
        {
            throw new ConfigException("The name is invalid - cannot be null or empty.");
        }

        m_parentName = null;
        char[] arr = entityName.toCharArray();
        if (arr[0] != '/')
        {
            throw new ConfigException(entityName + " is invalid - it must start with '/'.");
        }

        int curStart = 0;
        int curEnd = 1;
        String currentComponent = null;
        ArrayList<String> computeParts = new ArrayList<>();
        String rest = null;                         // Part of name after or under authentication dirs
        int authPos = -1;                           // Position of "authentication" directory (_MFUsers | _MFGroups)
        // Each pass scans from the slash at curStart to the next slash or the end, so repeated or
        // trailing slashes yield empty components, which are skipped.
        while (curEnd < arr.length)
        {
            while  (curEnd < arr.length && arr[curEnd] != '/' )
            {
                curEnd++;
            }

            currentComponent = entityName.substring(curStart + 1,  curEnd);
            if (currentComponent.length() > 0)
            {
                computeParts.add(currentComponent);
                if (authenticationDir(currentComponent))
                {
                    // If an authentication directory appears more than once, a later occurrence
                    // overwrites authPos and rest.
                    authPos = computeParts.size() - 1;
                    if (curEnd < entityName.length())
                    {
                        // rest is the raw text after the directory's slash, so it keeps any
                        // doubled slashes that the component list dropped.
                        rest = entityName.substring(curEnd + 1);
                    }
                }
            }

            if (curEnd == arr.length)
            {
                break;
            }

            curStart = curEnd;
            curEnd = curStart + 1;
        }

        // Cache parsed name locally
        m_nameComponents = new String[computeParts.size()];
        m_entityName = "/";
        for (int j = 0; j < m_nameComponents.length; j++)
        {
            m_nameComponents[j] = (String) computeParts.get(j);
            m_entityName += m_nameComponents[j];
            if (j + 1 != m_nameComponents.length)
            {
                m_entityName += '/';
            }
        }

        // If more than one component follows an authentication directory, keep everything
        // after that directory as a single component
        if (authPos != -1 && authPos + 2 < m_nameComponents.length)
        {
            adjustToSlashes(authPos, rest);
        }
    }

    private boolean authenticationDir(String name)
    {
        if (name == null)
        {
            return false;
        }
        for (int i = 0; i < AUTHENTICATION_DIRS.length; i++)
        {
            if (name.equalsIgnoreCase(AUTHENTICATION_DIRS[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the components up to and including the authentication directory and replaces
     * everything after it by <tt>rest</tt> as one component, which may contain slashes.
     *
     * @param authenticationDirIndex - index of component that contains authentication dir (_MFUsers | _MFGroups)
     * @param rest - the part of the name after the authentication dir
     */
    void adjustToSlashes(int authenticationDirIndex, String rest)
    {
        // Example: components [x, _MFUsers, u, v], index 1 and rest "u/v" give [x, _MFUsers,
        // "u/v"].
        String[] oldNameComponents = m_nameComponents;
        m_nameComponents = new String[authenticationDirIndex + 2];
        m_nameComponents[authenticationDirIndex + 1] = rest;
        for (int j = 0; j < authenticationDirIndex + 1; j++)
        {
            m_nameComponents[j] = oldNameComponents[j];
        }
        m_entityName = componentsToName(m_nameComponents);
    }

    public boolean isRoot()
    {
        return m_nameComponents.length == 0;
    }

    public String getName()
    {
        return m_entityName;
    }

    /**
     * The root's name already ends in '/', so no separator is added there: the root gives "/k" and
     * /a gives "/a/k".
     */
    public String createKidName(String kidBaseName)
    {
        if (m_nameComponents.length == 0)
        {
            return m_entityName + kidBaseName;
        }
        else
        {
            return m_entityName + '/' + kidBaseName;
        }
    }

    /**
     * Returns <b> copy </b> of name components.
     *
     * @return name components
     */
    public String[] getNameComponents()
    {
        return (String[])m_nameComponents.clone();
    }

    public String[] getParentComponents()
    {
        // Returns null for the root, where getParentEntity throws instead and getParent returns an
        // empty string.
        if (m_nameComponents.length == 0)
        {
            return null;
        }
        else
        {
            String[] retArr = new String[m_nameComponents.length - 1];
            for (int i = 0; i < (m_nameComponents.length - 1); i++)
            {
                retArr[i] = m_nameComponents[i];
            }
            return retArr;
        }
    }

    public EntityName getParentEntity()
    {
        if (m_nameComponents.length == 0)
        {
            throw new IllegalArgumentException("No parent.");
        }
        return new EntityName(m_nameComponents, m_nameComponents.length - 1);
    }

    /**
     * Computed on first call and kept in m_parentName: "" for the root, "/" for a top-level name,
     * otherwise the leading components joined with slashes, e.g. "/a/b" for /a/b/c.
     */
    public String getParent()
    {
        if (m_parentName != null)
        {
            return m_parentName;
        }

        if (m_nameComponents.length == 0)
        {
            // This is case of ROOT
            m_parentName = "";
            return m_parentName;
        }

        if (m_nameComponents.length == 1)
        {
            // Parent is the ROOT
            m_parentName = "/";
            return m_parentName;
        }

        m_parentName = "";
        for (int i = 0; i < (m_nameComponents.length - 1); i++)
        {
            m_parentName += '/' + m_nameComponents[i];
        }
        return m_parentName;
    }

    public String getBaseName()
    {
        if (m_nameComponents.length == 0)
        {
            return "";
        }
        else
        {
            return m_nameComponents[m_nameComponents.length - 1];
        }
    }

    public boolean isParent(EntityName other)
    {
        return parenthood(m_nameComponents, other.m_nameComponents) == 1;
    }

    /**
     * Returns 1 when parent is the direct parent of possibleChild (all its components match and
     * the child has exactly one more), 2 for the reverse, and 0 otherwise, including equal names
     * and deeper descendants. Example: [a] against [a, b] stops at i = 1, which equals parent's
     * length while i + 1 equals the child's length, giving 1.
     */
    private int parenthood(String[] parent, String[] possibleChild)
    {

        int i;
        for (i = 0; i < parent.length && i < possibleChild.length; i++)
        {
            if (!parent[i].equals(possibleChild[i]))
            {
                break;
            }
        }

        if ( i == parent.length && i + 1 == possibleChild.length)
        {
            return 1;
        }
        else if ( i + 1 == parent.length && i == possibleChild.length)
        {
            return 2;
        }
        else
        {
            return 0;
        }
    }

    /**
     * True as soon as any character of word occurs in chars; an empty word gives false.
     */
    public static boolean containsAnyChar(String word,  String chars)
    {
        for (int i = 0; i < word.length(); ++i)
        {
            if (chars.indexOf(word.charAt(i)) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the components after a leading slash, with single slashes between them; an empty array
     * gives "/".
     */
    private static String componentsToName(String[] parsedName)
    {
        String name = "/";
        for (int i = 0; i < parsedName.length; i++)
        {
            name += i + 1 < parsedName.length ? parsedName[i] + '/' : parsedName[i] ;
        }
        return name;
    }
}
