/*
 * Declares the two attribute key strings, user name and password, of an authentication user
 * configuration element.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IAuthenticationUserConstants extends IVersion
{
    public static final String DS_TYPE="MF_AUTHENTICATION_USER";
    
    public static final String PASSWORD_ATTR="PASSWORD";
    public static final String USER_NAME_ATTR="USER_NAME";

} // end of class IAuthenticationUserConstants
