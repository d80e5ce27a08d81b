// Stand-in for the plugin library of the management console: the plugin factories it has loaded,
// looked up by type and version.
package com.bradetec.ma.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered root factories with all their descendants. A factory matches a type when its
 * TYPE attribute is the type and, when versions are given, its CONFIG_VERSION is the config
 * version asked (a null version matches any).
 */
public class PluginLibrary
{
    private List m_configRoots = new ArrayList();
    private List m_runtimeRoots = new ArrayList();

    public void addConfigPluginFactory(IConfigPluginFactory factory)
    {
        m_configRoots.add(factory);
    }

    public void addRuntimePluginFactory(IRuntimePluginFactory factory)
    {
        m_runtimeRoots.add(factory);
    }

    public IConfigPluginFactory getChildConfigPluginFactory(String type, String configVersion, String productVersion)
    {
        return (IConfigPluginFactory)find(m_configRoots, type, configVersion);
    }

    public IRuntimePluginFactory getChildRuntimePluginFactory(String type, String configVersion, String productVersion)
    {
        return (IRuntimePluginFactory)find(m_runtimeRoots, type, configVersion);
    }

    /** All configuration factories, roots first, then their descendants. */
    public IPluginFactory[] getConfigPluginFactories()
    {
        List all = new ArrayList();
        collect(m_configRoots, all);
        return (IPluginFactory[])all.toArray(new IPluginFactory[all.size()]);
    }

    private static void collect(List factories, List all)
    {
        for (int i = 0; i < factories.size(); i++)
        {
            IPluginFactory factory = (IPluginFactory)factories.get(i);
            all.add(factory);
            IPluginFactory[] children = factory.getChildFactories();
            List list = new ArrayList();
            for (int j = 0; children != null && j < children.length; j++)
            {
                list.add(children[j]);
            }
            collect(list, all);
        }
    }

    private static IPluginFactory find(List roots, String type, String configVersion)
    {
        List all = new ArrayList();
        collect(roots, all);
        for (int i = 0; i < all.size(); i++)
        {
            IPluginFactory factory = (IPluginFactory)all.get(i);
            PluginAttributes attrs = factory.getAttributes();
            if (type != null && type.equals(attrs.getType())
                && (configVersion == null || attrs.getConfigVersion() == null
                    || configVersion.equals(attrs.getConfigVersion())))
            {
                return factory;
            }
        }
        return null;
    }
}
