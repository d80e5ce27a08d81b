/*
 * Command-line tool that opens a directory service, finds a broker among a named container's
 * components, and writes a short key=value report to a text file. main parses the flags into
 * static fields, then calls createDirectoryService, which must run first because it sets
 * m_dsFileSystem. That call connects either from a local DS XML file or through a URL with
 * credentials. In XML mode with -sourceinstall, checkDSStorage also fills the source and
 * destination storage fields that main writes at the end. Any exception in the lookup replaces the
 * normal report with an ERROR line in the same file.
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

public class BrokerInquiry
{
    /**
     * Set by main from the command line; after the container name in args[0], each flag fills the
     * field it names from the argument that follows it.
     */
    private static String m_containerName;
    private static String m_connectURL;
    private static String m_connectUsername;
    private static String m_connectPassword;
    private static String m_dsXml;
    private static String m_domain;
    
    private static String m_mnode = null;

    private static String m_sourceInstall = null;
    private static String m_destDir = null;
    
    private static DirectoryService m_dsService;
    private static IDirectoryFileSystemService m_dsFileSystem;
    /**
     * Default report path in the working directory; -file overrides it.
     */
    private static String m_outFile = "." + System.getProperty("file.separator") + "BrokerInquiry.txt";
    private static FileOutputStream m_outStream = null;
    
    /**
     * Stays null unless checkDSStorage maps a storage path; while null, main leaves the DS
     * directory lines out of the report.
     */
    private static String m_sourceDSStorage = null;
    private static String m_destDSStorage = null;
    
    private static boolean DEBUG = System.getProperty("DebugAll.debug", "false").equals("true");
 
    public static void main(String[] args)
    {
        // The first argument is taken as the container name, so flag parsing starts at index 1.
        // Flags match without regard to case, each one takes the next argument through ++i, and
        // unrecognised arguments are skipped.
        m_containerName = args[0];
        
        for (int i=1; i < args.length; i++)
        {
            String current = args[i];
            
            if (current.toLowerCase().equals("-url"))
            {
                m_connectURL = args[++i];
            }
            else if (current.toLowerCase().equals("-username"))
            {
                m_connectUsername = args[++i];
            }
            else if (current.toLowerCase().equals("-password"))
            {
                m_connectPassword = args[++i];
            }
            else if (current.toLowerCase().equals("-dsxml"))
            {
                m_dsXml = args[++i];
            }
            else if (current.toLowerCase().equals("-domain"))
            {
                m_domain = args[++i];
            }
            else if (current.toLowerCase().equals("-file"))
            {
                m_outFile = args[++i];
            }
            else if (current.toLowerCase().equals("-mnode"))
            {
                m_mnode = args[++i];
            }
            else if (current.toLowerCase().equals("-sourceinstall"))
            {
                m_sourceInstall = args[++i];
            }
            else if (current.toLowerCase().equals("-destdir"))
            {
                m_destDir = args[++i];
            }
        }
        try
        {
            // Must come before the lookups below, since it sets m_dsFileSystem and, in XML mode,
            // the storage fields.
            createDirectoryService();
            
            // Get to local directory service
            // Find Components container
            IDirElement container = m_dsFileSystem.getFSElement(m_containerName,false);
            // COMPONENTS is an attribute set whose entries each carry a CONFIG_REF reference to
            // the component's own config element.
            IAttributeSet attrs = (IAttributeSet)container.getAttributes().getAttribute("COMPONENTS");
            
            IAttributeSet components = attrs;
            
            // Iterate through Components looking for a broker
            Iterator iter = components.getAttributes().keySet().iterator();
            IDirElement broker = null;
            boolean hasBroker = false;
            // If more than one component is a broker, the last one visited is the one reported,
            // because broker is overwritten on each match.
            while (iter.hasNext())
            {
                String key = (String)iter.next();
                
                IAttributeSet comp = (IAttributeSet)components.getAttribute(key);
                Reference ref = (Reference)comp.getAttribute("CONFIG_REF");
                String componentName = ref.getElementName();
                
                IDirElement componentElement = m_dsFileSystem.getFSElement(componentName,false);
                String eleType = componentElement.getIdentity().getType();
                if(eleType.equals("MQ_BROKER") || eleType.equals("MQ_BACKUPBROKER"))
                {
                    broker = componentElement;
                    hasBroker = true;
                }
            }
            
            boolean isBrokerInCluster = false;
            boolean isExternalDatabase = false;
            
            if(hasBroker)
            {
                IAttributeSet references = null;
                IAttributeSet dbParams = null;
                // For a backup broker, the cluster and database settings come from the primary
                // broker it references. A backup with no primary reference throws here, and the
                // catch block turns that into an ERROR report.
                if (broker.getIdentity().getType().equals("MQ_BACKUPBROKER"))
                {
                    IAttributeSet attSet = (IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
                    Reference ref = (Reference)attSet.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
                    if (ref != null)
                    {
                        IDirElement primaryBroker = m_dsFileSystem.getFSElement(ref.getElementName(), false);
                        references = (IAttributeSet)primaryBroker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
                        dbParams = (IAttributeSet)primaryBroker.getAttributes().getAttribute("BROKER_DATABASE_PARAMETERS");
                    }
                    else
                    {
                        throw new Exception("Backup broker " + broker.getIdentity().getName() 
                            + " does not have a reference to a primary broker!");
                    }
                }
                else
                {
                    references = (IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
                    dbParams = (IAttributeSet)broker.getAttributes().getAttribute("BROKER_DATABASE_PARAMETERS");
                }
                    
                // Cluster membership is judged only by whether this reference is present.
                Reference clusterRef = (Reference)references.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
                if(clusterRef != null)
                {
                    isBrokerInCluster = true;
                }
                String dbType = (String)dbParams.getAttribute("DATABASE_STORE_TYPE");
                // Only the exact value "External" sets the flag; a null or any other store type
                // leaves it false.
                if(dbType != null && dbType.equals("External"))
                {
                    isExternalDatabase = true;
                }
            }
            
            try
            {
                // If the report file cannot be opened, the process exits with status 0. Nothing is
                // written and the directory service is not closed.
                m_outStream = new FileOutputStream(m_outFile);
            } 
            catch (FileNotFoundException fe)
            {
                System.exit(0);
            }
            
            m_outStream.write(new String("HAS_BROKER=").getBytes());
            String brokerName = "false";
            if (hasBroker)
            {
                brokerName = broker.getIdentity().getName();
                // A trailing default child is cut off, so "/Brokers/B1/_Default" is reported as
                // "/Brokers/B1".
                if (brokerName.endsWith("/_Default"))
                    brokerName = brokerName.substring(0, brokerName.indexOf("/_Default"));
                m_outStream.write(brokerName.getBytes());
            }
            else
            {
                // With no broker found, this writes the text "false" after HAS_BROKER=.
                m_outStream.write(new Boolean(hasBroker).toString().getBytes());
            }
                
            m_outStream.write((String)System.getProperty("line.separator")
                .getBytes());
            
            m_outStream.write(new String("BROKER_IN_CLUSTER=").getBytes());
            m_outStream.write(new Boolean(isBrokerInCluster).toString().getBytes());
            
            m_outStream.write((String)System.getProperty("line.separator")
                .getBytes());
            
            m_outStream.write(new String("EXTERNAL_DB=").getBytes());
            m_outStream.write(new Boolean(isExternalDatabase).toString().getBytes());
            
            m_outStream.write((String)System.getProperty("line.separator")
            .getBytes());
            
            if (m_sourceDSStorage != null)
            {
                m_outStream.write(new String("SOURCE_DS_DIRECTORY=" + m_sourceDSStorage).getBytes());
                m_outStream.write((String)System.getProperty("line.separator")
            .getBytes());
                m_outStream.write(new String("DESTINATION_DS_DIRECTORY=" + m_destDSStorage).getBytes());
                m_outStream.write((String)System.getProperty("line.separator")
            .getBytes());
            }
            
            m_outStream.close();
            
            m_dsService.closeDS();

        }
        catch (Exception e)
        {
            try
            {
                e.printStackTrace();
                // The stream is reused if the failure came after it was opened, so partial report
                // lines may come before the ERROR line.
                if (m_outStream == null)
                    m_outStream = new FileOutputStream(m_outFile);
                
                // The line reads "ERROR <message> class <type>", because Class.toString() adds the
                // "class " prefix; the message is left out when it is null.
                m_outStream.write(new String("ERROR ").getBytes());
                if (e.getMessage() != null)
                    m_outStream.write(e.getMessage().getBytes());
                m_outStream.write(new String(" " + e.getClass().toString()).getBytes());
                m_outStream.close();
                
                // close the DS
                if (m_dsService != null)
                    m_dsService.closeDS();
            }
            catch (Exception e2)
            {
            }
        }
    }

    
    static void createDirectoryService()
    throws Exception 
    {
        // Two modes: a DS XML file opens a local service, otherwise the URL, username, password,
        // domain and node flags are used to connect.
        if (m_dsXml != null)
        {
            m_dsService = new DirectoryService(m_dsXml); 
            m_dsFileSystem = m_dsService.getFileSystemService();
            
            // also find out if the DS storage is under the install directory
            if (m_sourceInstall != null)
                checkDSStorage();
        }
        else
        {
            m_dsService  = new DirectoryService(m_connectURL, m_connectUsername, 
                                       m_connectPassword, m_domain, m_mnode);
            m_dsFileSystem  = m_dsService.getFileSystemService();
        }
    }
    
    /**
     * Reads HOST_DIRECTORY from the DS management element in the XML file and works out where that
     * storage sits under the source install and where it should go under the destination.
     */
    static void checkDSStorage()
        throws Exception 
    {
        // read DS management element from XML
        String dsManagementXML = getXMLStringFromFile(m_dsXml);
    
        // convert xml to DS management element
        IDirElement dsElem = ElementFactory.importFromXML( dsManagementXML, null );
        IAttributeSet attrs = dsElem.getAttributes();
            
        String domainName = (String) attrs.getAttribute( "DOMAIN_NAME" );
        String dsStorage = (String) attrs.getAttribute( "HOST_DIRECTORY" );
        
        // Both paths are canonicalised so the prefix test and the prefix cut below compare like
        // with like. -destdir must be given with -sourceinstall, because new File(null) throws
        // NullPointerException.
        String canonicalSource = (new File(m_sourceInstall)).getCanonicalPath();
        String canonicalDest = (new File(m_destDir)).getCanonicalPath();
        
        if (dsStorage != null)
        {
            // check if path is relative first
            File oFile = new File(dsStorage);

            // An absolute storage path is mapped only when it lies at or under the source install;
            // otherwise both storage fields stay null.
            if (oFile.isAbsolute())
            {
                // check if it at or beneath install
                if (oFile.getCanonicalPath().startsWith(canonicalSource))
                {
                    m_sourceDSStorage = oFile.getCanonicalPath();
                    // Example: with source /opt/old, destination /opt/new and storage /opt/old/ds,
                    // the destination becomes /opt/new plus "/ds", which is /opt/new/ds.
                    m_destDSStorage = canonicalDest + m_sourceDSStorage.substring(canonicalSource.length());
                }
            }
            else
            {
                // getCanonicalPath resolves a relative path against the working directory. The
                // substring then drops as many leading characters as canonicalSource has, so the
                // mapping lines up when the process runs from the source install.
                m_sourceDSStorage = oFile.getCanonicalPath();
                m_destDSStorage = canonicalDest + m_sourceDSStorage.substring(canonicalSource.length());
            }
        }
        else
        {
            // default to install
            m_sourceDSStorage = canonicalSource;
            m_destDSStorage = canonicalDest;
        }
    }
    
   private static String getXMLStringFromFile( String fileName )
        throws Exception
        {
            FileInputStream oFileInputStream = new FileInputStream( fileName );
            // The buffer is sized by available() and filled by a single read, and the String
            // constructor decodes the bytes with the platform default charset.
            byte[] data = new byte[oFileInputStream.available()];
            oFileInputStream.read( data );
            oFileInputStream.close();
            return( new String( data ) );
        }   
}
