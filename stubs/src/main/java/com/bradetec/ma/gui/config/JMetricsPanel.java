// Stand-in for com.bradetec.ma.gui.config.JMetricsPanel of the management console: the "Metrics"
// page of configuration property sheets.
package com.bradetec.ma.gui.config;

import com.bradetec.ma.gui.config.propsheets.IConfigPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigPath;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;

/**
 * METRICS.REFRESH_INTERVAL (seconds) and METRICS.COLLECTION_INTERVAL (minutes) of the
 * configuration; a field whose attribute the config type lacks stays disabled.
 */
public class JMetricsPanel extends JPanel implements IConfigPanel
{
    public static final IConfigPath METRICS = ConfigFactory.createConfigPath("METRICS");
    public static final IConfigPath REFRESH_INTERVAL = ConfigFactory.createConfigPath(METRICS).append("REFRESH_INTERVAL");
    public static final IConfigPath COLLECTION_INTERVAL = ConfigFactory.createConfigPath(METRICS).append("COLLECTION_INTERVAL");

    private JTextField m_refresh = new JTextField();
    private JTextField m_collection = new JTextField();

    public JMetricsPanel()
    {
        super(new BorderLayout());
    }

    public String getTitle()
    {
        return "Metrics";
    }

    public JPanel getPanelComponent()
    {
        return this;
    }

    public void initUI(JConfigDialog owner) throws Exception
    {
        JPartitionPanel part = new JPartitionPanel("Metrics");
        part.addRow(owner.getResourceLabel(REFRESH_INTERVAL), m_refresh, owner.getResourceUnit("seconds"));
        part.addRow(owner.getResourceLabel(COLLECTION_INTERVAL), m_collection, owner.getResourceUnit("minutes"));
        add(part, BorderLayout.NORTH);
    }

    public void initForm(JConfigDialog owner) throws Exception
    {
        bind(owner, REFRESH_INTERVAL, m_refresh);
        bind(owner, COLLECTION_INTERVAL, m_collection);
    }

    private void bind(JConfigDialog owner, IConfigPath path, JTextField field)
    {
        if (owner.getModelMetaData() != null && owner.getModelMetaData().getAttributeDescription(path) != null)
        {
            owner.createJTextFieldAdapter(path, field, new IntToStringConverter());
        }
        else
        {
            field.setEnabled(false);
        }
    }

    public void cleanup() throws Exception
    {
    }
}
