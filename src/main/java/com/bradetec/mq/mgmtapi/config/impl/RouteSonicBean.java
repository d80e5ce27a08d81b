package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteSonicBean;

// Bean Name: MQ_ROUTE_SONIC

public class RouteSonicBean extends AbstractRouteSonicBean implements IRouteSonicBean
{
   public RouteSonicBean(MgmtBeanFactory factory)
   {
      super(factory); 
   }

   /**
    * This is the same rule as the direct WS route: the node name is fixed once the bean is no
    * longer new.
    */
   public void setNodeName(String value) throws MgmtException
   {
      // route node name can only be set on a new bean
      if (!isNewBean())
      {
         throw new MgmtException("Can't change node name for an existing bean");
      }
      try
      {
         // update the bean name (not just the property, must change the bean name!)
         String mqBeanName = getConfigBean().getName();
         // The parent path, including its trailing '/', is kept and the node name replaces the
         // final segment. For example, "/x/routes/r1" becomes "/x/routes/n1".
         String nameReplacement = mqBeanName.substring(0, mqBeanName.lastIndexOf('/')+1);
         nameReplacement+=value;
         getConfigBean().setName(nameReplacement);
         // update the property too...
         super.setNodeName(value);
      }
      catch (Throwable t)
      {
         // Any Throwable from renaming or setting the property surfaces as MgmtException with the
         // cause.
         throw new MgmtException("Failed setNodeName - " + t.getMessage(), t);
      }
   }
}
