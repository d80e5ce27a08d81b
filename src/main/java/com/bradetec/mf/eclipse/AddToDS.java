/*
 * Seeds a directory service for the Eclipse handler. It connects with command-line credentials and
 * deletes any previous handler registration and workspace mapping. It then reconnects, makes sure
 * an auto-launch activation daemon hangs off the domain manager container, uploads the handler
 * jar, and writes a fresh mapping and handler registration. Last, it sets the monitored container
 * list. Every helper reads the static connection handles that connect fills and disconnect clears,
 * so each one must run between those two calls. configureLauncherDaemon is a separate static entry
 * point that runs only the daemon step.
 */
package com.bradetec.mf.eclipse;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.util.MonitoredContainer;
import com.bradetec.mf.common.util.MonitoredContainerList;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.SonicFSException;
import com.bradetec.mx.config.util.SonicFSFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Adds the EclipseHandler.jar to the DS, and
 * also adds the AutoLaunchDaemon for the Eclipse plugin.
 */

public class AddToDS
{
   /**
    * Logical config path of the activation daemon bean; initializeLauncherDaemon tests for it and
    * createAutoLaunchDaemon creates it there.
    */
   private static String AUTO_START_DAEMON_NAME = "/Framework Components/WorkbenchAutoStartContainers";      //$NON-NLS-1$
   /**
    * Built from the running version, so major 8 and minor 0 give "MF/8.0/MFdaemon.car".
    */
   private static String DAEMON_ARCHIVE_VALUE = "MF/" + Version.getMajorVersion() + "." + Version.getMinorVersion() + "/MFdaemon.car";  //$NON-NLS-1$
   /**
    * Logical config name of the domain manager container, set by findDomainManagerName; while it
    * is null, initializeLauncherDaemon creates no daemon.
    */
   private static volatile String m_DMContainerConfigID;
   
   private static final String VERSION_MAJOR_MINOR = Version.getMajorVersion() + "." + Version.getMinorVersion();  //$NON-NLS-1$
   /**
    * With version 8.0 this is "/System/IW/8.0/lib", the directory uploadEclipseHandlerJar creates
    * before copying the jar into it.
    */
   private static final String SYSTEM_IW_MAJOR_MINOR_LIB = "/System/IW/" + VERSION_MAJOR_MINOR + "/lib";   //$NON-NLS-1$
   private static final String ECLIPSE_HANDLER_JAR = SYSTEM_IW_MAJOR_MINOR_LIB + "/EclipseHandler.jar";  //$NON-NLS-1$
   private static final String ECLIPSE_HANDLER_JAR_URL = "sonicfs://"+ECLIPSE_HANDLER_JAR;  //$NON-NLS-1$
   private static final String MFLIBRARY_DS_HANDLERS_ECLIPSE_HANDLER = "/_MFLibrary/ds_handlers/EclipseHandler";  //$NON-NLS-1$
   /**
    * Serves both as the DS_HANDLER_NAME of the registration and as the folder the constructor
    * creates in the directory file system.
    */
   private static final String WORKSPACE_HANDLER_NAME_PREFIX = "/workspace"; //$NON-NLS-1$
   
   /**
    * Turns on the debug output and the read-back of the monitored container list.
    */
   private static boolean DEBUG = true;
   /**
    * Makes debug print its header line only before the first message.
    */
   private static boolean firstDebug = true;
   
   /**
    * Connection parameters filled by parseArgs or parseLDArgs; they are static because the static
    * connect reads them.
    */
   private static volatile String m_url = null;
   private static volatile String m_user = null;
   private static volatile String m_password = null;
   private static volatile String m_domain = null;
   /**
    * Set by parseArgs; m_eclipseWorkspace may later be replaced by unregisterWorkspaceMapping.
    */
   private String m_importFile = null;
   private String m_eclipseWorkspace = null;
   
   /**
    * Connection handles that connect creates from one ConfigServerUtility and disconnect sets back
    * to null.
    */
   private static volatile ConfigServerUtility m_csu;
   private static volatile IDirectoryAdminService m_dsAdmin;
   private static volatile IDirectoryFileSystemService m_dsFS;
   private static volatile SonicFSFileSystem m_fs;
   static volatile IConfigServer configServer;
   
