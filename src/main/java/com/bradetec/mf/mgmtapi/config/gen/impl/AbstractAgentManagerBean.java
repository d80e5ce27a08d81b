/*
 * Maps each agent manager setting onto a named attribute held by the MgmtBeanBase superclass.
 * Scalar getters and setters pass an attribute-name string to the typed get/set helpers, and each
 * matching MetaData method fetches the descriptor under that same name. Nested structures are
 * reached through wrapper objects: getMetrics and getConfigElementReferences build a new wrapper
 * on every call, bound to this bean and an attribute name with createIfNotPresent false, while
 * createMetrics passes true. The two nested static classes extend MgmtSubBeanBase and hold the
 * typed accessors for those wrappers, so their reads and writes go through the parent given at
 * construction.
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
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.constants.IAgentManagerConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.AgentManagerBean;

public abstract class AbstractAgentManagerBean extends MgmtBeanBase
        implements IAgentManagerConstants, IAgentManagerBean {


    /**
     * The factory is handed straight to MgmtBeanBase; this class declares no fields, so all of its
     * state sits behind the superclass.
     */
    public AbstractAgentManagerBean(MgmtBeanFactory factory) {
        super(factory);
    }


    public int getMinPollThreads() throws MgmtException {
        // The getter, the setter and the metadata call for a setting must use the identical
        // attribute-name string, or they would read and write different attributes.
        return getIntegerAttribute("MIN_POLL_THREADS");
    }

    /**
        Minimum number of alert tasks
    */
    public void setMinPollThreads(int value) throws MgmtException {
        setIntegerAttribute("MIN_POLL_THREADS", value);
    }


    public IMgmtAttributeMetaData getMinPollThreadsMetaData() throws MgmtException
    {
        return getAttributeMetaData("MIN_POLL_THREADS");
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


    public IMetricsCollectionType getMetrics() throws MgmtException {
        // A fresh wrapper is built on each call with createIfNotPresent false, so reading does not
        // ask for the METRICS sub-element to be made; the concrete type comes from
        // AgentManagerBean.
        return new AgentManagerBean.MetricsCollectionType( this, "METRICS", false );
    }

    /**
        This is an element represents the metrics collection interval for an agent
    */
    public void setMetrics(IMetricsCollectionType value) throws MgmtException {
        // The value is a whole sub-bean, so it goes through the generic superclass setAttribute
        // instead of a typed helper such as setIntegerAttribute.
        super.setAttribute("METRICS", value);
    }

    
    public IMetricsCollectionType createMetrics() throws MgmtException {
        // Builds the same wrapper as getMetrics but with createIfNotPresent true; use this when
        // METRICS may be absent and must be written.
        return new AgentManagerBean.MetricsCollectionType( this, "METRICS", true );
    }
    

    public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException
    {
        return getAttributeMetaData("METRICS");
    }


    public String getClasspath() throws MgmtException {
        return getStringAttribute("CLASSPATH");
    }

    /**
        This is the classpath for the given agent
    */
    public String getClasspath(String defValue) throws MgmtException {
        // Only AttributeNotFoundException becomes defValue; any other MgmtException still
        // propagates. Example: with CLASSPATH unset, getClasspath("lib") returns "lib", where
        // getClasspath() would let that exception through.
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


    public int getMaxPollThreads() throws MgmtException {
        // No code in this class relates this value to MIN_POLL_THREADS, so nothing here keeps the
        // maximum at or above the minimum.
        return getIntegerAttribute("MAX_POLL_THREADS");
    }

    /**
        Maximum number of alert tasks
    */
    public void setMaxPollThreads(int value) throws MgmtException {
        setIntegerAttribute("MAX_POLL_THREADS", value);
    }


    public IMgmtAttributeMetaData getMaxPollThreadsMetaData() throws MgmtException
    {
        return getAttributeMetaData("MAX_POLL_THREADS");
    }


    public IAMReferences getConfigElementReferences() throws MgmtException {
        // Like getMetrics, this always passes createIfNotPresent false; the backup reference
        // inside is read and written through the returned AMReferences object.
        return new AgentManagerBean.AMReferences( this, "CONFIG_ELEMENT_REFERENCES", false );
    }


    public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException
    {
        return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
    }


    public int getFaultDetectionInterval() throws MgmtException {
        return getIntegerAttribute("FAULT_DETECTION_INTERVAL");
    }

    /**
        This is the interval for polling for the status of a given system.
    */
    public void setFaultDetectionInterval(int value) throws MgmtException {
        setIntegerAttribute("FAULT_DETECTION_INTERVAL", value);
    }


    public IMgmtAttributeMetaData getFaultDetectionIntervalMetaData() throws MgmtException
    {
        return getAttributeMetaData("FAULT_DETECTION_INTERVAL");
    }



    /**
     * Typed view of a sub-element; the parent and attribute name given to MgmtSubBeanBase decide
     * where its refresh interval, repeat-alert flag and collection interval are stored.
     */
    public static class AbstractMetricsCollectionType extends MgmtSubBeanBase
            implements IAbstractAgentManagerBean.IAbstractMetricsCollectionType {

        public AbstractMetricsCollectionType(IMgmtBase parent, String attrName, boolean createIfNotPresent)
            throws MgmtException
        {
            super (parent, attrName, createIfNotPresent);
        }

        public int getRefreshInterval() throws MgmtException {
            return getIntegerAttribute("REFRESH_INTERVAL");
        }

        public void setRefreshInterval(int value) throws MgmtException {
            setIntegerAttribute("REFRESH_INTERVAL", value);
        }


        public IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException
        {
            return getAttributeMetaData("REFRESH_INTERVAL");
        }


        public boolean getRepeatAlertNotifications() throws MgmtException {
            return getBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS");
        }

        public void setRepeatAlertNotifications(boolean value) throws MgmtException {
            setBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS", value);
        }


        public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData() throws MgmtException
        {
            return getAttributeMetaData("REPEAT_ALERT_NOTIFICATIONS");
        }


        public int getCollectionInterval() throws MgmtException {
            return getIntegerAttribute("COLLECTION_INTERVAL");
        }

        public void setCollectionInterval(int value) throws MgmtException {
            setIntegerAttribute("COLLECTION_INTERVAL", value);
        }


        public IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException
        {
            return getAttributeMetaData("COLLECTION_INTERVAL");
        }

    }




    /**
     * Wraps the CONFIG_ELEMENT_REFERENCES sub-element, whose one attribute is a reference to
     * another bean rather than a scalar.
     */
    public static class AbstractAMReferences extends MgmtSubBeanBase
            implements IAbstractAgentManagerBean.IAbstractAMReferences {

        public AbstractAMReferences(IMgmtBase parent, String attrName, boolean createIfNotPresent)
            throws MgmtException
        {
            super (parent, attrName, createIfNotPresent);
        }

        public IMgmtBeanBase getBackupAmConfigElementRef() throws MgmtException {
            return getReferenceAttribute("BACKUP_AM_CONFIG_ELEMENT_REF");
        }
        /**
         * Returns defValue only when the backup reference is absent, so a caller can treat an
         * agent manager without a backup as a normal case; other failures still throw.
         */
        public IMgmtBeanBase getBackupAmConfigElementRef(IMgmtBeanBase defValue) throws MgmtException {
            try {
                return getReferenceAttribute("BACKUP_AM_CONFIG_ELEMENT_REF");
                }
            catch (AttributeNotFoundException e) {
                return defValue;
                }
            }


        public void setBackupAmConfigElementRef(IMgmtBeanBase value) throws MgmtException {
            setReferenceAttribute("BACKUP_AM_CONFIG_ELEMENT_REF", value);
            }


        public IMgmtAttributeMetaData getBackupAmConfigElementRefMetaData() throws MgmtException
        {
            return getAttributeMetaData("BACKUP_AM_CONFIG_ELEMENT_REF");
        }

    }


}
