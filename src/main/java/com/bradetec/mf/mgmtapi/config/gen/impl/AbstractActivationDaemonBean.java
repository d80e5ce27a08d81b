/*
 * Typed accessors for one activation-daemon management bean and its nested configuration. Each
 * getter, setter and metadata method passes a fixed attribute name to a typed read or write method
 * inherited from the management base classes. Collection attributes are wrapped in map objects,
 * AbstractContainersSet and AbstractScheduleList, whose entries are sub-beans, AbstractChildType
 * and AbstractScheduleType. Data flows from bean to container set to container entry, then from
 * the entry's schedule list to schedule entries. Every wrapper and entry is built as the concrete
 * subclass from ActivationDaemonBean, so that class decides the behaviour actually returned to
 * callers.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.constants.IActivationDaemonConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.impl.ActivationDaemonBean;

/**
 * Top-level bean; subclasses inherit the typed attribute access and gain the constants interface,
 * so attribute names stay strings matched against the bean's stored attributes.
 */
public abstract class AbstractActivationDaemonBean extends MgmtBeanBase implements IActivationDaemonConstants, IActivationDaemonBean
{
    /**
     * The factory goes straight to MgmtBeanBase, which holds it for attribute reads and writes;
     * this class keeps no state of its own.
     */
    public AbstractActivationDaemonBean( MgmtBeanFactory factory )
    {
        super( factory );
    }

    // attribute ARCHIVE_NAME
    public String getArchiveName() throws MgmtException
    {
        // Reads the attribute as a string under the exact key "ARCHIVE_NAME"; a misspelt key here
        // would fail at run time, not at compile time.
        return getStringAttribute( "ARCHIVE_NAME" );
    }

    public void setArchiveName( String value ) throws MgmtException
    {
        setStringAttribute( "ARCHIVE_NAME", value );
    }

    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException
    {
        return getAttributeMetaData( "ARCHIVE_NAME" );
    }

    // attribute CLASSPATH
    public String getClasspath() throws MgmtException
    {
        return getStringAttribute( "CLASSPATH" );
    }

    /**
     * Only AttributeNotFoundException is swallowed; any other MgmtException still propagates. For
     * example, with CLASSPATH absent and a default of "lib", the call returns "lib", while a
     * failed read for another reason throws.
     */
    public String getClasspath(String defaultValue) throws MgmtException
    {
      try
      {
        return getStringAttribute( "CLASSPATH" );
      }
      catch (AttributeNotFoundException e)
      {
        return defaultValue;
      }
    }

    public void setClasspath( String value ) throws MgmtException
    {
        setStringAttribute( "CLASSPATH", value );
    }

    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException
    {
        return getAttributeMetaData( "CLASSPATH" );
    }

    // attribute CLASSNAME
    public String getClassname() throws MgmtException
    {
        // This class declares a getter and metadata for CLASSNAME but no setter, and no
        // default-value overload, so a missing value throws.
        return getStringAttribute( "CLASSNAME" );
    }

    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException
    {
        return getAttributeMetaData( "CLASSNAME" );
    }

    // attribute CONTAINERS
    public IActivationDaemonBean.IContainersSet getContainers() throws MgmtException
    {
        // Builds a new wrapper on each call with createEmpty false, so it views the existing
        // CONTAINERS attribute; two calls return distinct objects, so compare contents rather than
        // identity.
        return new ActivationDaemonBean.ContainersSet( this, "CONTAINERS", false );
    }

    public IMgmtAttributeMetaData getContainersMetaData() throws MgmtException
    {
        return getAttributeMetaData( "CONTAINERS" );
    }

    /**
     * Keyed collection of container entries stored under the parent's named attribute; the
     * createEmpty flag is forwarded to MgmtMapBase, which decides whether a new empty collection
     * is set up.
     */
    public static class AbstractContainersSet extends MgmtMapBase implements IAbstractActivationDaemonBean.IAbstractContainersSet
    {
        public AbstractContainersSet( IMgmtBase parent, String attributeName, boolean createEmpty ) throws MgmtException
        {
            super( parent, attributeName, createEmpty );
        }

        public IActivationDaemonBean.IChildType getContainer( String key ) throws MgmtException
        {
            // The key is passed as the sub-bean's attribute name with createEmpty false, so this
            // looks up an existing entry rather than making one.
            return new ActivationDaemonBean.ChildType( this, key, false );
        }