   /**
    * All the work happens in the constructor; an exception from it ends the program.
    */
   public static void main( String[] args ) throws Exception 
   {
      new AddToDS(args);
   }

   
   /**
    * parseArgs exits the process on bad arguments, so a connection is only opened once every
    * required value is present.
    */
   public AddToDS(String[] args) throws Exception 
   {
      parseArgs(args);
      connect();
      
      try 
      {
         // Both entries are deleted first so the later setElement calls write fresh elements;
         // unregisterWorkspaceMapping also keeps the previous workspace location for
         // registerWorkspaceMapping to write back.
         unregisterEclipseHandler();
         unregisterWorkspaceMapping();
   
         // reconnect after changing the DS admin entries
         disconnect();
         connect();
      
         // Runs on the new connection, because it needs the configServer handle that connect sets.
         initializeLauncherDaemon();
         
         //create the workspace folder served by the Eclipse handler
         m_dsFS.createFolder(WORKSPACE_HANDLER_NAME_PREFIX, true);
         
         // The jar goes up before registerEclipseHandler writes a registration whose archive list
         // names its URL.
         uploadEclipseHandlerJar();
         
         //add an entry that stores the workspace Map info
         registerWorkspaceMapping();
      
         // The registration is written after the jar, the /workspace folder and the mapping are in
         // place.
         registerEclipseHandler();
         setupMonitoredContainers();
      } catch (Exception e) {
         System.out.println("*Error*: while seeding the Eclipse handler due to "+e.getMessage()); //$NON-NLS-1$
         e.printStackTrace();
         throw e;
      } finally {
        // disconnect calls m_csu.disconnect before clearing any field, so if that call throws, the
        // handles are cleared here; its exception is dropped so an earlier failure is the one
        // rethrown.
        if (m_csu != null) {
            try {
                disconnect();
            } catch (ConfigServiceException ce) {}  
        
            m_csu = null;
            m_dsAdmin = null;
            m_dsFS = null;
            m_fs = null;
        }
      }
   }

   /**
    * If a mapping element exists, its ECLIPSE_WORKSPACE_DISK_LOCATION replaces the
    * -eclipseWorkspace value, and the element is then deleted. A directory service error is
    * ignored, so a missing element or directory does not stop the seeding.
    */
   private void unregisterWorkspaceMapping() {
      try {
        IDirElement mappingEl = m_dsAdmin.getElement("/_MFLibrary/ds_handlers/eclipse/_mapping", false, false); //$NON-NLS-1$
        if (mappingEl != null) {
           m_eclipseWorkspace = (String) mappingEl.getAttributes().getAttribute("ECLIPSE_WORKSPACE_DISK_LOCATION"); //$NON-NLS-1$
           m_dsAdmin.deleteElement("/_MFLibrary/ds_handlers/eclipse/_mapping", null);   //$NON-NLS-1$
        }
      } catch (DirectoryServiceException e) {}
   }
   
