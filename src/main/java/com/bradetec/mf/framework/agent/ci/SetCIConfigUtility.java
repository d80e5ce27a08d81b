/*
 * Command-line tool that writes key=value settings from a text file into a container's
 * configuration in the Directory Service. main passes the boot file and attributes file to the
 * constructor, which does all the work. The constructor validates and imports the boot file and
 * reads the domain, container name and cache settings into an ExtractedContainerConfig. It then
 * opens a JMS connector from the boot file's CONNECTION settings, wraps it in a Directory Service
 * proxy, and finally applies the attributes file. On success the process exits with status 0 from
 * inside the constructor. Any thrown failure is logged by main, which exits with status 1.
 */
package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.ObjectName;

/**
  * Centralized Install utility that updates a container configuration in the
  * Directory Service from an attributes file.
*/

final class SetCIConfigUtility {

    private static final String[] EMPTY_STRING_ARRAY =
    { };

    //Here goes to the Container's bootstrap config file name
    private String m_containerBootFileName;

    //This is formatted name of the container
    private String m_containerName;

    /**
     * Set only after connect succeeds in createConnector.
     */
    private JMSConnectorClient m_connector;
    private IDirectoryAdminService m_ds;
    /**
     * Identity name of the imported boot configuration element; populateProperties uses it as the
     * Directory Service element ID to update.
     */
    private String m_containerID;

    private ExtractedContainerConfig m_bootExtractedConfig;

    /**
     * Static so that the static logMessage methods, and main, can log before or without an
     * instance.
     */
    private static ILogger m_logger = new CILogger(
            "Centralized Install Configuration Utility");

    ExtractedContainerConfig m_extractedConfig;

    public static void main(String args[])
    {
        // Exactly two arguments are accepted; any other count prints the usage line and exits with
        // status 1.
        if (args.length != 2)
        {
            System.out
                    .println("Usage: java com.bradetec.mf.framework.agent.ci.SetCIConfigUtility <container boot file> <attributes file>");
            System.exit(1);
        }

        try
        {
            new SetCIConfigUtility(args[0], args[1]);
        }
        catch (Throwable t)
        {
            // Logs the throwable with an empty message at severity 1 before the process exits.
            logMessage("", t, 1);
            System.exit(1);
        }
    }

    //Reads the boot file, connects to the Directory Service and applies the attributes file
    SetCIConfigUtility(String containerBootFileName, String attributesFile) 
            throws Exception
    {
        File containerBootFile = new File(containerBootFileName);
        m_containerBootFileName = containerBootFile.getAbsolutePath();

        if ((!containerBootFile.exists()) || (!containerBootFile.isFile())
                || (!containerBootFile.canRead()))
        {
            // Only a missing file is reported as "not found"; a directory or an unreadable file is
            // reported as "cannot be read".
            String problem = !containerBootFile.exists() ? 
                    " not found." : " cannot be read";
            String errMessage = "Bootfile " +
                    containerBootFileName + problem;

            logMessage( errMessage, 1 );
            throw new Exception(errMessage);
        }

        // Read container bootstrap file
        logMessage("Open container boot file \""
                + containerBootFile.getAbsolutePath() + '"',
                3);
        // The imported element supplies both the container ID and the attribute set that the
        // connection and cache settings are read from.
        IElement containerConfiguration = ContainerUtil.importConfiguration(
                containerBootFile, IContainer.PASSWORD);
        m_containerID = containerConfiguration.getIdentity().getName();
        IAttributeSet configAttributes = containerConfiguration.getAttributes();

        // get DS and Cache config information from container bootstrap file
        m_bootExtractedConfig = new ExtractedContainerConfig();
        extractConfigInfo(configAttributes, m_bootExtractedConfig);
        // Domain and container name joined with a dot; with no DOMAIN_NAME and CONTAINER_NAME "C1"
        // this gives "Domain1.C1".
        m_containerName=createContainerFullName(m_bootExtractedConfig);

        logMessage("Updating container configuration \"" +
                m_containerName + "\"...", 3);

        //Establish connection to the JMX server on the container's management node
        createDSProxy(createConnector(configAttributes), m_bootExtractedConfig.m_domainName);

        ExtractedContainerConfig extractedUpdatedConfig = new ExtractedContainerConfig();

        populateProperties(attributesFile);

        logMessage("...configuration update complete",
                3);
        // The constructor never returns normally. main therefore only regains control when an
        // exception is thrown.
        System.exit(0);
    }

