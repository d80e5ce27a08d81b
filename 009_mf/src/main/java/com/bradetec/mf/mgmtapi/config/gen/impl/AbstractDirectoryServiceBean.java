/*
 * Typed accessors for a directory-service configuration bean. Each method reads or writes one
 * named attribute through the inherited MgmtBeanBase string, integer, boolean, reference or
 * metadata calls. Structured attributes (replication parameters, config element references, file
 * system storage, SSL parameters) are reached through sub-bean objects built with this bean (or an
 * enclosing sub-bean) as parent, the attribute name and a flag: getters pass false and create
 * methods pass true. Setting the backup config element reference also creates a replication
 * connection bean and fresh replication and SSL parameter blocks on the owning bean.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mf.mgmtapi.config.constants.IDirectoryServiceConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.impl.DirectoryServiceBean;

/**
 * Only the top-level attributes live here; the nested static classes model the structured values.
 * Classname and the two nested-reference attributes have no setter in this class, so they are
 * exposed read-only at this level.
 */
public abstract class AbstractDirectoryServiceBean extends MgmtBeanBase implements IDirectoryServiceConstants,  IDirectoryServiceBean{

 public AbstractDirectoryServiceBean(MgmtBeanFactory mgmtFactory) {
    super(mgmtFactory);
 }
	
	public String getClassname() throws MgmtException{
		return getStringAttribute("CLASSNAME");
	}

	public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException{
		return getAttributeMetaData("CLASSNAME");
	}

	public String getClasspath() throws MgmtException{
		return getStringAttribute("CLASSPATH");
	}
	
	/**
	 * Only AttributeNotFoundException is turned into defaultValue; any other MgmtException from
	 * the lookup still reaches the caller. Classpath and trace mask have this overload, the other
	 * top-level attributes do not.
	 */
	public String getClasspath(String defaultValue) throws MgmtException {
		try {
			return getStringAttribute("CLASSPATH");
		} catch (AttributeNotFoundException anf) {
			return defaultValue;
		}
	}

	public void setClasspath(String attr) throws MgmtException{
		setStringAttribute("CLASSPATH", attr);
	}

	public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException{
		return getAttributeMetaData("CLASSPATH");
	}

	/**
	 * A new wrapper is built on every call and nothing is cached, so two calls give two distinct
	 * objects bound to the same attribute name.
	 */
	public IDirectoryServiceBean.IReplicationParametersType getReplicationParameters() throws MgmtException{
		return new DirectoryServiceBean.ReplicationParametersType(this, "REPLICATION_PARAMETERS", false);
	}
	
	/**
	 * Stored through the base class's generic setAttribute, not a typed setter, because the value
	 * is a whole sub-bean.
	 */
	public void setReplicationParameters(IDirectoryServiceBean.IReplicationParametersType c) throws MgmtException{
		super.setAttribute("REPLICATION_PARAMETERS", c);
	}

	/**
	 * Same wrapper type as the getter but with the add flag true; setBackupConfigElementRef
	 * follows this call with setReplicationParameters to attach the result.
	 */
	public IDirectoryServiceBean.IReplicationParametersType createReplicationParameters() throws MgmtException{
		return new DirectoryServiceBean.ReplicationParametersType(this, "REPLICATION_PARAMETERS", true);
	}

	public IMgmtAttributeMetaData getReplicationParametersMetaData() throws MgmtException{
		return getAttributeMetaData("REPLICATION_PARAMETERS");
	}

	/**
	 * Returned with the add flag false; the references are changed through the returned object's
	 * setters rather than a setter on this bean.
	 */
	public IDirectoryServiceBean.IDsReferencesType getConfigElementReferences() throws MgmtException{
		return new DirectoryServiceBean.DsReferencesType(this, "CONFIG_ELEMENT_REFERENCES", false);
	}
	

	public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException{
		return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
	}

	public String getHostDirectory() throws MgmtException{
		return getStringAttribute("HOST_DIRECTORY");
	}

