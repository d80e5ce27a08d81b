// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config.gen.impl), part
// of the broker host and not built here: generated-style accessors over the bean's config attributes,
// written like the framework's com.bradetec.mf.mgmtapi.config.gen.impl beans.
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;

/** Generated accessors for a route to another broker (MQ_ROUTE_SONIC). */
public abstract class AbstractRouteSonicBean extends MgmtBeanBase implements IRouteSonicBean
{
    public static final String DS_C_VERSION = "103";

    public AbstractRouteSonicBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public String getNodeName() throws MgmtException
    {
        return getStringAttribute("NODE_NAME");
    }

    public void setNodeName(String value) throws MgmtException
    {
        setStringAttribute("NODE_NAME", value);
    }
}
