package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractAuthenticationUserBean;

/**
 *  Interface for the Authentication User bean
 */
public interface IAuthenticationUserBean extends IAbstractAuthenticationUserBean
{
    /**
     * Sets the password from its clear text; the bean keeps only its digest.
     * @param password - the clear text password
     */
    public void setPassword(String password) throws MgmtException;
}
