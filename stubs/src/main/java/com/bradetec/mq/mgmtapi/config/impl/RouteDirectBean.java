// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config.impl), part of
// the broker host and not built here: the route bean that the routes bean
// (RoutesBean) creates, written like the route beans beside it.
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteDirectBean;

// Bean Name: MQ_ROUTE_DIRECT

public class RouteDirectBean extends AbstractRouteDirectBean implements IRouteDirectBean
{
   public RouteDirectBean(MgmtBeanFactory factory)
   {
      super(factory);
   }

   /**
    * As for the other routes, the node name is the last segment of the bean's config name, so it
    * is set only while the bean is new, and the bean is renamed with it.
    */
   public void setNodeName(String value) throws MgmtException
   {
      if (!isNewBean())
      {
         throw new MgmtException("Can't change node name for an existing bean");
      }
      try
      {
         String mqBeanName = getConfigBean().getName();
         getConfigBean().setName(mqBeanName.substring(0, mqBeanName.lastIndexOf('/') + 1) + value);
         super.setNodeName(value);
      }
      catch (Throwable t)
      {
         throw new MgmtException("Failed setNodeName - " + t.getMessage(), t);
      }
   }
}
