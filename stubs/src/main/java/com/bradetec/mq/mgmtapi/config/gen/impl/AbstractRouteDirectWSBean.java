// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config.gen.impl), part
// of the broker host and not built here: generated-style accessors over the bean's config attributes,
// written like the framework's com.bradetec.mf.mgmtapi.config.gen.impl beans.
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectWSBean;

/**
 * Generated accessors for a direct web service route (MQ_ROUTE_DIRECT_WS): the direct route's
 * attributes, and WSS_PARAMETERS with its CREDENTIALS.
 */
public abstract class AbstractRouteDirectWSBean extends AbstractRouteDirectBean
{
    public AbstractRouteDirectWSBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public IRouteDirectWSBean.IWssType getWssParameters() throws MgmtException
    {
        return new RouteDirectWSBean.WssType(this, "WSS_PARAMETERS", false);
    }

    public static class AbstractWssType extends MgmtSubBeanBase
    {
        public AbstractWssType(IMgmtBase parent, String name, boolean create) throws MgmtException
        {
            super(parent, name, create);
        }

        public IRouteDirectWSBean.ICredentialsType getCredentials() throws MgmtException
        {
            return new RouteDirectWSBean.CredentialsType(this, "CREDENTIALS", false);
        }
    }

    public static class AbstractCredentialsType extends MgmtSubBeanBase
    {
        public AbstractCredentialsType(IMgmtBase parent, String name, boolean create) throws MgmtException
        {
            super(parent, name, create);
        }

        public String getUsernametokenUsername() throws MgmtException
        {
            return getStringAttribute("USERNAMETOKEN_USERNAME");
        }

        public String getUsernametokenPassword() throws MgmtException
        {
            return getStringAttribute("USERNAMETOKEN_PASSWORD");
        }

        public String getX509tokenAlias() throws MgmtException
        {
            return getStringAttribute("X509TOKEN_ALIAS");
        }

        public String getX509tokenPassword() throws MgmtException
        {
            return getStringAttribute("X509TOKEN_PASSWORD");
        }
    }

    public static class AbstractWsrmType extends MgmtSubBeanBase
    {
        public AbstractWsrmType(IMgmtBase parent, String name, boolean create) throws MgmtException
        {
            super(parent, name, create);
        }
    }

    public static class AbstractRoutingDirectContentMapType extends MgmtMapBase
    {
        public AbstractRoutingDirectContentMapType(IMgmtBase parent, String name, boolean create) throws MgmtException
        {
            super(parent, name, create);
        }
    }

    public static class AbstractRoutingDirectContentMapItemType extends MgmtSubBeanBase
    {
        public AbstractRoutingDirectContentMapItemType(IMgmtBase parent, String name, boolean create) throws MgmtException
        {
            super(parent, name, create);
        }
    }
}
