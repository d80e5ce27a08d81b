/*
 * Represents a domain's collection of container configurations. Entries added to its ContainersSet
 * must be keyed by a runtime ID that the MF bean factory reports for an existing container. Any
 * other key is refused before the parent map sees it.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractContainerCollectionBean;

/**
*	The ContainerCollectionBean class is a class that represents 
* a Container Collection Configuration Bean for a Domain within the Management Framework.
*
*
*/

public class ContainerCollectionBean extends AbstractContainerCollectionBean implements IContainerCollectionBean
{
	/**
	 *  Create an instance of ContainerCollectionBean
	 *
	 * @param		iMgmtBeanFactory    the Management Bean Factory that this belongs to
	 */

	public ContainerCollectionBean(MgmtBeanFactory iMgmtBeanFactory)
	{
		super(iMgmtBeanFactory);
	}
	
	static public class Container extends AbstractContainerCollectionBean.AbstractContainer implements IContainerCollectionBean.IContainer
	{
	    public Container(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	}

	static public class ContainersSet extends AbstractContainerCollectionBean.AbstractContainersSet implements IContainerCollectionBean.IContainersSet
	{
	    public ContainersSet(IMgmtBase bean, String containerReferenceAttributeName, boolean resolveAlias)
			throws MgmtException
		{
			super(bean, containerReferenceAttributeName, resolveAlias);
		}
	    
	    /**
	     * The key is checked against the factory's runtime IDs, and only a known ID is passed on
	     * to the parent map.
	     */
	    public void addEntry(String key, IContainer entry) throws MgmtException{
	    	if(!validateName(key))
	    		throw new MgmtException("Can't add container to the collection. Use getContainersRuntimeIDs()" +
	    				"to get container's runtimeID.");
	    	super.addEntry(key, entry);
	    }
	    
	    /**
	     * Linear search through the runtime ID list using exact, case-sensitive equals. If the
	     * factory throws MgmtException, the stack trace is printed and the key is rejected.
	     */
	    private boolean validateName(String key){
	    	boolean _bfound = false;
	    	try{
	    		// The bean factory is cast to MFMgmtBeanFactory, the type that supplies
	    		// getContainersRuntimeIDs.
	    		String[]list = ((MFMgmtBeanFactory)getMgmtBeanFactory()).getContainersRuntimeIDs();
	    		for(int i=0; i<list.length; i++){
	    			if(list[i].equals(key)) {_bfound = true; break;}
	    		}
	    	}catch(MgmtException e){
	    		e.printStackTrace();
	    		return false;
	    	}
	    	return _bfound;
	    }
	}
}
