// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config), part of the
// broker host and not built here: the broker's bean factory, registering the route bean types the way
// the framework's generated factory (com.bradetec.mf.mgmtapi.config.gen.AbstractMFMgmtBeanFactory)
// registers its own, so that routes read back from a config server come as their route beans.
package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectJmsBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteSonicBean;
import com.bradetec.mq.mgmtapi.config.impl.RoutesBean;

import java.util.HashMap;

public class MQMgmtBeanFactory extends MgmtBeanFactory
{
    public MQMgmtBeanFactory()
    {
        register("MQ_ROUTES", RoutesBean.class);
        register("MQ_ROUTE_DIRECT", RouteDirectBean.class);
        register("MQ_ROUTE_DIRECT_JMS", RouteDirectJmsBean.class);
        register("MQ_ROUTE_DIRECT_SOAP", RouteDirectSoapBean.class);
        register("MQ_ROUTE_DIRECT_WS", RouteDirectWSBean.class);
        register("MQ_ROUTE_SONIC", RouteSonicBean.class);
    }

    private void register(String type, Class cls)
    {
        HashMap beanDef = new HashMap();
        beanDef.put("_TYPE", type);
        beanDef.put("_C_VERSION", "103");
        beanDef.put("_P_VERSION", "7.6");
        beanDef.put("_CLASS", cls);
        beanDef.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(beanDef);
    }

    public IRoutesBean getRoutesBean(String beanName) throws MgmtException
    {
        RoutesBean bean = new RoutesBean(this);
        bean.loadBean(beanName, "MQ_ROUTES");
        return bean;
    }

    public IRoutesBean createRoutesBean(String beanName) throws MgmtException
    {
        RoutesBean bean = new RoutesBean(this);
        bean.createBean(beanName, "MQ_ROUTES", "103", "7.6");
        return bean;
    }
}
