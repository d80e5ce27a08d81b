package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IAuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.IAuthenticationUserBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAuthenticationDomainBean;
import com.bradetec.mx.config.IConfigServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *	This class implements {@link com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean}.
 */
public class AuthenticationDomainBean extends AbstractAuthenticationDomainBean implements IAuthenticationDomainBean {

	/**
	 * Cached copy of the external flag; isExternal reads this field, which is read from the stored
	 * attribute on load.
	 */
	private boolean m_external = false;
	
	/**
	 * Groups created for every new domain; Administrators and PUBLIC also get the Administrator
	 * user as a member.
	 */
	private static final String[] mandatoryGroups = 
    	{
    		"Administrators",
    		"PUBLIC",
    		"TxnAdministrators",
    		"$ISYS-BROKERS"
    	};
	
    public AuthenticationDomainBean(MgmtBeanFactory factory) throws MgmtException {
        super(factory);
    }

	public void createBean(String name, String type, String cVersion, String pVersion) throws MgmtException {
		// The bean is stored as the _MFDomainDescriptor element inside a folder named after the
		// domain, for example a/b/dom becomes a/b/dom/_MFDomainDescriptor.
		super.createBean(
            name + "/" + "_MFDomainDescriptor",
            type,
			cVersion,
			pVersion,
            false
		);
		
		//set the name elements
		String theName = name.substring(( name.lastIndexOf('/') ) + 1);
		// The domain name is the last path segment, for example a/b/dom gives dom; a name without
		// '/' is used whole.
		setDomainName(theName);

	}
	
	public void loadBean(String name, String type) throws MgmtException {
		super.loadBean(
            name + "/" + "_MFDomainDescriptor",
            type
		);
		m_external = getExternal(false);
	}
	
	/**
	 * Removes the descriptor element first and then the folder that contained it.
	 */
	protected void deleteBean() throws Exception {
		MgmtBeanFactory factory = getMgmtBeanFactory();
		IConfigServer server = factory.getConfigServer();
		
		//remove the domain descriptor element
		server.removeConfigElement(getConfigBean().getName());
		
		//remove the authentication domain folder
		String domainFolder = getConfigBean().getName();
		// Strips /_MFDomainDescriptor to get the domain folder path.
		domainFolder = domainFolder.substring(0, domainFolder.lastIndexOf("/"));
		server.deleteFolder(domainFolder);
		
	}

	/**
	 * Saves the configuration bean; a newly created domain also gets its default groups and user.
	 */
	public void saveBean() throws Exception {
		super.saveBean();
		// Defaults are only seeded on first save, so re-saving an existing domain never recreates
		// groups or the user.
		if (isNewBean()) {
			//set the authentication domain specific meta data for the domain folder
			setFolderElementAttributes();

			//create default group items
			for(int i = 0; i < mandatoryGroups.length; i++){
				IAuthenticationGroupBean group = createGroupBean();
				group.setGroupName(mandatoryGroups[i]);
				
				// Only these two groups get the default member; the others start empty.
				if(mandatoryGroups[i].equals("Administrators") || mandatoryGroups[i].equals("PUBLIC")) {

					IAuthenticationGroupBean.IGroupMembersType members = group.createGroupMembers();
					
					IAuthenticationGroupBean.IGroupMemberType member = members.createMember();
					
					member.setMemberName("Administrator");
					member.setMemberType("user");
						
					members.add("Administrator", member);
					group.setGroupMembers(members);
				}
				// Each group is saved as its own bean in the _MFGroups folder beside the
				// descriptor.
				getMgmtBeanFactory().saveBean(group);
			}

			//create default user 'Administrator' with 'Administrator' as its password
			IAuthenticationUserBean user = createUserBean();
			user.setUserName("Administrator");
			user.setPassword("Administrator");
			// The default user's password equals its name.
			getMgmtBeanFactory().saveBean(user);

		}
	}
	
	public IMgmtBeanBase clone(String name) throws MgmtException {
		// Cloning is refused for authentication domains.
		throw new MgmtException("Illegal operation");
	}

