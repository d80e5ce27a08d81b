/*
 * Generates a properties file that drives a container configuration upgrade, listing the
 * containers and templates a named container configuration depends on. `main` hands the arguments
 * to `parseParams`, which connects through `ConfigurationDependencies` in `findDependencies` and
 * keeps the resulting identity-to-components map in `m_dependsMap`. `writeProperties` then writes
 * the file section by section. `writeUpgradeList` fills the root, upgrade, local-host and template
 * vectors that `writeContainerProperties` reads afterwards, so those two must run in that order on
 * the same instance. Every run ends in `System.exit`, and the connection is closed first on each
 * path through `parseParams`.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.ContainerSetup;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.management.JMRuntimeException;

public class FindDependencies implements IMigrationProcess
{
    /**
     * Default output path is `upgrade.properties` in the current directory, built with the
     * platform separator; `-f` replaces it.
     */
    private String m_outFile = "." + System.getProperty("file.separator") + "upgrade.properties";             
    private static String UPGRADEPROPS_ERROR = "upgradeProps error";
    private FileOutputStream m_outStream = null;  
    private String m_url = null;
    private String m_username = null;
    private String m_password = null;
    private String m_node = null;
    /**
     * Preset so that `-d` can be omitted; the null check on the domain in `parseParams` therefore
     * only fires if this default is removed.
     */
    private String m_domain = "Domain1";
    /**
     * Read once when the class loads; the install properties, product directories, `MigrationTemp`
     * and container directories are all resolved under it.
     */
    private static final String SONIC_HOME = System.getProperty("sonic.home");
    /**
     * Set from the install properties in `parseParams`; `internalFindDependencies` uses it to
     * choose between the full container search and the configuration-only search.
     */
    private boolean m_WBInstalled = false;
    /**
     * Passed into `ConfigurationDependencies` and echoed as `request.timeout`; `-rt` overrides it,
     * e.g. `-rt 120` gives 120.
     */
    private int m_requestTimeout = 60;
        
    /**
     * Root containers, filled by `writeUpgradeList` and written in full by
     * `writeContainerProperties` ahead of `m_upgradeIDs`.
     */
    private Vector m_rootIDs = null;
    private Vector m_upgradeIDs = null;
    /**
     * Containers whose component vector holds the `LOCAL` marker; membership decides whether
     * broker store lines are written active or commented out with `!`.
     */
    private Vector m_onThisHost = null;
    private Vector m_templateList = null;
    private ConfigurationDependencies m_depends = null;
    /**
     * Taken from `m_depends` after it connects; `hasBroker`, `hasDS` and `hasPrimaryDS` fetch
     * elements through it.
     */
    private IDirectoryFileSystemService m_ds;

    //Container id,components               
    private HashMap m_dependsMap = new HashMap();                 

    /**
     * Prints the message, if any, and the usage text, then exits with status 0, so a missing
     * argument also ends the process with 0.
     */
    private void printUsage(String errorMessage)                  
    {
        if(errorMessage != null)
        {
            System.out.println();
            System.out.println("  error: " + errorMessage);
            System.out.println();
        }
        System.out.println();
        System.out.println("*****************************  upgradeProps usage ************************");
        System.out.println();
        System.out.println("Arguments to upgradeProps:");
        System.out.println();
        System.out.println("upgradeProps -url <connection url> -u <mgmt user> [-p <mgmt password>] -d <domain name> [-rt <request timeout>] <container name>");
        System.out.println();
        System.out.println("where:");
        System.out.println();
        System.out.println("<connection URL> is the url for a management connection, for instance, pcwork:2506");
        System.out.println("<mgmt user> is the user with Administrator privileges for the mgmt connection, for instance, Administrator");
        System.out.println("<mgmt password> is the password, if required, for the mgmt connection");
        System.out.println("<domain name> is the name of the Sonic domain, for instance, Domain1");
        System.out.println("<request timeout> is the maximum amount of time that upgradeProps will wait when invoking methods of the directory service. It defaults to 60");
        System.out.println("<container name> is the name of the container configuration to be upgraded, for instance, /Containers/DomainManager");
        System.out.println();
        System.out.println("<connection URL>, <mgmt user>, <domain name> and <container name> are required arguments; <mgmt password> is required only if the mgmt broker has security enabled");
        System.out.println();
        System.out.println("**************************************************************************");
        System.exit(0);
    }

    public static void main(String[] args)
    {
        FindDependencies fd = new FindDependencies();
        fd.parseParams(args);
    }

    /**
     * Each flag consumes the next argument as its value. Any argument that is not a flag becomes
     * the configuration name, and the last such argument wins. Validation runs after the loop, so
     * flag order does not matter.
     */
    private void parseParams(String[] args)
    {
        String configName = null;
        String rt = null;
        int exitStatus = 1;

        for(int argIndex = 0; argIndex< args.length; argIndex++) 
        {
            String arg = args[argIndex];

            if("-url".equalsIgnoreCase(arg)) 
            {
                argIndex++;          
                m_url = args[argIndex];
            }
            else if("-u".equalsIgnoreCase(arg)) 
            {
                argIndex++;          
                m_username = args[argIndex];
            }
            else if("-p".equalsIgnoreCase(arg)) 
            {
                argIndex++;          
                m_password = args[argIndex];
            }
            else if("-d".equalsIgnoreCase(arg)) 
            {
                argIndex++;          
                m_domain = args[argIndex];
            }
            else if("-n".equalsIgnoreCase(arg)) 
            {
                argIndex++;               
                m_node = args[argIndex];
            }
            else if("-f".equalsIgnoreCase(arg)) 
            {
                argIndex++;               
                m_outFile = args[argIndex];
            }
            else if("-rt".equalsIgnoreCase(arg)) 
            {
                argIndex++;               
                rt = args[argIndex];
            }
            else if(arg.toLowerCase().startsWith("-h"))
            {
                // Any argument starting with `-h` in any case, such as `-help`, prints usage and
                // exits at once.
                printUsage(null);
            }
            else
            {
                configName = arg;
            }
        }
        // Each check ends the process through `printUsage`, so at most one missing-argument
        // message appears.
        if(m_url == null)        printUsage("upgradeProps requires a connection url.");
        if(m_username == null)   printUsage("upgradeProps requires a user name for the mgmt connection.");
        if(m_domain == null)     printUsage("upgradeProps requires a domain name.");
        if(configName == null)   printUsage("You must provide a container configuration name to upgradeProps.");
        if(rt != null)
	{
            try{
		// A value such as `abc` throws `NumberFormatException` and ends the run through
		// `printUsage`.
		m_requestTimeout = (new Integer(rt)).intValue();
            }catch(NumberFormatException noNum){
		printUsage("Request timeout specified is not a number: " +rt);
            }
	}
        try{                                                                                         
            //read install properties, find out if WB is installed
            File propFile = new File(SONIC_HOME, "bradetec.properties");
            // Without `bradetec.properties` under the home directory, `m_WBInstalled` stays false.
            if(propFile.exists())
            {
                FileInputStream propsIn = new FileInputStream(propFile);
                Properties installProps = new Properties();
                installProps.load(propsIn);
                propsIn.close();
                String wbInstalled = installProps.getProperty("sonic.wb.installed");
                // Only the exact lowercase text `true` enables the full container search; `TRUE`
                // or an absent key leaves it false.
                m_WBInstalled = ((wbInstalled != null) && wbInstalled.equals("true"));
            }
		 			
            // Must follow the bradetec.properties check, because m_WBInstalled decides which
            // dependency search runs.
            Vector configIDs = findDependencies(m_url, m_domain, m_username, m_password, m_node, configName);
            writeProperties(configIDs, configName);
            // Reached only after the file is fully written; every catch below returns, leaving
            // status 1 for the `finally` block.
            exitStatus = 0;
        }
        catch(MigrationException migE){
           Utils.printError(UPGRADEPROPS_ERROR, null, migE.getMessage());
           return;
        }
        catch(ProxyRuntimeException proxyE)
        {
        	Throwable cause = proxyE.getCause();
        	
            // A timeout wrapped in the proxy exception gets a hint about `-rt`; any other proxy
            // failure is printed with its exception.
            if(cause != null && cause instanceof InvokeTimeoutException)
            {
               Utils.printError(UPGRADEPROPS_ERROR, null,
                  "upgradeProps had a problem communicating with the domain manager. You might want to increase the request timeout parameter -rt <requestTimeout>. The default is 60 seconds.");
               return;
            }
        	
            // pass this on, we can't handle it
            Utils.printError(UPGRADEPROPS_ERROR, proxyE, null);
            return;
        }
        catch(JMRuntimeException jmsE){
        	Throwable cause = jmsE.getCause();
        	
            // Connection timeouts and security failures wrapped in a `JMRuntimeException` each get
            // their own message; anything else is printed as is.
            if(cause != null && cause instanceof ConnectTimeoutException)
            {
               Utils.printError(UPGRADEPROPS_ERROR, null, "upgradeProps had a problem connecting to the domain manager. Check that your connection information is correct, and make sure that your domain manager is running.");
               return;
            }
            
            if(cause != null && cause instanceof MFSecurityException)
            {
            	Utils.printError(UPGRADEPROPS_ERROR, null,
            		"The connection attempt threw a security exception. Check that the specified username and password are correct.");
            	return;
            }
                   
            // pass this on, we can't handle it
            Utils.printError(UPGRADEPROPS_ERROR, jmsE, null);
            return;
        }
        catch(Exception e){
           //pass this on, we can't handle it
           Utils.printError(UPGRADEPROPS_ERROR, e, null);
           return;
        }
        finally{     
            try{
               // Runs on every path, including the early returns from the catch blocks, so the
               // directory connection and temporary files are released before exit.
               closeConnection();
            }catch(Exception e){
               Utils.printError(UPGRADEPROPS_ERROR, e, "Could not close the connection to the domain");
            }
            // Every path ends the JVM here; the exit status is 0 only if the properties were written.
            System.exit(exitStatus);
        }
    }

	/**
	 * Does the work of finding dependencies.
	 */
    public Vector findDependencies(String url, String domainName, String username, String password, String mgmtNode, String containerID) throws Exception
    {
        //setup connection
        System.out.println("upgradeProps connecting to the Directory Service...");  
        // Opening the connection here must come before `getDS` and before any dependency search,
        // because both go through `m_depends`.
        m_depends = new ConfigurationDependencies(url, domainName, username, password, mgmtNode, m_requestTimeout);
        System.out.println("upgradeProps connecting to the Directory Service...done");
        m_ds = m_depends.getDS();

        //if it came from an url, load up required connection information
        if(url.toLowerCase().endsWith("xml"))
        {
            // A URL ending in `xml` (any case) has its attributes read, and the domain is taken
            // from `DOMAIN_NAME` only when no domain is set.
            IAttributeSet xmlSet = DirectoryService.getDSAttributes(url);
            if ( m_domain == null )
            {
               m_domain = (String) xmlSet.getAttribute ( "DOMAIN_NAME" );
            }
        }
                 
        System.out.println("upgradeProps finding upgrade dependencies...");         
        // Stored in the field because the writing methods later look up each identity's component
        // vector in this map.
        m_dependsMap = internalFindDependencies(containerID);         
        System.out.println("upgradeProps finding upgrade dependencies...done");
        Set keySet = m_dependsMap.keySet();
        // The returned vector holds the map's keys in the map's iteration order;
        // `writeUpgradeList` later casts each element to `IElementIdentity`.
        return new Vector(keySet);            
    }

    // helper method for finding the dependencies
    private HashMap internalFindDependencies(String containerID) throws Exception
    {
        // When the full container search is chosen, `findAllContainers` is used; otherwise only
        // the configuration dependencies of the named container are searched.
        if(m_WBInstalled)
        {
            return m_depends.findAllContainers(containerID);
        }         
        return m_depends.findConfigDependencies(containerID);       
    }
    
    private void closeConnection() throws Exception
    {
        // Null when the run ended before connecting, for example on a parse failure, so there is
        // nothing to close.
        if ( m_depends != null )
        {
            m_depends.closeDS();
        }

        //close resources        
        if(m_url != null && m_url.toLowerCase().endsWith("xml"))
        {   
           //clean up migrationTemp
           File tempStorage = new File(SONIC_HOME, "MigrationTemp");
           // Only XML-based URLs get the `MigrationTemp` cleanup under the home directory; other
           // connections leave the file system untouched.
           Utils.recursiveDeleteDirectory ( tempStorage );
        }
    }

    private void writeProperties(Vector configIDs, String configID) throws IOException, DirectoryServiceException 
    {
        try{
           // If the file cannot be opened, the stack trace is printed and `System.exit(1)` ends
           // the process at once, so no `finally` block in `parseParams` runs.
           m_outStream = new FileOutputStream(m_outFile);
        }
        catch(FileNotFoundException notFound)
        {
           notFound.printStackTrace();
           System.exit(1);
        }
        System.out.println("upgradeProps writing out properties file " + (new File(m_outFile)).getCanonicalPath()+"...");
        // The vectors are recreated before `writeUpgradeList` fills them;
        // `writeContainerProperties` reads them afterwards, which fixes the order of the calls
        // below.
        m_rootIDs = new Vector();
        m_upgradeIDs = new Vector();
        m_onThisHost = new Vector();
        m_templateList = new Vector();
        writeDebugFlag();
        writeConnectionProperties();
        writeControlCodes();
        writeUpgradeList(configIDs, configID);
        writeContainerProperties();
        m_outStream.close();
        System.out.println("upgradeProps writing out properties file " + (new File(m_outFile)).getCanonicalPath()+"...done");
    }

    /**
     * Writes a `!` comment header, which the properties file format treats as a comment, followed
     * by `migrate.debug=false`.
     */
    private void writeDebugFlag() throws IOException
    {
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("!***************  debug flag - set to true to enable debugging output ".getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("migrate.debug=false".getBytes());
        m_outStream.write(NEWLINEBYTES);
    }

    private void writeConnectionProperties() throws IOException
    {
        //don't double escape!        
        String urlConverted = m_url;   
        boolean xmlURL = false;     
        // Only XML URLs have their backslashes rewritten, via `Utils.replaceBackSlashes`; other
        // URLs are written exactly as given.
        if(urlConverted.toLowerCase().endsWith("xml"))
        {                        
           xmlURL = true;
           urlConverted = Utils.replaceBackSlashes(urlConverted);
        }        
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("!***************  Tool connection properties".getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(("ds.url=" + urlConverted).getBytes());
        m_outStream.write(NEWLINEBYTES);
        // Unset username, password, domain and node fall back to `Administrator`, an empty value,
        // `Domain1` and an empty value respectively, so each key is always present.
        m_outStream.write(("ds.username=" + ( m_username == null ? "Administrator" : m_username)).getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(("ds.password="+( m_password == null ? "" : m_password)).getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(("ds.domain="+( m_domain == null ? "Domain1" : m_domain)).getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(("connection_node="+( m_node == null ? "" : m_node)).getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(("request.timeout="+m_requestTimeout).getBytes());
        m_outStream.write(NEWLINEBYTES);
        // Written with an empty value so the key exists for later editing.
        m_outStream.write("connection.system.properties=".getBytes());
        m_outStream.write(NEWLINEBYTES);
    }

    /**
     * Looks for product directories named `MQ14.0` and `ESB14.0` under the home directory. When a
     * directory is missing, its control number key is still written, with an empty value.
     */
    private void writeControlCodes() throws IOException
    {
        String mqControlCode = null, esbControlCode = null;
        //write control codes for MQ/ESB
        File mqHome = new File(SONIC_HOME + FILESEPARATOR + "MQ" + "14.0");            
        if(mqHome.exists())
        {                   
           // A null is passed in, so the result stays null when `product.properties` is absent.
           mqControlCode = writePropertyRetrieveControlCode(mqHome, mqControlCode, "sonic.mq.controlNumber");
        }
            
        File esbHome = new File(SONIC_HOME + FILESEPARATOR + "ESB" + "14.0");
        if(esbHome.exists())
        {
           esbControlCode = writePropertyRetrieveControlCode(esbHome, esbControlCode, "sonic.esb.controlNumber");
        }

        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("!***************    Control Numbers ".getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(("sonic.mq.controlNumber=" + (mqControlCode == null ? "" : mqControlCode)).getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(("sonic.esb.controlNumber=" + (esbControlCode == null ? "" : esbControlCode)).getBytes());
        m_outStream.write(NEWLINEBYTES);
    }
    
   /**
    * Returns the given property from `product.properties` in the given directory, or the passed-in
    * value when the file does not exist. A file without the key yields null, which the caller
    * writes as empty.
    */
   private String writePropertyRetrieveControlCode(File esbHome, String esbControlCodeParam, String ESBCNPROP)
      throws IOException
   {
      String esbControlCode = esbControlCodeParam;
        FileInputStream esbPropsStream; 
        File esbPropsFile = new File(esbHome, "product.properties");
        if(esbPropsFile.exists())
        {   
           esbPropsStream = new FileInputStream(esbPropsFile);
           Properties esbProps = new Properties();
           esbProps.load(esbPropsStream);
           esbPropsStream.close();
           esbControlCode = esbProps.getProperty(ESBCNPROP);
        }
      return esbControlCode;
   }
	   
    /**
     * Only identities of type `MF_CONTAINER` are sorted into root and upgrade lists. Other
     * identities go to the template list only when their components carry `TEMPLATE`. The three
     * lists are then written as comma-separated names.
     */
    private void writeUpgradeList(Vector configIDs, String configID) throws IOException
    {
        if(!configIDs.isEmpty())
        {     
           Iterator idsIterator = configIDs.iterator();
           while(idsIterator.hasNext())
           {
              IElementIdentity id = (IElementIdentity) idsIterator.next();              
              if(id.getType().equals("MF_CONTAINER"))
              {                  
                 boolean isRoot = true;                 
                 boolean onThisHost = false;
                 Vector components = (Vector) m_dependsMap.get(id);
                 // A container with no component vector is skipped entirely, so every container in
                 // the lists has a non-null vector. `hasBroker` and the other lookups rely on
                 // this.
                 if(components != null)
                 {
                    //is this container the root?
                    if(id.getName().equals(configID) ||
                       (!components.contains("NOTROOT") &&
                          components.contains("LOCAL")))
                    {
                       isRoot = true;                    
                    }
                    else
                    { //not the root container
                       isRoot = false;
                    }
                    
                    // Local status is independent of root status, so a non-root container can
                    // still be on this host.
                    if(components.contains("LOCAL"))
                    {
                       onThisHost = true;
                    }                                          
                    //categorize container by properties
                    if(isRoot)
                    {
                       m_rootIDs.add(id);
                    }
                    else
                    {
                       m_upgradeIDs.add(id);
                    }
                    if(onThisHost)
                    {
                       m_onThisHost.add(id);
                    }         
                 }           
              }
              else if(isATemplate(id))
              {
                 m_templateList.add(id);
              }
           }           
        }        
        
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("!***************  Root container configurations".getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("root.list=".getBytes());              
        // Each call to `writeContainerId` advances the iterator, so the loop writes every name
        // exactly once.
        Iterator idsIterator = m_rootIDs.iterator();
        while(idsIterator.hasNext())
        {
            writeContainerId(idsIterator);
        }                            
                    
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("!***************  Configurations to be upgraded ".getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("upgrade.list=".getBytes());     
        idsIterator = m_upgradeIDs.iterator();                     
        while(idsIterator.hasNext())
        {
            writeContainerId(idsIterator);
        }                            
           
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("!***************  Template list ".getBytes());
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("template.list=".getBytes());
        idsIterator = m_templateList.iterator();
        while(idsIterator.hasNext())
        {
            writeContainerId(idsIterator);
        }            
        m_outStream.write(NEWLINEBYTES);
    }

    /**
     * Writes the next name and adds a comma only when more follow, e.g. A then B gives `A,B` with
     * no trailing comma.
     */
    private void writeContainerId(Iterator idsIterator) throws IOException
    {                    
        IElementIdentity elId = (IElementIdentity) idsIterator.next();
        m_outStream.write(elId.getName().getBytes());
        if(idsIterator.hasNext())
        {
            m_outStream.write(",".getBytes());  
        }
    }

    /**
     * Root containers come first, then upgrade containers. Each gets a header and the slash note.
     * How much more is written depends on its release version and directory service components.
     */
    private void writeContainerProperties() throws IOException, DirectoryServiceException
    {        
        //assumes that container config names need to be escaped for spaces       
        Vector allConfigs = new Vector();
        allConfigs.addAll(m_rootIDs);
        allConfigs.addAll(m_upgradeIDs);
        Iterator idsIterator = allConfigs.iterator();
        while(idsIterator.hasNext())
        {                
            IElementIdentity containerId = (IElementIdentity) idsIterator.next();
            // Uses the last name component as the short container name, e.g.
            // `/Containers/DomainManager` gives `DomainManager`.
            String containerName = containerId.getNameComponents()[containerId.getNameComponents().length - 1];
            // Spaces become backslash-space so the name works as a properties key, e.g. `My Box`
            // becomes `My\ Box`.
            String containerNameEscaped = containerName.replaceAll(" ", "\\\\ ");
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write(("!***************  Properties for container " + containerId.getName()).getBytes());
            m_outStream.write(NEWLINEBYTES);
            writeSlashWarning();
            //find container properties
            boolean local = false;
            // Only a primary `MF_DIRECTORY_SERVICE` counts here; a backup directory service does
            // not.
            boolean hasPrimaryDS = hasPrimaryDS(containerId) != null;

            // The versions are compared as strings. Versions at or above `107` other than `109`
            // get nothing beyond the header unless they host a primary directory service.
            if(containerId.getReleaseVersion().compareTo("107") >= 0 &&
                    !containerId.getReleaseVersion().equals("109") &&
               !hasPrimaryDS)
            {
                continue;
            }                
            
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write((containerNameEscaped + "." + "previous.working.directory" + "=").getBytes());                
            // The working directory value is filled only for containers at `107` or above with a
            // primary directory service. Slashes are normalised and spaces escaped, e.g. home
            // `C:\Sonic` gives `C:/Sonic/Containers/Domain1.Name`.
            if(hasPrimaryDS && containerId.getReleaseVersion().compareTo("107") >= 0)         
            { //don't write the directory down unless we use it
                String m_sonicHomeEscaped = SONIC_HOME.replaceAll("\\\\","/");
                m_sonicHomeEscaped = m_sonicHomeEscaped.replaceAll(" ", "\\\\ ");
                m_outStream.write((m_sonicHomeEscaped + "/Containers/" + 
                                   m_domain + "." + containerName).getBytes());
            }                                
            //not part of standard framework 7 properties           
               m_outStream.write(NEWLINEBYTES);
            // After the working directory line, versions at or above `107` other than `109` stop
            // here, so only earlier versions and `109` get the boot, connection, cache, log and
            // broker properties below.
            if(containerId.getReleaseVersion().compareTo("107") >= 0 &&
                                !containerId.getReleaseVersion().equals("109"))
                continue;                 
                
            // The log directory is named from domain and container, e.g.
            // `Domain1.DomainManager.log`.
            String containerLogDir = m_domain + "." + containerName + ".log";
            m_outStream.write(NEWLINEBYTES);
            //just in case there are vals in boot file, leave some room                                   
            m_outStream.write((containerNameEscaped + "." + "boot.file.password=").getBytes());
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write((containerNameEscaped + "." + "central.connection.url=").getBytes());
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write((containerNameEscaped + "." + "central.connection.username=").getBytes());
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write((containerNameEscaped + "." + "central.connection.password=").getBytes());
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write((containerNameEscaped + "." + "central.connection.request.timeout=").getBytes());
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write((containerNameEscaped + "." + "central.connection.connect.timeout=").getBytes());
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write((containerNameEscaped + "." + "central.connection.socket.connect=").getBytes());
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write((containerNameEscaped + "." + "central.connection.load.balancing=").getBytes());
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write((containerNameEscaped + "." + "central.connection.system.properties=").getBytes());
            m_outStream.write(NEWLINEBYTES);
            
            File containersDir = ContainerSetup.findSonicContainersDir(new File(SONIC_HOME));                
            File thisContainerDir = ContainerSetup.findContainerDir(containersDir, m_domain, containerName);                                                            
            
            String containerDirAbsolute = ".";
            if(m_onThisHost.contains(containerId))
            {   
                containerDirAbsolute = thisContainerDir.getCanonicalPath();
                containerDirAbsolute = Utils.replaceBackSlashes(containerDirAbsolute);
            }            
            
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write((containerNameEscaped + "." + "cache.dir=./container.cache").getBytes());
            m_outStream.write(NEWLINEBYTES);
            m_outStream.write(NEWLINEBYTES);            
            m_outStream.write((containerNameEscaped + "." + "log.dir=./" + containerLogDir).getBytes());                   
            m_outStream.write(NEWLINEBYTES);                
                
            // `host.directory` is written for a primary or a backup directory service.
            if(hasDS(containerId) != null)
            {           
                    m_outStream.write(NEWLINEBYTES);
                    m_outStream.write((containerNameEscaped + "." + "host.directory=.").getBytes());
                    m_outStream.write(NEWLINEBYTES);
            }                
            
            IDirElement brokerEl = null;            
            // Only the first broker or backup broker among the components is used.
            if((brokerEl = hasBroker(containerId)) != null)            
            {                    
                m_outStream.write(NEWLINEBYTES);
                m_outStream.write("!If you use db.action=LEAVE, the mqstore.db.connect and recovery.log.file properties will be ignored".getBytes());
                m_outStream.write(NEWLINEBYTES);
                local = m_onThisHost.contains(containerId);
                // For containers not on this host the `!` prefix comments out `db.action`, the
                // store and recovery log lines, and the SSL lines.
                writeExclamation(local);
                m_outStream.write((containerNameEscaped + "." + "db.action=COPY").getBytes());
                m_outStream.write(NEWLINEBYTES);
                
                IAttributeSet brokerSet = brokerEl.getAttributes();
                IAttributeSet dbParams = 
                   (IAttributeSet )brokerSet.getAttribute("BROKER_DATABASE_PARAMETERS");
                IAttributeSet logParams =
                   (IAttributeSet )brokerSet.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
                IAttributeSet sslParams =
                   (IAttributeSet )brokerSet.getAttribute("BROKER_SSL_PARAMETERS");               
               
                String mqStoreValue = 
                   (String ) dbParams.getAttribute("MQSTORE_DB_CONNECT");
                // A missing store setting falls back to `./SonicMQStore`.
                if ( mqStoreValue == null )  
                {
                   mqStoreValue = "./SonicMQStore";
                }
                                              
                String newDBConnect = null;
                String DBName;         
                // Only the last path segment is kept, whichever separator the value uses.
                // `C:\data\Store1` gives `./Store1`, while a value with no separator is kept
                // whole, since both indexes are -1 and `substring(0)` applies.
                int slashPos = mqStoreValue.lastIndexOf("/");
                int backslashPos = mqStoreValue.lastIndexOf("\\");
                
                if ( slashPos > backslashPos )
                {
                   DBName = mqStoreValue.substring(slashPos +1 );
                }
                else
                {
                   DBName = mqStoreValue.substring(backslashPos +1 );
                }
                newDBConnect = "./" + DBName;                  
                m_outStream.write(NEWLINEBYTES);
                if(!local)
                {
                    m_outStream.write("!".getBytes());
                }                
                m_outStream.write((containerNameEscaped + "." + "mqstore.db.connect=" + newDBConnect).getBytes());                   
                
                m_outStream.write(NEWLINEBYTES);
                // The recovery log path is reduced the same way, with `./log` as the fallback,
                // e.g. `/var/sonic/log` gives `./log`.
                String logLocation = (String ) logParams.getAttribute ( "RECOVERY_LOG_PATH" );
                if ( logLocation == null )
                {
                   logLocation = "./log";
                }
                
                slashPos = logLocation.lastIndexOf("/");
                backslashPos = logLocation.lastIndexOf("\\");
                String logDir;
                if ( slashPos > backslashPos )
                {
                   logDir = logLocation.substring( slashPos + 1 );
                }
                else
                {
                   logDir = logLocation.substring ( backslashPos + 1 );
                }
                
                String newLogLocation = "./" + logDir;                  
                m_outStream.write(NEWLINEBYTES);
                if(!local)
                {
                    m_outStream.write("!".getBytes());
                }                
                        m_outStream.write((containerNameEscaped + "." + "recovery.log.file=" + newLogLocation).getBytes());                                             
                
                m_outStream.write(NEWLINEBYTES);
                //write SSL properties                  
                String sslCertDir =          
                    (String ) sslParams.getAttribute("SSL_CA_CERTIFICATES_DIR");
               
                // SSL lines are written only for non-empty values; null or empty attributes
                // produce no key.
                if ( sslCertDir != null && sslCertDir.length() != 0 )
                {
                    writeData(local, containerNameEscaped, "ssl.certificates.dir", sslCertDir);
                }  
                String sslCertChain =          
                    (String ) sslParams.getAttribute("SSL_CERTIFICATE_CHAIN");                
                     
                if ( sslCertChain != null && sslCertChain.length() != 0 )
                {
                    writeData(local, containerNameEscaped, "ssl.certificate.chain", sslCertChain);
                }                
            }
            //windows service name is left empty
            m_outStream.write((containerNameEscaped + "." + "windows.service.name=").getBytes());                   
            m_outStream.write(NEWLINEBYTES);
        }
    }

   /**
    * Writes one `key=value` line under the escaped container name, with backslashes in the value
    * replaced, commented out with `!` when the container is not local.
    */
   private void writeData(boolean local, String containerNameEscaped, String SSLCERTCHAINPROP,
      String sslCertChain)
      throws IOException
   {
      writeExclamation(local);
      m_outStream.write(
           (containerNameEscaped + "." + SSLCERTCHAINPROP + "=" + Utils.replaceBackSlashes(sslCertChain)).getBytes());
      m_outStream.write(NEWLINEBYTES);
   }

    private void writeExclamation(boolean local) throws IOException
    {
        if(!local)
        {
            m_outStream.write("!".getBytes());
        }
    }

    /**
     * Returns the first broker or backup broker element among the container's components, fetched
     * from the directory, or null if there is none. It relies on the container having a component
     * vector.
     */
    private IDirElement hasBroker(IElementIdentity containerID) throws DirectoryServiceException
    {
        Vector components = (Vector) m_dependsMap.get(containerID);                    
        Iterator compIterator = components.iterator();
        while(compIterator.hasNext())
        {
            Object entry = compIterator.next();                                                                   
            if(entry instanceof IElementIdentity)
            {                                               
               IElementIdentity compID = (IElementIdentity) entry;
               if(compID.getType().equals("MQ_BROKER") || 
                         compID.getType().equals("MQ_BACKUPBROKER"))
               {
                  return m_ds.getFSElement(compID.getName(), false);               
               }                                
            }
        }                
        return null;           
    }

    /**
     * Works like `hasBroker`, but matches the primary or backup directory service types.
     */
    private IDirElement hasDS(IElementIdentity containerID) throws DirectoryServiceException
    {
        Vector components = (Vector) m_dependsMap.get(containerID);                    
        Iterator compIterator = components.iterator();
        while(compIterator.hasNext())
        {
            Object entry = compIterator.next();                                                                    
            if(entry instanceof IElementIdentity)
            {                                               
               IElementIdentity compID = (IElementIdentity) entry;
               if(compID.getType().equals("MF_DIRECTORY_SERVICE") || 
                         compID.getType().equals("MF_BACKUP_DIRECTORY_SERVICE"))
               {
                  return m_ds.getFSElement(compID.getName(), false);               
               }                                
            }
        }                
        return null;           
    }
    
    /**
     * Matches only the primary directory service type, so a container holding just a backup one
     * yields null.
     */
    private IDirElement hasPrimaryDS(IElementIdentity containerID) throws DirectoryServiceException
    {
        Vector components = (Vector) m_dependsMap.get(containerID);                    
        Iterator compIterator = components.iterator();
        while(compIterator.hasNext())
        {
            Object entry = compIterator.next();                                                                    
            if(entry instanceof IElementIdentity)
            {                                               
               IElementIdentity compID = (IElementIdentity) entry;
               if(compID.getType().equals("MF_DIRECTORY_SERVICE"))
               {
                  return m_ds.getFSElement(compID.getName(), false);               
               }                                
            }
        }                
        return null;           
    }    
    
    private void writeSlashWarning() throws IOException
    {
       m_outStream.write(NEWLINEBYTES);                     
       m_outStream.write("!NOTE: Use Unix slashes '/' in all path values".getBytes());
       m_outStream.write(NEWLINEBYTES);
    }

    /**
     * Identities absent from the map are treated as non-templates instead of failing.
     */
    private boolean isATemplate(IElementIdentity id)
    {
       Vector components = (Vector )m_dependsMap.get(id);
       if ( components != null )
       {
          return (components.contains("TEMPLATE"));
       }
       
       return false;
    }
}
