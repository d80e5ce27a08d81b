package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.table.ConfigBeanTableCellRenderer;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;

import javax.swing.table.TableColumn;

/**
 * <code>CollectionContainerContentPane</code> displays the containers
 * of a container collection in a table.
 */
public class CollectionContainerContentPane extends CollectionContentPane
{
	/**
	 * The constructor.
	 * 
	 * @param plugin
	 *            the plugin whose data is presented by this pane.
	 */
	public CollectionContainerContentPane(IPlugin plugin)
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
		// Builds a row model over the CONTAINERS map. On failure it shows a message and returns
		// null.
		ConfigBeanModel model = (ConfigBeanModel) ((IConfigPlugin) plugin).getModel();

		try
		{
			IAttributeMap containers = (IAttributeMap) model.getData().getAttribute(CollectionPlugin.CONTAINERS);
			IAttributeDescription desc = model.getType().getAttributeDescription(CollectionPlugin.CONTAINERS_CONTAINER);
			String path = CollectionPlugin.CONTAINERS.getLastComponent();

			return new ConfigBeanModel(containers, desc, path);
		}
		catch (Exception e)
		{
			MgmtConsole.displayMessage(4, "Could not get table model.", e, false);
			return null;
		}
	}

	/**
	 * @see IContentPane#getColumns()
	 * 
	 * @return TableColumns TableColumns for the table.
	 */
	public TableColumn[] getColumns()
	{
		// A single column shows each container reference.
		TableColumn[] columns = {
			new ConfigBeanTableColumn(0, CollectionPlugin.CONFIG_REF, "Container", 100)
		};

		columns[0].setCellRenderer(new ConfigBeanTableCellRenderer(getPlugin()));
		return columns;
	}

}
