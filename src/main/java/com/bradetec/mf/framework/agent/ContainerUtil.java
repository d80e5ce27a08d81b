package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.framework.agent.cache.IConfigCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Helpers shared by the container, the launcher and the tools: reading boot files (plain or
 * encrypted XML) into elements, the retained cache password, the log line format, stack traces
 * as text and the container's own start from a boot file.
 */
public final class ContainerUtil
{
    /** The file in a cache directory that holds the cache password the launcher retained. */
    private static final String CACHE_PASSWORD_FILE = "cache.pwd";

    private static final String FRAMEWORK_COMPONENT_CLASS = "com.bradetec.mf.framework.AbstractFrameworkComponent";

    // The container and its cache are reached by reflection, so that the tools that only read
    // boot files do not need the container's classes.
    private static final String CONTAINER_IMPL_CLASS = "com.bradetec.mf.framework.agent.ContainerImpl";

    private static final String CONFIG_CACHE_FACTORY_CLASS = "com.bradetec.mf.framework.agent.cache.ConfigCacheFactory";

    private static final String NEWLINE = System.getProperty("line.separator");

    private ContainerUtil()
    {
    }

    //--------------------------------------------------------------------------
    // Boot files
    //--------------------------------------------------------------------------

    /**
     * Reads a boot file holding one element (a container or directory service boot file).
     * @param password the password the file was encrypted with, or null (a plain XML file is read
     *                 as it is)
     */
    public static IElement importConfiguration(File file, String password) throws Exception
    {
        return ElementFactory.importFromXML(readConfigurationFile(file, password), null);
    }

    /**
     * Reads a boot file and returns its first element of the given type, or null if it has none.
     * @param password the password the file was encrypted with, or null (a plain XML file is read
     *                 as it is)
     */
    public static IDirElement importConfiguration(File file, String password, String type) throws Exception
    {
        return ElementFactory.importElementFromXML(readConfigurationFile(file, password), null, type);
    }

    /**
     * Reads all the elements of a boot file.
     * @param password the password the file was encrypted with, or null (a plain XML file is read
     *                 as it is)
     */
    public static IElement[] importConfigurations(File file, String password) throws Exception
    {
        return ElementFactory.importElementsFromXML(readConfigurationFile(file, password), null);
    }

    // A file that is plain XML is read as it is, whatever the password: boot files are written
    // encrypted only when a password is set.
    private static String readConfigurationFile(File file, String password) throws Exception
    {
        byte[] bytes = readFile(file);
        String text = new String(bytes, "UTF-8").trim();
        // Text that starts as XML is returned even when a password is given. Any other text with a
        // password is decrypted from the raw bytes, not from the trimmed text.
        if (password == null || text.startsWith("<?xml") || text.startsWith("<Domain"))
        {
            return text;
        }
        return new String(PBE.decrypt(bytes, password), "UTF-8");
    }

