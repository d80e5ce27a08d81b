package com.bradetec.mf.mgmtapi.config.constants;

/**
 * This interface specifies constants associated with DirectoryService configuration objects.
 */
public interface IDirectoryServiceConstants
{
    /** Data structure type of a DirectoryService configuration object. */
    public static final String DS_TYPE                  = "MF_DIRECTORY_SERVICE"; 

    /** Data structure current version of a DirectoryService configuration object. */
    public static final String DS_C_VERSION             = "102"; 

    /** 
     * Data structure past version of a DirectoryService configuration object.
     */
    public static final String DS_P_VERSION             = "7.5"; 

    /**
     * Attribute used in host identification element specifying the fully qualified 
     * classname of the DS component within a container.  This property is phased
     * out in favor of using the specially deployable DS SAR.
     */
    public static final String CLASSNAME_ATTR           = "CLASSNAME"; 
    
    /**
     * Value used in host identification element specifying the fully qualified 
     * classname of the DS component within a container.  This property is phased
     * out in favor of using the specially deployable DS SAR.
     */
    public static final String CLASSNAME_FIXED           = "com.bradetec.mf.framework.directory.DSComponent"; 
    
    /**
     * Attribute specifying the DS-specific classpath to be used when launching the DS 
     * component or embedded component.  This classpath makes available libraries
     * and other Java stuff needed for the directory service.  This property is phased out.
     */
    public static final String CLASSPATH_ATTR           = "CLASSPATH"; 

    /** 
     * Attribute specifying the set of configuration parameters associated with the DS 
     * replication subsystem.
     */
    public static final String REPLICATION_PARAMETERS_ATTR     = "REPLICATION_PARAMETERS"; 

    /** 
     * Attribute specifying how dual active contexts are resolved.  
     * In a dual active scenario, the primary/backup determines its peer has 
     * transitioned to primary as well.  The default policy is to hand off all
     * contexts that are active to the peer, so the peer has the most recent 
     * version of the directory.
     */
    public static final String DUAL_ACTIVE_RESOLUTION_ATTR = "DUAL_ACTIVE_RESOLUTION"; 

    /**
     * Default value for DUAL_ACTIVE_RESOLUTION_ATTR.
     */ 
    public static final boolean DUAL_ACTIVE_RESOLUTION_DEFAULT = false;

    /** 
     * Attribute specifying how often ping messages sent to peer host, indicating 
     * the current time on the server.
     */
    public static final String PING_INTERVAL_ATTR      = "PING_INTERVAL";

    /**
     * Default value of PING_INTERVAL_ATTR.
     */ 
    public static final int PING_INTERVAL_DEFAULT   = 30;

    /** 
     * Attribute specifying time in seconds for the primary to wait before 
     * timing out on a directory synchronization  operation with its backup.  
     */
    public static final String FAILURE_DETECTION_TIMEOUT_ATTR    = "FAILURE_DETECTION_TIMEOUT";

    /**
     * Default specifying the default value for the failure detection timeout.
     */ 
    public static final int FAILURE_DETECTION_TIMEOUT_DEFAULT = 0;

    /** 
     * Attribute specifying the maximum number of replication logs saved at the 
     * primary directory.  By default, when a backup directory is brought back online,
     * it re-synchronizes with the primary to use the replication logs, if available.
     * Otherwise, a full directory snapshot is sent.  The default action is to 
     * save up to 80 replication logs.
     */
    public static final String MAX_REPLICATION_LOG_SIZE_ATTR  = "MAX_REPLICATION_LOG_SIZE"; 

    /**
     * Default value for the maximum replication log size.
     */ 
    public static final int MAX_REPLICATION_LOG_SIZE_DEFAULT   = 80;

    /**
     * Attribute specifying the amount of time, in milliseconds, a primary Directory Service will 
     * wait for replication activity after which it is considered failed.
     */
    public static final String REPLICATION_TIMEOUT_ATTR = "REPLICATION_TIMEOUT";

    /**
     * Default value of REPLICATION_TIMEOUT_ATTR 
     */
    public static final int REPLICATION_TIMEOUT_DEFAULT = -1;

    /**
     * Attribute specifying whether a backup directory should operate in read-only mode when in a
     * failover state, so that changes made while no backup is present are not accepted.  If the 
     * backup directory does not move to backup state before timeout, then the directory moves 
     * to primary and the directory service is writable again.
     */
    public static final String BACKUP_FAILOVER_READ_ONLY_ATTR = "BACKUP_FAILOVER_READ_ONLY";

