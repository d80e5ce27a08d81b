/*
 * A collection plugin whose content pane is a CollectionContainerContentPane; its package-private
 * constructor is called from CollectionContainerPluginFactory.newInstance.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * An <code>IPlugin</code> for a container collection.
 */
public class CollectionContainerPlugin extends CollectionPlugin
{
	CollectionContainerPlugin(IPluginContext context, String name, Map attributes)
	{
		super(context, name, attributes);
	}

	/**
	 * @see IPlugin#createPluginContentPane()
	 */
	 
	public IContentPane createPluginContentPane()
	{
		return new CollectionContainerContentPane(this);
	}
}
