/*
 * Manages an authentication user's configuration bean, adding checks and side effects around
 * saving, renaming and setting the password. When a new user is saved, saveBean rejects a user
 * name that a configuration in the same folder already uses, or that a group's GROUP_NAME in the
 * sibling _MFGroups folder already uses. propagateBean then adds the user to the domain's PUBLIC
 * group before the base save runs. setUserName keeps the last path segment of the configuration
 * name equal to the user name, and setPassword stores only a SHA digest of the password.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IAuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.IAuthenticationUserBean;
import com.bradetec.mf.mgmtapi.config.gen.AbstractMFMgmtBeanFactory;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAuthenticationUserBean;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.util.ConfigHelper;

import progress.message.zclient.ISHA;

public class AuthenticationUserBean extends AbstractAuthenticationUserBean 
    implements IAuthenticationUserBean
{
    public AuthenticationUserBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);        
    }
    
    /**
     * The checks apply only to new beans, and propagateBean also does nothing for an existing
     * bean, so an existing bean goes straight to the base save.
     */
    protected void saveBean() throws Exception
    {
        if (isNewBean())
        {
            String name = getConfigBean().getName();
            // For a name such as X/_MFUsers/alice this gives X/_MFUsers, the folder in which the
            // user name must not already exist.
            String domainName = name.substring(0, name.lastIndexOf('/'));

            if (this.getMgmtBeanFactory().doesConfigurationNameExist(getUserName(), domainName))
            {
                throw new MgmtException("The specified user name already exist");                    
            }
            else
            {
                try
                {
                    IConfigBean configBean = this.getConfigBean();
                    final String groupName = getUserName();
                    name = configBean.getName();
                    // With the same example, cutting before _MFUsers gives X/, so the folder
                    // searched for a clashing GROUP_NAME is X/_MFGroups/.
                    domainName = name.substring(0, name.lastIndexOf("_MFUsers"));
                    final String folder = domainName + "_MFGroups" + '/';

                    if (!ConfigHelper.isAttrValueUniqueWithinFolder( getConfigBean().getConfigServer(), folder, "GROUP_NAME", groupName ))
                    {
                        throw new MgmtException("The specified user name '" + groupName + "' already exist - clashes with existing group name");                                
                    }
                }
                catch (MgmtException e2)
                {
                    // rethrow
                    throw e2;
                }
                catch (Exception e3)
                {
                    // A MgmtException is rethrown unchanged so its message reaches the caller,
                    // while any other failure during the group check is wrapped here with its
                    // cause.
                    throw new MgmtException("Failed to verify user name uniqueness: " + e3.getMessage(), e3);
                }
            }
        }
        // The PUBLIC group membership is saved before the user bean's own save.
        propagateBean();
        
        super.saveBean();
    }

    /**
     * this method ensures that the new user is also added as a group member in the PUBLIC group
     * @throws MgmtException
     */
    private void propagateBean() throws MgmtException
    {
        if (isNewBean())
        {
            String name = getConfigBean().getName();
            // Cutting at /_MFUsers gives the domain name, so X/_MFUsers/alice yields X, which is
            // used to look up the domain bean.
            String domainName = name.substring(0, name.lastIndexOf("/_MFUsers"));
            IAuthenticationDomainBean domainBean = 
                ((AbstractMFMgmtBeanFactory)getMgmtBeanFactory()).getAuthenticationDomainBean(domainName);
            
            IAuthenticationGroupBean publicGroupBean = null;
            try
            {
                // If this lookup throws a MgmtException, propagation ends quietly and the user is
                // not added to any group.
                publicGroupBean = domainBean.getGroupBean("PUBLIC");
            }
            catch (MgmtException e)
            {
                // group does not exist - do nothing (should not happen - just a precaution)
                return;
            }
            
            IAuthenticationGroupBean.IGroupMembersType groupMembers = publicGroupBean.getGroupMembers();        
            IAuthenticationGroupBean.IGroupMemberType userType = groupMembers.createMember();
            userType.setMemberName(getUserName());
            userType.setMemberType("user");
            
            // The new member is keyed by the user name and has the type user.
            groupMembers.addMember(getUserName(), userType);
    
            // The group is saved through the factory as a bean of its own.
            this.getMgmtBeanFactory().saveBean(publicGroupBean);        
        }
    }

    public void setUserName(String userName) throws MgmtException
    {
        try
        {
            IConfigBean configBean = this.getConfigBean();
            String name = configBean.getName();
            // This keeps everything up to and including the last slash, so renaming X/_MFUsers/old
            // to bob gives X/_MFUsers/bob.
            String topLevelFolderName = name.substring(0, name.lastIndexOf('/') + 1);
            configBean.setName(topLevelFolderName + userName);
            
            super.setUserName(userName);
        }
        catch(Throwable e)
        {
            // Any Throwable, errors included, is wrapped, so callers only ever see a
            // MgmtException.
            throw new MgmtException("Failed setUserName - " + e.getMessage(), e);
        }
    }
    
    public void setPassword(String password) throws MgmtException
    {
        try
        {
            // The plain password is never stored; only the digest bytes go into PASSWORD.
            byte []digest = doSHA(password);

            setByteArrayAttribute("PASSWORD", digest);
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to hash password " + e.getMessage(), e);
        }
    }

    private byte []doSHA(String password) throws Exception
    {
        // The SHA implementation is loaded by class name at run time and used through the ISHA
        // interface. Each call makes a fresh instance, so no digest state is shared between
        // passwords. A missing class surfaces as an exception that setPassword wraps.
        ISHA sha = (ISHA)Class.forName("progress.message.crypto.SHA").newInstance();
    
        sha.add(password);
        return sha.digest();
    }
}
