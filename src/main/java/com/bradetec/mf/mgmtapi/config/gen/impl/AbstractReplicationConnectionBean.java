/*
 * Exposes replication connection settings as management beans: the top-level bean hands out a
 * keyed set named "REPLICATION_CONNECTIONS", and each entry in that set is a sub-bean holding a
 * weight, a name, a protocol, and a primary and backup address and port. Each getter and setter
 * forwards to the base class's typed attribute accessors under a fixed string key, and each
 * matching MetaData method reads metadata for that same key. Set views and entries are built
 * through the concrete nested classes of ReplicationConnectionBean, and a new object is
 * constructed on every call. No fields are kept here, so all state lives in the base classes.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.impl.ReplicationConnectionBean;

public abstract class AbstractReplicationConnectionBean extends MgmtBeanBase implements com.bradetec.mf.mgmtapi.config.constants.IReplicationConnectionConstants, com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean
{
    public AbstractReplicationConnectionBean(MgmtBeanFactory _factory)
    {
        super(_factory);
    }


    /**
     * Each call builds a new set view with the new-object flag false, so it refers to existing
     * configuration rather than creating any.
     */
    @Override
    public IReplicationConnectionSetType getReplicationConnections() throws MgmtException
    {
        return new ReplicationConnectionBean.ReplicationConnectionSetType(this, "REPLICATION_CONNECTIONS", false);
    }

    @Override
    public IMgmtAttributeMetaData getReplicationConnectionsMetaData() throws MgmtException
    {
        // This uses the same key as the set name in getReplicationConnections, so the two strings
        // must change together.
        return getAttributeMetaData("REPLICATION_CONNECTIONS");
    }


    /**
     * A string-keyed map of connection entries, layered on MgmtMapBase; add and delete go straight
     * to that base class.
     */
    public static class AbstractReplicationConnectionSetType extends com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase implements com.bradetec.mf.mgmtapi.config.gen.IAbstractReplicationConnectionBean.IAbstractReplicationConnectionSetType
    {
        public AbstractReplicationConnectionSetType(IMgmtBase _parent, String _name, boolean _newObject) throws MgmtException
        {
            super(_parent, _name, _newObject);
        }

        @Override
        public IReplicationConnectionType getEntry(String _key) throws MgmtException
        {
            // This only wraps the key in an entry view with the new-object flag false; no lookup
            // happens in this method, so any check that the key exists is left to the base
            // classes.
            return new ReplicationConnectionBean.ReplicationConnectionType(this, _key, false);
        }

        @Override
        public IReplicationConnectionType createEntry() throws MgmtException
        {
            // The new bean is named "entry", the same key that getEntryMetaData reads, so it is a
            // generic entry name and not a map key. The caller then stores the bean under a real
            // key with addEntry.
            return new ReplicationConnectionBean.ReplicationConnectionType(this, "entry", true);
        }

        /**
         * Subclasses may override this to check the key before it is stored.
         * ContainerCollectionBean.ContainersSet shows that pattern for containers.
         */
        @Override
        public void addEntry(String _key, IReplicationConnectionType _newBean) throws MgmtException
        {
            super.add(_key, _newBean);
        }

        @Override
        public void deleteEntry(String _key) throws MgmtException
        {
            super.delete(_key);
        }

        @Override
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
        {
            return getAttributeMetaData("entry");
        }
    }

    /**
     * One connection entry; every accessor reads or writes a named attribute of this sub-bean
     * rather than a Java field.
     */
    public static class AbstractReplicationConnectionType extends com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase implements com.bradetec.mf.mgmtapi.config.gen.IAbstractReplicationConnectionBean.IAbstractReplicationConnectionType
    {
        public AbstractReplicationConnectionType(IMgmtBase _parent, String _name, boolean _newObject) throws MgmtException
        {
            super(_parent, _name, _newObject);
        }

        /**
         * WEIGHT, PRIMARY_PORT and BACKUP_PORT go through the integer accessors, while NAME,
         * PROTOCOL, PRIMARY_ADDR and BACKUP_ADDR use the string ones. For example, setWeight(5)
         * stores 5 under "WEIGHT", and getWeight then reads it back from the same key.
         */
        @Override
        public int getWeight() throws MgmtException
        {
            return getIntegerAttribute("WEIGHT");
        }

        @Override
        public void setWeight(int _value) throws MgmtException
        {
            setIntegerAttribute("WEIGHT", _value);
        }

        @Override
        public IMgmtAttributeMetaData getWeightMetaData() throws MgmtException
        {
            return getAttributeMetaData("WEIGHT");
        }

        @Override
        public String getBackupAddr() throws MgmtException
        {
            return getStringAttribute("BACKUP_ADDR");
        }

        @Override
        public void setBackupAddr(String _value) throws MgmtException
        {
            setStringAttribute("BACKUP_ADDR", _value);
        }

        @Override
        public IMgmtAttributeMetaData getBackupAddrMetaData() throws MgmtException
        {
            return getAttributeMetaData("BACKUP_ADDR");
        }

        @Override
        public int getBackupPort() throws MgmtException
        {
            return getIntegerAttribute("BACKUP_PORT");
        }

        @Override
        public void setBackupPort(int _value) throws MgmtException
        {
            setIntegerAttribute("BACKUP_PORT", _value);
        }

        @Override
        public IMgmtAttributeMetaData getBackupPortMetaData() throws MgmtException
        {
            return getAttributeMetaData("BACKUP_PORT");
        }

        @Override
        public String getPrimaryAddr() throws MgmtException
        {
            return getStringAttribute("PRIMARY_ADDR");
        }

        @Override
        public void setPrimaryAddr(String _value) throws MgmtException
        {
            setStringAttribute("PRIMARY_ADDR", _value);
        }

        @Override
        public IMgmtAttributeMetaData getPrimaryAddrMetaData() throws MgmtException
        {
            return getAttributeMetaData("PRIMARY_ADDR");
        }

        @Override
        public String getProtocol() throws MgmtException
        {
            return getStringAttribute("PROTOCOL");
        }

        @Override
        public void setProtocol(String _value) throws MgmtException
        {
            setStringAttribute("PROTOCOL", _value);
        }

        @Override
        public IMgmtAttributeMetaData getProtocolMetaData() throws MgmtException
        {
            return getAttributeMetaData("PROTOCOL");
        }

        @Override
        public String getName() throws MgmtException
        {
            return getStringAttribute("NAME");
        }

        @Override
        public void setName(String _value) throws MgmtException
        {
            setStringAttribute("NAME", _value);
        }

        @Override
        public IMgmtAttributeMetaData getNameMetaData() throws MgmtException
        {
            return getAttributeMetaData("NAME");
        }

        @Override
        public int getPrimaryPort() throws MgmtException
        {
            return getIntegerAttribute("PRIMARY_PORT");
        }

        @Override
        public void setPrimaryPort(int _value) throws MgmtException
        {
            setIntegerAttribute("PRIMARY_PORT", _value);
        }

        @Override
        public IMgmtAttributeMetaData getPrimaryPortMetaData() throws MgmtException
        {
            return getAttributeMetaData("PRIMARY_PORT");
        }
    }
}
