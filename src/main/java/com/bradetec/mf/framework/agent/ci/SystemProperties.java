/*
 * Collects the properties handed to a container JVM: optionally a filtered copy of the current
 * JVM's system properties, with the input map laid over it so input values win. The constructor
 * notes each value that is a sonicfs URL, storing its path in m_sonicfsResources and its key under
 * the same index in m_sonicfsMarkers. substituteSonicfsResources can then write replacement values
 * back by position. Static helpers decide which system properties pass the filter, and reduce a
 * map to either its CentralConnection. entries or its connection. entries.
 */
package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.ILogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

public final class SystemProperties
{
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private static final String VENDOR = System.getProperty("java.vm.vendor");

    private static final String PASS_THROUGH_PREFIX = "_pass_to_container_jvm";

    //this starts with java.
    private static final String JAVA_PROTOCOL = "java.protocol";
    private static final int    JAVA_PROTOCOL_LENGTH = JAVA_PROTOCOL.length();


    private static final String SONIC = "sonic";
    private static final int SONIC_LENGTH = SONIC.length();

    
    private static String[] EXCLUDE_IF_STARTS_WITH = new String[]{"com.ibm","console.encoding"};
    private static final HashSet PROPERTY_EXCLUSION_SET = new HashSet();
    /**
     * Keys in this set are always excluded, even when they would meet an inclusion rule.
     */
    private static final HashSet SONIC_FIRST_PHASE_ONLY;
    
    static
    {
        PROPERTY_EXCLUSION_SET.add("invokedviajava");
        PROPERTY_EXCLUSION_SET.add("awt");
        PROPERTY_EXCLUSION_SET.add("javax");
        PROPERTY_EXCLUSION_SET.add("java");
        PROPERTY_EXCLUSION_SET.add("sun");
        PROPERTY_EXCLUSION_SET.add("ibm");
        PROPERTY_EXCLUSION_SET.add("path");
        PROPERTY_EXCLUSION_SET.add("file");
        PROPERTY_EXCLUSION_SET.add("user");
        PROPERTY_EXCLUSION_SET.add("os");
        PROPERTY_EXCLUSION_SET.add("line");
        SONIC_FIRST_PHASE_ONLY = new HashSet();
        SONIC_FIRST_PHASE_ONLY.add("bradetec.mf.generate.sh");
    }

    private HashMap m_properties;  // key is a String representing the property name, values are Strings representing the property value
    private String[] m_sonicfsResources;
    /**
     * Maps Integer positions in m_sonicfsResources to the key whose value held that URL.
     */
    private HashMap m_sonicfsMarkers;
    private ILogger m_logger;
    
    /**
     * Only the properties present here are scanned for sonicfs URLs; entries added later by
     * addProps or mergePlatformDependentProps are not.
     */
    public SystemProperties(HashMap inputProperties, ILogger logger, boolean addSystemProperties) throws Exception
    {
        HashMap properties = addSystemProperties ? new HashMap(filterSystemProperties()) : new HashMap();

        if (inputProperties != null)
        {
            properties.putAll(inputProperties);
        }
        
        m_logger = logger;
        m_properties = properties;
        
        ArrayList sonicfsResources = new ArrayList();
        
        m_sonicfsMarkers = new HashMap();
        
        if (m_properties == null)
        {
            m_properties = new HashMap();
            m_sonicfsResources = EMPTY_STRING_ARRAY;

            return;
        }

        
        Iterator propKeys = properties.keySet().iterator();
        int count = 0;
        while (propKeys.hasNext())
        {
            String key = (String)propKeys.next();
            String propValue = (String)properties.get(key);

            String path = getSonicfsPath(propValue);
            
            if (path != null)
            {
                sonicfsResources.add(path);
                // count rises only on a match, so the indices stay dense: if two of five values
                // are URLs, they get 0 and 1.
                m_sonicfsMarkers.put(new Integer(count++), key);
            }
        }

        m_sonicfsResources = (String[]) sonicfsResources.toArray(EMPTY_STRING_ARRAY);
    }

    public void addProps(HashMap properties)
    {
        if (properties != null) m_properties.putAll(properties);
    }
    
    // this filter keeps either the central connection or the connection properties
    
    static void connectionPropertiesFilter(HashMap table, boolean centralConnection)
    {
        // Keeps the keys with one prefix, matched ignoring case, and drops those with the other;
        // keys with neither prefix are untouched. With centralConnection true,
        // {CentralConnection.url=u, connection.url=v, other=o} becomes {url=u, other=o}. The map
        // is changed only after the loop, because changing it while iterating its keySet throws
        // ConcurrentModificationException. A renamed key replaces any entry already under that
        // name.
        ArrayList keepList = new ArrayList();
        ArrayList removeList = new ArrayList();

        Iterator propKeys = table.keySet().iterator();
        while (propKeys.hasNext())
        {
            String key = (String)propKeys.next();

            Boolean centralConnectionPrefix = null;
            
            if (key.regionMatches(true, 0, "CentralConnection.", 0, "CentralConnection.".length()))
            {
                centralConnectionPrefix = Boolean.TRUE;
            }
            else if (key.regionMatches(true, 0, "connection.", 0, "connection.".length()))
            {
                centralConnectionPrefix = Boolean.FALSE;
            }
            
            if (centralConnectionPrefix != null)
            {
                if ((centralConnection && centralConnectionPrefix.booleanValue()) || (!centralConnection && !centralConnectionPrefix.booleanValue()))
                {
                    keepList.add(key);
                    continue;
                }
                
                removeList.add(key);
            }
        }

        for (int i = 0; i < removeList.size(); i++)
        {
            table.remove(removeList.get(i));
        }
        
        for (int i = 0; i < keepList.size(); i++)
        {
            String fullKey = (String)keepList.get(i);
            int prefixLengthToRemove = (centralConnection) ? "CentralConnection.".length() : "connection.".length();
            String key = fullKey.substring(prefixLengthToRemove);
            String value = (String)table.remove(fullKey);
            table.put(key, value);
        }
    }
    
