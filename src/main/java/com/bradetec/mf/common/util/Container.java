package com.bradetec.mf.common.util;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Container class to contain container util functions
 */

public class Container {

    // urls for the filesystem
    public static final String SONICFS_PROTOCOL = "sonicfs:///";
    public static final String SONICHOME_PROTOCOL = "sonichome:///";

    // attribute prefixes for Connection and CentralConnection attributes
    private static final String CONNECTION_PREFIX = "Connection.";
    private static final String CENTRAL_CONNECTION_PREFIX = "CentralConnection.";
    
    private static final String CACHE_PASSWORD_ATTR = "CACHE_PASSWORD";
    private static final String CENTRAL_CONNECTION_SETUP_PROP = "CENTRAL_CONNECTION";
    
    /**
     * Attributes kept when the boot configuration is exported to XML.
     */
    private static Set xmlBootAttributes = new HashSet();
    /**
     * A smaller set used for the ini/properties export; the command-line and logging switches are
     * left out.
     */
    private static Set iniBootAttributes;
    static {
        // get set of valid boot attributes
        xmlBootAttributes.add("CLASSNAME");
        xmlBootAttributes.add("DOMAIN_NAME");
        xmlBootAttributes.add("CONTAINER_NAME");
        xmlBootAttributes.add("HOSTS_DIRECTORY_SERVICE");
        xmlBootAttributes.add("COMMAND_LINE");
        xmlBootAttributes.add("CACHE");
        xmlBootAttributes.add("CONNECTION");
        xmlBootAttributes.add("CENTRAL_CONNECTION");
        xmlBootAttributes.add("LOG_TO_CONSOLE");
        xmlBootAttributes.add("LOG_TO_FILE");
        xmlBootAttributes.add("LOG_FILE");
        xmlBootAttributes.add("LOG_FILE_SIZE_THRESHOLD");
        xmlBootAttributes.add("TRACE_MASK");
        
        iniBootAttributes = new HashSet();
        iniBootAttributes.add("DOMAIN_NAME");
        iniBootAttributes.add("HOSTS_DIRECTORY_SERVICE");
        iniBootAttributes.add("CACHE");
        iniBootAttributes.add("CONNECTION");
        iniBootAttributes.add("CENTRAL_CONNECTION");
        iniBootAttributes.add("LOG_FILE");
        iniBootAttributes.add("TRACE_MASK");
    }

    /** 
     * Used to create an xml snippet to pass to the container on startup
     *
     * @param fullElement  the element representing the container
     * @param container_name       the name of the container
     * @return a String able to be logged
     * @throws Error on any unexpected error
     */
    static public String exportContainerBootConfiguration(IElement fullElement, String container_name)  {
        try {
            // Any failure is turned into an Error, so callers do not get a checked exception to
            // handle.
            return ElementBuilder.exportElement(filterBootConfiguration(fullElement, xmlBootAttributes), container_name);
            
        } catch (Exception e) {
            // hard error
            e.printStackTrace();
            throw new Error (e.toString());
        }
    }
        
    /** 
     * Used to create an ini file snippet to pass to the container on startup
     *
     * @param fullElement  the element representing the container
     * @return a String able to be logged
     * @throws Error on any unexpected error
     */
    static public String exportContainerBootConfigurationToINI(IElement fullElement)  {
        try {
            Properties props = new Properties();
            bootConfigurationToProp(fullElement, props);
            
            Enumeration keys = props.keys();
            StringBuffer result = new StringBuffer();
            // Iteration follows Properties hash order, so the order of lines in the output is not
            // fixed.
            result.append("");
            while(keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // get value from key
                String value = props.getProperty(key);
                // don't add empty values
                if ( value.length() == 0 )
                    continue;
                // Lines with an empty value are skipped above; a key with no value therefore does
                // not appear at all.
                result.append(key).append("=").append(value).append("\n");
            }
            return  result.toString(); //the output
            
        } catch (Exception e) {
            // hard error
            e.printStackTrace();
            throw new Error (e.toString());
        }
    }

