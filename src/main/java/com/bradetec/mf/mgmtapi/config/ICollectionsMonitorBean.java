package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractCollectionsMonitorBean;

/**
 * Interface for the Collections Monitor bean.
 */
public interface ICollectionsMonitorBean extends IAbstractCollectionsMonitorBean 
{

   /**
    * The metrics collection.
    */
   public interface IMetricsCollectionType extends IAbstractMetricsCollectionType
   {
   }

   /**
    * The filesystem storage type.
    */
   public interface IFsStorageType extends IAbstractFsStorageType
   {
   }

	/**
	 *  The JDBC storage type.
	 */
	public interface IJdbcStorageType extends IAbstractJdbcStorageType
	{
	}

   /**
    * The collection list.
    */
   public interface ICollectionList extends IAbstractCollectionList
   {
   }
}
