package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.ComponentPlugin;
import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.table.ObjectListContentPane;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.runtime.IChildContainerState;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableColumn;

/**
 * Runtime plugin of an activation daemon: its content lists the containers the daemon launched,
 * as its getChildStates operation reports them, and a double click shows an entry's details.
 */
public class ActivationDaemonPlugin extends ComponentPlugin
{
    public ActivationDaemonPlugin( IPluginContext context, String instanceName, Map attributes )
    {
        super( context, instanceName, attributes );
    }

    public JPropSheetDialog getPropSheetDialog()
    {
        return new ComponentPropSheet( MgmtConsole.getMgmtConsole(), "runtime.activation-daemon" );
    }

    public boolean expand()
    {
        return false;
    }

    public IContentPane createPluginContentPane()
    {
        return new ChildContainersContentPane( this );
    }

    /**
     * The states of the launched containers; none while the daemon is not available.
     */
    IChildContainerState[] getChildStates()
    {
        if ( !isComponentAvailable() )
        {
            return new IChildContainerState[0];
        }
        IChildContainerState[] states = (IChildContainerState[])invokeAction( "getChildStates", new Object[0], new String[0] );
        return ( states == null ) ? new IChildContainerState[0] : states;
    }

    static class ChildContainersContentPane extends ObjectListContentPane
    {
        ChildContainersContentPane( IPlugin plugin )
        {
            super( plugin );
        }

        public TableColumn[] getColumns()
        {
            return new TableColumn[]
            {
                new ChildStateColumn( 0, "Container", 50 ),
                new ChildStateColumn( 1, "State", 25 ),
                new ChildStateColumn( 2, "Last Update", 25 )
            };
        }

        protected List getRowModel( IPlugin plugin )
        {
            IChildContainerState[] states = ((ActivationDaemonPlugin)plugin).getChildStates();
            List rows = new ArrayList();
            for ( int i = 0; i < states.length; i++ )
            {
                rows.add( states[i] );
            }
            return rows;
        }

        public BasicAction getDefaultAction()
        {
            return new EntryPropertiesAction( this );
        }
    }

    /**
     * Column of the child container table: 0 the container name, 1 its state, 2 the time of the
     * last change.
     */
    static class ChildStateColumn extends ObjectColumn
    {
        private int m_id;

        ChildStateColumn( int id, String header, int width )
        {
            super( id, header, width );
            m_id = id;
        }

        public Object getColumnValue( Object rowModel )
        {
            IChildContainerState state = (IChildContainerState)rowModel;
            switch ( m_id )
            {
                case 0:
                    return state.getRuntimeIdentity().getContainerName();
                case 1:
                    return state.getStateString();
                default:
                    return Helper.getDateTimeString( new Long( state.getTimeStamp() ) );
            }
        }
    }

    static class EntryPropertiesAction extends BasicPluginAction
    {
        private final ChildContainersContentPane pane;

        EntryPropertiesAction( ChildContainersContentPane pane )
        {
            super( pane.getPlugin(), "ActivationDaemonPlugin.properties" );
            this.pane = pane;
        }

        public void actionPerformed( ActionEvent event )
        {
            IChildContainerState state = (IChildContainerState)pane.getSelectedItem();
            if ( state != null )
            {
                new ActivationDaemonEntryPropSheet( MgmtConsole.getMgmtConsole(), state ).setVisible( true );
            }
        }
    }
}
