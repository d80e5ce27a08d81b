/*
 * Shows a read-only dialog describing one activation daemon entry, taken from an
 * IChildContainerState. The constructor only stores the state and adds the tab pane; maInitialize,
 * called by the JMADialog framework, builds the General and Log tabs and then calls initData to
 * fill them. initData relies on createGeneralPanel having run first, because m_state is created
 * there and not at its declaration. The single button closes the dialog through the default OK
 * action.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ColorIcon;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.StateHelper;
import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.common.runtime.IContainerExitCodes;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 *  Activation Daemon Entry properties
 */
class ActivationDaemonEntryPropSheet extends JMADialog
{
    private JTabbedPane                 m_tab = new JTabbedPane();
    private JTextField                  m_name = new JTextField();
    /**
     * Stays null until createGeneralPanel runs, so initData must not be called before the General
     * tab is built.
     */
    private JLabel                      m_state;
    private JTextField                  m_timestamp = new JTextField();
    private JTextField                  m_exitCode = new JTextField();
    private JTextArea                   m_logTail = new JTextArea( 4, 32 );

    /**
     * State snapshot whose values initData copies into the controls.
     */
    protected IChildContainerState m_data;

    /**
     *  Constructor
     */
    public ActivationDaemonEntryPropSheet( JMAFrame frame, IChildContainerState data )
    {
        super( frame, "broker.runtime.activation_daemon.entry.properties" );

        // root container
        getContentPane().add( m_tab );

        // data model
        m_data = data;
    }

    // JMADialog implementations

    protected void maInitialize() 
    {
        // create UI
        m_tab.addTab( "General", createGeneralPanel() );
        // Tab order here makes General the first tab and Log the second.
        m_tab.addTab( "Log", createLogTailPanel() );

        // populate data
        initData();
    }

    protected void maCleanup()
    {
    }

    public Action[] getButtonActions()
    {
        // One Close button, wired to the dialog's default OK action.
        return new Action[] 
        {
            new BasicGuiAction( "dialog.close", getDefaultOKAction() )
        };
    }

    // -------------------------------------------------------------------------------

    /**
     *  Create UI for General tab
     */
    protected JPanel createGeneralPanel()
    {
        m_state = new JLabel( "" );
        
        JPartitionPanel pp = new JPartitionPanel( "Details" );
        pp.addRow( new JLabel( "Name:" ), m_name );
        pp.addRow( new JLabel( "State:" ), m_state );
        pp.addRow( new JLabel( "Last Update:" ), m_timestamp );
        pp.addRow( new JLabel( "Exit Code:" ), m_exitCode );

        return JPartitionPanel.wrap( pp );
    }
        
    /**
     *  Create UI for tail log tab
     */
    protected JPanel createLogTailPanel()
    {
        JPartitionPanel pp = new JPartitionPanel( true, "r", "Tail" );
        pp.add( new ExtendedJScrollPane( m_logTail ) );
        return pp;
    }

    // -------------------------------------------------------------------------------

    /**
     *  populate data to controls
     */
    protected void initData()
    {
        // Every control is made read-only because the dialog only reports state; nothing is
        // written back to m_data.
        m_name.setEditable( false );
        m_timestamp.setEditable( false );
        m_exitCode.setEditable( false );
        m_logTail.setEditable( false );

        m_name.setText( m_data.getRuntimeIdentity().getContainerName() );

        // state field
        m_state.setIcon( new ColorIcon( StateHelper.componentStateToColor( m_data ),
                                        14 ) );
        // The label carries both an icon of size 14, colored from the whole state object, and the
        // state's text.
        m_state.setText( m_data.getStateString()  );

        // time stamp
        m_timestamp.setText( Helper.getDateTimeString( new Long( m_data.getTimeStamp() ) ) );

        // exit code
        Integer code = m_data.getExitCode();
        // A null exit code leaves the field empty; otherwise the code is used directly as an index
        // into EXIT_CODE_TEXTS, so code 1 shows that array's second entry.
        m_exitCode.setText( (code == null) ? "" 
                            : IContainerExitCodes.EXIT_CODE_TEXTS[ code.intValue() ] );
        
        // tail log
        String[] lines = m_data.getLogTail();
        // Each tail line gets its own trailing newline, so three lines produce text ending in a
        // newline, and an empty array leaves the area blank.
        StringBuffer buff = new StringBuffer();
        for( int i = 0; i < lines.length; i++ )
        {
            buff.append( lines[i] ).append( "\n" );
        }
        m_logTail.setText( buff.toString() );
    }
}
