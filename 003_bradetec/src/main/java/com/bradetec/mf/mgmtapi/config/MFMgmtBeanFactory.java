package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.util.ValidName;
import com.bradetec.mf.mgmtapi.config.gen.AbstractMFMgmtBeanFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MFMgmtBeanFactory extends AbstractMFMgmtBeanFactory
{
	/**
	 * returns the domain bean
	 * Note: currently only Default domain is supported
	 *
	 */
	public IDomainBean getDomainBean() throws MgmtException {
		// This is the same single name that getDomainBeanNames reports.
		return getDomainBean("/_Default");
	}


	@Override
	public List getDomainBeanNames() throws MgmtException
	{
		List col = new ArrayList();
		col.add("/_Default");
		return col;
	}



	@Override
	public List getAuthenticationDomainBeanNames() throws MgmtException {
		return listFolderElements("MF_AUTHENTICATION_DOMAIN");
	}


	
	/**
	 * create a new component collection bean in the MF repository
	 * 
	 */
	@Override
	public IComponentCollectionBean createComponentCollectionBean(String name) throws MgmtException
	{
		// get last element after the slash
		String tempName = name.substring(name.lastIndexOf('/')+1);
		// validate name with rules governing names for folders.
		try
		{
			ValidName.validate(tempName, 2);
		}
		catch(Exception e)
		{
			// Any validation failure is rethrown as a MgmtException, and no bean is created.
			throw new MgmtException("Invalid collection name "+tempName+" ", e);
		}

		IComponentCollectionBean compBean	= super.createComponentCollectionBean(name);
		return compBean;
	}

	
	
	/**
	 * create a new container collection bean in the MF repository
	 * 
	 */
	@Override
	public IContainerCollectionBean createContainerCollectionBean(String name) throws MgmtException
	{
		// get last element after the slash
		String tempName = name.substring(name.lastIndexOf('/')+1);
		// validate name with rules governing names for folders.
		try
		{
			ValidName.validate(tempName, 2);
		}
		catch(Exception e)
		{
			throw new MgmtException("Invalid collection name "+tempName+" ", e);
		}
		
		IContainerCollectionBean contCollBean	= super.createContainerCollectionBean(name);
		return contCollBean;		
	}


	//
	//
	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	// OTHER METHODS
	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

	
	
	/**
	 * Maps the runtime ID of each component deployed in the container
	 * to its configuration reference.
	 */
	public HashMap getDeployedComponents(String containerUNQ) throws MgmtException
	{
		// Keys are runtime IDs of the form domain.containerName:ID=componentKey, for example
		// "Domain1.C1:ID=broker".
		IContainerBean	contBean	= super.getContainerBean(containerUNQ);
		
		IContainerBean.IComponentsType	compsType	= contBean.getComponents();
		List 			compNames	= compsType.getKeyNames();
		
		// If two components produce the same runtime ID, the later put replaces the earlier one.
		HashMap		rv			= new HashMap(compNames.size());
		
		for(Iterator iter=compNames.iterator(); iter.hasNext(); )
		{
			String 	name	= (String)iter.next();
			
			String	runtimeID	= getDomain() +
									"." + 
									contBean.getContainerName() + 
									":ID=" + 
									name;
			rv.put(runtimeID, compsType.getEntry(name).getConfigRef());
		}
		
		return rv;
	}

	
	
	/**
	 * Returns the runtime IDs of the components deployed in all containers.
	 */
	public String[] getComponentsRuntimeIDs() throws MgmtException
	{
		// Collects runtime IDs container by container. Order within one container follows HashMap
		// key order, which is unspecified.
		ArrayList 		rtIDs	= new ArrayList(0);
		Iterator iter = super.getContainerBeanNames().iterator();

		while(iter.hasNext()) {
			String 			contName	= (String)iter.next();
			HashMap 		tmp 		= getDeployedComponents(contName);
			for(Iterator iter2=tmp.keySet().iterator(); iter2.hasNext(); )
			{

				String runtimeID = (String)iter2.next();
				rtIDs.add(runtimeID);
			}
		}

		return (String[])rtIDs.toArray(new String[0]);
	}
	
	

	/**
	 * Returns the runtime IDs of all containers.
	 */
	public String[] getContainersRuntimeIDs() throws MgmtException
	{
		List	contNames	= super.getContainerBeanNames();
		
		ArrayList		rtIDs	= new ArrayList(0);
		
		for(Iterator iter=contNames.iterator(); iter.hasNext(); )
		{
			String 	name	= (String)iter.next();
			IContainerBean	contBean	= super.getContainerBean(name);
			
			// Container runtime IDs have no ":ID=" part, for example "Domain1.C1".
			String	rtID	= getDomain() + "." + contBean.getContainerName();
			
			rtIDs.add(rtID);
		}
		 
		return (String[])rtIDs.toArray(new String[0]);
	}
	
	
	
	/**
	 * override the parent save method so that if the container is
	 * fault tolerant and primary, its peer container is saved also.
	 */
	@Override
	public void saveContainerBean(IContainerBean cont) throws MgmtException
	{
		// Non fault-tolerant containers are saved alone.
		if (!cont.isFaultTolerant())
		{
			saveBean(cont);
		}
		else
		{
			// A primary is saved together with its peer in one saveBeans call.
			if ( cont.getFaultToleranceParameters().getFaultToleranceRole().equals("PRIMARY"))
			{
				IMgmtBeanBase[] beans = new IMgmtBeanBase[2];
				beans[0] = cont;
				beans[1] = cont.getFaultToleranceParameters().getFaultTolerancePeerRef();
				saveBeans(beans);
			}
			// A fault-tolerant container whose role is neither PRIMARY nor BACKUP is not saved at
			// all.
			if (cont.getFaultToleranceParameters().getFaultToleranceRole().equals("BACKUP"))
			{
				saveBean(cont);
			}
		}
	}
	
}
