/*
 * Backs a runtime collection node by loading its children's states from the agent manager and
 * folding them into one combined state. Both are kept current as domain state-change events
 * arrive. The constructor subscribes to those events, and dispose unsubscribes. m_childrenStates
 * and m_state are shared by the loading path, the event handler and the inner CollectionState,
 * which computes m_state on first read. Subclasses supply the operation items that are nested
 * under an operations submenu.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.domain.StateChangeEvent;
import com.bradetec.ma.gui.domain.StateChangeListener;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.AbstractRuntimePlugin;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenu;
import com.bradetec.ma.gui.util.StateHelper;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.runtime.IIdentity;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.common.runtime.impl.ContainerState;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.RuntimeOperationsException;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

abstract public class CollectionPlugin extends AbstractRuntimePlugin implements StateChangeListener {

	// -1 means the collection state has not been computed yet
	private short m_state = -1;
	/**
	 * Holds the last successfully loaded child states. It is null until the first load succeeds
	 * and is kept when a later load fails. getCurrentStates returns this same list, so
	 * replacements made by events also reach the caller's list.
	 */
	private List m_childrenStates;

	
	public CollectionPlugin(IPluginContext context, String id, Map properties) {
		super(context, id, properties);
		
		// subscribe for events from domain
		context.getConnectionInfo().getAgentManagerConnection().addStateChangeListener(this);	

		// create plugin state
        getAttributes().setState(new CollectionState());        
	}
	
	public void dispose() {
		// unsubscribe from domain events
		getPluginContext().getConnectionInfo().getAgentManagerConnection().removeStateChangeListener(this);
				
		super.dispose();	
	}

   	/*
	 * @see com.bradetec.ma.plugin.IPlugin#expand()
	 */
	public boolean expand() {
		return false;
	}

	public IState getState(boolean forced) {
		// A forced call reloads the children and recomputes m_state before the plugin state is
		// returned.
		if (forced) {
			updateCurrentStates();		
		}
		return getState(); 
	}
	

	/**
     * Action for the operations submenu.
     */
    static class OperationsAction extends BasicGuiAction {
		private final CollectionPlugin plugin;
		
        public OperationsAction(CollectionPlugin plugin, String name) {
            super(name);
            this.plugin = plugin;
        }
    }

	/*
	 * @see com.bradetec.ma.plugin.IPlugin#getPluginMenuItems()
	 */
	public JComponent[] getPluginMenuItems() {
		// The subclass items become children of one operations submenu, which is then combined
		// with the superclass's plugin menu items.
		JMenuItem opMenuItem = new JBasicMenu(new OperationsAction(this, "runtime.operations")); //$NON-NLS-1$
		JComponent[] menuItems = getOperationsMenuItems();
		for (int i = 0; i < menuItems.length; i++) {
			opMenuItem.add(menuItems[i]);
		};
		JComponent[] superItems = super.getPluginMenuItems();
		return Helper.combineMenu(new JComponent[] { opMenuItem }, 
								  superItems,
						 		  false);
	}

	protected abstract JComponent[] getOperationsMenuItems();
	
	/**
	 * Collection plugin state.
	 */
	public final class CollectionState implements IState {
		private CollectionState() {
			// do nothing
		}
		
		/**
		 * @return no identity available for collection state.
		 */
		public IIdentity getRuntimeIdentity() {
			// no identity available
			return null;
		}
		public String getStateString() {
			return toString();
		}
		public short getState() {
			// The first read triggers a load, so the combined state is computed lazily. Later
			// reads return the value last set by a load or an event.
			if (m_state == -1) {
				updateCurrentStates();
			}
			return m_state;
		}
		public String toString() {
			return StateHelper.getComponentStateText(getState());
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (this == obj) return true;
			
			if ((obj instanceof CollectionState) == false) {
				return false;
			}
			
			// Two collection states are equal when their state texts match, and compareTo also
			// orders by that text.
			return this.toString().equals(obj.toString());
		}


		/*
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object o) throws ClassCastException {
			return this.toString().compareTo(o.toString());
		}

	};
    
	public List getCurrentStates() {
		updateCurrentStates();
		return m_childrenStates;
	}
	
    private void updateCurrentStates() {
        ArrayList result = new ArrayList();
        try {
            // get collective state        
            String logicalName = getPluginPath();
            // The plugin's logical path is converted to its storage name, and the agent manager
            // returns the collective state of the collection's members for that name.
            String storageName = getPluginContext().getConnectionInfo().getConfigServer().logicalToStorage(logicalName);
            IState[] states = getPluginContext().getConnectionInfo().getAgentManager().getCollectiveState(storageName);
            
            for (int i = 0; i < states.length; i++) {
                IState state = states[i];
                result.add(state);
            }
            m_childrenStates = result;
        } catch (Exception e) {
        	// A ProxyRuntimeException is unwrapped so the message reports its target exception.
        	Exception ex = e;
        	if (e instanceof ProxyRuntimeException) {
				ex = ((ProxyRuntimeException)e).getTargetException();
            } 
            // On failure the previous list is kept, but each container or component state in it is
            // set to 0, so neither the table nor the combined state keeps the last known values.
            if (m_childrenStates != null) {
	            for (int i = 0; i < m_childrenStates.size(); i++) {
	                IState state = (IState)(m_childrenStates.get(i));
	                if (state instanceof ContainerState) {
	                    ((ContainerState)state).setState((short) 0);
	                } else if (state instanceof ComponentState) {
	                    ((ComponentState)state).setState((short) 0);
	                }
	            }
            }
            MgmtConsole mc = MgmtConsole.getMgmtConsole();
			String msg = "Failed to get collection's current states";
			mc.notifyMessage(4, msg,ex, false);
        }
        // This runs after both success and failure, so m_state follows whatever list is now held.
        updateCollectionState();
    }
    
    private void updateCollectionState() {
		if (m_childrenStates == null) {
			// If nothing has ever been loaded, the combined state is 0.
			m_state = 0;
		} else {
			m_state = StateHelper.getCombinedState((IState[])(m_childrenStates.toArray(new IState[0])));
        }
    }
    
    public JComponent[] getMenuItems(int menuType) {
        return super.getMenuItems(menuType);
    }
   
	public JPropSheetDialog getPropSheetDialog() {
		return null;
	}
	
	
	public void goToConfiguration()	{
		getPluginContext().getWorkspace().goToConfiguration(getPluginPath(), true);
	}
	
	
	public Object invokeAction(String action, Object[] parameters, String[] types, int componentType)	{
		Object result = null;
		try {
            // This call targets the whole collection through the agent manager, using its storage
            // name, unlike the pane's per-row JMX calls.
            result = getPluginContext().getConnectionInfo().getAgentManager().invoke(
                    getPluginContext().getConnectionInfo().getAgentManagerConnection().logicalToStorage(getPluginPath()),
                    action, parameters, types, new Boolean(false), new Long(0));
			refresh();
			
		} catch (Throwable t) {
			Throwable tt = t;
			// The proxy wrapper is removed first, then a RuntimeOperationsException wrapper, so
			// the reported error is the innermost of the two.
			if (tt instanceof ProxyRuntimeException) {
			    tt = ((ProxyRuntimeException)t).getTargetException();
			}
			if (tt instanceof RuntimeOperationsException) {
			    tt = ((RuntimeOperationsException)tt).getTargetException();
			}
			MgmtConsole.getMgmtConsole().notifyMessage(4,
													   "Failed to perform action '" + action + "'",
													   tt,
													   true);
		}
		return result;
	}
	
	/*
     * @see com.bradetec.ma.gui.domain.StateChangeListener#domainStateChanged(com.bradetec.ma.gui.domain.StateChangeEvent)
     */   
	public void domainStateChanged(StateChangeEvent event)	{
        IState state = event.getState();
        String changedID = state.getRuntimeIdentity().getCanonicalName();
			
        // Loads the children first if none are held yet. If that load fails, the list stays null
        // and only the combined state is recomputed.
        if (m_childrenStates == null) {
        	updateCurrentStates();
        }
        
        // go through all children and update their state
        if (m_childrenStates != null)	{
            for (int i = 0; i < m_childrenStates.size(); i++) {
                IState childState = (IState)m_childrenStates.get(i);
                if (childState.getRuntimeIdentity().getCanonicalName().equals(changedID)) {
					// Each child with the same canonical name and a different state value is
					// replaced by the event's state object. Duplicate matches are all replaced,
					// and an event for an unknown name changes nothing.
					if (childState.getState() != state.getState()) {
                    	m_childrenStates.set(i, state);
					}
                }
            }
        }
        
        updateCollectionState();
    }
}
