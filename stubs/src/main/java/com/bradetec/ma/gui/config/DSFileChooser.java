// Stand-in for com.bradetec.ma.gui.config.DSFileChooser of the management console: picks files
// kept in the directory service.
package com.bradetec.ma.gui.config;

import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFilter;
import com.bradetec.mx.config.IConfigServer;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * A chooser of files whose list of name patterns selects what a FileElementFilter lets show.
 */
public class DSFileChooser extends ComponentChooserDialog
{
    private String[] m_patterns;

    public DSFileChooser(JMADialog parent, String name, IPluginContext context, IConfigServer server,
                         IPluginFilter filter, String[] patterns, boolean multiple)
    {
        super(parent, name, context, server, filter, multiple);
        m_patterns = patterns;
    }

    protected void initUI() throws Exception
    {
        super.initUI();
        final JComboBox patterns = new JComboBox(m_patterns);
        if (getFilter() instanceof FileElementFilter)
        {
            patterns.setSelectedItem(((FileElementFilter)getFilter()).getSelectedFilter());
        }
        patterns.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                if (event.getStateChange() == ItemEvent.SELECTED && getFilter() instanceof FileElementFilter)
                {
                    ((FileElementFilter)getFilter()).setSelectedFilter((String)patterns.getSelectedItem());
                    reload();
                }
            }
        });
        getContentPane().add(patterns, BorderLayout.SOUTH);
    }
}
