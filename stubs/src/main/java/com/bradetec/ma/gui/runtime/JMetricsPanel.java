// Stand-in for com.bradetec.ma.gui.runtime.JMetricsPanel of the management console: the Metrics
// page of runtime property sheets.
package com.bradetec.ma.gui.runtime;

import com.bradetec.ma.gui.runtime.propsheets.JRuntimeDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;

/**
 * The MetricsRefreshInterval and MetricsCollectionInterval attributes and RepeatMetricAlerts.
 */
public class JMetricsPanel extends JPanel
{
    private JTextField m_refresh = new JTextField();
    private JTextField m_collection = new JTextField();
    private JCheckBox m_repeatAlerts = new JCheckBox();

    public JMetricsPanel()
    {
        super(new BorderLayout());
    }

    public void initUI(JRuntimeDialog owner)
    {
        JPartitionPanel part = new JPartitionPanel("Metrics");
        part.addRow(owner.getResourceLabel("MetricsRefreshInterval"), m_refresh, owner.getResourceUnit("seconds"));
        part.addRow(owner.getResourceLabel("MetricsCollectionInterval"), m_collection, owner.getResourceUnit("minutes"));
        part.addRow(owner.getResourceLabel("RepeatMetricAlerts"), m_repeatAlerts);
        add(part, BorderLayout.NORTH);
    }

    public void initForm(JRuntimeDialog owner)
    {
        owner.createJTextFieldAdapter("MetricsRefreshInterval", m_refresh, new IntToStringConverter());
        owner.createJTextFieldAdapter("MetricsCollectionInterval", m_collection, new IntToStringConverter());
        owner.createJCheckBoxAdapter("RepeatMetricAlerts", m_repeatAlerts, null);
    }
}