        public IActivationDaemonBean.IChildType createContainer() throws MgmtException
        {
            // Uses the fixed element name "container" instead of a key, with createEmpty true; no
            // key is chosen here, so the result is meant to be handed to addContainer, which
            // supplies the key.
            return new ActivationDaemonBean.ChildType( this, "container", true );
        }

        public void addContainer( String key, IActivationDaemonBean.IChildType value ) throws MgmtException
        {
            // Stores the entry under the caller's key through MgmtMapBase.add; what happens on a
            // duplicate key is decided there.
            super.add ( key, value );
        }

        public void deleteContainer( String key ) throws MgmtException
        {
            super.delete ( key );
        }

        public IMgmtAttributeMetaData getContainerMetaData() throws MgmtException
        {
            // Metadata is looked up by the element name "container", the same name createContainer
            // uses, so it describes a single entry's shape, not the map.
            return getAttributeMetaData( "container" );
        }

    }

    /**
     * One container entry: a sub-bean whose attributes are stored under its parent map, holding
     * schedules, retry settings, launch options and a reference to another bean.
     */
    public static class AbstractChildType extends MgmtSubBeanBase implements IAbstractActivationDaemonBean.IAbstractChildType
    {
        public AbstractChildType( IMgmtBase parent, String attributeName, boolean createEmpty ) throws MgmtException
        {
            super( parent, attributeName, createEmpty );
        }

        // attribute SCHEDULES
        public IActivationDaemonBean.IScheduleList getSchedules() throws MgmtException
        {
            // With createEmpty false this wraps the schedules already stored; createSchedules
            // below passes true to start a new empty list instead.
            return new ActivationDaemonBean.ScheduleList( this, "SCHEDULES", false );
        }

        public void setSchedules( IActivationDaemonBean.IScheduleList value ) throws MgmtException
        {
            // Writes the whole list object back as the SCHEDULES attribute, so a list from
            // createSchedules must be set here to be attached to this entry.
            super.setAttribute( "SCHEDULES", value );
        }

        public IActivationDaemonBean.IScheduleList createSchedules() throws MgmtException
        {
            return new ActivationDaemonBean.ScheduleList( this, "SCHEDULES", true );
        }

        public IMgmtAttributeMetaData getSchedulesMetaData() throws MgmtException
        {
            return getAttributeMetaData( "SCHEDULES" );
        }

        // attribute WORKING_DIRECTORY
        public String getWorkingDirectory() throws MgmtException
        {
            return getStringAttribute( "WORKING_DIRECTORY" );
        }

        public String getWorkingDirectory(String defaultValue) throws MgmtException
        {
          try
          {
            // As with CLASSPATH, only a missing attribute yields defaultValue; other failures
            // still throw.
            return getStringAttribute( "WORKING_DIRECTORY" );
          }
          catch (AttributeNotFoundException e)
          {
            return defaultValue;
          }
        }

        public void setWorkingDirectory( String value ) throws MgmtException
        {
            setStringAttribute( "WORKING_DIRECTORY", value );
        }

        public IMgmtAttributeMetaData getWorkingDirectoryMetaData() throws MgmtException
        {
            return getAttributeMetaData( "WORKING_DIRECTORY" );
        }

        // attribute RETRY_INTERVAL_SECONDS
        public long getRetryIntervalSeconds() throws MgmtException
        {
            // Read as a long, while RETRY_TIMES below is read as an int, so the two retry settings
            // use different numeric accessors and ranges.
            return getLongAttribute( "RETRY_INTERVAL_SECONDS" );
        }

        public void setRetryIntervalSeconds( long value ) throws MgmtException
        {
            setLongAttribute( "RETRY_INTERVAL_SECONDS", value );
        }

        public IMgmtAttributeMetaData getRetryIntervalSecondsMetaData() throws MgmtException
        {
            return getAttributeMetaData( "RETRY_INTERVAL_SECONDS" );
        }

        // attribute CONTAINER_REF
        public IMgmtBeanBase getContainerRef() throws MgmtException
        {
            // A reference attribute that holds another management bean rather than a plain value;
            // setContainerRef writes it through the matching reference setter.
            return getReferenceAttribute( "CONTAINER_REF" );
        }

        public void setContainerRef( IMgmtBeanBase value ) throws MgmtException
        {
            setReferenceAttribute( "CONTAINER_REF", value );
        }

        public IMgmtAttributeMetaData getContainerRefMetaData() throws MgmtException
        {
            return getAttributeMetaData( "CONTAINER_REF" );
        }

        // attribute RETRY_TIMES
        public int getRetryTimes() throws MgmtException
        {
            return getIntegerAttribute( "RETRY_TIMES" );
        }

