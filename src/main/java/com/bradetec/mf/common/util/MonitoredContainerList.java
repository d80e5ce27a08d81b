/*
 * Stores and loads the list of monitored containers as one directory element under /workbench,
 * which holds an attribute list whose items each pair a container reference with an auto-launch
 * flag. The setter rebuilds that element from scratch, and the getter reads it back into
 * MonitoredContainer objects. Both first call createWorkbenchDir so the parent directory exists
 * before the element is touched. Setting the wb.upgrade system property turns the setter into a
 * call that only restamps the element's release version.
 */
package com.bradetec.mf.common.util;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.ArrayList;

public class MonitoredContainerList {

    /**
     * first we have to create the /workbench dir if needed
     * destroy and recreate the monitored element to ensure proper contents          
     */
    
    private final static String WORKBENCH_DIR = "/workbench";
    private final static String MONITORED_ELEMENT_PATH = WORKBENCH_DIR + "/monitored_containers";
    private final static String CONTAINER_LIST_ATT = "CONTAINER_LIST";
    
    public static void setMonitoredContainerList(IDirectoryFileSystemService fs, MonitoredContainer[] list) throws Exception
    { 
        IDirectoryAdminService da = (IDirectoryAdminService)fs;

        // check if client wants an upgrade instead of writing the list
        boolean upgrade = false;
        // new Boolean(String) gives true only for "true" in any letter case, so any other value,
        // or no property at all, keeps the normal write path.
        String sysProp = System.getProperty("wb.upgrade");
        if (sysProp != null) {
            Boolean upgradeBool = new Boolean(sysProp);
            upgrade = upgradeBool.booleanValue();
        }
        
        if (upgrade) {
            // In upgrade mode the given list is ignored and the stored contents stay as they are;
            // only the release version is set to "105".
            da.setElementReleaseVersion(MONITORED_ELEMENT_PATH, "105");
        } else {
            createWorkbenchDir(da);

            // delete existing
            da.deleteElement(MONITORED_ELEMENT_PATH, null);
            // now create new
            IDirElement monElem = ElementFactory.createElement(MONITORED_ELEMENT_PATH, "monitored_list", "105");
            IAttributeSet monAtt = monElem.getAttributes();
            IAttributeList childList = monAtt.createAttributeList(CONTAINER_LIST_ATT);

            for (int x = 0; x < list.length; x++) {
                // Each entry is a nested list in a fixed order: item 0 is the reference and item 1
                // is the boolean. getMonitoredContainerList reads them back by those positions, so
                // this order must not change.
                IAttributeList item = childList.addNewAttributeListItem();
                item.addReferenceItem(new Reference(list[x].getContainerLogicalPath()));
                item.addBooleanItem(new Boolean(list[x].isAutoLaunch()));
            }
            da.setElement(monElem.doneUpdate(), null);
        } // !upgrade
    }
    
    public static MonitoredContainer[] getMonitoredContainerList(IDirectoryFileSystemService fs) throws Exception
    {
        IDirectoryAdminService da = (IDirectoryAdminService)fs;

        createWorkbenchDir(da);
        
        IDirElement elem = da.getElement(MONITORED_ELEMENT_PATH, false);
        // A missing element gives an empty array, never null.
        if (elem == null) {
            return new MonitoredContainer[0];
        }
        IAttributeSet att = elem.getAttributes();
        IAttributeList childList = (IAttributeList)att.getAttribute(CONTAINER_LIST_ATT);

        ArrayList monitorList = new ArrayList();
        for (int x = 0; x < childList.getCount(); x++) {
            IAttributeList item = (IAttributeList)childList.getItem(x);
            Reference logicalRef = (Reference)item.getItem(0);
            boolean launchOnStart = ((Boolean)item.getItem(1)).booleanValue();
            
            // The name comes from the reference's element name, while the setter stores the
            // container's logical path.
            MonitoredContainer mc = new MonitoredContainer(logicalRef.getElementName(), launchOnStart);
            monitorList.add(mc);
        }
        
        return (MonitoredContainer[])monitorList.toArray(new MonitoredContainer[monitorList.size()]);
    }
    
    static void createWorkbenchDir(IDirectoryAdminService da) throws Exception
    {
        try {
            // listAll is used only as an existence probe: its result is discarded, and only a
            // DirectoryDoesNotExistException leads to creating the directory.
            da.listAll(WORKBENCH_DIR);
        }
        catch (DirectoryDoesNotExistException dnee) {
            da.createDirectory(WORKBENCH_DIR);
        }
        
    }
}
