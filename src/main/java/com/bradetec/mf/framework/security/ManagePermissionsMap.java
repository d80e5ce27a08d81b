package com.bradetec.mf.framework.security;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.util.ObjectNameHelper;
import com.bradetec.mf.framework.IFrameworkComponentContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.ObjectName;

public class ManagePermissionsMap extends AbstractPermissionsMap
{
    /** mapping of container name to the CONFIG ID */
    private HashMap m_containerNameToConfigIDMap = new HashMap();

    /** the path to the Permission Element */
    private static final String MANAGE_PERMISSIONS_CONFIG_ID = "/permissions/manage";
    
    /**
     * Constructor.
     * 
     * @param context an <code>IFrameworkComponentContext</code>.
     * @param authenticationPrincipalMap resolves the groups of a principal.
     */
    public ManagePermissionsMap(IFrameworkComponentContext context, AuthenticationPrincipalMap authenticationPrincipalMap)
    {
        // The container's own mapping is set up at construction. Other containers are loaded
        // lazily on the first lookup miss in hasPermission.
        super(context, authenticationPrincipalMap, MANAGE_PERMISSIONS_CONFIG_ID);

        // get my container configuration

        IElement containerConfiguration = context.getConfiguration(true);

        // map my container's name to its config ID

        mapContainerNameToConfigID(containerConfiguration);
        
    }

