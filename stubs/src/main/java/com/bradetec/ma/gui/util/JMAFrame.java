// Stand-in for com.bradetec.ma.gui.util.JMAFrame of the management console: the console's main
// frame class.
package com.bradetec.ma.gui.util;

import javax.swing.JFrame;

/**
 * A plain JFrame; the console's main window and the owner of its dialogs.
 */
public class JMAFrame extends JFrame
{
    public JMAFrame(String title)
    {
        super(title);
    }
}