	public List getUserBeans() throws MgmtException {
		
        String authDomainName = getConfigBean().getName();
        int index = authDomainName.lastIndexOf('/');
        // Users live in the _MFUsers folder next to the descriptor, for example
        // a/b/dom/_MFDomainDescriptor gives a/b/dom/_MFUsers.
        String userFolderName = authDomainName.substring( 0, index+1 ) + "_MFUsers";
        
        return getMgmtBeanFactory().loadBeansInDirectory( userFolderName );
	}
	
	public IAuthenticationUserBean getUserBean(String userName)	throws MgmtException {

		IAuthenticationUserBean target = null;
		
		List userList = getUserBeans();
		Iterator it = userList.iterator();
		// Linear scan; the first user with an exactly equal name wins.
		while(it.hasNext()){

			IAuthenticationUserBean item = (IAuthenticationUserBean)it.next();
			String name = item.getUserName();
			if(name.equals(userName)){
				target = item;
				break;
			}
		}
		
		if(target == null){
			// A missing user throws instead of returning null.
			throw new MgmtException("User " + userName + " doesn't exist.");
		} else {
			return target;
		}
	}

	public List getGroupBeans() throws MgmtException {
		
        String authDomainName = getConfigBean().getName();
        int index = authDomainName.lastIndexOf('/');
        // Groups live in the sibling _MFGroups folder, found the same way as _MFUsers.
        String groupFolderName = authDomainName.substring( 0, index+1 ) + "_MFGroups";
        
        return getMgmtBeanFactory().loadBeansInDirectory( groupFolderName );
	}

	public IAuthenticationGroupBean getGroupBean(String groupName) throws MgmtException {

		IAuthenticationGroupBean target = null;
		
		List groupList = getGroupBeans();
		Iterator it = groupList.iterator();
		while(it.hasNext()){

			IAuthenticationGroupBean item = (IAuthenticationGroupBean)it.next();
			String name = item.getGroupName();
			if(name.equals(groupName)){
				target = item;
				break;
			}
		}
		
		if(target == null){
			// A missing group throws instead of returning null.
			throw new MgmtException("Group " + groupName + " doesn't exist.");
		} else {
			return target;
		}

	}

	public IAuthenticationUserBean createUserBean() throws MgmtException {
		return createUserBean(getMgmtBeanFactory().getConfigServer());
	}

	/**
	 * convenience method to create a new user bean with the param userName and password
	 * @param String userName into properties and Bean
	 * @param String password into properties and Bean
	 * @returns The new AuthenticationUserBean
	 * @throws MgmtException
	 */
	public IAuthenticationUserBean createUserBean(String userName, String password) throws MgmtException {
		// The bean is only built and filled in here; the caller must save it.
		IAuthenticationUserBean user = createUserBean(getMgmtBeanFactory().getConfigServer());
		user.setUserName(userName);
		user.setPassword(password);
		return user;
	}

	/**
	 * convenience method to create a new user bean with the param userName and password
	 * @param String userName into properties and Bean
	 * @param byte[] password into properties and Bean
	 * @returns The new AuthenticationUserBean
	 * @throws MgmtException
	 */
	public IAuthenticationUserBean createUserBean(String userName, byte[] password) throws MgmtException {
		IAuthenticationUserBean user = createUserBean(getMgmtBeanFactory().getConfigServer());
		user.setUserName(userName);
		user.setPassword(password);
		return user;
	}
	
	/**
	 * Sets the authentication domain specific meta attributes for the folder that contains the domain descriptor.
	 * 
	 * @throws MgmtException
	 */
	protected void setFolderElementAttributes() throws MgmtException {
		try {
			String name = getConfigBean().getName();
			String folderName = name.substring(0, name.lastIndexOf("/"));
			HashMap folderMetaData = new HashMap();
			folderMetaData.put("TYPE", getProperty("_TYPE"));
			folderMetaData.put("CONFIG_VERSION", getProperty("_C_VERSION"));
			folderMetaData.put("PRODUCT_VERSION", getProperty("_P_VERSION"));
			getMgmtBeanFactory().setFolderMetaAttributes(folderName, folderMetaData);
		} catch (Throwable e) {
			throw new MgmtException("Failed to set folder element attributes- " + e.getMessage(), e);
		}
	}