	public void setHostDirectory(String attr) throws MgmtException{
		setStringAttribute("HOST_DIRECTORY", attr);
	}

	public IMgmtAttributeMetaData getHostDirectoryMetaData() throws MgmtException{
		return getAttributeMetaData("HOST_DIRECTORY");
	}

	/**
	 * Like the config element references, storage has only a getter and metadata here; the
	 * password is set on the returned object.
	 */
	public IDirectoryServiceBean.IStorageType getFileSystemStorage() throws MgmtException{
		return new DirectoryServiceBean.StorageType(this, "FILE_SYSTEM_STORAGE", false);
	}
	

	public IMgmtAttributeMetaData getFileSystemStorageMetaData() throws MgmtException{
		return getAttributeMetaData("FILE_SYSTEM_STORAGE");
	}

	public int getTraceMask() throws MgmtException{
		return getIntegerAttribute("TRACE_MASK");
	}
	
	/**
	 * Returns defaultValue only when the attribute is absent; since the return type is a primitive
	 * int, the default also spares callers a missing-value case.
	 */
	public int getTraceMask(int defaultValue) throws MgmtException {
		try {
			return getIntegerAttribute("TRACE_MASK");
		} catch (AttributeNotFoundException anf) {
			return defaultValue;
		}
	}

	public void setTraceMask(int attr) throws MgmtException{
		setIntegerAttribute("TRACE_MASK", attr);
	}

	public IMgmtAttributeMetaData getTraceMaskMetaData() throws MgmtException{
		return getAttributeMetaData("TRACE_MASK");
	}

	public String getDomainName() throws MgmtException{
		return getStringAttribute("DOMAIN_NAME");
	}

	public void setDomainName(String attr) throws MgmtException{
		setStringAttribute("DOMAIN_NAME", attr);
	}

	public IMgmtAttributeMetaData getDomainNameMetaData() throws MgmtException{
		return getAttributeMetaData("DOMAIN_NAME");
	}


	/**
	 * Sub-bean for the REPLICATION_PARAMETERS attribute; it has no get-with-default overloads, so
	 * a missing attribute surfaces as AttributeNotFoundException from every getter.
	 */
	public static class  AbstractReplicationParametersType extends MgmtSubBeanBase implements IAbstractDirectoryServiceBean.IAbstractReplicationParametersType{

		public AbstractReplicationParametersType(IMgmtBase parent, String attrName, boolean add) throws MgmtException{
			super(parent, attrName, add);
		}

		public boolean getDualActiveResolution() throws MgmtException{
			return getBooleanAttribute("DUAL_ACTIVE_RESOLUTION");
		}

		public void setDualActiveResolution(boolean attr) throws MgmtException{
			setBooleanAttribute("DUAL_ACTIVE_RESOLUTION", attr);
		}

		public IMgmtAttributeMetaData getDualActiveResolutionMetaData() throws MgmtException{
			return getAttributeMetaData("DUAL_ACTIVE_RESOLUTION");
		}

		public int getPingInterval() throws MgmtException{
			return getIntegerAttribute("PING_INTERVAL");
		}

		public void setPingInterval(int attr) throws MgmtException{
			setIntegerAttribute("PING_INTERVAL", attr);
		}

		public IMgmtAttributeMetaData getPingIntervalMetaData() throws MgmtException{
			return getAttributeMetaData("PING_INTERVAL");
		}

		public int getFailureDetectionTimeout() throws MgmtException{
			return getIntegerAttribute("FAILURE_DETECTION_TIMEOUT");
		}

		public void setFailureDetectionTimeout(int attr) throws MgmtException{
			setIntegerAttribute("FAILURE_DETECTION_TIMEOUT", attr);
		}

		public IMgmtAttributeMetaData getFailureDetectionTimeoutMetaData() throws MgmtException{
			return getAttributeMetaData("FAILURE_DETECTION_TIMEOUT");
		}

