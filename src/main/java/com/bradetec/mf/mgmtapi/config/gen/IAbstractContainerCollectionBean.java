/*
 * Declares the management contract for a bean that holds a keyed collection of containers. The
 * top-level bean exposes the collection and its metadata. The map type looks up, creates, adds and
 * deletes entries by string key. Each entry carries a runtime id and a reference to another
 * management bean. The set and entry values are typed with interfaces from
 * com.bradetec.mf.mgmtapi.config, not with the nested abstract types declared here, and every
 * method declares MgmtException.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

public interface IAbstractContainerCollectionBean extends IMgmtBeanBase {
    /**
     * No setter is declared for the collection, so through this interface its contents are changed
     * with the returned map's entry methods.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerCollectionBean.IContainersSet getContainers() throws MgmtException;
    public IMgmtAttributeMetaData getContainersMetaData() throws MgmtException;
    public interface IAbstractContainersSet extends IMgmtMapBase {
        public com.bradetec.mf.mgmtapi.config.IContainerCollectionBean.IContainer getEntry(java.lang.String key) throws MgmtException;
        /**
         * createEntry takes no key; within this map type only addEntry ties a value to a key.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerCollectionBean.IContainer createEntry() throws MgmtException;
        public void addEntry(java.lang.String key, com.bradetec.mf.mgmtapi.config.IContainerCollectionBean.IContainer value) throws MgmtException;
        public void deleteEntry(java.lang.String key) throws MgmtException;
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;
    }
    public interface IAbstractContainer extends IMgmtSubBeanBase {
        public java.lang.String getContainerRuntimeId() throws MgmtException;
        public void setContainerRuntimeId(java.lang.String containerRuntimeId) throws MgmtException;
        public IMgmtAttributeMetaData getContainerRuntimeIdMetaData() throws MgmtException;
        public IMgmtBeanBase getConfigRef() throws MgmtException;
        public void setConfigRef(IMgmtBeanBase configRef) throws MgmtException;
        public IMgmtAttributeMetaData getConfigRefMetaData() throws MgmtException;
    }
}
