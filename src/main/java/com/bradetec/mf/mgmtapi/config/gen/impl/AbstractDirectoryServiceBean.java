/*
 * Maps a directory service configuration bean onto named attributes held by the management bean
 * base class. Each property reads or writes a string, integer, boolean, reference or nested
 * sub-bean attribute under a fixed key, and each ...MetaData method returns the metadata for that
 * same key. Nested structures (replication parameters with SSL parameters inside them, element
 * references, and file-system storage) are wrapped by static sub-bean classes built on
 * MgmtSubBeanBase, each constructed with its owning bean as parent plus the attribute name it
 * lives under. Overloads that take a default value return it only when the attribute is absent.
 * setBackupConfigElementRef is the one setter that writes more than its own attribute: it also
 * creates a replication connection bean and installs new replication and SSL parameters on the
 * owning directory service bean.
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
 * Base for the directory service bean. Every accessor delegates to the typed get/set helpers of
 * MgmtBeanBase with a literal key, so a key renamed here must be renamed in the getter, setter and
 * metadata method together, or they will address different attributes.
 */
public abstract class AbstractDirectoryServiceBean extends MgmtBeanBase
    implements IDirectoryServiceConstants, IDirectoryServiceBean
{
    /**
     * The factory is passed straight to MgmtBeanBase; sub-beans of this bean reach it later
     * through getMgmtBeanFactory on their parent, as setBackupConfigElementRef does.
     */
    public AbstractDirectoryServiceBean( MgmtBeanFactory factory )
    {
        super ( factory );
    }

    /**
     * There is no default-value overload or setter for CLASSNAME here, so a missing attribute
     * surfaces as whatever exception getStringAttribute raises.
     */
    public java.lang.String getClassname() throws MgmtException {
        return getStringAttribute( "CLASSNAME" );
    }
    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException {
        return getAttributeMetaData("CLASSNAME");
    }

    public java.lang.String getClasspath() throws MgmtException {
        return getStringAttribute( "CLASSPATH" );
    }

    /**
     * Only AttributeNotFoundException is turned into defValue; any other MgmtException from the
     * lookup still propagates. A null defValue is returned as is.
     */
    public java.lang.String getClasspath( java.lang.String defValue )
        throws MgmtException {
        try {
            return getStringAttribute( "CLASSPATH" );
        } catch ( AttributeNotFoundException ee ) {
           return defValue;
        }
    }
    /**
     * CLASSPATH is the only string attribute of this bean with both a default-value getter and a
     * setter. HOST_DIRECTORY and DOMAIN_NAME have setters but no default overload.
     */
    public void setClasspath( java.lang.String value )
        throws MgmtException {
            setStringAttribute( "CLASSPATH", value );
    }
    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException {
        return getAttributeMetaData("CLASSPATH");
    }

    /**
     * Builds a new wrapper object on every call, passing false as the isNew flag;
     * createReplicationParameters differs only in passing true. Two calls therefore return two
     * distinct objects over the same attribute name.
     */
    public IDirectoryServiceBean.IReplicationParametersType getReplicationParameters () throws MgmtException
    {
        return new DirectoryServiceBean.ReplicationParametersType ( this, "REPLICATION_PARAMETERS", false );
    }
    
    /**
     * Stores the whole sub-bean through the generic setAttribute of the base class rather than a
     * typed helper, since the value is a structured sub-bean, not a scalar.
     */
    public void setReplicationParameters( IDirectoryServiceBean.IReplicationParametersType value ) throws MgmtException
    {
        super.setAttribute( "REPLICATION_PARAMETERS", value );
    } 
    
    /**
     * Use this, then fill the result and pass it to setReplicationParameters, to attach parameters
     * that are built from scratch; setBackupConfigElementRef follows exactly that order.
     */
    public IDirectoryServiceBean.IReplicationParametersType createReplicationParameters () throws MgmtException
    {
        return new DirectoryServiceBean.ReplicationParametersType ( this, "REPLICATION_PARAMETERS", true );
    }
    
    public IMgmtAttributeMetaData getReplicationParametersMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "REPLICATION_PARAMETERS" );
    }

    /**
     * Only a read accessor exists for the references sub-bean. Callers change references through
     * the returned wrapper's own setters, which is how setBackupConfigElementRef records the
     * replication connection.
     */
    public IDirectoryServiceBean.IDsReferencesType getConfigElementReferences () throws MgmtException
    {
        return new DirectoryServiceBean.DsReferencesType ( this, "CONFIG_ELEMENT_REFERENCES", false );
    }
    
    public IMgmtAttributeMetaData getConfigElementReferencesMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "CONFIG_ELEMENT_REFERENCES" );
    }

    public java.lang.String getHostDirectory() throws MgmtException {
        return getStringAttribute( "HOST_DIRECTORY" );
    }
    public void setHostDirectory( java.lang.String value )
        throws MgmtException {
            setStringAttribute( "HOST_DIRECTORY", value );
    }
    public IMgmtAttributeMetaData getHostDirectoryMetaData() throws MgmtException {
        return getAttributeMetaData("HOST_DIRECTORY");
    }

    /**
     * Read-only access to the storage sub-bean, again passing false for isNew; there is no create
     * or set counterpart for FILE_SYSTEM_STORAGE.
     */
    public IDirectoryServiceBean.IStorageType getFileSystemStorage () throws MgmtException
    {
        return new DirectoryServiceBean.StorageType ( this, "FILE_SYSTEM_STORAGE", false );
    }
    
    public IMgmtAttributeMetaData getFileSystemStorageMetaData () throws MgmtException
    {
        return getAttributeMetaData ( "FILE_SYSTEM_STORAGE" );
    }

    /**
     * getIntegerAttribute's result is returned as a primitive int, so no null can reach the
     * caller.
     */
    public int getTraceMask() throws MgmtException {
        return getIntegerAttribute( "TRACE_MASK" );
    }

    /**
     * Same default rule as getClasspath: only a missing TRACE_MASK yields defValue. For example,
     * getTraceMask(0) on a bean with no mask returns 0, while a stored mask of 5 returns 5.
     */
    public int getTraceMask(int defValue) throws MgmtException {
        try {
            return getIntegerAttribute( "TRACE_MASK" );
        } catch ( AttributeNotFoundException ee ) {
           return defValue;
        }
    }
    
    public void setTraceMask( int value )
        throws MgmtException {
            setIntegerAttribute( "TRACE_MASK", value );
    }
    
    public IMgmtAttributeMetaData getTraceMaskMetaData() throws MgmtException {
        return getAttributeMetaData("TRACE_MASK");
    }
    
    /**
     * DOMAIN_NAME has no default overload; absence is reported by the underlying getter.
     */
    public java.lang.String getDomainName() throws MgmtException {
        return getStringAttribute( "DOMAIN_NAME" );
    }
    
    public void setDomainName( java.lang.String value )
        throws MgmtException {
            setStringAttribute( "DOMAIN_NAME", value );
    }
    
    public IMgmtAttributeMetaData getDomainNameMetaData() throws MgmtException {
        return getAttributeMetaData("DOMAIN_NAME");
    }
    
    /**
     * Sub-bean holding replication settings under the parent's REPLICATION_PARAMETERS attribute.
     * Its scalar properties are plain get/set pairs; SSL settings form a further sub-bean nested
     * inside it.
     */
    public static class AbstractReplicationParametersType extends MgmtSubBeanBase
                            implements IAbstractDirectoryServiceBean.IAbstractReplicationParametersType
    {
        /**
         * The isNew flag is passed through unchanged; the bean accessors above pass false for
         * existing data and true for creation.
         */
        public AbstractReplicationParametersType( IMgmtBase parent, String name, boolean isNew ) throws MgmtException
        {
            super ( parent, name, isNew );
        }

        public boolean getDualActiveResolution() throws MgmtException {
            return getBooleanAttribute( "DUAL_ACTIVE_RESOLUTION" );
        }
        
        public void setDualActiveResolution( boolean value )
            throws MgmtException {
                setBooleanAttribute( "DUAL_ACTIVE_RESOLUTION", value );
        }
        
        public IMgmtAttributeMetaData getDualActiveResolutionMetaData() throws MgmtException {
            return getAttributeMetaData("DUAL_ACTIVE_RESOLUTION");
        }
        
        /**
         * Integer properties of this sub-bean have no default-value overloads, unlike
         * HANDSHAKE_TIMEOUT and CLOSE_TIMEOUT in the SSL sub-bean.
         */
        public int getPingInterval() throws MgmtException {
            return getIntegerAttribute( "PING_INTERVAL" );
        }
        
        public void setPingInterval( int value )
            throws MgmtException {
                setIntegerAttribute( "PING_INTERVAL", value );
        }
        
        public IMgmtAttributeMetaData getPingIntervalMetaData() throws MgmtException {
            return getAttributeMetaData("PING_INTERVAL");
        }
        
        public int getFailureDetectionTimeout() throws MgmtException {
            return getIntegerAttribute( "FAILURE_DETECTION_TIMEOUT" );
        }
        
        public void setFailureDetectionTimeout( int value )
            throws MgmtException {
                setIntegerAttribute( "FAILURE_DETECTION_TIMEOUT", value );
        }
        
        public IMgmtAttributeMetaData getFailureDetectionTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("FAILURE_DETECTION_TIMEOUT");
        }
        
        public int getMaxReplicationLogSize() throws MgmtException {
            return getIntegerAttribute( "MAX_REPLICATION_LOG_SIZE" );
        }
        
        public void setMaxReplicationLogSize( int value )
            throws MgmtException {
                setIntegerAttribute( "MAX_REPLICATION_LOG_SIZE", value );
        }
        
        public IMgmtAttributeMetaData getMaxReplicationLogSizeMetaData() throws MgmtException {
            return getAttributeMetaData("MAX_REPLICATION_LOG_SIZE");
        }
        
        public int getReplicationTimeout() throws MgmtException {
            return getIntegerAttribute( "REPLICATION_TIMEOUT" );
        }
        
        public void setReplicationTimeout( int value )
            throws MgmtException {
                setIntegerAttribute( "REPLICATION_TIMEOUT", value );
        }
        
        public IMgmtAttributeMetaData getReplicationTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("REPLICATION_TIMEOUT");
        }
        
        public boolean getBackupFailoverReadOnly() throws MgmtException {
            return getBooleanAttribute( "BACKUP_FAILOVER_READ_ONLY" );
        }
        
        public void setBackupFailoverReadOnly( boolean value )
            throws MgmtException {
                setBooleanAttribute( "BACKUP_FAILOVER_READ_ONLY", value );
        }
        
        public IMgmtAttributeMetaData getBackupFailoverReadOnlyMetaData() throws MgmtException {
            return getAttributeMetaData("BACKUP_FAILOVER_READ_ONLY");
        }

        /**
         * A new SslParametersType is built with this sub-bean, not the directory service bean, as
         * its parent, so SSL_PARAMETERS is nested one level below REPLICATION_PARAMETERS.
         */
        public IDirectoryServiceBean.ISslParametersType getSslParameters () throws MgmtException
        {
            return new DirectoryServiceBean.SslParametersType ( this, "SSL_PARAMETERS", false );
        }
        
        /**
         * Stores a sub-bean through the generic setAttribute, mirroring setReplicationParameters
         * on the outer bean.
         */
        public void setSslParameters( IDirectoryServiceBean.ISslParametersType value ) throws MgmtException
        {
            super.setAttribute( "SSL_PARAMETERS", value );
        } 
        
        /**
         * The same wrapper as getSslParameters but with isNew set to true;
         * setBackupConfigElementRef creates one of these and passes it back through
         * setSslParameters.
         */
        public IDirectoryServiceBean.ISslParametersType createSslParameters () throws MgmtException
        {
            return new DirectoryServiceBean.SslParametersType ( this, "SSL_PARAMETERS", true );
        }
        
        public IMgmtAttributeMetaData getSslParametersMetaData () throws MgmtException
        {
            return getAttributeMetaData ( "SSL_PARAMETERS" );
        }
        
        public int getRetryInterval() throws MgmtException {
            return getIntegerAttribute( "RETRY_INTERVAL" );
        }
        
        public void setRetryInterval( int value )
            throws MgmtException {
                setIntegerAttribute( "RETRY_INTERVAL", value );
        }
        
        public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException {
            return getAttributeMetaData("RETRY_INTERVAL");
        }
    }

    /**
     * Sub-bean under CONFIG_ELEMENT_REFERENCES holding two reference attributes, each of which
     * points to another management bean.
     */
    public static class AbstractDsReferencesType extends MgmtSubBeanBase
                            implements IAbstractDirectoryServiceBean.IAbstractDsReferencesType
    {
        /**
         * Keeps the parent so setBackupConfigElementRef can reach the factory, the parent's bean
         * name and the parent's other sub-beans.
         */
        private IMgmtBase parent = null;

        public AbstractDsReferencesType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException
        {
            super( parent, name, isNew );
            // Assigned after super so the field is set before any method of this object runs;
            // setBackupConfigElementRef depends on it being non-null.
            this.parent = parent;
        }

        public IMgmtBeanBase getBackupConfigElementRef() throws MgmtException {
            return getReferenceAttribute( "BACKUP_CONFIG_ELEMENT_REF" );
        }

        /**
         * Returns defValue only when BACKUP_CONFIG_ELEMENT_REF is absent; other lookup failures
         * propagate.
         */
        public IMgmtBeanBase getBackupConfigElementRef( IMgmtBeanBase defValue )
            throws MgmtException {
                try {
                    return getReferenceAttribute( "BACKUP_CONFIG_ELEMENT_REF" );
                } catch ( AttributeNotFoundException ee ) {
                    return defValue;
                }
        }
        
        /**
         * Precondition: parent must be an AbstractDirectoryServiceBean whose factory is an
         * MFMgmtBeanFactory, otherwise one of the casts below throws ClassCastException. Because
         * the casts come after the reference is written, such a failure leaves the reference
         * already stored.
         */
        public void setBackupConfigElementRef( IMgmtBeanBase value )
            throws MgmtException {
                // The reference is stored first. If this throws, none of the replication setup
                // below runs.
                setReferenceAttribute( "BACKUP_CONFIG_ELEMENT_REF", value );

                //Now that the backup directory service is set, we need to create Replication Connection bean for the DS and its backup
                // also, for now, we will set the ssl param in the dsbean to be empty.
                MFMgmtBeanFactory mfBeanFactory = ( MFMgmtBeanFactory )parent.getMgmtBeanFactory();
                // The directory service's own bean name is the starting point for placing the new
                // replication connection bean.
                String dsPath =  parent.getConfigBeanName();
                // Cuts the name at its last slash, keeping the parent folder. For example,
                // "/x/y/ds1" becomes "/x/y". A name without any slash makes lastIndexOf return -1,
                // and substring(0, -1) then throws StringIndexOutOfBoundsException.
                dsPath = dsPath.substring (0,dsPath.lastIndexOf("/") );

                // Runs on every call to this setter, so setting the backup reference again asks
                // the factory for another replication connection bean. The new bean is recorded
                // through a fresh DsReferencesType wrapper of the parent, not through this object.
                IReplicationConnectionBean reppConnBean = mfBeanFactory.createReplicationConnectionBean( dsPath );
                ( ( AbstractDirectoryServiceBean ) parent ).getConfigElementReferences().setReplicationConnectionsElementRef( reppConnBean );

                //set the SSL information for replication parameters of ds
                AbstractDirectoryServiceBean dsBean = ( ( AbstractDirectoryServiceBean ) parent );
                // The new parameters come from the create path, with isNew set to true, and the
                // SSL sub-bean is created inside them before either one is stored.
                IDirectoryServiceBean.IReplicationParametersType reppConnType = dsBean.createReplicationParameters();
                IDirectoryServiceBean.ISslParametersType sslParams = reppConnType.createSslParameters();
                // The SSL sub-bean must be attached to the replication parameters before those
                // parameters are handed to the directory service bean on the next line.
                reppConnType.setSslParameters( sslParams );
                // Writes the new parameters under REPLICATION_PARAMETERS on the parent, which is
                // the final step of the setup.
                dsBean.setReplicationParameters( reppConnType );
        }
        
        public IMgmtAttributeMetaData getBackupConfigElementRefMetaData() throws MgmtException {
            return getAttributeMetaData("BACKUP_CONFIG_ELEMENT_REF");
        }
        
        /**
         * Read by code that needs the replication connection bean registered by
         * setBackupConfigElementRef.
         */
        public IMgmtBeanBase getReplicationConnectionsElementRef() throws MgmtException {
            return getReferenceAttribute( "REPLICATION_CONNECTIONS_ELEMENT_REF" );
        }

        /**
         * Returns defValue only when REPLICATION_CONNECTIONS_ELEMENT_REF is absent, for example
         * before any backup reference has been set.
         */
        public IMgmtBeanBase getReplicationConnectionsElementRef( IMgmtBeanBase defValue )
            throws MgmtException {
                try {
                    return getReferenceAttribute( "REPLICATION_CONNECTIONS_ELEMENT_REF" );
                } catch ( AttributeNotFoundException ee ) {
                    return defValue;
                }
        }
        
        /**
         * Only writes this one reference and triggers no further setup, unlike
         * setBackupConfigElementRef, which calls this method.
         */
        public void setReplicationConnectionsElementRef( IMgmtBeanBase value )
            throws MgmtException {
                setReferenceAttribute( "REPLICATION_CONNECTIONS_ELEMENT_REF", value );
        }
        
        public IMgmtAttributeMetaData getReplicationConnectionsElementRefMetaData() throws MgmtException {
            return getAttributeMetaData("REPLICATION_CONNECTIONS_ELEMENT_REF");
        }
    }

    /**
     * Sub-bean under FILE_SYSTEM_STORAGE with a single string property.
     */
    public static class AbstractStorageType extends MgmtSubBeanBase
                            implements IAbstractDirectoryServiceBean.IAbstractStorageType
    {
        public AbstractStorageType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException
        {
            super ( parent, name, isNew );
        }

        public java.lang.String getPassword() throws MgmtException {
            return getStringAttribute( "PASSWORD" );
        }

        /**
         * Falls back to defValue only when PASSWORD is missing; other lookup failures propagate.
         */
        public java.lang.String getPassword( java.lang.String defValue )
            throws MgmtException {
            try {
                return getStringAttribute( "PASSWORD" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setPassword( java.lang.String value )
            throws MgmtException {
                setStringAttribute( "PASSWORD", value );
        }
        public IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException {
            return getAttributeMetaData("PASSWORD");
        }
    }

    /**
     * Sub-bean under SSL_PARAMETERS, nested inside the replication parameters. It holds key store
     * and trust store files and passwords for the primary and the backup side, plus timeouts and a
     * cipher suite. Every property here has a default-value getter.
     */
    public static class AbstractSslParametersType extends MgmtSubBeanBase
                            implements IAbstractDirectoryServiceBean.IAbstractSslParametersType
    {
        public AbstractSslParametersType( IMgmtBase parent, String name, boolean isNew ) throws MgmtException
        {
            super ( parent, name, isNew );
        }

        /**
         * String properties in this sub-bean follow one pattern: a plain getter, a getter whose
         * default applies only on AttributeNotFoundException, a setter, and a metadata lookup
         * under the same key.
         */
        public java.lang.String getBackupKeyStorePassword() throws MgmtException {
            return getStringAttribute( "BACKUP_KEY_STORE_PASSWORD" );
        }

        public java.lang.String getBackupKeyStorePassword( java.lang.String defValue )
            throws MgmtException {
            try {
                return getStringAttribute( "BACKUP_KEY_STORE_PASSWORD" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setBackupKeyStorePassword( java.lang.String value )
            throws MgmtException {
                setStringAttribute( "BACKUP_KEY_STORE_PASSWORD", value );
        }
        public IMgmtAttributeMetaData getBackupKeyStorePasswordMetaData() throws MgmtException {
            return getAttributeMetaData("BACKUP_KEY_STORE_PASSWORD");
        }
        
        public java.lang.String getPrimaryTrustStorePassword() throws MgmtException {
            return getStringAttribute( "PRIMARY_TRUST_STORE_PASSWORD" );
        }

        public java.lang.String getPrimaryTrustStorePassword( java.lang.String defValue )
            throws MgmtException {
            try {
                return getStringAttribute( "PRIMARY_TRUST_STORE_PASSWORD" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setPrimaryTrustStorePassword( java.lang.String value )
            throws MgmtException {
                setStringAttribute( "PRIMARY_TRUST_STORE_PASSWORD", value );
        }
        public IMgmtAttributeMetaData getPrimaryTrustStorePasswordMetaData() throws MgmtException {
            return getAttributeMetaData("PRIMARY_TRUST_STORE_PASSWORD");
        }

        /**
         * Returned as a primitive int, so the caller never sees a null; a missing value either
         * throws or, in the overload below, yields defValue.
         */
        public int getHandshakeTimeout() throws MgmtException {
            return getIntegerAttribute( "HANDSHAKE_TIMEOUT" );
        }

        /**
         * For example, getHandshakeTimeout(30) returns 30 when HANDSHAKE_TIMEOUT was never set,
         * and the stored value otherwise.
         */
        public int getHandshakeTimeout(int defValue) throws MgmtException {
            try {
                return getIntegerAttribute( "HANDSHAKE_TIMEOUT" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setHandshakeTimeout( int value )
            throws MgmtException {
                setIntegerAttribute( "HANDSHAKE_TIMEOUT", value );
        }
        public IMgmtAttributeMetaData getHandshakeTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("HANDSHAKE_TIMEOUT");
        }

        public java.lang.String getPrimaryKeyStorePassword() throws MgmtException {
            return getStringAttribute( "PRIMARY_KEY_STORE_PASSWORD" );
        }

        public java.lang.String getPrimaryKeyStorePassword( java.lang.String defValue )
            throws MgmtException {
            try {
                return getStringAttribute( "PRIMARY_KEY_STORE_PASSWORD" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setPrimaryKeyStorePassword( java.lang.String value )
            throws MgmtException {
                setStringAttribute( "PRIMARY_KEY_STORE_PASSWORD", value );
        }
        public IMgmtAttributeMetaData getPrimaryKeyStorePasswordMetaData() throws MgmtException {
            return getAttributeMetaData("PRIMARY_KEY_STORE_PASSWORD");
        }

        public java.lang.String getPrimaryKeyStoreFile() throws MgmtException {
            return getStringAttribute( "PRIMARY_KEY_STORE_FILE" );
        }

        public java.lang.String getPrimaryKeyStoreFile( java.lang.String defValue )
            throws MgmtException {
            try {
                return getStringAttribute( "PRIMARY_KEY_STORE_FILE" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setPrimaryKeyStoreFile( java.lang.String value )
            throws MgmtException {
                setStringAttribute( "PRIMARY_KEY_STORE_FILE", value );
        }
        public IMgmtAttributeMetaData getPrimaryKeyStoreFileMetaData() throws MgmtException {
            return getAttributeMetaData("PRIMARY_KEY_STORE_FILE");
        }

        public java.lang.String getBackupTrustStorePassword() throws MgmtException {
            return getStringAttribute( "BACKUP_TRUST_STORE_PASSWORD" );
        }

        public java.lang.String getBackupTrustStorePassword( java.lang.String defValue )
            throws MgmtException {
            try {
                return getStringAttribute( "BACKUP_TRUST_STORE_PASSWORD" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setBackupTrustStorePassword( java.lang.String value )
            throws MgmtException {
                setStringAttribute( "BACKUP_TRUST_STORE_PASSWORD", value );
        }
        public IMgmtAttributeMetaData getBackupTrustStorePasswordMetaData() throws MgmtException {
            return getAttributeMetaData("BACKUP_TRUST_STORE_PASSWORD");
        }

        public java.lang.String getBackupTrustStoreFile() throws MgmtException {
            return getStringAttribute( "BACKUP_TRUST_STORE_FILE" );
        }

        public java.lang.String getBackupTrustStoreFile( java.lang.String defValue )
            throws MgmtException {
            try {
                return getStringAttribute( "BACKUP_TRUST_STORE_FILE" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setBackupTrustStoreFile( java.lang.String value )
            throws MgmtException {
                setStringAttribute( "BACKUP_TRUST_STORE_FILE", value );
        }
        public IMgmtAttributeMetaData getBackupTrustStoreFileMetaData() throws MgmtException {
            return getAttributeMetaData("BACKUP_TRUST_STORE_FILE");
        }

        public java.lang.String getBackupKeyStoreFile() throws MgmtException {
            return getStringAttribute( "BACKUP_KEY_STORE_FILE" );
        }

        public java.lang.String getBackupKeyStoreFile( java.lang.String defValue )
            throws MgmtException {
            try {
                return getStringAttribute( "BACKUP_KEY_STORE_FILE" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setBackupKeyStoreFile( java.lang.String value )
            throws MgmtException {
                setStringAttribute( "BACKUP_KEY_STORE_FILE", value );
        }
        public IMgmtAttributeMetaData getBackupKeyStoreFileMetaData() throws MgmtException {
            return getAttributeMetaData("BACKUP_KEY_STORE_FILE");
        }

        /**
         * Same integer pattern as HANDSHAKE_TIMEOUT, including the default-value overload that
         * follows.
         */
        public int getCloseTimeout() throws MgmtException {
            return getIntegerAttribute( "CLOSE_TIMEOUT" );
        }

        public int getCloseTimeout(int defValue) throws MgmtException {
            try {
                return getIntegerAttribute( "CLOSE_TIMEOUT" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setCloseTimeout( int value )
            throws MgmtException {
                setIntegerAttribute( "CLOSE_TIMEOUT", value );
        }
        public IMgmtAttributeMetaData getCloseTimeoutMetaData() throws MgmtException {
            return getAttributeMetaData("CLOSE_TIMEOUT");
        }

        /**
         * The cipher suite is kept as a single string attribute; the code applies no parsing or
         * validation to it.
         */
        public java.lang.String getCipherSuite() throws MgmtException {
            return getStringAttribute( "CIPHER_SUITE" );
        }

        public java.lang.String getCipherSuite( java.lang.String defValue )
            throws MgmtException {
            try {
                return getStringAttribute( "CIPHER_SUITE" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setCipherSuite( java.lang.String value )
            throws MgmtException {
                setStringAttribute( "CIPHER_SUITE", value );
        }
        public IMgmtAttributeMetaData getCipherSuiteMetaData() throws MgmtException {
            return getAttributeMetaData("CIPHER_SUITE");
        }

        /**
         * The primary trust store file pairs with PRIMARY_TRUST_STORE_PASSWORD above, mirroring
         * the BACKUP_TRUST_STORE_FILE and BACKUP_TRUST_STORE_PASSWORD pair.
         */
        public java.lang.String getPrimaryTrustStoreFile() throws MgmtException {
            return getStringAttribute( "PRIMARY_TRUST_STORE_FILE" );
        }

        public java.lang.String getPrimaryTrustStoreFile( java.lang.String defValue )
            throws MgmtException {
            try {
                return getStringAttribute( "PRIMARY_TRUST_STORE_FILE" );
            } catch ( AttributeNotFoundException ee ) {
               return defValue;
            }
        }
        public void setPrimaryTrustStoreFile( java.lang.String value )
            throws MgmtException {
                setStringAttribute( "PRIMARY_TRUST_STORE_FILE", value );
        }
        public IMgmtAttributeMetaData getPrimaryTrustStoreFileMetaData() throws MgmtException {
            return getAttributeMetaData("PRIMARY_TRUST_STORE_FILE");
        }
    }

}
