// Stand-in for com.bradetec.ma.gui.util.ExtendedJScrollPane of the management console: the scroll
// pane the console puts around its lists, tables and text areas.
package com.bradetec.ma.gui.util;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A scroll pane whose viewport takes the background of a table it shows.
 */
public class ExtendedJScrollPane extends JScrollPane
{
    public ExtendedJScrollPane(Component view)
    {
        super(view);
        if (view instanceof JTable)
        {
            getViewport().setBackground(((JTable)view).getBackground());
        }
    }
}
