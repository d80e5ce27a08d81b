package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.constants.IContainerCollectionConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerCollectionBean;

/**
 * This class implements the IContainerCollectionBean interface.
 */
public abstract class AbstractContainerCollectionBean extends MgmtBeanBase
    implements IContainerCollectionConstants , IContainerCollectionBean
{

    /**
     * The constructor for the class
     *
     * @param bf the bean factory that created this bean
     */
    public AbstractContainerCollectionBean(MgmtBeanFactory bf)
    {
        super(bf);
    }

    /**
     * get the CONTAINERS attribute
     * @return the CONTAINERS attribute
     */
    public IContainersSet getContainers()
        throws MgmtException
    {
        // Wraps the existing CONTAINERS map with create set to false; this bean offers no setter
        // or create method for it, so it changes only through entry methods on the returned set.
        ContainerCollectionBean.ContainersSet st = new ContainerCollectionBean.ContainersSet(this,
                                                       "CONTAINERS",
                                                       false);

        return st;
    }



    /**
     * get metadata for CONTAINERS attribute
     * @return metadata for CONTAINERS attribute
     */
    public IMgmtAttributeMetaData getContainersMetaData()
        throws MgmtException
    {
        return
            this.getAttributeMetaData("CONTAINERS");
    }

    /**
     * maps strings to Containers
     */
    public static class AbstractContainersSet extends MgmtMapBase
            implements IAbstractContainerCollectionBean.IAbstractContainersSet {
        /**
         * The constructor
         *
         * @param base the base
         * @param name the name of the attribute
         * @param create true if attribute should be created
         * @exception MgmtException create failed
         */
        public AbstractContainersSet(IMgmtBase base, String name, boolean create)
            throws MgmtException
        {
            super(base, name, create);
        }

        /**
         * get an entry
         *
         * @param key the key for lookup
         * @return the entry at that key
         */
        public IContainer getEntry(String key)
            throws MgmtException
        {
            // The key is used as the container sub-bean's attribute name; create is false, so only
            // an existing entry is wrapped.
            return new ContainerCollectionBean.Container(this, key, false);
        }

        /**
         * create an entry
         *
         * @return the created entry
         */
        public IContainer createEntry()
            throws MgmtException
        {
            // Uses the fixed name "entry" for a new, detached container; it enters the map only
            // through addEntry with a real key.
            return new ContainerCollectionBean.Container(this, "entry", true);
        }

        /**
         * add an entry to the set
         *
         * @param key the key for the entry
         * @param addValue the entry to add
         */
        public void addEntry(String key, IContainer addValue)
            throws MgmtException
        {
            // Stores the container under the given key; an entry built by createEntry is not in
            // the map until this call.
            super.add(key, addValue);
        }

        /**
         * delete an entry from the set
         *
         * @param key the key for the entry
         */
        public void deleteEntry(String key)
            throws MgmtException
        {
            super.delete(key);
        }

        /**
         * get metadata for entry bean
         *
         * @return metadata for entry bean
         */
        public IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException
        {
            // All containers share the "entry" metadata, the same name createEntry uses.
            return getAttributeMetaData("entry");
        }
    }
    /**
     * Container substruct bean
     */
    public static class AbstractContainer extends MgmtSubBeanBase
            implements IAbstractContainerCollectionBean.IAbstractContainer {
        /**
         * The constructor
         * @param base the bean to set the attribute on
         * @param name the name of the attribute
         * @param create true if attribute should be created
         * @exception MgmtException cannot create field
         */
        public AbstractContainer(IMgmtBase base, String name, boolean create)
            throws MgmtException
        {
            super(base, name, create);
        }

        /**
         * get the CONTAINER_RUNTIME_ID attribute
         *
         * @return the CONTAINER_RUNTIME_ID attribute
         */
        public String getContainerRuntimeId()
            throws MgmtException
        {
            return getStringAttribute("CONTAINER_RUNTIME_ID");
        }

        /**
         * set the CONTAINER_RUNTIME_ID attribute
         *
         * @param containerRuntimeId the CONTAINER_RUNTIME_ID attribute
         */
        public void setContainerRuntimeId(String containerRuntimeId)
            throws MgmtException
        {
            setStringAttribute("CONTAINER_RUNTIME_ID", containerRuntimeId);
        }


        /**
         * get metadata for the CONTAINER_RUNTIME_ID attribute
         *
         * @return the CONTAINER_RUNTIME_ID metadata
         */
        public IMgmtAttributeMetaData getContainerRuntimeIdMetaData()
            throws MgmtException
        {
            return
                getAttributeMetaData("CONTAINER_RUNTIME_ID");
        }

        /**
         * get the CONFIG_REF attribute
         *
         * @return the CONFIG_REF attribute
         */
        public IMgmtBeanBase getConfigRef()
            throws MgmtException
        {
            // Returns the referenced bean through the reference accessor, so the link points to
            // that bean rather than copying it.
            return getReferenceAttribute("CONFIG_REF");
        }

        /**
         * set the CONFIG_REF attribute
         *
         * @param configRef the CONFIG_REF attribute
         */
        public void setConfigRef(IMgmtBeanBase configRef)
            throws MgmtException
        {
            setReferenceAttribute("CONFIG_REF", configRef);
        }


        /**
         * get metadata for the CONFIG_REF attribute
         *
         * @return the CONFIG_REF metadata
         */
        public IMgmtAttributeMetaData getConfigRefMetaData()
            throws MgmtException
        {
            return
                getAttributeMetaData("CONFIG_REF");
        }

    }

}
