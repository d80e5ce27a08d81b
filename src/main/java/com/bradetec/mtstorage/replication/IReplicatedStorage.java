/*
 * Declares, by its signatures, the storage operations that replication drives: looking up log
 * positions, fetching log data by ID range or deep-sync data as ReplicationDataIndicator values,
 * applying received log or page bytes, controlling recovery, and reading or writing a short
 * persistent state per map name. Most methods throw IOException; the two data fetches can also
 * throw InterruptedException, and stopWaitingForData is declared alongside them.
 */
package com.bradetec.mtstorage.replication;

import java.io.IOException;
import java.util.HashMap;

public interface IReplicatedStorage
{
    public void setActiveReplicationContext(ActiveStorageManager replContext, long lastWrittenLogID);
    public long getIDAfterLastTransEnd() throws IOException;
    public ReplicationManager.ReplicationDataIndicator getLogDataForReplication(long startLogID, long endLogID) throws IOException, InterruptedException;
    public ReplicationManager.ReplicationDataIndicator startDeepSync() throws IOException;
    public void stopWaitingForData();
    public ReplicationManager.ReplicationDataIndicator getDeepSyncData(ReplicationManager.DeepSyncRequest dsReq) throws IOException, InterruptedException;
    public void stopRecoveryCloseImmediately() throws IOException;
    public boolean transactionEndedDuringRecovery() throws IOException;
    public boolean requiresDeepSync() throws IOException;
    public long getLogEndID() throws IOException;
    public void applyLogOrPage(ReplicationManager.ReplicationDataIndicator dataInd, byte[] data, int offset, int length) throws IOException;
    public void close() throws IOException;
    
    public short getPersistentReplicationState(String mapName) throws IOException;
    public void setPersistentReplicationState(String mapName, short state) throws IOException;
	public void checkWhetherMiddleOfBackup(String regionStr) throws IOException;
	public long getCreationTimestamp(String configuration, HashMap regionParams) throws IOException;
	public boolean dbExists(String name);
}
