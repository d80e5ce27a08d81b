/*
 * Builds the agent manager settings dialog with five tabs: name, fault tolerance role and
 * detection interval, metrics, class resources, and status polling thread pool bounds. initUI must
 * run before initForm, because the role combo box is created only in makeFTPanel and initForm then
 * sets its items and binds it. The metrics and classes panels get their own initUI and initForm
 * calls with this dialog. A dependent edit rule makes the detection interval editable only while
 * the role is PRIMARY or BACKUP.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.config.JClassesPanel;
import com.bradetec.ma.gui.config.JMetricsPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Properties dialog for agent manager settings.
 * 
 */
public class AgentManagerPropSheet extends JConfigTabbedDialog 
{
    private JTextField   m_name = new JTextField();
    /**
     * Stays null until makeFTPanel creates it, so initForm would fail if called before initUI.
     */
    private JComboBox    m_ftRole = null;
    private JTextField   m_ftDetectInterval = new JTextField();
    private JTextField   m_minThreadPoll = new JTextField();
    private JTextField   m_maxThreadPoll = new JTextField();
    private JMetricsPanel   m_metrics= new JMetricsPanel();
    private JClassesPanel   m_classes = new JClassesPanel(null);

    public AgentManagerPropSheet(JMAFrame parent, IAttributeDescription metaDataAttr)
    {
        super(parent, "agent-manager", metaDataAttr);
    }


    /**
     * Initialize the UI for the agent manager dialog.
     */
    public void initUI() throws Exception
    {
        // Both sub-panels are initialized with this dialog before being placed on their tabs.
        m_metrics.initUI( this );
        m_classes.initUI( this );

        JPanel pnl;
        pnl = makeGeneralPanel();
        addTabPanel("General", JPartitionPanel.wrap(pnl));
        
        pnl = makeFTPanel();
        addTabPanel("Fault Tolerance", JPartitionPanel.wrap(pnl));
        
        addTabPanel("Metrics", JPartitionPanel.wrap(m_metrics));
        
        // The classes panel is added as is, while every other tab is wrapped.
        addTabPanel("Resources", m_classes);

        pnl = makeAdvancedPanel();
        addTabPanel("Advanced", JPartitionPanel.wrap(pnl));
    }


	public void initForm() throws Exception
    {
    	m_metrics.initForm( this );          
    	m_classes.initForm( this );
    	
     	createJTextFieldAdapter(ConfigBeanModel.NAME, m_name, null);
        // The items come from the role attribute's string enumeration and are set before the
        // adapter is created, so the adapter binds to a populated list.
        m_ftRole.setModel( new DefaultComboBoxModel( getStringEnumeration(AgentManagerPlugin.FAULT_TOLERANCE_ROLE)) );
 
        createJComboBoxAdapter(AgentManagerPlugin.FAULT_TOLERANCE_ROLE, m_ftRole, new FTRoleValueConverter());

        // Fault detection interval only enabled if role is PRIMARY or BACKUP.
        DependentFieldEditRule rule = new DependentFieldEditRule( 
        								getMediator(), 
        								ModelAspectId.forName( AgentManagerPlugin.FAULT_TOLERANCE_ROLE.toString() ),
        								new String[] { "PRIMARY", "BACKUP" } );
        
        // The rule watches the role aspect through the mediator and enables this field only for
        // the listed role values.
        createJTextFieldAdapter(AgentManagerPlugin.FAULT_DETECTION_INTERVAL, m_ftDetectInterval, new IntToStringConverter()).
        	setEditRule(rule);
        
        // Minimum and maximum poll thread counts are converted as integers; no ordering between
        // them is enforced here.
        createJTextFieldAdapter(AgentManagerPlugin.MIN_POLL_THREADS, m_minThreadPoll, new IntToStringConverter());
        createJTextFieldAdapter(AgentManagerPlugin.MAX_POLL_THREADS, m_maxThreadPoll, new IntToStringConverter());

    }
    
    
    /**
     * @return Panel
     */
	private JPanel makeGeneralPanel()
    {
        JPartitionPanel part = new JPartitionPanel("Agent Manager Information");
     
        part.addRow( getResourceString(
                        new Object[] {
                            ConfigBeanModel.NAME,
                            "label"
                        }),
                        m_name);
        
        return part;
    }

    /**
     * @return Panel
     */
    private JPanel makeFTPanel()
	{
		JPartitionPanel part = new JPartitionPanel("Fault Tolerance Settings");
		String seconds = getResourceUnit("seconds");

		//
		// Set up FT UI
		//
		m_ftRole = new JComboBox();
		
		// The role row has no unit, and the interval row below shows a seconds unit.
		part.addRow(getResourceLabel(AgentManagerPlugin.FAULT_TOLERANCE_ROLE),
				m_ftRole);
		part.addRow(getResourceLabel(AgentManagerPlugin.FAULT_DETECTION_INTERVAL),
				m_ftDetectInterval, seconds);

		return part;
	}

    
    /**
     * @return Panel which will be contained in dialog.
     */
    private JPanel makeAdvancedPanel()
    {
		JPartitionPanel part = new JPartitionPanel("Status Polling Thread Pool");
        part.addRow(getResourceLabel(AgentManagerPlugin.MIN_POLL_THREADS), m_minThreadPoll );
        part.addRow(getResourceLabel(AgentManagerPlugin.MAX_POLL_THREADS), m_maxThreadPoll );
		
        return part;
    
    }

}
