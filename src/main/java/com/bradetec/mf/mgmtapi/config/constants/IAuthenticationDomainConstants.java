/*
 * Declares the attribute key strings of an authentication domain configuration element, with no
 * defaults.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IAuthenticationDomainConstants extends IVersion
{
    public static final String DS_TYPE="MF_AUTHENTICATION_DOMAIN";
    
    public static final String GROUP_MAP_ATTR="GROUP_MAP";
    /**
     * This key and connectionItem are mixed or lower case, unlike the upper-case keys beside them,
     * so their exact spelling must be kept wherever they are matched.
     */
    public static final String INTERNALGROUPNAME_ATTR="internalGroupName";
    public static final String EXTERNAL_ATTR="EXTERNAL";
    public static final String AUTH_SPI_CONNECTION_PARAMETERS_ATTR="AUTH_SPI_CONNECTION_PARAMETERS";
    public static final String CONNECTIONITEM_ATTR="connectionItem";
    public static final String AUTH_SPI_ATTR="AUTH_SPI";
    public static final String MGMT_SPI_ATTR="MGMT_SPI";
    public static final String DOMAIN_NAME_ATTR="DOMAIN_NAME";
    public static final String MGMT_SPI_CONNECTION_PARAMETERS_ATTR="MGMT_SPI_CONNECTION_PARAMETERS";

} // end of class IAuthenticationDomainConstants
