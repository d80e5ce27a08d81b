package com.bradetec.mf.mgmtapi.config.constants;

/**
 * Attribute names for the host manager element, whose class name is fixed by CLASSNAME_FIXED.
 */
public interface IHostManagerConstants extends IVersion
{
    public static final String DS_TYPE = "MF_HOST_MANAGER";
    
    // Archive Attributes
    
    /** Name of the Archive to which this data belongs.
     * User defined.
     * 
     * <p> Type: String
     * <p> Access: Read-Write
     */
    public static final String ARCHIVE_NAME_ATTR = "ARCHIVE_NAME";
    
    // Component Attributes
    
    /** Fully qualified name of the class that implements the
     * HostManager interface.
     * <p> Type: String
     * <p> Access: Read-Only
     * <p> Static. Do not change.
     */
    public static final String CLASSNAME_ATTR = "CLASSNAME";
    
    /** Value for CLASSNAME_ATTR.
     */
    public static final String CLASSNAME_FIXED  = "com.bradetec.mf.framework.hostmanager.HostManager";
    
    /** Classpath
     * 
     * <p> Type: String
     */
    public static final String CLASSPATH_ATTR = "CLASSPATH";
}
