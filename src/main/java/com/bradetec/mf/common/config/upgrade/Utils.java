package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helpers of the upgrade: messages, file copies, and the common changes to configurations (their
 * release and product versions, host directories and paths, the components of a container).
 */
public class Utils implements IMigrationProcess
{
    /** The release version configurations get from the upgrade steps of this build. */
    static final String UPGRADED_RELEASE_VERSION = "105";

    /** The product version that goes with UPGRADED_RELEASE_VERSION. */
    static final String UPGRADED_PRODUCT_VERSION = "8.5";

    private static final String TOOL_ATTRIBUTES = "TOOL_ATTRIBUTES";

    private static final String NEWLINE = System.getProperty("line.separator");

    private UpgradeEnv m_upgradeEnv = null;

    public Utils(UpgradeEnv upgradeEnv)
    {
        m_upgradeEnv = upgradeEnv;
    }

    //--------------------------------------------------------------------------
    // Messages
    //--------------------------------------------------------------------------

    /**
     * Prints an error (or the closing message) of an upgrade tool: the kind, the message and,
     * when given, the trace of the exception.
     * @param kind such as "upgrade error"
     * @param t the exception, or null
     * @param message the message, or null to print the exception's
     */
    public static void printError(String kind, Throwable t, String message)
    {
        // With neither a message nor an exception, "kind: null" is printed.
        if (message == null && t != null)
        {
            message = t.toString();
        }
        System.out.println(kind + ": " + message);
        if (t != null)
        {
            t.printStackTrace(System.out);
        }
        System.out.flush();
    }

    /**
     * Joins two upgrade messages, one per line; a null message adds nothing.
     */
    public static String addToUpgradeMessage(String message, String addition)
    {
        // An empty addition also returns message unchanged, even when that is null.
        if (addition == null || addition.length() == 0)
        {
            return message;
        }
        if (message == null || message.length() == 0)
        {
            return addition;
        }
        return message + NEWLINE + addition;
    }

    public static String replaceBackSlashes(String path)
    {
        // Null passes through. For example, "C:\a\b" becomes "C:/a/b".
        return path == null ? null : path.replace('\\', '/');
    }

    //--------------------------------------------------------------------------
    // Files
    //--------------------------------------------------------------------------

    /**
     * Copies a file, or the content of a directory with all its subdirectories, to the target
     * (a directory is created as needed).
     */
    public static void copyAll(File from, File to) throws IOException
    {
        if (from.isDirectory())
        {
            if (!to.exists() && !to.mkdirs())
            {
                throw new IOException("Unable to create directory " + to.getAbsolutePath());
            }
            String[] names = from.list();
            // list() returns null on an I/O error, and then nothing is copied.
            for (int i = 0; names != null && i < names.length; i++)
            {
                copyAll(new File(from, names[i]), new File(to, names[i]));
            }
            return;
        }
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists())
        {
            // The result is ignored. A failure surfaces when the output stream is opened.
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(from);
        try
        {
            // Opened inside the first try, so the input is closed if this throws.
            OutputStream out = new FileOutputStream(to);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        // Set after both streams are closed, so the copy keeps the source's time. The boolean
        // result is ignored.
        to.setLastModified(from.lastModified());
    }

    /**
     * Deletes a directory with all it holds (or a file).
     */
    public static void recursiveDeleteDirectory(File dir) throws IOException
    {
        // Children go first, because File.delete fails on a non-empty directory. A plain file
        // yields null and is deleted directly, and a missing path raises no error.
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            recursiveDeleteDirectory(children[i]);
        }
        if (dir.exists() && !dir.delete())
        {
            throw new IOException("Unable to delete " + dir.getAbsolutePath());
        }
    }

    //--------------------------------------------------------------------------
    // Containers and their components
    //--------------------------------------------------------------------------

    /**
     * @return the configuration names of the components of the container (its COMPONENTS)
     */
    public Vector getContainerComponents(IDirElement container)
    {
        Vector components = new Vector();
        IAttributeSet componentsSet = (IAttributeSet)container.getAttributes().getAttribute("COMPONENTS");
        if (componentsSet == null)
        {
            return components;
        }
        Iterator entries = componentsSet.getAttributes().values().iterator();
        while (entries.hasNext())
        {
            Object entry = entries.next();
            if (!(entry instanceof IAttributeSet))
            {
                continue;
            }
            Reference configRef = (Reference)((IAttributeSet)entry).getAttribute("CONFIG_REF");
            // A configuration referenced twice is listed once, in map iteration order.
            if (configRef != null && !components.contains(configRef.getElementName()))
            {
                components.add(configRef.getElementName());
            }
        }
        return components;
    }

