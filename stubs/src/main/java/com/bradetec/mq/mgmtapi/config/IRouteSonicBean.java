// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config), part of the
// broker host and not built here: written like the framework's generated beans, with the members the
// broker's route beans (com.bradetec.mq.mgmtapi.config.impl) use.
package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/** A route to another broker, known by its node name. */
public interface IRouteSonicBean extends IMgmtBeanBase
{
    public String getNodeName() throws MgmtException;

    public void setNodeName(String value) throws MgmtException;
}