    private void populateProperties(String attFileName) throws Exception
    {
        logMessage("Update container configuration ID \""
                + m_containerID + "\" in the Directory Service from file \""
                + attFileName + "\"", 3);

        // All changes below go through this element's attribute set and are written back together
        // in one setElement call at the end.
        IDirElement configElement = m_ds.getElement(m_containerID, true);
        IAttributeSet configAtts=configElement.getAttributes();
        
        // An existing JVM_ARGUMENTS set is reused; one is created only when the first key with
        // that prefix is met.
        IAttributeSet jvmArgs=(IAttributeSet) configAtts.getAttribute("JVM_ARGUMENTS");
        // Each line is read as key=value; a blank line or one without '=' sets nothing. The reader
        // is never closed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(attFileName)));
        boolean updated=false;
        while (true) {
        	String line = reader.readLine();
        	if (line==null) {
        		break;
        	}
        	// Set for every line read, including lines without '=', so any non-empty file leads to
        	// a setElement call.
        	updated=true;
        	int eqIndex=line.indexOf('=');
        	if (eqIndex<0) {
        		continue;
        	}
        	// The line splits at the first '=', so the value may itself contain '=': "A=b=c" gives
        	// key "A" and value "b=c".
        	String key=line.substring(0, eqIndex);
        	String val=line.substring(eqIndex+1);
        	logMessage("Set " + key + " to " + val, 3);
        	if (key.startsWith("JVM_ARGUMENTS")) {
            	if (jvmArgs==null) {
            		jvmArgs=configAtts.createAttributeSet("JVM_ARGUMENTS");
            	}
        		// Skips the prefix and one separator character: "JVM_ARGUMENTS.Xmx=512m" gives
        		// jvmStart 14 and sub-key "Xmx" in the JVM_ARGUMENTS set.
        		int jvmStart="JVM_ARGUMENTS".length()+1;
        		jvmArgs.setStringAttribute(key.substring(jvmStart), val);
        	} else {
        		// Keys without the prefix are set as top-level string attributes of the container
        		// configuration.
        		configAtts.setStringAttribute(key, val);
        	}
        }
        
        if (updated) {
    		// doneUpdate is called on the element after all edits, and its result is what gets
    		// written to the Directory Service.
    		m_ds.setElement(configElement.doneUpdate(), null);
        }
    }

    /**
     * The proxy's object name is built from the boot file's domain, e.g. "Domain1.DIRECTORY
     * SERVICE:ID=DIRECTORY SERVICE".
     */
    private void createDSProxy(JMSConnectorClient connector, String domain)
            throws Exception
    {
        // Establish connection to the JMX server on the container's
        // management node
        m_ds = new DirectoryServiceProxy(connector, new ObjectName(domain + "."
                        + "DIRECTORY SERVICE:ID=DIRECTORY SERVICE"));
        // This call ensures the connection to the DS is valid.
        m_ds.getDirectoryServiceVersion();
    }

    /**
     * Fills containerConfig with defaults for absent values: domain "Domain1", trace mask 0, cache
     * directory "./container.cache" and an empty JVM argument map. The CACHE attribute set must be
     * present, because it is dereferenced without a null check.
     */
    private void extractConfigInfo(IAttributeSet containerAttrs,
            ExtractedContainerConfig containerConfig) throws Exception
    {
        containerConfig.m_domainName = (String) containerAttrs
                .getAttribute("DOMAIN_NAME");

        if (containerConfig.m_domainName == null)
        {
            containerConfig.m_domainName = "Domain1";
        }

        containerConfig.m_containerName = (String) containerAttrs
                .getAttribute("CONTAINER_NAME");

        containerConfig.m_classpath = (String) containerAttrs
                .getAttribute("CLASSPATH");

        containerConfig.m_deployTraceMask = (Integer) containerAttrs
                .getAttribute("TRACE_MASK");

        if (containerConfig.m_deployTraceMask == null)
        {
            // No tracing at all for deploying resources
            containerConfig.m_deployTraceMask = new Integer(0);
        }

        IAttributeSet cacheAttrs = (IAttributeSet) containerAttrs
                .getAttribute("CACHE");

        containerConfig.m_cacheHostDirectoryName = (String) cacheAttrs
                .getAttribute("CACHE_DIRECTORY");

        if (containerConfig.m_cacheHostDirectoryName == null)
        {
            containerConfig.m_cacheHostDirectoryName = "./container.cache";
        }

        containerConfig.m_cachePassword = (String) cacheAttrs
                .getAttribute("PASSWORD");

        IAttributeSet jvmArgs = (IAttributeSet) containerAttrs.getAttribute("JVM_ARGUMENTS");
        if (jvmArgs != null)
        {
            containerConfig.m_jvmArgs = jvmArgs.getAttributes();
        }
        else
        {
            // no JVM arguments configured
            containerConfig.m_jvmArgs = new HashMap();
        }
    }

