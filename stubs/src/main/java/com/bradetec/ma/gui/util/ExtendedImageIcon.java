// Stand-in for com.bradetec.ma.gui.util.ExtendedImageIcon of the management console: an icon with
// an overlay in its lower left corner (a state marker over a type icon).
package com.bradetec.ma.gui.util;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ExtendedImageIcon extends ImageIcon
{
    public ExtendedImageIcon(Icon overlay, Icon base)
    {
        int w = Math.max(base == null ? 0 : base.getIconWidth(), overlay == null ? 0 : overlay.getIconWidth());
        int h = Math.max(base == null ? 0 : base.getIconHeight(), overlay == null ? 0 : overlay.getIconHeight());
        BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        if (base != null)
        {
            base.paintIcon(null, g, 0, 0);
        }
        if (overlay != null)
        {
            overlay.paintIcon(null, g, 0, h - overlay.getIconHeight());
        }
        g.dispose();
        setImage(image);
    }
}
