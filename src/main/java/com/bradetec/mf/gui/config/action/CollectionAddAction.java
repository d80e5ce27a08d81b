/*
 * Adds containers or components to a collection, choosing which by whether the plugin is a
 * CollectionContainerPlugin. actionPerformed starts a new thread that shows
 * CollectionAddPropSheet. If it closes with command 0, each returned name not already present in
 * the bean's CONTAINERS or COMPONENTS map becomes an "entry" map holding the runtime id and a
 * CONFIG_REF to its bean. The bean is then stored through the config server and the plugin
 * refreshed, with any failure reported at level 4 and the wait cursor always released.
 */
package com.bradetec.mf.gui.config.action;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JWaitCursor;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.mf.gui.config.CollectionAddPropSheet;
import com.bradetec.mf.gui.config.CollectionContainerPlugin;
import com.bradetec.mf.gui.config.CollectionPlugin;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Action;

public class CollectionAddAction extends BasicPluginAction
{
	public CollectionAddAction( IConfigPlugin plugin )
	{
		super( plugin, "collection.add" );
		boolean container = (plugin instanceof CollectionContainerPlugin );
		// The label is chosen once, when the action is created, from the same plugin type test
		// used again inside run().
		String name = container ? "Add Container..." : "Add Component...";
		putValue( Action.NAME, name );
	}

	public void actionPerformed( ActionEvent e )
	{
		Runnable later = new Runnable()
		{
		    public void run()
		    {
				boolean container = (getPlugin() instanceof CollectionContainerPlugin );
				JPropSheetDialog dlg = new CollectionAddPropSheet( MgmtConsole.getMgmtConsole(), container );
	            
				JWaitCursor waitCursor = new JWaitCursor( MgmtConsole.getMgmtConsole() );            
	            try
	            {
					// The sheet starts from an empty map; after it closes, its model is read back
					// as a map from names to config beans.
					dlg.editInstance( getPlugin(), new HashMap<Object, Object>(), false );
					dlg.setVisible( true );
		            if( dlg.getCloseCommand() == 0 )
		            {
		            	IConfigBean cb = (IConfigBean)((ConfigBeanModel)((IConfigPlugin)getPlugin()).getModel()).getData();
		            	// Containers are stored under "CONTAINERS" and components under
		            	// "COMPONENTS", and the matching runtime id path is chosen the same way on
		            	// the next line.
		            	IAttributeMap set = (IAttributeMap)cb.getAttribute( (getPlugin() instanceof CollectionContainerPlugin) ? "CONTAINERS" : "COMPONENTS");
						IConfigPath configPath = (getPlugin() instanceof CollectionContainerPlugin)	? CollectionPlugin.CONTAINER_RUNTIME_ID : CollectionPlugin.COMPONENT_RUNTIME_ID;						
						HashMap<?,?> result = (HashMap<?,?>)dlg.getModel();
						if( result != null && !result.isEmpty() )
						{
							for (Iterator<?> iter = result.keySet().iterator(); iter.hasNext();)
							{
								String key = (String) iter.next();
								
								// An existing name is reported at level 3 and skipped, while the
								// other names in the same result are still added.
								if( set.containsKey( key ) )
								{
									String typeName = (getPlugin() instanceof CollectionContainerPlugin ) ? "Container" : "Component";
									
									StringBuffer tmp = new StringBuffer( typeName ).append( " " ).append( key ).append( " is already in this collection" );
									MgmtConsole.getMgmtConsole().notifyMessage( 3, tmp.toString(), true );
									continue;
								}
								
			                    // Each new entry holds the name under the runtime id path and the
			                    // selected bean under CONFIG_REF, and is stored under that same
			                    // name.
			                    IAttributeMap map = set.createAttributeMap( "entry" );
			                    map.setAttribute( configPath, key );
			                    map.setAttribute( "CONFIG_REF", (IConfigBean)result.get( key ) );
			                    set.setAttribute( key, map );
							}
						}
		            	
		            	// The bean is stored and the plugin refreshed whenever the sheet closes
		            	// with 0, even if the result is empty or every name was skipped.
		            	getPlugin().getPluginContext().getConfigContext().getConfigServer().storeConfigElement( cb );
		            	getPlugin().refresh();
		            }					
	            }
	            catch ( Exception ex )
	            {
                    MgmtConsole.getMgmtConsole().notifyMessage( 4, "Failed to add to collection", ex, true );		                
	            }
	            finally
	            {
	                // Runs on both success and failure, so the wait cursor taken before the dialog
	                // opened is always released.
	                waitCursor.release();
	            }		            
		    }
		};

		(new Thread( later )).start();
	}
}
