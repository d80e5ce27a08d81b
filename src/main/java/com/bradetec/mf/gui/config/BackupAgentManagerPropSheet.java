/*
 * Property sheet for a backup agent manager, laid out as General, Resources and Advanced tabs.
 * Only the name is bound to the model, and it is never editable; the fault tolerance role shows
 * fixed resource text. The status polling thread counts are copied as text from the primary agent
 * manager bean cached by BackupAgentManagerPlugin, so initForm relies on getPropSheetDialog having
 * set that cache first.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.config.JClassesPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;

public class BackupAgentManagerPropSheet extends JConfigTabbedDialog {

    private JTextField m_name = new JTextField(); 
    private JTextField m_ftRole = new JTextField(); 
    
    private JTextField m_minThreadPoll = new JTextField();
    private JTextField m_maxThreadPoll = new JTextField();
    
    /**
     * Created without an owner; initUI and initForm later hand it this dialog, and it forms the
     * whole Resources tab.
     */
    private JClassesPanel m_classes = new JClassesPanel(null);
    
    public BackupAgentManagerPropSheet(JMAFrame parentFrame, IAttributeDescription metaData) {
        super(parentFrame, "backup-agent-manager", metaData);
    }
    
    /**
     * Tabs appear in the order they are added here, and the resources panel is initialised before
     * it is added.
     */
    public void initUI() throws Exception{       
        
        m_classes.initUI(this);
        
        // general tab
        addTabPanel("General", JPartitionPanel.wrap(makeGeneralPanel()));

        // resources tab
        addTabPanel("Resources", m_classes);

        // advanced tab
        addTabPanel("Advanced", JPartitionPanel.wrap(makeAdvancedPanel()));
    }
    
    public void initForm() throws Exception {
        
        m_classes.initForm(this);
        
        BackupAgentManagerPlugin plugin = (BackupAgentManagerPlugin)getPlugin();
        IConfigBean primaryBean = plugin.getPrimaryBean();

        // Bound to the model's name but locked by EditRule.NEVER, so the sheet cannot change it.
        createJTextFieldAdapter(ConfigBeanModel.NAME, m_name, null).setEditRule(EditRule.NEVER);
        m_ftRole.setEditable(false);
        String ftSetting = getResourceString("FT_BACKUP");
        m_ftRole.setText(ftSetting);
        m_minThreadPoll.setEditable(false);
        // The poll thread values are plain text set once from the primary's attributes, not
        // adapters. They are therefore read-only here and show the primary as it was when the form
        // was filled.
        m_minThreadPoll.setText(primaryBean.getAttribute(AgentManagerPlugin.MIN_POLL_THREADS).toString());
        m_maxThreadPoll.setEditable(false);
        m_maxThreadPoll.setText(primaryBean.getAttribute(AgentManagerPlugin.MAX_POLL_THREADS).toString());
    }
    
    private JPanel makeGeneralPanel() {
        JPartitionPanel panel = new JPartitionPanel(true, "p,p", null);
        
        panel.add((makeGeneralTopPanel()));
        panel.add((makeGeneralFaultTolerancePanel()));
                
        return panel;
    }

    private JPanel makeGeneralTopPanel() {
        JPartitionPanel panel = new JPartitionPanel("Agent Manager Information");

        String nameLabel = getResourceString(new Object[] {ConfigBeanModel.NAME, "label"});
        panel.addRow(nameLabel, m_name);
        
        return panel;
    }

    /**
     * The role field is filled in initForm with the FT_BACKUP resource text.
     */
    private JPanel makeGeneralFaultTolerancePanel() {
        JPartitionPanel panel = new JPartitionPanel("Fault Tolerance Settings");

        String ftLabel = getResourceString("FT_LABEL");
        panel.addRow(new JLabel(ftLabel), m_ftRole);
        
        return panel;
    }

    private JPanel makeAdvancedPanel() {
        JPartitionPanel panel = new JPartitionPanel("Status Polling Thread Pool");

        String minLabel = getResourceString("MIN_POLL_THREADS_LABEL");
        panel.addRow(minLabel, m_minThreadPoll);
        String maxLabel = getResourceString("MAX_POLL_THREADS_LABEL");
        panel.addRow(maxLabel, m_maxThreadPoll);
        
        return panel;
    }

}
