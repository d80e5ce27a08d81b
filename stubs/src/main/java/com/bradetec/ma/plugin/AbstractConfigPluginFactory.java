// Stand-in for com.bradetec.ma.plugin.AbstractConfigPluginFactory of the management console: the
// base of the config plugin factories.
package com.bradetec.ma.plugin;

import java.util.Map;

/**
 * Holds the type's attributes (subclasses put theirs in their constructors, after their bases)
 * and its child factories, made once on first request by createChildFactories. A factory that
 * makes no plugins of its own (a root) returns null from newInstance.
 */
public abstract class AbstractConfigPluginFactory implements IConfigPluginFactory
{
    private PluginAttributes m_attributes = new PluginAttributes();
    private IPluginFactory[] m_children;

    public PluginAttributes getAttributes()
    {
        return m_attributes;
    }

    protected IPluginFactory[] createChildFactories()
    {
        return new IPluginFactory[0];
    }

    public synchronized IPluginFactory[] getChildFactories()
    {
        if (m_children == null)
        {
            m_children = createChildFactories();
        }
        return m_children;
    }

    public IPlugin newInstance(IPluginContext context, String name, Map attributes) throws Exception
    {
        return null;
    }

    public String toString()
    {
        return getClass().getName() + m_attributes;
    }
}
