// Stand-in for com.bradetec.ma.gui.table.YesNoTableCellRenderer of the management console: shows
// a Boolean cell as Yes or No.
package com.bradetec.ma.gui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class YesNoTableCellRenderer extends DefaultTableCellRenderer
{
    private static YesNoTableCellRenderer s_instance;

    public static synchronized YesNoTableCellRenderer getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new YesNoTableCellRenderer();
        }
        return s_instance;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
        Object text = value;
        if (value instanceof Boolean)
        {
            text = ((Boolean)value).booleanValue() ? "Yes" : "No";
        }
        return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
    }
}
