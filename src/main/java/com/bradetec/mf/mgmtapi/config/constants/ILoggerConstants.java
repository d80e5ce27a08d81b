package com.bradetec.mf.mgmtapi.config.constants;

/**
 * Attribute names and defaults for the logger element, keyed by DS_TYPE.
 */
public interface ILoggerConstants extends IVersion
{
    public static final String DS_TYPE = "MF_LOGGER";
    
    /**
     * Classname for the logger component.
     * 
     * <p> Type: String
     * <p> Access: Read-Only
     * <p> Static. Do not change.
     */
    public static final String CLASSNAME_ATTR	= "CLASSNAME";
    /**
     * Fixed value for CLASSNAME_ATTR; its comment marks the attribute read-only.
     */
    public static final String CLASSNAME_FIXED  = "com.bradetec.mf.framework.logger.LoggerComponent";
    
    // Common Archive attributes
    
    /**
     * Name of archive this element belongs to
     * 
     * <p> Type: String
     */
    public static final String ARCHIVE_NAME_ATTR	= "ARCHIVE_NAME";
    
    // Logger component specific attributes
    
    /**
     * Max lookback period of Logger in minutes.
     * 
     * <p> Type: int
     * <p> Default = 10 minutes.
     */
    public static final String MAX_LOOKBACK_PERIOD_ATTR	= "MAX_LOOKBACK_PERIOD";
    /**
     * In minutes, per the comment above, so the default lookback is 10 minutes.
     */
    public static final int MAX_LOOKBACK_PERIOD_DEFAULT	= 10;
    
    
    /////////////////////////////
    //  MetricsCollection Type //
    /////////////////////////////
    
        /** Attribute: MetricsCollection Type.
         * 
         * If not defined (null), no metrics are collected.
         * 
         * <p> Type: 'MetricsCollectionType'
         * <p> Access: Full
         */
        public static final String METRICS_ATTR = "METRICS";

            /**
             * Refresh rate in seconds
             * 
             * must be greater than the collection interval.
             * <p> Type: int
             * <p> Access: Full
             * <p> Default = 20
             */
            public static final String REFRESH_INTERVAL_ATTR = "REFRESH_INTERVAL";
    		/**
    		 * 20 seconds, which keeps the documented rule that refresh must exceed collection,
    		 * since the collection default is 10.
    		 */
    		public static final int REFRESH_INTERVAL_DEFAULT = 20;
                
            /**
             * Flag for whether or not repeat alert notifications are sent.
             * 
             * <p> Type: boolean
             * <p> Access: Full
             * <p> Default = false
             */
            public static final String REPEAT_ALERT_NOTIFICATIONS_ATTR = "REPEAT_ALERT_NOTIFICATIONS";
	    	/**
	    	 * With false, an alert notification is not sent again while the condition repeats.
	    	 */
	    	public static final boolean REPEAT_ALERT_NOTIFICATIONS_DEFAULT = false;


            /**
             * Collection interval in seconds
             * 
             * <p> Type: int
             * <p> Access: Full
             * <p> Default = 10
             */
            public static final String COLLECTION_INTERVAL_ATTR = "COLLECTION_INTERVAL";	    
    		/**
    		 * Any change to this default must stay below REFRESH_INTERVAL_DEFAULT, or the
    		 * documented refresh rule breaks.
    		 */
    		public static final int COLLECTION_INTERVAL_DEFAULT = 10;

    
    //////////////////////
    /// Runtime Config ///
    //////////////////////
    
    // runtime attributes
       
    /**
     * Classpath from the configuration.
     * 
     * <p> Type: String
     * <p> Optional
     */
    public static final String CLASSPATH_ATTR = "CLASSPATH";
    
    /**
     * Runtime Id of the Collections Monitor
     * used by this logger.
     * 
     * <p> Type: String
     */
    public static final String COLLECTIONS_MONITOR_RUNTIME_ID_ATTR = "COLLECTIONS_MONITOR_RUNTIME_ID";
    
    /**
     * Component Collections Type
     * 
     * <p> Type: 'ComponentCollectionsType'
     */
    public static final String COMPONENT_COLLECTIONS_ATTR = "COMPONENT_COLLECTIONS";

        /**
         * 
         * <p> Type: 'ComponentCollectionDescriptorType'
         */
        public static final String ENTRY_ATTR = "entry";

            /**
             * Path to the Log4j configuration file
             * 
             * <p> Type: String
             * <p> Optional
             */
            public static final String LOG4J_CONFIGURATION_FILE_PATH_ATTR = "LOG4J_CONFIGURATION_FILE_PATH";

            /**
             * Log entry delimiter
             * 
             * <p> Type: String
             * <p> Optional
             */
            public static final String L0G_TEXT_DELIMITER_ATTR = "L0G_TEXT_DELIMITER";
            
        /**
         * Collections monitor input poll interval in seconds
         * 
         * <p> Type: int
         * <p> Optional.
         */
        public static final String COLLECTIONS_MONITOR_POLL_INTERVAL_ATTR = "COLLECTIONS_MONITOR_POLL_INTERVAL";
	        /**
	         * Thirty seconds between polls of the collections monitor input.
	         */
	        public static final int COLLECTIONS_MONITOR_POLL_INTERVAL_DEFAULT = 30;

        /**
         * Values are matched as the literal strings below, spaces included.
         */
        public static final String LOG_FORMAT_ATTR = "LOG_FORMAT";
            /**
             * Holds the same text as LOG_FORMAT_DELIMITED_TEXT, so the default and that choice
             * compare equal.
             */
            public static final String LOG_FORMAT_DEFAULT = "DELIMITED TEXT";
            public static final String LOG_FORMAT_DELIMITED_TEXT = "DELIMITED TEXT";
            public static final String LOG_FORMAT_XML = "XML";            
            public static final String LOG_FORMAT_JAVA_OBJECT = "JAVA OBJECT";
        
}
