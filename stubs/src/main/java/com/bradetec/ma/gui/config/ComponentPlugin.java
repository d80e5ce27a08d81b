// Stand-in for com.bradetec.ma.gui.config.ComponentPlugin of the management console: the base of
// the configuration nodes of components and containers.
package com.bradetec.ma.gui.config;

import com.bradetec.ma.plugin.IPluginContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A configuration node for one component configuration; a leaf of the tree.
 */
public abstract class ComponentPlugin extends AbstractConfigPlugin
{
    public ComponentPlugin(IPluginContext context, String path, Map attributes)
    {
        super(context, path, attributes);
        setAllowsChildren(false);
    }

    /**
     * The meta attributes of a configuration for a copy of it: the same, except that a template's
     * TEMPLATE_TYPE is dropped unless keepTemplate.
     */
    public Map convertMetaAttributes(HashMap metaAttributes, boolean keepTemplate)
    {
        HashMap result = new HashMap();
        for (Iterator i = metaAttributes.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            if (!keepTemplate && "TEMPLATE_TYPE".equals(entry.getKey()))
            {
                continue;
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public boolean expand()
    {
        return false;
    }
}
