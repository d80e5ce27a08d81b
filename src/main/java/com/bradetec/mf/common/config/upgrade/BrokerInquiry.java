/*
 * Reads a container's configuration from a directory service and writes a short key=value report
 * about the message broker it hosts. The directory service is opened either from a local ds.xml
 * file or through a connection URL with credentials. main parses the flags into static fields,
 * then createDirectoryService sets m_dsService and m_dsFileSystem, which every later lookup needs;
 * with both a ds.xml and a source install, checkDSStorage also records how directory storage maps
 * between installs. main then scans the container's components for a broker, reads its cluster and
 * database settings, and writes HAS_BROKER, BROKER_IN_CLUSTER, EXTERNAL_DB and optional storage
 * lines, or an ERROR line if anything fails.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Iterator;

/**
 * All state lives in static fields shared by main and the helpers, and nothing resets them, so the
 * class is built for one run through main.
 */
public class BrokerInquiry {

    /**
     * Taken from the first positional argument and used as the element path of the container in
     * the directory file system.
     */
    private static String m_containerName = null;
    private static String m_connectURL = null;
    private static String m_connectUsername = null;
    private static String m_connectPassword = null;
    private static String m_dsXml = null;
    private static String m_domain = null;
    private static String m_mnode = null;
    private static String m_sourceInstall = null;
    private static String m_destDir = null;

    //directory service connection
    private static DirectoryService m_dsService = null;
    private static IDirectoryFileSystemService m_dsFileSystem = null;
    
    //output file
    private static String m_outFile = "." + System.getProperty("file.separator") + "BrokerInquiry.txt";
    /**
     * Opened only when the report is written or by the error handler, which reuses it if it is
     * already open.
     */
    private static FileOutputStream m_outStream = null;

    //directory service location - if the install dir changed paths
    private static String m_sourceDSStorage = null;
    private static String m_destDSStorage = null;
    
    /**
     * True only when the DebugAll.debug system property is exactly "true".
     */
    private static boolean DEBUG = System.getProperty("DebugAll.debug", "false").equals("true");
    