	/**
	 * The server argument is unused; the folder path comes from the descriptor name.
	 */
	private IAuthenticationUserBean createUserBean(IConfigServer server) throws MgmtException {
		//create an MgmtBeanBase to fill in
		AuthenticationUserBean user = new AuthenticationUserBean(getMgmtBeanFactory());
		
        //get the authentication name and break it up
        String name = getConfigBean().getName();
        int index = name.lastIndexOf('/');
        String userFolderName = 
        	name.substring( 0, index+1 ) + 
    		"_MFUsers";
		// A unique generated element name is used, so user names need not be valid or unique path
		// names.
		user.createBean(
			createUniqueName(userFolderName, false),
			"MF_AUTHENTICATION_USER",
			"103",
			"7.6",
 			false
		);
		
		//return the model bean
		return user;
	}

	public void deleteUserBean(IAuthenticationUserBean userBean) throws MgmtException {
		
		//delete the configuration for the user
		getMgmtBeanFactory().deleteBean(userBean);
		
		//walk through all groups, removing the user
		List groups = getGroupBeans();
		// The user's config is removed first; group membership is then cleaned best effort.
		Iterator it = groups.iterator();
		while(it.hasNext()){

			IAuthenticationGroupBean item = (IAuthenticationGroupBean)it.next();
			
			try {
				IAuthenticationGroupBean.IGroupMembersType memberMap = item.getGroupMembers();
				
				if(memberMap.getMember(userBean.getUserName()) != null){
					memberMap.deleteMember(userBean.getUserName());
					getMgmtBeanFactory().saveBean(item);
				}

			} catch (MgmtException ex) {
				//continue on through loop
			}
			
		}
		
	}

	public IAuthenticationGroupBean createGroupBean() throws MgmtException {
		return createGroupBean(getMgmtBeanFactory().getConfigServer());
	}

	private IAuthenticationGroupBean createGroupBean(IConfigServer server) throws MgmtException {
		//create an MgmtBeanBase to fill in
		AuthenticationGroupBean group = new AuthenticationGroupBean(getMgmtBeanFactory());
		
        //get the authentication name and break it up
        String name = getConfigBean().getName();
        int index = name.lastIndexOf('/');
        String groupFolderName = 
        	name.substring( 0, index+1 ) + 
    		"_MFGroups";
		// Group beans also get generated unique element names inside _MFGroups.
		group.createBean(
			createUniqueName(groupFolderName, false),
			"MF_AUTHENTICATION_GROUP",
			"103",
			"7.6",
			false
		);
		
		//return the model bean
		return group;
	}

	/**
	 * Only the group bean is removed; the users that were members stay.
	 */
	public void deleteGroupBean(IAuthenticationGroupBean groupBean) throws MgmtException {
		//delete the configuration for the group
		getMgmtBeanFactory().deleteBean(groupBean);
	}

	public void setExternal(boolean external) throws MgmtException {
		// The field is updated before the base setter; if that throws, isExternal already reports
		// the new value.
		m_external = external;
		super.setExternal(external);
	}
	
	public boolean isExternal() {
		return m_external;
	}

    public static class GroupMapType extends AbstractGroupMapType implements IGroupMapType {
    	public GroupMapType(IMgmtBase baseInstance, String path, boolean created) throws MgmtException {
    		super(baseInstance, path, created);
        }
     }

    public static class ConnectionParamMap extends AbstractConnectionParamMap implements IConnectionParamMap {
    	public ConnectionParamMap(IMgmtBase baseInstance, String path, boolean created) throws MgmtException {
    		super(baseInstance, path, created);
        }
    }
}
