/*
 * Manages the routes configuration bean: a map of named route beans, with factory methods for each
 * route kind and a validation walk over the stored routes. createBean builds the bean, then
 * creates a default "sonic.http" direct route and adds it to the routing map. RoutingMapType
 * refuses duplicate paths and node names on insert and refuses to delete that default entry. The
 * create…Bean methods return a new route bean under a generated name without adding it to the map.
 * validateRoutes loads every map entry and, for web-service routes, checks their credential
 * sections.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.IRouteDirectJmsBean;
import com.bradetec.mq.mgmtapi.config.IRouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRoutesBean;

import java.lang.reflect.Method;
import java.util.List;

public class RoutesBean extends AbstractRoutesBean implements IRoutesBean
{
   /**
    * Node name of the default route made in createBean. deleteItem refuses to remove a direct
    * route with this name, and checkNodeNameUniqueness stops early when this key can't be loaded.
    */
   private static String SONIC_HTTP = "sonic.http";
   /**
    * Initial URL given to the default route at creation.
    */
   private static String SONIC_HTTP_URL = "http://UndefinedRoutingURL:9999";


    public static class RoutingMapType extends AbstractRoutingMapType implements IRoutesBean.IRoutingMapType
   {
      public RoutingMapType(IMgmtBase owner, String attributeName, 
            boolean createBeanReference) throws MgmtException
      {
         super(owner, attributeName, createBeanReference);
      }

       public IMgmtBeanBase getItem(String nodeName) throws MgmtException
       {
          return (IMgmtBeanBase)super.getAttribute(nodeName);
       }

      /**
       * Two checks run before insertion. First, the key must not already exist as a path beside
       * the value's own config bean. Second, the value's NODE_NAME must differ from every loaded
       * entry's. For example, a value named "/r/tmp1" added under key "east" fails if "/r/east"
       * already exists.
       */
      public void addItem(String nodeName, IMgmtBeanBase value)  throws MgmtException
      {
         // isNameUnique answers whether the path already exists
         if (isNameUnique(nodeName, value))
         {
            throw new MgmtException("Name is not unique: " + nodeName);
         }
                  
         // validate
         checkNodeNameUniqueness(value);
                  
         super.add(nodeName, value);
      }

       /**
        * Only IRouteDirectBean entries are compared against the default route's node name.
        */
       public void deleteItem(String nodeName) throws MgmtException {
          IMgmtBeanBase base = getItem(nodeName);

          // Need to make sure that we don't delete the default sonic.http bean
          if (base instanceof IRouteDirectBean) {
              boolean delete = ((IRouteDirectBean)base).getNodeName().equals(SONIC_HTTP);
              if (delete)
                  throw new MgmtException("HTTP Direct Basic bean: \"" + SONIC_HTTP +
                          "\" can't not be deleted.");
          }

          // The map entry is removed first, and only then is the bean deleted through the factory.
          // If removing the entry throws, the bean is never deleted.
          super.delete(nodeName);
          getMgmtBeanFactory().deleteBean(base);
      }

      private void checkNodeNameUniqueness(IMgmtBeanBase value) throws MgmtException
      {
         // make sure we don't have same node name already
         String nodeName = (String) value.getConfigBean().getAttribute("NODE_NAME");
         
         // Loads each entry in key order and compares its NODE_NAME with the new value's. A match
         // throws, and an unloadable entry under any key other than "sonic.http" throws too.
         for (String key : (List<String>) getKeyNames())
         {
            IMgmtBeanBase obj = getItem(key);
            if ((obj == null) && (key.equals(SONIC_HTTP))) {
                // an unloadable sonic.http entry ends the check
                return;
            } else if (obj == null) {
                throw new MgmtException("Could not de-reference the specified reference attribute '" + 
                        key + "' could not be loaded");
            }

            if (obj.getStringAttribute("NODE_NAME").equals(nodeName))
            {
               throw new MgmtException("The specified node name already exist: " + nodeName);
            }
         }
      }
       
       /**
        * Builds the sibling path for the requested name: "/a/routes/tmp1" with name "east" yields
        * "/a/routes/east". It then returns whether the factory already has that path, so true
        * means the name is taken.
        */
       protected boolean isNameUnique(String name, IMgmtBeanBase bean)
       {
          // look up bean by name
          String currentBeanName = bean.getConfigBeanName();
          int lastPathSeparatorIndex = currentBeanName.lastIndexOf('/');
          currentBeanName = currentBeanName.substring(0, lastPathSeparatorIndex);
          currentBeanName += "/" + name;

          // we are looking for a bean...
          return getMgmtBeanFactory().pathExists(currentBeanName);
       }
   }


   public RoutesBean(MgmtBeanFactory factory)
   {
      super(factory); 
   }
   
   /**
    * The parent createBean runs first so this bean exists before its folder element and default
    * route are made. The default route gets the "sonic.http" node name, the initial URL, content
    * reply enabled for the Administrator user and a zero retry interval.
    */
   public void createBean(String beanName, String beanType, String beanSchemaVersion, String productVersion)
         throws MgmtException
   {
      super.createBean(beanName, beanType, beanSchemaVersion, productVersion);
      
      // create the default http item
      createFolderElement();
      IRouteDirectBean directBean = createRouteDirectBean();
      directBean.setNodeName(SONIC_HTTP);
      directBean.setUrl(SONIC_HTTP_URL);
      directBean.setContentReplyUserName("Administrator");
      directBean.setContentReply(true);
      directBean.setRetryInterval(0);
      
      // put this into the routes table now
      IRouteDirectBean nodeValue = directBean;

      // The map key is the route bean's name tail, so addItem's sibling-path check looks for that
      // same name beside the route bean.
      getRoutes().addItem(nodeValue.getConfigBeanNameTail(), nodeValue);
   }
   
   protected void saveBean() throws Exception
   {
      super.saveBean();
   }

   /**
    * Each create method builds a route bean under a unique generated name with fixed type, schema
    * and product strings. The bean is returned without being added to the routing map.
    */
   public IRouteSonicBean createRouteSonicBean() throws MgmtException
   {
      RouteSonicBean bean = new RouteSonicBean(getMgmtBeanFactory());
      bean.createBean(createUniqueName(false), 
            "MQ_ROUTE_SONIC", "103", "7.6");
      
      return bean;
   }

   public IRouteDirectBean createRouteDirectBean() throws MgmtException
   {
      RouteDirectBean bean = new RouteDirectBean(getMgmtBeanFactory());
      
      bean.createBean(createUniqueName(false), 
            "MQ_ROUTE_DIRECT", "103", "7.6");
      
      return bean;
   }

   public IRouteDirectJmsBean createRouteDirectJmsBean() throws MgmtException
   {
      RouteDirectJmsBean bean = new RouteDirectJmsBean(getMgmtBeanFactory());
      bean.createBean(createUniqueName(false), 
            "MQ_ROUTE_DIRECT_JMS", "103", "7.6");
      
      return bean;
   }
   public IRouteDirectSoapBean createRouteDirectSoapBean() throws MgmtException
   {
      RouteDirectSoapBean bean = new RouteDirectSoapBean(getMgmtBeanFactory());
      bean.createBean(createUniqueName(false), 
            "MQ_ROUTE_DIRECT_SOAP", "103", "7.6");
      
      return bean;
   }

   public IRouteDirectWSBean createRouteDirectWSBean() throws MgmtException
   {
      RouteDirectWSBean bean = new RouteDirectWSBean(getMgmtBeanFactory());
      bean.createBean(createUniqueName(false), 
            "MQ_ROUTE_DIRECT_WS", "103", "7.6");
      
      return bean;
   }

   /**
    * Every map entry is loaded and passed to validateRouteBean, and the first exception ends the
    * walk.
    */
   protected void validateRoutes() throws MgmtException
   {
      IRoutesBean.IRoutingMapType routes = getRoutes();
      for (String name : (List<String>) routes.getKeyNames())
      {
         IMgmtBeanBase destBean = routes.getItem(name);
         validateRouteBean(destBean);
      }
   }
   
   /**
    * Null entries pass. Only classes whose name ends in "RouteDirectWSBean" are checked: their WSS
    * parameters are read by reflection and both credential sections are tested.
    */
   protected void validateRouteBean(IMgmtBeanBase base) throws MgmtException
   {
   
      if (base == null)
      {
         // nothing to validate
         return;
      }
      
      try
      {
         Class destClass = base.getClass();
         
         // Class.toString gives "class " plus the fully qualified name, so this suffix test
         // matches on the end of the class name.
         if (destClass.toString().endsWith("RouteDirectWSBean"))
         {
            // validate it meets all requirements
            Method getParams = destClass.getMethod("getWssParameters", new Class[0]);
            // An exception thrown inside getWssParameters arrives wrapped by reflection, so it is
            // reported as "Invalid route definition". Only MgmtExceptions thrown directly in this
            // block keep their own message.
            IRouteDirectWSBean.IWssType wssParams = (IRouteDirectWSBean.IWssType) getParams.invoke(base, new Object[0]);
            IRouteDirectWSBean.ICredentialsType creds = wssParams.getCredentials();
            
            // test the username
            if (!validateUserNameToken(creds))
            {
               throw new MgmtException("Attribute 'USERNAMETOKEN_PASSWORD' must be set");
            }

            // test the x509 token
            if (!validateX509Token(creds))
            {
               throw new MgmtException("Attribute 'X509TOKEN_PASSWORD' must be set");
            }
         }

      }
      catch (MgmtException mex)
      {
         // rethrow
         throw mex;
      }
      catch (Exception ex)
      {
         throw new MgmtException("Invalid route definition", ex);
      }
   }
   
   /**
    * Returns false only when the username is non-empty and reading the password throws. A failing
    * username read counts as no username, so it yields true.
    */
   protected boolean validateUserNameToken(IRouteDirectWSBean.ICredentialsType creds)
   {
      try
      {
         String username = null;
         String password = null;
         
         try
         {
            username = creds.getUsernametokenUsername();
         }
         catch (Exception ex)
         {
            // does not exist
            username = null;
         }
         
         // if no username, the password doesnt matter - if its ok we leave it go.
         if (username != null && username.length() > 0)
         {
            password = creds.getUsernametokenPassword();
         }
         
         return true;
      }
      catch (Exception ex)
      {
         return false;
      }

   }

   /**
    * Applies the same rule as validateUserNameToken to the X.509 alias and its password.
    */
   protected boolean validateX509Token(IRouteDirectWSBean.ICredentialsType creds)
   {
      try
      {
         String alias = null;
         String password = null;
         
         try
         {
            alias = creds.getX509tokenAlias();
         }
         catch (Exception ex)
         {
            // does not exist
            alias = null;
         }
         
         // if no alias, the password doesnt matter - if its ok we leave it go.
         if (alias != null && alias.length() > 0)
         {
            password = creds.getX509tokenPassword();
         }
         
         return true;
      }
      catch (Exception ex)
      {
         return false;
      }

   }


}
