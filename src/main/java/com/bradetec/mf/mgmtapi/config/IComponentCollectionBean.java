package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractComponentCollectionBean;

/**
 * This interface represents the component collection.
 */
public interface IComponentCollectionBean extends IAbstractComponentCollectionBean
{

   /**
    * This interface represents the component monitor.
    */
   public interface IMonitorType extends IAbstractMonitorType
   {
       // no special methods
   }

   /**
    * A list of monitors in the collection.
    */
   public interface IMonitorsSet extends IAbstractMonitorsSet
   {
   }

   /**
    * A list of components in the collection.
    */
   public interface IComponentsSet extends IAbstractComponentsSet
   {
   }

   /**
    * This interface represents the component.
    */
   public interface IComponent extends IAbstractComponent
   {
        // no special methods
   }

   /**
    * List of metrics in the monitor.
    */
   public interface IMetricListType extends IAbstractMetricListType
   {
        // no special methods
   }

   /**
    * List of notifications in the component.
    */
   public interface INotifListType extends IAbstractNotifListType
   {
   }

    /**
     * List of notifications in the monitor.
     */
    public interface INotifList extends IAbstractNotifList
    {
    }

}
