// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config.gen.impl), part
// of the broker host and not built here: generated-style accessors over the bean's config attributes,
// written like the framework's com.bradetec.mf.mgmtapi.config.gen.impl beans.
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.AbstractMgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;
import com.bradetec.mq.mgmtapi.config.impl.RoutesBean;
import com.bradetec.mx.config.IConfigBean;

/**
 * Generated accessors for the routes bean (MQ_ROUTES): ROUTES maps each route's key to a
 * reference to the route bean.
 */
public abstract class AbstractRoutesBean extends MgmtBeanBase implements IRoutesBean
{
    public static final String DS_C_VERSION = "103";

    public AbstractRoutesBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public IRoutingMapType getRoutes() throws MgmtException
    {
        return new RoutesBean.RoutingMapType(this, "ROUTES", false);
    }

    public void setRoutes(IRoutingMapType value) throws MgmtException
    {
        super.setAttribute("ROUTES", value);
    }

    public static class AbstractRoutingMapType extends MgmtMapBase
    {
        public AbstractRoutingMapType(IMgmtBase parent, String attrName, boolean createIfNotPresent)
            throws MgmtException
        {
            super(parent, attrName, createIfNotPresent);
        }

        /**
         * The route under the key, looked up in the map itself rather than by a config path, since
         * node names such as "sonic.http" hold the path separator.
         */
        protected Object getAttribute(String key) throws MgmtException
        {
            try
            {
                Object o = getRealAttributeMap().getAttribute(key);
                if (o instanceof IConfigBean)
                {
                    o = ((AbstractMgmtBeanFactory)getMgmtBeanFactory()).createBeanObject((IConfigBean)o);
                }
                return o;
            }
            catch (Throwable t)
            {
                throw new MgmtException("Failed to get attribute " + key + " - " + t.getMessage(), t);
            }
        }
    }
}
