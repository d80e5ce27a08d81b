/*
 * Command-line tool that connects to a management directory service, either live or from an xml
 * file, collects the configuration dependencies of one named container, and writes a properties
 * file (by default ./upgrade.properties) for a later upgrade run. main parses the arguments into
 * static fields and then calls findDependencies, which opens the connection and fills
 * m_dependsMap. It next calls writeProperties, which sorts the returned identities into root,
 * upgrade and template lists and writes each section through the shared static m_outStream.
 * closeConnection runs last, even after a failure. The writers read m_dependsMap, m_ds and the
 * static settings, so findDependencies must run before writeProperties, and writeProperties must
 * open the stream before any writer runs.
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
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.management.JMRuntimeException;

public class FindDependencies implements IMigrationProcess
{

  /**
   * Output path, built from the platform file separator; the -f option replaces it.
   */
  private static String m_outFile = "." + System.getProperty("file.separator")+"upgrade.properties";
  private static FileOutputStream m_outStream = null;
  private static String m_url = null;
  private static String m_username = null;
  private static String m_password = null;
  private static String m_node = null;
  /**
   * Replaced by -d; it is written out as ds.domain and also used in the container
   * working-directory and log file names.
   */
  private static String m_domain = "Domain1";  // default to Domain1
  /**
   * Base directory for bradetec.properties, the MQ/ESB product.properties files, the container
   * directories and the temporary MigrationTemp directory.
   */
  private static String m_sonicHome = System.getProperty("sonic.home");
  /**
   * Set only when bradetec.properties has sonic.wb.installed exactly equal to "true"; it switches
   * the search from config dependencies to all containers.
   */
  private static boolean m_WBInstalled = false;
  /**
   * Seconds; passed to ConfigurationDependencies and written out as request.timeout.
   */
  private static int m_requestTimeout = 60; // default request timeout in seconds

  // vectors to track different categories of containers
  private Vector m_rootIDs;
  /**
   * Containers that are not roots but still need upgrading; they are written to upgrade.list.
   */
  private Vector m_upgradeIDs;
  /**
   * Containers whose dependency list carries the "LOCAL" marker; this decides whether broker
   * settings are written live or commented out with '!'.
   */
  private Vector m_onThisHost;
  /**
   * Non-container elements whose dependency list carries the "TEMPLATE" marker.
   */
  private Vector m_templateList;
  private ConfigurationDependencies m_depends = null;
  private IDirectoryFileSystemService m_ds;
  /**
   * Maps each IElementIdentity to a Vector that can mix marker strings ("LOCAL", "NOTROOT",
   * "TEMPLATE") with dependent IElementIdentity entries; the has* lookups and isATemplate read it.
   */
  private HashMap m_dependsMap = new HashMap();
  

  /**
   * Prints the message, if any, and the usage text, then ends the process with System.exit, so no
   * caller code runs after this call.
   */
  private static void printUsage(String msg)
  {
    if(msg != null)
    {
      System.out.println();
      System.out.println("  error: "+msg);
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
    System.out.println("<connection URL> is the url for a management connection, for instance, broker.example:2506");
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

  /**
   * Option names are compared case-insensitively, and each option consumes the next argument as
   * its value. Any argument that is not a known option is taken as the container name, so if
   * several are given the last one wins.
   */
  public static void main( String[] args )
  {
    String container = null;
    String requestTimeoutString = null;
    int exitStatus = 1;
    
    for (int i = 0; i < args.length; i++ )
    {
      String option = args[i];
      if( option.toLowerCase().equals("-url") )
      {
        m_url = args[++i];
      }
      else if( option.toLowerCase().equals("-u") )
      {
        m_username = args[++i];
      }
      else if( option.toLowerCase().equals("-p") )
      {
        m_password = args[++i];
      }
      else if( option.toLowerCase().equals("-d") )
      {
        m_domain = args[++i];
      }
      else if( option.toLowerCase().equals("-n") )
      {
        m_node = args[++i];
      }
      else if( option.toLowerCase().equals("-f") )
      {
        m_outFile = args[++i];
      }
      else if( option.toLowerCase().equals("-rt") )
      {
        requestTimeoutString = args[++i];
      }
      else if( option.toLowerCase().startsWith("-h") )
      {
        printUsage(null);
      }
      else
      {
        container = option;
      }
    }

    // Because printUsage exits, only the first missing required argument is reported.
    if( m_url == null )
    {
      printUsage("upgradeProps requires a connection url.");
    }
    if( m_username == null )
    {
      printUsage("upgradeProps requires a user name for the mgmt connection.");
    }
    if( m_domain == null )
    {
      printUsage("upgradeProps requires a domain name.");
    }
    if( container == null)
    {
      printUsage("You must provide a container configuration name to upgradeProps.");
    }
    if( requestTimeoutString != null)
    {
      try{
        // For example "-rt 120" gives a 120 second timeout; a non-numeric value ends the run
        // through printUsage.
        m_requestTimeout = new Integer(requestTimeoutString).intValue();
      }
      catch(NumberFormatException e) {
        printUsage("Request timeout specified is not a number: " + requestTimeoutString);
      }
    }

    FindDependencies fd = new FindDependencies();

    try
    {
      // When sonic.home is unset, the File constructor with a null parent resolves
      // bradetec.properties against the working directory.
      File propsFile = new File(m_sonicHome, "bradetec.properties");
      if(propsFile.exists())
      {
        FileInputStream propsIn = new FileInputStream(propsFile);
        Properties sonicProps = new Properties();
        sonicProps.load(propsIn);
        propsIn.close();
        String val = sonicProps.getProperty("sonic.wb.installed");
        m_WBInstalled = (val != null && val.equals("true")) ? true : false;
      }

      // This connects, collects the dependencies and leaves m_depends and m_dependsMap set for
      // writeProperties and closeConnection.
      Vector identities = fd.findDependencies(m_url, m_domain, m_username, m_password, m_node, container);
      fd.writeProperties(identities, container);
      // Reached only when both steps finished; every catch below leaves the status at 1.
      exitStatus = 0;
    }
    catch(MigrationException e)
    {
      Utils.printError(UPGRADEPROPS_ERROR, null, e.getMessage());
    }
    
    catch(ProxyRuntimeException proxyRunEx)
    {


    	// A timeout while invoking the directory service arrives wrapped in ProxyRuntimeException,
    	// so the cause is examined to print advice about -rt instead of a trace.
    	Throwable cause = proxyRunEx.getCause();     	
    	if(cause != null && cause instanceof InvokeTimeoutException)
    	{
    		Utils.printError(UPGRADEPROPS_ERROR, null, 
    			"upgradeProps had a problem communicating with the domain manager. You might want to increase the request timeout parameter -rt <requestTimeout>. The default is 60 seconds.");
      	} else {
      		Utils.printError(UPGRADEPROPS_ERROR, proxyRunEx, null);
      	}
    	
    }
    catch(JMRuntimeException jmRunEx)
    {
      
    	// Connection failures arrive wrapped in JMRuntimeException; a connect timeout and a
    	// security failure each get their own message, and any other cause prints the exception.
    	Throwable cause = jmRunEx.getCause();
    	if(cause != null && cause instanceof ConnectTimeoutException)
    	{
    		Utils.printError(UPGRADEPROPS_ERROR, null, 
    			"upgradeProps had a problem connecting to the domain manager. Check that your connection information is correct, and make sure that your domain manager is running.");
      	} 
    	else if(cause != null && cause instanceof MFSecurityException)
    	{
      		Utils.printError(UPGRADEPROPS_ERROR, null, 
      		  "The connection attempt threw a security exception. Check that the specified username and password are correct.");
      	} else {
      		Utils.printError(UPGRADEPROPS_ERROR, jmRunEx, null);
        }
        
    }
    catch(Exception e)
    {
      Utils.printError(UPGRADEPROPS_ERROR, e, null);
    }
    finally
    {
      try
      {
        // The connection is closed even after a failure, and the process then exits with status
        // 0 only if the properties were written.
        if ( fd != null ) fd.closeConnection();
      }
      catch(Exception e)
      {
        Utils.printError(UPGRADEPROPS_ERROR, e, "Could not close the connection to the domain");
      }
    
      System.exit(exitStatus);
    }
  }

  private static String UPGRADEPROPS_ERROR = "upgradeProps error";

  // private methods
  private static void testPropFile() throws IOException
  {
    Properties props = new Properties();
    FileInputStream in = new FileInputStream(m_outFile);
    props.load(in);
    in.close();

    FileOutputStream out = new FileOutputStream("testprops.out");
    PrintStream p = new PrintStream(out);
    props.list(p);
    out.close();
  }

  /**
   * Opens the directory service through ConfigurationDependencies and keeps both the dependency
   * helper and its service handle for later lookups. It returns the key set of the dependency map,
   * so the order of the returned identities follows HashMap iteration and is not fixed.
   */
  public Vector findDependencies(String url, String domain, String username,
    String password, String node, String container)
    throws Exception
  {
    System.out.println("upgradeProps connecting to the Directory Service...");
    m_depends = new ConfigurationDependencies(url, domain, username, password, node, m_requestTimeout);
    System.out.println("upgradeProps connecting to the Directory Service...done");
    m_ds = m_depends.getDS();

    // if we're using an xml file, we need to be sure to get the domain name from
    // the offline properties
    if(url.toLowerCase().endsWith("xml"))
    {
      IAttributeSet dsAttrs = DirectoryService.getDSAttributes(url);
      // The domain attribute from the file is used only when no domain is set, and m_domain starts
      // as "Domain1".
      if(m_domain == null)
      {
        m_domain = (String)dsAttrs.getAttribute("DOMAIN_NAME");
      }
    }

    System.out.println("upgradeProps finding upgrade dependencies...");
    m_dependsMap = internalFindDependencies(container);
    System.out.println("upgradeProps finding upgrade dependencies...done");
    Set vals = m_dependsMap.keySet();
    
    return new Vector(vals);
  }


  /**
   * With Workbench installed every container is returned; otherwise only the configs reachable
   * from rootConfig are. Both return a map in the shape m_dependsMap expects.
   */
  private HashMap internalFindDependencies(String rootConfig) throws Exception
  {
    //just get all the containers the wb could care less about the rest
    if (m_WBInstalled) {
      return m_depends.findAllContainers(rootConfig);
    }
    
    return m_depends.findConfigDependencies(rootConfig);
  }

  /**
   * The directory service is closed only if findDependencies got far enough to create m_depends.
   */
  private void closeConnection() throws Exception
  {
    // close the directory service connection if one was opened
    if( m_depends != null ) m_depends.closeDS();

    //If we're using an xml file we need to remove the temp sonic home that was
    //created.
    if(m_url.toLowerCase().endsWith("xml"))
    {
      // An xml url leaves a MigrationTemp directory under sonic home, and it is deleted here
      // whether or not the run succeeded.
      File dirToRemove = new File(m_sonicHome, "MigrationTemp");
      Utils.recursiveDeleteDirectory(dirToRemove);
    }
  }

  /**
   * Writes the file sections in a fixed order: debug flag, connection settings, control numbers,
   * the three lists, then per-container blocks. writeContainerProperties reads the lists that
   * writeUpgradeList fills, so that order must be kept. The list vectors are recreated on each
   * call so earlier results are not carried over.
   */
  private void writeProperties(Vector identities, String rootConfig) throws IOException, DirectoryServiceException
  {
    // open the output file
    try
    {
      // The file is truncated on open. If the path cannot be opened, the process exits with status
      // 1 after printing the trace.
      m_outStream = new FileOutputStream(m_outFile);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      System.exit(1);
    }

    System.out.println("upgradeProps writing out properties file "+new File(m_outFile).getCanonicalPath()+"...");

    m_rootIDs = new Vector();
    m_upgradeIDs = new Vector();
    m_onThisHost = new Vector();
    m_templateList = new Vector();

    writeDebugFlag();
    writeConnectionProperties();
    writeControlCodes();
    writeUpgradeList(identities, rootConfig);
    writeContainerProperties();

    m_outStream.close();

    System.out.println("upgradeProps writing out properties file "+new File(m_outFile).getCanonicalPath()+"...done");
  }

  private static void writeIntro() throws IOException
  {
    m_outStream.write("!*****************************************************************".getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!NOTE: Use Unix slashes '/' or double backslashes \"\\\\\" in".getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!in path values on Windows. For instance, c:/Sonic/MQ7.5/ds.xml".getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!and not c:\\Sonic\\MQ7.5\\ds.xml".getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!*****************************************************************".getBytes());
  }

  /**
   * The debug key is always written as false; the user edits the file to turn it on.
   */
  private static void writeDebugFlag() throws IOException
  {
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!***************  debug flag - set to true to enable debugging output ".getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("migrate.debug=false".getBytes());
    m_outStream.write(NEWLINEBYTES);
  }

  /**
   * Missing values fall back to defaults: user "Administrator", an empty password and node, and
   * domain "Domain1". An xml url has its backslashes converted so the path survives
   * properties-file escaping.
   */
  private static void writeConnectionProperties() throws IOException
  {
    String thisURL = m_url;
    if(m_url.toLowerCase().endsWith("xml"))
    {
      thisURL = Utils.replaceBackSlashes(m_url);
    }
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!***************  Tool connection properties".getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(NEWLINEBYTES);

    m_outStream.write(("ds.url="+thisURL).getBytes());
    m_outStream.write(NEWLINEBYTES);
    
    String username = "Administrator";
    if(m_username != null)
    {
      username = m_username;
    }
    m_outStream.write(("ds.username="+username).getBytes());
    m_outStream.write(NEWLINEBYTES);
    String password = "";
    if(m_password != null)
    {
      password = m_password;
    }
    m_outStream.write(("ds.password="+password).getBytes());
    m_outStream.write(NEWLINEBYTES);
    String domain = "Domain1";
    if(m_domain != null)
    {
      domain = m_domain;
      }
    m_outStream.write(("ds.domain="+domain).getBytes());
    m_outStream.write(NEWLINEBYTES);
    String node = "";
    if(m_node != null)
    {
      node = m_node;
    }
    m_outStream.write(("connection_node="+node).getBytes());
    m_outStream.write(NEWLINEBYTES);

    m_outStream.write(("request.timeout="+ m_requestTimeout).getBytes());
    m_outStream.write(NEWLINEBYTES);

    // Written with an empty value for the user to fill in.
    m_outStream.write("connection.system.properties=".getBytes());
    m_outStream.write(NEWLINEBYTES);
  }

  /**
   * Reads the control number from the product.properties file of the 8.5 MQ and ESB directories
   * under sonic home. A missing directory, file or key gives an empty value in the output instead
   * of an error.
   */
  private static void writeControlCodes() throws IOException
  {
    // pull out the latest mq control number
    File brokerDir = new File(m_sonicHome+FILESEPARATOR+"MQ"+"8.5");
    String mqControlNumber = null;
    if(brokerDir.exists())
    {
      File mqControlNumberFile = new File(brokerDir, "product.properties");
      if(mqControlNumberFile.exists())
      {
        FileInputStream in = new FileInputStream(mqControlNumberFile);
        Properties props = new Properties();
        props.load(in);
        in.close();
        mqControlNumber = props.getProperty("sonic.mq.controlNumber");
      }
    }

    // pull out the latest esb control number
    File esbDir = new File(m_sonicHome+FILESEPARATOR+"ESB"+"8.5");
    String esbControlNumber = null;
    if(esbDir.exists())
    {
      File esbControlNumberFile = new File(esbDir, "product.properties");
      if(esbControlNumberFile.exists())
      {
        FileInputStream in = new FileInputStream(esbControlNumberFile);
        Properties props = new Properties();
        props.load(in);
        in.close();
        esbControlNumber = props.getProperty("sonic.esb.controlNumber");
      }
    }

    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!***************    Control Numbers ".getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(("sonic.mq.controlNumber="+(mqControlNumber == null?"":mqControlNumber)).getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(("sonic.esb.controlNumber="+(esbControlNumber == null?"":esbControlNumber)).getBytes());
    m_outStream.write(NEWLINEBYTES);
  }

  /**
   * Sorts containers into root or upgrade lists, records which are local, and collects templates,
   * then writes three comma-separated lists. For example, two roots give
   * "root.list=/Containers/A,/Containers/B" with no trailing comma, and an empty list gives
   * "root.list=".
   */
  private void writeUpgradeList(Vector identities, String rootConfig) throws IOException
  {
    boolean isroot = false;
    boolean islocal = false;

    // if there are any config dependencies then iterate through them to
    // find the root containers  etc.
    if ( identities.size() > 0 )
    {
      Iterator iter = identities.iterator();
      while( iter.hasNext() )
      {
        IElementIdentity i = (IElementIdentity)iter.next();
        String targetType = i.getType();
        if (targetType.equals("MF_CONTAINER"))
        {
          // Every container starts as a root; the check below can only demote containers other
          // than the one named on the command line.
          isroot = true;
          islocal = false;
           //if the user passed in a root id then make sure we set that one to root
          Vector depends = (Vector)m_dependsMap.get(i);
          // A container with no entry in the map is placed in no list and gets no properties
          // block.
          if (depends != null)
          {
            if (!i.getName().equals(rootConfig))
            {
              // This reduces to LOCAL present and NOTROOT absent. Markers ["LOCAL"] give a root;
              // ["LOCAL","NOTROOT"] or [] give an upgrade entry.
              isroot = !(depends.contains("NOTROOT") || !depends.contains("LOCAL"));
            }
            islocal = depends.contains("LOCAL");

            if(isroot)
            {
              m_rootIDs.add(i);
            }
            else
            {
              m_upgradeIDs.add(i);
            }

            if(islocal)
            {
              m_onThisHost.add(i);
            }
          }
        }
        else if (isATemplate(i) )
        {
          m_templateList.add(i);
        }
      }
    }

    // write root list
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!***************  Root container configurations".getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("root.list=".getBytes());
    Iterator iter = m_rootIDs.iterator();
    while(iter.hasNext())
    {
      IElementIdentity id = (IElementIdentity)iter.next();
      m_outStream.write(id.getName().getBytes());
      if(iter.hasNext())
      {
        m_outStream.write(",".getBytes());
      }
    }
    m_outStream.write(NEWLINEBYTES);

    // write upgrade list
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!***************  Configurations to be upgraded ".getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("upgrade.list=".getBytes());
    iter = m_upgradeIDs.iterator();
    while(iter.hasNext())
    {
      IElementIdentity id = (IElementIdentity)iter.next();
      m_outStream.write(id.getName().getBytes());
      if(iter.hasNext())
      {
        m_outStream.write(",".getBytes());
      }
    }
    m_outStream.write(NEWLINEBYTES);

    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!***************  Template list ".getBytes());
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("template.list=".getBytes());
    iter = m_templateList.iterator();
    while(iter.hasNext())
    {
      IElementIdentity id = (IElementIdentity)iter.next();
      m_outStream.write(id.getName().getBytes());
      if(iter.hasNext())
      {
        m_outStream.write(",".getBytes());
      }
    }
    m_outStream.write(NEWLINEBYTES);
  }

  /**
   * Writes one block per root or upgrade container, roots first, keyed by the container's last
   * name component. Release versions are compared as strings, so "103" is below "104" and "110" is
   * above it.
   */
  private void writeContainerProperties() throws IOException, DirectoryServiceException
  {
    Vector allUpgradedContainers = new Vector();
    allUpgradedContainers.addAll(m_rootIDs);
    allUpgradedContainers.addAll(m_upgradeIDs);
    Iterator iter = allUpgradedContainers.iterator();
    while(iter.hasNext())
    {
      IElementIdentity id = (IElementIdentity)iter.next();
      // For example "/Containers/My Container" gives "My Container", and the escape turns it into
      // the key prefix "My\ Container", because an unescaped space would end the key in a
      // properties file.
      String containerName = id.getNameComponents()[id.getNameComponents().length-1];
      String prefix = containerName.replaceAll(" ", "\\\\ ");

      m_outStream.write(NEWLINEBYTES);
      // The header and slash warning are written before the version check, so a skipped container
      // still gets a header in the file.
      m_outStream.write(("!***************  Properties for container "+id.getName()).getBytes());
      m_outStream.write(NEWLINEBYTES);
      writeSlashWarning();
      // True only when a dependency is a primary directory service; backup directory services do
      // not count.
      boolean isMlm = (hasPrimaryDS(id) == null)?false:true;
      // containers at 104 or later, other than 105, are only handled when they
      // host the primary directory service
      if(id.getReleaseVersion().compareTo("104") >= 0 && !id.getReleaseVersion().equals("105") && !isMlm)
      {
        continue;
      }

      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"previous.working.directory"+"=").getBytes());
      // if this id is a mlm, then write out the value, otherwise leave it blank
      if(isMlm && id.getReleaseVersion().compareTo("104") >= 0)
      {
        String sHome = m_sonicHome.replaceAll("\\\\", "/");
        sHome = sHome.replaceAll(" ", "\\\\ ");
        m_outStream.write((sHome+"/Containers/"+m_domain+"."+containerName).getBytes());
      }
      m_outStream.write(NEWLINEBYTES);

      // the remaining keys are only written for containers older than 104 or at 105
      if (id.getReleaseVersion().compareTo("104") >= 0 && !id.getReleaseVersion().equals("105"))
      {
        continue;
      }
      
      // For example Domain1 and DM give "Domain1.DM.log", written below as a relative path.
      String logFileName = m_domain + "." + containerName + ".log";
      m_outStream.write(NEWLINEBYTES);
      // The boot password and central connection keys are written blank for the user to fill in.
      m_outStream.write((prefix+"."+"boot.file.password"+"=").getBytes());
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"central.connection.url"+"=").getBytes());
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"central.connection.username"+"=").getBytes());
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"central.connection.password"+"=").getBytes());
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"central.connection.request.timeout"+"=").getBytes());
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"central.connection.connect.timeout"+"=").getBytes());
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"central.connection.socket.connect"+"=").getBytes());
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"central.connection.load.balancing"+"=").getBytes());
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"central.connection.system.properties"+"=").getBytes());
      m_outStream.write(NEWLINEBYTES);

      // Locates the container's directory under the containers directory found from sonic home;
      // containerDir is used only in the on-this-host branch below.
      File sonicContainers = ContainerSetup.findSonicContainersDir(new File(m_sonicHome));
      File containerDir = ContainerSetup.findContainerDir(sonicContainers, m_domain, containerName);
      // write out container specific values
      String path = ".";
      if(m_onThisHost.contains(id))
      { // the absolute path is computed but not used; values stay relative
        Utils.replaceBackSlashes(containerDir.getCanonicalPath());
      }
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"cache.dir"+"="+"./container.cache").getBytes());
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write(NEWLINEBYTES);
      m_outStream.write((prefix+"."+"log.dir"+"="+"./"+logFileName).getBytes());
      m_outStream.write(NEWLINEBYTES);

      // is this container hosting a directory
      if(hasDS(id) != null)
      {
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write((prefix+"."+"host.directory"+"="+".").getBytes());
        m_outStream.write(NEWLINEBYTES);
      }

      // is this container hosting a broker
      IDirElement broker = null;
      if((broker = hasBroker(id)) != null)
      {
        // COPY is always the value written; the note written next explains what LEAVE ignores.
        String dbAction = "COPY";
        m_outStream.write(NEWLINEBYTES);
        m_outStream.write("!If you use db.action=LEAVE, the mqstore.db.connect and recovery.log.file properties will be ignored".getBytes());
        m_outStream.write(NEWLINEBYTES);
        boolean isLocal = m_onThisHost.contains(id);
        // For a container not on this host, '!' turns the line into a properties-file comment, so
        // the key is listed but inactive.
        if(!isLocal)
        {
          m_outStream.write("!".getBytes()); // comment out
        }
        m_outStream.write((prefix+"."+"db.action"+"="+dbAction).getBytes());
        m_outStream.write(NEWLINEBYTES);

        IAttributeSet brokerAttrs = broker.getAttributes();
        // These three attribute sets are dereferenced below without null checks, so each broker
        // element is expected to carry them.
        IAttributeSet brokerDbParams = (IAttributeSet)brokerAttrs.getAttribute("BROKER_DATABASE_PARAMETERS");
        IAttributeSet brokerRecoveryParams = (IAttributeSet)brokerAttrs.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
        IAttributeSet brokerSSLParametersAttrs = (IAttributeSet)brokerAttrs.getAttribute("BROKER_SSL_PARAMETERS");
        String dbConnect = (String)brokerDbParams.getAttribute("MQSTORE_DB_CONNECT");
        if(dbConnect == null)
        {
          dbConnect = "./SonicMQStore";
        }
        // Keeps only the last path segment, whichever separator comes later. For example
        // "C:\data\store.db" gives index1 -1 and index2 7, so the result is "store.db" and the
        // written value is "./store.db". With no separator both indexes are -1, and substring(0)
        // keeps the whole string.
        int index1 = dbConnect.lastIndexOf("/");
        int index2 = dbConnect.lastIndexOf("\\");
        String filename;
        if(index1 > index2)
        {
          filename = dbConnect.substring(index1+1);
        }
        else
        {
          filename = dbConnect.substring(index2+1);
        }
        dbConnect = "./"+filename;
        m_outStream.write(NEWLINEBYTES);
        if(!isLocal)
        {
          m_outStream.write("!".getBytes()); // comment out
        }
        m_outStream.write((prefix+"."+"mqstore.db.connect"+"="+dbConnect).getBytes());
        m_outStream.write(NEWLINEBYTES);

        // The recovery log path is reduced the same way, with "./log" used when the attribute is
        // absent.
        String recoveryLogPath = (String)brokerRecoveryParams.getAttribute("RECOVERY_LOG_PATH");
        if(recoveryLogPath == null)
        {
          recoveryLogPath = "./log";
        }
        index1 = recoveryLogPath.lastIndexOf("/");
        index2 = recoveryLogPath.lastIndexOf("\\");
        if(index1 > index2)
        {
          filename = recoveryLogPath.substring(index1+1);
        }
        else
        {
          filename = recoveryLogPath.substring(index2+1);
        }
        String recoveryLogFile = "./"+filename;
        m_outStream.write(NEWLINEBYTES);
        if(!isLocal)
        {
          m_outStream.write("!".getBytes()); // comment out
        }
        m_outStream.write((prefix+"."+"recovery.log.file"+"="+recoveryLogFile).getBytes());
        m_outStream.write(NEWLINEBYTES);

        String sslCertDir = (String)brokerSSLParametersAttrs.getAttribute("SSL_CA_CERTIFICATES_DIR");
        // SSL keys are written only when the attribute is non-empty, converted to forward slashes,
        // and commented out for remote containers like the store settings.
        if(sslCertDir != null && sslCertDir.length() != 0)
        {
          if(!isLocal)
          {
            m_outStream.write("!".getBytes()); // comment out
          }
          m_outStream.write((prefix+"."+"ssl.certificates.dir"+"="+Utils.replaceBackSlashes(sslCertDir)).getBytes());
          m_outStream.write(NEWLINEBYTES);
        }
        String sslCertChain = (String)brokerSSLParametersAttrs.getAttribute("SSL_CERTIFICATE_CHAIN");
        if(sslCertChain != null && sslCertChain.length() != 0)
        {
          if(!isLocal)
          {
            m_outStream.write("!".getBytes()); // comment out
          }
          m_outStream.write((prefix+"."+"ssl.certificate.chain"+"="+Utils.replaceBackSlashes(sslCertChain)).getBytes());
          m_outStream.write(NEWLINEBYTES);
        }
      }
      // Written blank for each container that reaches this point, whether or not it hosts a
      // broker.
      m_outStream.write((prefix+"."+"windows.service.name"+"=").getBytes());
      m_outStream.write(NEWLINEBYTES);
    }
  }

  /**
   * Returns the element for the first MQ_BROKER or MQ_BACKUPBROKER dependency, fetched from the
   * directory service, or null if there is none. Marker strings in the list are skipped by the
   * instanceof test. It expects id to have a map entry, which holds for every id in the root and
   * upgrade lists.
   */
  private IDirElement hasBroker(IElementIdentity id) throws DirectoryServiceException
  {
    Vector depends = (Vector)m_dependsMap.get(id);
    Iterator iter = depends.iterator();
    IDirElement broker = null;
    while(iter.hasNext())
    {
      Object next = iter.next();
      if(next instanceof IElementIdentity)
      {
        IElementIdentity thisID = (IElementIdentity)next;
        if(thisID.getType().equals("MQ_BROKER") ||
          thisID.getType().equals("MQ_BACKUPBROKER"))
        {
        broker = (IDirElement)m_ds.getFSElement(thisID.getName(), false);
        break;
      }
    }
    }
    return broker;
  }

  /**
   * Like hasBroker, but matches the first primary or backup directory service dependency.
   */
  private IDirElement hasDS(IElementIdentity id) throws DirectoryServiceException
  {
    Vector depends = (Vector)m_dependsMap.get(id);
    Iterator iter = depends.iterator();
    IDirElement ds = null;
    while(iter.hasNext())
    {
      Object next = iter.next();

      if(next instanceof IElementIdentity)
      {
        IElementIdentity nextDep = (IElementIdentity)next;
        if( nextDep.getType().equals("MF_DIRECTORY_SERVICE")
            || nextDep.getType().equals("MF_BACKUP_DIRECTORY_SERVICE"))
        {
        ds = (IDirElement)m_ds.getFSElement(nextDep.getName(), false);
        break;
      }
    }
    }
    return ds;
  }

  /**
   * Matches only MF_DIRECTORY_SERVICE, so a container that hosts only a backup directory service
   * returns null here.
   */
  private IDirElement hasPrimaryDS(IElementIdentity id) throws DirectoryServiceException
  {
    Vector depends = (Vector)m_dependsMap.get(id);
    Iterator iter = depends.iterator();
    IDirElement primaryDs = null;
    
    while(iter.hasNext())
    {
      Object next = iter.next();
      if(next instanceof IElementIdentity)
      {
        IElementIdentity nextDep = (IElementIdentity)next;
        if(nextDep.getType().equals("MF_DIRECTORY_SERVICE")) 
        {
          primaryDs = (IDirElement)m_ds.getFSElement(nextDep.getName(), false);
          break;
        }
      }
    }
    
    return primaryDs;
  }

  /**
   * Written into each container block, separate from any file header.
   */
  private void writeSlashWarning() throws IOException
  {
    m_outStream.write(NEWLINEBYTES);
    m_outStream.write("!NOTE: Use Unix slashes '/' in all path values".getBytes());
    m_outStream.write(NEWLINEBYTES);
  }

  /**
   * True only when the element has a map entry that contains the "TEMPLATE" marker; an element
   * with no entry is never a template.
   */
  private boolean isATemplate(IElementIdentity id)
  {
    Vector depends = (Vector)m_dependsMap.get(id);

    if (depends != null)
    {
      return depends.contains("TEMPLATE") || false;
    }
    
    return false;
  }

  
}
