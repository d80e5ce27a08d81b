// Stand-in for com.bradetec.ma.plugin.PluginAttributes of the management console: the descriptive
// attributes of a plugin type or plugin (TYPE, DISPLAY_TYPE, CONFIG_VERSION, ...).
package com.bradetec.ma.plugin;

import com.bradetec.mf.common.runtime.IState;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of attribute names to values, filled from {name, value} pairs; a plugin's runtime state is
 * kept under STATE.
 */
public class PluginAttributes extends HashMap
{
    public static final String TYPE = "TYPE";
    public static final String DISPLAY_TYPE = "DISPLAY_TYPE";
    public static final String CONFIG_VERSION = "CONFIG_VERSION";
    public static final String PRODUCT_VERSION = "PRODUCT_VERSION";
    public static final String PRODUCT_VERSIONS = "PRODUCT_VERSIONS";
    public static final String COMPONENT = "COMPONENT";
    public static final String STATE = "STATE";

    public PluginAttributes()
    {
    }

    public PluginAttributes(Map attributes)
    {
        if (attributes != null)
        {
            putAll(attributes);
        }
    }

    /** Puts each {name, value} pair. */
    public void put(Object[][] attributes)
    {
        for (int i = 0; i < attributes.length; i++)
        {
            put(attributes[i][0], attributes[i][1]);
        }
    }

    public void set(String name, Object value)
    {
        put(name, value);
    }

    public String getString(String name)
    {
        Object value = get(name);
        return (value == null) ? null : value.toString();
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
        Object value = get(name);
        return (value instanceof Boolean) ? ((Boolean)value).booleanValue() : defaultValue;
    }

    public String getType()
    {
        return getString(TYPE);
    }

    public String getDisplayType()
    {
        return getString(DISPLAY_TYPE);
    }

    public String getConfigVersion()
    {
        return getString(CONFIG_VERSION);
    }

    /** The product version, or the first of the supported product versions. */
    public String getProductVersion()
    {
        Object value = get(PRODUCT_VERSION);
        if (value == null && get(PRODUCT_VERSIONS) instanceof String[])
        {
            String[] versions = (String[])get(PRODUCT_VERSIONS);
            value = (versions.length > 0) ? versions[0] : null;
        }
        return (value == null) ? null : value.toString();
    }

    public boolean isComponent()
    {
        return getBoolean(COMPONENT, false);
    }

    public IState getState()
    {
        return (IState)get(STATE);
    }

    public void setState(IState state)
    {
        put(STATE, state);
    }
}
