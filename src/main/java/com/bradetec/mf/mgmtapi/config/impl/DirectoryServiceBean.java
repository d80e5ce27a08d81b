/*
 * Directory service configuration bean whose data is stored under a "_Default" child of the given
 * name. Loading and creation both add that suffix, so a bean created as "DS1" is loaded back from
 * "DS1/_Default". Creation also adds a folder element after the parent has built the bean. Boot
 * file export is done by the bean factory, and any failure comes back wrapped.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractDirectoryServiceBean;

/**
*	The DirectoryServiceBean class is a class that represents 
* a Directory Service Bean within the Management Framework.
*
*
*/

public class DirectoryServiceBean extends AbstractDirectoryServiceBean implements IDirectoryServiceBean
{
	/**
	 *  Create an instance of DirectoryServiceBean
	 *
	 * @param		iMgmtBeanFactory    the Management Bean Factory that this belongs to
	 */

	public DirectoryServiceBean(MgmtBeanFactory iMgmtBeanFactory)
	{
		super(iMgmtBeanFactory);
	}
	
	static public class DsReferencesType extends AbstractDirectoryServiceBean.AbstractDsReferencesType implements IDirectoryServiceBean.IDsReferencesType
	{
	    public DsReferencesType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class ReplicationParametersType extends AbstractDirectoryServiceBean.AbstractReplicationParametersType implements IDirectoryServiceBean.IReplicationParametersType
	{
	    public ReplicationParametersType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class SslParametersType extends AbstractDirectoryServiceBean.AbstractSslParametersType implements IDirectoryServiceBean.ISslParametersType
	{
	    public SslParametersType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class StorageType extends AbstractDirectoryServiceBean.AbstractStorageType implements IDirectoryServiceBean.IStorageType
	{
	    public StorageType(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}
	
    /**
     * Adds the same "/_Default" suffix that createBean uses. For specifier "DS1" the parent loads
     * "DS1/_Default".
     */
    public void loadBean( String specifier, String path )
    throws MgmtException
    {
       specifier = specifier + "/" + "_Default";
       super.loadBean( specifier, path );
    }
    
    /**
     * The suffixed localName is passed first to the parent. The specifier argument moves to the
     * third position. The other arguments pass through unchanged.
     */
    public void createBean( String localName, String path, String specifier, String testConnection, boolean isOverwrite )
    throws MgmtException
    {
       String fullSpecifier = localName + "/" + "_Default";
       super.createBean(fullSpecifier, path, specifier, testConnection, isOverwrite );
       
       // create the folder element
       this.createFolderElement();
    }

    /**
     * Any exception from the export is wrapped in a MgmtException with the cause attached.
     */
    public String generateBootFile() throws MgmtException
    {
        try
        {
            return this.getMgmtBeanFactory().exportDSBootConfiguration(this);
        }
        catch(Exception e)
        {
            throw new MgmtException("Failed to generate boot file", e);
        }
    }

}
