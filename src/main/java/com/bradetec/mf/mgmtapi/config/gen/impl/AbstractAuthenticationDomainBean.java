package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.constants.IAuthenticationDomainConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationDomainBean;

/**
 * Generated accessors for an authentication domain bean; each property maps to one named
 * attribute, with reference attributes pointing at other beans in the same config.
 */
public abstract class AbstractAuthenticationDomainBean extends MgmtBeanBase
        implements IAuthenticationDomainConstants, IAuthenticationDomainBean {


    public AbstractAuthenticationDomainBean(MgmtBeanFactory factory) {
        super(factory);
    }


    public boolean getExternal() throws MgmtException {
        return getBooleanAttribute("EXTERNAL");
    }

    /**
     * Only a missing attribute yields defValue; other failures from the store still throw.
     */
    public boolean getExternal(boolean defValue) throws MgmtException {
        try {
            return getBooleanAttribute("EXTERNAL");
        } catch (AttributeNotFoundException e) {
            return defValue;
        }
    }

    /**
        This element indicates whether the ESB authentication domain delegates to an external authentication system or not.
    */
    public void setExternal(boolean value) throws MgmtException {
        setBooleanAttribute("EXTERNAL", value);
    }


    public IMgmtAttributeMetaData getExternalMetaData() throws MgmtException
    {
        return getAttributeMetaData("EXTERNAL");
    }


    /**
     * Each call wraps GROUP_MAP anew without creating it, so reading never adds the map to the
     * domain.
     */
    public IGroupMapType getGroupMap() throws MgmtException {
        return new AuthenticationDomainBean.GroupMapType( this, "GROUP_MAP", false );
    }

    public void setGroupMap(IGroupMapType value) throws MgmtException {
        super.setAttribute("GROUP_MAP", value);
    }

    
    /**
     * Passing true adds GROUP_MAP when absent; use this before adding entries to a domain that has
     * no map yet.
     */
    public IGroupMapType createGroupMap() throws MgmtException {
        return new AuthenticationDomainBean.GroupMapType( this, "GROUP_MAP", true );
    }
    

    public IMgmtAttributeMetaData getGroupMapMetaData() throws MgmtException
    {
        return getAttributeMetaData("GROUP_MAP");
    }


    /**
     * Non-creating view of the auth SPI parameter map; the same map type also backs the management
     * SPI parameters under a different attribute name.
     */
    public IConnectionParamMap getAuthSpiConnectionParameters() throws MgmtException {
        return new AuthenticationDomainBean.ConnectionParamMap( this, "AUTH_SPI_CONNECTION_PARAMETERS", false );
    }

    /**
        This element contains a map of attributes designed to hold any attributes necessary for a given auth spi 
            implementation.  For example, a user name and password might be contained within the map.  
            More importantly, through a connection parameter configuration screen, a user could add a key/value pair 
            to the map containing an attribute and its value, thus reducing the need to alter dynamic attributes in 
            the actual auth spi implementation itself.
    */
    public void setAuthSpiConnectionParameters(IConnectionParamMap value) throws MgmtException {
        super.setAttribute("AUTH_SPI_CONNECTION_PARAMETERS", value);
    }

    
    /**
     * Creates the auth SPI parameter map when missing instead of failing as the getter path may.
     */
    public IConnectionParamMap createAuthSpiConnectionParameters() throws MgmtException {
        return new AuthenticationDomainBean.ConnectionParamMap( this, "AUTH_SPI_CONNECTION_PARAMETERS", true );
    }
    

    public IMgmtAttributeMetaData getAuthSpiConnectionParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData("AUTH_SPI_CONNECTION_PARAMETERS");
    }


    public IMgmtBeanBase getAuthSpi() throws MgmtException {
        return getReferenceAttribute("AUTH_SPI");
    }
    /**
     * A missing AUTH_SPI reference returns defValue, so callers can fall back when no delegate SPI
     * is configured.
     */
    public IMgmtBeanBase getAuthSpi(IMgmtBeanBase defValue) throws MgmtException {
        try {
            return getReferenceAttribute("AUTH_SPI");
            }
        catch (AttributeNotFoundException e) {
            return defValue;
            }
        }

    /**
        This reference points to the auth spi agent bean to use when making a remote call to get the external groups 
            of a user when nested authentication is used with the configured delegate authentication SPI.  The reference 
            ID contains the fully qualified filename of a bean within the same config.
    */
    public void setAuthSpi(IMgmtBeanBase value) throws MgmtException {
        setReferenceAttribute("AUTH_SPI", value);
        }


    public IMgmtAttributeMetaData getAuthSpiMetaData() throws MgmtException
    {
        return getAttributeMetaData("AUTH_SPI");
    }


    public IMgmtBeanBase getMgmtSpi() throws MgmtException {
        return getReferenceAttribute("MGMT_SPI");
    }
    /**
     * As with AUTH_SPI, only AttributeNotFoundException is turned into defValue.
     */
    public IMgmtBeanBase getMgmtSpi(IMgmtBeanBase defValue) throws MgmtException {
        try {
            return getReferenceAttribute("MGMT_SPI");
            }
        catch (AttributeNotFoundException e) {
            return defValue;
            }
        }

    /**
        This reference points to the management spi agent bean to use when making a remote call to get the external 
            groups of a user.  The reference ID contains the fully qualified filename of a bean within the same config.
    */
    public void setMgmtSpi(IMgmtBeanBase value) throws MgmtException {
        setReferenceAttribute("MGMT_SPI", value);
        }


    public IMgmtAttributeMetaData getMgmtSpiMetaData() throws MgmtException
    {
        return getAttributeMetaData("MGMT_SPI");
    }


    public String getDomainName() throws MgmtException {
        return getStringAttribute("DOMAIN_NAME");
    }

    /**
        The name of the authentication domain
    */
    public void setDomainName(String value) throws MgmtException {
        setStringAttribute("DOMAIN_NAME", value);
    }


    public IMgmtAttributeMetaData getDomainNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("DOMAIN_NAME");
    }


    /**
     * Shares ConnectionParamMap with the auth SPI parameters; only the attribute name keeps the
     * two maps apart.
     */
    public IConnectionParamMap getMgmtSpiConnectionParameters() throws MgmtException {
        return new AuthenticationDomainBean.ConnectionParamMap( this, "MGMT_SPI_CONNECTION_PARAMETERS", false );
    }

    /**
        This element contains a map of attributes designed to hold any attributes necessary for a given mgmt spi 
            implementation.  For example, an LDAP URL might be contained within the map.  More importantly, through a 
            connection parameter configuration screen, a user could add a key/value pair to the map containing an 
            attribute and its value, thus reducing the need to alter dynamic attributes in the actual mgmt spi 
            implementation itself.
    */
    public void setMgmtSpiConnectionParameters(IConnectionParamMap value) throws MgmtException {
        super.setAttribute("MGMT_SPI_CONNECTION_PARAMETERS", value);
    }

    
    public IConnectionParamMap createMgmtSpiConnectionParameters() throws MgmtException {
        return new AuthenticationDomainBean.ConnectionParamMap( this, "MGMT_SPI_CONNECTION_PARAMETERS", true );
    }
    

    public IMgmtAttributeMetaData getMgmtSpiConnectionParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData("MGMT_SPI_CONNECTION_PARAMETERS");
    }



    /**
     * Map from key to internal group name; entries are plain strings keyed by caller-chosen keys.
     */
    public static class AbstractGroupMapType extends MgmtMapBase
            implements IAbstractAuthenticationDomainBean.IAbstractGroupMapType {

        public AbstractGroupMapType(IMgmtBase parent, String attrName, boolean createIfNotPresent)
            throws MgmtException
        {
            super (parent, attrName, createIfNotPresent);
        }

        public String getInternalGroupName(String key) throws MgmtException
        {
            // The cast assumes every stored value is a String, which holds as long as entries are
            // only added through addInternalGroupName.
            return (String) super.getAttribute(key);
        }

        public void addInternalGroupName(String key, String value) throws MgmtException
        {
            super.add(key, value);
        }

        public void deleteInternalGroupName(String key) throws MgmtException
        {
            super.delete(key);
        }


        /**
         * Metadata is looked up under the fixed name internalGroupName, not per key, so all
         * entries share one description.
         */
        public IMgmtAttributeMetaData getInternalGroupNameMetaData() throws MgmtException
        {
            return getAttributeMetaData("internalGroupName");
        }

    }



    /**
     * Free-form key/value map for SPI connection settings; keys are chosen by the caller.
     */
    public static class AbstractConnectionParamMap extends MgmtMapBase
            implements IAbstractAuthenticationDomainBean.IAbstractConnectionParamMap {

        public AbstractConnectionParamMap(IMgmtBase parent, String attrName, boolean createIfNotPresent)
            throws MgmtException
        {
            super (parent, attrName, createIfNotPresent);
        }

        public String getConnectionItem(String key) throws MgmtException
        {
            // Cast relies on values having been added as Strings through addConnectionItem.
            return (String) super.getAttribute(key);
        }

        public void addConnectionItem(String key, String value) throws MgmtException
        {
            super.add(key, value);
        }

        public void deleteConnectionItem(String key) throws MgmtException
        {
            super.delete(key);
        }


        /**
         * One shared metadata entry named connectionItem covers every key in the map.
         */
        public IMgmtAttributeMetaData getConnectionItemMetaData() throws MgmtException
        {
            return getAttributeMetaData("connectionItem");
        }

    }


}
