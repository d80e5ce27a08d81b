package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.util.ValidName;
import com.bradetec.mf.mgmtapi.config.constants.IAuthenticationDomainConstants;
import com.bradetec.mf.mgmtapi.config.gen.AbstractMFMgmtBeanFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * @exclude _comment
 * @see AbstractMFMgmtBeanFactory
 */

public class MFMgmtBeanFactory extends AbstractMFMgmtBeanFactory {

	public MFMgmtBeanFactory() {
	}

	//---------------------------------------------------------------------------------------------
	// <<override>> - return a valid name 
	public IDomainBean getDomainBean() throws MgmtException {
		// This factory always works with the single domain bean named "/_Default".
		return getDomainBean("/_Default");
	}

	//---------------------------------------------------------------------------------------------
	// <<override>> - return a valid name 
	public List getDomainBeanNames() throws MgmtException {
		ArrayList retval = new ArrayList();
		// The list always has exactly one entry, the default domain name.
		retval.add("/_Default");
		return retval;
	}

	//---------------------------------------------------------------------------------------------
	// <<override>> - list the authentication domain folder elements directly
	public List getAuthenticationDomainBeanNames() throws MgmtException {
		return listFolderElements(IAuthenticationDomainConstants.DS_TYPE);
	}

	//---------------------------------------------------------------------------------------------
	// <<override>> - validate name and call super method.
	public IComponentCollectionBean createComponentCollectionBean(String folder) throws MgmtException{
		// The local name is the text after the last slash; with no slash, lastIndexOf returns -1
		// and the whole string is used.
		int delim = folder.lastIndexOf('/');
		String localName = folder.substring(delim + 1);
		try {
			ValidName.validate(localName, ValidName.FOLDER_NAME);
		} catch (Exception e) {
			// Any validation failure, whatever its type, is rethrown as a MgmtException carrying
			// the rejected name.
			throw new MgmtException("Invalid collection name " + localName + " ", e);
		}
		return super.createComponentCollectionBean(folder);
	}

	//---------------------------------------------------------------------------------------------
	// <<override>> - validate name and call super method.
	public IContainerCollectionBean createContainerCollectionBean(String folder) throws MgmtException {
		int delim = folder.lastIndexOf('/');
		String localName = folder.substring(delim + 1);
		try {
			ValidName.validate(localName, ValidName.FOLDER_NAME);
		} catch (Exception e) {
			throw new MgmtException("Invalid collection name " + localName + " ", e);
		}
		return super.createContainerCollectionBean(folder);
	}

	//---------------------------------------------------------------------------------------------
	public HashMap getDeployedComponents(String container) throws MgmtException {

		IContainerBean cb = super.getContainerBean(container);
		IContainerBean.IComponentsType cmap = cb.getComponents();
		List names = cmap.getKeyNames();

		// Keys are runtime IDs of the form domain.container:ID=name. For example, domain D,
		// container C and component X give "D.C:ID=X". Each key maps to the component's config
		// reference.
		HashMap retval = new HashMap(names.size());
		
		// iterate over the component names.
		for (String name : (List<String>)names ) {
			
			// compute the runtime id.
			retval.put ( getDomain() + "." + cb.getContainerName() + ":ID=" + name, cmap.getEntry(name).getConfigRef() );

		}
		return retval;
	}
	
	//---------------------------------------------------------------------------------------------

	public String[] getComponentsRuntimeIDs() throws MgmtException {
		
		ArrayList retval = new ArrayList(0);
		// get the current relevant containers.
		List containers = super.getContainerBeanNames();
		Iterator c = containers.iterator();
		while (c.hasNext()) {
			String containerName = (String) c.next();
			
			// find their respective deployed components.
			HashMap componentIDs = getDeployedComponents(containerName);
			
			// collect the runtime ids.
			Iterator i = componentIDs.keySet().iterator();
			while (i.hasNext()) {
				// HashMap iteration order is unspecified, so the component IDs within a container
				// come back in no fixed order.
				retval.add( (String) i.next());
			}
		}
		// convert to an array in order to conform to the original method signature.
		return (String[])retval.toArray(new String[0]);
	}
	
	//---------------------------------------------------------------------------------------------
	public String[] getContainersRuntimeIDs() throws MgmtException {
		
		ArrayList retval = new ArrayList(0);
		// get the current relevant containers.
		List containers = super.getContainerBeanNames();
		Iterator c = containers.iterator();
		while (c.hasNext()) {
			String containerName = (String) c.next();
			
			// find their respective container.
			
			IContainerBean icb = super.getContainerBean(containerName);
			
			// A container runtime ID is the domain and the container name joined by a dot, for
			// example "D.C".
			retval.add( getDomain() + "." + icb.getContainerName() );
			
			
		}
		// convert to an array in order to conform to the original method signature.
		return (String[])retval.toArray(new String[0]);
	}
	
	//---------------------------------------------------------------------------------------------
    public void saveContainerBean(IContainerBean container) throws MgmtException {
        
    	if (!container.isFaultTolerant()) {
    		this.saveBean(container);            	
    	}
    	else {
    		// A primary is saved in one call together with its backup peer, so the pair is stored
    		// together.
    		if (container.getFaultToleranceParameters().getFaultToleranceRole().equals("PRIMARY")) {
    			//save the primary together with its backup peer
    			this.saveBeans(new IMgmtBeanBase[] {container, container.getFaultToleranceParameters().getFaultTolerancePeerRef()});
    		}
    		
    		// A fault-tolerant container with any role other than PRIMARY or BACKUP is not saved
    		// at all.
    		if (container.getFaultToleranceParameters().getFaultToleranceRole().equals("BACKUP")) {
    			//just save the single backup container
    			this.saveBean(container);
    		}
    	}
    }	
	
}
