package com.bradetec.mf.mgmtapi.config.constants;

/**
 * This interface specifies constants associated with Replication Connection configuration objects.
 */
public interface IReplicationConnectionConstants
{
    /** Data structure type of a Replication Connection configuration object. */
    public static final String DS_TYPE                        = "MF_REPLICATION_CONNECTION"; 

    /** Data structure current version of a Replication Connection configuration object. */
    public static final String DS_C_VERSION                   = "102"; 

    /** 
     * Data structure past version of a Replication Connection configuration object.
     */
    public static final String DS_P_VERSION                   = "7.5"; 

    /**
     * This specifies the attribute name used for the replication connection identifier in the 
     * associations of replication connections.
     */
    public static final String REPLICATION_CONNECTIONS_ATTR   = "REPLICATION_CONNECTIONS";

    /**
     * This specifies the attribute name used for the replication connection identifier in the 
     * association entry of a replication connection.
     */
    public static final String ENTRY_ATTR = "entry";

    /**
     * Attribute specifying the weight of this replication connection, used to balance between
     * multiple connections.
     */
    public static final String WEIGHT_ATTR         = "WEIGHT"; 

    /**
     * Default value of WEIGHT_ATTR.
     */
    public static final int    WEIGHT_DEFAULT      = 1; 

    /**
     * Attribute specifying the backup port of this replication connection.  The property 
     * name is BACKUP_PORT_ATTR.
     */
    public static final String BACKUP_PORT_ATTR    = "BACKUP_PORT"; 

    /**
     * Default value of BACKUP_PORT_ATTR.
     */
    public static final int    BACKUP_PORT_DEFAULT = 22516; 

    /**
     * Attribute specifying the backup network address of this replication connection.  
     */
    public static final String BACKUP_ADDR_ATTR    = "BACKUP_ADDR"; 

    /**
     * Attribute specifying the primary network address of this replication connection.  
     * The attribute name is PRIMARY_ADDR_ATTR.
     */
    public static final String PRIMARY_ADDR_ATTR   = "PRIMARY_ADDR"; 

    /**
     * Attribute specifying the protocol of this replication connection.
     */
    public static final String PROTOCOL_ATTR       = "PROTOCOL";

    /** 
     * Default value of PROTOCOL_ATTR.
     */
    public static final String PROTOCOL_DEFAULT     = "TCP";

    /**
     * Value used for replication over TCP connection.
     */
    public static final String PROTOCOL_TCP         = "TCP";
    
    /**
     * Value used for replication over SSL connection.
     */
    public static final String PROTOCOL_SSL         = "SSL";

    /**
     * Attribute specifying the primary port of this replication connection.  This property name 
     * is PRIMARY_PORT_ATTR.
     */
    public static final String PRIMARY_PORT_ATTR    = "PRIMARY_PORT";
    
    /**
     * This specifies the default value for PRIMARY_PORT_ATTR.
     */
    public static final int    PRIMARY_PORT_DEFAULT = 22516;

    /**
     * Attribute specifying the logical name of this replication connection.  It is used to
     * differentiate between multiple replication connections.
     */
    public static final String NAME_ATTR = "NAME";
    
}
