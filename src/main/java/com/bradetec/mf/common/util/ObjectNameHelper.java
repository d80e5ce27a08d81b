package com.bradetec.mf.common.util;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * helper methods for dealing with jmx ObjectName
 * 
 */

public class ObjectNameHelper {
    
    
    /**
     * \w covers letters, digits and underscore; the patterns also allow space and hyphen, and
     * container names also allow @.
     */
    public static final Pattern DOMAIN_NAME_REGEX_PATTERN = Pattern.compile("[\\w _-]+");
    public static final Pattern CONTAINER_NAME_REGEX_PATTERN = Pattern.compile("[\\w @_-]+");
    public static final Pattern COMPONENT_NAME_REGEX_PATTERN = Pattern.compile("[\\w _-]+");

    
    /**
     * Helper method to determine if an ObjectName has proper syntax for an MF component.
     * Specifically, property of "ID" should be non-blank and domain should have the form <domain>.<container>
     * @param oName the name to check
     * @return true if the name is an MF component name
     */
    public static boolean isMFComponentName(ObjectName oName) {
        // StringTokenizer skips empty tokens, so "a..b" counts as two tokens.
        StringTokenizer t = new StringTokenizer(oName.getDomain(), ".");
        // Exactly two parts are required: domain and container. "D1.C1" passes; "D1.C1.x" does
        // not.
        if (t.countTokens() != 2)
            return false; 
        
        String t1 = t.nextToken();
        if (t1.length() == 0 || !DOMAIN_NAME_REGEX_PATTERN.matcher(t1).matches())
            return false;
        
        t1 = t.nextToken();
        if (t1.length() == 0 || !CONTAINER_NAME_REGEX_PATTERN.matcher(t1).matches())
            return false;
        
        t1 = oName.getKeyProperty("ID");
        if (t1 == null || t1.length() == 0 || !COMPONENT_NAME_REGEX_PATTERN.matcher(t1).matches())
            return false;
        
        return true;
    }

    
    public static String getMFNamespace(ObjectName oName) {
        if (!isMFComponentName(oName)) return null;
        return oName.getDomain();
    }
        
    public static String getMFDomainName(ObjectName oName) {
        if (!isMFComponentName(oName)) return null;
        StringTokenizer t = new StringTokenizer(oName.getDomain(), ".");
        return t.nextToken();
    }
    
    public static String getMFContainerName(ObjectName oName) {
        if (!isMFComponentName(oName)) return null;
        StringTokenizer t = new StringTokenizer(oName.getDomain(), ".");
        // get 1st
        t.nextToken();
        return t.nextToken();
    }
    
    public static String getMFComponentName(ObjectName oName) {
        if (!isMFComponentName(oName)) return null;
        return oName.getKeyProperty("ID");
    }
    
    /**
     * Moves an MF component name to the given container.
     * @param oName the name to translate
     * @param container the target container name
     * @return the translated name, or oName if it is not an MF component name or already in that container
     */
    public static ObjectName translateGlobalObjectName(ObjectName oName, String container) {
        if (!isMFComponentName(oName)) return oName;
        
        // getMFContainerName cannot return null here because the name was already checked above.
        if (getMFContainerName(oName).equals(container)) return oName;
        
        try {
            // The domain keeps its first part and only the container part changes: "D1.C1:ID=X"
            // becomes "D1.C2:ID=X".
            oName = new ObjectName(getMFDomainName(oName)+'.'+container+':'+ oName.getCanonicalKeyPropertyListString()); 
        } catch (MalformedObjectNameException e) {
            // On a malformed result the original name is returned unchanged.
            e.printStackTrace();
        }
        return oName;
    }

    
}
