/*
 * Names the attributes of one replication connection entry, nested by indentation under the
 * REPLICATION_CONNECTIONS key and its entry key, with defaults for weight, ports and protocol.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IReplicationConnectionConstants extends IVersion
{
    public static final String DS_TYPE = "MF_REPLICATION_CONNECTION";
    
    /**
     * Primary Connections
     * 
     * <p>Type: ReplicationConnectionsType
     * <p> Note: Replication Connection attributes belong to Directory Service.
     */
    public static final String REPLICATION_CONNECTIONS_ATTR = 
            "REPLICATION_CONNECTIONS";
    
        /**
         *  Name of Connection
         *  
         *  <p> Type: ReplicationConnectionEntryType
         */
        public static final String ENTRY_ATTR = "entry";
     
            public static final String WEIGHT_ATTR = "WEIGHT";
            
            public static final int WEIGHT_DEFAULT = 1;
            
            public static final String BACKUP_PORT_ATTR = "BACKUP_PORT";
            
            /**
             * The primary and backup ports share the same default of 22516, so when both are left
             * at their defaults the two port numbers are equal.
             */
            public static final int BACKUP_PORT_DEFAULT = 22516;
            
            public static final String BACKUP_ADDR_ATTR = "BACKUP_ADDR";
            
            public static final String PRIMARY_ADDR_ATTR = "PRIMARY_ADDR";
            
            public static final String PROTOCOL_ATTR = "PROTOCOL";
            	/**
            	 * The default holds the same text as PROTOCOL_TCP; compare protocol values with
            	 * equals against PROTOCOL_TCP or PROTOCOL_SSL rather than by reference.
            	 */
            	public static final String PROTOCOL_DEFAULT = "TCP";
            	public static final String PROTOCOL_TCP = "TCP";
            	public static final String PROTOCOL_SSL = "SSL";
                
            public static final String PRIMARY_PORT_ATTR = "PRIMARY_PORT";
            
            public static final int PRIMARY_PORT_DEFAULT = 22516;
            
            public static final String NAME_ATTR = "NAME";
    
}
