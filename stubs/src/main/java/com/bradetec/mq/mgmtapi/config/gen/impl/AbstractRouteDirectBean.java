// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config.gen.impl), part
// of the broker host and not built here: generated-style accessors over the bean's config attributes,
// written like the framework's com.bradetec.mf.mgmtapi.config.gen.impl beans.
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;

/**
 * Generated accessors for a direct route (MQ_ROUTE_DIRECT, and the direct JMS, SOAP and WS routes
 * that share its attributes).
 */
public abstract class AbstractRouteDirectBean extends MgmtBeanBase implements IRouteDirectBean
{
    public static final String DS_C_VERSION = "103";

    public AbstractRouteDirectBean(MgmtBeanFactory factory)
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

    public String getUrl() throws MgmtException
    {
        return getStringAttribute("URL");
    }

    public void setUrl(String value) throws MgmtException
    {
        setStringAttribute("URL", value);
    }

    public String getContentReplyUserName() throws MgmtException
    {
        return getStringAttribute("CONTENT_REPLY_USER_NAME");
    }

    public void setContentReplyUserName(String value) throws MgmtException
    {
        setStringAttribute("CONTENT_REPLY_USER_NAME", value);
    }

    public boolean getContentReply() throws MgmtException
    {
        return getBooleanAttribute("CONTENT_REPLY");
    }

    public void setContentReply(boolean value) throws MgmtException
    {
        setBooleanAttribute("CONTENT_REPLY", value);
    }

    public int getRetryInterval() throws MgmtException
    {
        return getIntegerAttribute("RETRY_INTERVAL");
    }

    public void setRetryInterval(int value) throws MgmtException
    {
        setIntegerAttribute("RETRY_INTERVAL", value);
    }
}
