/*
 * Manages one user's configuration bean: renaming, password hashing and creation checks. For new
 * users, saveBean rejects a name already in the users folder or used as a group name in the
 * sibling groups folder. propagateBean then adds the user to the domain's PUBLIC group and saves
 * that group, before the inherited save stores the user. setUserName keeps the element name's last
 * path segment equal to the user name, and setPassword stores an SHA digest of the given text.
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

/**
 * Bean used to abstract the details of users within a domain.
 */
public class AuthenticationUserBean extends AbstractAuthenticationUserBean implements IAuthenticationUserBean{

	public AuthenticationUserBean(MgmtBeanFactory fact) {
		super(fact);
	}

    protected void saveBean() throws Exception {
        // only check uniqueness if a new user
        if (isNewBean()) {
            String name = getConfigBean().getName();
            
            int index = name.lastIndexOf('/');
            // Cuts off the last segment, e.g. "D/_MFUsers/alice" gives folder "D/_MFUsers", which
            // is checked for an existing entry named after the user.
            name = name.substring(0, index);
            
            if (getMgmtBeanFactory().doesConfigurationNameExist(this.getUserName(), name)) 
                throw new MgmtException ("The specified user name already exist");
            else {
          	try {
          		// username cannot clash with group name
          		IConfigBean configBean = getConfigBean();
              	String newName = this.getUserName();
              	name = configBean.getName();
              	// Mirrors the group check: "D/_MFUsers/alice" gives "D/_MFGroups/", which must
              	// hold no GROUP_NAME equal to the user name.
              	index = name.lastIndexOf("_MFUsers");
              	StringBuffer baseName = new StringBuffer();
              	baseName.append(name.substring(0, index));
              	baseName.append("_MFGroups").append('/');
              	name = baseName.toString();
              	boolean isUnique = ConfigHelper.isAttrValueUniqueWithinFolder(this.getConfigBean().getConfigServer(), name, 
              			"GROUP_NAME", newName);
              	if (!isUnique)
              		throw new MgmtException("The specified user name '" + newName
             				+ "' already exist - clashes with existing group name");
           	}
           	catch (MgmtException ex) {
           		// Kept unwrapped so the clash message reaches the caller unchanged.
           		throw ex;
           	}
           	catch (Exception ex) {
           		throw new MgmtException("Failed to verify user name uniqueness: " + ex.getMessage(),ex);
           	}
            }
        }
        // propagateBean acts only while isNewBean holds, and it saves the PUBLIC group before this
        // user is stored.
        propagateBean(); // a new user is added to the PUBLIC group, which gets saved
        super.saveBean();        
    }
    
    private void propagateBean () throws MgmtException {
        if (this.isNewBean()) {
            // get the domain descriptor first, this contains the groups folder.
            String name = getConfigBean().getName();
            // Cuts at "/_MFUsers" to reach the domain, e.g. "D/_MFUsers/alice" gives "D".
            name = name.substring(0, name.lastIndexOf("/_MFUsers"));
            AbstractMFMgmtBeanFactory factory = (AbstractMFMgmtBeanFactory)getMgmtBeanFactory();
            IAuthenticationDomainBean domainBean = factory.getAuthenticationDomainBean(name);
            IAuthenticationGroupBean groupBean = null;
            try {
                groupBean = domainBean.getGroupBean("PUBLIC");
            } catch (MgmtException mgmtExcep) {
                return;
            }

            // now simply add this members name to the public group
            IAuthenticationGroupBean.IGroupMembersType members = groupBean.getGroupMembers();
            IAuthenticationGroupBean.IGroupMemberType member = members.createMember();
            member.setMemberName(getUserName());
            member.setMemberType("user");
            members.addMember(getUserName(), member);
            
            // The group is saved through the factory here, separately from this user's own save.
            factory.saveBean(groupBean);
        }
    }
    
    public void setUserName (String userName) throws MgmtException {
        try {
            IConfigBean configBean = getConfigBean();
            String name = configBean.getName();
            // Uses the same renaming rule as groups: only the text after the last '/' is replaced,
            // and every failure is rewrapped as MgmtException.
            int index = name.lastIndexOf('/');
            StringBuffer newName = new StringBuffer();
            newName.append(name.substring(0, index+1));
            newName.append(userName);
            configBean.setName(newName.toString());
			super.setUserName(userName);
        } catch (Throwable t) {
            throw new MgmtException("Failed setUserName - "+t.getMessage(), t);
        }
    }

    public void setPassword (String password) throws MgmtException {
        try {
            // Only the digest bytes are stored under PASSWORD. A hashing failure surfaces as
            // MgmtException.
            setByteArrayAttribute("PASSWORD", doSHA(password));
        } catch (Throwable t) {
            throw new MgmtException("Failed to hash password "+t.getMessage(), t);
        }
    }
    
    private byte[] doSHA (String data) throws Exception {
        // The implementation is loaded by class name through reflection and used via ISHA. The
        // whole string is added, then digest returns the hash bytes.
        ISHA sha = (ISHA)java.lang.Class.forName("progress.message.crypto.SHA").newInstance();
        sha.add(data);
        return sha.digest(); 
    }
}
