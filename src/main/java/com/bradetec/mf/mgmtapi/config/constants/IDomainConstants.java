/*
 * Holds the attribute keys and defaults for the domain configuration element, covering audit
 * switches, centralized logging, and log file size and rollover limits; the version strings come
 * from IVersion.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IDomainConstants extends IVersion
{
	String DS_TYPE = "MF_DOMAIN";
	
	/*
	 * Common Attributes
	 */

	String AUDIT_CONFIGURE_EVENTS_ATTR = "AUDIT_CONFIGURE_EVENTS";
	
	boolean AUDIT_CONFIGURE_EVENTS_DEFAULT = false;

	String LOG_FILE_ROLLOVER_SIZE_THRESHOLD_ATTR = 
			"LOG_FILE_ROLLOVER_SIZE_THRESHOLD";
		
	long LOG_FILE_ROLLOVER_SIZE_THRESHOLD_DEFAULT = 4194304; // 4 MB
	
	String FORCE_CENTRALIZED_LOGGING_ATTR = "FORCE_CENTRALIZED_LOGGING";
	
	boolean FORCE_CENTRALIZED_LOGGING_DEFAULT = false;
	
	String ENABLE_CENTRALIZED_AUDIT_ATTR = "ENABLE_CENTRALIZED_AUDIT";
	
	boolean ENABLE_CENTRALIZED_AUDIT_DEFAULT = false;
	
	String CENTRALIZED_LOG_FILE_ATTR = "CENTRALIZED_LOG_FILE";
	
	String DEFAULT_MANAGEMENT_AUDIT_CONFIG_ATTR = 
			"DEFAULT_MANAGEMENT_AUDIT_CONFIG";
		
	String AUTHENTICATION_DOMAIN_ATTR = "AUTHENTICATION_DOMAIN";
	
	String AUDIT_MANAGE_EVENTS_ATTR = "AUDIT_MANAGE_EVENTS";
	
	boolean AUDIT_MANAGE_EVENTS_DEFAULT = false;

	String LOG_FILE_SIZE_THRESHOLD_ATTR = "LOG_FILE_SIZE_THRESHOLD";
		
	/**
	 * Declared as long, like the rollover threshold; at 33554432 it is eight times the 4194304
	 * rollover default.
	 */
	long LOG_FILE_SIZE_THRESHOLD_DEFAULT = 33554432; // 32 MB

	// in minutes
	String LOG_FILE_ROLLOVER_TIME_INTERVAL_ATTR = 
			"LOG_FILE_ROLLOVER_TIME_INTERVAL";
		
	int LOG_FILE_ROLLOVER_TIME_INTERVAL_DEFAULT = 1440; // 1440 minutes == 24 hours.
}
