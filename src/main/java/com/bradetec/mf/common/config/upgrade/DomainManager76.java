/*
 * Upgrades a domain's directory-service configuration to release "104" in three steps that upgrade
 * runs in order. It removes the old validator library elements and trigger jars, adds a _default
 * logical folder to the schema view, and creates any missing hierarchical type elements. Every
 * helper reaches the directory service through m_upgradeEnv, which upgrade stores first;
 * preConnectUpgrade does nothing.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

public class DomainManager76 implements IVersionedDomainManagerUpgrade  {

    /**
     * Set by upgrade and read by all three helpers; it is null until upgrade runs, so the helpers
     * must not be called before it.
     */
    UpgradeEnv  m_upgradeEnv = null;

    public String getUpgradedReleaseVersion()
    {
        return "104";
    }
    public void preConnectUpgrade(UpgradeEnv env) throws Exception {
        // nothing to do , no need to preprocess any element.
    }
    
    public String upgrade(UpgradeEnv env) throws Exception {
        m_upgradeEnv  = env;
        
        fixMFLibrary();
        addDomainElLogical();
        initHierarchicalTypes();
        
        return null;   // null means success
    }
    
    private void fixMFLibrary() throws DirectoryServiceException, ReadOnlyException {
        // Delete the old MF / MQ validator trigger functions and their jars if they exist.
        m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/validators/MQ_100_7.6", null);
        m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/validators/MF_100_3.1", null);

        // Each jar is handled only if its file-system element exists: the blob is detached through
        // the delta returned by doneUpdate, then the element itself is deleted by path.
        IDirElement fsElement = m_upgradeEnv.dsFileSystem.getFSElement("/System/DS/Validators/MQ/7.6/MQtriggers.jar", true);
        if (fsElement != null)
        {
            m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)fsElement.doneUpdate());
            m_upgradeEnv.dsFileSystem.deleteFSElement("/System/DS/Validators/MQ/7.6/MQtriggers.jar");
        }
        IDirElement mfFsElement = m_upgradeEnv.dsFileSystem.getFSElement("/System/DS/Validators/MF/7.6/MFtriggers.jar", true);
        if (mfFsElement != null)
        {
           m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)mfFsElement.doneUpdate());
           m_upgradeEnv.dsFileSystem.deleteFSElement("/System/DS/Validators/MF/7.6/MFtriggers.jar");
        }

    }

    // Adds the schemaless _Default logical folder linked to /domain/domain to the schema view,
    // then reconnects to the directory service.
    private void addDomainElLogical() throws Exception {
    	
    	if (m_upgradeEnv.isDEBUG())
    		System.out.println("DomainManager76.addDomainElLogical");

        IDirElement view = m_upgradeEnv.dsAdmin.getElement("/_MFSchema/view", true);
        IAttributeSet viewSet = view.getAttributes();
        IAttributeSet mxRootFolder = (IAttributeSet) viewSet.getAttribute("_MFRootFolder");
        
        // The folder is added only when _default is absent, so a second run neither rewrites the
        // view nor reconnects to the directory service.
        if (mxRootFolder.getAttribute("_default") == null) {
            IAttributeSet defaultLogicalFolder = mxRootFolder.createAttributeSet("_default");
            defaultLogicalFolder.setStringAttribute( "_MFLinkObject"   , "/domain/domain" );
            defaultLogicalFolder.setIntegerAttribute("_MFType"         , new Integer(1)  );
            defaultLogicalFolder.setStringAttribute( "ORIGINAL_NAME"   , "_Default"      );
        
            defaultLogicalFolder.createAttributeList("_MFAttributesValues")
                    .addStringItem("CONFIG_VERSION=104;TYPE=MF_DOMAIN;PRODUCT_VERSION=8.0");

            // doneUpdate yields the attribute changes made above on the element read from
            // /_MFSchema/view, and setElement stores them; without this the new folder exists only
            // in the in-memory copy.
            m_upgradeEnv.dsAdmin.setElement( view.doneUpdate(), null);
            
            if (m_upgradeEnv.isDEBUG())
        		System.out.println("DomainManager76.addDomainElLogical saved view element");

            m_upgradeEnv.dsService.closeDS();
            m_upgradeEnv.connectToNewPSEDirectoryService();
        }
        
    }
    
    private static String   HIERARCHICAL_DIRECTORY_80 = "/mx/hierarchicalTypes/104/";
    /**
     * Built at class load by prefixing each type name with the directory, for example
     * /mx/hierarchicalTypes/104/MQ_BROKER; the directory field must stay declared above this
     * array, or it would still be null here and give nullMQ_BROKER.
     */
    private static String[] HIERARCHICAL_TYPES_80 = {
        HIERARCHICAL_DIRECTORY_80+"MQ_BROKER",
        HIERARCHICAL_DIRECTORY_80+"MQ_BACKUPBROKER",
        HIERARCHICAL_DIRECTORY_80+"MF_DIRECTORY_SERVICE",
        HIERARCHICAL_DIRECTORY_80+"MF_BACKUP_DIRECTORY_SERVICE",
        HIERARCHICAL_DIRECTORY_80+"MF_AUTHENTICATION_DOMAIN",
        HIERARCHICAL_DIRECTORY_80+"MQ_AUTHORIZATION_POLICY",
        HIERARCHICAL_DIRECTORY_80+"MQ_CLUSTER",
        HIERARCHICAL_DIRECTORY_80+"MQ_WS_PROTOCOL"
    };
    
    private void initHierarchicalTypes() throws DirectoryServiceException {
        try {
            // Any DirectoryServiceException from creating the directory is swallowed, so the loop
            // runs whatever createDirectory reports.
            m_upgradeEnv.dsAdmin.createDirectory(HIERARCHICAL_DIRECTORY_80);
        } catch (DirectoryServiceException e) {
            // ignore
        }
            
        for (int i=0; i<HIERARCHICAL_TYPES_80.length; i++) {
            IDirElement el = m_upgradeEnv.dsAdmin.getElement(HIERARCHICAL_TYPES_80[i], false);
            // Only missing elements are created, as HIERARCHICAL_TYPE elements tagged with
            // getUpgradedReleaseVersion ("104"); existing ones are left as they are.
            if (el == null) {
                el = ElementFactory.createElement(HIERARCHICAL_TYPES_80[i],                     
                                                  "HIERARCHICAL_TYPE",
                                                  getUpgradedReleaseVersion());
                m_upgradeEnv.dsAdmin.setElement(el, null);
            }
        }
    }
    

}
