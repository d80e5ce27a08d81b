/*
 * Implements the MQ_ROUTE_DIRECT_WS configuration bean. Its nested attribute types for the WSS,
 * WSRM, credentials and content-map sections pass straight through to their generated parents. Its
 * setNodeName keeps the stored config bean's path in step with the node name. A node name can only
 * be set while the bean is still new, and setting it renames the underlying config bean to its
 * parent folder plus the new name before the property is stored.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteDirectWSBean;

// Bean Name: MQ_ROUTE_DIRECT_WS

public class RouteDirectWSBean extends AbstractRouteDirectWSBean implements IRouteDirectWSBean
{
   // Wss Type
    public static class WssType extends AbstractWssType implements IRouteDirectWSBean.IWssType
    {
        /**
         * Forwards owner, attribute name and reference flag unchanged. Each of the other nested
         * types' constructors below does the same and adds no state of its own.
         */
        public WssType(IMgmtBase owner, String attributeName, 
            boolean createBeanReference) throws MgmtException
        {
            super(owner, attributeName, createBeanReference);
        }
   }
   // Wsrm Type
    public static class WsrmType extends AbstractWsrmType implements IRouteDirectWSBean.IWsrmType
    {
        public WsrmType(IMgmtBase owner, String attributeName, 
            boolean createBeanReference) throws MgmtException
        {
            super(owner, attributeName, createBeanReference);
        }
   }
   // RoutingDirectContentMap Type
    public static class RoutingDirectContentMapType extends AbstractRoutingDirectContentMapType implements IRouteDirectWSBean.IRoutingDirectContentMapType
    {
        public RoutingDirectContentMapType(IMgmtBase owner, String attributeName, 
            boolean createBeanReference) throws MgmtException
        {
            super(owner, attributeName, createBeanReference);
        }
   }
   // Credentials Type
    public static class CredentialsType extends AbstractCredentialsType implements IRouteDirectWSBean.ICredentialsType
    {
        public CredentialsType(IMgmtBase owner, String attributeName, 
            boolean createBeanReference) throws MgmtException
        {
            super(owner, attributeName, createBeanReference);
        }
   }
   // RoutingDirectContentMapItem Type
    public static class RoutingDirectContentMapItemType extends AbstractRoutingDirectContentMapItemType implements IRouteDirectWSBean.IRoutingDirectContentMapItemType
    {
        public RoutingDirectContentMapItemType(IMgmtBase owner, String attributeName, 
            boolean createBeanReference) throws MgmtException
        {
            super(owner, attributeName, createBeanReference);
        }
   }
   // Constructor
   public RouteDirectWSBean(MgmtBeanFactory factory)
   {
      super(factory); 
   }

   /**
    * The existing-bean check runs outside the try, so it keeps its own message. Any failure during
    * the rename or the property update is wrapped as "Failed setNodeName".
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
         // Keeps everything up to and including the last '/', so "/a/routes/x1" with value "east"
         // becomes "/a/routes/east". A name with no '/' gives index -1+1 = 0, so the whole name is
         // replaced by the value.
         String nameReplacement = mqBeanName.substring(0, mqBeanName.lastIndexOf('/')+1);
         nameReplacement+=value;
         // The config bean is renamed before the property is written, so if the rename throws,
         // super.setNodeName is never called and the property is left unchanged.
         getConfigBean().setName(nameReplacement);
         // update the property too...
         super.setNodeName(value);
      }
      catch (Throwable t)
      {
         throw new MgmtException("Failed setNodeName - " + t.getMessage(), t);
      }
   }
}
