/*
 * Represents an absolute slash-separated name as an array of components, plus the joined name
 * string rebuilt from them. The string constructor validates and splits the name, and the array
 * constructor copies a prefix of components. createChild and getParentEntity build neighbouring
 * names through the array constructor. Parent lookups, the base name and the one-level parent test
 * all work on the component array, and getParent caches its result.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class EntityName
{
// constants  -------------------------------------------------------------------------------------
    private static final String MF_DIR_SEPARATOR_STRING = "/";
    

// fields  ----------------------------------------------------------------------------------------
    private String      m_entityName;
    /**
     * Cache for getParent; null until the first call.
     */
    private String      m_parentName = null;
    /**
     * Never handed out directly; getNameComponents returns a clone.
     */
    private String[]  m_nameComponents;    
    
// implementation  --------------------------------------------------------------------------------
    
    public EntityName(String[] s, int len)
    {
        // Copies the first len entries into fresh strings without checking them; a len above
        // s.length throws ArrayIndexOutOfBoundsException.
        m_nameComponents = new String[len];
        for(int i = 0; i < len; i++)
        {
            m_nameComponents[i] = new String(s[i]);
        }
        m_entityName = componentsToName(m_nameComponents);
    }
    
    public EntityName(String s) throws ConfigException
    {
        if(s == null || s.length() == 0)
        {
            throw new ConfigException("The name is invalid - cannot be null or empty.");            
        }

        if(!s.startsWith(MF_DIR_SEPARATOR_STRING))
        {
            throw new ConfigException(s + " is invalid - it must start with '" + MF_DIR_SEPARATOR_STRING + "'");            
        }

        // StringTokenizer skips empty tokens, so repeated or trailing slashes collapse: "/a//b/"
        // gives components a and b and the name "/a/b", and "/" gives none, which is the root.
        StringTokenizer st = new StringTokenizer(s, MF_DIR_SEPARATOR_STRING);
        ArrayList components = new ArrayList();
        
        while(st.hasMoreTokens())
        {
            String component = st.nextToken();
            if(component.length() == 0)
            {
                break;
            }
            components.add(component);
        }
        
        m_nameComponents = (String[])components.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        m_entityName = componentsToName(m_nameComponents);
    }
    
    public EntityName createChild(String name)
    {
        // Only '/' is rejected, so an empty child name is accepted; "/a" with "b" gives "/a/b".
        if (name.indexOf('/') != -1)
        {
            throw new IllegalArgumentException("The child name includes the '/' character.");
        }
        
        String[] childArray = new String[m_nameComponents.length+1];
        System.arraycopy(m_nameComponents, 0, childArray, 0, m_nameComponents.length);
        
        childArray[(childArray.length -1)] = name;
        
        return new EntityName(childArray, childArray.length);
    }
    
    public boolean isRoot()
    {
        return (m_nameComponents.length == 0);
    }

    public String getName()
    {
        return m_entityName;
    }
    
    public String createKidName(String kid)
    {
        // Builds a string only, with no check on kid: the root with "x" gives "/x", and "/a" gives
        // "/a/x".
        if(m_nameComponents.length == 0)
        {
            return m_entityName + kid;
        }
        else
        {
	        return m_entityName + '/' + kid;
        }
    }

    public String[] getNameComponents()
    {
        return m_nameComponents.clone();
    }

    public String[] getParentComponents()
    {
        // Null for the root; a single-component name gives an empty array, because its parent is
        // the root.
        if(m_nameComponents.length == 0)
        {
            return null;
        }
        
        String[] parentComponents = new String[m_nameComponents.length - 1];
        if(parentComponents.length > 0)
        {
            System.arraycopy(m_nameComponents, 0, parentComponents, 0, parentComponents.length);
        }
        
        return parentComponents;
    }
    
    public EntityName getParentEntity()
    {
        // Unlike getParent, the root throws here; "/a/b" gives "/a", and "/a" gives the root "/".
        if (m_nameComponents.length == 0)
        {
            throw new IllegalArgumentException("No parent.");
        }
        return new EntityName(m_nameComponents, m_nameComponents.length-1);
    }
    
    public synchronized String getParent()
    {
        // Synchronized because it fills m_parentName lazily. The root gives "", one component
        // gives "/", and otherwise all but the last component are joined: "/a/b/c" gives "/a/b".
        if (m_parentName != null) return m_parentName;

        switch(m_nameComponents.length)
	    {
	        case 0:
	            m_parentName = "";
	            return m_parentName;
	            
	        case 1:
	        	m_parentName = "/";
	            return m_parentName;

            default:
            {
            	m_parentName = "";
    	        for(int i = 0; i < m_nameComponents.length - 1; i++)
    	        {
    	            m_parentName = m_parentName + '/' + m_nameComponents[i];
    	        }              
    	        return m_parentName;
            }
	   } 
    }

    public String getBaseName()
    {
        if(m_nameComponents.length == 0)
        {
        	return "";
        }
        return (m_nameComponents[m_nameComponents.length-1]);
    }
    
    public boolean isParent(EntityName possibleKid)
    {
        // True only when this name is exactly one level above possibleKid: "/a" is parent of
        // "/a/b" but not of "/a/b/c" or "/a".
        return (parenthood(m_nameComponents, possibleKid.m_nameComponents) == 1);
    }
        
    // 1): *our* is parent of *theirs*
    // 2): theirs is parent of ours
    // 0: neither
    private int parenthood(String[] our, String[] their)
    {
        // sames counts the common leading components. For ours [a] and theirs [a,b], the loop
        // stops at 1, which equals our length, and theirs has one more, so 1. For ours [a,b] and
        // theirs [a], it stops at their length 1, and ours has one more, so 2.
        int sames = 0;
        while(true)
        {
            if(sames >= our.length)
            {
                break;
            }
            
            if(sames >= their.length)
            {
                break;
            }
            
            if(!(our[sames].equals(their[sames])))
            {
                break;
            }
            
            sames++;
        }
        
        if(sames == our.length)
        {
            if(sames+1 == their.length)
            {
                return 1;
            }
        }
        else if(sames+1 == our.length)
        {
            if(sames == their.length)
            {
                return 2;
            }
        }
        
        return 0;
    }
    
    public static boolean containsAnyChar(String handle, String badch)
    {
        // Stops at the first character of handle found in badch; an empty handle gives false.
        for(int i = 0; i < handle.length(); i++)
        {
            if(badch.indexOf(handle.charAt(i)) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    

    private static String componentsToName(String[] cs)
    {
        // Always starts with "/": no components give "/", and [a,b] gives "/a/b".
        String ret = "/";
        
        for(int i = 0; i < cs.length; i++)
        {
            String aComp = cs[i];
            if(i+1 < cs.length)
            {
                aComp += '/';
            }   
            ret += aComp;         
        }
        
        return ret;
    }

    /** returns this.getName().
     ************************************************************* */
    public String toString()
    {
        return this.getName();
    }
}
