/*
 * Builds the runtime property sheet for a container: a host-name row added to the base General
 * panel, plus Metrics, Logging and Advanced tabs. It then binds each widget to a named model
 * attribute. All widgets are created at field initialisation, so initUI only lays them out and
 * initForm only attaches adapters. The metrics panel follows the same two steps through its own
 * initUI(this) and initForm(this). The three log-file fields share one edit rule tied to the
 * LogToFile attribute, and the log size and both thread-count fields are made non-editable, so
 * they show values the user cannot type over.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.gui.runtime.JMetricsPanel;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;
import modelobjects.framework.model.ModelAspectId;

public class ContainerPropSheet extends ComponentPropSheet 
{   
    private static final String RES_COMPONENT = "component";
    
    public ContainerPropSheet(JMAFrame frame)
    {
        super(frame, "runtime.container");
    }

    public void initUI() throws Exception
    {
        super.initUI();
        // Runs after super.initUI() because it adds a group to getGeneralPanel().
        addHostFieldToGeneralPanel();
        m_metrics.initUI(this);
        
        addTabPanel("Metrics", JPartitionPanel.wrap(m_metrics));
        addTabPanel("Logging", JPartitionPanel.wrap(makeLoggingPanel()));
        addTabPanel("Advanced", JPartitionPanel.wrap(makePerformancePanel()));
    }
     
    public void initForm() throws Exception
    {
        super.initForm();
        m_metrics.initForm(this);
             
        // Binds the host field that addHostFieldToGeneralPanel placed on the General panel to the
        // "Hostname" attribute.
        createJTextFieldAdapter("Hostname", m_hostName, null);

        // One rule keyed on the LogToFile aspect with the value TRUE, shared by the LogFile,
        // LogFileSize and LogFileSizeThreshold adapters so that editing them depends on that
        // attribute.
        DependentFieldEditRule logFileRule = new DependentFieldEditRule(getMediator(),
                ModelAspectId.forName("LogToFile".toString()),
                new Object[] {Boolean.TRUE});
        
        createJCheckBoxAdapter("LogToConsole", m_logConsole, null);
        createJCheckBoxAdapter("LogToFile", m_logToFile, null);
        // setEditRule is applied to the adapter returned by createJTextFieldAdapter; the LogToFile
        // checkbox itself has no rule.
        createJTextFieldAdapter("LogFile", m_logFile, null).setEditRule(logFileRule);

        // Both size attributes are longs, converted to and from the field text, and they use the
        // same rule instance.
        createJTextFieldAdapter("LogFileSize", m_logSize, new LongToStringConverter()).setEditRule(logFileRule);
        createJTextFieldAdapter("LogFileSizeThreshold", m_logThreshold, new LongToStringConverter()).setEditRule(logFileRule);

        // Thread counts are ints; these fields were made non-editable in makePerformancePanel.
        createJTextFieldAdapter("MaxThreads", m_maxThreads, new IntToStringConverter());
        createJTextFieldAdapter("MinThreads", m_minThreads, new IntToStringConverter());
        createJCheckBoxAdapter("CommandLine", m_cmdLine, null);
    }
    
   
    private void addHostFieldToGeneralPanel()
    {
        JPartitionPanel hostGroup = new JPartitionPanel("Container");
        hostGroup.addRow(getResourceLabel("Hostname"), m_hostName);     
        getGeneralPanel().add(hostGroup);
    }
    
    private JPanel makeLoggingPanel()
    {
        JPartitionPanel container = new JPartitionPanel(true, "p,p", null); // horizontal spacing
        
        container.add(makeLoggingConsolePanel());
        container.add(makeLoggingFilePanel());
                               
        return container;
    }

    private JPanel makeLoggingFilePanel()
    {
        JPartitionPanel container = new JPartitionPanel("Log to File");
        // The unit text is looked up once and reused for both byte-size rows.
        String bytes = getResourceUnit("bytes");
        
        
        // The user cannot type in the current log size and only sees what its adapter loads; the
        // threshold row stays editable, subject to the LogToFile rule.
        m_logSize.setEditable(false);
        container.addRow(getResourceLabel("LogToFile"), m_logToFile);           
        container.addRow(getResourceLabel("LogFile"), m_logFile);
        container.addRow(getResourceLabel("LogFileSize"), m_logSize, bytes);            
        container.addRow(getResourceLabel("LogFileSizeThreshold"), m_logThreshold, bytes);
        
        return container;
    }

    private JPanel makeLoggingConsolePanel()
    {
        JPartitionPanel container = new JPartitionPanel("Log to Console");
        container.addRow(getResourceLabel("LogToConsole"), m_logConsole);
        return container;
    }
    
    private JPanel makePerformancePanel()
    {
        // The pool limits are displayed but cannot be typed over on this tab.
        m_maxThreads.setEditable(false);
        m_minThreads.setEditable(false);
        
        // A vertical group with "p,r" columns listing min before max, the reverse of the order
        // their adapters are created in initForm.
        JPartitionPanel container = new JPartitionPanel(false, "p,r", "Management Thread Pool");
        container.addRow(getResourceLabel("MinThreads"), m_minThreads);
        container.addRow(getResourceLabel("MaxThreads"), m_maxThreads);        

        // An untitled group, so the command-line checkbox sits without a heading.
        JPartitionPanel commandPanel = new JPartitionPanel("");
        commandPanel.addRow(getResourceLabel("CommandLine"), m_cmdLine);
        
        
        // Places the thread-pool group and the command-line group side by side.
        JPartitionPanel parent = new JPartitionPanel(true, "p,p", null); // horizontal spacing      
        parent.add(container);
        parent.add(commandPanel);

        return parent;
    }
       
    private JCheckBox      m_logConsole = new JCheckBox();
    private JCheckBox      m_logToFile = new JCheckBox();
    private JTextField     m_logFile = new JTextField();
    private JTextField     m_logSize = new JTextField();
    private JTextField     m_logThreshold = new JTextField();
    private JTextField     m_maxThreads = new JTextField();
    private JTextField     m_minThreads = new JTextField();
    private JCheckBox      m_cmdLine = new JCheckBox();
    private JTextField     m_hostName = new JTextField();
    /**
     * Created here, then set up by this sheet's initUI and initForm through its own initUI(this)
     * and initForm(this).
     */
    private JMetricsPanel  m_metrics = new JMetricsPanel();
    
}
