package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The platform dependent arguments of a container JVM, read from the container's platform
 * arguments file (e.g. "container.xml.plt" beside the boot file): each item of the file, split at
 * white space, is a "-Dname=value" system property or another JVM argument. Lines starting with
 * '#' are comments. Without the file there are none.
 */
final class GeneratePlatformArguments
{
    /**
     * Each key is the argument text with a null value, so an argument that appears more than once
     * is kept only once.
     */
    private HashMap m_jvmArguments = new HashMap();
    /**
     * When a property name appears more than once, the value read last is kept.
     */
    private HashMap m_systemProperties = new HashMap();

    GeneratePlatformArguments(String jvmHome, String[] launchClasspath, String platformArgsFile, ILogger logger)
        throws Exception
    {
        File file = new File(platformArgsFile);
        if (!file.exists())
        {
            return;
        }

        // The file is read in the platform's default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Only a whole line can be a comment. A '#' later in a line stays part of its
                // item.
                if (line.trim().startsWith("#"))
                {
                    continue;
                }
                StringTokenizer items = new StringTokenizer(line);
                while (items.hasMoreTokens())
                {
                    addArgument(items.nextToken());
                }
            }
        }
        finally
        {
            reader.close();
        }
        logger.logMessage("Platform arguments for the JVM in \"" + jvmHome + "\" read from \"" + file.getPath() + '"', 6);
    }

    private void addArgument(String arg)
    {
        if (arg.startsWith("-D"))
        {
            // Only the first '=' splits the item. Example: "-Dfoo=a=b" gives name "foo" and value
            // "a=b", and "-Dfoo" gives name "foo" with value "".
            int eqIndex = arg.indexOf('=');
            String name = (eqIndex == -1) ? arg.substring(2) : arg.substring(2, eqIndex);
            String value = (eqIndex == -1) ? "" : arg.substring(eqIndex + 1);
            m_systemProperties.put(name, value);
        }
        else
        {
            // the argument is the key and has no separate value (see StartContainerCommand)
            m_jvmArguments.put(arg, null);
        }
    }

    /**
     * @return the JVM arguments, each a key with a null value
     */
    HashMap getJVMArguments()
    {
        return m_jvmArguments;
    }

    /**
     * @return the system properties, names to values
     */
    HashMap getSystemProprties()
    {
        return m_systemProperties;
    }
}
