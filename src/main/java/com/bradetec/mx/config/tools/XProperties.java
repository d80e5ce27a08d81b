package com.bradetec.mx.config.tools;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Properties with typed getters: booleans ("true"/"false") and lists of strings separated by commas
 * or white space.
 */
public class XProperties extends Properties
{
    public XProperties()
    {
        super();
    }

    /**
     * @return false when the property is not set
     */
    public boolean getBooleanProperty(String key)
    {
        return getBooleanProperty(key, false);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
        String value = getProperty(key);
        if (value == null)
        {
            return defaultValue;
        }
        // Boolean.valueOf ignores case, so "TRUE" gives true, but any other text, even "yes",
        // gives false, not the default.
        return Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * @return the items of the property, an empty array when it is not set
     */
    public String[] getStringArrayProperty(String key)
    {
        ArrayList items = new ArrayList();
        String value = getProperty(key);
        if (value != null)
        {
            // Separators run together, so "a, b,,c" gives three items, and a value made only of
            // separators gives an empty array.
            StringTokenizer t = new StringTokenizer(value, ", \t\r\n");
            while (t.hasMoreTokens())
            {
                items.add(t.nextToken());
            }
        }
        return (String[])items.toArray(new String[items.size()]);
    }
}
