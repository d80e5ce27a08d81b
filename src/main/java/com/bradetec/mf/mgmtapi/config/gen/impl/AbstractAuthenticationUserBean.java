/*
 * Exposes a user's password bytes and user name as the PASSWORD and USER_NAME attributes of the
 * MgmtBeanBase store, each with a getter, a setter and a metadata lookup under the same name.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IAuthenticationUserBean;
import com.bradetec.mf.mgmtapi.config.constants.IAuthenticationUserConstants;

public abstract class AbstractAuthenticationUserBean extends MgmtBeanBase
        implements IAuthenticationUserConstants, IAuthenticationUserBean {


    public AbstractAuthenticationUserBean(MgmtBeanFactory factory) {
        super(factory);
    }


    public byte [] getPassword() throws MgmtException {
        // The bytes from getByteArrayAttribute are returned without any change in this class; any
        // encoding of them is handled outside it.
        return getByteArrayAttribute("PASSWORD");
    }

    /**
        Obfuscated password
    */
    public void setPassword(byte [] value) throws MgmtException {
        setByteArrayAttribute("PASSWORD", value);
    }


    public IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException
    {
        return getAttributeMetaData("PASSWORD");
    }


    public String getUserName() throws MgmtException {
        return getStringAttribute("USER_NAME");
    }

    /**
        User name
    */
    public void setUserName(String value) throws MgmtException {
        setStringAttribute("USER_NAME", value);
    }


    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("USER_NAME");
    }


}