    /**
     * Default value of BACKUP_FAILOVER_READ_ONLY_ATTR.
     */
    public static final boolean  BACKUP_FAILOVER_READ_ONLY_DEFAULT = false;


    /** 
     * Attribute specifying the collection of security parameters associated with Directory and 
     * Directory replication.
     */
    public static final String SSL_PARAMETERS_ATTR                   = "SSL_PARAMETERS"; 

    /**
	 * Attribute specifying the backup key store password.  In the configuration 
     * data structure this is a clear text attribute.
     */
    public static final String BACKUP_KEY_STORE_PASSWORD_ATTR        = "BACKUP_KEY_STORE_PASSWORD";

    /**
     * Default value of BACKUP_KEY_STORE_PASSWORD_ATTR.
     */
    public static final String BACKUP_KEY_STORE_PASSWORD_DEFAULT     = "";

    /**
     * Attribute specifying the primary trust store password in the configuration 
     * data structure.  This is a clear text attribute.
     */
    public static final String PRIMARY_TRUST_STORE_PASSWORD_ATTR     = "PRIMARY_TRUST_STORE_PASSWORD";

    /**
     * Default value of PRIMARY_TRUST_STORE_PASSWORD_ATTR.
     */
    public static final String PRIMARY_TRUST_STORE_PASSWORD_DEFAULT  = "";

    /**
     * Attribute specifying the timeout period for establishing backup/primary replication.
     */ 
    public static final String HANDSHAKE_TIMEOUT_ATTR                 = "HANDSHAKE_TIMEOUT";

    /**
     * Default value of HANDSHAKE_TIMEOUT_ATTR.
     */
    public static final int    HANDSHAKE_TIMEOUT_DEFAULT              = 20;
    
    /**
     * Attribute specifying the primary key store password in the 
     * configuration data structure.  This is a clear text attribute.
     */
    public static final String PRIMARY_KEY_STORE_PASSWORD_ATTR       = "PRIMARY_KEY_STORE_PASSWORD";

    /**
     * Default value of PRIMARY_KEY_STORE_PASSWORD_ATTR.
     */
    public static final String PRIMARY_KEY_STORE_PASSWORD_DEFAULT    = "";

    /**
     * Attribute specifying the primary key store as a filename.  The key store must already 
     * exist and is never updated by containers or the container install process in any way.
     */
    public static final String PRIMARY_KEY_STORE_FILE_ATTR           = "PRIMARY_KEY_STORE_FILE";

    /**
     * Default value of PRIMARY_KEY_STORE_FILE_ATTR.
     */
    public static final String PRIMARY_KEY_STORE_FILE_DEFAULT        = "";

    /**
     * Attribute specifying the backup trust store password in the configuration 
     * data structure.  This is a clear text attribute.
     */
    public static final String BACKUP_TRUST_STORE_PASSWORD_ATTR      = "BACKUP_TRUST_STORE_PASSWORD";

    /**
     * Default value of BACKUP_TRUST_STORE_PASSWORD_ATTR.
     */
    public static final String BACKUP_TRUST_STORE_PASSWORD_DEFAULT   = "";

    /**
     * Attribute specifying the backup trust store as a filename. 
     * The trust store must already exist and is never updated by containers 
     * or the container install process in any way.
     */
    public static final String BACKUP_TRUST_STORE_FILE_ATTR          = "BACKUP_TRUST_STORE_FILE";

    /**
     * Default value of BACKUP_TRUST_STORE_FILE_ATTR.
     */
    public static final String BACKUP_TRUST_STORE_FILE_DEFAULT       = "";

    /**
	 * Attribute specifying the backup key store as a filename.  
     * The key store must already exist in order to 
     * be used.  The container does not create a key store from standard installation 
     * files.
     */
    public static final String BACKUP_KEY_STORE_FILE_ATTR            = "BACKUP_KEY_STORE_FILE";

    /**
     * Default value of BACKUP_KEY_STORE_FILE_ATTR.
     */
    public static final String BACKUP_KEY_STORE_FILE_DEFAULT         = "";

    /**
     * Attribute specifying the close timeout for SSL socket connections between primary 
     * and backup DirectoryService components.
     */
    public static final String CLOSE_TIMEOUT_ATTR                    = "CLOSE_TIMEOUT";

