/*
 * Replication connection bean adding two marker subinterfaces over its generated parent, with no
 * methods of its own.
 */
package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractReplicationConnectionBean;

public interface IReplicationConnectionBean extends IAbstractReplicationConnectionBean
{
	/**
	  *  ReplicationConnection type interface
	  *
	  */
	 public interface IReplicationConnectionType extends IAbstractReplicationConnectionType
	 {
	 }

	 /**
	  * Marker for a set of replication connections; adds nothing.
	  */
	 public interface IReplicationConnectionSetType extends IAbstractReplicationConnectionSetType
	 {	     
	 } 
}
