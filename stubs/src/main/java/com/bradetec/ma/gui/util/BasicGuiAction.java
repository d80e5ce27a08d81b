// Stand-in for com.bradetec.ma.gui.util.BasicGuiAction of the management console: a dialog or
// form action, optionally passing the event on to another action.
package com.bradetec.ma.gui.util;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * An action of a dialog or panel. Made with a delegate, it does what the delegate does unless a
 * subclass overrides actionPerformed (and then may call super to pass the event on).
 */
public class BasicGuiAction extends BasicAction
{
    protected Action m_delegate;

    public BasicGuiAction(String key)
    {
        super(key);
    }

    public BasicGuiAction(String key, Action delegate)
    {
        super(key);
        m_delegate = delegate;
    }

    public void actionPerformed(ActionEvent event)
    {
        if (m_delegate != null)
        {
            m_delegate.actionPerformed(event);
        }
    }
}
