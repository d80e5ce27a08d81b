/*
 * Holds the attribute keys and default values for the directory service configuration element.
 * Each _ATTR string names an attribute, and where one exists, the constant declared right after it
 * gives its default. Through IVersion it also inherits DS_C_VERSION and DS_P_VERSION. All fields
 * are implicitly public static final compile-time constants, so the compiler copies their values
 * into the classes that use them, and changing one means recompiling those users.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IDirectoryServiceConstants extends IVersion
{
	/**
	 * Other interfaces in this package declare their own DS_TYPE and CLASSNAME_ATTR. A class
	 * implementing two of them can reach these fields only by qualified name; an unqualified
	 * reference is ambiguous and fails to compile, even where the values are equal.
	 */
	String DS_TYPE = "MF_DIRECTORY_SERVICE";
	
	/*
	 * Common Attributes
	 */
	
	String CLASSNAME_ATTR = "CLASSNAME";
	
	/**
	 * Concatenating two literals still yields a compile-time constant, so callers see the joined
	 * name inlined.
	 */
	String CLASSNAME_FIXED = "com.bradetec.mf.framework.directory." +
			                 "DSComponent";
	
	
	/*
	 * Backup DS Config
	 */
	 
	String REPLICATION_PARAMETERS_ATTR = "REPLICATION_PARAMETERS";
	
	String DUAL_ACTIVE_RESOLUTION_ATTR = "DUAL_ACTIVE_RESOLUTION";
	
	boolean DUAL_ACTIVE_RESOLUTION_DEFAULT = false;
	
	String PING_INTERVAL_ATTR = "PING_INTERVAL";
	
	int PING_INTERVAL_DEFAULT = 30;
	
	String FAILURE_DETECTION_TIMEOUT_ATTR 	= "FAILURE_DETECTION_TIMEOUT";
	
	int FAILURE_DETECTION_TIMEOUT_DEFAULT 	= 0;
	
	String MAX_REPLICATION_LOG_SIZE_ATTR = "MAX_REPLICATION_LOG_SIZE";
	
	int MAX_REPLICATION_LOG_SIZE_DEFAULT = 80;
	
	String REPLICATION_TIMEOUT_ATTR = "REPLICATION_TIMEOUT";
	
	/**
	 * Unlike the other numeric defaults here, this one is negative, so code reading it must not
	 * assume a positive value.
	 */
	int REPLICATION_TIMEOUT_DEFAULT = -1;
	
	String BACKUP_FAILOVER_READ_ONLY_ATTR = 
		"BACKUP_FAILOVER_READ_ONLY";
	
	boolean BACKUP_FAILOVER_READ_ONLY_DEFAULT = false;
	
	String SSL_PARAMETERS_ATTR = "SSL_PARAMETERS";
	
	String BACKUP_KEY_STORE_PASSWORD_ATTR = "BACKUP_KEY_STORE_PASSWORD";
	
	String BACKUP_KEY_STORE_PASSWORD_DEFAULT = "";
	
	String HANDSHAKE_TIMEOUT_ATTR = "HANDSHAKE_TIMEOUT";
	
	int HANDSHAKE_TIMEOUT_DEFAULT = 20;
	
	String PRIMARY_TRUST_STORE_PASSWORD_ATTR = 
		"PRIMARY_TRUST_STORE_PASSWORD";
	
	String PRIMARY_TRUST_STORE_PASSWORD_DEFAULT = "";
	
	String PRIMARY_KEY_STORE_PASSWORD_ATTR = 
		"PRIMARY_KEY_STORE_PASSWORD";
	
	String PRIMARY_KEY_STORE_PASSWORD_DEFAULT = "";
	
	String PRIMARY_KEY_STORE_FILE_ATTR = "PRIMARY_KEY_STORE_FILE";
	
	String PRIMARY_KEY_STORE_FILE_DEFAULT = "";
	
	String BACKUP_TRUST_STORE_PASSWORD_ATTR = "BACKUP_TRUST_STORE_PASSWORD";
	
	String BACKUP_TRUST_STORE_PASSWORD_DEFAULT = "";
	
	String BACKUP_TRUST_STORE_FILE_ATTR = 
		"BACKUP_TRUST_STORE_FILE";
	
	String BACKUP_TRUST_STORE_FILE_DEFAULT = "";
	
	String BACKUP_KEY_STORE_FILE_ATTR = "BACKUP_KEY_STORE_FILE";
	
	String BACKUP_KEY_STORE_FILE_DEFAULT = "";
	
	String CLOSE_TIMEOUT_ATTR = "CLOSE_TIMEOUT";
	
	int CLOSE_TIMEOUT_DEFAULT = 10;
	
	String CIPHER_SUITE_ATTR = "CIPHER_SUITE";
	
	String CIPHER_SUITE_DEFAULT = "";
	
	String PRIMARY_TRUST_STORE_FILE_ATTR = 
		"PRIMARY_TRUST_STORE_FILE";
	
	String PRIMARY_TRUST_STORE_FILE_DEFAULT = "";
	
	String RETRY_INTERVAL_ATTR = "RETRY_INTERVAL";
	
	int RETRY_INTERVAL_DEFAULT = 180;
	
	/*
	 * Runtime Attributes
	 */

	String CLASSPATH_ATTR = "CLASSPATH";
	
	String CONFIG_ELEMENT_REFERENCES_ATTR = "CONFIG_ELEMENT_REFERENCES";
	
	String BACKUP_CONFIG_ELEMENT_REF_ATTR = "BACKUP_CONFIG_ELEMENT_REF";
	
	String REPLICATION_CONNECTIONS_ELEMENT_REF_ATTR = "REPLICATION_CONNECTIONS_ELEMENT_REF";
	
	String HOST_DIRECTORY_ATTR = "HOST_DIRECTORY";
	
	String HOST_DIRECTORY_DEFAULT = ".";
	
	String TRACE_MASK_ATTR = "TRACE_MASK";
	
	String FILE_SYSTEM_STORAGE_ATTR = "FILE_SYSTEM_STORAGE";


	/*
	 * Management Service Attributes
	 */
	
	String PASSWORD_ATTR = "PASSWORD";
	
	String DOMAIN_NAME_ATTR = "DOMAIN_NAME";
	
	String DOMAIN_NAME_DEFAULT = "Domain1";
}
