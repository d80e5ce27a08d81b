// Stand-in for com.bradetec.ma.gui.util.JPartitionPanel of the management console: the panel that
// lays out the console's forms and groups.
package com.bradetec.ma.gui.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * A titled group whose children are partitions one after the other, in a column (vertical) or a
 * row. The size spec ("p,r,p") gives each partition in turn its preferred size (p) or a share of
 * the remaining room (r). Form rows (addRow) stack as label, field and unit; a row added after
 * the spec runs out takes its preferred size. A text field without a width gets 18 columns.
 */
public class JPartitionPanel extends JPanel
{
    private boolean m_vertical;
    private String[] m_spec;
    private int m_gap;
    private int m_next;

    /** A titled form (rows in a column, each at its preferred height). */
    public JPartitionPanel(String title)
    {
        this(true, "", title);
    }

    public JPartitionPanel()
    {
        this(true, "", null);
    }

    public JPartitionPanel(boolean vertical, String spec)
    {
        this(vertical, spec, null);
    }

    public JPartitionPanel(boolean vertical, String spec, String title)
    {
        this(vertical, spec, title, 5);
    }

    public JPartitionPanel(boolean vertical, String spec, String title, int gap)
    {
        this(vertical, spec, title, gap, 0, 0);
    }

    /**
     * @param gap      pixels between partitions
     * @param insetV   empty border above and below
     * @param insetH   empty border left and right
     */
    public JPartitionPanel(boolean vertical, String spec, String title, int gap, int insetV, int insetH)
    {
        super(new GridBagLayout());
        m_vertical = vertical;
        m_spec = (spec == null || spec.trim().length() == 0) ? new String[0] : spec.split(",");
        m_gap = gap;
        Border border = (insetV > 0 || insetH > 0) ? BorderFactory.createEmptyBorder(insetV, insetH, insetV, insetH) : null;
        if (title != null && title.length() > 0)
        {
            Border titled = BorderFactory.createTitledBorder(title);
            border = (border == null) ? titled : BorderFactory.createCompoundBorder(border, titled);
        }
        setBorder(border);
        // A filler at the far end takes the room no partition asks for, so the partitions keep to
        // the top (or left) instead of being centered.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = vertical ? 0 : 10000;
        c.gridy = vertical ? 10000 : 0;
        c.weightx = vertical ? 0.0 : 0.001;
        c.weighty = vertical ? 0.001 : 0.0;
        super.addImpl(Box.createGlue(), c, -1);
    }

    /** True when the partition at index takes a share of the remaining room. */
    private boolean isRemainder(int index)
    {
        return index < m_spec.length && m_spec[index].trim().equals("r");
    }

    /** Whether any partition stretches along the layout's direction. */
    public boolean isStretchy()
    {
        for (int i = 0; i < m_spec.length; i++)
        {
            if (isRemainder(i))
            {
                return true;
            }
        }
        return false;
    }

    protected void addImpl(Component comp, Object constraints, int index)
    {
        if (constraints == null)
        {
            GridBagConstraints c = new GridBagConstraints();
            int i = m_next++;
            c.fill = GridBagConstraints.BOTH;
            c.anchor = GridBagConstraints.NORTHWEST;
            int gap = (i == 0) ? 0 : m_gap;
            if (m_vertical)
            {
                c.gridx = 0;
                c.gridy = i;
                c.gridwidth = 3;
                c.weightx = 1.0;
                c.weighty = isRemainder(i) ? 1.0 : 0.0;
                c.insets = new Insets(gap, 0, 0, 0);
            }
            else
            {
                c.gridx = i;
                c.gridy = 0;
                c.weighty = 1.0;
                c.weightx = isRemainder(i) ? 1.0 : 0.0;
                c.insets = new Insets(0, gap, 0, 0);
            }
            constraints = c;
        }
        super.addImpl(comp, constraints, index);
    }

    private GridBagConstraints cell(int x, int width, double weightx)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = m_next;
        c.gridwidth = width;
        c.weightx = weightx;
        c.weighty = isRemainder(m_next) ? 1.0 : 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4, 2, 4);
        return c;
    }

    /** A row of label, field and unit; a null label leaves the label column empty. */
    public void addRow(JLabel label, JComponent field, JLabel unit)
    {
        if (field instanceof JTextField && ((JTextField)field).getColumns() == 0)
        {
            ((JTextField)field).setColumns(18);
        }
        if (label != null)
        {
            super.addImpl(label, cell(0, 1, 0.0), -1);
        }
        super.addImpl(field, cell(1, unit == null ? 2 : 1, 1.0), -1);
        if (unit != null)
        {
            super.addImpl(unit, cell(2, 1, 0.0), -1);
        }
        m_next++;
    }

    public void addRow(JLabel label, JComponent field, String unit)
    {
        addRow(label, field, unit == null ? null : new JLabel(unit));
    }

    public void addRow(JLabel label, JComponent field)
    {
        addRow(label, field, (JLabel)null);
    }

    public void addRow(String label, JComponent field)
    {
        addRow(label == null ? null : new JLabel(label), field, (JLabel)null);
    }

    public void addRow(String label, JComponent field, String unit)
    {
        addRow(label == null ? null : new JLabel(label), field, unit == null ? null : new JLabel(unit));
    }

    /** A row of several components side by side (the first stretching), after the label. */
    public void addRow(String label, JComponent[] fields)
    {
        addRow(label, merge("r", false, fields));
    }

    public void addRow(JLabel label, JComponent[] fields)
    {
        addRow(label, merge("r", false, fields));
    }

    /** A row of one component over the whole width. */
    public void addRow(JComponent field)
    {
        GridBagConstraints c = cell(0, 3, 1.0);
        if (field instanceof JTextArea)
        {
            ((JTextArea)field).setOpaque(false);
        }
        super.addImpl(field, c, -1);
        m_next++;
    }

    /** The border a partition panel gets for its title (none for untitled ones). */
    public Border getPreferredBorder()
    {
        return BorderFactory.createEmptyBorder(5, 5, 5, 5);
    }

    /**
     * The component in a panel with an empty margin, kept at the top unless it stretches; used
     * for the pages of tabbed dialogs.
     */
    public static JPanel wrap(JComponent component)
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        boolean stretch = !(component instanceof JPartitionPanel) || ((JPartitionPanel)component).isStretchy();
        panel.add(component, stretch ? BorderLayout.CENTER : BorderLayout.NORTH);
        return panel;
    }

    /** The components side by side (or one above the other) in an untitled partition panel. */
    public static JPanel merge(String spec, boolean vertical, JComponent[] components)
    {
        return merge(spec, vertical, 5, 0, 0, components);
    }

    public static JPanel merge(String spec, boolean vertical, int gap, int insetV, int insetH, Component[] components)
    {
        JPartitionPanel panel = new JPartitionPanel(vertical, spec, null, gap, insetV, insetH);
        for (int i = 0; i < components.length; i++)
        {
            panel.add(components[i]);
        }
        return panel;
    }
}
