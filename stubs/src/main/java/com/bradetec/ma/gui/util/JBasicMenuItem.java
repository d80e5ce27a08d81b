// Stand-in for com.bradetec.ma.gui.util.JBasicMenuItem of the management console: a menu entry
// for an action, enabled as the action says when it is shown.
package com.bradetec.ma.gui.util;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item for an action. Plugin actions decide their enabled state in isEnabled, so the item
 * asks again each time it is added to a shown menu.
 */
public class JBasicMenuItem extends JMenuItem
{
    public JBasicMenuItem(Action action)
    {
        super(action);
    }

    public void addNotify()
    {
        super.addNotify();
        Action action = getAction();
        if (action != null)
        {
            setEnabled(action.isEnabled());
        }
    }
}
