/*
 * Authentication domain bean contract on top of its generated parent. It adds lookup of users and
 * groups by name and creation and deletion of their beans. It also adds two marker subinterfaces
 * that declare nothing of their own.
 */
package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractAuthenticationDomainBean;

import java.util.List;

/**
 * Interface for the Authentication Domain bean.
 */
public interface IAuthenticationDomainBean extends IAbstractAuthenticationDomainBean
{
    /**
     * Returns a raw List, so callers must cast each element to the user bean type.
     */
    public List getUserBeans() throws MgmtException;

    public IAuthenticationUserBean getUserBean(String userName) throws MgmtException;

    public List getGroupBeans() throws MgmtException;

    public IAuthenticationGroupBean getGroupBean(String groupName) throws MgmtException;

    public IAuthenticationUserBean createUserBean() throws MgmtException;

    public IAuthenticationUserBean createUserBean(String userName, String fullName) throws MgmtException;

    /**
     * Creates a user from a name plus an already encoded user blob, rather than a full name.
     */
    public IAuthenticationUserBean createUserBean(String userName, byte[] encodedUserBlob) throws MgmtException;

    public void deleteUserBean(IAuthenticationUserBean authenticationUserBean) throws MgmtException;

    public IAuthenticationGroupBean createGroupBean() throws MgmtException;

    public void deleteGroupBean(IAuthenticationGroupBean authenticationGroupBean) throws MgmtException;

    /**
     * Unlike the other methods declared here, this one declares no MgmtException.
     */
    public boolean isExternal();

    /**
     * Interface encapsulating connection parameters map
     */
    public interface IConnectionParamMap extends IAbstractConnectionParamMap
    {
    }

    /**
     * Interface encapsulating group mappings
     */
    public interface IGroupMapType extends IAbstractGroupMapType
    {
    }
}
