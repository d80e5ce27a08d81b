// Stand-in for com.bradetec.ma.gui.PreferenceManager of the management console: the user's
// remembered settings (such as the last boot file folder).
package com.bradetec.ma.gui;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Settings are kept per node (e.g. "preferences.boot") in the user's Java preferences, under
 * com/bradetec/ma.
 */
public class PreferenceManager
{
    private static PreferenceManager s_instance;
    private Preferences m_root = Preferences.userRoot().node("com/bradetec/ma");

    public static synchronized PreferenceManager getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new PreferenceManager();
        }
        return s_instance;
    }

    public String getString(String node, String key, String defaultValue)
    {
        return m_root.node(node).get(key, defaultValue);
    }

    /** Sets the value; with flush true it is written out at once. */
    public void setString(String node, String key, String value, boolean flush)
    {
        Preferences prefs = m_root.node(node);
        prefs.put(key, value);
        if (flush)
        {
            try
            {
                prefs.flush();
            }
            catch (BackingStoreException e)
            {
                System.err.println("Cannot save preference " + node + "/" + key + ": " + e);
            }
        }
    }
}
