package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IBlobSource;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.CacheException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.LatestVersionMissingException;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Resolves the files a container needs (archives, classpath entries, native libraries) to local
 * files. A name "sonicfs:///path" is a file of the directory service: it is served from the
 * configuration cache, fetched from the blob source (the container's DS proxy) into the cache
 * when missing; any other name is a local path. "$SONIC_HOME$" in a name stands for the
 * installation directory (system property bradetec.home).
 */
public final class LocalFileManager
{
    /**
     * Matched case-sensitively and replaced at every occurrence, not only at the start of a name.
     */
    private static final String SONIC_HOME_MARKER = "$SONIC_HOME$";

    private IBlobSource m_blobSource;
    private IConfigCache m_cache;
    private ILogger m_logger;
    private String m_containerName;
    private int m_traceMask = 0;

    LocalFileManager(IBlobSource blobSource, IConfigCache cache, ILogger logger, String containerName)
    {
        m_blobSource = blobSource;
        m_cache = cache;
        m_logger = logger;
        m_containerName = containerName;
    }

    void setBlobSource(IBlobSource blobSource)
    {
        m_blobSource = blobSource;
    }

    void setTraceMask(int traceMask)
    {
        m_traceMask = traceMask;
    }

    /**
     * @return the path with "$SONIC_HOME$" replaced by the installation directory
     */
    public static String substituteSonicHome(String path)
    {
        // A null name, or one without the marker, is returned as is and the installation directory
        // is not read.
        if (path == null || path.indexOf(SONIC_HOME_MARKER) < 0)
        {
            return path;
        }
        // With the property unset, the marker becomes "." and the name resolves against the
        // working directory.
        String home = System.getProperty(IContainer.BRADETEC_HOME_PROPERTY, ".");
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int index;
        // The scan runs over the input, not the result, so a home directory that itself contains
        // the marker is never expanded again. With home "/opt/x", "$SONIC_HOME$/lib" gives
        // "/opt/x/lib".
        while ((index = path.indexOf(SONIC_HOME_MARKER, from)) >= 0)
        {
            sb.append(path.substring(from, index)).append(home);
            from = index + SONIC_HOME_MARKER.length();
        }
        return sb.append(path.substring(from)).toString();
    }

    /**
     * Looks the archive up in each ';'-separated location of the search path in turn (the name
     * alone when there is no search path).
     *
     * @return the local archive (a file or an expanded directory), or null when no location has it
     */
    File getLocalFile(String searchPath, String archiveName) throws Exception
    {
        // With no search path, the name is resolved on its own: a DS name, or a local path
        // relative to the working directory.
        if (searchPath == null || searchPath.length() == 0)
        {
            LogicalFile file = localFileFromLocation(null, archiveName, false, null);
            return file == null ? null : new File(file.getFileName());
        }
        // Locations are tried in order and each one is trimmed; the first location that has the
        // archive wins.
        StringTokenizer st = new StringTokenizer(searchPath, IContainer.DS_CLASSPATH_DELIMITER);
        while (st.hasMoreTokens())
        {
            LogicalFile file = localFileFromLocation(st.nextToken().trim(), archiveName, false, null);
            if (file != null)
            {
                return new File(file.getFileName());
            }
        }
        return null;
    }

    /**
     * @param location a location (DS folder "sonicfs:///..." or local directory) the name is
     *        relative to, or null
     * @param isNative true for a native library, copied to the cache's native library directory
     * @param blob the file's content when the caller already holds it, else null
     * @return the local file, or null when there is none
     */
    LogicalFile localFileFromLocation(String location, String name, boolean isNative, IBlob blob)
        throws CacheException, VersionOutofSyncException
    {
        String path = substituteSonicHome(name);
        if (location != null && location.length() > 0 && !isAbsolute(path))
        {
            String base = substituteSonicHome(location);
            path = base.endsWith("/") ? base + path : base + '/' + path;
        }

        String dsPath = getDSPath(path);
        if (dsPath == null)
        {
            File file = new File(path);
            // The returned file keeps the name as asked, before the marker is replaced. A local
            // file that does not exist yields null.
            return file.exists() ? new LogicalFile(name, file) : null;
        }

        File file = null;
        try
        {
            file = m_cache.getCacheView().getFileByLogicalName(dsPath, isNative);
        }
        catch (LatestVersionMissingException e)
        {
            file = null;
        }
        if (file == null)
        {
            // A blob from the caller is stored as given, with no round trip to the blob source.
            if (blob == null)
            {
                if (m_blobSource == null)
                {
                    return null;
                }
                try
                {
                    blob = m_blobSource.getBlobByLogicalName(m_containerName, dsPath);
                }
                catch (Exception e)
                {
                    if ((m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0)
                    {
                        m_logger.logMessage("Failed to fetch " + dsPath + " from the Directory Service, trace follows...", e, 7);
                    }
                    return null;
                }
                if (blob == null)
                {
                    return null;
                }
            }
            // The file is read back from the cache after storing it, so the caller always gets the
            // cache's copy. A native library's copy is in the native library directory.
            m_cache.setBlobByLogicalName(dsPath, blob, isNative);
            try
            {
                file = m_cache.getCacheView().getFileByLogicalName(dsPath, isNative);
            }
            catch (LatestVersionMissingException e)
            {
                return null;
            }
            if ((m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 && (m_traceMask & Agent.TRACE_DETAIL) > 0)
            {
                m_logger.logMessage("File [" + dsPath + "] added to cache", 7);
            }
        }
        return file == null ? null : new LogicalFile(name, file);
    }

    /**
     * @return true for an element of the cache that is not held by the directory service (a
     *         local file the cache stores)
     */
    boolean isNonDSFile(IElement element) throws CacheClosedException
    {
        // A null element is false without touching the cache.
        return element != null && m_cache.getCacheView().isNonDS(element);
    }

    private static boolean isAbsolute(String path)
    {
        // DS names count as absolute, so a location is never put in front of them.
        return getDSPath(path) != null || new File(path).isAbsolute();
    }

    /**
     * @return the DS path of a "sonicfs:///path" name, else null
     */
    private static String getDSPath(String path)
    {
        String prefix = IContainer.DS_CLASSPATH_PROTOCOL;
        if (path.regionMatches(true, 0, prefix, 0, prefix.length()))
        {
            return path.substring(prefix.length() - 1);
        }
        return null;
    }
}