    /**
     * The CONNECTION attribute set is required. Its four timeout and node keys are applied
     * separately, and every other entry becomes the environment for JMSConnectorAddress. Timeouts
     * are configured in seconds and converted to milliseconds, so REQUEST_TIMEOUT 30 becomes
     * 30000.
     */
    private JMSConnectorClient createConnector(IAttributeSet configAttributes)
            throws Exception
    {
        IAttributeSet connectionAttrs = (IAttributeSet) configAttributes
                .getAttribute("CONNECTION");

        // The removals below act on this clone, not on the map returned by getAttributes.
        Map factoryAttrs=(Map) connectionAttrs.getAttributes().clone();

        factoryAttrs.remove("MANAGEMENT_NODE");
        factoryAttrs.remove("REQUEST_TIMEOUT");
        factoryAttrs.remove("CONNECT_TIMEOUT");
        factoryAttrs.remove("SOCKET_CONNECT_TIMEOUT");

        Hashtable env=new Hashtable(factoryAttrs);
        if (env.get("ConnectionURLs")==null) {
        	// Without configured ConnectionURLs the connector targets a broker on the local host
        	// at port 2506.
        	env.put("ConnectionURLs", "tcp://localhost:2506");
        }

        JMSConnectorAddress address = new JMSConnectorAddress(env);

        String managementNode = (String) connectionAttrs
                .getAttribute("MANAGEMENT_NODE");
        // An empty MANAGEMENT_NODE string is treated the same as an absent one.
        if ((managementNode != null) && (managementNode.length() > 0))
        {
            address.setManagementNode(managementNode);
        }

        JMSConnectorClient connector = new JMSConnectorClient();

        Integer requestTimeout = (Integer) connectionAttrs
                .getAttribute("REQUEST_TIMEOUT");

        if (requestTimeout != null)
        {
            connector.setRequestTimeout(requestTimeout.intValue() * 1000);
        }

        Integer connectTimeout = (Integer) connectionAttrs
                .getAttribute("CONNECT_TIMEOUT");

        if (connectTimeout != null)
        {
            connector.setConnectTimeout(connectTimeout.intValue() * 1000);
        }

        Integer socketConnectTimeout = (Integer) connectionAttrs
                .getAttribute("SOCKET_CONNECT_TIMEOUT");
        if (socketConnectTimeout != null)
        {
            connector.setSocketConnectTimeout(socketConnectTimeout.intValue() * 1000);
        }

        logMessage(
                "Connecting to the Directory Service to refresh the container's resources",
                3);

        connector.connect(address);
        m_connector = connector;

        return connector;
    }

    static void logMessage(String message, int severityLevel)
    {
        m_logger.logMessage(message, severityLevel);
    }

    static void logMessage(String message, Throwable t, int severityLevel)
    {
        m_logger.logMessage(message, t, severityLevel);
    }

    /**
     * Shared by the constructor to build the name used in its log messages.
     */
    private static String createContainerFullName(
            ExtractedContainerConfig extractedConfig)
    {
        return createContainerFullName(extractedConfig.m_domainName,
                extractedConfig.m_containerName);
    }

    private static String createContainerFullName(String domainName,
            String containerName)
    {
        return domainName + "." + containerName;
    }

    /*************************************** INNER CLASSES **************************************/
    private static class ExtractedContainerConfig implements Serializable
    {
        // These we use temporally
        String m_domainName = null;
        String m_containerName = null;
        String m_classpath = null;
        Integer m_deployTraceMask = null;
        String m_cacheHostDirectoryName = null;
        String m_cachePassword = null;
        /**
         * Holds the JVM_ARGUMENTS attribute map, or an empty map when the boot file has none.
         */
        HashMap m_jvmArgs;

        ExtractedContainerConfig()
        {
        }

        /**
         * Copies the object by serializing it to a byte array and reading it back, so the copy
         * shares no mutable state, including m_jvmArgs. Any failure is turned into an Error.
         */
        ExtractedContainerConfig deepClone()
        {
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(this);
                byte buf[] = out.toByteArray();
                oos.close();
                ByteArrayInputStream in = new ByteArrayInputStream(buf);
                ObjectInputStream ois = new ObjectInputStream(in);
                return (ExtractedContainerConfig) ois.readObject();
            }
            catch (Exception e)
            {
                throw new Error("deepClone failed.");
            }
        }
    }

}