    /**
     * Writes the content to the file (in the working directory when the name is relative),
     * encrypted with the password, or as it is when the password is null.
     */
    public static void encryptAndStore(String content, String fileName, String password) throws Exception
    {
        byte[] bytes = content.getBytes("UTF-8");
        if (password != null)
        {
            bytes = PBE.encrypt(bytes, password);
        }
        File file = new File(fileName);
        // Content goes to a sibling ".tmp" file first, so the old file stays intact until the new
        // bytes are fully written.
        File tempFile = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
        FileOutputStream out = new FileOutputStream(tempFile);
        try
        {
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
        // The old file is deleted before the rename, so between these steps no file exists under
        // the name.
        if (file.exists() && !file.delete())
        {
            tempFile.delete();
            throw new IOException("Could not replace " + file.getAbsolutePath());
        }
        if (!tempFile.renameTo(file))
        {
            throw new IOException("Could not create " + file.getAbsolutePath());
        }
    }

    /**
     * Decrypts data (such as an encrypted container.ini) with a password that is itself
     * encrypted, as the launcher keeps it in its set_encryption_pwd script.
     */
    public static byte[] decryptBytes(byte[] bytes, String encryptedPassword) throws Exception
    {
        // Both the password bytes and the decrypted password use the platform default charset, not
        // UTF-8.
        String password = new String(PBE.decrypt(encryptedPassword.getBytes()));
        return PBE.decrypt(bytes, password);
    }

    /**
     * Returns the configuration ID of the directory service the container configuration hosts
     * (its "DIRECTORY SERVICE" component), or null when it hosts none.
     */
    public static String extractDSConfigIDFromContainerConfig(IElement containerConfig)
    {
        IAttributeSet components = (IAttributeSet)containerConfig.getAttributes().getAttribute("COMPONENTS");
        if (components == null)
        {
            return null;
        }
        IAttributeSet dsComponent = (IAttributeSet)components.getAttribute("DIRECTORY SERVICE");
        if (dsComponent == null)
        {
            return null;
        }
        Reference configRef = (Reference)dsComponent.getAttribute("CONFIG_REF");
        return configRef == null ? null : configRef.getElementName();
    }

    /**
     * Reads "name=value" lines (container.ini and the launcher's property lists); lines that are
     * empty or start with '#' are skipped. Values are taken as written, so file paths keep their
     * backslashes. The stream is closed.
     */
    public static Properties readProperties(InputStream stream) throws IOException
    {
        // Unlike Properties.load, no escapes or continuation lines are processed. The reader uses
        // the platform charset, and a repeated key keeps its last value.
        Properties props = new Properties();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#')
                {
                    continue;
                }
                int separator = line.indexOf('=');
                // This skips a line with no '=' (-1) and one with an empty name (0). The split is
                // at the first '=', so "a=b=c" gives a -> "b=c".
                if (separator <= 0)
                {
                    continue;
                }
                props.setProperty(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
        finally
        {
            reader.close();
        }
        return props;
    }

    //--------------------------------------------------------------------------
    // The cache password
    //--------------------------------------------------------------------------

    /**
     * Retains the cache password in the cache directory (encrypted) for the container the
     * launcher starts; a null password removes a retained one.
     */
    public static void storeCachePassword(File cacheDirectory, String password) throws Exception
    {
        File passwordFile = new File(cacheDirectory, CACHE_PASSWORD_FILE);
        if (password == null)
        {
            // The delete result is ignored, so removing a password that was never retained is not
            // an error.
            passwordFile.delete();
            return;
        }
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs())
        {
            throw new IOException("Could not create the cache directory " + cacheDirectory.getAbsolutePath());
        }
        FileOutputStream out = new FileOutputStream(passwordFile);
        try
        {
            // This uses the single-argument encrypt, the same form retrieveCachePassword decrypts
            // with.
            out.write(PBE.encrypt(password.getBytes("UTF-8")));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Returns the cache password the launcher retained in the cache directory, or null if none.
     * @param remove true to delete the retained password once read
     */
    public static String retrieveCachePassword(File cacheDirectory, boolean remove) throws Exception
    {
        File passwordFile = new File(cacheDirectory, CACHE_PASSWORD_FILE);
        if (!passwordFile.exists())
        {
            return null;
        }
        String password = new String(PBE.decrypt(readFile(passwordFile)), "UTF-8");
        if (remove)
        {
            // The file is deleted only after a successful decrypt. If the decrypt throws, the file
            // stays.
            passwordFile.delete();
        }
        return password;
    }

    //--------------------------------------------------------------------------
    // Components and failures
    //--------------------------------------------------------------------------

    /**
     * Is the class one of the framework's own components (AGENT, DIRECTORY SERVICE, the managers
     * and monitors), that is, a subclass of AbstractFrameworkComponent?
     */
    public static boolean isFrameworkComponent(Class componentClass)
    {
        // Comparing by name matches the class even when it comes from another class loader, and it
        // needs no compile-time reference to it.
        for (Class c = componentClass; c != null; c = c.getSuperclass())
        {
            if (c.getName().equals(FRAMEWORK_COMPONENT_CLASS))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Is the failure (or a failure it links to or was caused by) a request timeout?
     */
    public static boolean isCausedByTimeout(Throwable t)
    {
        // The cap of 32 stops a cycle of linked exceptions from looping forever.
        for (int depth = 0; t != null && depth < 32; depth++)
        {
            if (t instanceof InvokeTimeoutException)
            {
                return true;
            }
            Throwable next = null;
            if (t instanceof MFException)
            {
                next = ((MFException)t).getLinkedException();
            }
            else if (t instanceof MFRuntimeException)
            {
                next = ((MFRuntimeException)t).getLinkedException();
            }
            else if (t instanceof InvocationTargetException)
            {
                next = ((InvocationTargetException)t).getTargetException();
            }
            // A linked or target exception is followed before the standard cause.
            t = (next != null) ? next : t.getCause();
        }
        return false;
    }

    //--------------------------------------------------------------------------
    // Log lines and traces
    //--------------------------------------------------------------------------

    /**
     * Formats a log line: "[yy/MM/dd HH:mm:ss] ID=id (level) message".
     */
    public static String createLogMessage(String id, String message, int severityLevel)
    {
        return createLogMessage(null, id, message, severityLevel);
    }

    /**
     * Formats a log line: "[yy/MM/dd HH:mm:ss] container ID=id (level) message"; the container
     * name is given where several containers share one log.
     */
    public static String createLogMessage(String containerName, String id, String message, int severityLevel)
    {
        StringBuffer line = new StringBuffer();
        // A new SimpleDateFormat on each call, because instances are not thread-safe. The time is
        // local, with a two-digit year.
        line.append('[').append(new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(new Date())).append("] ");
        if (containerName != null)
        {
            line.append(containerName).append(' ');
        }
        if (id != null)
        {
            line.append("ID=").append(id).append(' ');
        }
        // A level outside LEVEL_TEXT prints as LEVEL_TEXT[0] and never throws.
        String level = (severityLevel >= 0 && severityLevel < Level.LEVEL_TEXT.length) ? Level.LEVEL_TEXT[severityLevel] : Level.LEVEL_TEXT[0];
        line.append('(').append(level).append(") ");
        line.append(message);
        return line.toString();
    }

    /**
     * The message followed, on the next lines, by the stack trace of the throwable and of the
     * exceptions it links to.
     */
    public static String appendThrowableToMessage(String message, Throwable t)
    {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        writer.print(message);
        writer.print(NEWLINE);
        printTrace(t, writer);
        writer.flush();
        return text.toString();
    }

    /**
     * The message and the stack trace of the throwable, as text (for results sent back to a
     * remote caller).
     */
    public static String printStackTrace(Throwable t, String message)
    {
        return appendThrowableToMessage(message, t);
    }

    private static void printTrace(Throwable t, PrintWriter writer)
    {
        // The cap of 32 keeps a cycle of linked exceptions from printing forever.
        for (int depth = 0; t != null && depth < 32; depth++)
        {
            // printStackTrace already prints the "Caused by" chain, so only links outside that
            // chain are printed below.
            t.printStackTrace(writer);
            Throwable linked = null;
            if (t instanceof MFException)
            {
                linked = ((MFException)t).getLinkedException();
            }
            else if (t instanceof MFRuntimeException)
            {
                linked = ((MFRuntimeException)t).getLinkedException();
            }
            else if (t instanceof InvocationTargetException)
            {
                linked = ((InvocationTargetException)t).getTargetException();
            }
            // a linked exception that is also the cause was printed with the trace
            if (linked == null || linked == t.getCause())
            {
                return;
            }
            writer.print("Linked exception: ");
            t = linked;
        }
    }

    //--------------------------------------------------------------------------
    // Starting a container
    //--------------------------------------------------------------------------

    /**
     * Creates (and so boots) the container that a boot file describes. Its configuration is put
     * in the container's cache, where the container reads it, and the cache password is retained
     * for it.
     * @param args the boot file, then, for a cache generated over a direct connection, the
     *             connection URL, user and password
     * @param generateCache true to have the container generate (or update) its cache and exit
     * @return the container
     */
    public static Object createContainer(String[] args, boolean generateCache) throws Exception
    {
        // args[0] is required. An empty array throws ArrayIndexOutOfBoundsException.
        File bootFile = new File(args[0]);
        // A null property means the boot file is read as plain XML.
        IElement bootConfig = importConfiguration(bootFile, System.getProperty("bradetec.mf.password"));
        String containerConfigID = bootConfig.getIdentity().getName();
        IAttributeSet bootAttrs = bootConfig.getAttributes();
        // For example, domain "D1" and container "c1" give "D1.c1". A missing attribute shows as
        // "null" in the name.
        String fullName = bootAttrs.getAttribute("DOMAIN_NAME") + "." + bootAttrs.getAttribute("CONTAINER_NAME");

        String cacheDirectory = null;
        String cachePassword = null;
        IAttributeSet cacheAttrs = (IAttributeSet)bootAttrs.getAttribute("CACHE");
        if (cacheAttrs != null)
        {
            cacheDirectory = (String)cacheAttrs.getAttribute("CACHE_DIRECTORY");
            cachePassword = (String)cacheAttrs.getAttribute("PASSWORD");
        }
        if (cacheDirectory == null)
        {
            // A relative default, resolved against the working directory.
            cacheDirectory = "./container.cache";
        }

        if (generateCache)
        {
            // The system properties are set only when connection arguments are given. A missing
            // user or password is set to an empty string.
            if (args.length > 1)
            {
                System.setProperty("bradetec.mf.cacheGeneration.url", args[1]);
                System.setProperty("bradetec.mf.cacheGeneration.user", args.length > 2 ? args[2] : "");
                System.setProperty("bradetec.mf.cacheGeneration.password", args.length > 3 ? args[3] : "");
            }
            else
            {
                System.setProperty("bradetec.mf.generateCacheFromConnection", "true");
            }
        }

        // the container boots from the configuration in its cache
        IConfigCache cache = (IConfigCache)Class.forName(CONFIG_CACHE_FACTORY_CLASS)
            .getMethod("createCache", new Class[] { String.class, String.class })
            .invoke(null, new Object[] { cacheDirectory, cachePassword });
        try
        {
            // The cache is closed even if storing fails, so it holds no open files while the
            // container opens it.
            cache.setElement(bootConfig);
        }
        finally
        {
            cache.close();
        }
        // Runs only after the cache is written. A null cache password removes any password
        // retained earlier.
        storeCachePassword(new File(cacheDirectory), cachePassword);

        // This loader has no URLs of its own and delegates everything to this class's loader.
        ClassLoader containerClassLoader = new URLClassLoader(new URL[0], ContainerUtil.class.getClassLoader());
        Class containerClass = Class.forName(CONTAINER_IMPL_CLASS);
        // The constructor's last Long argument is passed as null.
        return containerClass.getConstructor(new Class[] { ClassLoader.class, String.class, String.class, String.class, Long.class })
                             .newInstance(new Object[] { containerClassLoader, cacheDirectory, fullName, containerConfigID, null });
    }

    private static byte[] readFile(File file) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try
        {
            // The whole file is read into one array.
            byte[] bytes = new byte[(int)raf.length()];
            raf.readFully(bytes);
            return bytes;
        }
        finally
        {
            raf.close();
        }
    }
}
