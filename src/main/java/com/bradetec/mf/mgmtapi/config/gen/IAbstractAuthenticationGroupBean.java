/*
 * Declares the configuration for a named authentication group: a group name and a map of members,
 * where each member is a sub-bean holding a member type and a member name. Each attribute has a
 * getter, usually a setter, and a MetaData accessor that returns IMgmtAttributeMetaData, and every
 * method declares MgmtException. The map and member types are declared here in abstract form, but
 * the methods take and return the nested types of IAuthenticationGroupBean.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationGroupBean;

public interface IAbstractAuthenticationGroupBean extends IMgmtBeanBase {
    String getGroupName()
        throws MgmtException;

    void setGroupName(String groupName)
        throws MgmtException;

    IMgmtAttributeMetaData getGroupNameMetaData()
        throws MgmtException;

    /**
     * Members are keyed by a string name. createMember takes no name, so the name is supplied when
     * the entry is passed to addMember, and getMember and deleteMember look it up by that same
     * key.
     */
    interface IAbstractGroupMembersType extends IMgmtMapBase {
        IAuthenticationGroupBean.IGroupMemberType getMember(String name)
            throws MgmtException;

        IAuthenticationGroupBean.IGroupMemberType createMember()
            throws MgmtException;


        void addMember(String name, IAuthenticationGroupBean.IGroupMemberType member)
            throws MgmtException;

        void deleteMember(String name)
            throws MgmtException;

        IMgmtAttributeMetaData getMemberMetaData()
            throws MgmtException;
    }

    IAuthenticationGroupBean.IGroupMembersType getGroupMembers()
        throws MgmtException;

    void setGroupMembers(IAuthenticationGroupBean.IGroupMembersType groupMembers)
        throws MgmtException;

    /**
     * createGroupMembers returns the same IGroupMembersType that setGroupMembers accepts, so a map
     * can be built with it and then installed.
     */
    IAuthenticationGroupBean.IGroupMembersType createGroupMembers()
        throws MgmtException;

    IMgmtAttributeMetaData getGroupMembersMetaData()
        throws MgmtException;

    interface IAbstractGroupMemberType extends IMgmtSubBeanBase {
        String getMemberType()
            throws MgmtException;

        void setMemberType(String memberType)
            throws MgmtException;

        IMgmtAttributeMetaData getMemberTypeMetaData()
            throws MgmtException;

        String getMemberName()
            throws MgmtException;

        void setMemberName(String memberName)
            throws MgmtException;

        IMgmtAttributeMetaData getMemberNameMetaData()
            throws MgmtException;
    }
}
