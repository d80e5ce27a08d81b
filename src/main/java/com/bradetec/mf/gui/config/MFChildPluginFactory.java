/*
 * Base for child plugin factories. In its constructor it adds the root factory's config version
 * and plugin revision, plus a component flag, to each subclass's attributes.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.AbstractConfigPluginFactory;

public abstract class MFChildPluginFactory extends AbstractConfigPluginFactory
{
    private static final Object[][] ATTRIBUTES =
    {
        {"CONFIG_VERSION", MFPluginFactory.CONFIG_VERSION},
        {"PLUGIN_REVISION", MFPluginFactory.PLUGIN_REVISION},
        {"COMPONENT", Boolean.TRUE}
    };
    
    public MFChildPluginFactory()
    {
        getAttributes().put(ATTRIBUTES);
    }

}
