/*
 * A two-tab dialog that edits the replication connection settings of a directory service config
 * bean. initUI lays out the General and SSL tabs from the component fields. initForm then binds
 * those same components to plugin property keys through adapters, so a field added to one method
 * needs a matching entry in the other. editInstance ignores the object it is given and edits a
 * model wrapping the bean passed to the constructor. The nested BrowseAction opens a file chooser
 * and writes the chosen path into one of four store-location fields, picked by an index from 0 to
 * 3.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.IConfigBean;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelobjects.framework.IntToStringConverter;

public class ReplicationConnectionsPropSheet extends JConfigTabbedDialog
{

	private JTextField retryInterval = new JTextField();
	
	private JTextField pingInterval = new JTextField();
	
	private JTextField timeOut = new JTextField();
	
	private JTextField maxLogSize = new JTextField();
	
	private JTextField replicationTimeout = new JTextField();
	
	private JCheckBox dualActiveResolution = new JCheckBox();
	
	private JCheckBox backupFailover = new JCheckBox();
	
	/**
	 * The combo box lists these entries in this order. A JComboBox selects its first item by
	 * default, so the blank entry shows until the adapter loads a stored suite.
	 */
	String[] cipherSuiteValues = {
		"",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
        "TLS_KRB5_WITH_3DES_EDE_CBC_SHA",
        "TLS_KRB5_WITH_3DES_EDE_CBC_MD5"
	};

	JComboBox cipherSuite = new JComboBox(cipherSuiteValues);
	
	/**
	 * The four store-location text fields are package-visible rather than private because
	 * BrowseAction writes the chosen file path into them directly.
	 */
	JTextField primaryKeyStoreLoc = new JTextField();
	
	private JPasswordField primaryKeyStorePwd = new JPasswordField();
	
	JTextField backupKeyStoreLoc = new JTextField();
	
	private JPasswordField backupKeyStorePwd = new JPasswordField();	
	
	JTextField primaryTrustStoreLoc = new JTextField();

	private JPasswordField primaryTrustStorePwd = new JPasswordField();
	
	JTextField backupTrustStoreLoc = new JTextField();

	private JPasswordField backupTrustStorePwd = new JPasswordField();
	
	private JTextField handShakeTimeout = new JTextField();
	
	private JTextField closeTimeout = new JTextField();
	
	/**
	 * The bean this sheet always edits. editInstance wraps it in a ConfigBeanModel whatever object
	 * the caller passes.
	 */
	private IConfigBean dsBean;
	
	/**
	 * Constructs PropSheet for editing Directory Service replication connection parameters
	 */
	public ReplicationConnectionsPropSheet( MgmtConsole console
			                              , IConfigBean b )
	{
		// Only the bean's config type goes to the superclass here. The bean itself is kept locally
		// and supplied later in editInstance.
		super( console,  "directoryservice.replicationconnections", b.getConfigType() );
		this.dsBean = b;
	}
	
	/**
	 * Tabs appear in the order they are added, General first and SSL second. Each panel is wrapped
	 * before it is added.
	 */
	protected void initUI() throws Exception
	{
		addTabPanel("General", JPartitionPanel.wrap( makeParamsPanel() ));
		addTabPanel("SSL", JPartitionPanel.wrap( makeSSLParamsPanel() ));
	}
	
	private JComponent makeParamsPanel(){
        JPartitionPanel pane = new JPartitionPanel(true, "p,r", null,0,0,0);
        JPartitionPanel replGenDetails = new JPartitionPanel("Replication Details");
        // The trailing string given to addRow is the unit text for the row. Time fields use
        // seconds, and maxLogSize uses MB.
        String seconds = "secs"; //$NON-NLS-1$
        replGenDetails.addRow(getResourceLabel(DirectoryServicePlugin.RETRY_INTERVAL), this.retryInterval, seconds);
        replGenDetails.addRow(getResourceLabel(DirectoryServicePlugin.PING_INTERVAL), this.pingInterval,seconds);
        replGenDetails.addRow(getResourceLabel(DirectoryServicePlugin.FAILURE_DETECTION_TIMEOUT), this.timeOut, seconds);
        replGenDetails.addRow(getResourceLabel(DirectoryServicePlugin.MAX_REPLICATION_LOG_SIZE), this.maxLogSize, "MB"); //$NON-NLS-1$
        replGenDetails.addRow(getResourceLabel(DirectoryServicePlugin.REPLICATION_TIMEOUT),this.replicationTimeout, seconds );
        replGenDetails.addRow(getResourceLabel(DirectoryServicePlugin.DUAL_ACTIVE_RESOLUTION),this.dualActiveResolution);
        replGenDetails.addRow(getResourceLabel(DirectoryServicePlugin.BACKUP_FAILOVER_READONLY), this.backupFailover);
        pane.add(replGenDetails);
        return pane;
    }

	private JComponent makeSSLParamsPanel(){
		JPartitionPanel pane = new JPartitionPanel( false, "p,r", null );
		// The index given to each BrowseAction picks both the dialog title and the target field: 0
		// is the primary keystore, 1 the backup keystore, 2 the primary truststore and 3 the
		// backup truststore. It must match the field placed beside that button below.
		JBrowseButton browsePrimaryKeyStore = new JBrowseButton( new BrowseAction(this, 0));
		JBrowseButton browseBackUpKeyStore = new JBrowseButton( new BrowseAction(this, 1));
		JBrowseButton browsePrimaryTrustStore = new JBrowseButton( new BrowseAction(this, 2));
		JBrowseButton browseBackUpTrustStore = new JBrowseButton( new BrowseAction(this, 3));
		
		JPartitionPanel cipherSuiteDetails = new JPartitionPanel( false, "p,r", "Cipher Suite" );
		cipherSuiteDetails.addRow(getResourceLabel(DirectoryServicePlugin.CIPHER_SUITE), cipherSuite);		
		
		JPartitionPanel keyStoreDetails = new JPartitionPanel( false, "p,r,p", "Keystore");
		// Passing an array puts the location text field and its browse button together on one row.
		keyStoreDetails.addRow(getResourceLabel(DirectoryServicePlugin.PRIMARY_KEY_STORE_FILE), new JComponent[] {primaryKeyStoreLoc, browsePrimaryKeyStore});
        keyStoreDetails.addRow(getResourceLabel(DirectoryServicePlugin.PRIMARY_KEY_STORE_PASSWORD), primaryKeyStorePwd );
		keyStoreDetails.addRow(getResourceLabel(DirectoryServicePlugin.BACKUP_KEY_STORE_FILE), new JComponent[] {backupKeyStoreLoc, browseBackUpKeyStore});
        keyStoreDetails.addRow(getResourceLabel(DirectoryServicePlugin.BACKUP_KEY_STORE_PASSWORD), backupKeyStorePwd);
		
		JPartitionPanel trustStoreDetails = new JPartitionPanel( false, "p,r,p", "Truststore");
		trustStoreDetails.addRow(getResourceLabel(DirectoryServicePlugin.PRIMARY_TRUST_STORE_FILE), new JComponent[] {primaryTrustStoreLoc, browsePrimaryTrustStore});
        trustStoreDetails.addRow(getResourceLabel(DirectoryServicePlugin.PRIMARY_TRUST_STORE_PASSWORD), primaryTrustStorePwd);
        trustStoreDetails.addRow(getResourceLabel(DirectoryServicePlugin.BACKUP_TRUST_STORE_FILE), new JComponent[] {backupTrustStoreLoc, browseBackUpTrustStore});
		trustStoreDetails.addRow(getResourceLabel(DirectoryServicePlugin.BACKUP_TRUST_STORE_PASSWORD), backupTrustStorePwd);  
        
		JPartitionPanel otherTLSProps = new JPartitionPanel( false, "p,r,p", "Other SSL Connection Properties");
				
		otherTLSProps.addRow(getResourceLabel(DirectoryServicePlugin.HANDSHAKE_TIMEOUT), handShakeTimeout, "secs");
		otherTLSProps.addRow(getResourceLabel(DirectoryServicePlugin.CLOSE_TIMEOUT),closeTimeout, "secs");
        
        // The four sections stack top to bottom in this order: cipher suite, keystore, truststore,
        // then timeouts.
        pane.addRow(JPartitionPanel.wrap(cipherSuiteDetails));
		pane.addRow(JPartitionPanel.wrap(keyStoreDetails ));
		pane.addRow(JPartitionPanel.wrap(trustStoreDetails ));
		pane.addRow(JPartitionPanel.wrap( otherTLSProps));
		
		return pane;
	}
	
	/**
	 * Each adapter ties one component to a property key. Numeric fields use IntToStringConverter
	 * to convert between the typed text and the integer property. Path, password, checkbox and
	 * combo adapters pass null and use the value as it is. Password fields go through the
	 * text-field adapter because JPasswordField is a JTextField.
	 */
	protected void initForm() throws Exception
	{
	        createJTextFieldAdapter( DirectoryServicePlugin.RETRY_INTERVAL, retryInterval, new IntToStringConverter() );
	        createJTextFieldAdapter( DirectoryServicePlugin.PING_INTERVAL, pingInterval, new IntToStringConverter());
	        createJTextFieldAdapter( DirectoryServicePlugin.FAILURE_DETECTION_TIMEOUT, timeOut, new IntToStringConverter());
	        createJTextFieldAdapter( DirectoryServicePlugin.MAX_REPLICATION_LOG_SIZE, maxLogSize, new IntToStringConverter());
	        createJTextFieldAdapter( DirectoryServicePlugin.REPLICATION_TIMEOUT, replicationTimeout, new IntToStringConverter());
	        createJCheckBoxAdapter( DirectoryServicePlugin.DUAL_ACTIVE_RESOLUTION, dualActiveResolution, null );
			createJCheckBoxAdapter( DirectoryServicePlugin.BACKUP_FAILOVER_READONLY, backupFailover, null );			
			// Binds the combo box's selected entry to the CIPHER_SUITE property. A stored value is
			// shown only if it can be selected from cipherSuiteValues.
			createJComboBoxAdapter( DirectoryServicePlugin.CIPHER_SUITE, cipherSuite, null );
			createJTextFieldAdapter( DirectoryServicePlugin.PRIMARY_KEY_STORE_FILE, primaryKeyStoreLoc, null );
			createJTextFieldAdapter( DirectoryServicePlugin.BACKUP_KEY_STORE_FILE, backupKeyStoreLoc, null );
			createJTextFieldAdapter( DirectoryServicePlugin.PRIMARY_KEY_STORE_PASSWORD, primaryKeyStorePwd, null );
			createJTextFieldAdapter( DirectoryServicePlugin.BACKUP_KEY_STORE_PASSWORD, backupKeyStorePwd, null );
			createJTextFieldAdapter( DirectoryServicePlugin.PRIMARY_TRUST_STORE_FILE, primaryTrustStoreLoc, null );
			createJTextFieldAdapter( DirectoryServicePlugin.BACKUP_TRUST_STORE_FILE, backupTrustStoreLoc, null );
			createJTextFieldAdapter( DirectoryServicePlugin.PRIMARY_TRUST_STORE_PASSWORD, primaryTrustStorePwd, null );
			createJTextFieldAdapter( DirectoryServicePlugin.BACKUP_TRUST_STORE_PASSWORD, backupTrustStorePwd, null );	
			createJTextFieldAdapter( DirectoryServicePlugin.HANDSHAKE_TIMEOUT, handShakeTimeout, new IntToStringConverter() );
			createJTextFieldAdapter( DirectoryServicePlugin.CLOSE_TIMEOUT, closeTimeout, new IntToStringConverter() );
	}
	
	/**
	 * The object argument is discarded, so callers cannot point this sheet at a different bean. It
	 * always edits dsBean.
	 */
	public void editInstance( IPlugin plugin, Object object, boolean readOnly ) throws Exception {
		super.editInstance( plugin, new ConfigBeanModel( dsBean ), readOnly );
	}
	
	/**
	 * Button action that fills one store-location field of the owning sheet from a file chooser.
	 * It holds the sheet so the deferred runnable can reach its fields.
	 */
	static class BrowseAction extends BasicGuiAction
    {
		int dlgTitleIdx = 0;
        final ReplicationConnectionsPropSheet sheet;

		
		public BrowseAction(ReplicationConnectionsPropSheet sheet, int dlgTitle){
            super("ssl.browse");
            this.sheet = sheet;
            
			this.dlgTitleIdx = 0;
			// With an index outside 0 to 3, the dialog title stays "Primary Keystore" and no field
			// is updated on approval.
			dlgTitleIdx = dlgTitle;
        }

        public void actionPerformed(ActionEvent ae)
        {
            // The chooser is shown from a runnable queued on the event thread, so the modal dialog
            // opens after the current button event has finished.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    JFileChooser fc = new JFileChooser();
                    // Every chooser starts in the same fixed directory, whatever path the target
                    // field already holds.
                    fc.setCurrentDirectory(new File("c:\\"));
                    
                    String dlgTitle = "Primary Keystore";
					if ( dlgTitleIdx == 0){
						dlgTitle = "Primary Keystore";
					} else if ( dlgTitleIdx == 1) {
						dlgTitle = "Backup Keystore";
					} else if ( dlgTitleIdx == 2) {
						dlgTitle = "Primary Trustore";
					} else if ( dlgTitleIdx == 3) {
						dlgTitle = "Backup Trustore";
					}					
					
                    // The title is built from the chosen label. For example, index 2 gives
                    // "Specify Primary Trustore location".
                    fc.setDialogTitle( new StringBuffer()
									   .append("Specify ")
									   .append(dlgTitle)
									   .append(" location")
									   .toString());

                    // The sheet is the dialog's parent. Only an approved selection continues, so
                    // cancel or an error leaves all fields unchanged.
                    if ( fc.showOpenDialog( sheet ) == JFileChooser.APPROVE_OPTION ) {
                        File file = fc.getSelectedFile();
                        if ( file != null ){
                        	try {
								// The absolute form is stored, so the field always receives a full
								// path, even if the chooser returned a relative file.
								String absPath = file.getAbsolutePath();
								
								if ( dlgTitleIdx == 0 ){
									sheet.primaryKeyStoreLoc.setText(absPath);
								}else if ( dlgTitleIdx == 1 ){
									sheet.backupKeyStoreLoc.setText(absPath);
								}else if ( dlgTitleIdx == 2 ){
									sheet.primaryTrustStoreLoc.setText(absPath);
								}else if ( dlgTitleIdx == 3 ){
									sheet.backupTrustStoreLoc.setText(absPath);
								}								

							} catch (Throwable t) {
								// Any failure while setting the field is reported through the
								// console's notifyMessage instead of escaping the runnable on the
								// event thread.
								MgmtConsole.getMgmtConsole().notifyMessage( 4, "Unable to set store location.", t, true ); //$NON-NLS-1$
							}	                            
                        }
                    }
                }
            });
        }

    }

}
