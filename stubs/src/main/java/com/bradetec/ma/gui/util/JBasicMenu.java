// Stand-in for com.bradetec.ma.gui.util.JBasicMenu of the management console: a sub-menu named by
// an action.
package com.bradetec.ma.gui.util;

import javax.swing.Action;
import javax.swing.JMenu;

public class JBasicMenu extends JMenu
{
    public JBasicMenu(Action action)
    {
        super(action);
    }
}
