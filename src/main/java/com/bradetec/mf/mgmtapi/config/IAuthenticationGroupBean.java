package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractAuthenticationGroupBean;

/**
 *  Interface for the Authentication Group bean
 */
public interface IAuthenticationGroupBean extends IAbstractAuthenticationGroupBean
{
    /**
     * Adds a group member.
     * @param userName - the user to add to the group
     * @param domainName - the domain the user belongs to
     */
    public void addMember(String userName, String domainName) throws MgmtException;

    /**
     * Interface encapsulating a group's members
     */
    public interface IGroupMembersType extends IAbstractGroupMembersType
    {
    }

    /**
     * Interface encapsulating a group member type
     */
    public interface IGroupMemberType extends IAbstractGroupMemberType
    {
    }

}
