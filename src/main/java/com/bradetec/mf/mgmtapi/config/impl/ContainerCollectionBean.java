/*
 * Concrete container collection bean whose set type adds one rule before storing a container: the
 * key must equal the container's runtime id. Any mismatch is rejected with a MgmtException, and
 * only a matching key is passed on to the generated addEntry.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IContainerCollectionBean;

public class ContainerCollectionBean extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerCollectionBean implements com.bradetec.mf.mgmtapi.config.IContainerCollectionBean
{
    public ContainerCollectionBean(MgmtBeanFactory _factory)
    {
        super(_factory);
    }

    public static class ContainersSet extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerCollectionBean.AbstractContainersSet implements com.bradetec.mf.mgmtapi.config.IContainerCollectionBean.IContainersSet
    {
        public ContainersSet(IMgmtBase _parent, String _name, boolean _newObject) throws MgmtException
        {
            super(_parent, _name, _newObject);
        }

        // Entries must be keyed by the container's runtime id
        @Override
        public void addEntry(String _key, IContainerCollectionBean.IContainer _newBean) throws MgmtException {

            // A bean whose runtime id is "c2" added under key "c1" fails here; a null key throws
            // NullPointerException from equals before any lookup.
            if (!_key.equals(_newBean.getContainerRuntimeId())) {
                throw new MgmtException("Can't add container to the collection. Use getContainerRuntimeId() to get container's runtimeID.");
            }
            // The check runs before delegation, so a rejected call leaves the collection
            // unchanged.
            super.addEntry(_key, _newBean);
        }
    }

    /**
     * Plain container entry; all its attributes come from AbstractContainer.
     */
    public static class Container extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerCollectionBean.AbstractContainer implements com.bradetec.mf.mgmtapi.config.IContainerCollectionBean.IContainer
    {
        public Container(IMgmtBase _parent, String _name, boolean _newObject) throws MgmtException
        {
            super(_parent, _name, _newObject);
        }
    }
}
