/*
 * Names the attributes of an authentication group element: its type, versions, group name and
 * members with their type and name.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IAuthenticationGroupConstants
{

    //--- attributes ---	
    String DS_TYPE = "MF_AUTHENTICATION_GROUP";
    String DS_C_VERSION = "102";
    String DS_P_VERSION = "7.5";

    String  GROUP_NAME_ATTR = "GROUP_NAME";
    String GROUP_MEMBERS_ATTR = "GROUP_MEMBERS";
    String MEMBER_ATTR = "member";
    String MEMBER_TYPE_ATTR = "MEMBER_TYPE";
    String MEMBER_NAME_ATTR = "MEMBER_NAME";


    


}