		public int getMaxReplicationLogSize() throws MgmtException{
			return getIntegerAttribute("MAX_REPLICATION_LOG_SIZE");
		}

		public void setMaxReplicationLogSize(int attr) throws MgmtException{
			setIntegerAttribute("MAX_REPLICATION_LOG_SIZE", attr);
		}

		public IMgmtAttributeMetaData getMaxReplicationLogSizeMetaData() throws MgmtException{
			return getAttributeMetaData("MAX_REPLICATION_LOG_SIZE");
		}

		public int getReplicationTimeout() throws MgmtException{
			return getIntegerAttribute("REPLICATION_TIMEOUT");
		}

		public void setReplicationTimeout(int attr) throws MgmtException{
			setIntegerAttribute("REPLICATION_TIMEOUT", attr);
		}

		public IMgmtAttributeMetaData getReplicationTimeoutMetaData() throws MgmtException{
			return getAttributeMetaData("REPLICATION_TIMEOUT");
		}

		public boolean getBackupFailoverReadOnly() throws MgmtException{
			return getBooleanAttribute("BACKUP_FAILOVER_READ_ONLY");
		}

		public void setBackupFailoverReadOnly(boolean attr) throws MgmtException{
			setBooleanAttribute("BACKUP_FAILOVER_READ_ONLY", attr);
		}

		public IMgmtAttributeMetaData getBackupFailoverReadOnlyMetaData() throws MgmtException{
			return getAttributeMetaData("BACKUP_FAILOVER_READ_ONLY");
		}

		/**
		 * The SSL block nests one level deeper, with this replication-parameters object as its
		 * parent rather than the top-level bean.
		 */
		public IDirectoryServiceBean.ISslParametersType getSslParameters() throws MgmtException{
			return new DirectoryServiceBean.SslParametersType(this, "SSL_PARAMETERS", false);
		}
	
		public void setSslParameters(IDirectoryServiceBean.ISslParametersType c) throws MgmtException{
			super.setAttribute("SSL_PARAMETERS", c);
		}

		/**
		 * The add flag true mirrors createReplicationParameters; setBackupConfigElementRef creates
		 * the SSL block this way and then stores it with setSslParameters.
		 */
		public IDirectoryServiceBean.ISslParametersType createSslParameters() throws MgmtException{
			return new DirectoryServiceBean.SslParametersType(this, "SSL_PARAMETERS", true);
		}

		public IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException{
			return getAttributeMetaData("SSL_PARAMETERS");
		}

		public int getRetryInterval() throws MgmtException{
			return getIntegerAttribute("RETRY_INTERVAL");
		}

		public void setRetryInterval(int attr) throws MgmtException{
			setIntegerAttribute("RETRY_INTERVAL", attr);
		}

		public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException{
			return getAttributeMetaData("RETRY_INTERVAL");
		}

	}

	/**
	 * Sub-bean holding two references to other configuration beans: the backup element and the
	 * replication connections element.
	 */
	public static class  AbstractDsReferencesType extends MgmtSubBeanBase implements IAbstractDirectoryServiceBean.IAbstractDsReferencesType{

		/**
		 * Kept so setBackupConfigElementRef can reach the factory and config name and cast it to
		 * AbstractDirectoryServiceBean. That cast throws ClassCastException if the wrapper was
		 * built with any other IMgmtBase as parent.
		 */
		private IMgmtBase parent = null;

		public AbstractDsReferencesType(IMgmtBase parent, String attrName, boolean add) throws MgmtException{
			super(parent, attrName, add);
			this.parent = parent;
		}

		public IMgmtBeanBase getBackupConfigElementRef() throws MgmtException{
			return getReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF");
		}
	
