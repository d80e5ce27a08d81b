/*
 * Names the user name and password attributes of an authentication user element, with its type and
 * versions.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IAuthenticationUserConstants
{

    //--- attributes ---	
    String DS_TYPE = "MF_AUTHENTICATION_USER";
    String DS_C_VERSION = "102";
    String DS_P_VERSION = "7.5";

    String PASSWORD_ATTR = "PASSWORD";
    String USER_NAME_ATTR = "USER_NAME";


    


}
