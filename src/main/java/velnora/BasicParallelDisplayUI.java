package velnora;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Draws a ParallelDisplay: each axis is scaled from the smallest to the largest value of its
 * column; older rows are drawn pale and the newest row strong, on top.
 */
public class BasicParallelDisplayUI extends ComponentUI {

    private static final int MARGIN = 40;

    public static ComponentUI createUI(JComponent c) {
        return new BasicParallelDisplayUI();
    }

    public void installUI(JComponent c) {
        c.setOpaque(true);
        c.setBackground(Color.white);
    }

    public Dimension getPreferredSize(JComponent c) {
        return new Dimension(640, 360);
    }

    public void paint(Graphics g, JComponent c) {
        ParallelDisplay display = (ParallelDisplay) c;
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(c.getBackground());
        g2.fillRect(0, 0, c.getWidth(), c.getHeight());
        String[] names = display.getAxisNames();
        float[][] rows = display.getValues();
        int axes = names.length;
        if (axes == 0) {
            g2.setColor(Color.gray);
            g2.drawString("no data", MARGIN, MARGIN);
            return;
        }
        float[] min = new float[axes];
        float[] max = new float[axes];
        for (int a = 0; a < axes; a++) {
            // Starting from the extremes lets the first row set both bounds. With no rows the
            // bounds stay inverted, but then no line is drawn and the value labels are skipped.
            min[a] = Float.MAX_VALUE;
            max[a] = -Float.MAX_VALUE;
            for (int r = 0; r < rows.length; r++) {
                // Every row must hold at least as many values as there are axis names, or this
                // index throws.
                min[a] = Math.min(min[a], rows[r][a]);
                max[a] = Math.max(max[a], rows[r][a]);
            }
        }
        int top = MARGIN;
        int bottom = c.getHeight() - MARGIN;
        int[] xs = new int[axes];
        for (int a = 0; a < axes; a++) {
            // Multiplying before dividing keeps integer precision. At width 640 with 5 axes, the
            // axes sit at 40, 180, 320, 460 and 600.
            xs[a] = (axes == 1) ? c.getWidth() / 2 : MARGIN + a * (c.getWidth() - 2 * MARGIN) / (axes - 1);
        }
        for (int r = 0; r < rows.length; r++) {
            // The last row is drawn last, so the newest line lies on top of the older ones.
            boolean newest = (r == rows.length - 1);
            g2.setColor(newest ? new Color(200, 30, 30) : new Color(60, 90, 200, 70));
            int[] ys = new int[axes];
            for (int a = 0; a < axes; a++) {
                float span = max[a] - min[a];
                // Here t = 0 is the column minimum at the bottom and t = 1 the maximum at the top.
                // A column whose values are all equal is drawn in the middle.
                float t = (span > 0) ? (rows[r][a] - min[a]) / span : 0.5f;
                ys[a] = (int) (bottom - t * (bottom - top));
            }
            g2.drawPolyline(xs, ys, axes);
        }
        FontMetrics fm = g2.getFontMetrics();
        g2.setColor(Color.black);
        for (int a = 0; a < axes; a++) {
            g2.drawLine(xs[a], top, xs[a], bottom);
            String name = names[a];
            g2.drawString(name, xs[a] - fm.stringWidth(name) / 2, top - 18);
            if (rows.length > 0) {
                // The labels are truncated toward zero to whole numbers.
                String hi = String.valueOf((long) max[a]);
                String lo = String.valueOf((long) min[a]);
                g2.drawString(hi, xs[a] - fm.stringWidth(hi) / 2, top - 4);
                g2.drawString(lo, xs[a] - fm.stringWidth(lo) / 2, bottom + fm.getAscent() + 2);
            }
        }
    }
}