    /**
     * @return the names of the containers that host the component configuration
     */
    public static ArrayList findContainersForComponent(String componentName, IDirectoryFileSystemService fileSystem)
        throws Exception
    {
        ArrayList containers = new ArrayList();
        Query query = new Query();
        query.setFrom(new FromElementType("MF_CONTAINER"));
        IDirElement[] containerEls = fileSystem.getFSElements(query, false);
        for (int i = 0; i < containerEls.length; i++)
        {
            IAttributeSet componentsSet = (IAttributeSet)containerEls[i].getAttributes().getAttribute("COMPONENTS");
            if (componentsSet == null)
            {
                continue;
            }
            Iterator entries = componentsSet.getAttributes().values().iterator();
            while (entries.hasNext())
            {
                Object entry = entries.next();
                if (!(entry instanceof IAttributeSet))
                {
                    continue;
                }
                Reference configRef = (Reference)((IAttributeSet)entry).getAttribute("CONFIG_REF");
                if (configRef != null && configRef.getElementName().equals(componentName))
                {
                    containers.add(containerEls[i].getIdentity().getName());
                    // Each container is listed at most once, even if several entries point to the
                    // component.
                    break;
                }
            }
        }
        return containers;
    }

    //--------------------------------------------------------------------------
    // Versions
    //--------------------------------------------------------------------------

    /**
     * Gives the configuration the upgraded release version, and its view the upgraded product
     * version. Inside the upgrade's current transaction the view change joins the transaction.
     * @param logicalName the configuration's name in the file system view
     */
    public void fixProductAndReleaseVersion(String logicalName) throws Exception
    {
        String storageName = m_upgradeEnv.dsFileSystem.logicalToStorage(logicalName);
        // The release version goes on the storage name, while the view versions use the logical
        // name.
        m_upgradeEnv.dsAdmin.setElementReleaseVersion(storageName, UPGRADED_RELEASE_VERSION);
        // False because the release version was just set.
        fixViewVersionsHelper(logicalName, false);
    }

    /**
     * The same for a configuration kept as a folder: the descriptor element in the folder (such as
     * "/_MFDomainDescriptor") gets the release version, the folder's view the product version.
     */
    public void fixProductAndReleaseVersion(String folderLogicalName, String descriptorName) throws Exception
    {
        String storageName = m_upgradeEnv.dsFileSystem.logicalToStorage(folderLogicalName);
        // descriptorName is appended as is, so it must start with the separator.
        m_upgradeEnv.dsAdmin.setElementReleaseVersion(storageName + descriptorName, UPGRADED_RELEASE_VERSION);
        fixViewVersionsHelper(folderLogicalName, false);
    }

    /**
     * Sets CONFIG_VERSION and PRODUCT_VERSION in the TOOL_ATTRIBUTES of the path's view
     * (semicolon separated KEY=VALUE pairs); a path without them is left alone.
     * @param setReleaseVersion true to also give the configuration the upgraded release version
     */
    public void fixViewVersionsHelper(String logicalName, boolean setReleaseVersion) throws Exception
    {
        if (setReleaseVersion)
        {
            m_upgradeEnv.dsAdmin.setElementReleaseVersion(m_upgradeEnv.dsFileSystem.logicalToStorage(logicalName),
                                                          UPGRADED_RELEASE_VERSION);
        }
        HashMap metaAttrs = m_upgradeEnv.dsFileSystem.getMetaAttributes(logicalName);
        if (metaAttrs == null || metaAttrs.get(TOOL_ATTRIBUTES) == null)
        {
            // A view without TOOL_ATTRIBUTES keeps its versions. When setReleaseVersion is true,
            // the element's release version is still set first.
            return;
        }
        String toolAttrs = (String)metaAttrs.get(TOOL_ATTRIBUTES);
        toolAttrs = setToolAttribute(toolAttrs, "CONFIG_VERSION", UPGRADED_RELEASE_VERSION);
        toolAttrs = setToolAttribute(toolAttrs, "PRODUCT_VERSION", UPGRADED_PRODUCT_VERSION);
        HashMap newAttrs = new HashMap();
        // Only TOOL_ATTRIBUTES is put in the new map.
        newAttrs.put(TOOL_ATTRIBUTES, toolAttrs);
        if (m_upgradeEnv.m_curTransaction != null)
        {
            m_upgradeEnv.m_curTransaction.addSetAttributes(logicalName, newAttrs);
        }
        else
        {
            m_upgradeEnv.dsFileSystem.setMetaAttributes(logicalName, newAttrs);
        }
    }

