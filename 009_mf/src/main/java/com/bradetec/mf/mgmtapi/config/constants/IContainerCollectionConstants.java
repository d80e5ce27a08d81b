package com.bradetec.mf.mgmtapi.config.constants;

/**
 * This interface specifies constants associated with ContainerCollection configuration objects.
 */
public interface IContainerCollectionConstants
{
    /** Data structure type of a ContainerCollection configuration object. */
    public static final String DS_TYPE                = "MF_CONTAINER_COLLECTION"; 

    /** Data structure current version of a ContainerCollection configuration object. */
    public static final String DS_C_VERSION           = "102"; 

    /** 
     * Data structure past version of a ContainerCollection configuration object.
     */
    public static final String DS_P_VERSION           = "7.5"; 

    /** 
     * Attribute specifying the Containers associated with a ContainerCollection.  
     * In the configuration data structure, this is identified using "logical name" 
     * or identity.
     */
    public static final String CONTAINERS_ATTR        = "CONTAINERS"; 
    
    /** 
     * Reference identifier for a Container component.
     */
    public static final String ENTRY_ATTR             = "entry"; 
    
    /** 
     * Attribute specifying the unique runtime ID for the referenced Container.
     */
    public static final String CONTAINER_RUNTIME_ID_ATTR = "CONTAINER_RUNTIME_ID"; 

    /** 
     * Attribute specifying the Container configuration data associated with a Container.  
     * In the configuration data structure, this is identified using "logical name" 
     * or identity.
     */
    public static final String CONFIG_REF_ATTR           = "CONFIG_REF"; 
}
