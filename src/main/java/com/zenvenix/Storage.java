/*
 * Abstract handle on database storage whose static factories all hand off to PhysicalStorage. They
 * either open existing storage or create new storage, in plain form from a path or name and a
 * parameter map, or with replication driven by a controller, a state listener, three flags and an
 * array of channel configuration maps. Instances obtained this way are released with close().
 * setReplicationTracing switches replication tracing through PhysicalStorage. The public string
 * constants name replication, SSL and timeout settings.
 */
package com.zenvenix;

import com.zenvenix.imp.mtsonic.PhysicalStorage;

import java.util.HashMap;

//
// This class instantiates representative Database storage


public abstract class Storage {

    /**
     * Replication timing and log-size setting names; each value is the constant's own identifier
     * with the trailing _ATTR dropped.
     */
    public static final String REPLICATION_RETRY_INTERVAL_ATTR       = "REPLICATION_RETRY_INTERVAL";
    public static final String REPLICATION_PING_INTERVAL_ATTR        = "REPLICATION_PING_INTERVAL";
    public static final String REPLICATION_FAILURE_DETECTION_TIMEOUT_ATTR = "REPLICATION_FAILURE_DETECTION_TIMEOUT";
    public static final String MAX_REPLICATION_LOG_SIZE_ATTR         = "MAX_REPLICATION_LOG_SIZE";
    public static final String REPLICATION_TIMEOUT_ATTR              = "REPLICATION_TIMEOUT";

    /**
     * SSL settings for replication, with separate key and trust stores and passwords for primary
     * and backup; each value drops the constant's _ATTR or _ATT suffix.
     */
    public static final String REPLICATION_SSL_ATTR      = "REPLICATION_SSL";
    public static final String CIPHER_SUITE_ATTR         = "CIPHER_SUITE";
    public static final String PRIMARY_KEY_STORE_FILE_ATT        = "PRIMARY_KEY_STORE_FILE";
    public static final String PRIMARY_TRUST_STORE_FILE_ATT   = "PRIMARY_TRUST_STORE_FILE";
    public static final String BACKUP_KEY_STORE_FILE_ATT         = "BACKUP_KEY_STORE_FILE";
    public static final String BACKUP_TRUST_STORE_FILE_ATT    = "BACKUP_TRUST_STORE_FILE";
    public static final String PRIMARY_KEY_STORE_PASSWORD_ATT     = "PRIMARY_KEY_STORE_PASSWORD";
    public static final String PRIMARY_TRUST_STORE_PASSWORD_ATT = "PRIMARY_TRUST_STORE_PASSWORD";
    public static final String BACKUP_KEY_STORE_PASSWORD_ATT      = "BACKUP_KEY_STORE_PASSWORD";
    public static final String BACKUP_TRUST_STORE_PASSWORD_ATT  = "BACKUP_TRUST_STORE_PASSWORD";

    public static final String HANDSHAKE_TIMEOUT_ATT = "HANDSHAKE_TIMEOUT";
    public static final String CLOSE_TIMEOUT_ATT = "CLOSE_TIMEOUT";


    //
    // Open existing physical storage
    //
    public static Storage openStorage(String path, HashMap parameters)
        throws ObjectStoreException
    {
        // Each factory returns whatever PhysicalStorage returns and lets its ObjectStoreException
        // propagate unchanged.
        return PhysicalStorage.openPhysicalStorage(path,parameters);
    }

    //
    // Create physical storage for a new Storage
    //
    public static Storage createStorage(String name, HashMap parameters)
        throws ObjectStoreException
    {
        // The name goes to createPhysicalStorage in the position where openStorage passes a path.
        return PhysicalStorage.createPhysicalStorage(name,parameters);
    }

    //
    // Open existing physical storage with replication.
    //
    public static Storage openStorage(ReplicationController controller,
                                      ReplicationStateHandler callerStateListener,
                                      String path,
                                      HashMap storageParameters,
                                      boolean thisPrimary,
                                      boolean startActive,
                                      boolean autoDualActiveResolve,
                                      HashMap[] channelConfigs)
        throws ObjectStoreException
    {
        // All eight arguments pass straight through in order; this class does not inspect the
        // flags or the channel configurations.
        return PhysicalStorage.openPhysicalStorage(controller,callerStateListener,path,
                                                   storageParameters,thisPrimary,startActive,
                                                   autoDualActiveResolve,channelConfigs);
    }

    //
    // Create physical storage with replication.
    //
    public static Storage createStorage(ReplicationController controller,
                                        ReplicationStateHandler callerStateListener,
                                        String path,
                                        HashMap storageParameters,
                                        boolean thisPrimary,
                                        boolean startActive,
                                        boolean autoDualActiveResolve,
                                        HashMap[] channelConfigs)
        throws ObjectStoreException
    {
        // Mirrors the replicated openStorage, creating storage instead of opening it, with the
        // same argument order.
        return PhysicalStorage.createPhysicalStorage(controller,callerStateListener,path,
                                                     storageParameters,thisPrimary,startActive,
                                                     autoDualActiveResolve, channelConfigs);
    }

    //
    // Close a storage
    //
    public abstract void close() throws ObjectStoreException;


    //
    // Turn replication tracing on and off.  "trace_on" enables
    // tracing, "trace_full_on" enables verbose tracing.
    //
    public static void setReplicationTracing(boolean trace_on, boolean trace_full_on)
    {
        // Takes no storage, so the setting is not tied to any one instance.
        PhysicalStorage.setReplicationTracing(trace_on,trace_full_on);
    }

}