    /**
     * Returns true if the attr_hash contains a CentralConnection attribute
     * @param attr_hash hash of attributes from an IAttributeSet
     * @return true if this contains CentralConnection attr
     */
    private static boolean containsCentralConnection(HashMap attr_hash) {
        // The check ignores case because the key names are compared ignoring case in
        // configurationToPropInternal as well.
        Set keys = attr_hash.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            // iterate over ALL of the keys, case-insensitive
            if (key.equalsIgnoreCase("CENTRAL_CONNECTION")) return true;
        }
        return false;
    }
        
    /** 
     * Helper method to convert a filtered configuration IElement attribute values to
     * primitive values, to be added to the Properties object.
     *
     * @param filtered_app_element  an Element with boot attributes filtered for content
     * @param p Properties object to contain the command line arg values
     * @throws Error on any unexpected error
     */

    public static void bootConfigurationToSetupProp(IElement filtered_app_element, Properties p) {
        // Setup mode writes connection attributes without a prefix and sets
        // CENTRAL_CONNECTION=true when a central connection is present.
        configurationToPropInternal(filtered_app_element, p, true);
    }

    public static void bootConfigurationToProp(IElement filtered_app_element, Properties p) {
        configurationToPropInternal(filtered_app_element, p, false);
    }

    // determines whether a boot attribute is stored in the ini file or not.
    public static boolean iniFileAttribute(String att) {
        return( iniBootAttributes.contains(att) );
    }
    
    /**
     * internal implementation for the exporting of the boot configuration to a props.
     * 
     * NOTE : Connection.xxx props are only added when there is no CentralConnection;
     * otherwise CentralConnection.xxx props are added. If the setupMode is true, the
     * CENTRAL_CONNECTION property will be set when a CentralConnection is present.
     * 
     * @param filtered_app_element
     * @param p
     * @param setupMode
     */
    private static void configurationToPropInternal(IElement filtered_app_element, Properties p, boolean setupMode) {
        String attName;
        Object value;
        
        // Only attributes named in iniBootAttributes reach the Properties, whatever the caller
        // passed in.
        IElement boot_element = filterBootConfiguration(filtered_app_element, iniBootAttributes);
        IAttributeSet att_set = boot_element.getAttributes();
        // get attribute hash
        HashMap attr_hash = att_set.getAttributes();
        
        // if attr_hash contains central connection then set flag to allow it to be sent to the container
        // only use this flag if we are writing out setup properties (CENTRAL_CONNECTION_SETUP_PROP)
        boolean centralConnFirstFlag = containsCentralConnection(attr_hash);
        
        // keep track of whether we found a domain_name, if not we will add it
        boolean dnameFound = false;
        
        Iterator keys = attr_hash.keySet().iterator();
        while (keys.hasNext()) {
            attName = (String)keys.next();
            
            // The domain-name check is case-sensitive, unlike the CACHE and connection checks
            // below.
            if ( attName.equals("DOMAIN_NAME") ) 
                dnameFound = true;
            
            // get attribute value and convert to String
            value = attr_hash.get(attName);
            if ( value == null )
                continue;
            // cache appears as an IAttributeSet in the filtered_app_element
            if (attName.equalsIgnoreCase("CACHE")) {
                // The password is written under CACHE_PASSWORD, not under its attribute name
                // PASSWORD.
                IAttributeSet cache = (IAttributeSet)value;
                String password = (String)cache.getAttribute("PASSWORD");
                if (password != null) 
                    p.setProperty(CACHE_PASSWORD_ATTR, password);
                String cacheDir = (String)cache.getAttribute("CACHE_DIRECTORY");
                if (cacheDir != null) 
                    p.setProperty("CACHE_DIRECTORY", cacheDir);
                
            } else if (attName.equalsIgnoreCase("CONNECTION") && !centralConnFirstFlag ) {
                // When a central connection exists, the plain CONNECTION block is dropped
                // entirely.
                addConnectionAtts((IAttributeSet)value, p, CONNECTION_PREFIX, setupMode);
                
            } else if (attName.equalsIgnoreCase("CENTRAL_CONNECTION")) {
                // In setup mode both connection kinds write unprefixed keys, so only one of them
                // may be written; that is why CONNECTION is skipped above.
                addConnectionAtts((IAttributeSet)value, p, CENTRAL_CONNECTION_PREFIX, setupMode);
                
            } else {
                // Got a "plain attribute" (not Cache or Connection...)
                p.setProperty(attName, value.toString());
            }
        }
        
        if (setupMode && centralConnFirstFlag) {
            p.setProperty(CENTRAL_CONNECTION_SETUP_PROP, "true");
        }

        // A default domain name is added when the element has none.
        if ( dnameFound == false )
            p.setProperty("DOMAIN_NAME", "Domain1");
    }
    
    /**
     * Adds connection based attributes to the attributes property
     *
     * @param set  the attribute set containing the connection attributes
     * @param connectionName the prefix for the property names
     * @param p Properties object to contain the command line arg values
     */
    private static void addConnectionAtts(IAttributeSet set, Properties p, String connectionName, boolean setupMode )  {
        String attName;
        // flag indicating whether ConnectionURLs was found, if not it will need to be added
        if (setupMode) {
            // in setup mode the attribute names are not prefixed
            connectionName = "";
        }

        boolean urlFound = false;
        // get attribute hash
        HashMap attr_hash = set.getAttributes();
        Iterator keys = attr_hash.keySet().iterator();
        while (keys.hasNext()) {
            attName = (String)keys.next();
            if ( attName.equalsIgnoreCase("ConnectionURLs") ) 
                urlFound = true;
            // A null attribute value would throw here, and that is not caught inside this method.
            p.setProperty(connectionName + attName, attr_hash.get(attName).toString());
        }
        
        if (urlFound == false) {
            // A default URL is added when the set has none, so a ConnectionURLs key is always
            // present.
            p.setProperty(connectionName + "ConnectionURLs", "tcp://localhost:2506");
        }
    }
    
    /**
     * Utility function used to create a filtered configuration.
     * @param element the element to filter
     * @param retainAtts the names of the attributes to keep
     * @return IElement a filtered element
     * @throws Error on any unexpected error
     */
    
    private static IElement filterBootConfiguration(IElement element, Set retainAtts) {
        try {
            // filtering for boot...
            // remove any irrelevant attributes before building the command line and submitting xml
            IElement boot_element = element.createWritableClone();
            IAttributeSet att_set = boot_element.getAttributes();
            // Keys are taken from the original, so deleting them from the clone does not disturb
            // this iteration.
            HashMap attr_hash = element.getAttributes().getAttributes();
            Iterator keys = attr_hash.keySet().iterator();
            String attName;
            // filter out the attributes not used in boot
            while (keys.hasNext()) {
                attName = (String)keys.next();
                if ( !retainAtts.contains(attName) ) {
                    // remove attribute
                    att_set.deleteAttribute(attName);
                }
            }
            
            IAttributeSet connection_element = (IAttributeSet)att_set.getAttribute("CONNECTION");
            // remove TRY_DS_AM_BACKUPS_ON_FAILURE from the connection element
            if( connection_element != null && connection_element.getAttribute("TRY_DS_AM_BACKUPS_ON_FAILURE") != null ) { 
                    // TRY_DS_AM_BACKUPS_ON_FAILURE is removed before export even though the rest
                    // of CONNECTION is kept.
                    connection_element.deleteAttribute("TRY_DS_AM_BACKUPS_ON_FAILURE");
            }
            
            return boot_element;
            
        } catch (Exception e) {
            // hard error
            e.printStackTrace();
            throw new Error (e.toString());
        }
    }
    
    /**
     * Method to directly update a container configuration
     *
     * @param container_elem  the container element to update
     * @param props hashtable of values
     * @param c_props hashtable of connection values
     * @return IDeltaDirElement the modified data
     * @throws Exception if there is a problem in the input, or the serializing of it
     */
    public static IDeltaDirElement initializeNewContainer(IDirElement container_elem, Hashtable props, Hashtable c_props) throws Exception   {
        IAttributeSet att_set = container_elem.getAttributes();
        // get sub-elements
        IAttributeSet cache_element = (IAttributeSet)att_set.getAttribute("CACHE");
        IAttributeSet connection_element = (IAttributeSet)att_set.getAttribute("CONNECTION");

        // get values for cache directory and password and remove from ht
        String cache_dir = (String)props.remove("CACHE_DIRECTORY");
        // These two keys are taken out of props first so they are written into the CACHE set and
        // not as plain attributes; this changes the caller's table.
        String cache_password = (String)props.remove("CACHE_PASSWORD");
        
        // set the remaining plain attributes
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // Every remaining key becomes an attribute of the container itself.
            att_set.setObjectAttribute(key, props.get(key));
        }
            
        // update the cache attributes
        if ( cache_dir != null ) 
            cache_element.setStringAttribute("CACHE_DIRECTORY", cache_dir );
            
        if ( cache_password != null ) 
            cache_element.setStringAttribute("PASSWORD", cache_password );

        // Update Connection attributes
        keys = c_props.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // If the container has no CONNECTION set and c_props is not empty, this throws
            // NullPointerException.
            connection_element.setObjectAttribute(key, c_props.get(key));
        }  
        // The cast assumes doneUpdate returns a delta element for this container element.
        return (IDeltaDirElement)container_elem.doneUpdate();
    }
        

}
