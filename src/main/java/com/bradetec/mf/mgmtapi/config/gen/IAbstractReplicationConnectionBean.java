/*
 * Declares the management contract for a bean that holds a keyed set of replication connections.
 * The outer bean exposes only the set and its metadata, and the map type gets, creates, adds and
 * deletes connection entries by string key. Each connection describes a named link with a
 * protocol, a weight, and primary and backup address and port pairs. Entries are typed with
 * interfaces from com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean, and every method
 * declares MgmtException.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

public interface IAbstractReplicationConnectionBean extends IMgmtBeanBase {
    /**
     * No setter exists for the connection set, so through this interface it is edited only through
     * the map's entry methods.
     */
    public com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean.IReplicationConnectionSetType getReplicationConnections() throws MgmtException;
    public IMgmtAttributeMetaData getReplicationConnectionsMetaData() throws MgmtException;
    public interface IAbstractReplicationConnectionSetType extends IMgmtMapBase {
        public com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean.IReplicationConnectionType getEntry(java.lang.String key) throws MgmtException;
        /**
         * createEntry takes no key; within this map type only addEntry ties a value to a key.
         */
        public com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean.IReplicationConnectionType createEntry() throws MgmtException;
        public void addEntry(java.lang.String key, com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean.IReplicationConnectionType value) throws MgmtException;
        public void deleteEntry(java.lang.String key) throws MgmtException;
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;
    }
    /**
     * Each connection has its own name attribute, and the interface does not tie it to the key
     * under which the entry sits in the map.
     */
    public interface IAbstractReplicationConnectionType extends IMgmtSubBeanBase {
        /**
         * Weight is an int with no range stated in the signature.
         */
        public int getWeight() throws MgmtException;
        public void setWeight(int weight) throws MgmtException;
        public IMgmtAttributeMetaData getWeightMetaData() throws MgmtException;
        public java.lang.String getBackupAddr() throws MgmtException;
        public void setBackupAddr(java.lang.String backupAddr) throws MgmtException;
        public IMgmtAttributeMetaData getBackupAddrMetaData() throws MgmtException;
        /**
         * Ports are plain ints and addresses plain Strings; the signatures do not limit ports to
         * the 0 to 65535 range.
         */
        public int getBackupPort() throws MgmtException;
        public void setBackupPort(int backupPort) throws MgmtException;
        public IMgmtAttributeMetaData getBackupPortMetaData() throws MgmtException;
        public java.lang.String getPrimaryAddr() throws MgmtException;
        public void setPrimaryAddr(java.lang.String primaryAddr) throws MgmtException;
        public IMgmtAttributeMetaData getPrimaryAddrMetaData() throws MgmtException;
        public java.lang.String getProtocol() throws MgmtException;
        public void setProtocol(java.lang.String protocol) throws MgmtException;
        public IMgmtAttributeMetaData getProtocolMetaData() throws MgmtException;
        public java.lang.String getName() throws MgmtException;
        public void setName(java.lang.String name) throws MgmtException;
        public IMgmtAttributeMetaData getNameMetaData() throws MgmtException;
        public int getPrimaryPort() throws MgmtException;
        public void setPrimaryPort(int primaryPort) throws MgmtException;
        public IMgmtAttributeMetaData getPrimaryPortMetaData() throws MgmtException;
    }
}
