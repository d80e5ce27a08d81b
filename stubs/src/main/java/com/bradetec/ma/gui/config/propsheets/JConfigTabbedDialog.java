// Stand-in for com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog of the management
// console: a configuration property sheet with one tab per page.
package com.bradetec.ma.gui.config.propsheets;

import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.mx.config.IAttributeDescription;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JTabbedPane;

public class JConfigTabbedDialog extends JConfigDialog
{
    private JTabbedPane m_tabs = new JTabbedPane();

    public JConfigTabbedDialog(JMAFrame parent, String name, IAttributeDescription metaData)
    {
        super(parent, name, metaData);
        getContentPane().add(m_tabs, BorderLayout.CENTER);
    }

    public JConfigTabbedDialog(JMADialog parent, String name, IAttributeDescription metaData)
    {
        super(parent, name, metaData);
        getContentPane().add(m_tabs, BorderLayout.CENTER);
    }

    public void addTabPanel(String title, Component panel)
    {
        m_tabs.addTab(title, panel);
    }

    public JTabbedPane getTabbedPane()
    {
        return m_tabs;
    }
}
