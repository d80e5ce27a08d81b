/*
 * Property sheet for a backup directory service, with General and Data Storage tabs. The name is
 * bound read-only, and the fault tolerance role and domain name are display-only text. Only the
 * host directory is bound to the model through an adapter. initForm reads the primary directory
 * service bean supplied by BackupDirectoryServicePlugin and takes the domain from the connection
 * info.
 */
package com.bradetec.mf.gui.config;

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

/**
 *  Sets the GUI for the Backup Directory Service.
 */
public class BackupDSPropSheet extends JConfigTabbedDialog
{
    // General Tab
    private JTextField nameTextField = new JTextField();
    
    // DS Settings
    private JTextField domainTextField = new JTextField();
    /**
     * makeDSPanel swaps in a new field, so this initial instance is replaced before it is placed
     * on any panel.
     */
    private JTextField m_hostDirectory = new JTextField();
    
    public BackupDSPropSheet(JMAFrame parentFrame, IAttributeDescription metaData)
    {
        super(parentFrame, "directory-service", metaData);
    }
    
    /**
     * Must run before initForm, because makeDSPanel replaces the domain and host directory fields;
     * text or adapters set on them earlier would go to the discarded fields.
     */
    public void initUI() throws Exception
    {
        addTabPanel("General", JPartitionPanel.wrap(makeGeneralPanel()));
        addTabPanel("Data Storage", JPartitionPanel.wrap(makeDSPanel()));
    }
    
    
    /**
     * Binds the name and host directory fields to the plugin's model
     * and fills in the domain name.
     */
    public void initForm() throws Exception
    {
        createJTextFieldAdapter(ConfigBeanModel.NAME, nameTextField, null).setEditRule(EditRule.NEVER);
        
        //
        // Get the primary directory service bean
        //
        BackupDirectoryServicePlugin plugin = (BackupDirectoryServicePlugin)getPlugin();
        IConfigBean primaryDSBean = plugin.getPrimaryDSConfigBean();
        
        String classpath = null;
        
        // A missing classpath attribute on the primary becomes an empty string.
        if ((classpath = (String)primaryDSBean.getAttribute(DirectoryServicePlugin.CLASSPATH)) == null)
        {
            classpath ="";
            
        }
        
        //
        // Set the Domain name to the information from the ConnectionInfo
        //
        String domain = getPlugin().getPluginContext().getConnectionInfo().getDomainName();
        domainTextField.setText(domain);
        
        // Unlike the name, no EditRule is applied here, and the field itself is left editable.
        createJTextFieldAdapter(DirectoryServicePlugin.DOMAIN_HOST_DIRECTORY,m_hostDirectory,null);
        
    }
    
    private JPanel makeGeneralPanel()
    {
        // Directory Service information panel
        JPartitionPanel panel = new JPartitionPanel("Directory Service Information");
        JLabel nameLabel = getResourceLabel(ConfigBeanModel.NAME);
        panel.addRow(nameLabel,nameTextField);

        // Built locally with the FT_BACKUP resource text and not kept as a field, so nothing later
        // updates it.
        JTextField ftTextField = new JTextField(getResourceString("FT_BACKUP"));
        ftTextField.setEditable(false);
        JLabel ftLabel = new JLabel(getResourceString("FT_LABEL"));
        panel.addRow(ftLabel,ftTextField);
        
        return panel;
    }
    
    private JPanel makeDSPanel()
    {
        // Fresh field instances replace the declared ones each time this panel is built, which is
        // what ties initForm's setText and adapter to the widgets actually shown.
        domainTextField = new JTextField();
        domainTextField.setEditable(false);
        
        m_hostDirectory = new JTextField();
        
        // Storage Settings
        JPartitionPanel panel = new JPartitionPanel("Storage Settings");
        // Domain Name
        JLabel domainLabel = getResourceLabel(DirectoryServicePlugin.DOMAIN_NAME);
        panel.addRow(domainLabel,domainTextField);
        
        // Domain Host Directory 
        JLabel hostDirLabel = getResourceLabel(DirectoryServicePlugin.DOMAIN_HOST_DIRECTORY);
        panel.addRow(hostDirLabel,m_hostDirectory);
        
        return panel;
    }

}
