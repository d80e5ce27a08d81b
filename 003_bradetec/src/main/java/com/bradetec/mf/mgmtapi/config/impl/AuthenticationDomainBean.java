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
 * Authentication domain bean implementation.
 */
public class AuthenticationDomainBean extends AbstractAuthenticationDomainBean implements IAuthenticationDomainBean
{
    /**
     * Kept locally so isExternal answers without reading the config; it is read from the config
     * on load and kept in step when changed through setExternal.
     */
    private boolean m_external;
    /**
     * Groups every new domain gets on its first save; the Administrator user is added only to
     * Administrators and PUBLIC.
     */
    private final static String [] mandatoryGroups = { "Administrators", "PUBLIC", "TxnAdministrators", "$ISYS-BROKERS" };
    
    /**
     * AuthenticationDomainBean constructor.
     * @param factory the MgmtBeanFactory instance @see {@link MgmtBeanFactory} 
     * @throws MgmtException If operation failed.
     */
    public AuthenticationDomainBean(MgmtBeanFactory factory) throws MgmtException
    {
        super(factory);
        m_external = false;
    }


    /**
     * Create the config bean for authentication domain.
     * 
     * @param name  Name of the authentication domian.
     * @param dtdName
     * @param dtdVersion
     * @param productVersion
     * {@inheritDoc}
     */
    public void createBean(String name,
                           String dtdName,
                           String dtdVersion,
                           String productVersion) throws MgmtException
    {
        // The domain bean itself lives at "<name>/_MFDomainDescriptor"; the folder "<name>" is the
        // domain, and the users and groups folders sit beside the descriptor. Overwrite is false,
        // so an existing descriptor is not replaced.
        super.createBean(name + "/" + "_MFDomainDescriptor", 
                         dtdName, 
                         dtdVersion, 
                         productVersion,
                         false); // overwrite false
        
        // Only the last path segment becomes the domain name, e.g. "/domains/Sec" gives "Sec"; a
        // name with no slash is used whole.
        String domainName = name.substring(name.lastIndexOf('/') + 1);
        setDomainName(domainName);
    }
    
   /**
    * Load the bean given a config bean name.
    * 
    * @param name  The config element name.
    * @param cacheLabel Label of the config cache to load from.
    * 
    * @throws MgmtException If failed.
    */
    public void loadBean(String name, String cacheLabel) throws MgmtException
    {
        // Must add the same descriptor suffix as createBean, or the load would target the folder
        // instead of the element.
        super.loadBean(name + "/" + "_MFDomainDescriptor", 
                       cacheLabel);
        m_external = getExternal(false);
    }
    
    /**
     * Delete the ConfigElement for @com.bradetec.mf.mgmtapi.config.impl.AuthenticationDomainBean
     * and its parent folder.
     * @throws Exception
     */
    protected void deleteBean() throws Exception
    {
        // delete the config bean
        getMgmtBeanFactory().getConfigServer().removeConfigElement(getConfigBean().getName());
        
        // remove the parent folder
        String configBeanName = getConfigBean().getName();
        // Strips "/_MFDomainDescriptor" to get the domain folder; the element is removed before
        // its folder is deleted.
        String authenticationDomainFolder = configBeanName.substring(0, configBeanName.lastIndexOf("/"));
        
        getMgmtBeanFactory().getConfigServer().deleteFolder(authenticationDomainFolder);
    }
    
    /**
     * Save the bean to repository; a new bean also gets its folder attributes,
     * the mandatory groups and the administrator user.
     */
    public void saveBean() throws Exception
    {
        //
        // save the bean down first
        //
        super.saveBean();
        
        //
        // for a new bean, set the META data attribute for folder elements
        //
        if (isNewBean())
        {
            // Runs only after super.saveBean, so the folder exists when its meta attributes are
            // written; each group and the user are saved separately afterwards.
            setFolderElementAttributes();
            
            // set the mandatory groups
            for (int i = 0; i < mandatoryGroups.length; i++)
            {
                IAuthenticationGroupBean group = this.createGroupBean();
                group.setGroupName(mandatoryGroups[i]);
                // Only these two groups get the Administrator user as a member; the other
                // mandatory groups are saved empty.
                if (mandatoryGroups[i].equals("Administrators") || mandatoryGroups[i].equals("PUBLIC"))
                {
                   IAuthenticationGroupBean.IGroupMembersType members = group.createGroupMembers();
                   IAuthenticationGroupBean.IGroupMemberType adminMember = members.createMember();
                   adminMember.setMemberName("Administrator");
                   adminMember.setMemberType("user");
                   members.add("Administrator", adminMember);
                   
                   group.setGroupMembers(members);
                }
                getMgmtBeanFactory().saveBean(group);
            }
            
            // The user is created after the groups that name it, so group membership refers to a
            // name that is saved last.
            IAuthenticationUserBean user = this.createUserBean();
            user.setUserName("Administrator");
            user.setPassword("Administrator");
            getMgmtBeanFactory().saveBean(user);
        }
    }
    
