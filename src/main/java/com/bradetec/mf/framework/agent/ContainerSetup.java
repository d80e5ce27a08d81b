package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The places of the containers set up on a host: each container has a working directory
 * "<domain>.<container>" in the host's containers directory. Setting up a container writes its
 * INI boot file (container.ini: DOMAIN_NAME, CONTAINER_PATH, the "connection." attributes and the
 * properties that are not configured in the Directory Service) and the launcher's scripts, tailored
 * from the launcher's container_templates directory, into its working directory.
 */
public final class ContainerSetup
{
    /**
     * Windows is detected by its '\\' file separator.
     */
    public static final boolean ON_WINDOWS = File.separatorChar == '\\';

    /**
     * The java executable of this JVM, which the tailored scripts use.
     */
    public static final String JAVA_EXEC = System.getProperty("java.home") + File.separator + "bin"
                                           + File.separator + "java" + (ON_WINDOWS ? ".exe" : "");

    /**
     * The container's INI boot file in its working directory.
     */
    public static final String CONTAINER_INI = "container.ini";

    /**
     * The DS boot file written beside it for a container that hosts the Directory Service.
     */
    public static final String DS_BOOT_FILE = "ds.xml";

    private static final String TEMPLATES_DIR = "container_templates";

    /**
     * Markers in the templates are "$NAME$".
     */
    private static final String TAILOR_MARKER = "$";

    private ContainerSetup()
    {
    }

    /**
     * @return the containers directory of the installation: the one the
     *         bradetec.mf.containers_directory property names, else "Containers" in the
     *         installation directory
     */
    public static File findSonicContainersDir(File sonicHome)
    {
        String containersDir = System.getProperty("bradetec.mf.containers_directory");
        // An empty property counts as unset and falls back to "Containers".
        if (containersDir != null && containersDir.length() > 0)
        {
            return new File(containersDir);
        }
        return new File(sonicHome, "Containers");
    }

    /**
     * @return the working directory of the container: "<domain>.<container>" in the containers
     *         directory
     */
    public static File findContainerDir(File containersDir, String domainName, String containerName)
    {
        return new File(containersDir, domainName + "." + containerName);
    }

    /**
     * Sets up a container from its configuration in the Directory Service.
     * @param ds the Directory Service
     * @param containerID the storage (or logical) name of the container configuration
     * @param dsElementName the storage name of the Directory Service configuration when the
     *        container hosts it, or null
     * @param launcherVersion the version of the launcher whose templates are used
     * @param sonicHome the installation directory
     * @param unconfiguredProps properties that the configuration does not hold
     * @param bootFilePassword the password that encrypts the boot files, or null
     * @return the working directory of the container
     */
    public static File setupContainer(IDirectoryAdminService ds, String containerID, String dsElementName,
                                      String launcherVersion, String sonicHome, Properties unconfiguredProps,
                                      String bootFilePassword) throws Exception
    {
        // The storage name is tried first, and the logical name is looked up only when no element
        // has that storage name.
        IElement containerConfig = ds.getElement(containerID, false);
        if (containerConfig == null)
        {
            // a logical name
            containerConfig = ds.getElementsByLogicalNames(new String[] { containerID })[0];
        }
        if (containerConfig == null)
        {
            throw new Exception("The container configuration \"" + containerID + "\" does not exist");
        }
        // The DS boot file is exported only for a container that hosts the Directory Service.
        String dsBootXML = (dsElementName == null) ? null : ds.exportDSBootFileString(dsElementName);
        String launcherFilesPath = new File(new File(sonicHome, "Launcher"), launcherVersion).getAbsolutePath();
        return setupContainer(containerID, containerConfig, launcherFilesPath,
                              unconfiguredProps, dsBootXML, bootFilePassword);
    }

