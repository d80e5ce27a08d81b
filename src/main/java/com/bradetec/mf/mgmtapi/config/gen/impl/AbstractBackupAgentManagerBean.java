/*
 * Maps the backup agent manager's settings onto named attributes of the MgmtBeanBase store: the
 * archive name, the class name and the class path, each read through typed helpers with a matching
 * MetaData lookup. getConfigElementReferences builds a new BackupAgentManagerBean.AMReferences
 * wrapper on each call with createIfNotPresent false, and that nested class reads and writes the
 * reference to the primary agent manager through its parent bean.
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
import com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.constants.IBackupAgentManagerConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractBackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.BackupAgentManagerBean;

public abstract class AbstractBackupAgentManagerBean extends MgmtBeanBase
        implements IBackupAgentManagerConstants, IBackupAgentManagerBean {


    /**
     * The factory goes straight to MgmtBeanBase; no fields are declared here, so all state lives
     * in the superclass store.
     */
    public AbstractBackupAgentManagerBean(MgmtBeanFactory factory) {
        super(factory);
    }


    public String getArchiveName() throws MgmtException {
        return getStringAttribute("ARCHIVE_NAME");
    }

    /**
        This is the name of the jar for the agent
    */
    public void setArchiveName(String value) throws MgmtException {
        setStringAttribute("ARCHIVE_NAME", value);
    }


    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("ARCHIVE_NAME");
    }


    public String getClassname() throws MgmtException {
        return getStringAttribute("CLASSNAME");
    }

    /**
        This is the fully qualified classname for the agent
    */

    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException
    {
        return getAttributeMetaData("CLASSNAME");
    }


    public String getClasspath() throws MgmtException {
        return getStringAttribute("CLASSPATH");
    }

    /**
        This is the classpath for the given agent
    */
    public String getClasspath(String defValue) throws MgmtException {
        // Only AttributeNotFoundException is mapped to defValue; other MgmtExceptions propagate.
        // With CLASSPATH unset, getClasspath("lib") yields "lib".
        try {
            return getStringAttribute("CLASSPATH");
        } catch (AttributeNotFoundException e) {
            return defValue;
        }
    }

    /**
        This is the classpath for the given agent
    */
    public void setClasspath(String value) throws MgmtException {
        setStringAttribute("CLASSPATH", value);
    }


    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException
    {
        return getAttributeMetaData("CLASSPATH");
    }


    public IAMReferences getConfigElementReferences() throws MgmtException {
        // Each call creates a new wrapper and does not ask for a missing CONFIG_ELEMENT_REFERENCES
        // element to be made.
        return new BackupAgentManagerBean.AMReferences( this, "CONFIG_ELEMENT_REFERENCES", false );
    }


    public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException
    {
        return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
    }



    /**
     * Its one attribute is a bean reference under PRIMARY_AM_CONFIG_ELEMENT_REF, which mirrors the
     * BACKUP_AM_CONFIG_ELEMENT_REF reference held by the agent manager bean.
     */
    public static class AbstractAMReferences extends MgmtSubBeanBase
            implements IAbstractBackupAgentManagerBean.IAbstractAMReferences {

        public AbstractAMReferences(IMgmtBase parent, String attrName, boolean createIfNotPresent)
            throws MgmtException
        {
            super (parent, attrName, createIfNotPresent);
        }

        public IMgmtBeanBase getPrimaryAmConfigElementRef() throws MgmtException {
            return getReferenceAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF");
        }
        /**
         * Returns defValue only when the primary reference is absent; any other failure still
         * throws.
         */
        public IMgmtBeanBase getPrimaryAmConfigElementRef(IMgmtBeanBase defValue) throws MgmtException {
            try {
                return getReferenceAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF");
                }
            catch (AttributeNotFoundException e) {
                return defValue;
                }
            }


        /**
         * Writes through setReferenceAttribute under the same name that both getters and the
         * metadata lookup use.
         */
        public void setPrimaryAmConfigElementRef(IMgmtBeanBase value) throws MgmtException {
            setReferenceAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF", value);
            }


        public IMgmtAttributeMetaData getPrimaryAmConfigElementRefMetaData() throws MgmtException
        {
            return getAttributeMetaData("PRIMARY_AM_CONFIG_ELEMENT_REF");
        }

    }


}
