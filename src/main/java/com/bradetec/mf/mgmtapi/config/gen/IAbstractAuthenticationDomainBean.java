/*
 * Declares the typed management view of an authentication domain: an external flag, a domain name,
 * an external-to-internal group name map, and two service provider references, each with its own
 * connection parameter map. Each attribute has a getter, a setter and a metadata call, map
 * attributes add a create method, and every call may throw MgmtException. The two connection
 * parameter attributes share one map type, so entries are read and written the same way for both.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;

public interface IAbstractAuthenticationDomainBean
    extends IMgmtBeanBase
{
    public boolean getExternal() throws MgmtException;

    /**
     * external, authSpi and mgmtSpi each have an overload taking a defaultValue; the domain name
     * and the map attributes do not.
     */
    public boolean getExternal(boolean defaultValue) throws MgmtException;

    public void setExternal(boolean external) throws MgmtException;

    public IMgmtAttributeMetaData getExternalMetaData() throws MgmtException;
    
    public IAuthenticationDomainBean.IGroupMapType getGroupMap() throws MgmtException;

    public void setGroupMap(IAuthenticationDomainBean.IGroupMapType groupMap) throws MgmtException;

    public IAuthenticationDomainBean.IGroupMapType createGroupMap() throws MgmtException;

    public IMgmtAttributeMetaData getGroupMapMetaData() throws MgmtException;    
    
        static interface IAbstractGroupMapType extends IMgmtMapBase
        {
            
            /**
             * Keys are external group names and values are internal group names, so a lookup goes
             * from the external name to the internal one and never the other way through this
             * interface.
             */
            public String getInternalGroupName(String externalGroupName) throws MgmtException;

            public void addInternalGroupName(String externalGroupName, String internalGroupName) throws MgmtException;

            public void deleteInternalGroupName(String externalGroupName) throws MgmtException;

            public IMgmtAttributeMetaData getInternalGroupNameMetaData() throws MgmtException;
        }    

    public IAuthenticationDomainBean.IConnectionParamMap getAuthSpiConnectionParameters() throws MgmtException;

    public void setAuthSpiConnectionParameters(IAuthenticationDomainBean.IConnectionParamMap authSpiConnectionParameters) throws MgmtException;

    /**
     * The create method takes no argument; its result can be filled through addConnectionItem and
     * then passed to setAuthSpiConnectionParameters.
     */
    public IAuthenticationDomainBean.IConnectionParamMap createAuthSpiConnectionParameters() throws MgmtException;
    
    public IMgmtAttributeMetaData getAuthSpiConnectionParametersMetaData() throws MgmtException;
    
    public IMgmtBeanBase getAuthSpi() throws MgmtException;
    
    public IMgmtBeanBase getAuthSpi(IMgmtBeanBase defaultValue) throws MgmtException;

    public void setAuthSpi(IMgmtBeanBase authSpi) throws MgmtException;

    public IMgmtAttributeMetaData getAuthSpiMetaData() throws MgmtException;
    
    public IMgmtBeanBase getMgmtSpi() throws MgmtException;
    
    public IMgmtBeanBase getMgmtSpi(IMgmtBeanBase defaultValue) throws MgmtException;

    public void setMgmtSpi(IMgmtBeanBase mgmtSpi) throws MgmtException;

    public IMgmtAttributeMetaData getMgmtSpiMetaData() throws MgmtException;
    
    public String getDomainName() throws MgmtException;

    public void setDomainName(String domainName) throws MgmtException;

    public IMgmtAttributeMetaData getDomainNameMetaData() throws MgmtException;
    
    public IAuthenticationDomainBean.IConnectionParamMap getMgmtSpiConnectionParameters() throws MgmtException;

    public void setMgmtSpiConnectionParameters(IAuthenticationDomainBean.IConnectionParamMap mgmtSpiConnectionParameters) throws MgmtException;

    public IAuthenticationDomainBean.IConnectionParamMap createMgmtSpiConnectionParameters() throws MgmtException;
    
    public IMgmtAttributeMetaData getMgmtSpiConnectionParametersMetaData() throws MgmtException;    
    
        static interface IAbstractConnectionParamMap extends IMgmtMapBase
        {

            /**
             * Items are plain string pairs keyed by item name, and deleteConnectionItem likewise
             * takes just the name.
             */
            public String getConnectionItem(String itemName) throws MgmtException;
            
            public void addConnectionItem(String itemName, String itemValue) throws MgmtException;

            public void deleteConnectionItem(String itemName) throws MgmtException;

            public IMgmtAttributeMetaData getConnectionItemMetaData() throws MgmtException;
        }   

}