    /**
     * Sets up a container from its configuration.
     * @param containerDSPath the logical (or storage) name of the container configuration
     * @param containerConfig the configuration
     * @param launcherFilesPath the launcher version's directory
     * @param unconfiguredProps properties that the configuration does not hold, or null
     * @param dsBootXML the DS boot file of a container that hosts the Directory Service, or null
     * @param bootFilePassword the password that encrypts the boot files, or null
     * @return the working directory of the container
     */
    public static File setupContainer(String containerDSPath, IElement containerConfig, String launcherFilesPath,
                                      Properties unconfiguredProps, String dsBootXML, String bootFilePassword)
        throws Exception
    {
        IAttributeSet attrs = containerConfig.getAttributes();
        Properties props = new Properties();
        String domainName = (String)attrs.getAttribute("DOMAIN_NAME");
        props.setProperty("DOMAIN_NAME", (domainName == null) ? "Domain1" : domainName);
        props.setProperty("CONTAINER_PATH", containerDSPath);
        IAttributeSet connection = (IAttributeSet)attrs.getAttribute("CONNECTION");
        if (connection != null)
        {
            Iterator entries = connection.getAttributes().entrySet().iterator();
            while (entries.hasNext())
            {
                Map.Entry entry = (Map.Entry)entries.next();
                // Null values and nested attribute sets are skipped, so only flat values become
                // "connection.<name>" properties.
                if (entry.getValue() != null && !(entry.getValue() instanceof IAttributeSet))
                {
                    props.setProperty("connection." + entry.getKey(), entry.getValue().toString());
                }
            }
        }
        if (unconfiguredProps != null)
        {
            // These are added last, so an unconfigured property with the same key overrides
            // DOMAIN_NAME, CONTAINER_PATH or a "connection." value.
            props.putAll(unconfiguredProps);
        }
        File workingDir = setupContainer(launcherFilesPath, props, bootFilePassword);
        if (dsBootXML != null)
        {
            // ds.xml is encrypted with the same password as container.ini.
            ContainerUtil.encryptAndStore(dsBootXML, new File(workingDir, DS_BOOT_FILE).getPath(), bootFilePassword);
        }
        return workingDir;
    }

