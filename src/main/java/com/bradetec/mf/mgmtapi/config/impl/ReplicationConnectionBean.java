/*
 * Configuration bean for a set of replication connections. It is stored under a fixed "Replication
 * Connections" child of the given name. createBean and loadBean both add that suffix before
 * calling the parent, so for "DS1" both work on "DS1/Replication Connections". The nested types
 * only pass their arguments to the parent class.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractReplicationConnectionBean;

/**
*	The ReplicationConnectionBean class is a class that represents 
* several Connection Beans within the Management Framework.
*
*
*/

public class ReplicationConnectionBean extends AbstractReplicationConnectionBean implements IReplicationConnectionBean
{
	/**
	 *  Create an instance of ReplicationConnectionBean
	 *
	 * @param		iMgmtBeanFactory    the Management Bean Factory that this belongs to
	 */

	public ReplicationConnectionBean(MgmtBeanFactory iMgmtBeanFactory)
	{
		super(iMgmtBeanFactory);
	}

    public void createBean( String name, String path, String type, String tag, boolean overwrite )
    throws MgmtException
    {
       // Must match the suffix in loadBean, or a created bean could not be loaded back under the
       // same name.
       name += "/Replication Connections";
       super.createBean( name, path, type, tag, overwrite);
    }

    public void loadBean( String specifier, String path )
    throws MgmtException
    {
        // The suffix is added to every specifier, so callers pass the base name without it.
        specifier += "/Replication Connections";

        super.loadBean( specifier, path );
    }

	static public class ReplicationConnectionSetType extends AbstractReplicationConnectionBean.AbstractReplicationConnectionSetType implements IReplicationConnectionBean.IReplicationConnectionSetType
	{
	    public ReplicationConnectionSetType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class ReplicationConnectionType extends AbstractReplicationConnectionBean.AbstractReplicationConnectionType implements IReplicationConnectionBean.IReplicationConnectionType
	{
	    public ReplicationConnectionType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}
}
