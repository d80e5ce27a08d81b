package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.ConfigBeanTableCellRenderer;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;

import javax.swing.table.TableColumn;

/**
 * <code>CollectionComponentContentPane</code> displays the components
 * of a component collection in a table.
 */
public class CollectionComponentContentPane extends CollectionContentPane
{
	/**
	 * The constructor.
	 * 
	 * @param plugin
	 *            the plugin whose data is presented by this pane.
	 */
	public CollectionComponentContentPane(IPlugin plugin)
	{
		super(plugin);
	}

	/**
	 * Gets the model.
	 * 
	 * @param plugin
	 *            the plugin whose data is presented by this pane.
	 */
	 
	public ConfigBeanModel getRowModel(IPlugin plugin)
	{
		// Builds a row model over the COMPONENTS map, with one row per component entry. On failure
		// it shows a message and returns null.
		ConfigBeanModel model = (ConfigBeanModel) ((IConfigPlugin) plugin).getModel();

		try
		{
			IAttributeMap components = (IAttributeMap) model.getData().getAttribute(CollectionPlugin.COMPONENTS);
			IAttributeDescription desc = model.getType().getAttributeDescription(CollectionPlugin.COMPONENTS_COMPONENT);
			String path = CollectionPlugin.COMPONENTS.getLastComponent();

			return new ConfigBeanModel(components, desc, path);
		}
		catch (Exception e)
		{
			MgmtConsole.displayMessage(4, "Could not get table model.", e, false);
			return null;
		}
	}

	/**
	 * Gets the columns, including renderers, etc.
	 * 
	 * @return TableColumns TableColumns for the table.
	 */
	 
	public TableColumn[] getColumns()
	{
		// The Name and Container columns are split out of the runtime ID of each row, not read
		// from the referenced bean.
		TableColumn[] columns = {
			new ConfigBeanTableColumn(0, CollectionPlugin.CONFIG_REF, "Component", 50),
			new LocalTableColumn(this, 1, "Name", LocalTableColumn.COLUMN_NAME, 25),
			new LocalTableColumn(this, 2, "Container", LocalTableColumn.COLUMN_CONTAINER, 25)
		};

		columns[0].setCellRenderer(new ConfigBeanTableCellRenderer(getPlugin()));

		return columns;
	}

	/**
	 * Column showing the component or container name taken from a
	 * component's runtime ID.
	 */ 
	static class LocalTableColumn extends ObjectColumn
	{
		public static final int COLUMN_NAME = 0;
		public static final int COLUMN_CONTAINER = 1;

		private int m_columnID;

		public LocalTableColumn(CollectionComponentContentPane componentPane, int modelIndex, String headerValue, int columnID,
						int width)
		{
			super(modelIndex, headerValue, width);
			m_columnID = columnID;
		}

		public Object getColumnValue(Object obj)
		{
			// An empty string is shown for null or non-model rows, and for an unknown columnID.
			String retValue = new String("");
			if (obj != null && obj instanceof ConfigBeanModel)
			{
				ConfigBeanModel row = (ConfigBeanModel) obj;

				String runtimeID = (String) row.getData().getAttribute(CollectionPlugin.COMPONENT_RUNTIME_ID);
				// The runtime ID is parsed as a canonical name, for example
				// "container:ID=component".
				CanonicalName runtimeName = new CanonicalName(runtimeID);

				switch (m_columnID)
				{
					case COLUMN_NAME:
						retValue = runtimeName.getComponentName();
						break;

					case COLUMN_CONTAINER:
						retValue = runtimeName.getContainerName();
						break;
				}
			}
			return retValue;
		}
	}
}
