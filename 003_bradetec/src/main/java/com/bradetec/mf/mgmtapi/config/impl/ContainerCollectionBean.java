/*
 * Defines the container collection bean and its two nested types, which pass their constructor
 * arguments straight to generated base classes. The one added rule is in ContainersSet.addEntry: a
 * container is accepted only under its own runtime ID, so the set's keys match its containers'
 * runtime IDs.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IContainerCollectionBean;

public class ContainerCollectionBean extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerCollectionBean implements IContainerCollectionBean
{
    public ContainerCollectionBean( MgmtBeanFactory factory )
    {
        super( factory );
    }

    public static class ContainersSet extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerCollectionBean.AbstractContainersSet implements IContainerCollectionBean.IContainersSet
    {
        public ContainersSet( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }

        /**
         * Refuses any key other than the container's runtime ID before anything is stored. For
         * example, a container whose getContainerRuntimeId() returns "c1" can be added only under
         * key "c1". A null key throws NullPointerException from equals.
         */
        public void addEntry( final String key, final IContainerCollectionBean.IContainer iContainer ) throws MgmtException {
            if (!key.equals(iContainer.getContainerRuntimeId())){
                throw new MgmtException("Can't add container to the collection. Use getContainerRuntimeId() to get container's runtimeID.");
            }
            super.addEntry(key, iContainer);
        }

    }
    
    public static class Container extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerCollectionBean.AbstractContainer implements IContainerCollectionBean.IContainer
    {
         public Container( IMgmtBase parent, String name, boolean isCreate ) throws MgmtException
        {
            super( parent, name, isCreate );
        }
    }
    
    
}
