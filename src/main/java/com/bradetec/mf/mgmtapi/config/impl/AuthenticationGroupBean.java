/*
 * Manages one authentication group's configuration bean. It keeps the stored element name in step
 * with the group name and guards creation against name clashes. setGroupName rewrites the last
 * path segment of the config bean name before delegating to the generated setter. For new beans
 * only, saveBean rejects a name already present in the groups folder or used as a user name in the
 * sibling users folder, then hands off to the inherited save. addMember creates the members
 * container on first use, and the nested classes bind the generated member types to their
 * interfaces.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAuthenticationGroupBean;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.util.ConfigHelper;

/**
 * Bean used to abstract the details of groups within a domain.
 */
public class AuthenticationGroupBean extends AbstractAuthenticationGroupBean implements IAuthenticationGroupBean {

	public AuthenticationGroupBean(MgmtBeanFactory fact) {
		super(fact);
	}

    // make sure we rename the element
    public void setGroupName (String groupName) throws MgmtException {
        // Only the part after the last '/' is replaced, e.g. "D/_MFGroups/admins" with "ops"
        // becomes "D/_MFGroups/ops". With no '/' the index is -1 and the name becomes just
        // groupName. Any failure, including one from the super setter, is rewrapped as
        // MgmtException.
        try {
            IConfigBean configBean = getConfigBean();
            String name = configBean.getName();
            int index = name.lastIndexOf('/');
            StringBuffer newName = new StringBuffer();
            newName.append(name.substring(0, index+1));
            newName.append(groupName);
            configBean.setName(newName.toString());
			super.setGroupName(groupName);
        } catch (Throwable t) {
            throw new MgmtException("Failed setGroupName - "+t.getMessage(), t);
        }
    }
    
    protected void saveBean() throws Exception {
        if (isNewBean()) {
            String name = getConfigBean().getName();
            // Strips the last segment to get the containing folder, e.g. "D/_MFGroups/admins"
            // gives "D/_MFGroups".
            int index = name.lastIndexOf('/');
            name = name.substring(0, index);
            
            if (getMgmtBeanFactory().doesConfigurationNameExist(this.getGroupName(), name)) 
                throw new MgmtException ("The specified group name already exist");
            else {
                try {
                	// groupname cannot clash with user name
            		IConfigBean configBean = getConfigBean();
                    String newName = this.getGroupName();
                    name = configBean.getName();
            		// Derives the users folder from the text before "_MFGroups":
            		// "D/_MFGroups/admins" gives "D/_MFUsers/", which is searched for a USER_NAME
            		// equal to the new group name.
            		index = name.lastIndexOf("_MFGroups");
                 	StringBuffer baseName = new StringBuffer();
                 	baseName.append(name.substring(0, index));
                 	baseName.append("_MFUsers").append('/');
                 	name = baseName.toString();
                 	boolean isUnique = ConfigHelper.isAttrValueUniqueWithinFolder(this.getConfigBean().getConfigServer(), name, 
                 			"USER_NAME", newName);
                 	if (!isUnique)
                 		throw new MgmtException("The specified group name '" + newName
                				+ "' already exists - clashes with existing user name");
            	}
            	catch (MgmtException ex) {
            		// Rethrown as is so the clash message is not rewrapped by the generic handler
            		// below.
            		throw ex;
            	}
            	catch (Exception ex) {
            		throw new MgmtException("Failed to verify group name uniqueness: " + ex.getMessage(),ex);
            	}
            }
        }
        
        super.saveBean();
    }
    
    public void addMember (String memberName, String type) throws MgmtException {
        
        IGroupMemberType member = null;
        IGroupMembersType members = null;
        // Any exception from getGroupMembers is taken to mean the container does not exist yet. It
        // is then created, set on the bean and read back through getGroupMembers before use.
        // Members are added keyed by memberName.
        try {
            members = getGroupMembers();
        } catch (Exception e){
            members = createGroupMembers();
            setGroupMembers(members);
            members = getGroupMembers();
        } 
        
        //create member
        member = members.createMember();
        member.setMemberName(memberName);
        member.setMemberType(type);
        
        // now add member to members
        members.addMember(memberName, member);
        
    }
    
    public static class GroupMemberType extends AbstractAuthenticationGroupBean.AbstractGroupMemberType implements IAuthenticationGroupBean.IGroupMemberType
    {
        public GroupMemberType(IMgmtBase parent, String name, boolean createProperties)
                throws MgmtException
            {
                super(parent, name, createProperties);
            }
    }

    
    
    public static class GroupMembersType extends AbstractAuthenticationGroupBean.AbstractGroupMembersType implements IAuthenticationGroupBean.IGroupMembersType
    {
        public GroupMembersType(IMgmtBase parent, String name, boolean createProperties)
                throws MgmtException
            {
                super(parent, name, createProperties);
            }
    }
    
}
