// Stand-in for com.bradetec.ma.gui.config.FileElementFilter of the management console: lets a
// chooser show folders and the elements whose names match a pattern such as "*.so".
package com.bradetec.ma.gui.config;

import com.bradetec.ma.plugin.IPluginFilter;
import com.bradetec.mf.common.config.IElementIdentity;

import java.util.Map;

public class FileElementFilter implements IPluginFilter
{
    private String m_pattern = "*.*";

    public void setSelectedFilter(String pattern)
    {
        m_pattern = (pattern == null) ? "*.*" : pattern;
    }

    public String getSelectedFilter()
    {
        return m_pattern;
    }

    public boolean isPluginVisible(Object parent, Object properties)
    {
        Map map = (Map)properties;
        if (map.get("_FOLDER_NAME") != null)
        {
            return true;
        }
        IElementIdentity identity = (IElementIdentity)map.get("_ELEMENT_IDENTITY");
        if (identity == null)
        {
            return false;
        }
        String name = identity.getName().substring(identity.getName().lastIndexOf('/') + 1);
        if (m_pattern.equals("*.*") || m_pattern.equals("*"))
        {
            return true;
        }
        String regex = m_pattern.replace(".", "\\.").replace("*", ".*").replace("?", ".");
        return name.matches(regex);
    }
}