    /**
     * <b>NOT IMPLEMENTED</b>.
     */
    public IMgmtBeanBase clone(String cacheLabel) throws MgmtException
    {
        throw new MgmtException("Illegal operation");
    }

    public List getUserBeans() throws MgmtException
    {
        // calculate the full name of the authentication domain users
        String authenticationDomainDescriptorFullName = this.getConfigBean().getName();
        int indexOfLastSlash = authenticationDomainDescriptorFullName.lastIndexOf('/');
        // Siblings of the descriptor, e.g. "/domains/Sec/_MFDomainDescriptor" gives
        // "/domains/Sec/_MFUsers".
        String authenticationDomainUsersFullName = authenticationDomainDescriptorFullName.substring(0,indexOfLastSlash+1) + "_MFUsers";
        
        return this.getMgmtBeanFactory().loadBeansInDirectory(authenticationDomainUsersFullName);
    }

    public IAuthenticationUserBean getUserBean(String userName) throws MgmtException
    {
    	IAuthenticationUserBean user = null;
        List users = this.getUserBeans();
        Iterator itr = users.iterator();
        
        while (itr.hasNext())
        {
            user = (IAuthenticationUserBean)itr.next();
            // Linear search over every user bean loaded from the folder; the first exact,
            // case-sensitive match wins.
            if (user.getUserName().equals(userName))
            {
                return user;
            }
        }
        
        // A missing user throws rather than returning null.
        throw new MgmtException("User " + userName + " doesn't exist.");
    }

    public List getGroupBeans() throws MgmtException
    {
        // calculate the full name of the authentication domain groups
        String authenticationDomainDescriptorFullName = this.getConfigBean().getName();
        int indexOfLastSlash = authenticationDomainDescriptorFullName.lastIndexOf('/');
        String authenticationDomainGroupsFullName = authenticationDomainDescriptorFullName.substring(0,indexOfLastSlash+1) + "_MFGroups";
        
        return this.getMgmtBeanFactory().loadBeansInDirectory(authenticationDomainGroupsFullName);
        
    }

    public IAuthenticationGroupBean getGroupBean(String groupName) throws MgmtException
    {
        IAuthenticationGroupBean group = null;
        List groups = this.getGroupBeans();
        Iterator itr = groups.iterator();
        
        while (itr.hasNext())
        {
        	group = (IAuthenticationGroupBean)itr.next();
            if (group.getGroupName().equals(groupName))
            {
                return group;
            }
        }
        
        // As with users, a missing group throws instead of returning null.
        throw new MgmtException("Group " + groupName + " doesn't exist.");
    }

    public IAuthenticationUserBean createUserBean() throws MgmtException
    {
        return this.createUserBean(this.getMgmtBeanFactory().getConfigServer());
    }
    
    public IAuthenticationUserBean createUserBean(String userName, String password) throws MgmtException
    {
        IAuthenticationUserBean userBean = this.createUserBean(this.getMgmtBeanFactory().getConfigServer());
        userBean.setUserName(userName);
        userBean.setPassword(password);
        return userBean;
    }

    public IAuthenticationUserBean createUserBean(String userName, byte[] password) throws MgmtException
    {
        IAuthenticationUserBean userBean = this.createUserBean(this.getMgmtBeanFactory().getConfigServer());
        userBean.setUserName(userName);
        userBean.setPassword(password);
        return userBean;
    }
    
    
    /**
     * Set required meta data attribute for the folder config element.
     * 
     * @throws MgmtException Throws when operation failed.
     */
    protected void setFolderElementAttributes() throws MgmtException
    {
        try
        {
            String authenticationDomainFolder;
            String configBeanName = getConfigBean().getName();
            // The folder is the descriptor name minus its last segment; any failure, including one
            // from the config server, is rewrapped as MgmtException.
            authenticationDomainFolder = configBeanName.substring(0, configBeanName.lastIndexOf("/"));
            
            // Set folder attributes
            HashMap metaAttributes = new HashMap();
            metaAttributes.put("TYPE", this.getProperty("_TYPE"));
            metaAttributes.put("CONFIG_VERSION", this.getProperty("_C_VERSION"));
            metaAttributes.put("PRODUCT_VERSION", this.getProperty("_P_VERSION"));
            getMgmtBeanFactory().setFolderMetaAttributes(authenticationDomainFolder, metaAttributes);
        }
        catch (Throwable e)
        {
            throw new MgmtException("Failed to set folder element attributes- " +
                    e.getMessage(), e);      
        }
    }  

