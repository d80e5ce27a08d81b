/*
 * Adds agent manager behaviour to the runtime component plugin: a property sheet with Fault
 * Tolerance, Metrics and Advanced tabs, and a menu action that suspends the active fault-tolerant
 * role. The nested panels and the action hold the owning plugin so they can query its runtime
 * model through isActive and isFaultTolerant. The property sheet runs the base class setup first
 * and then forwards initForm and initUI to each panel. getPluginMenuItems puts the suspend item
 * into an existing operations menu when one exists, and otherwise appends it to the returned
 * items.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.ComponentPlugin;
import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.gui.runtime.JMetricsPanel;
import com.bradetec.ma.gui.runtime.RuntimeAction;
import com.bradetec.ma.gui.runtime.propsheets.JRuntimeDialog;
import com.bradetec.ma.gui.runtime.propsheets.RuntimeBean;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IRuntimePlugin;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;

/**
 *   Plugin class
 */
public class AgentManagerPlugin 
    extends ComponentPlugin
{
    /**
     * These names serve both as resource keys for the row labels and as the model attribute names
     * the form adapters bind to.
     */
    public static final String  FAULT_TOLERANCE_ROLE = "FaultToleranceRole";
    public static final String  FAULT_TOLERANT_STATE = "FaultTolerantStateString";
    public static final String ALLOW_FAILOVER = "AllowFailover";
    
    public static final String ATTRIBUTE_MINTHREADS = "MinPollingThreads";	
    public static final String ATTRIBUTE_MAXTHREADS = "MaxPollingThreads";

    /**
     *  Constructor
     */
    public AgentManagerPlugin( IPluginContext context, String instanceName, Map attributes )
    {
        super( context, instanceName, attributes );
    }
    
    /**
     *  return our property sheet
     */
    public JPropSheetDialog getPropSheetDialog()
    {
        return new AgentManagerPropSheet( this, MgmtConsole.getMgmtConsole() );
    }
    
    /**
     * True only when the component is available and its FaultTolerantState attribute equals 2; an
     * IllegalArgumentException from the attribute lookup counts as not active.
     */
    private boolean isActive() {

    	boolean active = false;

    	if (isComponentAvailable()) {
    		
	    	try {
	    		
	    		RuntimeBean at = (RuntimeBean) getModel();
	    		// The cast expects the model to hold this attribute as a Short.
	    		Short value = (Short) at.getAttribute("FaultTolerantState");
	
	    		// 2 denotes the active fault tolerant state
	    		if (value.shortValue() == 2) {
	    			
	    			active = true;
	    		}
	    	}
	    	catch (IllegalArgumentException e) {
	    		
	    		active = false;
	    	}
    	}

    	return active;
    }
    
    /**
     * True when the component is available and its role attribute is a non-empty string; an empty
     * role or an IllegalArgumentException from the lookup gives false. The result decides whether
     * the Allow Failover checkbox can be edited.
     */
    private boolean isFaultTolerant() {
    	
    	boolean ft=false;
    
    	// Without braces this if guards the whole try statement, so an unavailable component skips
    	// the lookup and returns false.
    	if (isComponentAvailable())
	    	try {
	    		
	    		RuntimeBean at = (RuntimeBean) getModel();
	    		String value = (String) at.getAttribute(AgentManagerPlugin.FAULT_TOLERANCE_ROLE);
	
	    		if (value != null && value.length() > 0)
	    			
	    			ft = true;
	    	}
	    	catch (IllegalArgumentException e) {
	    		
	    		ft = false;
	    	}
    	
    	return ft;
    }

    /**
     *  static class for implementing the context menu
     */
    static class SuspendActiveRoleAction extends RuntimeAction
    {
    	/**
    	 * Owning plugin, asked on every isEnabled call so the menu item follows the current
    	 * fault-tolerant state.
    	 */
    	private final AgentManagerPlugin agentManagerPlugin;

        public SuspendActiveRoleAction( 
        						AgentManagerPlugin parent,
        						IRuntimePlugin plugin, String resourceKey, String opName )
        {
            super( plugin, resourceKey, opName );
        	this.agentManagerPlugin = parent;
        }

        /**
         * Enabled only while the agent manager reports the active fault-tolerant state value 2.
         */
        public boolean isEnabled() {

        	boolean enabled = false; 
        
        	enabled = agentManagerPlugin.isActive();
        	
        	return enabled;

        }
        
        /**
         * Shows the suspend dialog, reads its close command once setVisible returns, and on
         * command 0 invokes suspendActiveRole with the dialog's time as its single Integer
         * argument.
         */
        public void actionPerformed(ActionEvent e) {
        
        	JSuspendActiveRoleDialog d = 
            	new JSuspendActiveRoleDialog(MgmtConsole.getMgmtConsole(), "runtime.container.suspendActiveRole", false);

        	d.setResizable(false);
            d.setVisible(true);
        
            // only invoke when the dialog was closed with close command 0
            if (d != null && d.getCloseCommand() == 0)
                invokeAction( new Object[]{d.getTime()}, new String[]{Integer.class.getName()});        
        }
    }

	/**
     *  Properties
     */
    static class AgentManagerPropSheet extends ComponentPropSheet
    {
        private JFaultTolerancePanel    m_ft;
        private JMetricsPanel           m_metrics;
        private JAdvancedPanel m_advanced;
        private final AgentManagerPlugin agentManagerPlugin;

        public AgentManagerPropSheet( 
        				AgentManagerPlugin parent, 
        				JMAFrame frame)
        {
            super( frame, "runtime.agent-manager"  );
            agentManagerPlugin = parent;
            m_ft = new JFaultTolerancePanel(parent);
            m_metrics = new JMetricsPanel();
            m_advanced = new JAdvancedPanel(parent);
        }

        /**
         *  initialize UI controls
         */
        public void initForm() throws Exception
        {
            // Base form setup runs first; each panel then binds its controls to runtime
            // attributes.
            super.initForm();

            m_ft.initForm( this );
            m_metrics.initForm( this );
            m_advanced.initForm( this );
        }

        /**
         *  initialize UI creation
         */
        public void initUI() throws Exception
        {
            // Panels add their rows before being wrapped as tabs, which follow any tabs the base
            // class added in the order Fault Tolerance, Metrics, Advanced.
            super.initUI();

            m_ft.initUI( this );
            m_metrics.initUI( this );
            m_advanced.initUI( this );

            addTabPanel( "Fault Tolerance", JPartitionPanel.wrap( m_ft ) );
            addTabPanel( "Metrics", JPartitionPanel.wrap( m_metrics ) );
            addTabPanel( "Advanced", JPartitionPanel.wrap( m_advanced ) );
        }
    }
    
    /**
     *  Fault Tolerant Controls
     */
    static class JFaultTolerancePanel extends JPartitionPanel
    {
        private JTextField     m_ftRole;
        private JTextField     m_ftState;
        private JCheckBox      m_allowFailover;
        private final AgentManagerPlugin agentManagerPlugin;

        public JFaultTolerancePanel(AgentManagerPlugin parent)
        {
            super( false, "p,r", "Fault Tolerance Settings" );
            agentManagerPlugin = parent;
            m_ftRole             = new JTextField();
            m_ftState			   = new JTextField();
            m_allowFailover	   = new JCheckBox();
        }

        public void initUI( JRuntimeDialog d )
        {
            addRow( d.getResourceLabel(AgentManagerPlugin.FAULT_TOLERANCE_ROLE), m_ftRole );
            addRow( d.getResourceLabel(AgentManagerPlugin.FAULT_TOLERANT_STATE), m_ftState );
            addRow( d.getResourceLabel(AgentManagerPlugin.ALLOW_FAILOVER), m_allowFailover );
        }

        /**
         * Role and state fields are read-only, and the role text passes through FTRoleConverter.
         * The failover checkbox's edit rule is chosen once, when initForm runs: ALWAYS if the
         * component is fault tolerant at that moment, NEVER otherwise.
         */
        public void initForm( JRuntimeDialog d )
        {
            d.createJTextFieldAdapter( AgentManagerPlugin.FAULT_TOLERANCE_ROLE, m_ftRole,
            		new FTRoleConverter()  ).setEditable( false );
            d.createJTextFieldAdapter( AgentManagerPlugin.FAULT_TOLERANT_STATE, m_ftState, null ).setEditable( false );
            
            
            d.createJCheckBoxAdapter( AgentManagerPlugin.ALLOW_FAILOVER, m_allowFailover, null )
		      .setEditRule(agentManagerPlugin.isFaultTolerant() ? EditRule.ALWAYS : EditRule.NEVER);
        }
    }
    
    static class JAdvancedPanel extends JPartitionPanel
    {
        private JTextField     m_maxThreads;
        private JTextField     m_minThreads;
        private final AgentManagerPlugin agentManagerPlugin;

        public JAdvancedPanel(AgentManagerPlugin parent)
        {
            super( false, "p,r", "Status Polling Thread Pool" );
            agentManagerPlugin = parent;
            m_maxThreads = new JTextField();
            m_minThreads = new JTextField();
        }

        /**
         * Rows are added minimum first, then maximum, even though the fields are declared the
         * other way round.
         */
        public void initUI( JRuntimeDialog d )
        {
        	m_maxThreads.setEditable(false);
        	m_minThreads.setEditable(false);
        	
            addRow( d.getResourceLabel(AgentManagerPlugin.ATTRIBUTE_MINTHREADS), m_minThreads );
            addRow( d.getResourceLabel
            		(AgentManagerPlugin.ATTRIBUTE_MAXTHREADS), m_maxThreads );
        }

        /**
         * Both thread counts are integer attributes shown through IntToStringConverter and kept
         * read-only, matching the non-editable fields set in initUI.
         */
        public void initForm( JRuntimeDialog d )
        {
        	d.createJTextFieldAdapter( 
        			AgentManagerPlugin.ATTRIBUTE_MAXTHREADS,
        			m_maxThreads,
        			new IntToStringConverter()).setEditable(false);

        	d.createJTextFieldAdapter( 
        			AgentManagerPlugin.ATTRIBUTE_MINTHREADS,
        			m_minThreads,
        			new IntToStringConverter()).setEditable(false);
        }
    }

    /**
     *  plugin available actions
     */
    public JComponent[] getPluginMenuItems()
    {
        // Base class items may be null, which both the loop and the fallback below handle.
        JComponent[] items = super.getPluginMenuItems();
        
        JBasicMenuItem item = new JBasicMenuItem( 
        		new SuspendActiveRoleAction( this, this, "runtime.agend_manager.suspendActiveRole", "suspendActiveRole" ) );

        boolean combined = false;
        if( items != null )
        {
        	for (int i = 0; i < items.length; i++) {
				
        		// Only a JMenu whose action command is operations receives the item, and the loop
        		// stops at the first match so the item is added once.
        		if (items[i] instanceof JMenu 
        				&& ((JMenu)items[i]).getActionCommand().equals("operations")) {
	                ((JMenu)items[i]).add( item );
	                combined = true;
	                break;
        		}
        	}
        }

        // combine menus, if not combined already
        if( !combined )
        {
        	// With no base items the result is just the suspend item; otherwise Helper.combineMenu
        	// appends it to the existing array.
        	if( items == null )
	            items = new JComponent[] { item };
	        else
	            items = Helper.combineMenu( items, new JComponent[] { item }, false );
        }

        return items;
    }
    
}
