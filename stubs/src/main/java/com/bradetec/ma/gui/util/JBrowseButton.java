// Stand-in for com.bradetec.ma.gui.util.JBrowseButton of the management console: the small "..."
// button beside a field.
package com.bradetec.ma.gui.util;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;

public class JBrowseButton extends JButton
{
    public JBrowseButton(Action action)
    {
        super(action);
        setText("...");
        setMargin(new Insets(0, 4, 0, 4));
    }
}
