/*
 * Names the attributes of the authentication domain configuration element, covering group mapping,
 * auth and management SPIs with their connection parameters, and the domain name.
 * MFMgmtBeanFactory lists domain beans by DS_TYPE.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IAuthenticationDomainConstants
{

    //--- attributes ---	
    String DS_TYPE = "MF_AUTHENTICATION_DOMAIN";
    String DS_C_VERSION = "102";
    String DS_P_VERSION = "7.5";

    
    String GROUP_MAP_ATTR = "GROUP_MAP";
    String INTERNALGROUPNAME_ATTR = "internalGroupName";
    String EXTERNAL_ATTR = "EXTERNAL";
    String AUTH_SPI_CONNECTION_PARAMETERS_ATTR = "AUTH_SPI_CONNECTION_PARAMETERS";
    String CONNECTIONITEM_ATTR = "connectionItem";
    String AUTH_SPI_ATTR = "AUTH_SPI";
    String MGMT_SPI_ATTR = "MGMT_SPI";
    String DOMAIN_NAME_ATTR = "DOMAIN_NAME";
    String MGMT_SPI_CONNECTION_PARAMETERS_ATTR = "MGMT_SPI_CONNECTION_PARAMETERS";

}
