// Stand-in for com.bradetec.ma.gui.util.Helper of the management console: small helpers for
// menus, strings and threads.
package com.bradetec.ma.gui.util;

import java.awt.Component;
import java.awt.Container;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class Helper
{
    /** Joins the entries with the path separator, e.g. {"a.jar","b.jar"} gives "a.jar;b.jar". */
    public static String arrayToString(String[] entries)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; entries != null && i < entries.length; i++)
        {
            if (i > 0)
            {
                buf.append(';');
            }
            buf.append(entries[i]);
        }
        return buf.toString();
    }

    /** Splits a ';' separated list; empty entries are dropped. */
    public static String[] stringToArray(String value)
    {
        ArrayList list = new ArrayList();
        if (value != null)
        {
            StringTokenizer st = new StringTokenizer(value, ";");
            while (st.hasMoreTokens())
            {
                String s = st.nextToken().trim();
                if (s.length() > 0)
                {
                    list.add(s);
                }
            }
        }
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Appends the second menu list to the first; with separate true a separator stands between
     * them when both have entries. Null lists count as empty.
     */
    public static JComponent[] combineMenu(JComponent[] first, JComponent[] second, boolean separate)
    {
        ArrayList list = new ArrayList();
        for (int i = 0; first != null && i < first.length; i++)
        {
            list.add(first[i]);
        }
        if (separate && !list.isEmpty() && second != null && second.length > 0)
        {
            list.add(new JSeparator());
        }
        for (int i = 0; second != null && i < second.length; i++)
        {
            list.add(second[i]);
        }
        return (JComponent[])list.toArray(new JComponent[list.size()]);
    }

    public static String getDateTimeString(Long time)
    {
        if (time == null)
        {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(time.longValue()));
    }

    /** The first button inside the container whose action is the given one, or null. */
    public static AbstractButton getDescendentButtonWithAction(Container container, Action action)
    {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof AbstractButton && ((AbstractButton)children[i]).getAction() == action)
            {
                return (AbstractButton)children[i];
            }
            if (children[i] instanceof Container)
            {
                AbstractButton found = getDescendentButtonWithAction((Container)children[i], action);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the runnable on the event dispatch thread, at once when already on it. */
    public static void invoke(Runnable runnable)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static void logErrorMessage(String message)
    {
        System.err.println(message);
    }

    /** Printed only when the system property "ma.debug" is true. */
    public static void logDebugMessage(String message)
    {
        if (Boolean.getBoolean("ma.debug"))
        {
            System.err.println(message);
        }
    }
}
