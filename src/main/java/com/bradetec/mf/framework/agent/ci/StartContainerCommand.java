/*
 * Builds the command that launches a container JVM as a list of arguments, which can be handed
 * item by item to a process launcher or joined into one string. The constructors only store the
 * deployments, the JVM home and the logger. createExecCommand must run before the getters or
 * toString are used, since the argument list and the native path stay null until then. Every JVM
 * setting comes from the last deployment, while the names and IDs of all deployments are joined
 * into the final two arguments. Items go through QuotedItemsList, which can wrap each one in
 * double quotes and can later read back the -D values it holds.
 */
package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.ContainerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public final class StartContainerCommand
{
    /**
     * True when the file separator is a backslash; this chooses the .exe suffix for the java
     * launcher and the Windows clean-up of the native path.
     */
    private static boolean ON_WINDOWS = File.separatorChar == '\\';
    private static final String WHITE_SPACE_CHARS = " \t\r\n\f";
    private static final String PATH_SEPARATOR = System.getProperty("path.separator");
    private static final String DEV_JVM_ARGS_PROPERTY = "bradetec.mf.devJVMArgs";
    private static final String CONTAINER_CLASS = "com.bradetec.mf.framework.agent.ci.Agent";
    private static final String QUOTE_STRING = "\"";

    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    
    private ContainerResources[] m_deployments;
    /**
     * Index of the deployment that supplies every classpath, config, property and cache directory
     * in the command; with three deployments it is 2.
     */
    private int lastDeploymentIndex;
    
    private String m_jvmHome;
    private String m_devArgsFileName;
    private String m_nativePath;

    private QuotedItemsList m_execCommand;
    private ILogger m_logger;
    
    /**
     * When true the command carries -Dbradetec.mf.launcher_upgrade_restart=true; only the
     * package-private constructor can set it.
     */
    private boolean m_doRestart;
    
    public StartContainerCommand(ContainerResources[] deployments, String jvmHome, ILogger logger) throws Exception
    {
        m_logger = logger;
        m_doRestart = false;
        m_deployments = deployments;
        m_jvmHome     = jvmHome;
        // With a single deployment this index is 0, and createExecCommand then also passes
        // -Dbradetec.mf.id.
        lastDeploymentIndex = m_deployments.length - 1;
    }
    
    StartContainerCommand(ContainerResources[] deployments, String jvmHome, ILogger logger, boolean doRestart) throws Exception
    {
        m_logger = logger;
        m_doRestart = doRestart;
        m_deployments = deployments;
        m_jvmHome     = jvmHome;
        lastDeploymentIndex = m_deployments.length - 1;
    }

    
    /**
     * Appends arguments in a fixed order: the java executable, the restart flag, the id, -d64, the
     * JVM arguments, the boot classpaths, the library path, the fault-tolerance flag, -javaagent,
     * the -D properties, the host properties, the container classpath, -cp, the main class, the
     * cache directory, then the names and IDs. Everything after the main class is passed to the
     * program, not to the JVM. The host lookups only find properties that were added earlier. Each
     * call replaces the list built by any earlier call.
     */
    public void createExecCommand(boolean doQuote, boolean specifyLibraryPath) throws Exception
    {
        m_execCommand = new QuotedItemsList(doQuote);
        
        // A JVM home of /opt/jre gives /opt/jre/bin/java, and on Windows the name gets the .exe
        // suffix.
        m_execCommand.add(m_jvmHome + File.separatorChar + "bin"
                          + File.separatorChar + "java" + (ON_WINDOWS ? ".exe" : ""));
        
        if (m_doRestart)
        {
            m_execCommand.add("-Dbradetec.mf.launcher_upgrade_restart=true");

        }
        
        if ( m_deployments.length == 1 )
        {
            m_execCommand.add("-Dbradetec.mf.id=" + m_deployments[lastDeploymentIndex].m_containerName);
        }
        
        // if system property is set to -d64 in runtime deploy d64 option
        String d64 = System.getProperty("bradetec.mf.dev.d64");
        if (d64 != null && d64.equalsIgnoreCase("true"))
        {
            m_execCommand.add("-d64");
        }
        
        m_execCommand.addAll(extractJVMArgs());
        
        // Each boot form is added only when its list is non-empty: -Xbootclasspath replaces the
        // boot path, /p: prepends to it and /a: appends to it.
        String[] bootList = m_deployments[lastDeploymentIndex].m_classpath.getBootClasspath();
        if (bootList.length > 0)
        {
            m_execCommand.add("-Xbootclasspath:" + createClasspathString(bootList));
        }
        
        bootList = m_deployments[lastDeploymentIndex].m_classpath.getBootPrependClasspath();
        if (bootList.length > 0)
        {
            m_execCommand.add("-Xbootclasspath/p:" + createClasspathString(bootList));
        }
        
        bootList = m_deployments[lastDeploymentIndex].m_classpath.getBootAppendClasspath();
        if (bootList.length > 0)
        {
            m_execCommand.add("-Xbootclasspath/a:" + createClasspathString(bootList));
        }
        
        // The native path is computed even when it is left off the command line, so getNativePath
        // has a value either way.
        m_nativePath = generateNativePath(specifyLibraryPath);
        if (specifyLibraryPath)
        {
            m_execCommand.add("-Djava.library.path=" + m_nativePath);
        }
        
        if ( m_deployments[lastDeploymentIndex].m_localDSParam != null && m_deployments[lastDeploymentIndex].m_localDSParam.m_isFaultTolerant )
        {
            String fsSanityProperty = m_deployments[lastDeploymentIndex].m_localDSParam.m_isBackup ? "-Dbradetec.mf.ds.backup=true" : "-Dbradetec.mf.ds.primary=true";
            
            m_execCommand.add(fsSanityProperty);
        }
        
        HashMap systemProperties = m_deployments[lastDeploymentIndex].m_systemProps.getProperties();
        // A non-empty value here requires the plug-maker archive; without it the method throws
        // before any later argument is added.
        String actionalAOPproperty = (String)systemProperties.get("com.actional.aops");
        if( actionalAOPproperty != null && actionalAOPproperty.length() > 0)
        {
            if(m_deployments[lastDeploymentIndex].m_actionalPlugMakerArchive == null)
            {
                throw new Exception("The ACTIONAL_PLUGMAKER_ARCHIVE_NAME attribute is missing from the container's configuration or the archive could not be found.");
            }
            else
            {
                m_execCommand.add("-javaagent:" + m_deployments[lastDeploymentIndex].m_actionalPlugMakerArchive.getPath());
            }
        }

        // getProperties returns the deployment's own map, so these removals also change it for
        // later callers; the id goes on the command line only through the single-deployment case
        // above.
        systemProperties.remove("bradetec.mf.id");
        systemProperties.remove("bradetec.mf.container_archive_root");
        
        Iterator propKeys = systemProperties.keySet().iterator();
        while (propKeys.hasNext())
        {
            String propName = (String)propKeys.next();
            String propValue = (String)systemProperties.get(propName);
            // A key that maps to null still yields an argument: key x gives
            // -Dx=MISSING_FROM_CACHE.
            if (propValue == null)
            {
                propValue = "MISSING_FROM_CACHE";
            }
            m_execCommand.add("-D" + propName + "=" + propValue);
        }


        // Set the public/private hosts unless they were given explicitly
        String skipEC2 = m_execCommand.getProperty("-Dbradetec.mf.skipEC2Checks");
        String traceEC2 = m_execCommand.getProperty("-Dbradetec.mf.traceEC2Checks");
        String timeoutEC2 = m_execCommand.getProperty("-Dbradetec.mf.timeoutEC2Checks");

        // If the timeout property is absent, Integer.parseInt receives null and throws
        // NumberFormatException, so the value stays 2000; a value of 500 gives 500.
        int timeout = 2000;
        try 
        { 
            timeout = Integer.parseInt(timeoutEC2); 
        }
        catch (NumberFormatException nfe) {} 
        
        // Each flag is true only for a case-insensitive "true"; any other value, or no value,
        // gives false.
        HostHelper hostHelper = new HostHelper(m_logger, 
                                               (skipEC2 != null) && (skipEC2.equalsIgnoreCase("true")) ? true : false,
                                               (traceEC2 != null) && (traceEC2.equalsIgnoreCase("true")) ? true : false,
                                               timeout);
        
        // A host that is already among the copied properties is kept; otherwise the helper's value
        // is added, but only when it is non-null.
        if ( m_execCommand.getProperty("-Dbradetec.mf.privateHost") == null )
        {
            String privateHost = hostHelper.getPrivateHost();
            if ( privateHost != null )
            {
                m_execCommand.add("-Dbradetec.mf.privateHost=" + privateHost);
            }
        }
        
        if ( m_execCommand.getProperty("-Dbradetec.mf.publicHost") == null)
        {
            String publicHost = hostHelper.getPublicHost();
            if ( publicHost != null )
            {
                m_execCommand.add("-Dbradetec.mf.publicHost=" + publicHost);
            }
        }
        
        // we need to store the password in the cache
        ContainerUtil.storeCachePassword(new File(m_deployments[lastDeploymentIndex].m_cacheHostDirectoryName), 
                                         m_deployments[lastDeploymentIndex].m_extractedConfig.m_cachePassword);

        // Create the container classpath        
        String[] containerClasspathList = m_deployments[lastDeploymentIndex].m_configClasspath.getSubstitutedResources();
        
        // hack to append the AOP SDK jar to the container classpath if
        // the archive is downloaded and available.
        if (m_deployments[lastDeploymentIndex].m_actionalSDKArchive.exists())
        {
            // The SDK archive becomes the last container classpath entry.
            String[] newList = new String[containerClasspathList.length + 1];
            System.arraycopy(containerClasspathList ,0 ,newList , 0, containerClasspathList.length);
            newList[newList.length -1] = m_deployments[lastDeploymentIndex].m_actionalSDKArchive.getPath();
            containerClasspathList = newList;
        }
        
        if (containerClasspathList.length > 0)
        {
            m_execCommand.add("-Dbradetec.mf.containerClasspath=" + createClasspathString(containerClasspathList));
        }

        // Create the launch classpath
        String[] archiveClasspathList = m_deployments[lastDeploymentIndex].m_classpath.getLaunchClasspath();
        // The launch classpath is the development classpath property when it is set, then the
        // container classpath, then the archive's launch classpath.
        String[] classpathList = mergeLists(System.getProperty("bradetec.mf.devPrivateClasspath"),
                                            containerClasspathList,
                                            archiveClasspathList);
        if (classpathList.length > 0)
        {
            m_execCommand.add("-cp");
            m_execCommand.add(createClasspathString(classpathList));
        }

        m_execCommand.add(CONTAINER_CLASS);
        m_execCommand.add(m_deployments[lastDeploymentIndex].m_cacheHostDirectoryName);
        
        // Deployments a and b with IDs 1 and 2 yield the arguments a,b and 1,2; a single
        // deployment gives just its own name and ID.
        String containerNames = m_deployments[0].m_containerName;
        String containerIDs   = m_deployments[0].m_containerID;
        if ( m_deployments.length > 1 )
        {
            for (int i=1; i< m_deployments.length; i++)
            {
                containerNames += ',' + m_deployments[i].m_containerName;
                containerIDs   += ',' + m_deployments[i].m_containerID;
            }
        }
        m_execCommand.add(containerNames);
        m_execCommand.add(containerIDs);
    }

    String getNativePath()
    {
        return m_nativePath;
    }
    
    /**
     * Joins the deployment's native library directory, the configured path when it is non-empty
     * and, if appendExistingPath is set, the current java.library.path. On Unix, lib, cfg and
     * /usr/lib give lib:cfg:/usr/lib. On Windows all double quotes are removed and one trailing
     * backslash is dropped.
     */
    private String generateNativePath(boolean appendExistingPath) throws Exception
    {
        String sonicNativePath = m_deployments[lastDeploymentIndex].getNativeLibDirectory();
        String configNativePath = m_deployments[lastDeploymentIndex].m_extractedConfig.m_configNativePath;
        if ((configNativePath != null) && (configNativePath.length() > 0))
        {
            sonicNativePath = sonicNativePath + File.pathSeparatorChar + configNativePath;
        }

        String systemNativePath = null;
        if (appendExistingPath)
        {
            systemNativePath = System.getProperty("java.library.path");
        }
        
        if ((systemNativePath != null) && (systemNativePath.length() > 0))
        {
            sonicNativePath = sonicNativePath + File.pathSeparatorChar + systemNativePath;
        }
        
        if (ON_WINDOWS)
        {
            if (sonicNativePath != null)
            {
                sonicNativePath = sonicNativePath.replaceAll(QUOTE_STRING, "");
                sonicNativePath = (sonicNativePath.endsWith("\\") ?
                                   sonicNativePath.substring(0, sonicNativePath.length() - 1) :
                                   sonicNativePath);
            }
        }
        return sonicNativePath;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter later string results; the
     * items include their quotes when doQuote was set.
     */
    public ArrayList getCommandArray()
    {
        return m_execCommand;
    }

    public String getCommandString()
    {
        return toString(false);
    }

    public String toString()
    {
        return toString(true);
    }

    /**
     * Every item, the last one included, is followed by the separator, so the result ends with a
     * newline or a space.
     */
    private String toString(boolean withNewline)
    {
        StringBuffer stBuffer = new StringBuffer();
        for (int i = 0; i < m_execCommand.size(); i++)
        {
            stBuffer.append((String)m_execCommand.get(i));

            if (withNewline)
            {
                stBuffer.append(IContainer.NEWLINE);
            }
            else
            {
                stBuffer.append(' ');
            }
        }
        
        return stBuffer.toString();
    }

    /**
     * Each key in the deployment's jvmArgs map is an option prefix and its value is the rest, so
     * -Xmx with 512m gives -Xmx512m. The map loses its -server and _MF_CONFIGURED_JVM_OPTIONS
     * entries, so a second call sees neither. Map entries come first, then the configured options,
     * then the tokens from the development file. -server, if it was present, goes to index 0
     * unless some argument equals -client.
     */
    private ArrayList extractJVMArgs() throws IOException
    {
        ArrayList argList = new ArrayList();
        HashMap jvmArgs = m_deployments[lastDeploymentIndex].m_extractedConfig.m_jvmArgs;
        String configuredArgs = null;
        boolean serverOption = false;

        if (jvmArgs.containsKey("-server"))
        {
            // -server negates the possible -client argument, so always put it first on command
            // line so any -client arguments which may exist can take precedence.
            jvmArgs.remove("-server");
            serverOption = true;
        }

        if (jvmArgs.containsKey("_MF_CONFIGURED_JVM_OPTIONS"))
        {
            // get the user specified JVM options
            configuredArgs = (String)jvmArgs.remove("_MF_CONFIGURED_JVM_OPTIONS");
        }
        
        Iterator keys = jvmArgs.keySet().iterator();
        while (keys.hasNext())
        {
            String arg = (String)keys.next();
            String value = (String)jvmArgs.get(arg);
            if (value == null)
            {
                value = "";
            }
            
            argList.add(arg + value);
        }
        
        // overlay user specified arguments, which may include other arguments that already exist
        argList.addAll(getOptionList(configuredArgs));

        addDevelopmentArgs(argList);
        
        // check if the user has -client, if so, don't add -server.

        boolean clientOption = false;
        
        for (int i = 0; i < argList.size(); i++)
        {
            if (argList.get(i).equals("-client"))
            { 
                clientOption = true; 
            }  
        }
        
        if (serverOption && (!clientOption))
        {
            argList.add(0, "-server");
        }
        
        return argList;
    }
    
    /**
     * Splits at each dash that starts the string or follows whitespace, so a value containing
     * spaces stays whole: "-Xmx512m -Dp=a b -verbose" yields -Xmx512m, -Dp=a b and -verbose. A
     * dash inside a token, as in -Dp=x-y, does not split. Text before the first such dash is not
     * collected, and null gives an empty list.
     */
    private static ArrayList getOptionList(String src)
    {
        ArrayList list = new ArrayList();
        
        if (src == null)
        {
            return list;            
        }
        
        int lastOptionIndex;
        while (true)
        {
            src = src.trim();       

            lastOptionIndex = getLastOptionIndex(src);
            
            if (lastOptionIndex == -1)
            {                
                break;
            }
            
            list.add(src.substring(lastOptionIndex));

            src = src.substring(0, lastOptionIndex);
        }
        
        // the options were collected last-to-first; restore their original order.
        
        Collections.reverse(list);
        
        return list;
    }

    /**
     * Scans from the end and returns -1 when there is no such dash, which is always the case for
     * an empty string.
     */
    private static final int getLastOptionIndex(String src)
    {
        for (int i = src.length() - 1; i >= 0; i--)
        {
            boolean dashFound = (src.charAt(i) == '-');
            if (dashFound && ((i == 0) || (WHITE_SPACE_CHARS.indexOf(src.charAt(i - 1)) != -1)))
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Appends the whitespace-separated tokens of only the first line of the file named by the
     * property. An unset property or an empty first line adds nothing; a file that cannot be
     * opened throws IOException.
     */
    private void addDevelopmentArgs(ArrayList argList) throws IOException
    {
        m_devArgsFileName = System.getProperty(DEV_JVM_ARGS_PROPERTY);
        if (m_devArgsFileName == null)
        {
            return;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_devArgsFileName)));
        String line = reader.readLine();
        reader.close();

        if ((line == null) || (line.length() == 0))
        {
            return;
        }

        StringTokenizer tokens = new StringTokenizer(line);
        while (tokens.hasMoreElements())
        {
            argList.add(tokens.nextToken());
        }
    }
    
    /**
     * d, [a, b] and [c] give [d, a, b, c]; with a null development classpath the result is [a, b,
     * c].
     */
    private static String[] mergeLists(String developmentClasspath, String[] firstList, String[] secondList)
    {
        String[] merged = new String[firstList.length + secondList.length + (developmentClasspath != null ? 1 : 0)];
        int startIdx = 0;

        if (developmentClasspath != null)
        {
            startIdx = 1;
            merged[0] = developmentClasspath;
        }
        
        for (int i = 0; i < firstList.length; i++)
        {
            merged[i + startIdx] = firstList[i];
        }
        
        int i = firstList.length;
        for (int count = 0; count < secondList.length; count++)
        {
            merged[i + startIdx] = secondList[count];
            i++;
        }

        return merged;
    }

    /**
     * Joins the entries with the path.separator property and skips null entries; [a, b] gives a:b
     * on Unix.
     */
    static String createClasspathString(String[] classpathList)
    {
        StringBuffer classpathString = new StringBuffer();
        for (int i = 0; i < classpathList.length; i++)
        {
            if (classpathList[i] != null)
            {
                classpathString.append(classpathList[i]);
                if (i + 1 < classpathList.length)
                {
                    classpathString.append(PATH_SEPARATOR);
                }
            }
        }
        return classpathString.toString();
    }


    /**
     * add stores m_quote + item + m_quote, so every element is a String, and addAll routes through
     * add so added collections get quoted too.
     */
    private class QuotedItemsList extends ArrayList
    {
        String m_quote;
        
        QuotedItemsList(boolean doQuote)
        {
            m_quote = doQuote ? QUOTE_STRING : "";
        }

        public boolean add(Object item)
        {
            return (super.add(m_quote + item.toString() + m_quote));
        }
         
        public boolean addAll(Collection items)
        {
            Iterator iter = items.iterator();
            while (iter.hasNext())
            {
                add(iter.next());
            }
            return (items.size() != 0) ;
        }

        /**
         * Returns the text after the first item that starts with the quote, the name and '=',
         * minus the closing quote; with quoting, the item "-Dk=v" asked for -Dk gives v, and no
         * match gives null.
         */
        public String getProperty(String propertyName)
        {
            final String matchStr = m_quote + propertyName + '=';
            String propertyValue = null;
            Iterator iter = this.iterator();
            while (iter.hasNext())
            {
                String entry = (String)iter.next();
                if (entry.startsWith(matchStr))
                {
                    propertyValue = entry.substring(matchStr.length(), entry.length() - m_quote.length());
                    break;
                }
            }
            return propertyValue;
        }
    }
}
