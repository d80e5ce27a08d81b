package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IAuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.constants.IAuthenticationGroupConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractAuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationGroupBean;

/**
 * <p> Implementation of the AuthenticationGroupBean
 */
public abstract class AbstractAuthenticationGroupBean extends MgmtBeanBase implements IAuthenticationGroupConstants, IAuthenticationGroupBean
{
    /**
     * Concrete subclasses supply the interface methods not defined here; every attribute access
     * goes through the inherited attribute store by its upper-case key.
     */
    public AbstractAuthenticationGroupBean(MgmtBeanFactory factory)
    {
        super(factory);
    }
    
    
	/* 
	 * Scalar: GROUP_NAME
	 */

	/* ------------------------------ */
	/** 
	 * Method: getGroupName
	 * 
	 * The name of an authentication group 
	 */
	public String getGroupName () throws MgmtException
	{
		return getStringAttribute ("GROUP_NAME");
	}


	/* ------------------------------ */
	/** 
	 * Method: setGroupName
	 * 
	 * The name of an authentication group 
	 */
	public void setGroupName (String groupName) throws MgmtException
	{
		setStringAttribute ("GROUP_NAME", groupName);
	}


    /**
     * Get the metadata for the GROUP_NAME attribute
     */
	public IMgmtAttributeMetaData getGroupNameMetaData()  throws MgmtException 
	{
		return getAttributeMetaData("GROUP_NAME");
	}
    
	/* ------------------------------ */
	/** 
	 * Method: getGroupMembers
	 * 
	 * The set of the group's members 
	 */
	public IAuthenticationGroupBean.IGroupMembersType getGroupMembers () throws MgmtException
	{
		// Each call builds a fresh wrapper with isNew false, bound to the existing GROUP_MEMBERS
		// map of this bean, so repeated calls do not share one wrapper object.
		return new AuthenticationGroupBean.GroupMembersType(this, "GROUP_MEMBERS", false);
	}


	/* ------------------------------ */
	/** 
	 * Method: setGroupMembers
	 * 
	 * The set of the group's members 
	 */
	public void setGroupMembers (IAuthenticationGroupBean.IGroupMembersType GroupMembers) throws MgmtException
	{
		// The map is stored under the GROUP_MEMBERS key as given; pass one obtained from
		// createGroupMembers or getGroupMembers on this bean.
		super.setAttribute ("GROUP_MEMBERS", GroupMembers);
	}

	/** 
	 * Method: createGroupMembers
	 * 
	 * Create a new instance of an empty GROUP_MEMBERS
	 */
	public IAuthenticationGroupBean.IGroupMembersType createGroupMembers () throws MgmtException
	{
		// Unlike getGroupMembers, isNew is true, giving an empty map that stays detached until
		// passed to setGroupMembers.
		return new AuthenticationGroupBean.GroupMembersType(this,"GROUP_MEMBERS", true);
	}

	public  IMgmtAttributeMetaData getGroupMembersMetaData() throws MgmtException
	{
		return getAttributeMetaData("GROUP_MEMBERS");
	}
    
	/**
	 * Common methods for Map GROUP_MEMBERS
	 * Implementation of the IMgmtSubBean
	 */
	public static class AbstractGroupMembersType extends MgmtMapBase implements IAbstractAuthenticationGroupBean.IAbstractGroupMembersType
	{
		/**
		 * The isNew flag tells the base whether this wraps an existing map or starts an empty one.
		 */
		public AbstractGroupMembersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
		{
			super(parent, name, isNew);
		}

		public  IAuthenticationGroupBean.IGroupMemberType getMember(String key) throws MgmtException
		{
			// The key selects an existing entry of the map; isNew false means no new entry is made
			// here.
			return new AuthenticationGroupBean.GroupMemberType(this, key, false);
		}

		public  IAuthenticationGroupBean.IGroupMemberType createMember() throws MgmtException
		{
			// The fixed name "member" matches the key used by getMemberMetaData, so a new entry
			// picks up the shared member metadata; the real key is chosen later in addMember.
			return new AuthenticationGroupBean.GroupMemberType(this, "member", true);
		}

		public  void addMember(String key, IAuthenticationGroupBean.IGroupMemberType value) throws MgmtException
		{
			// Entries are keyed by the given string; what happens on a duplicate key is left to
			// the base map.
			super.add(key, value);
		}
		   
		public  void deleteMember(String key) throws MgmtException
		{
		   super.delete(key);
		}

		public  IMgmtAttributeMetaData getMemberMetaData() throws MgmtException
		{
			// All entries share one metadata record under "member", whatever their keys are.
			return getAttributeMetaData("member");
		}
	}
    
	/**
	 * Common methods for Map member
	 * Implementation of the IMgmtSubBean
	 */
	public static class AbstractGroupMemberType extends MgmtSubBeanBase implements IAbstractAuthenticationGroupBean.IAbstractGroupMemberType
	{
		/**
		 * Each entry holds two string attributes, MEMBER_TYPE and MEMBER_NAME.
		 */
		public AbstractGroupMemberType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
		{
			super(parent, name, isNew);
		}
		
		/* ------------------------------ */
		/** 
		 * Method: getMemberType
		 * 
		 * The type of a group member 
		 */
		public String getMemberType () throws MgmtException
		{
			return getStringAttribute ("MEMBER_TYPE");
		}
	
	
		/* ------------------------------ */
		/** 
		 * Method: setMemberType
		 * 
		 * The type of a group member 
		 */
		public void setMemberType (String memberType) throws MgmtException
		{
			setStringAttribute ("MEMBER_TYPE", memberType);
		}
	
		public  IMgmtAttributeMetaData getMemberTypeMetaData() throws MgmtException
		{
			return getAttributeMetaData("MEMBER_TYPE");
		}
	

		/* ------------------------------ */
		/** 
		 * Method: getMemberName
		 * 
		 * The name of a group member 
		 */
		public String getMemberName () throws MgmtException
		{
			return getStringAttribute ("MEMBER_NAME");
		}
	
	
		/* ------------------------------ */
		/** 
		 * Method: setMemberName
		 * 
		 * The name of a group member 
		 */
		public void setMemberName (String memberName) throws MgmtException
		{
			setStringAttribute ("MEMBER_NAME", memberName);
		}
	
		public  IMgmtAttributeMetaData getMemberNameMetaData() throws MgmtException
		{
			return getAttributeMetaData("MEMBER_NAME");
		}
	
		
	}
	
	
}
