package com.bradetec.mf.framework.security;

import com.bradetec.mf.framework.IFrameworkComponentContext;

public class ConfigurePermissionsMap extends AbstractPermissionsMap {

    private final static String CONFIGURE_PERMISSIONS_CONFIG_ID = "/permissions/configure";
    
    
    public ConfigurePermissionsMap(IFrameworkComponentContext context, AuthenticationPrincipalMap authenticationPrincipalMap) {
        super(context, authenticationPrincipalMap, CONFIGURE_PERMISSIONS_CONFIG_ID);
    }

    /*
     * superclass checks permission at logical path specified; if that passes, the call returns
     * but if not we must check that the caller has permission on the parent directory
     */
    boolean hasPermission(String principal, String path, int requiredPermission, boolean isLogical) {

        // Groups include the mapped internal groups, so mapped permissions apply too.
        String[] groups = m_authenticationPrincipalMap.getGroups(principal);

        /*
         * check permission on the path
         */
        boolean isFolder = path.endsWith("/");
        // Scope flags used here: 1 folder, 2 adjacent folder, 4 the element itself, 8 components
        // of a folder. They are combined with OR for the grandparent check.
        int scope;
        if (path.equals("/") && !isLogical) {
            // the root folder components should be configurable only by those with configure permissions on the parent
            scope = 8;
        }
        else { 
            scope = isFolder ? 1 : 4;
        }

        // A result of 1 grants and -1 denies; any other value means undecided, and the next level
        // up is checked.
        int result = checkPermission(principal, path, groups, requiredPermission, scope);
        if (result == 1) {
            return true;
        }
        else if (result == -1) { 
            return false;
        }
        
        /*
         * if permission passed or failed at logical path, we would have already returned
         * here we know that permission has not yet been granted or denied so do additional checks
         */
        if (path.equals("/")) { // root always last resort
            return false;
        }
        
        /*
         * if permission on the parent folder is explicitly specified, we must not check 
         * the grandparent in order to ensure consistency
         */
        String parentPath = getParentPath(path);
        scope = isFolder ? 2 : 8;
        result = checkPermission(principal, parentPath, groups, requiredPermission, scope);
        if (result == 1) {
            return true;
        } 
        else if (result == -1) { 
            return false;
        }

        /*
         * Neither the path nor its parent folder decided the permission, so check the
         * grandparent folder with the adjacent folder scope added.
         * 
         * Domains/Domain1/Containers/Cont1/Services/Svc1 is a contained folder
         * Domains/Domain1/Containers/Cont1/SomethingSpecial is a contained folder
         * 
         */
        if (parentPath.equals("/")) { // root always last resort
            return false;
        }
        // For a folder this gives 2, and for a file it gives 8|2 = 10. For example, for /A/B/c the
        // grandparent /A is checked with scope 10.
        scope |= 2;
        parentPath = getParentPath(parentPath);
        return super.hasPermission(principal, parentPath, groups, requiredPermission, scope);
    }

}
