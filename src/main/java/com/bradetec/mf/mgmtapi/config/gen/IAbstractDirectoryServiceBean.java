/*
 * Declares the management contract for a directory service bean. It has scalar attributes such as
 * classname, classpath, host directory, trace mask and domain name, plus nested sub-beans for
 * replication parameters, configuration element references and file system storage. SSL parameters
 * sit one level deeper, inside replication parameters. Each attribute has a getter, usually a
 * setter, and a metadata accessor returning IMgmtAttributeMetaData. Sub-bean getters return
 * interfaces from com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean, while the nested abstract
 * interfaces here declare the accessors such sub-beans offer, and every method declares
 * MgmtException.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

public interface IAbstractDirectoryServiceBean extends IMgmtBeanBase {
    /**
     * Classname has only a getter and a metadata accessor here; no setter is declared, so it
     * cannot be changed through this interface.
     */
    public java.lang.String getClassname() throws MgmtException;
    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;
    public java.lang.String getClasspath() throws MgmtException;
    /**
     * This overload takes a parameter named defaultValue of the attribute's own type; only some
     * attributes carry one, for example none of the replication parameters do.
     */
    public java.lang.String getClasspath(java.lang.String defaultValue) throws MgmtException;
    public void setClasspath(java.lang.String classpath) throws MgmtException;
    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;
    /**
     * Replication parameters can be read, replaced with setReplicationParameters, or built with
     * createReplicationParameters; the created object has exactly the type the setter accepts, so
     * it can be passed straight to it.
     */
    public com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean.IReplicationParametersType getReplicationParameters() throws MgmtException;
    public void setReplicationParameters(com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean.IReplicationParametersType replicationParameters) throws MgmtException;
    public com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean.IReplicationParametersType createReplicationParameters() throws MgmtException;
    public IMgmtAttributeMetaData getReplicationParametersMetaData() throws MgmtException;
    /**
     * Config element references have a getter but no setter or create method, so through this
     * interface their values change only via the returned sub-bean's own setters.
     */
    public com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean.IDsReferencesType getConfigElementReferences() throws MgmtException;
    public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;
    /**
     * Host directory is a plain String with getter and setter but no defaultValue overload.
     */
    public java.lang.String getHostDirectory() throws MgmtException;
    public void setHostDirectory(java.lang.String hostDirectory) throws MgmtException;
    public IMgmtAttributeMetaData getHostDirectoryMetaData() throws MgmtException;
    /**
     * File system storage, like the references, has no setter or create method; its password is
     * edited on the returned sub-bean.
     */
    public com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean.IStorageType getFileSystemStorage() throws MgmtException;
    public IMgmtAttributeMetaData getFileSystemStorageMetaData() throws MgmtException;
    /**
     * Trace mask is a plain int; the interface constrains neither its range nor the meaning of its
     * bits.
     */
    public int getTraceMask() throws MgmtException;
    public int getTraceMask(int defaultValue) throws MgmtException;
    public void setTraceMask(int traceMask) throws MgmtException;
    public IMgmtAttributeMetaData getTraceMaskMetaData() throws MgmtException;
    /**
     * Domain name has a getter and setter only, with no defaultValue overload.
     */
    public java.lang.String getDomainName() throws MgmtException;
    public void setDomainName(java.lang.String domainName) throws MgmtException;
    public IMgmtAttributeMetaData getDomainNameMetaData() throws MgmtException;
    /**
     * The storage sub-bean holds a single password attribute, carried as a plain String through
     * its getter, setter and defaultValue overload.
     */
    public interface IAbstractStorageType extends IMgmtSubBeanBase {
        public java.lang.String getPassword() throws MgmtException;
        public java.lang.String getPassword(java.lang.String defaultValue) throws MgmtException;
        public void setPassword(java.lang.String password) throws MgmtException;
        public IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException;
    }
    /**
     * Ping interval, failure detection timeout, max replication log size, replication timeout and
     * retry interval are all ints with no unit in their signatures, so callers cannot learn units
     * from this interface.
     */
    public interface IAbstractReplicationParametersType extends IMgmtSubBeanBase {
        /**
         * Dual active resolution and backup failover read-only are booleans with just a getter, a
         * setter and a metadata accessor.
         */
        public boolean getDualActiveResolution() throws MgmtException;
        public void setDualActiveResolution(boolean dualActiveResolution) throws MgmtException;
        public IMgmtAttributeMetaData getDualActiveResolutionMetaData() throws MgmtException;
        public int getPingInterval() throws MgmtException;
        public void setPingInterval(int pingInterval) throws MgmtException;
        public IMgmtAttributeMetaData getPingIntervalMetaData() throws MgmtException;
        public int getFailureDetectionTimeout() throws MgmtException;
        public void setFailureDetectionTimeout(int failureDetectionTimeout) throws MgmtException;
        public IMgmtAttributeMetaData getFailureDetectionTimeoutMetaData() throws MgmtException;
        public int getMaxReplicationLogSize() throws MgmtException;
        public void setMaxReplicationLogSize(int maxReplicationLogSize) throws MgmtException;
        public IMgmtAttributeMetaData getMaxReplicationLogSizeMetaData() throws MgmtException;
        public int getReplicationTimeout() throws MgmtException;
        public void setReplicationTimeout(int replicationTimeout) throws MgmtException;
        public IMgmtAttributeMetaData getReplicationTimeoutMetaData() throws MgmtException;
        public boolean getBackupFailoverReadOnly() throws MgmtException;
        public void setBackupFailoverReadOnly(boolean backupFailoverReadOnly) throws MgmtException;
        public IMgmtAttributeMetaData getBackupFailoverReadOnlyMetaData() throws MgmtException;
        /**
         * SSL parameters nest inside replication parameters and follow the same get, set and
         * create trio as the replication parameters on the outer bean.
         */
        public com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean.ISslParametersType getSslParameters() throws MgmtException;
        public void setSslParameters(com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean.ISslParametersType sslParameters) throws MgmtException;
        public com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean.ISslParametersType createSslParameters() throws MgmtException;
        public IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException;
        public int getRetryInterval() throws MgmtException;
        public void setRetryInterval(int retryInterval) throws MgmtException;
        public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;
    }
    /**
     * The references sub-bean holds two links typed only as IMgmtBeanBase, so the signatures do
     * not restrict which kind of bean is referenced.
     */
    public interface IAbstractDsReferencesType extends IMgmtSubBeanBase {
        /**
         * Both references have a defaultValue overload that takes an IMgmtBeanBase.
         */
        public IMgmtBeanBase getBackupConfigElementRef() throws MgmtException;
        public IMgmtBeanBase getBackupConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException;
        public void setBackupConfigElementRef(IMgmtBeanBase backupConfigElementRef) throws MgmtException;
        public IMgmtAttributeMetaData getBackupConfigElementRefMetaData() throws MgmtException;
        public IMgmtBeanBase getReplicationConnectionsElementRef() throws MgmtException;
        public IMgmtBeanBase getReplicationConnectionsElementRef(IMgmtBeanBase defaultValue) throws MgmtException;
        public void setReplicationConnectionsElementRef(IMgmtBeanBase replicationConnectionsElementRef) throws MgmtException;
        public IMgmtAttributeMetaData getReplicationConnectionsElementRefMetaData() throws MgmtException;
    }
    /**
     * Every SSL attribute, strings and ints alike, has a defaultValue overload, unlike the
     * replication parameters sub-bean, where none do.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase {
        /**
         * Key stores and trust stores come in primary and backup pairs, each with its own file
         * attribute and its own password attribute, giving four file and password pairs in all.
         */
        public java.lang.String getBackupKeyStorePassword() throws MgmtException;
        public java.lang.String getBackupKeyStorePassword(java.lang.String defaultValue) throws MgmtException;
        public void setBackupKeyStorePassword(java.lang.String backupKeyStorePassword) throws MgmtException;
        public IMgmtAttributeMetaData getBackupKeyStorePasswordMetaData() throws MgmtException;
        public java.lang.String getPrimaryTrustStorePassword() throws MgmtException;
        public java.lang.String getPrimaryTrustStorePassword(java.lang.String defaultValue) throws MgmtException;
        public void setPrimaryTrustStorePassword(java.lang.String primaryTrustStorePassword) throws MgmtException;
        public IMgmtAttributeMetaData getPrimaryTrustStorePasswordMetaData() throws MgmtException;
        /**
         * The handshake and close timeouts are ints whose unit is not stated in the signatures.
         */
        public int getHandshakeTimeout() throws MgmtException;
        public int getHandshakeTimeout(int defaultValue) throws MgmtException;
        public void setHandshakeTimeout(int handshakeTimeout) throws MgmtException;
        public IMgmtAttributeMetaData getHandshakeTimeoutMetaData() throws MgmtException;
        public java.lang.String getPrimaryKeyStorePassword() throws MgmtException;
        public java.lang.String getPrimaryKeyStorePassword(java.lang.String defaultValue) throws MgmtException;
        public void setPrimaryKeyStorePassword(java.lang.String primaryKeyStorePassword) throws MgmtException;
        public IMgmtAttributeMetaData getPrimaryKeyStorePasswordMetaData() throws MgmtException;
        public java.lang.String getPrimaryKeyStoreFile() throws MgmtException;
        public java.lang.String getPrimaryKeyStoreFile(java.lang.String defaultValue) throws MgmtException;
        public void setPrimaryKeyStoreFile(java.lang.String primaryKeyStoreFile) throws MgmtException;
        public IMgmtAttributeMetaData getPrimaryKeyStoreFileMetaData() throws MgmtException;
        public java.lang.String getBackupTrustStorePassword() throws MgmtException;
        public java.lang.String getBackupTrustStorePassword(java.lang.String defaultValue) throws MgmtException;
        public void setBackupTrustStorePassword(java.lang.String backupTrustStorePassword) throws MgmtException;
        public IMgmtAttributeMetaData getBackupTrustStorePasswordMetaData() throws MgmtException;
        public java.lang.String getBackupTrustStoreFile() throws MgmtException;
        public java.lang.String getBackupTrustStoreFile(java.lang.String defaultValue) throws MgmtException;
        public void setBackupTrustStoreFile(java.lang.String backupTrustStoreFile) throws MgmtException;
        public IMgmtAttributeMetaData getBackupTrustStoreFileMetaData() throws MgmtException;
        public java.lang.String getBackupKeyStoreFile() throws MgmtException;
        public java.lang.String getBackupKeyStoreFile(java.lang.String defaultValue) throws MgmtException;
        public void setBackupKeyStoreFile(java.lang.String backupKeyStoreFile) throws MgmtException;
        public IMgmtAttributeMetaData getBackupKeyStoreFileMetaData() throws MgmtException;
        public int getCloseTimeout() throws MgmtException;
        public int getCloseTimeout(int defaultValue) throws MgmtException;
        public void setCloseTimeout(int closeTimeout) throws MgmtException;
        public IMgmtAttributeMetaData getCloseTimeoutMetaData() throws MgmtException;
        /**
         * The cipher suite is a single String rather than a list.
         */
        public java.lang.String getCipherSuite() throws MgmtException;
        public java.lang.String getCipherSuite(java.lang.String defaultValue) throws MgmtException;
        public void setCipherSuite(java.lang.String cipherSuite) throws MgmtException;
        public IMgmtAttributeMetaData getCipherSuiteMetaData() throws MgmtException;
        public java.lang.String getPrimaryTrustStoreFile() throws MgmtException;
        public java.lang.String getPrimaryTrustStoreFile(java.lang.String defaultValue) throws MgmtException;
        public void setPrimaryTrustStoreFile(java.lang.String primaryTrustStoreFile) throws MgmtException;
        public IMgmtAttributeMetaData getPrimaryTrustStoreFileMetaData() throws MgmtException;
    }
}
