/*
 * Gives typed access to a replication-connection configuration held in a management bean. The bean
 * exposes one map-valued attribute, "REPLICATION_CONNECTIONS", which is wrapped in a set type
 * keyed by string. Each entry of that set is a sub-bean whose getters and setters read and write
 * one named attribute each, such as weight, primary and backup address and port, protocol and
 * name. Every typed accessor has a matching metadata lookup under the same attribute name. The set
 * and entry wrappers are built as the nested types of ReplicationConnectionBean, so anything added
 * to those subclasses applies to every object returned here.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.constants.IReplicationConnectionConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ReplicationConnectionBean;

/**
 * Abstract base for the replication-connection bean; it keeps no state of its own beyond what
 * MgmtBeanBase holds for the factory.
 */
public abstract class AbstractReplicationConnectionBean extends MgmtBeanBase implements IReplicationConnectionConstants, IReplicationConnectionBean
{

    public AbstractReplicationConnectionBean(MgmtBeanFactory factory)
    {
        super(factory);
    }


    /**
     * Each call builds a new set wrapper bound to this bean, with the virtual flag false; no
     * wrapper is cached, so two calls give two distinct objects over the same attribute.
     */
    public IReplicationConnectionBean.IReplicationConnectionSetType getReplicationConnections() throws MgmtException
    {
        return new ReplicationConnectionBean.ReplicationConnectionSetType(this, "REPLICATION_CONNECTIONS", false);
    }


    /**
     * Uses the same attribute name as getReplicationConnections, so the metadata describes the map
     * that method wraps.
     */
    public IMgmtAttributeMetaData getReplicationConnectionsMetaData() throws MgmtException
    {
        return getAttributeMetaData("REPLICATION_CONNECTIONS");
    }

    /**
     * Map of replication connections keyed by string; entry objects are created on demand rather
     * than held in a field here.
     */
    public static class AbstractReplicationConnectionSetType extends MgmtMapBase implements IAbstractReplicationConnectionBean.IAbstractReplicationConnectionSetType
    {

        public AbstractReplicationConnectionSetType(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }

        /**
         * Builds a non-virtual entry wrapper for the given key without checking here whether the
         * key is present in the map.
         */
        public IReplicationConnectionBean.IReplicationConnectionType getEntry(String key) throws MgmtException
        {
            return new ReplicationConnectionBean.ReplicationConnectionType(this, key, false);
        }

        /**
         * Makes a virtual entry named "entry"; it only joins the map once addEntry is called with
         * a key for it.
         */
        public IReplicationConnectionBean.IReplicationConnectionType createEntry() throws MgmtException
        {
            return new ReplicationConnectionBean.ReplicationConnectionType(this, "entry", true);
        }

        /**
         * Stores the entry under the key through MgmtMapBase.add; this is the step that places an
         * entry from createEntry into the map.
         */
        public void addEntry(String key, IReplicationConnectionBean.IReplicationConnectionType element) throws MgmtException
        {
            super.add(key, element);
        }

        /**
         * Removes the entry for the key through MgmtMapBase.delete.
         */
        public void deleteEntry(String key) throws MgmtException
        {
            super.delete(key);
        }

        /**
         * Looks up metadata under "entry", the same name createEntry gives to new virtual entries.
         */
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
        {
            return getAttributeMetaData("entry");
        }

    }

    /**
     * One replication connection; each getter, setter and metadata method works on one attribute
     * name.
     */
    public static class AbstractReplicationConnectionType extends MgmtSubBeanBase implements IAbstractReplicationConnectionBean.IAbstractReplicationConnectionType
    {

        public AbstractReplicationConnectionType(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }

        /**
         * Int attributes such as WEIGHT go through the base class's integer accessors, and string
         * attributes through its string accessors.
         */
        public int getWeight() throws MgmtException
        {
            return getIntegerAttribute("WEIGHT");
        }

        public void setWeight(int value) throws MgmtException
        {
            setIntegerAttribute("WEIGHT", value);
        }

        public IMgmtAttributeMetaData getWeightMetaData() throws MgmtException
        {
            return getAttributeMetaData("WEIGHT");
        }


        public String getBackupAddr() throws MgmtException
        {
            return getStringAttribute("BACKUP_ADDR");
        }

        public void setBackupAddr(String value) throws MgmtException
        {
            setStringAttribute("BACKUP_ADDR", value);
        }

        public IMgmtAttributeMetaData getBackupAddrMetaData() throws MgmtException
        {
            return getAttributeMetaData("BACKUP_ADDR");
        }


        /**
         * The backup port is stored as an int attribute, separate from the string backup address.
         */
        public int getBackupPort() throws MgmtException
        {
            return getIntegerAttribute("BACKUP_PORT");
        }

        public void setBackupPort(int value) throws MgmtException
        {
            setIntegerAttribute("BACKUP_PORT", value);
        }

        public IMgmtAttributeMetaData getBackupPortMetaData() throws MgmtException
        {
            return getAttributeMetaData("BACKUP_PORT");
        }


        public String getPrimaryAddr() throws MgmtException
        {
            return getStringAttribute("PRIMARY_ADDR");
        }

        public void setPrimaryAddr(String value) throws MgmtException
        {
            setStringAttribute("PRIMARY_ADDR", value);
        }

        public IMgmtAttributeMetaData getPrimaryAddrMetaData() throws MgmtException
        {
            return getAttributeMetaData("PRIMARY_ADDR");
        }


        public String getProtocol() throws MgmtException
        {
            return getStringAttribute("PROTOCOL");
        }

        public void setProtocol(String value) throws MgmtException
        {
            setStringAttribute("PROTOCOL", value);
        }

        public IMgmtAttributeMetaData getProtocolMetaData() throws MgmtException
        {
            return getAttributeMetaData("PROTOCOL");
        }


        /**
         * NAME is read and written like any other string attribute, apart from the map key the
         * entry is stored under.
         */
        public String getName() throws MgmtException
        {
            return getStringAttribute("NAME");
        }

        public void setName(String value) throws MgmtException
        {
            setStringAttribute("NAME", value);
        }

        public IMgmtAttributeMetaData getNameMetaData() throws MgmtException
        {
            return getAttributeMetaData("NAME");
        }


        /**
         * The primary port is stored as an int attribute, paired with the string PRIMARY_ADDR.
         */
        public int getPrimaryPort() throws MgmtException
        {
            return getIntegerAttribute("PRIMARY_PORT");
        }

        public void setPrimaryPort(int value) throws MgmtException
        {
            setIntegerAttribute("PRIMARY_PORT", value);
        }

        public IMgmtAttributeMetaData getPrimaryPortMetaData() throws MgmtException
        {
            return getAttributeMetaData("PRIMARY_PORT");
        }

    }
}
