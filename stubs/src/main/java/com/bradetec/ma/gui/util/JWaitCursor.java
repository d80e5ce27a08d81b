// Stand-in for com.bradetec.ma.gui.util.JWaitCursor of the management console: shows the wait
// cursor on a window until released.
package com.bradetec.ma.gui.util;

import java.awt.Component;
import java.awt.Cursor;

public class JWaitCursor
{
    private Component m_component;
    private Cursor m_previous;

    public JWaitCursor(Component component)
    {
        m_component = component;
        if (component != null)
        {
            m_previous = component.getCursor();
            component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    /** Puts the cursor back as it was. */
    public void release()
    {
        if (m_component != null)
        {
            m_component.setCursor(m_previous);
            m_component = null;
        }
    }
}