    /**
     * @return the PRODUCT_VERSION of the path's view, or null if it has none
     */
    public String getProductVersion(String logicalName) throws Exception
    {
        HashMap metaAttrs = m_upgradeEnv.dsFileSystem.getMetaAttributes(logicalName);
        if (metaAttrs == null || metaAttrs.get(TOOL_ATTRIBUTES) == null)
        {
            return null;
        }
        return (String)parseToolAttributes((String)metaAttrs.get(TOOL_ATTRIBUTES)).get("PRODUCT_VERSION");
    }

    private static Map parseToolAttributes(String toolAttrs)
    {
        HashMap values = new HashMap();
        StringTokenizer pairs = new StringTokenizer(toolAttrs, ";");
        while (pairs.hasMoreTokens())
        {
            String pair = pairs.nextToken();
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty key are skipped. The value keeps any further '='. A
            // later repeat of a key wins.
            if (eq > 0)
            {
                values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return values;
    }

    private static String setToolAttribute(String toolAttrs, String key, String value)
    {
        StringBuffer result = new StringBuffer();
        boolean found = false;
        StringTokenizer pairs = new StringTokenizer(toolAttrs, ";");
        while (pairs.hasMoreTokens())
        {
            String pair = pairs.nextToken();
            // The "=" suffix keeps "CONFIG_VERSION" from matching "CONFIG_VERSIONS=1". Every
            // matching pair is replaced, and empty tokens are dropped.
            if (pair.startsWith(key + "="))
            {
                pair = key + "=" + value;
                found = true;
            }
            if (result.length() > 0)
            {
                result.append(';');
            }
            result.append(pair);
        }
        // For example, with a value of "8.5", "A=1" becomes "A=1;PRODUCT_VERSION=8.5", and ""
        // becomes "PRODUCT_VERSION=8.5".
        if (!found)
        {
            if (result.length() > 0)
            {
                result.append(';');
            }
            result.append(key).append('=').append(value);
        }
        return result.toString();
    }

    //--------------------------------------------------------------------------
    // Directories and paths
    //--------------------------------------------------------------------------

    /**
     * Sets the HOST_DIRECTORY of a directory service configuration.
     */
    public void fixHOST_DIRECTORY(IDirElement element, String hostDirectory) throws Exception
    {
        element.getAttributes().setStringAttribute("HOST_DIRECTORY", replaceBackSlashes(hostDirectory));
    }

    /**
     * Sets the path held by an attribute (an attribute of the set, or of the sets inside it the
     * name leads through; missing sets are created).
     */
    public void fixPath(IAttributeSet attrs, AttributeName attrName, String path) throws Exception
    {
        IAttributeSet set = attrs;
        // The last component names the attribute, and the ones before it name nested sets. A
        // one-component name sets the attribute on attrs itself.
        int last = attrName.getComponentCount() - 1;
        for (int i = 0; i < last; i++)
        {
            String setName = (String)attrName.getComponent(i);
            // An existing attribute of this name that is not a set throws ClassCastException.
            IAttributeSet inner = (IAttributeSet)set.getAttribute(setName);
            if (inner == null)
            {
                inner = set.createAttributeSet(setName);
            }
            set = inner;
        }
        set.setStringAttribute((String)attrName.getComponent(last), replaceBackSlashes(path));
    }

    /**
     * Moves the message store and the recovery log of a broker to the places the upgrade
     * properties of its container give (mqstore.db.connect, recovery.log.file), unless the
     * container's db.action is LEAVE.
     */
    public void upgradeBrokerAndDBPaths(IDirElement broker) throws Exception
    {
        String containerName = (String)m_upgradeEnv.getProp("container.name");
        // Without container.name, the broker is left unchanged.
        if (containerName == null)
        {
            return;
        }
        String dbAction = (String)m_upgradeEnv.getContainerProp(containerName, "db.action");
        // Compared ignoring case. A missing db.action does not stop the move.
        if ("LEAVE".equalsIgnoreCase(dbAction))
        {
            return;
        }
        IAttributeSet brokerAttrs = broker.getAttributes();
        String dbConnect = (String)m_upgradeEnv.getContainerProp(containerName, "mqstore.db.connect");
        // Each path is set only when given and not empty, independently of the other.
        if (dbConnect != null && dbConnect.length() > 0)
        {
            AttributeName attrName = new AttributeName("BROKER_DATABASE_PARAMETERS");
            attrName.setNextComponent("MQSTORE_DB_CONNECT");
            fixPath(brokerAttrs, attrName, dbConnect);
        }
        String logFile = (String)m_upgradeEnv.getContainerProp(containerName, "recovery.log.file");
        if (logFile != null && logFile.length() > 0)
        {
            AttributeName attrName = new AttributeName("BROKER_RECOVERY_LOG_PARAMETERS");
            attrName.setNextComponent("RECOVERY_LOG_PATH");
            fixPath(brokerAttrs, attrName, logFile);
        }
    }
}