    /**
     * Default value of CLOSE_TIMEOUT_ATTR.
     */
    public static final int    CLOSE_TIMEOUT_DEFAULT                 = 10;

    /**
     * Attribute specifying the cipher suite used for SSL communication between primary and
     * backup Directory Services.  Currently this is a comma-separated list of cipher names, 
     * as defined by the cipher suite name definitions.  For example, <br><blockquote>
     * TLS_RSA_WITH_AES_128_CBC_SHA,TLS_DH_RSA_WITH_AES_128_CBC_SHA</blockquote>.
     */
    public static final String CIPHER_SUITE_ATTR                     = "CIPHER_SUITE";

    /**
     * Default value of CIPHER_SUITE_ATTR.
     */
    public static final String CIPHER_SUITE_DEFAULT                    = "";

    /**
     * Attribute specifying the primary trust store as a filename.  The trust store 
     * must already exist and is never updated by containers or the container install 
     * process in any way.
     */
    public static final String PRIMARY_TRUST_STORE_FILE_ATTR         = "PRIMARY_TRUST_STORE_FILE";

    /**
     * Default value of PRIMARY_TRUST_STORE_FILE_ATTR.
     */
    public static final String PRIMARY_TRUST_STORE_FILE_DEFAULT      = "";

    /**
     * Attribute specifying time in seconds that a backup Directory Service will remain 
     * in INVALID state, indicating it has lost contact with the primary and retry 
     * reconnecting to establish periodic attempts to connect to the primary.  
     */
    public static final String RETRY_INTERVAL_ATTR                   = "RETRY_INTERVAL";

    /**
     * Default value of RETRY_INTERVAL_ATTR.
     */
    public static final int    RETRY_INTERVAL_DEFAULT                = 180;

    /**
     * Attribute specifying the collection of configuration parameters associated with the DS itself.
     */
    public static final String CONFIG_ELEMENT_REFERENCES_ATTR               = "CONFIG_ELEMENT_REFERENCES";

    /**
     * Attribute specifying the configuration data element associated with for the backup status 
     * configuration.  In the configuration data structure, this is identified by "logicalName".
     */
    public static final String BACKUP_CONFIG_ELEMENT_REF_ATTR = "BACKUP_CONFIG_ELEMENT_REF";

    /**
     * Attribute specifying the configuration data element associated with this primary DirectoryService's replication endpoints.  
     * In the configuration data structure, this is identified by "logicalName".
     */
    public static final String REPLICATION_CONNECTIONS_ELEMENT_REF_ATTR = "REPLICATION_CONNECTIONS_ELEMENT_REF";

    /** 
     * Attribute specifying the host directory relative to which filesystem service
     * paths are resolved
     */
    public static final String HOST_DIRECTORY_ATTR = "HOST_DIRECTORY";
    
    /**
     * Default value for the host directory
     */
    public static final String HOST_DIRECTORY_DEFAULT  = ".";

    /**
     * Attribute specifying the storage types to the directory service
     */
    public static final String FILE_SYSTEM_STORAGE_ATTR  = "FILE_SYSTEM_STORAGE";

    /** 
     * Attribute specifying the password used to establish a secure contact with 
     * a container.  For security reasons, this password is not stored in the 
     * configuration file, but it is optionally set at install time using an “install file”, 
     * and directly using a programmatic interface.  At any rate, this password 
     * need not be known to the person deploying the system, but must be known 
     * to a management API user that wishes to establish a secure connection 
     * to a container.
     */
    public static final String PASSWORD_ATTR = "PASSWORD";    
    
    /**
     * Attribute that specifies the trace mask for the Directory component
     */
    public static final String TRACE_MASK_ATTR = "TRACE_MASK";    

   /**
    * Attribute specifying the name of the domain for the directory.  This name is used by
    * the management API and the agent embedded in the directory to allow local-domain 
    * querying/searching of other directories.  It is also embedded in the data 
    * structures that represent the configuration object for the directory, so a 
    * directory can be configured to only load files if those files have the same domain 
    * name as the directory itself.  This allows duplicate SIDs and SDIDs to be
    * present in configuration files for separate containers.
    */ 
    public static final String DOMAIN_NAME_ATTR = "DOMAIN_NAME";
    
    /**
     * Attribute specifying the default domain name.
     */
    public static final String DOMAIN_NAME_DEFAULT = "Domain1";
    
}
