/*
 * Upgrades a 7.5 domain's stored configuration to release 103 through the directory services held
 * by the UpgradeEnv. upgrade stores the environment and then runs five steps in a fixed order: it
 * removes the renamed primary and backup files from the working directory, deletes the old
 * validators and their trigger jar blobs, creates or updates the /domain/domain element, makes
 * sure each hierarchical type element exists, and copies non-installed service type files from the
 * 7.0 and 7.5 folders into one shared folder. Each step reads dsAdmin or dsFileSystem from
 * m_upgradeEnv, so none can run before upgrade sets it. An exception from any step stops the later
 * steps and propagates to the caller.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.util.HashMap;

public class DomainManager75 implements IVersionedDomainManagerUpgrade, IMigrationProcess
{

    /**
     * Set only by upgrade. The helper methods, including the package-visible copyServiceTypes,
     * dereference it and would throw NullPointerException if called first.
     */
    UpgradeEnv m_upgradeEnv;

    /**
     * Destination folder for copied service type files. copyServiceTypes creates it and each of
     * its parents before any copy is made.
     */
    static String SERVICE_TYPE_FOLDER = "/System/SonicESB/properties/servicetypes";
    
    // expected service type files that are installed under /System/SonicESB/properties/servicetypes
    static String[] INSTALL_SERVICE_TYPE_FILES = { 
        "AsynchServiceType",
        "BPELServiceType",
        "BPEType",        
        "CBRType",
        "DatabaseServiceType",
        "DropService",              
        "PickupService",   
        "PrototypeService",
        "SOAPUnwrapComponentType",
        "SplitJoinForEach",
        "SplitJoinParallel",
        "SplitterService",
        "TerminateStepServiceType",              
        "VerificationServiceType",
        "WMQJMSListener",
        "WMQJMSSender",
        "WSInvocationComponentType",
        "XFORMType",              
        "XMLServiceType"
        };     
    
    public static final String HIERARCHICAL_TYPES_PATH = "/mx/hierarchicalTypes/";
    
    /** hierarchical type paths for release version 103 */
    private static String HIERARCHICAL_DIRECTORY_76="/mx/hierarchicalTypes//103";
    /**
     * Each of these paths gets a HIERARCHICAL_TYPE element of version 103 under
     * HIERARCHICAL_DIRECTORY_76 when it is missing.
     */
    private static String[] HIERARCHICAL_TYPES_76 =
                                {
                                    "/mx/hierarchicalTypes/103/MQ_BROKER",
                                    "/mx/hierarchicalTypes/103/MQ_BACKUPBROKER", 
                                    "/mx/hierarchicalTypes/103/MF_DIRECTORY_SERVICE",
                                    "/mx/hierarchicalTypes/103/MF_BACKUP_DIRECTORY_SERVICE", 
                                    "/mx/hierarchicalTypes/103/MF_AUTHENTICATION_DOMAIN", 
                                    "/mx/hierarchicalTypes/103/MQ_AUTHORIZATION_POLICY",
                                    "/mx/hierarchicalTypes/103/MQ_CLUSTER",
                                    "/mx/hierarchicalTypes/103/MQ_WS_PROTOCOL"
                                };

                            
    
	/**
	 * Nothing has to happen before the connection is made, so the body is empty.
	 */
	public void preConnectUpgrade(UpgradeEnv upgradeEnv) throws Exception {
	}

	public String upgrade(UpgradeEnv env) throws Exception 
    {
		// this upgrade takes a 7.5 domain and updates it

		m_upgradeEnv = env;        
        

        // The steps run in sequence. If one throws, the later ones are skipped and the domain is
        // left partly upgraded.
        deleteFTFiles();
        fixMFLibrary();        
        createDomainElement();
        initHierarchicalTypes();
        copyServiceTypes();
        
        return null;
	}    
	
	public String getUpgradedReleaseVersion()
    {
		// Matches the version string given to the MF_DOMAIN and HIERARCHICAL_TYPE elements this
		// class creates.
		return "103";
	}  
    
    /**
     * removes the 7.5 MQ and 3.1 MF validators and the trigger jars
     * stored for them
     */
    private void fixMFLibrary() throws DirectoryServiceException, ReadOnlyException 
    {
        // Both validator elements are deleted by fixed path through the admin service.
        String path = "/_MFLibrary/validators/MQ_100_7.5";                
        m_upgradeEnv.dsAdmin.deleteElement(path, null);

        path = "/_MFLibrary/validators/MF_100_3.1";                
        m_upgradeEnv.dsAdmin.deleteElement(path, null);
        
        // remove the FSBlob made from this validator's jar
        path = "/System/DS/Validators/MQ/7.5/MQtriggers.jar"; 
        // If the jar's file-system element is not found, its removal is skipped and the method
        // moves on to the next jar.
        IDirElement el = m_upgradeEnv.dsFileSystem.getFSElement(path, true);
        if (el != null)
        {
            // The blob is detached, using the element's delta from doneUpdate, before the
            // file-system element itself is deleted.
            m_upgradeEnv.dsFileSystem.detachFSBlob( (IDeltaDirElement)el.doneUpdate());
            m_upgradeEnv.dsFileSystem.deleteFSElement(path);
        }   

        path = "/System/DS/Validators/MF/7.5/MFtriggers.jar"; 
        el = m_upgradeEnv.dsFileSystem.getFSElement(path, true);
        if (el != null)
        {
            m_upgradeEnv.dsFileSystem.detachFSBlob( (IDeltaDirElement)el.doneUpdate());
            m_upgradeEnv.dsFileSystem.deleteFSElement(path);
        }   
    }
    
    /**
     * deletes the FT files from the working dir so they don't persist
     */
    private void deleteFTFiles() 
    {
        // If the property is absent, wDir is null and new File(wDir) throws NullPointerException.
        String wDir = (String)m_upgradeEnv.getProp("ds.working.dir");
        
        int fileCount = 0;
        
        // Builds the path by hand. For example, a working dir of /opt/ds and domain Domain1 give
        // /opt/ds/Domain1/primary.
        String defaultFileSeparator = System.getProperty("file.separator");
        
        File wDirFile = new File(wDir);
    
        // <working-dir>
        //   +-<domain>
        //       +- primary -- renamed primary file
        //       +- backup -- renamd backup file

        // delete the renamed primary file
        File f = new File( wDirFile + defaultFileSeparator 
                            + m_upgradeEnv.dsAdmin.getDomain() + defaultFileSeparator 
                            + "primary" );
        
        if (m_upgradeEnv.isDEBUG())
        {
            System.out.println("DomainManager75.deleteFTFiles primary file == " + f.toString());
        }            
                
        if ( f.exists() )
        {
            if (m_upgradeEnv.isDEBUG())
            {
                System.out.println("DomainManager75.deleteFTFiles primary exists");
            }                    
            // A failed delete is reported only in debug mode, and the method still goes on to the
            // backup file.
            if ( !f.delete() )
            {
                if (m_upgradeEnv.isDEBUG())
                {
                    System.out.println("DomainManager75.deleteFTFiles primary file was not deleted");
                }                                    
            }            
        }
        
        // delete the renamed backup file
        f = new File( wDirFile + defaultFileSeparator 
                       + m_upgradeEnv.dsAdmin.getDomain() + defaultFileSeparator 
                       + "backup" );
        
        // The result of deleting the backup file is ignored, with no debug output.
        if ( f.exists() )
        {
            f.delete();        
        }
    }  

    /**
     * creates or updates the domain element
     */
    private void createDomainElement() throws DirectoryServiceException, ConfigException 
    {
        String path = "/domain";       

        // The exception from createDirectory is swallowed, for instance when /domain already
        // exists, and the element lookup below still runs.
        try 
        {
            m_upgradeEnv.dsAdmin.createDirectory(path);
        } 
        catch (DirectoryServiceException e) 
        {
        }

        path = "/domain" + "/"
               + "domain";

        IDirElement el = m_upgradeEnv.dsAdmin.getElement(path, true);

        // If no domain element exists yet, a fresh MF_DOMAIN element of version 103 is built and
        // filled in below.
        if (el == null)
        {
            el = ElementFactory.createElement(path, "MF_DOMAIN",
                                              "103");
        }

        IAttributeSet attrSet = el.getAttributes();
        Object manAuditCfgPath = attrSet.getAttribute("DEFAULT_MANAGEMENT_AUDIT_CONFIG");
            
        // A default audit config path is written only when none is set, so an existing value is
        // kept.
        if(manAuditCfgPath == null)
            attrSet.setStringAttribute("DEFAULT_MANAGEMENT_AUDIT_CONFIG", 
                                       "sonicfs:///" + "Security/DefaultAuditDestinations.xml");
        
        // drop an empty authentication domain reference
        Reference ds75authDomain = (Reference) attrSet.getAttribute("AUTHENTICATION_DOMAIN");
        // Only a reference whose element name is empty is removed. A reference to a named domain
        // stays as it is.
        if (ds75authDomain != null && ds75authDomain.getElementName().length() == 0)
        { 
            attrSet.deleteAttribute("AUTHENTICATION_DOMAIN");
        }

        
        // The same setElement call stores both a newly created element and an updated existing
        // one.
        m_upgradeEnv.dsAdmin.setElement(el.doneUpdate(), null);        
    }    

    
   /** 
     * copies Services Types to new System Folder
     * except for ones that are installed.
     */
    void copyServiceTypes() throws DirectoryServiceException 
    {
        // A listing that throws, for example because the source folder is absent, leaves its array
        // null, and that source is then skipped.
        HashMap[] filesMaps75 = null;
        HashMap[] filesMaps70 = null;       
        
        try
        {
            filesMaps75 = m_upgradeEnv.dsFileSystem.listFSAll("/System/SonicESB/7.5/properties/servicetypes");
        }
        catch (DirectoryServiceException e)
        {                   
        }

        try
        {
            filesMaps70 = m_upgradeEnv.dsFileSystem.listFSAll("/System/SonicESB/7.0/properties/servicetypes");
        }
        catch (DirectoryServiceException e)
        {           
        }
        
        // The destination folders are created parent first, and only when at least one source
        // folder lists any files.
        if ((filesMaps75 != null && filesMaps75.length > 0) ||
            (filesMaps70 != null && filesMaps70.length > 0))
        {
             m_upgradeEnv.dsFileSystem.createFolder("/System", true);   
             m_upgradeEnv.dsFileSystem.createFolder("/System/SonicESB", true);   
             m_upgradeEnv.dsFileSystem.createFolder("/System/SonicESB/properties", true);   
             m_upgradeEnv.dsFileSystem.createFolder("/System/SonicESB/properties/servicetypes", true);               
        }                
        
        // The 7.5 files are copied before the 7.0 files. The helper skips any name already present
        // at the destination, so a file found in both folders keeps its 7.5 copy.
        if (filesMaps75 != null)
        {
            copyServiceTypesHelper(filesMaps75);
        }
        
        if (filesMaps70 != null)
        {
            copyServiceTypesHelper(filesMaps70);
        }
    }

    
    void copyServiceTypesHelper(HashMap[] filesMaps) throws DirectoryServiceException
    {
        for (int i = 0; i < filesMaps.length; i++)
        { 
            boolean isInstallFile = false;
            
            // The identity name is the full path of the listed file, and it is used later as the
            // clone source.
            String objName = ((IElementIdentity)filesMaps[i].get("_ELEMENT_IDENTITY")).getName();
            
            // example objName = "/x/y/x/abc.xml"
            String baseFileName = objName.substring(objName.lastIndexOf('/') + 1);
            // For example, "/x/y/MyType.xml" gives baseFileName "MyType.xml" and base "MyType". A
            // name with no dot makes lastIndexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            String base = baseFileName.substring(0, baseFileName.lastIndexOf("."));
            
            if (m_upgradeEnv.isDEBUG())
            {
                System.out.println("ConfigUpgrade.copyServiceTypesHelper examines base " + base);        
            }

            // A file counts as installed if its base name matches an entry exactly or with "24x24"
            // appended, so both "CBRType" and "CBRType24x24" are left uncopied.
            for (int j = 0; j < INSTALL_SERVICE_TYPE_FILES.length; j++)
            {
                // the 24x24 variants of installed files count as installed too
                if (base.equals(INSTALL_SERVICE_TYPE_FILES[j]) ||
                    base.equals(INSTALL_SERVICE_TYPE_FILES[j] + "24x24"))
                {
                    if (m_upgradeEnv.isDEBUG())
                    {
                        System.out.println("ConfigUpgrade.copyServiceTypesHelper: It is an install file");        
                    }                          
                    
                    isInstallFile = true;
                    break;
                }
            }
           
            if (!isInstallFile)
            {
                // The copy keeps the original file name and extension under SERVICE_TYPE_FOLDER.
                String newObjName = SERVICE_TYPE_FOLDER + '/' + baseFileName;
                IDirElement el = m_upgradeEnv.dsFileSystem.getFSElement(newObjName, false);
                // A file already at the destination is never overwritten, which makes a repeated
                // run leave earlier copies unchanged.
                if (el == null)
                {
                    m_upgradeEnv.dsFileSystem.cloneFSBlob(objName, newObjName);
                    HashMap hmMetaAttributes = m_upgradeEnv.dsFileSystem.getMetaAttributes(newObjName);
                    if (null == hmMetaAttributes)
                    {
                        hmMetaAttributes = new HashMap();
                    }
                    
                    // Any TOOL_ATTRIBUTES value carried over in the cloned meta attributes is
                    // replaced with TYPE=MF_FILE.
                    hmMetaAttributes.put("TOOL_ATTRIBUTES", 
                                         "TYPE" +"="+ "MF_FILE");
                    
                    m_upgradeEnv.dsFileSystem.setMetaAttributes(newObjName, hmMetaAttributes);

                    if (m_upgradeEnv.isDEBUG())
                    {
                        System.out.println("ConfigUpgrade.copyServiceTypesHelper: It is not an install file, so copying " + objName + " to " + newObjName);        
                    }                          
      
                }
                else if (m_upgradeEnv.isDEBUG())
                {
                    System.out.println("ConfigUpgrade.copyServiceTypesHelper: It is not an install file, bu not copying because it has already been copied " + newObjName);        
                } 
                
            }                        
        }
    }    
    
    private void initHierarchicalTypes() throws DirectoryServiceException
    {    
        try
        {
            // The failure is ignored, so an existing directory does not stop the element checks
            // below.
            m_upgradeEnv.dsAdmin.createDirectory(HIERARCHICAL_DIRECTORY_76);
        }
        catch (DirectoryServiceException dse) 
        {
            // directory might already exists
        }

        for (int i = 0; i < HIERARCHICAL_TYPES_76.length; i++)
        {
            IDirElement htElement = m_upgradeEnv.dsAdmin.getElement(HIERARCHICAL_TYPES_76[i], false);
            
            // Only missing type elements are created. Existing ones are not modified, so calling
            // this again adds nothing.
            if (htElement == null)
            {
                htElement = ElementFactory.createElement(HIERARCHICAL_TYPES_76[i], 
                                                            "HIERARCHICAL_TYPE",
                                                            "103");

                m_upgradeEnv.dsAdmin.setElement(htElement, null);    
            }
        }         
    }
}
