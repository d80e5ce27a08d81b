package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerCollectionBean;

/**
 * Interface for the Container Collection bean.
 */
public interface IContainerCollectionBean extends IAbstractContainerCollectionBean
{

   /**
    * The container interface
    */
   public interface IContainer extends IAbstractContainer
   {
   }

   /**
    * The containers set interface
    */
   public interface IContainersSet extends IAbstractContainersSet
   {
   }


}
