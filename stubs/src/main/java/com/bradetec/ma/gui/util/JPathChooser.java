// Stand-in for com.bradetec.ma.gui.util.JPathChooser of the management console: edits a list of
// class path entries.
package com.bradetec.ma.gui.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A list of paths with Add (a file chooser) and Remove buttons, shown in an OK/Cancel dialog.
 */
public class JPathChooser extends JPanel
{
    private DefaultListModel m_paths = new DefaultListModel();
    private JList m_list = new JList(m_paths);

    public JPathChooser()
    {
        super(new BorderLayout(5, 5));
        add(new JScrollPane(m_list), BorderLayout.CENTER);
        JButtonPanel buttons = new JButtonPanel(true, 5, 0, 0);
        buttons.addButton(new AbstractAction("Add...")
        {
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                if (chooser.showOpenDialog(JPathChooser.this) == JFileChooser.APPROVE_OPTION)
                {
                    m_paths.addElement(chooser.getSelectedFile().getPath());
                }
            }
        });
        buttons.addButton(new AbstractAction("Remove")
        {
            public void actionPerformed(ActionEvent e)
            {
                int[] rows = m_list.getSelectedIndices();
                for (int i = rows.length - 1; i >= 0; i--)
                {
                    m_paths.remove(rows[i]);
                }
            }
        });
        buttons.addRemainder();
        add(buttons, BorderLayout.EAST);
    }

    public void setSelectedPaths(String[] paths)
    {
        m_paths.clear();
        for (int i = 0; paths != null && i < paths.length; i++)
        {
            m_paths.addElement(paths[i]);
        }
    }

    public String[] getSelectedPaths()
    {
        String[] paths = new String[m_paths.size()];
        m_paths.copyInto(paths);
        return paths;
    }

    /** Shows the chooser; JFileChooser.APPROVE_OPTION when closed with OK. */
    public int showDialog(Component parent)
    {
        int answer = JOptionPane.showConfirmDialog(parent, this, "Paths", JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.PLAIN_MESSAGE);
        return (answer == JOptionPane.OK_OPTION) ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
    }
}
