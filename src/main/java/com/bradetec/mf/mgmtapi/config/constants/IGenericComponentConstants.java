package com.bradetec.mf.mgmtapi.config.constants;

/**
 * Attribute names for a generic component element; it has no fixed class name, so CLASSNAME_ATTR
 * holds whatever is configured.
 */
public interface IGenericComponentConstants extends IVersion
{
    public static final String DS_TYPE = "MF_GENERIC_COMPONENT";
    
    /**
     * Archive name
     * 
     * <p> Type: String
     */
    public static final String ARCHIVE_NAME_ATTR = "ARCHIVE_NAME";
    
    /**
     * Classname
     * 
     * <p> Type: String
     */
    public static final String CLASSNAME_ATTR	= "CLASSNAME";
    
    /**
     * Classpath
     * 
     * <p> Type: String
     */
    public static final String CLASSPATH_ATTR = "CLASSPATH";
    
    /**
     * Optional shared name space for the generic component
     */
    public static final String APPLICATION_SHARED_NAMESPACE_ATTR	= "APPLICATION_SHARED_NAMESPACE";
}
