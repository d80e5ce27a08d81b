/*
 * Declares the configuration for one authentication user, with two attributes: a user name and a
 * password. Each has a getter, a setter and a MetaData accessor, and the password is passed as a
 * byte array rather than a String.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

public interface IAbstractAuthenticationUserBean extends IMgmtBeanBase {
    byte[] getPassword()
        throws MgmtException;

    void setPassword(byte[] password)
        throws MgmtException;

    IMgmtAttributeMetaData getPasswordMetaData()
        throws MgmtException;

    String getUserName()
        throws MgmtException;

    void setUserName(String userName)
        throws MgmtException;

    IMgmtAttributeMetaData getUserNameMetaData()
        throws MgmtException;
}