    /**
     * Sets up a container from the properties of its INI boot file (DOMAIN_NAME, CONTAINER_PATH,
     * ...): the working directory is created in the containers directory of the installation that
     * holds the launcher, the boot file written and the templates tailored into it.
     * @param launcherFilesPath the launcher version's directory ("<home>/Launcher/<version>")
     * @param properties the INI boot file's properties
     * @param INIEncryptionPassword the password that encrypts the boot file, or null
     * @return the working directory of the container
     */
    public static File setupContainer(String launcherFilesPath, Properties properties, String INIEncryptionPassword)
        throws Exception
    {
        String containerPath = properties.getProperty("CONTAINER_PATH");
        if (containerPath == null)
        {
            throw new Exception("The container setup properties have no CONTAINER_PATH");
        }
        String domainName = properties.getProperty("DOMAIN_NAME", "Domain1");
        // The container name is the last path component, e.g. CONTAINER_PATH "/Containers/c1" with
        // DOMAIN_NAME "Domain1" gives the working directory "Domain1.c1".
        String containerName = new File(containerPath).getName();
        File launcherDir = new File(launcherFilesPath).getAbsoluteFile();
        File templatesDir = new File(launcherDir, TEMPLATES_DIR);
        if (!templatesDir.isDirectory())
        {
            throw new Exception("The launcher templates directory \"" + templatesDir.getPath() + "\" does not exist");
        }
        // The launcher directory is "<home>/Launcher/<version>", so two parents up is the
        // installation directory whose containers directory is used.
        File sonicHome = launcherDir.getParentFile().getParentFile();
        File workingDir = findContainerDir(findSonicContainersDir(sonicHome), domainName, containerName);
        // Only an existing container.ini counts as an existing setup. A working directory without
        // one is reused and its files are overwritten.
        if (new File(workingDir, CONTAINER_INI).exists())
        {
            throw new Exception("The container working directory \"" + workingDir.getPath() + "\" already exists");
        }
        // mkdirs is called only when the directory is missing, and a failure aborts before
        // anything is written.
        if (!workingDir.exists() && !workingDir.mkdirs())
        {
            throw new IOException("Could not create " + workingDir.getAbsolutePath());
        }

        StringBuffer ini = new StringBuffer();
        // The TreeMap sorts the keys, so the INI lines always come out in key order.
        Iterator entries = new TreeMap(properties).entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry)entries.next();
            ini.append(entry.getKey()).append('=').append(entry.getValue()).append(System.getProperty("line.separator"));
        }
        ContainerUtil.encryptAndStore(ini.toString(), new File(workingDir, CONTAINER_INI).getPath(), INIEncryptionPassword);

        Properties tailorProps = new Properties();
        // Every INI property can be used as a marker. CONTAINER_NAME, JRE and LAUNCHER_VERSION
        // replace same-named properties.
        tailorProps.putAll(properties);
        tailorProps.setProperty("CONTAINER_NAME", containerName);
        tailorProps.setProperty("JRE", JAVA_EXEC);
        tailorProps.setProperty("LAUNCHER_VERSION", launcherDir.getName());
        // Paths are kept apart so that tailorFile can convert their separators for the target
        // script type.
        Properties pathProps = new Properties();
        pathProps.setProperty("SONIC_HOME", sonicHome.getPath());
        pathProps.setProperty("LAUNCHER_HOME", launcherDir.getPath());
        pathProps.setProperty("CONTAINERS_DIRECTORY", workingDir.getParentFile().getPath());
        pathProps.setProperty("WORKING_DIRECTORY", workingDir.getPath());

        String[] templates = templatesDir.list();
        for (int i = 0; i < templates.length; i++)
        {
            File template = new File(templatesDir, templates[i]);
            // Sub-directories of the templates are not copied. Batch files are tailored only on
            // Windows, while every other file is tailored on every platform.
            if (template.isFile() && (ON_WINDOWS || !templates[i].endsWith(".bat")))
            {
                tailorFile(template, new File(workingDir, templates[i]), tailorProps, pathProps, ON_WINDOWS);
            }
        }
        // Tailored files are created as plain files, so the ".sh" scripts get their execute bit
        // afterwards.
        if (!ON_WINDOWS)
        {
            unixChmodSHFilesToExecutables(workingDir);
        }
        return workingDir;
    }

    /**
     * Copies the source file to the target, each "$NAME$" replaced with the value of NAME in the
     * tailoring properties, or in the path properties, whose values are written with the
     * platform's file separators (in a Windows batch file, '\\'; otherwise '/').
     */
    public static void tailorFile(File srcFile, File trgtFile, Properties tailorProps, Properties pathProps,
                                  boolean windows) throws IOException
    {
        HashMap values = new HashMap();
        Enumeration names = tailorProps.propertyNames();
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            values.put(TAILOR_MARKER + name + TAILOR_MARKER, tailorProps.getProperty(name));
        }
        names = pathProps.propertyNames();
        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            String path = pathProps.getProperty(name);
            // For example, "C:/mf/Containers" becomes "C:\mf\Containers" when windows is true, and
            // "/opt/mf" stays as it is otherwise.
            path = windows ? path.replace('/', '\\') : path.replace('\\', '/');
            values.put(TAILOR_MARKER + name + TAILOR_MARKER, path);
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile)));
        // Passing false makes the writer replace any existing target file instead of appending.
        // Both streams use the platform's default charset.
        PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(trgtFile, false)));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                Iterator markers = values.entrySet().iterator();
                // The loop stops as soon as the line has no "$" left, so lines without markers
                // skip every replacement. Because a HashMap has no fixed order, a value that
                // itself holds "$NAME$" may or may not be replaced again.
                while (markers.hasNext() && line.indexOf(TAILOR_MARKER) != -1)
                {
                    Map.Entry marker = (Map.Entry)markers.next();
                    line = line.replace((String)marker.getKey(), (String)marker.getValue());
                }
                writer.println(line);
            }
        }
        finally
        {
            reader.close();
            writer.close();
        }
    }

    /**
     * Makes the ".sh" files in the directory and its sub-directories executable.
     */
    public static void unixChmodSHFilesToExecutables(File directory)
    {
        String[] files = directory.list();
        if (files == null)
        {
            return;
        }
        for (int i = 0; i < files.length; i++)
        {
            File file = new File(directory, files[i]);
            if (file.isDirectory())
            {
                unixChmodSHFilesToExecutables(file);
            }
            else if (files[i].endsWith(".sh"))
            {
                // Passing false for ownerOnly makes the file executable for all users, not just
                // the owner.
                file.setExecutable(true, false);
            }
        }
    }

    /**
     * Makes the files of the list (File items) executable.
     */
    public static void unixChmodSHFilesToExecutables(ArrayList files)
    {
        // Unlike the directory overload, this one does not filter by ".sh".
        for (int i = 0; i < files.size(); i++)
        {
            ((File)files.get(i)).setExecutable(true, false);
        }
    }

    /**
     * Reads an INI boot file that setupContainer wrote, decrypting it with the password when one
     * is given.
     */
    public static Properties readINIBootFile(File iniFile, String password) throws Exception
    {
        RandomAccessFile file = new RandomAccessFile(iniFile, "r");
        byte[] bytes = new byte[(int)file.length()];
        try
        {
            file.readFully(bytes);
        }
        finally
        {
            file.close();
        }
        if (password != null)
        {
            // The password must be the one that setupContainer was given for this file.
            bytes = PBE.decrypt(bytes, password);
        }
        return ContainerUtil.readProperties(new ByteArrayInputStream(bytes));
    }
}