		/**
		 * Returns defaultValue only when the reference attribute is absent; other MgmtException
		 * cases propagate.
		 */
		public IMgmtBeanBase getBackupConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException{
			try {
				return getReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}
		
		
		/**
		 * Beyond storing the reference, this rewrites the parent: it points the replication
		 * connections reference at a newly created bean and replaces the replication parameters
		 * with fresh empty ones. Calling it twice therefore creates a second connection bean and
		 * discards any replication settings made in between.
		 */
		public void setBackupConfigElementRef(IMgmtBeanBase c) throws MgmtException{
			
			
				
			// set bc ref, create rc ref, create r params
			setReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF", c);
			
			// Both the parent cast and the factory cast to MFMgmtBeanFactory must succeed, or a
			// ClassCastException is thrown after the backup reference has already been stored.
			MFMgmtBeanFactory sdmf = (MFMgmtBeanFactory)((IMgmtBase)parent).getMgmtBeanFactory();
			String parentCfgName = ((IMgmtBase)parent).getConfigBeanName();
			// Drops the last path segment, e.g. "a/b/c" gives "a/b". The name must contain "/",
			// otherwise lastIndexOf returns -1 and substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			String scopelessConfigName = parentCfgName.substring(0,parentCfgName.lastIndexOf("/"));
			// The new connection bean is recorded through a fresh references wrapper taken from
			// the parent, not through this object, so it writes the same CONFIG_ELEMENT_REFERENCES
			// attribute by a separate instance.
			IReplicationConnectionBean rcBean = sdmf.createReplicationConnectionBean( scopelessConfigName );
			((AbstractDirectoryServiceBean)parent).getConfigElementReferences().setReplicationConnectionsElementRef((IMgmtBeanBase)rcBean);
			
			// The order matters: the SSL block is created from rpObj and must be attached to it
			// before rpObj itself is stored on the parent bean.
			IDirectoryServiceBean.IReplicationParametersType rpObj = ((AbstractDirectoryServiceBean)parent).createReplicationParameters();
			IDirectoryServiceBean.ISslParametersType sslObj = rpObj.createSslParameters();
			rpObj.setSslParameters(sslObj);
			((AbstractDirectoryServiceBean)parent).setReplicationParameters(rpObj);
		}

		public IMgmtAttributeMetaData getBackupConfigElementRefMetaData() throws MgmtException{
			return getAttributeMetaData("BACKUP_CONFIG_ELEMENT_REF");
		}

		public IMgmtBeanBase getReplicationConnectionsElementRef() throws MgmtException{
			return getReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
		}
	
		public IMgmtBeanBase getReplicationConnectionsElementRef(IMgmtBeanBase defaultValue) throws MgmtException{
			try {
				return getReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}
		
		/**
		 * A plain reference write, unlike setBackupConfigElementRef: it creates nothing and leaves
		 * the replication parameters untouched.
		 */
		public void setReplicationConnectionsElementRef(IMgmtBeanBase c) throws MgmtException{
			setReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF", c);
		}

		public IMgmtAttributeMetaData getReplicationConnectionsElementRefMetaData() throws MgmtException{
			return getAttributeMetaData("REPLICATION_CONNECTIONS_ELEMENT_REF");
		}

	}

	/**
	 * Sub-bean for FILE_SYSTEM_STORAGE holding a single password string, with a get-with-default
	 * overload for when it is unset.
	 */
	public static class  AbstractStorageType extends MgmtSubBeanBase implements IAbstractDirectoryServiceBean.IAbstractStorageType{

		public AbstractStorageType(IMgmtBase parent, String attrName, boolean add) throws MgmtException{
			super(parent, attrName, add);
		}

		public String getPassword() throws MgmtException{
		return getStringAttribute("PASSWORD");
		}

		public String getPassword(String defaultValue) throws MgmtException {
			try {
				return getStringAttribute("PASSWORD");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setPassword(String attr) throws MgmtException{
			setStringAttribute("PASSWORD", attr);
		}

		public IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException{
			return getAttributeMetaData("PASSWORD");
		}

	}

	/**
	 * Sub-bean for SSL_PARAMETERS inside the replication parameters. It holds key and trust store
	 * files and passwords for the primary and backup sides, handshake and close timeouts and a
	 * cipher suite. Every getter here has a default-value overload.
	 */
	public static class  AbstractSslParametersType extends MgmtSubBeanBase implements IAbstractDirectoryServiceBean.IAbstractSslParametersType{

		public AbstractSslParametersType(IMgmtBase parent, String attrName, boolean add) throws MgmtException{
			super(parent, attrName, add);
		}

		public String getBackupKeyStorePassword() throws MgmtException{
		return getStringAttribute("BACKUP_KEY_STORE_PASSWORD");
		}

		public String getBackupKeyStorePassword(String defaultValue) throws MgmtException {
			try {
				return getStringAttribute("BACKUP_KEY_STORE_PASSWORD");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setBackupKeyStorePassword(String attr) throws MgmtException{
			setStringAttribute("BACKUP_KEY_STORE_PASSWORD", attr);
		}

		public IMgmtAttributeMetaData getBackupKeyStorePasswordMetaData() throws MgmtException{
			return getAttributeMetaData("BACKUP_KEY_STORE_PASSWORD");
		}

		public String getPrimaryTrustStorePassword() throws MgmtException{
		return getStringAttribute("PRIMARY_TRUST_STORE_PASSWORD");
		}

		public String getPrimaryTrustStorePassword(String defaultValue) throws MgmtException {
			try {
				return getStringAttribute("PRIMARY_TRUST_STORE_PASSWORD");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setPrimaryTrustStorePassword(String attr) throws MgmtException{
			setStringAttribute("PRIMARY_TRUST_STORE_PASSWORD", attr);
		}

		public IMgmtAttributeMetaData getPrimaryTrustStorePasswordMetaData() throws MgmtException{
			return getAttributeMetaData("PRIMARY_TRUST_STORE_PASSWORD");
		}

		public int getHandshakeTimeout() throws MgmtException{
			return getIntegerAttribute("HANDSHAKE_TIMEOUT");
		}
		
		/**
		 * Falls back to defaultValue only on AttributeNotFoundException, so an unset timeout can
		 * be given a default without catching it at each call site.
		 */
		public int getHandshakeTimeout(int defaultValue) throws MgmtException {
			try {
				return getIntegerAttribute("HANDSHAKE_TIMEOUT");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setHandshakeTimeout(int attr) throws MgmtException{
			setIntegerAttribute("HANDSHAKE_TIMEOUT", attr);
		}

		public IMgmtAttributeMetaData getHandshakeTimeoutMetaData() throws MgmtException{
			return getAttributeMetaData("HANDSHAKE_TIMEOUT");
		}

		public String getPrimaryKeyStorePassword() throws MgmtException{
		return getStringAttribute("PRIMARY_KEY_STORE_PASSWORD");
		}

		public String getPrimaryKeyStorePassword(String defaultValue) throws MgmtException {
			try {
				return getStringAttribute("PRIMARY_KEY_STORE_PASSWORD");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setPrimaryKeyStorePassword(String attr) throws MgmtException{
			setStringAttribute("PRIMARY_KEY_STORE_PASSWORD", attr);
		}

		public IMgmtAttributeMetaData getPrimaryKeyStorePasswordMetaData() throws MgmtException{
			return getAttributeMetaData("PRIMARY_KEY_STORE_PASSWORD");
		}

		public String getPrimaryKeyStoreFile() throws MgmtException{
		return getStringAttribute("PRIMARY_KEY_STORE_FILE");
		}

		public String getPrimaryKeyStoreFile(String defaultValue) throws MgmtException {
			try {
				return getStringAttribute("PRIMARY_KEY_STORE_FILE");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setPrimaryKeyStoreFile(String attr) throws MgmtException{
			setStringAttribute("PRIMARY_KEY_STORE_FILE", attr);
		}

		public IMgmtAttributeMetaData getPrimaryKeyStoreFileMetaData() throws MgmtException{
			return getAttributeMetaData("PRIMARY_KEY_STORE_FILE");
		}

		public String getBackupTrustStorePassword() throws MgmtException{
		return getStringAttribute("BACKUP_TRUST_STORE_PASSWORD");
		}

		public String getBackupTrustStorePassword(String defaultValue) throws MgmtException {
			try {
				return getStringAttribute("BACKUP_TRUST_STORE_PASSWORD");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setBackupTrustStorePassword(String attr) throws MgmtException{
			setStringAttribute("BACKUP_TRUST_STORE_PASSWORD", attr);
		}

		public IMgmtAttributeMetaData getBackupTrustStorePasswordMetaData() throws MgmtException{
			return getAttributeMetaData("BACKUP_TRUST_STORE_PASSWORD");
		}

		public String getBackupTrustStoreFile() throws MgmtException{
		return getStringAttribute("BACKUP_TRUST_STORE_FILE");
		}

		public String getBackupTrustStoreFile(String defaultValue) throws MgmtException {
			try {
				return getStringAttribute("BACKUP_TRUST_STORE_FILE");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setBackupTrustStoreFile(String attr) throws MgmtException{
			setStringAttribute("BACKUP_TRUST_STORE_FILE", attr);
		}

		public IMgmtAttributeMetaData getBackupTrustStoreFileMetaData() throws MgmtException{
			return getAttributeMetaData("BACKUP_TRUST_STORE_FILE");
		}

		public String getBackupKeyStoreFile() throws MgmtException{
		return getStringAttribute("BACKUP_KEY_STORE_FILE");
		}

		public String getBackupKeyStoreFile(String defaultValue) throws MgmtException {
			try {
				return getStringAttribute("BACKUP_KEY_STORE_FILE");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setBackupKeyStoreFile(String attr) throws MgmtException{
			setStringAttribute("BACKUP_KEY_STORE_FILE", attr);
		}

		public IMgmtAttributeMetaData getBackupKeyStoreFileMetaData() throws MgmtException{
			return getAttributeMetaData("BACKUP_KEY_STORE_FILE");
		}

		public int getCloseTimeout() throws MgmtException{
			return getIntegerAttribute("CLOSE_TIMEOUT");
		}
		
		/**
		 * Same default rule as the handshake timeout: only a missing CLOSE_TIMEOUT yields
		 * defaultValue.
		 */
		public int getCloseTimeout(int defaultValue) throws MgmtException {
			try {
				return getIntegerAttribute("CLOSE_TIMEOUT");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setCloseTimeout(int attr) throws MgmtException{
			setIntegerAttribute("CLOSE_TIMEOUT", attr);
		}

		public IMgmtAttributeMetaData getCloseTimeoutMetaData() throws MgmtException{
			return getAttributeMetaData("CLOSE_TIMEOUT");
		}

		public String getCipherSuite() throws MgmtException{
		return getStringAttribute("CIPHER_SUITE");
		}

		public String getCipherSuite(String defaultValue) throws MgmtException {
			try {
				return getStringAttribute("CIPHER_SUITE");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setCipherSuite(String attr) throws MgmtException{
			setStringAttribute("CIPHER_SUITE", attr);
		}

		public IMgmtAttributeMetaData getCipherSuiteMetaData() throws MgmtException{
			return getAttributeMetaData("CIPHER_SUITE");
		}

		public String getPrimaryTrustStoreFile() throws MgmtException{
		return getStringAttribute("PRIMARY_TRUST_STORE_FILE");
		}

		public String getPrimaryTrustStoreFile(String defaultValue) throws MgmtException {
			try {
				return getStringAttribute("PRIMARY_TRUST_STORE_FILE");
			} catch (AttributeNotFoundException anf) {
				return defaultValue;
			}
		}

		public void setPrimaryTrustStoreFile(String attr) throws MgmtException{
			setStringAttribute("PRIMARY_TRUST_STORE_FILE", attr);
		}

		public IMgmtAttributeMetaData getPrimaryTrustStoreFileMetaData() throws MgmtException{
			return getAttributeMetaData("PRIMARY_TRUST_STORE_FILE");
		}

	}

}
