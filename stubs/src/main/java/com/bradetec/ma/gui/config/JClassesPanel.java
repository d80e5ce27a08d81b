// Stand-in for com.bradetec.ma.gui.config.JClassesPanel of the management console: the
// "Resources" page of component property sheets (class path and archive).
package com.bradetec.ma.gui.config;

import com.bradetec.ma.gui.config.propsheets.IConfigPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JPathChooser;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigPath;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The CLASSPATH (edited as a ';' separated list, with a chooser) and ARCHIVE_NAME of the
 * configuration; a field whose attribute the config type lacks stays disabled.
 */
public class JClassesPanel extends JPanel implements IConfigPanel
{
    public static final IConfigPath CLASSPATH = ConfigFactory.createConfigPath("CLASSPATH");
    public static final IConfigPath ARCHIVE_NAME = ConfigFactory.createConfigPath("ARCHIVE_NAME");

    private String m_title;
    private JTextField m_classpath = new JTextField();
    private JTextField m_archive = new JTextField();

    public JClassesPanel(String title)
    {
        super(new BorderLayout());
        m_title = title;
    }

    public String getTitle()
    {
        return (m_title == null) ? "Resources" : m_title;
    }

    public JPanel getPanelComponent()
    {
        return this;
    }

    public void initUI(JConfigDialog owner) throws Exception
    {
        JBrowseButton browse = new JBrowseButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent event)
            {
                JPathChooser chooser = new JPathChooser();
                chooser.setSelectedPaths(Helper.stringToArray(m_classpath.getText()));
                if (chooser.showDialog(m_classpath) == JFileChooser.APPROVE_OPTION)
                {
                    m_classpath.setText(Helper.arrayToString(chooser.getSelectedPaths()));
                }
            }
        });
        JPartitionPanel part = new JPartitionPanel("Class Loading");
        part.addRow(owner.getResourceLabel(CLASSPATH),
                    JPartitionPanel.merge("r,p", false, new JComponent[] { m_classpath, browse }));
        part.addRow(owner.getResourceLabel(ARCHIVE_NAME), m_archive);
        add(JPartitionPanel.wrap(part), BorderLayout.CENTER);
    }

    public void initForm(JConfigDialog owner) throws Exception
    {
        bind(owner, CLASSPATH, m_classpath);
        bind(owner, ARCHIVE_NAME, m_archive);
    }

    private void bind(JConfigDialog owner, IConfigPath path, JTextField field)
    {
        if (owner.getModelMetaData() != null && owner.getModelMetaData().getAttributeDescription(path) != null)
        {
            owner.createJTextFieldAdapter(path, field, null);
        }
        else
        {
            field.setEnabled(false);
        }
    }

    public void cleanup() throws Exception
    {
    }
}
