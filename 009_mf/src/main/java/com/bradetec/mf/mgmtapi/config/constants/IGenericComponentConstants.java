package com.bradetec.mf.mgmtapi.config.constants;

/**
 * This interface specifies constants associated with GenericComponent configuration objects.
 */
public interface IGenericComponentConstants
{
    /** Data structure type of a GenericComponent configuration object. */
    public static final String DS_TYPE                      = "MF_GENERIC_COMPONENT"; 

    /** Data structure current version of a GenericComponent configuration object. */
    public static final String DS_C_VERSION                 = "102"; 

    /** 
     * Data structure past version of a GenericComponent configuration object.
     */
    public static final String DS_P_VERSION                 = "7.5"; 

    /**
     * Attribute used to specify archive name of a SAR.
     */
    public static final String ARCHIVE_NAME_ATTR            = "ARCHIVE_NAME";

    /**
     * Attribute specifying the fully qualified classname to be used to bind to a deployed
     * SAR, such as a BPL SAR, for implement a module.
     */
    public static final String CLASSNAME_ATTR               = "CLASSNAME"; 

    /**
     * Attribute specifying the SAR-specific classpath to be used when launching the 
     * SAR itself.  This classpath is augmented with standard libraries and other 
     * Java stuff needed for the Container or other mechanism of deployment to run
     * or host SARs.
     */
    public static final String CLASSPATH_ATTR               = "CLASSPATH";

    /**
     * Attribute specifying whether the components in this SAR are all allocated from 
     * the same namespace (beanManager), or treated as separate components.
     */
    public static final String APPLICATION_SHARED_NAMESPACE_ATTR      = "APPLICATION_SHARED_NAMESPACE";
}
