/*
 * Adds a Monitor tab to the collections-monitor runtime property sheet, holding an hours field and
 * two disabled checkboxes, and binds each widget to a CollectionsMonitorPlugin attribute. initUI
 * builds the widgets through createMonitorPanel, and initForm binds them through
 * initMonitorAdapters. initUI must therefore run first: until then the three widget fields are
 * null and the adapters would be handed null components.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;

public class CollectionsMonitorPropertySheet extends ComponentPropSheet
{
    public CollectionsMonitorPropertySheet(JMAFrame frame)
    {
        super(frame, "runtime.collections-monitor");
    }
                      
    public void initUI() throws Exception
    {
        super.initUI();
        
        addTabPanel("Monitor", JPartitionPanel.wrap(createMonitorPanel()));
    }

    public void initForm() throws Exception
    {
        super.initForm();
        initMonitorAdapters();
    }
        
    private JPartitionPanel createMonitorPanel()
    {
        // A non-horizontal partition panel with column spec "p,r" and no title; each addRow below
        // appends one labelled row.
        JPartitionPanel panel = new JPartitionPanel(false, "p,r", "");

        // A literal unit text passed as the third addRow argument, unlike the row labels, which
        // are looked up through ResourceManager.
        String hoursFormat = "hours";
        m_durationInterval = new JTextField();        
        panel.addRow(ResourceManager.getString(this.getClass(), "CollectionsMonitorPropertySheet.HistoryDurationHours"), m_durationInterval, hoursFormat); 

        m_saveNotifications = new JCheckBox();
        // Disabled so the user cannot toggle it; it shows the attribute value loaded by the
        // adapter made in initMonitorAdapters.
        m_saveNotifications.setEnabled(false);
        panel.addRow(ResourceManager.getString(this.getClass(), "CollectionsMonitorPropertySheet.SaveMonitoredNotifications"), m_saveNotifications);                       
        
        m_saveThNotifications = new JCheckBox();
        m_saveThNotifications.setEnabled(false);
        panel.addRow(ResourceManager.getString(this.getClass(), "CollectionsMonitorPropertySheet.SaveThresholdNotifications"), m_saveThNotifications);                       
        
        return panel;
    }    
    
    private void initMonitorAdapters()
    {
        // The converter maps the integer hours attribute to and from the field's text; the
        // checkboxes get no converter.
        createJTextFieldAdapter(CollectionsMonitorPlugin.ATTRIBUTE_HISTORY_DURATION_HOURS, m_durationInterval, new IntToStringConverter());                       
        createJCheckBoxAdapter(CollectionsMonitorPlugin.ATTRIBUTE_SAVE_MONITORED_NOTIFICATIONS, m_saveNotifications, null);                       
        createJCheckBoxAdapter(CollectionsMonitorPlugin.ATTRIBUTE_SAVE_THRESHOLD_NOTIFICATIONS, m_saveThNotifications, null);                       
    }
    
    protected JTextField     m_durationInterval;
    protected JCheckBox      m_saveNotifications;
    protected JCheckBox      m_saveThNotifications;
}
