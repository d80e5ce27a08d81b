/*
 * A collection plugin whose content pane is a CollectionComponentContentPane, which lists the
 * entries of the COMPONENTS map. It also defines resource keys under "collection.monitoredset."
 * and config paths for forwarded notifications, notification monitors, metrics and their intervals
 * and thresholds. The package-private constructor lets
 * CollectionComponentPluginFactory.newInstance create instances.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigPath;

import java.util.Map;

/**
 * An <code>IPlugin</code> for a component collection.
 */
public class CollectionComponentPlugin extends CollectionPlugin
{
	protected static final String RES_BASE = "collection.monitoredset.";
	protected static final String RES_NAME = RES_BASE + "name";
	protected static final String RES_HIGH_TRESHOLD = RES_BASE + "hightreshold";
	protected static final String RES_LOW_TRESHOLD = RES_BASE + "lowtreshold";
	protected static final String RES_INTERVAL = RES_BASE + "interval";

	public static final IConfigPath FORWARD_NOTIFICATIONS = ConfigFactory.createConfigPath("FORWARD_NOTIFICATIONS");
	public static final IConfigPath NOTIFICATION_MONITORS = ConfigFactory.createConfigPath("NOTIFICATION_MONITORS");
	public static final IConfigPath MONITOR_METRICS = ConfigFactory.createConfigPath("MONITOR_METRICS");
	public static final IConfigPath METRICS_REFRESH_INTERVAL_SECONDS = 
		ConfigFactory.createConfigPath("METRICS_REFRESH_INTERVAL_SECONDS");
	/**
	 * The item paths extend a list path with a "listItem" component to address that list's
	 * elements; MONITOR_SET instead extends NOTIFICATION_MONITORS with "monitor".
	 */
	public static final IConfigPath FORWARD_NOTIFICATIONS_ITEM = 
		ConfigFactory.createConfigPath(FORWARD_NOTIFICATIONS).append("listItem");
	public static final IConfigPath MONITOR_METRICS_ITEM = 
		ConfigFactory.createConfigPath(MONITOR_METRICS).append("listItem");
	public static final IConfigPath MONITOR_SET = 
		ConfigFactory.createConfigPath(NOTIFICATION_MONITORS).append("monitor");
	public static final IConfigPath HIGH_THRESHOLD = ConfigFactory.createConfigPath("HIGH_THRESHOLD");
	public static final IConfigPath LOW_THRESHOLD = ConfigFactory.createConfigPath("LOW_THRESHOLD");
	public static final IConfigPath INTERVAL_SECONDS = ConfigFactory.createConfigPath("INTERVAL_SECONDS");
			
	public static final IConfigPath MONITOR_NOTIFICATIONS = ConfigFactory.createConfigPath("MONITOR_NOTIFICATIONS");
	public static final IConfigPath MONITOR_NOTIFICATIONS_ITEM = 
		ConfigFactory.createConfigPath(MONITOR_NOTIFICATIONS).append("listItem");

	CollectionComponentPlugin(IPluginContext context, String name, Map attributes)
	{
		super(context, name, attributes);
	}

	/**
	 * @see IPlugin#createPluginContentPane()
	 */
	 
	public IContentPane createPluginContentPane()
	{
		// Each call builds a new pane bound to this plugin.
		return new CollectionComponentContentPane(this);
	}
}
