// Stand-in for the broker's configuration management API (com.bradetec.mq.mgmtapi.config), part of the
// broker host and not built here: written like the framework's generated beans, with the members the
// broker's route beans (com.bradetec.mq.mgmtapi.config.impl) use.
package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * A direct route: the node name it is known by, the URL it delivers to, and how replies and
 * retries are handled.
 */
public interface IRouteDirectBean extends IMgmtBeanBase
{
    public String getNodeName() throws MgmtException;

    public void setNodeName(String value) throws MgmtException;

    public String getUrl() throws MgmtException;

    public void setUrl(String value) throws MgmtException;

    public String getContentReplyUserName() throws MgmtException;

    public void setContentReplyUserName(String value) throws MgmtException;

    public boolean getContentReply() throws MgmtException;

    public void setContentReply(boolean value) throws MgmtException;

    public int getRetryInterval() throws MgmtException;

    public void setRetryInterval(int value) throws MgmtException;

    /** The last segment of the bean's config name: the key the routes map holds it under. */
    public String getConfigBeanNameTail();
}
