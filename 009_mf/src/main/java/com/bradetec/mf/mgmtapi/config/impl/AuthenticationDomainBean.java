/*
 * Manages an authentication domain kept as a config folder. The domain's own element is stored as
 * "_MFDomainDescriptor" inside that folder, and users and groups sit in the sibling folders
 * "_MFUsers" and "_MFGroups", whose paths are derived from the descriptor's name. Saving a new
 * domain sets the folder's meta attributes, creates the mandatory groups and creates an
 * Administrator user. User and group lookups load every bean in the matching folder and scan for a
 * name match. The external flag is cached in m_external, filled on load and updated by
 * setExternal.
 */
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

public class AuthenticationDomainBean extends AbstractAuthenticationDomainBean implements
        IAuthenticationDomainBean {
    /**
     * Cached copy of the external flag; isExternal reads only this field.
     */
    private boolean m_external = false;

    public AuthenticationDomainBean(MgmtBeanFactory factory) throws MgmtException {
        super(factory);
    }

    /**
     * Path is the domain folder and the element goes under it, so "/d/Sales" stores
     * "/d/Sales/_MFDomainDescriptor" and sets the domain name to "Sales"; a path with no '/' makes
     * the whole path the name.
     */
    public void createBean(String path, String name, String C_VERSION, String P_VERSION)
            throws MgmtException {
        super.createBean(path + "/" + "_MFDomainDescriptor", name,
                C_VERSION, P_VERSION, false);
        setDomainName(path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * Appends the descriptor name just as createBean does, so callers pass the folder path for
     * both.
     */
    public void loadBean(String path, String name) throws MgmtException {
        super.loadBean(path + "/" + "_MFDomainDescriptor", name);
        m_external = getExternal(false);
    }

    /**
     * Removes the descriptor element first, then its parent folder, for example
     * "/d/Sales/_MFDomainDescriptor" leads to deleting "/d/Sales".
     */
    protected void deleteBean() throws Exception {
        getMgmtBeanFactory().getConfigServer().removeConfigElement(getConfigBean().getName());
        // delete folder
        String name = getConfigBean().getName();
        String fName = name.substring(0, name.lastIndexOf("/"));
        getMgmtBeanFactory().getConfigServer().deleteFolder(fName);
    }

    /**
     * The descriptor is saved first; only a new domain then gets folder attributes, its mandatory
     * groups and an Administrator user, each saved separately through the factory.
     */
    public void saveBean() throws Exception {
        super.saveBean();

        if (isNewBean()) {
            setFolderElementAttributes();

            // create mandatory groups
            IAuthenticationGroupBean gr = null;
            for (int x = 0; x < mandatoryGroups.length; x++) {
                // A fresh group bean with a unique name in the groups folder is created for each
                // mandatory group name.
                gr = createGroupBean();
                gr.setGroupName(mandatoryGroups[x]);

                // special case for "Administrators" and "PUBLIC"
                if (mandatoryGroups[x].equals("Administrators")
                        || mandatoryGroups[x].equals("PUBLIC")) {
                    // add new member
                    IAuthenticationGroupBean.IGroupMembersType members = gr.createGroupMembers();
                    IAuthenticationGroupBean.IGroupMemberType member = members.createMember();
                    member.setMemberName("Administrator");
                    member.setMemberType("user");
                    // The member is keyed by its name, and the members object must be set back on
                    // the group for the change to be kept.
                    members.add("Administrator", member);
                    gr.setGroupMembers(members);
                }

                getMgmtBeanFactory().saveBean(gr);
            }

            // create Administrator user
            IAuthenticationUserBean user = createUserBean();
            user.setUserName("Administrator");
            user.setPassword("Administrator");
            getMgmtBeanFactory().saveBean(user);

        }
    }

    /**
     * Cloning a domain is not supported; this always throws.
     */
    public IMgmtBeanBase clone(String newName) throws MgmtException {
        throw new MgmtException("Illegal operation");
    }

    public List getUserBeans() throws MgmtException {
        // create path
        String name = getConfigBean().getName();
        int lastIndex = name.lastIndexOf('/');
        // The users folder sits beside the descriptor: "/d/Sales/_MFDomainDescriptor" gives
        // "/d/Sales/_MFUsers".
        String path = name.substring(0, lastIndex + 1) + "_MFUsers";

        return getMgmtBeanFactory().loadBeansInDirectory(path);
    }

    /**
     * Returns the first loaded user whose name equals userName exactly, which is case-sensitive;
     * if there is no match it throws instead of returning null.
     */
    public IAuthenticationUserBean getUserBean(String userName) throws MgmtException {
        IAuthenticationUserBean user = null;
        List beanList = getUserBeans();
        for (Iterator it = beanList.iterator(); it.hasNext();) {
            user = (IAuthenticationUserBean) it.next();
            if (user.getUserName().equals(userName))
                return user;
        }

        throw new MgmtException("User " + userName + " doesn't exist.");
    }

    public List getGroupBeans() throws MgmtException {
        // create path
        String name = getConfigBean().getName();
        int lastIndex = name.lastIndexOf('/');
        // The groups folder is derived the same way as the users folder:
        // "/d/Sales/_MFDomainDescriptor" gives "/d/Sales/_MFGroups".
        String path = name.substring(0, lastIndex + 1) + "_MFGroups";

        return getMgmtBeanFactory().loadBeansInDirectory(path);
    }

    /**
     * Linear scan with exact name comparison; throws when no group matches.
     */
    public IAuthenticationGroupBean getGroupBean(String groupName) throws MgmtException {
        IAuthenticationGroupBean group = null;
        List beanList = getGroupBeans();
        for (Iterator it = beanList.iterator(); it.hasNext();) {
            group = (IAuthenticationGroupBean) it.next();
            if (group.getGroupName().equals(groupName))
                return group;
        }

        throw new MgmtException("Group " + groupName + " doesn't exist.");
    }

    /**
     * The created bean is not saved here; saveBean in this class passes such beans to the
     * factory's saveBean afterwards.
     */
    public IAuthenticationUserBean createUserBean() throws MgmtException {
        return createUserBean(getMgmtBeanFactory().getConfigServer());
    }

    /**
     * Same as createUserBean() but fills in name and a string password; it still needs a save
     * through the factory.
     */
    public IAuthenticationUserBean createUserBean(String userName, String password)
            throws MgmtException {
        IAuthenticationUserBean bean = createUserBean(getMgmtBeanFactory().getConfigServer());
        bean.setUserName(userName);
        bean.setPassword(password);
        return bean;
    }

    /**
     * Overload taking the password as bytes; otherwise the same as the string version.
     */
    public IAuthenticationUserBean createUserBean(String userName, byte[] password)
            throws MgmtException {
        IAuthenticationUserBean bean = createUserBean(getMgmtBeanFactory().getConfigServer());
        bean.setUserName(userName);
        bean.setPassword(password);
        return bean;
    }

    /**
     * Copies this bean's type and version properties onto the domain folder; any Throwable,
     * including failures from getProperty, is wrapped in a MgmtException that keeps the cause.
     */
    protected void setFolderElementAttributes() throws MgmtException {
        try {
            // set folder attributes
            String name = getConfigBean().getName();
            String fName = name.substring(0, name.lastIndexOf("/"));
            HashMap map = new HashMap();
            map.put("TYPE", getProperty("_TYPE"));
            map.put("CONFIG_VERSION", getProperty("_C_VERSION"));
            map.put("PRODUCT_VERSION", getProperty("_P_VERSION"));

            getMgmtBeanFactory().setFolderMetaAttributes(fName, map);
        } catch (Throwable th) {
            throw new MgmtException("Failed to set folder element attributes- " + th.getMessage(),
                    th);
        }

    }

    private IAuthenticationUserBean createUserBean(IConfigServer configServer)
                    throws MgmtException {
        AuthenticationUserBean bean = new AuthenticationUserBean(getMgmtBeanFactory());
        // create the user bean under user folder
        String path = getConfigBean().getName();
        int lastIndex = path.lastIndexOf('/');
        // createUniqueName picks a free element name inside "_MFUsers"; the envelope and version
        // strings are fixed literals, not taken from this domain's own properties.
        bean.createBean(createUniqueName(path.substring(0, lastIndex + 1) + "_MFUsers", false),
                "MF_AUTHENTICATION_USER", "102", "7.5", false);

        return bean;
    }

    /**
     * Deletes the user bean, then removes that user from every group that lists it; a group that
     * fails to load its members or to save is skipped, so the rest are still processed.
     */
    public void deleteUserBean(IAuthenticationUserBean bean) throws MgmtException {
        getMgmtBeanFactory().deleteBean(bean);

        // remove user from all groups
        List groupList = getGroupBeans();
        for (Iterator it = groupList.iterator(); it.hasNext();) {
            IAuthenticationGroupBean group = (IAuthenticationGroupBean) it.next();
            try {
                IAuthenticationGroupBean.IGroupMembersType members = group.getGroupMembers();
                // Only groups that actually contain the member are changed and saved.
                if (members.getMember(bean.getUserName()) != null) {
                    members.deleteMember(bean.getUserName());
                    try {
                        getMgmtBeanFactory().saveBean(group);
                    } catch (Exception e) {
                        continue;
                    }
                }
            } catch (MgmtException e) {
                continue;
            }
        }
    }

    public IAuthenticationGroupBean createGroupBean() throws MgmtException {
        return createGroupBean(getMgmtBeanFactory().getConfigServer());
    }

    private IAuthenticationGroupBean createGroupBean(IConfigServer configServer)
                    throws MgmtException {
        AuthenticationGroupBean bean = new AuthenticationGroupBean(getMgmtBeanFactory());
        // create the group bean under group folder
        String path = getConfigBean().getName();
        int lastIndex = path.lastIndexOf('/');
        // Group beans get unique names inside "_MFGroups" with fixed envelope and version
        // literals, mirroring user creation.
        bean.createBean(createUniqueName(path.substring(0, lastIndex + 1) + "_MFGroups", false),
                "MF_AUTHENTICATION_GROUP", "102", "7.5", false);

        return bean;
    }

    /**
     * Only the group bean is deleted; memberships are not touched here, unlike deleteUserBean.
     */
    public void deleteGroupBean(IAuthenticationGroupBean bean) throws MgmtException {
        getMgmtBeanFactory().deleteBean(bean);
    }

    /**
     * Binds the generated group-map wrapper to IGroupMapType.
     */
    public static class GroupMapType extends AbstractGroupMapType implements IGroupMapType {

        public GroupMapType(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException {
            super(parent, name, isVirtual);
        }
    }

    /**
     * Binds the generated connection-parameter map to IConnectionParamMap.
     */
    public static class ConnectionParamMap extends AbstractConnectionParamMap implements
            IConnectionParamMap {

        public ConnectionParamMap(IMgmtBase parent, String name, boolean isVirtual)
                throws MgmtException {
            super(parent, name, isVirtual);
        }
    }

    /**
     * The flag is cached locally; it is read from the loaded config and kept in step here.
     */
    public void setExternal(boolean external) throws MgmtException {
        m_external = external;
        super.setExternal(external);
    }

    /**
     * Returns the cached flag rather than reading the config again.
     */
    public boolean isExternal() {
        return m_external;
    }

    /**
     * Created in this order for every new domain; only "Administrators" and "PUBLIC" are given the
     * Administrator user as a member.
     */
    private static final String mandatoryGroups[] = {
                    "Administrators", "PUBLIC",
                    "TxnAdministrators", "$ISYS-BROKERS"            };
}
