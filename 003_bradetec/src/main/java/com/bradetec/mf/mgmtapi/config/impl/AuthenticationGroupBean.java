package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAuthenticationGroupBean;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

/**
 * Authentication group bean implementation.
 */
public class AuthenticationGroupBean extends AbstractAuthenticationGroupBean implements IAuthenticationGroupBean
{

    /**
     * AuthenticationGroupBean constructor.
     * @param factory the MgmtBeanFactory instance @see {@link MgmtBeanFactory} 
     */
    public AuthenticationGroupBean(MgmtBeanFactory factory) 
    {
        super(factory);
    }
    
    /**
     * Set the group name
     */
    public void setGroupName(String groupName) throws MgmtException
    {
        try
        {
            IConfigBean configBean = this.getConfigBean();
    
            String configName = configBean.getName();
            // Keeps the folder and swaps the last segment, e.g. ".../_MFGroups/x" becomes
            // ".../_MFGroups/Admins"; with no slash the new name has no folder.
            int index = configName.lastIndexOf('/');
    
            String prefix = configName.substring(0,index+1);
            String groupFullName = prefix + groupName;
            configBean.setName(groupFullName);
            super.setGroupName(groupName);
        }
        catch (Throwable e)
        {
            throw new MgmtException("Failed setGroupName - " + e.getMessage(),e);
        }
    }
    

    /**
     * Save the bean in the config, verifying that a new group's name is unique.
     * 
     * @throws Exception If operation failed.
     */
    protected void saveBean() throws Exception
    {
        // Uniqueness is checked only for new beans; a rename of a saved group is not rechecked
        // here.
        if (this.isNewBean())
        {
            //
            // Since group beans have a fixed name (not a generated name)
            // we must verify its unique
            //
            String groupBeanName = this.getConfigBean().getName();
            String groupFolder = groupBeanName.substring(0,groupBeanName.lastIndexOf('/'));
            // Group beans are named by their group name, so a second group of the same name would
            // collide in the folder.
            if (this.getMgmtBeanFactory().doesConfigurationNameExist(this.getGroupName(),groupFolder))
            {
                throw new MgmtException("The specified group name already exist");
            }

            // Needs also to make sure that the name isn't already used in the _MFUsers folder
            try
            {
                
                IConfigBean configBean = this.getConfigBean();
                String userName = this.getGroupName();
    
                // get access to the _MFUsers folder
                String groupName = configBean.getName();
                int index = groupName.lastIndexOf("_MFGroups");
                // Assumes the path contains "_MFGroups"; if it did not, lastIndexOf returns -1 and
                // substring throws, which is rewrapped below.
                String userFolderName = groupName.substring(0,index) + "_MFUsers" + '/';
    
                // check that no other user has the name that we are trying to setup
                IConfigServer configServer = this.getConfigBean().getConfigServer();
                // A group may not share a name with any user, since both can appear as members of
                // a group.
                if (!ConfigHelper.isAttrValueUniqueWithinFolder(
                            configServer,
                            userFolderName,
                            "USER_NAME",
                            userName))
                {
                    throw new MgmtException("The specified group name '" + userName + "' already exists - clashes with existing user name");
                }
            }
            catch (MgmtException e)
            {
                // just pass on
                throw e;
            }
            catch (Exception e)
            {
                throw new MgmtException("Failed to verify group name uniqueness: " + e.getMessage(),e);
            }

        }

        // Otherwise call the super method
        super.saveBean();
    }

    /**
     * A duplicate name is passed to addMember unchanged; any handling of it is left to the members
     * map.
     */
    public void addMember(String name, String type) throws MgmtException
    {
        IGroupMembersType members = null;
        try
        {
            // Any exception reading the members is taken to mean the attribute is absent, so a
            // fresh members map is created and set.
            members = this.getGroupMembers();
        }
        catch (Exception e)
        {
            this.setGroupMembers(this.createGroupMembers());
            members = this.getGroupMembers();
        }
        IGroupMemberType member = members.createMember();
        member.setMemberName(name);
        member.setMemberType(type);
        members.addMember(name, member);
    }
    
    
    public static class GroupMembersType extends AbstractGroupMembersType 
    implements  IGroupMembersType
    {
        public GroupMembersType(IMgmtBase parent, String name, boolean isVector)
            throws MgmtException
        {
            super(parent, name, isVector);
        }
    }

    public static class GroupMemberType extends AbstractGroupMemberType 
    implements  IGroupMemberType
    {
        public GroupMemberType(IMgmtBase parent, String name, boolean isVector)
            throws MgmtException
        {
            super(parent, name, isVector);
        }
    }

} // class
