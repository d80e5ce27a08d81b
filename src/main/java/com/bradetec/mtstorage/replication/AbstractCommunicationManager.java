/*
 * Abstract contract for a replication transport that is opened with per-connection config maps
 * plus shared parameters, sends replication and state messages as maps, and reports communication
 * status to registered listeners.
 */
package com.bradetec.mtstorage.replication;

import java.io.IOException;
import java.util.HashMap;

abstract class AbstractCommunicationManager {
	
    abstract void open(HashMap[] connConfigs, HashMap commParameters) throws IOException;
    
    /**
     * close the communicaton manager
     */    
    abstract void close();
    abstract void sendReplicationMessage(HashMap map) throws IOException;
    /**
     * Sends a header map together with len bytes of buffer starting at off;
     * ActiveStorageManager.sendData uses it for log data.
     */
    abstract void sendReplicationMessage(HashMap dataIndicatorMap, byte[] buffer, int off, int len) throws IOException;
    abstract void sendStateMessage(HashMap map) throws IOException;
    abstract IStateListener getStateReporter();
    abstract void addListener(ICommunicationStatusHandler listener);
}
