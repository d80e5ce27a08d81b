/*
 * Shows a directory-service runtime component as a property sheet, with a backup-mode checkbox on
 * the general panel and a Fault Tolerance tab holding role, state and allow-failover fields.
 * initUI lays the widgets out, and initForm binds the same widget fields to model aspects through
 * view adapters. Backup mode's edit rule depends on the fault-tolerant state aspect.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.ModelAspectId;

public class DirectoryServicePropSheet extends ComponentPropSheet {
			
	/**
	 * Made once at construction so that the layout code and the adapter code both work on the same
	 * widget.
	 */
	private JCheckBox m_backupMode = new JCheckBox();
	
	private JTextField m_ftRole = new JTextField();
    private JTextField m_ftState = new JTextField();
    private JCheckBox  m_allowFailover = new JCheckBox();
    
	public DirectoryServicePropSheet(JMAFrame mainFrame) {
		super(mainFrame, "runtime.directory-service");	
	}

    public void initUI() throws Exception
    {
        // general
        super.initUI();
        
        // settings
        
        addFieldsToGeneralPanel();
        
        // fault tolerance
        
        addTabPanel("Fault Tolerance", JPartitionPanel.wrap(createFTPanel()));
    }

	// ui
    
    private JPartitionPanel createFTPanel()
    {
    	JPartitionPanel ftPanel = new JPartitionPanel(false, "p,r", "Fault Tolerance Settings");
    	
    	ftPanel.addRow(getResourceLabel(DirectoryServicePlugin.FAULT_TOLERANCE_ROLE), m_ftRole);
        ftPanel.addRow(getResourceLabel(DirectoryServicePlugin.FAULT_TOLERANT_STATE), m_ftState);
        ftPanel.addRow(getResourceLabel(DirectoryServicePlugin.ALLOW_FAILOVER), m_allowFailover);
        
        return ftPanel; 
    }
    
	public void initForm() throws Exception
	{
		super.initForm();
        
        // Kept in a local so its edit rule can be attached after initFTAdapters has bound the
        // state field.
        ViewAspectAdapter backupModeAdapter = createJCheckBoxAdapter(DirectoryServicePlugin.ATTRIBUTE_BACKUP_MODE, m_backupMode, null);
        
        initFTAdapters();
        
        //field enabling
        
        backupModeAdapter.setEditRule(new DependentFieldEditRule(getMediator(), ModelAspectId.forName(DirectoryServicePlugin.FAULT_TOLERANT_STATE.toString()), new String[]{"Not fault tolerant", "Waiting", "Active"}));
        
        
	}
    
	private void addFieldsToGeneralPanel()
	{
		JPartitionPanel p = new JPartitionPanel("Directory Service");        
        p.addRow(getResourceLabel(DirectoryServicePlugin.ATTRIBUTE_BACKUP_MODE), m_backupMode);
       
        // Runs from initUI after super.initUI(), and adds to the general panel that the superclass
        // provides.
        getGeneralPanel().add(p);        
	}

    // fault tolerant
    
    private void initFTAdapters()
    {
        ViewAspectAdapter ftRoleAdapter = createJTextFieldAdapter(DirectoryServicePlugin.FAULT_TOLERANCE_ROLE, m_ftRole, new FTRoleConverter());
        // Role and state are made read-only, so on this tab only allow-failover is left editable.
        ftRoleAdapter.setEditable(false);
                
        ViewAspectAdapter ftStateAdapter = createJTextFieldAdapter(DirectoryServicePlugin.FAULT_TOLERANT_STATE, m_ftState, null);
        ftStateAdapter.setEditable(false);
        
        createJCheckBoxAdapter(DirectoryServicePlugin.ALLOW_FAILOVER, m_allowFailover, null);
    }
}
