// Stand-in for com.bradetec.ma.gui.util.ResourceManager of the management console: finds the
// labels, titles and icons of the console and of its plugins.
package com.bradetec.ma.gui.util;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Strings are looked up in the bundle "Resources" of the asking class's package, then in the
 * console's own bundle (com.bradetec.ma.gui.Resources); a key found in neither is returned as it
 * is. Type icons are "images/TYPE.gif" (or .png) beside the asking class; a type without an image
 * gets a blank 16x16 placeholder.
 */
public class ResourceManager
{
    public static final String BUNDLE = "Resources";
    public static final String CONSOLE_BUNDLE = "com.bradetec.ma.gui.Resources";

    private static final HashMap s_icons = new HashMap();
    private static Icon s_blankIcon;

    public static String getString(Class c, String key)
    {
        String value = findString(c, BUNDLE, key);
        return (value != null) ? value : key;
    }

    /**
     * The value of key in the bundle named bundleName (a simple name is taken in the package of
     * c), or in the console's bundle; null when neither has it.
     */
    public static String findString(Class c, String bundleName, String key)
    {
        if (key == null)
        {
            return null;
        }
        ClassLoader loader = (c != null) ? c.getClassLoader() : ResourceManager.class.getClassLoader();
        String value = null;
        if (c != null && bundleName != null)
        {
            String name = bundleName.indexOf('.') >= 0 ? bundleName : packageOf(c) + bundleName;
            value = lookup(name, key, loader);
        }
        if (value == null)
        {
            value = lookup(CONSOLE_BUNDLE, key, ResourceManager.class.getClassLoader());
        }
        return value;
    }

    private static String packageOf(Class c)
    {
        String name = c.getName();
        int i = name.lastIndexOf('.');
        return (i < 0) ? "" : name.substring(0, i + 1);
    }

    private static String lookup(String bundleName, String key, ClassLoader loader)
    {
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), loader);
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /** The icon of a config or plugin type, from the images beside class c. */
    public static Icon getTypeIcon(Class c, String type)
    {
        if (type == null)
        {
            return getBlankIcon();
        }
        String key = (c == null ? "" : packageOf(c)) + type;
        synchronized (s_icons)
        {
            Icon icon = (Icon)s_icons.get(key);
            if (icon == null)
            {
                URL url = null;
                Class base = (c != null) ? c : ResourceManager.class;
                url = base.getResource("images/" + type + ".gif");
                if (url == null)
                {
                    url = base.getResource("images/" + type + ".png");
                }
                icon = (url != null) ? new ImageIcon(url) : getBlankIcon();
                s_icons.put(key, icon);
            }
            return icon;
        }
    }

    /** The icon of a config type among the console's own images. */
    public static Icon getTypeIcon(String type)
    {
        return getTypeIcon(ResourceManager.class, type);
    }

    /** The blank placeholder standing for a missing image. */
    public static synchronized Icon getBlankIcon()
    {
        if (s_blankIcon == null)
        {
            s_blankIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        }
        return s_blankIcon;
    }
}
