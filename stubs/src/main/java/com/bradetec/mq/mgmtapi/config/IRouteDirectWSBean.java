// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config), part of the
// broker host and not built here: written like the framework's generated beans, with the members the
// broker's route beans (com.bradetec.mq.mgmtapi.config.impl) use.
package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * A direct route to a web service, with its security (WSS) parameters and their credentials, its
 * reliable messaging (WSRM) parameters and its content map.
 */
public interface IRouteDirectWSBean extends IRouteDirectBean
{
    public IWssType getWssParameters() throws MgmtException;

    public interface IWssType extends IMgmtSubBeanBase
    {
        public ICredentialsType getCredentials() throws MgmtException;
    }

    public interface ICredentialsType extends IMgmtSubBeanBase
    {
        public String getUsernametokenUsername() throws MgmtException;

        public String getUsernametokenPassword() throws MgmtException;

        public String getX509tokenAlias() throws MgmtException;

        public String getX509tokenPassword() throws MgmtException;
    }

    public interface IWsrmType extends IMgmtSubBeanBase
    {
    }

    public interface IRoutingDirectContentMapType extends IMgmtMapBase
    {
    }

    public interface IRoutingDirectContentMapItemType extends IMgmtSubBeanBase
    {
    }
}
