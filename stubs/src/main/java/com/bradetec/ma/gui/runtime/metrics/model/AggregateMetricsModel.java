// Stand-in for com.bradetec.ma.gui.runtime.metrics.model.AggregateMetricsModel of the management
// console: the metrics a collections monitor aggregates for a collection.
package com.bradetec.ma.gui.runtime.metrics.model;

import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;

import javax.management.ObjectName;
import javax.swing.table.AbstractTableModel;

/**
 * A table of the monitored metrics: name and description.
 */
public class AggregateMetricsModel extends AbstractTableModel
{
    private IRemoteMBeanServer m_server;
    private ObjectName m_monitor;
    private IMetricInfo[] m_metrics;
    private String m_collection;

    public AggregateMetricsModel(IRemoteMBeanServer server, ObjectName monitor, IMetricInfo[] metrics, String collection)
    {
        m_server = server;
        m_monitor = monitor;
        m_collection = collection;
        update(metrics);
    }

    public void update(IMetricInfo[] metrics)
    {
        m_metrics = (metrics == null) ? new IMetricInfo[0] : metrics;
        fireTableDataChanged();
    }

    public int getRowCount()
    {
        return m_metrics.length;
    }

    public int getColumnCount()
    {
        return 2;
    }

    public String getColumnName(int column)
    {
        return (column == 0) ? "Metric" : "Description";
    }

    public Object getValueAt(int row, int column)
    {
        IMetricInfo info = m_metrics[row];
        return (column == 0) ? String.valueOf(info.getMetricIdentity()) : info.getDescription();
    }
}
