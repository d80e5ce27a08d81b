// Stand-in for com.bradetec.ma.gui.util.ColorIcon of the management console: a small square of
// one color (the state markers).
package com.bradetec.ma.gui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ColorIcon implements Icon
{
    private Color m_color;
    private int m_size;

    public ColorIcon(Color color)
    {
        this(color, 8);
    }

    public ColorIcon(Color color, int size)
    {
        m_color = color;
        m_size = size;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        if (m_color != null)
        {
            g.setColor(m_color);
            g.fillRect(x, y, m_size, m_size);
            g.setColor(Color.darkGray);
            g.drawRect(x, y, m_size - 1, m_size - 1);
        }
    }

    public int getIconWidth()
    {
        return m_size;
    }

    public int getIconHeight()
    {
        return m_size;
    }
}
