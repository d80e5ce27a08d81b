package com.bradetec.ma.mgmtapi.config;

import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

/**
 * Common view of a management bean and of the sub beans (maps and lists) nested in it: the config
 * bean it belongs to, the path of the nested attribute, and the map or list it holds itself.
 */
public interface IMgmtBase
{
    /**
     * @return the attribute map this object holds itself, or null when it is resolved through the bean
     */
    public IAttributeMap getAttributeMap();

    /**
     * @return the attribute list this object holds itself, or null when it is resolved through the bean
     */
    public IAttributeList getAttributeList();

    /**
     * For a nested map or list, this is the config bean that contains it.
     */
    public IConfigBean getConfigBean();

    public String getConfigBeanName();

    /**
     * @return the path of this object inside its config bean; null for the top level bean
     */
    public IConfigPath getConfigPath();

    /**
     * Returns the object this one is nested in.
     */
    public IMgmtBase getParent();

    /**
     * Returns the factory the bean refers to, as described on MgmtBeanFactory.
     */
    public MgmtBeanFactory getMgmtBeanFactory();

    /**
     * Removes the attribute, so that its value comes from the prototype or the config type again.
     */
    public void removeAttribute(String attributeName) throws MgmtException;
}