        public void setRetryTimes( int value ) throws MgmtException
        {
            setIntegerAttribute( "RETRY_TIMES", value );
        }

        public IMgmtAttributeMetaData getRetryTimesMetaData() throws MgmtException
        {
            return getAttributeMetaData( "RETRY_TIMES" );
        }

        // attribute JVM_OPTIONS
        public String getJvmOptions() throws MgmtException
        {
            return getStringAttribute( "JVM_OPTIONS" );
        }

        public String getJvmOptions(String defaultValue) throws MgmtException
        {
          try
          {
            // Only AttributeNotFoundException falls back to defaultValue; a read that fails for
            // any other reason is rethrown to the caller.
            return getStringAttribute( "JVM_OPTIONS" );
          }
          catch (AttributeNotFoundException e)
          {
            return defaultValue;
          }
        }

        public void setJvmOptions( String value ) throws MgmtException
        {
            setStringAttribute( "JVM_OPTIONS", value );
        }

        public IMgmtAttributeMetaData getJvmOptionsMetaData() throws MgmtException
        {
            return getAttributeMetaData( "JVM_OPTIONS" );
        }
    }

    /**
     * Keyed collection of schedule entries inside one container entry; it works the same way as
     * AbstractContainersSet but holds schedules.
     */
    public static class AbstractScheduleList extends MgmtMapBase implements IAbstractActivationDaemonBean.IAbstractScheduleList
    {
        public AbstractScheduleList( IMgmtBase parent, String attributeName, boolean createEmpty ) throws MgmtException
        {
            super( parent, attributeName, createEmpty );
        }

        public IActivationDaemonBean.IScheduleType getSchedule( String key ) throws MgmtException
        {
            // Looks up the existing schedule stored under the key; createEmpty false means no new
            // entry is made.
            return new ActivationDaemonBean.ScheduleType( this, key, false );
        }

        public IActivationDaemonBean.IScheduleType createSchedule() throws MgmtException
        {
            // New empty schedule named "schedule"; attach it with addSchedule under a key, as
            // addContainer does for containers.
            return new ActivationDaemonBean.ScheduleType( this, "schedule", true );
        }

        public void addSchedule( String key, IActivationDaemonBean.IScheduleType value ) throws MgmtException
        {
            super.add ( key, value );
        }

        public void deleteSchedule( String key ) throws MgmtException
        {
            super.delete ( key );
        }

        public IMgmtAttributeMetaData getScheduleMetaData() throws MgmtException
        {
            // Keyed by the element name "schedule", matching createSchedule, so the metadata is
            // for a single entry.
            return getAttributeMetaData( "schedule" );
        }

    }

    /**
     * One schedule entry holding three string attributes, OCCURS_TYPE, OCCURS_VALUE and
     * ACTION_TYPE, each read and written as plain strings.
     */
    public static class AbstractScheduleType extends MgmtSubBeanBase implements IAbstractActivationDaemonBean.IAbstractScheduleType
    {
        public AbstractScheduleType( IMgmtBase parent, String attributeName, boolean createEmpty ) throws MgmtException
        {
            super( parent, attributeName, createEmpty );
        }

        // attribute OCCURS_VALUE
        public String getOccursValue() throws MgmtException
        {
            // No default-value overload exists for schedule attributes, so an absent OCCURS_VALUE
            // surfaces as an exception from the read.
            return getStringAttribute( "OCCURS_VALUE" );
        }

        public void setOccursValue( String value ) throws MgmtException
        {
            setStringAttribute( "OCCURS_VALUE", value );
        }

        public IMgmtAttributeMetaData getOccursValueMetaData() throws MgmtException
        {
            return getAttributeMetaData( "OCCURS_VALUE" );
        }

        // attribute ACTION_TYPE
        public String getActionType() throws MgmtException
        {
            return getStringAttribute( "ACTION_TYPE" );
        }

        public void setActionType( String value ) throws MgmtException
        {
            setStringAttribute( "ACTION_TYPE", value );
        }

        public IMgmtAttributeMetaData getActionTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData( "ACTION_TYPE" );
        }

        // attribute OCCURS_TYPE
        public String getOccursType() throws MgmtException
        {
            return getStringAttribute( "OCCURS_TYPE" );
        }

        public void setOccursType( String value ) throws MgmtException
        {
            setStringAttribute( "OCCURS_TYPE", value );
        }

        public IMgmtAttributeMetaData getOccursTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData( "OCCURS_TYPE" );
        }
    }

}