    @Override
    public synchronized void handleElementChange(IElementChange elementChange)
    {
        IBasicElement element = elementChange.getElement();
        String elementType = element.getIdentity().getType();

        // a container configuration has changed
        if (elementType.equals("MF_CONTAINER"))
        {
            switch (elementChange.getChangeType())
            {
                // A new container is mapped directly from the element carried by the change.
                case 0:
                {
                    // map container name to config ID
                    mapContainerNameToConfigID((IElement) element);
                    break;
                }
                // A modify change carries only the changed attributes, so the full container
                // element is fetched again to read CONTAINER_NAME.
                case 1:
                {
                    // the attributes element has an incomplete set of attributes
                    // get the full container element, and map its container name to config ID
                    element = m_context.getConfiguration(element.getIdentity().getName(), true);
                    mapContainerNameToConfigID((IElement) element);
                    break;
                }
                // A deleted container is looked up by config ID, because its name may not be in
                // the change.
                case 2:
                {
                    // the container has been removed
                    // unmap its container name to config ID
                    unmapContainerNameToConfigID(element.getIdentity().getName());
                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            // delegate other element types to the abstract class
            super.handleElementChange(elementChange);
        }
    }

    /**
     * Maps a container's name to its config ID.
     * @param containerConfiguration the container's configuration element.
     */
    private synchronized void mapContainerNameToConfigID(IElement containerConfiguration)
    {
        String containerConfigID = containerConfiguration.getIdentity().getName();

        // get container attributes
        
        IAttributeSet containerAttrs = containerConfiguration.getAttributes();

        // map this container's name to config ID

        String containerName = (String) containerAttrs.getAttribute("CONTAINER_NAME");

        // unmap in case previously mapped
        unmapContainerNameToConfigID(containerConfigID);

        // map the new name
        m_containerNameToConfigIDMap.put(containerName, containerConfigID);
    }

    /**
     * Unmaps a container's name to storage path mapping.
     * @param containerConfigID 
     *        String containing a 'config id' path corresponding to a container.
     */
    private synchronized void unmapContainerNameToConfigID(String containerConfigID)
    {
        // The map is keyed by container name, so finding an entry by config ID needs a linear
        // scan. Only the first match is removed, which relies on mapContainerNameToConfigID
        // keeping at most one name per config ID.
        Iterator containers = m_containerNameToConfigIDMap.entrySet().iterator();
        
        Map.Entry entry;
        while (containers.hasNext())
        {
            entry = (Map.Entry) containers.next();
            if (entry.getValue().equals(containerConfigID))
            {
                containers.remove();
                break;
            }
        }
    }

    /**
     * Retrieves the miscellaneous container associations.
     */
    private synchronized void getOtherContainerConfigIDs()
    {
        // get all container configurations

        IElement[] containerConfigs = m_context.getConfigurations("/containers", true);

        for (int i = 0; i < containerConfigs.length; i++)
        {
            mapContainerNameToConfigID(containerConfigs[i]);
        }
    }
    
    boolean hasPermission(String principal, ObjectName objectName, int requiredPermission)
    {
        // Get container name from object name
    
        String containerName = ObjectNameHelper.getMFContainerName(objectName);
    
        // Get container storage path from container name.
        // First attempt to get path from my cached lists of containers.
        // If that fails, refresh cached list and try it again.
    
        String containerConfigID = null;
    
        // The lookup and the refresh run under the same lock as the change handlers, so a
        // concurrent change cannot be seen half applied.
        synchronized (this)
        {
            containerConfigID = (String) m_containerNameToConfigIDMap.get(containerName);
    
            // A cache miss triggers a reload of every container under "/containers" before the
            // single retry. A container that is still unknown leaves the config ID null.
            if (containerConfigID == null)
            {
                this.getOtherContainerConfigIDs();
                containerConfigID = (String) m_containerNameToConfigIDMap.get(containerName);
            }
        }
    
        // Convert container storage path to logical path.
        String logicalPath = m_context.storageToLogical(containerConfigID);
    
        // Get component name from object name.
        String componentName = ObjectNameHelper.getMFComponentName(objectName);
    
        String[] groups = m_authenticationPrincipalMap.getGroups(principal);
        
        // order of processing
        // 1) check component path (only for components other than the container manager)
        // 2) check container path
        // 3) check parent path, then hierarchically its parents
        // a check result of 1 means allowed, -1 means denied
        
        // Is the request for the container manager or another component  ?
        
        boolean isContainer = componentName.equals("AGENT");
        
        // Scope depends on what is being checked: 2 for the container manager's own path, 8 for a
        // component path, 16 for a container path reached from a component.
        int scope = 8;
        
        // Starts as -1, so any path that is never checked is treated as denied.
        int result = -1;
        
        // check component path only if NOT container manager
        if (isContainer)
        {
            scope = 2;
        }
        else
        {
            scope = 8;
            // A component's permission path is the container's logical path with ":ID=" and the
            // component name appended, e.g. "/a/c1" and "X" give "/a/c1:ID=X".
            String hybridPath = logicalPath + ":ID=" + componentName;
            result = checkPermission(principal, hybridPath, groups, requiredPermission, scope);
            // short circuit 
            if (result == 1)
            {
                return true;
            }
            else if (result == -1)
            {
                return false;
            }
            // The component path was undecided (neither 1 nor -1), so the container path is
            // checked next with scope 16 instead of the container manager's 2.
            scope = 16;
        }
        
        result = checkPermission(principal, logicalPath, groups, requiredPermission, scope);
        // short circuit 
        if (result == 1)
        {
            return true;
        }
        else if (result == -1)
        {
            return false;
        }
        // check the parent path
        
        String parentPath = getParentPath(logicalPath);
        // A container manager request checks the parent with scope 4, while other components keep
        // scope 16.
        scope = isContainer ? 4 : 16;
        
        result = checkPermission(principal, parentPath, groups, requiredPermission, scope);
        // short circuit 
        if (result == 1)
        {
            return true;
        }
        else if (result == -1)
        {
            return false;
        }
        // The root has no parent to walk to, so an undecided result here denies the request.
        if (parentPath.equals("/"))
        {
            return false;
        }
        // Adds bit 1 to the scope used for the hierarchical check of the parent's parents, so a
        // container request ends as 5 and a component request as 17.
        scope |= 1;
        
        // hierarchically check the parent path's parents
        parentPath = getParentPath(parentPath);
        // Only reached when the container path and the immediate parent both gave an undecided
        // result and the parent is not the root. Scope then carries bit 1 alongside 4 or 16 for
        // the ancestor walk.
        return super.hasPermission(principal, parentPath, groups, requiredPermission, scope);
    }
}