    private IAuthenticationUserBean createUserBean(IConfigServer configServer) throws MgmtException
    {
        AuthenticationUserBean user = new AuthenticationUserBean(this.getMgmtBeanFactory());

        // calculate the full name + parent folder for the new user
        String authenticationDomainDescriptorFullName = this.getConfigBean().getName();
        int indexOfLastSlash = authenticationDomainDescriptorFullName.lastIndexOf('/');
        String authenticationDomainUsersFullNamePrefix = authenticationDomainDescriptorFullName.substring(0,indexOfLastSlash+1) + "_MFUsers";
        // A unique generated name is used under _MFUsers, so user beans are not named after the
        // user; lookups go by the USER_NAME attribute instead.
        String newUserBeanName = this.createUniqueName(authenticationDomainUsersFullNamePrefix,false);

        // Only builds the bean in memory; nothing is stored until the caller saves it.
        user.createBean(newUserBeanName, "MF_AUTHENTICATION_USER", "105", "8.5", false);
        
        //
        // The user is created in the repository once the caller sets its data and saves the instance.
        //
        return user;
    }

    public void deleteUserBean(IAuthenticationUserBean user) throws MgmtException
    {
        //
        // Delete the user by name
        //
        this.getMgmtBeanFactory().deleteBean(user);
        
        //
        // Update all the groups by deleting this user from them
        //
        IAuthenticationGroupBean group;
        List groups = this.getGroupBeans();
        Iterator itr = groups.iterator();
        
        while (itr.hasNext())
        {
            group = (IAuthenticationGroupBean)itr.next();
            // Groups without a members attribute throw MgmtException, which is swallowed so the
            // remaining groups are still updated.
            try 
            {
                IAuthenticationGroupBean.IGroupMembersType members = group.getGroupMembers();
                if (members.getMember(user.getUserName()) != null)
                {
                    // Only the in-memory members of each group change here; no group is saved in
                    // this loop.
                    members.deleteMember(user.getUserName());
                }
            } 
            catch (MgmtException e) 
            {
                // do nothing
            }
        }
    }

    public IAuthenticationGroupBean createGroupBean() throws MgmtException
    {
        return this.createGroupBean(this.getMgmtBeanFactory().getConfigServer());
    }
    
    private IAuthenticationGroupBean createGroupBean(IConfigServer configServer) throws MgmtException
    {
        AuthenticationGroupBean group = new AuthenticationGroupBean(this.getMgmtBeanFactory());


        // calculate the full name + parent folder for the new group
        String authenticationDomainDescriptorFullName = this.getConfigBean().getName();
        int indexOfLastSlash = authenticationDomainDescriptorFullName.lastIndexOf('/');
        String authenticationDomainGroupsFullNamePrefix = authenticationDomainDescriptorFullName.substring(0,indexOfLastSlash+1) + "_MFGroups";
        // The generated name is temporary; setGroupName later renames the bean to the group name
        // in the same folder.
        String newGroupBeanName = this.createUniqueName(authenticationDomainGroupsFullNamePrefix,false);

        group.createBean(newGroupBeanName, "MF_AUTHENTICATION_GROUP", "105", "8.5", false);
        
        return group;
    }

    public void deleteGroupBean(IAuthenticationGroupBean group) throws MgmtException
    {
        //
        // Delete the group by name
        //
        this.getMgmtBeanFactory().deleteBean(group);
        
    }
    
    /**
     * {@inheritDoc}
     */
    public void setExternal(boolean external) throws MgmtException
    {
        // Stored locally before the base call, so the field changes even if super.setExternal
        // throws.
        m_external = external;
        super.setExternal(external);
    }
    

    /**
     * {@inheritDoc}
     */
    public boolean isExternal()
    {
        return m_external;
    }
    
    public static class ConnectionParamMap extends AbstractConnectionParamMap 
    implements  IConnectionParamMap
    {
        public ConnectionParamMap(IMgmtBase parent, String name, boolean isVector)
            throws MgmtException
        {
            super(parent, name, isVector);
        }
    }

    public static class GroupMapType extends AbstractGroupMapType 
    implements  IGroupMapType
    {
        public GroupMapType(IMgmtBase parent, String name, boolean isVector)
            throws MgmtException
        {
            super(parent, name, isVector);
        }
    }

} // class