    /**
     * Arguments:  << containerName >> -url << url >> -username << username >> -password << password >>
     * -dsxml << dsXmlFile >> -domain << domain >> -file << outputFile >> -mnode << managementNode >>
     * -sourceinstall << sourceInstallDir >> -destdir << destDir >>
     * @param args
     */
    public static void main(String[] args) {
        // The first argument is always the container name, with no flag; the options after it may
        // come in any order, match case-insensitively and each consume the following argument, so
        // "-URL x" sets m_connectURL to "x". Unrecognised arguments are skipped.
        m_containerName = args[0];
        for (int i = 1; i < args.length; i++) {
            String curArg = args[i];
            if (curArg.toLowerCase().equals("-url")) {
                curArg = args[++i];
                m_connectURL = curArg;
            } else if (curArg.toLowerCase().equals("-username")) {
                curArg = args[++i];
                m_connectUsername = curArg;
            } else if (curArg.toLowerCase().equals("-password")) {
                curArg = args[++i];
                m_connectPassword = curArg;
            } else if (curArg.toLowerCase().equals("-dsxml")) {
                curArg = args[++i];
                m_dsXml = curArg;
            } else if (curArg.toLowerCase().equals("-domain")) {
                curArg = args[++i];
                m_domain = curArg;
            } else if (curArg.toLowerCase().equals("-file")) {
                curArg = args[++i];
                m_outFile = curArg;
            } else if (curArg.toLowerCase().equals("-mnode")) {
                curArg = args[++i];
                m_mnode = curArg;
            } else if (curArg.toLowerCase().equals("-sourceinstall")) {
                curArg = args[++i];
                m_sourceInstall = curArg;
            } else if (curArg.toLowerCase().equals("-destdir")) {
                curArg = args[++i];
                m_destDir = curArg;
            }
        }
        try {
            // Must run before any element lookup, since it sets m_dsFileSystem.
            createDirectoryService();

            //check for an mq broker in the container
            boolean hasBroker = false;
            // COMPONENTS is an attribute set keyed by component name, and each entry holds a
            // CONFIG_REF naming the component's configuration element.
            IAttributeSet componentReferences = (IAttributeSet) m_dsFileSystem.getFSElement(m_containerName, false).getAttributes().getAttribute("COMPONENTS");
            Iterator componentIter = componentReferences.getAttributes().keySet().iterator();
            IDirElement brokerElement = null;
            boolean brokerInCluster = false;
            boolean externalDatabase = false;
            // brokerElement is overwritten on each match, so if several components are brokers,
            // the last one the iteration reaches is reported.
            while (componentIter.hasNext()) {
                String component = (String)componentIter.next();
                Reference configRef = (Reference)((IAttributeSet)componentReferences.getAttribute(component)).getAttribute("CONFIG_REF");
                IDirElement dirElement = m_dsFileSystem.getFSElement(configRef.getElementName(), false);
                String elementType = dirElement.getIdentity().getType();
                if (elementType.equals("MQ_BROKER") || elementType.equals("MQ_BACKUPBROKER")) {
                    hasBroker = true;
                    brokerElement = dirElement;
                }
            }

            IAttributeSet brokerReferences = null;
            IAttributeSet databaseParameters = null;
            if (hasBroker) {
                //if this is a backup we need to get the references from the primary, otherwise look at the broker
                if (brokerElement.getIdentity().getType().equals("MQ_BACKUPBROKER")) {
                    // A backup broker reports the cluster and database settings of its primary. A
                    // missing primary reference throws, and the catch block below turns that into
                    // an ERROR line.
                    Reference primary = (Reference)((IAttributeSet)brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES")).getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
                    if (primary == null) {
                        throw new Exception("Backup broker " + brokerElement.getIdentity().getName() + " does not have a reference to a primary broker!");
                    }
                    IDirElement primaryBrokerElement = m_dsFileSystem.getFSElement(primary.getElementName(), false);
                    brokerReferences = (IAttributeSet)primaryBrokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");                    
                    databaseParameters = (IAttributeSet)primaryBrokerElement.getAttributes().getAttribute("BROKER_DATABASE_PARAMETERS");
                }
                else {
                    brokerReferences = (IAttributeSet)brokerElement.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
                    databaseParameters = (IAttributeSet)brokerElement.getAttributes().getAttribute("BROKER_DATABASE_PARAMETERS");
                }
            
                //check for the broker cluster and external database
                Reference clusterRef = (Reference)brokerReferences.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
                String storeType = (String)databaseParameters.getAttribute("DATABASE_STORE_TYPE");
                // Only the exact value "External" counts; a missing store type gives false.
                externalDatabase = storeType != null && storeType.equals("External");
                brokerInCluster = clusterRef != null;
            }

            //write out the collected info
            try {
                // If the output file cannot be created, the program exits with status 0 and writes
                // nothing.
                m_outStream = new FileOutputStream(m_outFile);
            } catch (FileNotFoundException fe) {
                System.exit(0);
            }
            m_outStream.write(new String("HAS_BROKER=").getBytes());
            if (hasBroker) {
                // HAS_BROKER carries the broker element's name rather than "true"; for example
                // "/MyBroker/_Default" becomes "/MyBroker". indexOf cuts at the first "/_Default",
                // so an earlier occurrence in the name would shorten it further.
                String containerName = brokerElement.getIdentity().getName();
                //strip the /_Default suffix from the broker name
                if (containerName.endsWith("/_Default")) {
                    containerName = containerName.substring(0, containerName.indexOf("/_Default"));
                }
                m_outStream.write(containerName.getBytes());
            }
            else {
                // With no broker, the line reads HAS_BROKER=false.
                m_outStream.write(new Boolean(hasBroker).toString().getBytes());
            }
            m_outStream.write(System.getProperty("line.separator").getBytes());
            m_outStream.write(new String("BROKER_IN_CLUSTER=").getBytes());
            m_outStream.write(new Boolean(brokerInCluster).toString().getBytes());
            m_outStream.write(System.getProperty("line.separator").getBytes());
            m_outStream.write(new String("EXTERNAL_DB=").getBytes());
            m_outStream.write(new Boolean(externalDatabase).toString().getBytes());
            m_outStream.write(System.getProperty("line.separator").getBytes());
            // The storage lines are present only when checkDSStorage found a mapping.
            if (m_sourceDSStorage != null) {
                m_outStream.write(new String("SOURCE_DS_DIRECTORY=" + m_sourceDSStorage).getBytes());
                m_outStream.write(System.getProperty("line.separator").getBytes());
                m_outStream.write(new String("DESTINATION_DS_DIRECTORY=" + m_destDSStorage).getBytes());
                m_outStream.write(System.getProperty("line.separator").getBytes());
            }
            m_outStream.close();
            m_dsService.closeDS();
        } 
        catch (Exception ex) {
            try { 
                // If the report stream was already open, any lines written so far stay in the file
                // ahead of the ERROR line. The line reads "ERROR <message> class <exception
                // class>", and a failure while writing it is swallowed.
                ex.printStackTrace();
                //write out the error
                if (m_outStream == null) {
                    m_outStream = new FileOutputStream(m_outFile);
                }
                m_outStream.write(new String("ERROR ").getBytes());
                if (ex.getMessage() != null) {
                    m_outStream.write(ex.getMessage().getBytes());
                }
                m_outStream.write(new String(" " + ex.getClass().toString()).getBytes());
                m_outStream.close();
                if (m_dsService != null) {
                    m_dsService.closeDS();
                }
            }
            catch (Exception ex2) {};
        }
    }
    
    static void createDirectoryService() throws Exception {
		// With -dsxml, the connection flags are ignored. Without it, the URL connection is used
		// and the storage check never runs.
		if (m_dsXml != null) {
			m_dsService = new DirectoryService(m_dsXml);
	        m_dsFileSystem = m_dsService.getFileSystemService();
	        if (m_sourceInstall != null) {
	            checkDSStorage();
	        }
		}
		else {
			m_dsService = new DirectoryService(m_connectURL, m_connectUsername, m_connectPassword, m_domain, m_mnode);
            m_dsFileSystem = m_dsService.getFileSystemService();
		}
    }
    
    /**
     * This method will check the ds.xml and determine if the ds has been moved.
     * If it has the source and destination paths will be recorded to the output file.
     * 
     * @throws Exception catch all.
     */
    static void checkDSStorage() throws Exception {
        String dsXmlStr = getXMLStringFromFile(m_dsXml);
        IDirElement dsElement = ElementFactory.importFromXML(dsXmlStr, null);
        IAttributeSet dsElementAttr = dsElement.getAttributes();
        String domainName = (String)dsElementAttr.getAttribute("DOMAIN_NAME");
        String dsLocation = (String)dsElementAttr.getAttribute("HOST_DIRECTORY");
        // Canonical paths make the prefix test compare resolved paths. -destdir must accompany
        // -sourceinstall, because new File(null) throws NullPointerException.
        String sourceInstall = new File(m_sourceInstall).getCanonicalPath();
        String destInstall = new File(m_destDir).getCanonicalPath();
        if (dsLocation != null) {
            File dsFile = new File(dsLocation);
            // For example, with source "/opt/old", destination "/opt/new" and HOST_DIRECTORY
            // "/opt/old/data/ds", the source is "/opt/old/data/ds" and the destination is
            // "/opt/new/data/ds". An absolute location outside the source install leaves both
            // fields null.
            if (!dsFile.isAbsolute() || dsFile.getCanonicalPath().startsWith(sourceInstall)) {
                //this intentionally records the full canonical path from the m_dsXml
                m_sourceDSStorage = dsFile.getCanonicalPath();
                //this is the mapped path on the new destination dir
                m_destDSStorage = destInstall + m_sourceDSStorage.substring(sourceInstall.length());
            }
        }
        else {
            // Without HOST_DIRECTORY, the whole source install directory maps to the whole
            // destination directory.
            m_sourceDSStorage = sourceInstall;
            m_destDSStorage = destInstall;
        }
    }
    
    /**
     * This method reads the specified file and returns a string representing the file.
     */
    private static String getXMLStringFromFile(String fileName) throws Exception {
        // Sizes the buffer from available() and decodes the bytes with the platform default
        // charset.
        FileInputStream inFile = new FileInputStream(fileName);
        byte[] bytes = new byte[inFile.available()];
        inFile.read(bytes);
        inFile.close();
        return new String(bytes);
    }

}
