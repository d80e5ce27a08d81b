// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config), part of the
// broker host and not built here: written like the framework's generated beans, with the members the
// broker's route beans (com.bradetec.mq.mgmtapi.config.impl) use.
package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * The routes of a broker: a map from node name to route bean (direct, direct JMS, direct SOAP,
 * direct WS or broker-to-broker).
 */
public interface IRoutesBean extends IMgmtBeanBase
{
    public IRoutingMapType getRoutes() throws MgmtException;

    public IRouteDirectBean createRouteDirectBean() throws MgmtException;

    public IRouteSonicBean createRouteSonicBean() throws MgmtException;

    public IRouteDirectJmsBean createRouteDirectJmsBean() throws MgmtException;

    public IRouteDirectSoapBean createRouteDirectSoapBean() throws MgmtException;

    public IRouteDirectWSBean createRouteDirectWSBean() throws MgmtException;

    public interface IRoutingMapType extends IMgmtMapBase
    {
        public IMgmtBeanBase getItem(String nodeName) throws MgmtException;

        public void addItem(String nodeName, IMgmtBeanBase value) throws MgmtException;

        public void deleteItem(String nodeName) throws MgmtException;
    }
}
