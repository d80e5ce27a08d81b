package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.framework.agent.LocalFileManager;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**     
 * A wrapper class that provides access to a convenient dissection of the container's     
 * DS classpath.     
 */    
final class DSClasspath    
{    
    private static final String[]   EMPTY_STRING_ARRAY  = new String[0];
    private static final int[]      EMPTY_INT_ARRAY     = new int[0];

    private String[]                m_resources;
    private String[]                m_substitutedResources;
    private String[]                m_sonicfsResources;
    /**
     * Indexes into m_resources of the sonicfs entries, in ascending order, one per entry of
     * m_sonicfsResources.
     */
    private int[]                   m_sonicfsMarkes;

    private ILogger                 m_logger;


    /**     
    * Constructor extracting the information from a classpath string     
    * @param    classpath String containing a container's classpath    
    */    
    DSClasspath(String classpath, ILogger logger) throws Exception
    {    
        m_logger = logger;
        ArrayList   resources           = new ArrayList();
        ArrayList   sonicfsResources    = new ArrayList();
        ArrayList   markers             = new ArrayList();

        if (classpath == null)
        {
            m_resources = EMPTY_STRING_ARRAY;
            m_sonicfsMarkes = EMPTY_INT_ARRAY;
            m_sonicfsResources = EMPTY_STRING_ARRAY;
            return;
        }

        // Entries are separated only by ';' and empty tokens are skipped, so positions count
        // non-empty entries.
        StringTokenizer st  = new StringTokenizer(classpath, ";");
        int             cnt = 0;
        //classify all tokens, remembering the positions of sonicfs entries.
        while (st.hasMoreTokens())
        {
            String cpItem   = LocalFileManager.substituteSonicHome(st.nextToken());
            String path     = getSonicfsPath(cpItem);
            if (path == null)
            {
                resources.add(cpItem);
            }
            else
            {
                // The sonicfs entry is stored as its path, starting at the '/' after the scheme,
                // and its position is recorded for later substitution.
                resources.add(path);
                sonicfsResources.add(path);
                markers.add(new Integer(cnt));
            }
            cnt ++;
        }
        m_resources = (String[]) resources.toArray(EMPTY_STRING_ARRAY);
        m_sonicfsResources =
            (String[]) sonicfsResources.toArray(EMPTY_STRING_ARRAY);
        m_sonicfsMarkes = new int[markers.size()];
        for (int i = 0; i < m_sonicfsMarkes.length; i++)
        {
            m_sonicfsMarkes[i] = ((Integer) markers.get(i)).intValue();
        }
    }    

    /**     
    * Method returning the RAW encoded DS classpath represented by an instance of DSClasspath.    
    * @return    array of strings containing the encoded Classpath elements.    
    */    
    String[] getResources()
    {     
        return m_resources;    
    }

    /**     
    * Method returning the paths of the DS-stored (sonicfs) resources
    * of the classpath represented by an instance of DSClasspath.    
    * @return    array of strings containing the sonicfs paths.    
    */    
    String[] getSonicfsResources()
    {     
        return m_sonicfsResources;    
    }

    /**     
    * Method returning the encoded classpath with sonicfs substituted with     
    * local file URL, represented by an instance of DSClasspath.    
    * @return    array of strings containing the local classpath elements.    
    */    
    String[] getSubstitutedResources()
    {     
        return m_substitutedResources;
    }

    /**     
    * Method creating substitute classpath by replacing sonicfs resources.
    * @param substitutes  array of substitutes for sonicfs resources.
    */    
    void substituteSonicfsResources( String[] substitutes )
    {
        m_substitutedResources = new String[m_resources.length];
        int indx = 0;

        for (int i = 0; i < m_resources.length; i++)
        {
            // Markers ascend, so a single cursor walks them alongside i.
            if (indx < m_sonicfsMarkes.length && m_sonicfsMarkes[indx] == i)
            {
                m_substitutedResources[i] = substitutes[indx++];
            }
            else
            {
                m_substitutedResources[i] = m_resources[i];
            }
        }
    }

    private String getSonicfsPath(String sonicfsPath) throws Exception
    {
        String dsClasspathPrefix = "sonicfs:///";
        dsClasspathPrefix = dsClasspathPrefix.substring(0, dsClasspathPrefix.length() - 1);

        if (    sonicfsPath.length() > dsClasspathPrefix.length()
            &&  sonicfsPath.substring(0, dsClasspathPrefix.length()).equalsIgnoreCase(dsClasspathPrefix)
            )
        {
            if (sonicfsPath.charAt(dsClasspathPrefix.length()) != '/')
            {
                logMessage("Classpath contains an invalid URL: " + sonicfsPath, 1);
                return null;
            }
            else
            {
                return
                    sonicfsPath.substring(
                        "sonicfs:///".length() - 1);
            }
        }
        return null;
    }

    void logMessage(String message, int level)
    {
        m_logger.logMessage(message, level);
    }

    void logMessage(String message, Throwable t, int level)
    {
        m_logger.logMessage(message, t, level);
    }
}