   /**
    * Writes a new Eclipse_Map element, version 1.0, whose only attribute is the workspace location
    * in m_eclipseWorkspace.
    */
   private void registerWorkspaceMapping() throws ConfigException, DirectoryServiceException {
      try {
         // The failure is swallowed so a directory left by an earlier run does not abort the write
         // below.
         m_dsAdmin.createDirectory("/_MFLibrary/ds_handlers/eclipse"); //$NON-NLS-1$
      } catch (DirectoryServiceException e) {}
      
      IDirElement handlerMap = ElementFactory.createElement("/_MFLibrary/ds_handlers/eclipse/_mapping", "Eclipse_Map", "1.0"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
      IAttributeSet topSet = handlerMap.getAttributes();

      topSet.setStringAttribute("ECLIPSE_WORKSPACE_DISK_LOCATION", m_eclipseWorkspace);   //$NON-NLS-1$
      debug("Set string attribute for ECLIPSE_WORKSPACE_DISK_LOCATION"); //$NON-NLS-1$
      // The attribute changes reach the directory only through the element passed to setElement
      // from doneUpdate.
      m_dsAdmin.setElement(handlerMap.doneUpdate(), null); 
   }
   
   /**
    * Registers the handler as an MF_DS_HANDLER element, versioned major.minor. It maps the name
    * "/workspace" to EclipseDSHandler and lists one archive: the uploaded jar's sonicfs URL.
    */
   private void registerEclipseHandler() throws ReadOnlyException, AttributeSetTypeException, ConfigException, DirectoryServiceException, VersionOutofSyncException 
   {
      IDirElement handlerEl = ElementFactory.createElement(MFLIBRARY_DS_HANDLERS_ECLIPSE_HANDLER, "MF_DS_HANDLER", VERSION_MAJOR_MINOR); //$NON-NLS-1$
      IAttributeSet topSet = handlerEl.getAttributes();
      
      topSet.setStringAttribute("DS_HANDLER_NAME", WORKSPACE_HANDLER_NAME_PREFIX);   //$NON-NLS-1$
      topSet.setStringAttribute("DS_HANDLER_CLASS", EclipseDSHandler.class.getName()); //$NON-NLS-1$
      IAttributeList archiveList = topSet.createAttributeList("DS_HANDLER_ARCHIVES"); //$NON-NLS-1$
      archiveList.addStringItem(ECLIPSE_HANDLER_JAR_URL);
      
      m_dsAdmin.setElement(handlerEl.doneUpdate(), null);
   }
   
   /**
    * Deletes the handler registration only when getElement finds one; unlike
    * unregisterWorkspaceMapping, errors here propagate and abort the constructor.
    */
   private void unregisterEclipseHandler() throws DirectoryServiceException, VersionOutofSyncException 
   {
      IDirElement handlerElement = m_dsAdmin.getElement(MFLIBRARY_DS_HANDLERS_ECLIPSE_HANDLER, false);
      debug("handlerElement = "+handlerElement); //$NON-NLS-1$

      if (handlerElement != null)
      {
         m_dsAdmin.deleteElement(MFLIBRARY_DS_HANDLERS_ECLIPSE_HANDLER, null); 
      }
      
   }
   
   /**
    * Copies the local file named by -importFile to ECLIPSE_HANDLER_JAR, after creating the
    * versioned lib path it lives under.
    */
   private void uploadEclipseHandlerJar() throws SonicFSException
   {
      m_fs.createDirectoryPath(SYSTEM_IW_MAJOR_MINOR_LIB);
      m_fs.updateFile(ECLIPSE_HANDLER_JAR, new File(m_importFile), true);   
   }
   
   /**
    * Reads flag/value pairs, matching flags without regard to case, so "-URL x" sets m_url to "x".
    * Each flag moves i on past its value. The usage text is printed and the process exits for
    * fewer than 10 tokens, for an unknown flag, for a token without a leading dash, or for a
    * missing required value.
    */
   private void parseArgs(String[] args) {
      
      if (args.length < 10) 
      {
         printUsage();
      }      

      for (int i = 0; i < args.length; ++i) 
      {
         if (args[i].startsWith("-")) //$NON-NLS-1$
         {
            if (args[i].equalsIgnoreCase("-url")) //$NON-NLS-1$
            {
               ++i;
               m_url = args[i];
            }
            else if (args[i].equalsIgnoreCase("-user")) //$NON-NLS-1$
            {
               ++i;
               m_user = args[i];
            }
            else if (args[i].equalsIgnoreCase("-password")) //$NON-NLS-1$
            {
               ++i;
               m_password = args[i];
            }
            else if (args[i].equalsIgnoreCase("-domain")) //$NON-NLS-1$
            {
               ++i;
               m_domain = args[i];
            }
            else if (args[i].equalsIgnoreCase("-importFile")) //$NON-NLS-1$
            {
               ++i;
               m_importFile = args[i];
            }
            else if (args[i].equalsIgnoreCase("-eclipseWorkspace")) //$NON-NLS-1$
            {
               ++i;
               m_eclipseWorkspace = args[i];
            }
            else 
            {
               printUsage();
            }
         }
         else
         {
            printUsage();
         }
      }
      // -password is not among the values checked here, so m_password can stay null.
      if ((m_url == null) 
              || (m_user == null) 
              || (m_domain == null)
              || (m_importFile == null)
              || (m_eclipseWorkspace == null)
              ) 
      {
         printUsage();
      }
   }
   
   
   /**
    * Stores two monitored containers, both with auto-launch set to true, through the directory
    * file system. When DEBUG is on, it reads the list back and prints each entry as "(path,
    * autoLaunch)". Any failure is printed and rethrown to the constructor.
    */
   private void setupMonitoredContainers() throws Exception {
      try {
         MonitoredContainerList.setMonitoredContainerList(m_dsFS, new MonitoredContainer[] {
                 new MonitoredContainer("/Containers/dev_ESBCore", true),     //$NON-NLS-1$
                 new MonitoredContainer("/Containers/dev_ESBTest", true),     //$NON-NLS-1$
         });
         
         if (DEBUG) 
         {
            MonitoredContainer[] mcList = MonitoredContainerList.getMonitoredContainerList(m_dsFS);
            for (int i = 0; i < mcList.length; ++i) 
            {
               debug("MonitoredContainerList[" + i + "] = (" //$NON-NLS-1$  //$NON-NLS-2$
                       + mcList[i].getContainerLogicalPath()
                       + ", " //$NON-NLS-1$
                       + mcList[i].isAutoLaunch()
                       + ")"); //$NON-NLS-1$
            }
         }
      } catch (Exception e) 
      {
         System.out.println("Error: while setting monitored container list due to "+e.getMessage()); //$NON-NLS-1$
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Ends with System.exit(1), so a caller never continues past a usage error.
    */
   private static void printUsage() 
   {
      System.out.println("(-url <url>) (-user <user>) (-password <password>) (-domain <domain>) (-importFile <import file>) (-eclipseWorkspace <eclipse workspace>)"); //$NON-NLS-1$
      System.out.println("The pairs can be in any order, but all must be used"); //$NON-NLS-1$
      System.out.println("Example:\n" //$NON-NLS-1$
              + "-url tcp://localhost:2506" //$NON-NLS-1$
              + " -user Administrator" //$NON-NLS-1$
              + " -password Administrator" //$NON-NLS-1$
              + " -domain Domain1" //$NON-NLS-1$
              + " -importFile C:\\Sonic\\Workbench8.0\\lib\\EclipseHandler.jar" //$NON-NLS-1$
              + " -eclipseWorkspace C:\\Sonic\\Workbench8.0\\workspace" //$NON-NLS-1$
              + ""); //$NON-NLS-1$
      System.exit(1);
   }
   
   /**
    * Only prints while DEBUG is true; the first call also prints the "AddToDS:" header.
    */
   protected static void debug(String message) 
   {
      if (DEBUG)
      {
         if (firstDebug) 
         {
            System.out.println("AddToDS:");   //$NON-NLS-1$
            firstDebug = false;
         }
         
         System.out.println("\tAddToDS: " +message); //if debug is on //$NON-NLS-1$
      }
   }

   /**
    * The admin service, the file system service and the SonicFS wrapper all come from the one
    * directory service of this connection, and the config server comes from the same utility.
    */
   private static void connect() throws ConfigServiceException
   {
      m_csu = new ConfigServerUtility();
      m_csu.connect(m_domain, m_url, m_user, m_password, true);
      m_dsAdmin = (IDirectoryAdminService)m_csu.getDirectoryService();
      m_dsFS = m_csu.getDirectoryService();
      m_fs = new SonicFSFileSystem(m_csu.getDirectoryService(), m_user);
      configServer = m_csu.getConfigServer();
   }

   /**
    * Clears every handle, configServer included, so that calls after a disconnect need a new
    * connect.
    */
   private static void disconnect() throws ConfigServiceException
   {
      m_csu.disconnect();
      m_csu = null;
      m_dsAdmin = null;
      m_dsFS = null;
      m_fs = null;
      configServer = null;
   }

   /**
    * Runs only the launcher daemon step, with its own smaller argument set. It clears the handles
    * in finally just as the constructor does, and it rethrows any failure after printing it.
    */
   public static void configureLauncherDaemon(String[] args) throws Exception
   {
      try
      {
         parseLDArgs(args);
         connect();
         initializeLauncherDaemon();
      }
      catch (Exception e)
      {
         System.out.println("*Error*: while configuring Launcher Daemon " + e.getMessage()); //$NON-NLS-1$
         e.printStackTrace();
         throw e;
      }
      finally
      {
         if (m_csu != null) {
            try
            {
               disconnect();
            }
            catch (ConfigServiceException ce)
            {
           }  
         
           m_csu = null;
           m_dsAdmin = null;
           m_dsFS = null;
           m_fs = null;
           configServer = null;
         }
      }
   }
   
   /**
    * Same pair scheme as parseArgs, but with fewer than 6 tokens as the threshold and only -url,
    * -user and -domain required; -importFile and -eclipseWorkspace count as unknown flags and
    * exit.
    */
   private static void parseLDArgs(String[] args)
   {
      if (args.length < 6)
      {
         printLDUsage();
      }      

      for (int i = 0; i < args.length; ++i) 
      {
         if (args[i].startsWith("-")) //$NON-NLS-1$
         {
            if (args[i].equalsIgnoreCase("-url")) //$NON-NLS-1$
            {
               ++i;
               m_url = args[i];
            }
            else if (args[i].equalsIgnoreCase("-user")) //$NON-NLS-1$
            {
               ++i;
               m_user = args[i];
            }
            else if (args[i].equalsIgnoreCase("-password")) //$NON-NLS-1$
            {
               ++i;
               m_password = args[i];
            }
            else if (args[i].equalsIgnoreCase("-domain")) //$NON-NLS-1$
            {
               ++i;
               m_domain = args[i];
            }
            else 
            {
               printLDUsage();
            }
         }
         else
         {
            printLDUsage();
         }
      }
      
      if ((m_url == null) 
              || (m_user == null) 
              || (m_domain == null)
              ) 
      {
         printLDUsage();
      }
   }
   
   
   /**
    * Exits with status 1 after printing, like printUsage.
    */
   private static void printLDUsage() 
   {
      System.out.println("(-url <url>) (-user <user>) (-password <password>) (-domain <domain>)"); //$NON-NLS-1$
      System.out.println("The pairs can be in any order, but all must be used"); //$NON-NLS-1$
      System.out.println("Example:\n" //$NON-NLS-1$
              + "-url tcp://localhost:2506" //$NON-NLS-1$
              + " -user Administrator" //$NON-NLS-1$
              + " -password Administrator" //$NON-NLS-1$
              + " -domain Domain1" //$NON-NLS-1$
              + " "); //$NON-NLS-1$
      System.exit(1);
   }

   /**
    * Creates the daemon only when nothing is stored at AUTO_START_DAEMON_NAME and a domain manager
    * container was found, so repeated runs keep an existing daemon.
    */
   private static void initializeLauncherDaemon() throws Exception
   {
      findDomainManagerName();
      
      if (configServer.loadConfigElement(AUTO_START_DAEMON_NAME) == null
              && m_DMContainerConfigID != null)
      {
         createAutoLaunchDaemon();
      }
   }

   /**
    * Builds an MF_ACTIVATION_DAEMON bean (config version "107") with its class name, archive and
    * an empty CONTAINERS map. It links the bean into the domain manager's COMPONENTS under
    * "AutoLaunchDaemon" through a CONFIG_REF, and then returns the stored bean.
    */
   private static IConfigElement createAutoLaunchDaemon() throws Exception
   {
      IConfigElement daemon = null;
      
      try
      {
         daemon = configServer.createConfigBean(AUTO_START_DAEMON_NAME, "MF_ACTIVATION_DAEMON", "107", false);  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
         daemon.setAttribute("CLASSNAME", "com.bradetec.mf.framework.daemon.ActivationDaemon");   //$NON-NLS-1$  //$NON-NLS-2$
         daemon.setAttribute("ARCHIVE_NAME", DAEMON_ARCHIVE_VALUE);                  //$NON-NLS-1$
         daemon.createAttributeMap("CONTAINERS");                                    //$NON-NLS-1$
         
         // Any existing meta attributes are reused; otherwise a new map starts. In both cases
         // TYPE, CONFIG_VERSION and PRODUCT_VERSION are overwritten below.
         Map metaAttributes = configServer.getMetaAttributes(AUTO_START_DAEMON_NAME);
         if (metaAttributes == null)
         {
            metaAttributes = new HashMap();
         }
         metaAttributes.put("TYPE", "MF_ACTIVATION_DAEMON");          //$NON-NLS-1$  //$NON-NLS-2$
         metaAttributes.put("CONFIG_VERSION", "107");   //$NON-NLS-1$  //$NON-NLS-2$
         metaAttributes.put("PRODUCT_VERSION", "10.0");   //$NON-NLS-1$  //$NON-NLS-2$
         
         
         //Update the DM Container
         IConfigElement domainManager = configServer.loadConfigElement(m_DMContainerConfigID);
         // The entry added here is a map holding the daemon bean under CONFIG_REF, the same shape
         // getComponents reads back.
         IAttributeMap componentsMap = (IAttributeMap) domainManager.getAttribute("COMPONENTS");  //$NON-NLS-1$
         IAttributeMap daemonMap = componentsMap.createAttributeMap("AutoLaunchDaemon");   //$NON-NLS-1$
         daemonMap.setAttribute("CONFIG_REF", daemon);   //$NON-NLS-1$
         componentsMap.setAttribute("AutoLaunchDaemon", daemonMap); //$NON-NLS-1$
         // The daemon bean is stored before the container that refers to it, so the reference
         // resolves to its storage name; the meta attributes are written last.
         configServer.storeConfigElement(daemon);
         configServer.storeConfigElement(domainManager);
         
         //Store meta attributes
         configServer.setMetaAttributes(AUTO_START_DAEMON_NAME, metaAttributes);
         
         debug (AUTO_START_DAEMON_NAME);
         
         return daemon;
      }
      catch (Exception e)
      {
         System.out.println("Error: while creating Auto Launch Daemon due to "+e.getMessage()); //$NON-NLS-1$
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * With a connected MBean server, it asks the directory service agent for its container state
    * and turns that container's storage name into a logical name. For domain "Domain1" the object
    * name is "Domain1.DIRECTORY SERVICE:ID=AGENT". Without one, it scans the stored container
    * configs instead.
    */
   private static void findDomainManagerName() throws MalformedObjectNameException, ConfigServiceException, ReflectionException, InstanceNotFoundException, MBeanException
   {
      IRemoteMBeanServer mBeanServer = m_csu.getMBeanServer();
      if ((mBeanServer != null) && mBeanServer.isConnected()) {
          ObjectName id = new ObjectName(
                  m_csu.getDomain() + "." + "DIRECTORY SERVICE" + ":ID=" + "AGENT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

          IContainerState state = (IContainerState)m_csu.getMBeanServer().invoke(id, "getContainerState", new Object[] {}, new String[] {}); //$NON-NLS-1$
          m_DMContainerConfigID = configServer.storageToLogical(state.getRuntimeIdentity().getConfigIdentity().getName());
      } else {
          // A container qualifies when it has exactly one MF_DIRECTORY_SERVICE component. For
          // containers A (one DS), B (none), C (one DS), the id is A after A and after B, then
          // null after C, and the loop stops.
          Set containers = listAllOfType("MF_CONTAINER"); //$NON-NLS-1$
          if (containers != null) {
              Iterator containersIT = containers.iterator();
              String domainManagerID = null;
              boolean multipleContainers = false;
              while (containersIT.hasNext() && !multipleContainers) {
                    String containerName = (String)containersIT.next();
                    IConfigElement dsComponents[] = getComponents(containerName, "MF_DIRECTORY_SERVICE"); //$NON-NLS-1$
                    if ((dsComponents!=null) && (dsComponents.length == 1)) {
                        if (domainManagerID == null)
                            domainManagerID = containerName;
                        else
                            multipleContainers = true;
                    }
                    // a second container exposing a DS ends the search
                    m_DMContainerConfigID = multipleContainers ? null : domainManagerID;
              }
          }
        }
   }
   
   /**
    * Queries every config element of the given type; the caller casts each member of the returned
    * set to String.
    */
   private static Set listAllOfType(String type) throws ConfigServiceException
   {
      Query typeQuery = new Query();
      typeQuery.setFrom(new FromElementType(type));
      return configServer.listConfigElements(typeQuery);
   }


  /**
   * Loads the named container and throws if it does not exist. Every COMPONENTS entry is a map
   * whose CONFIG_REF bean gives the component type. Matching beans are loaded in full by name, and
   * a container without matches yields an empty array.
   */
  private static IConfigElement[] getComponents(String containerName, String componentType)
      throws ConfigServiceException
  {
      ArrayList result = new ArrayList();
      
      IConfigElement container = configServer.loadConfigElement(containerName);
      if (container == null) {
          throw new ConfigServiceException("getComponents failed: container " //$NON-NLS-1$
                  + containerName + " does not exist"); //$NON-NLS-1$
      }

      // iterate over all the components of the container
      IAttributeMap components = (IAttributeMap)container.getAttribute("COMPONENTS"); //$NON-NLS-1$
      Collection compCollection = components.values();
      Iterator compIterator = compCollection.iterator();
      while (compIterator.hasNext()) {
          // check if the inner component type matches what we want
          Object x = compIterator.next();
          IAttributeMap componentMap = (IAttributeMap) x;
          IConfigBean component = (IConfigBean)componentMap.getAttribute("CONFIG_REF"); //$NON-NLS-1$
          if (component.getConfigType().getName().equals(componentType))
          {
              IConfigElement configEl = configServer.loadConfigElement(component.getName());
              result.add(configEl);
          }
      }
      
      // The list becomes an array sized exactly to the number of matches, which
      // findDomainManagerName tests against 1.
      IConfigElement resultArray[] = new IConfigElement[result.size()];
      result.toArray(resultArray);
      return resultArray;
  }

}
