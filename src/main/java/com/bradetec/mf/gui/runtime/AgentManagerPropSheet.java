/*
 * Builds the runtime property sheet for an agent manager, binding its fault tolerance settings,
 * metrics and status-polling thread pool limits to form fields and laying them out in three tabs.
 * initForm connects each field to a plugin attribute through an adapter, and initUI places the
 * same field objects into panels. Both steps share these fields, so each field is bound and
 * displayed as one component.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.gui.runtime.JMetricsPanel;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;

public class AgentManagerPropSheet extends ComponentPropSheet
{
    private JTextField m_ftRole = new JTextField();
    private JTextField m_ftState = new JTextField();
    private JCheckBox  m_allowFailover = new JCheckBox();
    
	private JMetricsPanel m_metrics = new JMetricsPanel();

    private JTextField m_maxThreads = new JTextField();
    private JTextField m_minThreads = new JTextField();

    public AgentManagerPropSheet( JMAFrame mgmtConsole )
    {
        // Passes the console and the key string "runtime.agent-manager" to the base sheet.
        super( mgmtConsole, "runtime.agent-manager"  );
    }

    public void initForm() throws Exception
    {
        // The base form is set up before this sheet adds its own adapters.
        super.initForm();
        initFTAdapters();
        m_metrics.initForm( this );

        // The integer attribute is shown as text through IntToStringConverter, and the adapter is
        // marked non-editable, so the field is display only.
        createJTextFieldAdapter( AgentManagerPlugin.ATTRIBUTE_MAXTHREADS, m_maxThreads, new IntToStringConverter() ).setEditable( false );

        createJTextFieldAdapter( AgentManagerPlugin.ATTRIBUTE_MINTHREADS, m_minThreads, new IntToStringConverter() ).setEditable( false );
    }

    public void initUI() throws Exception
    {
        super.initUI();

		m_metrics.initUI( this );

        addTabPanel( "Fault Tolerance", JPartitionPanel.wrap( createFTPanel() ) );
        addTabPanel( "Metrics", JPartitionPanel.wrap( m_metrics ) );
        addTabPanel( "Advanced", JPartitionPanel.wrap( createAdvancedPanel() ) );
    }

    private JPartitionPanel createFTPanel()
    {
        JPartitionPanel ftPanel = new JPartitionPanel(false, "p,r","Fault Tolerance Settings");
        ftPanel.addRow( getResourceLabel( AgentManagerPlugin.FAULT_TOLERANCE_ROLE ), m_ftRole );
        ftPanel.addRow( getResourceLabel( AgentManagerPlugin.FAULT_TOLERANT_STATE ), m_ftState );
        ftPanel.addRow( getResourceLabel( AgentManagerPlugin.ALLOW_FAILOVER ), m_allowFailover );
        return ftPanel;
    }

    private JPanel createAdvancedPanel()
    {
        // The thread fields are also made non-editable directly on the widgets, in addition to
        // their adapters.
        m_maxThreads.setEditable(false);
        m_minThreads.setEditable(false);

        JPartitionPanel threadsPanel = new JPartitionPanel(false, "p,r","Status Polling Thread Pool" );
        threadsPanel.addRow( getResourceLabel( AgentManagerPlugin.ATTRIBUTE_MINTHREADS ), m_minThreads );
        threadsPanel.addRow( getResourceLabel( AgentManagerPlugin.ATTRIBUTE_MAXTHREADS ), m_maxThreads );

        JPartitionPanel panel = new JPartitionPanel( true,"p,p",null,0,0,0);
        panel.add(threadsPanel);

        return panel;
    }

	private void initFTAdapters()
	{
		// FTRoleConverter turns the role attribute into its displayed text.
		createJTextFieldAdapter( AgentManagerPlugin.FAULT_TOLERANCE_ROLE, m_ftRole, new FTRoleConverter()).setEditable( false );
		// A null converter is passed here, so the state is bound without a converter.
		createJTextFieldAdapter( AgentManagerPlugin.FAULT_TOLERANT_STATE, m_ftState, null).setEditable( false );
		// The checkbox adapter is not marked non-editable, unlike the two text fields.
		createJCheckBoxAdapter( AgentManagerPlugin.ALLOW_FAILOVER, m_allowFailover, null); 
	}	
}
