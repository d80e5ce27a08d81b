/*
 * Writes one directory branch of a directory admin service as an XML string, using a single
 * XMLStringWriter. Call setDirectoryService before init; init then writes the processing
 * instruction and a Domain element whose only direct child is the branch. If no service is set,
 * init writes nothing. createDirectoryElement opens each Directory element, traverseBranch fills
 * it, and traverseAddEndElementAndResetTab closes it. These methods call one another recursively
 * for subdirectories. Element entries are passed to ElementBuilder, which writes to the same
 * writer, so output appears in traversal order.
 */
package com.bradetec.mf.common.xml;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;

import java.util.HashMap;

/**
 * This class builds up xml document from MF::Directory service 
 */

public class DirectoryBuilder {

	/**
	 * Shared with every ElementBuilder created in traverseBranch, so all markup goes into one
	 * document in call order.
	 */
	XMLStringWriter	m_xmlWriter = null;
    String					m_dirName = null;
    /**
     * traverseBranch also casts this to IDirectoryCacheService, so the service passed in must
     * implement that interface as well.
     */
    IDirectoryAdminService	m_dirService = null;
    
	public DirectoryBuilder (String domainName) {
        m_dirName = domainName;
        m_xmlWriter = new XMLStringWriter();
	}

    public void setDirectoryService (IDirectoryAdminService dirService) {
        m_dirService = dirService;
    }
    
	public String getXMLString(){
        return m_xmlWriter.getXMLString().toString();
	}

    /**
     * With no service set this returns before writing anything, so getXMLString then returns only
     * what a fresh writer holds.
     */
    public void init() throws DirectoryServiceException {
        if (m_dirService == null) return;
        
        m_xmlWriter.setProcInstruction("1.0", "UTF-8");
        
        createDomainElement ();
    }

    private void traverseBranch (IIdentity [] list) throws DirectoryServiceException {
        HashMap alreadyExportedTable = new HashMap();
        for (int i = 0; i < list.length; ++i) {
            String entityName = list[i].getName();
            // test the element before we create it to prevent duplicate elements in xml file
            if (alreadyExportedTable.get(entityName) != null) continue;

            // The table is local to this call, so it only stops repeats among siblings of one
            // listing. It is keyed by the names of elements actually written below, so a later
            // identity whose name was already exported is skipped.
            if (list[i] instanceof IElementIdentity) {
                // Every element returned is rendered by its own ElementBuilder, except those whose
                // name ends with "_MFRefreshTime", which are neither written nor recorded.
                IDirElement []  elements = ((IDirectoryCacheService)m_dirService).getElements (entityName, false);
                for (int j = 0; j < elements.length; ++j) {
                    entityName = elements[j].getIdentity().getName();
                    if (!entityName.endsWith ("_MFRefreshTime")) {
                        alreadyExportedTable.put (entityName, Boolean.TRUE);
                        ElementBuilder builder = new ElementBuilder (elements[j], m_xmlWriter);
                        builder.setDirectoryService (m_dirService);
                        builder.init ();
                    }
                }
            }
            else if (list[i] instanceof IDirIdentity && !isSystemFolder(list[i].getName())) {
                // Same sequence as processDirBranch: set the tab counter, open the Directory tag,
                // list the children, then recurse and close.
                m_xmlWriter.setTabCounter();
                createDirectoryElement (list[i].getName());
                IIdentity [] subList = m_dirService.listAll(list[i].getName());
                // we recursively go down through the hierarchy and build all the branch
                traverseAddEndElementAndResetTab(subList);
            }
            
        }       
    }

    
    private void createDirectoryElement (String dirName) {
        HashMap attrPair = new HashMap();
        attrPair.put ("name", dirName);
        m_xmlWriter.startElement ("Directory", attrPair, false);
    }
    
    /**
     * The Domain name comes from the service, not from m_dirName. The whole branch is nested
     * before the closing Domain tag.
     */
    private void createDomainElement () throws DirectoryServiceException {
        
        HashMap attrPair = new HashMap();
        attrPair.put ("xmlns", "http://www.bradetec.com/mf");
        attrPair.put ("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        attrPair.put ("xsi:schemaLocation", "http://www.bradetec.com/mf MFConfigurationElements.xsd");
        attrPair.put ("name", m_dirService.getDomain());
        m_xmlWriter.startElement ("Domain", attrPair, false);
        
        processDirBranch (m_dirName);
        
        m_xmlWriter.endElement ("Domain");
    }
    
    private void processDirBranch(String dirName) throws DirectoryServiceException {
        m_xmlWriter.setTabCounter();
        // create a Directory Element
        createDirectoryElement (dirName);

        IIdentity [] listBranch = m_dirService.listAll(dirName);

        // recursively go down through the hierarchy and build all the branch
        // adding </Directory> and reset Tab counter when specific branch is complete
        traverseAddEndElementAndResetTab(listBranch);
    }

    
    private void traverseAddEndElementAndResetTab(IIdentity [] listBranch) 
            throws DirectoryServiceException {
        // An empty listing skips traversal, but the closing tag and tab reset still run, so each
        // opened Directory is closed and each setTabCounter is matched.
        if (listBranch.length > 0) traverseBranch(listBranch);
        m_xmlWriter.endElement ("Directory");
        m_xmlWriter.resetTabCounter();

    }
    
    private boolean isSystemFolder (String name) {
        boolean ret = false;
        // The match is exact, so only "/_MFSystem" itself is skipped. A variant such as a trailing
        // slash or different case is not excluded.
        if (name.compareTo ("/_MFSystem") == 0) 
            ret = true;
        return ret;
    }
    
}