    void mergePlatformDependentProps(HashMap dependentProperties)
    {
        // the properties already held take precedence over the platform dependent ones
        dependentProperties.putAll(m_properties);
        // The caller's map is adopted rather than copied, so later changes through either
        // reference are shared.
        m_properties = dependentProperties;
    }
    
    String[] getSonicfsResources()
    {
        return m_sonicfsResources;
    }

    HashMap getProperties()
    {
        return m_properties;
    }
    
    /**
     * Substitute i replaces the value of the key stored at marker i, so the array must follow the
     * order of getSonicfsResources.
     */
    void substituteSonicfsResources(String[] substitutes)
    {
        for (int i = 0; i < substitutes.length ; i++)
        {
            m_properties.put(m_sonicfsMarkers.get(new Integer(i)),
                             substitutes[i]);
        }
    }
    
    private String getSonicfsPath(String sonicfsPath) throws Exception  
    {
        String dsClasspathPrefix = "sonicfs:///".substring(0, "sonicfs:///".length() - 1);
        if ((sonicfsPath.length() > dsClasspathPrefix.length()) &&
            (sonicfsPath.substring(0, dsClasspathPrefix.length()).equalsIgnoreCase(dsClasspathPrefix)))
        {
            if (sonicfsPath.charAt(dsClasspathPrefix.length()) != '/')
            {
                logMessage("The container system properties contain an invalid URL: " +
                           sonicfsPath, 1);
                return null;
            }
            return sonicfsPath.substring("sonicfs:///".length() - 1);
        }
        return null;
    }

    void logMessage(String message, int severityLevel)
    {
        m_logger.logMessage(message, severityLevel);
    }
    
    void logMessage(String message, Throwable t, int severityLevel)
    {    
        m_logger.logMessage(message, t, severityLevel);
    }

    /**
     * Pass-through keys are copied under their shortened name with no further checks; for all
     * other keys, meeting an inclusion rule outweighs being excluded.
     */
    private static Properties filterSystemProperties()
    {
        Properties filtered = new Properties();
        Properties sysProperties = System.getProperties();
        Enumeration keys = sysProperties.keys();
        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            if (passThrough(key, sysProperties.getProperty(key), filtered))
            {
                continue;
            }
            
            if (inInclusionList(key) || (!inExclusionList(key)))
            {
                filtered.setProperty(key, sysProperties.getProperty(key));
            }
        }
        
        return filtered;
    }

    /**
     * _pass_to_container_jvm.a.b=v becomes a.b=v, with the prefix matched ignoring case; a key
     * without a dot never passes through.
     */
    private static boolean passThrough(String key, String value, Properties filtered)
    {
        int dotIndx = key.indexOf(".");
        if (dotIndx < 0)
        {
            return false;
        }
        
        String firstComponent = key.substring(0, dotIndx);
        if (firstComponent.equalsIgnoreCase(PASS_THROUGH_PREFIX))
        {
            String newKey = key.substring(dotIndx + 1);
            filtered.setProperty(newKey, value);
            return true;
        }
        
        return false;
    }
    
    /**
     * The first component is the text before the first dot, or the whole key if it has no dot. The
     * key is excluded when that component's first three letters match the JVM vendor's, ignoring
     * case, or when the component is in PROPERTY_EXCLUSION_SET; java.home and os.name are excluded
     * this way.
     */
    private static boolean inExclusionList(String propKey)
    {
        if (SONIC_FIRST_PHASE_ONLY.contains(propKey))
        {
            return true;
        }
        
        for (int i = 0; i < EXCLUDE_IF_STARTS_WITH.length; i++)
        {
            if (propKey.startsWith(EXCLUDE_IF_STARTS_WITH[i]))
            {
                return true;
            }
        }
        
        int dotIndx = propKey.indexOf(".");
        String firstComponent = null;
        if (dotIndx < 0)
        {
            firstComponent = propKey;
        }
        else
        {
            firstComponent = propKey.substring(0, dotIndx);
        }

        if (VENDOR.regionMatches(true, 0, firstComponent, 0, 3))
        {
            return true;
        }

        if (PROPERTY_EXCLUSION_SET.contains(firstComponent))
        {
            return true;
        }

        return false;
    }

    /**
     * The sonic prefix is matched ignoring case and java.protocol with case, so
     * java.protocol.handler.pkgs passes even though java is an excluded component.
     */
    private static boolean inInclusionList(String propKey)
    {
        if (SONIC_FIRST_PHASE_ONLY.contains(propKey))
        {
            return false;
        }
        
        if (propKey.regionMatches(true, 0 ,SONIC, 0, SONIC_LENGTH))
        {
            return true;
        }

        if (propKey.regionMatches(false, 0, JAVA_PROTOCOL, 0, JAVA_PROTOCOL_LENGTH))
        {
            return true;
        }
        
        return false;
    }
}
