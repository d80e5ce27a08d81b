// Stand-in for com.bradetec.ma.gui.util.JButtonPanel of the management console: a row or column of
// buttons made from actions.
package com.bradetec.ma.gui.util;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Buttons laid out in a column (vertical) or a row, gap pixels apart; each can be found again by
 * the key of its action (a BasicAction's key, else its action command or name).
 */
public class JButtonPanel extends JPanel
{
    private boolean m_vertical;
    private int m_gap;
    private HashMap m_buttons = new HashMap();

    public JButtonPanel()
    {
        this(false, 5, 5, 5);
    }

    /**
     * @param vertical  buttons in a column when true
     * @param gap       pixels between buttons
     * @param insetV    empty border above and below
     * @param insetH    empty border left and right
     */
    public JButtonPanel(boolean vertical, int gap, int insetV, int insetH)
    {
        m_vertical = vertical;
        m_gap = gap;
        setLayout(new BoxLayout(this, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        setBorder(new EmptyBorder(insetV, insetH, insetV, insetH));
    }

    public JButton addButton(Action action)
    {
        if (getComponentCount() > 0)
        {
            add(m_vertical ? Box.createVerticalStrut(m_gap) : Box.createHorizontalStrut(m_gap));
        }
        JButton button = new JButton(action);
        if (m_vertical)
        {
            button.setAlignmentX(0.0f);
            button.setMaximumSize(new Dimension(Short.MAX_VALUE, button.getPreferredSize().height));
        }
        add(button);
        m_buttons.put(keyOf(action), button);
        return button;
    }

    /** Fills the rest of the panel, so the buttons stay together at the start. */
    public void addRemainder()
    {
        add(m_vertical ? Box.createVerticalGlue() : Box.createHorizontalGlue());
    }

    /** Leaves room before the buttons, so they sit at the end (right or bottom). */
    public void addLeading()
    {
        add(m_vertical ? Box.createVerticalGlue() : Box.createHorizontalGlue());
    }

    public JButton getButton(String key)
    {
        return (JButton)m_buttons.get(key);
    }

    static String keyOf(Action action)
    {
        if (action instanceof BasicAction && ((BasicAction)action).getKey() != null)
        {
            return ((BasicAction)action).getKey();
        }
        Object key = action.getValue(Action.ACTION_COMMAND_KEY);
        if (key == null)
        {
            key = action.getValue(Action.NAME);
        }
        return String.valueOf(key);
    }
}
