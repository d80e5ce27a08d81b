// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config.impl), part of
// the broker host and not built here: the route bean that the routes bean
// (RoutesBean) creates, written like the route beans beside it.
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.IRouteDirectJmsBean;

// Bean Name: MQ_ROUTE_DIRECT_JMS

public class RouteDirectJmsBean extends RouteDirectBean implements IRouteDirectJmsBean
{
   public RouteDirectJmsBean(MgmtBeanFactory factory)
   {
      super(factory);
   }
}
