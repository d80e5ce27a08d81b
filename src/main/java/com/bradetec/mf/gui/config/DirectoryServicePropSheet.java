/*
 * Tabbed property dialog for a directory service. initUI builds the General, Data Storage and
 * Fault Tolerance tabs and creates several of their Swing fields. initForm then binds each field
 * to a configuration path through adapters from the model-objects framework. initUI must run
 * before initForm, because the password button and the role combo box exist only after their
 * panels are built. The domain name field is read-only and shows the domain name from the
 * connection. The storage password is edited through a button whose converter maps empty text to
 * null, and the fault tolerance fields get edit rules that depend on the selected role.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JPasswordButtonViewAspectAdapter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JTextFieldAdapter;

public class DirectoryServicePropSheet
	extends JConfigTabbedDialog
{
	/**
	 * Field initializers give every text field an instance, but makeDSPanel replaces the domain
	 * name and host directory fields.
	 */
	JTextField	m_name = new JTextField();
	
	JTextField m_domainName = new JTextField();
	
	JTextField m_hostDirectory = new JTextField();
	/**
	 * Null until makeDSPanel creates it; initForm binds it, so the panels must be built first.
	 */
	JButton m_storagePassword;
	
	/**
	 * Null until makeFTPanel runs; initForm calls setModel on it and would fail with a
	 * NullPointerException if called earlier.
	 */
	JComboBox m_ftRole = null;
	
	JTextField m_ftDetectInterval = new JTextField();
    
    JCheckBox m_sharedDS = new JCheckBox();
    JCheckBox m_allowUpdates = new JCheckBox();
    JCheckBox m_startActive = new JCheckBox();
    
    private JTextField m_classpath = new JTextField();
			
	public DirectoryServicePropSheet(JMAFrame parent, IAttributeDescription metaData)
	{
		super(parent, "directory-service", metaData);
	}
	
	public void initUI() throws Exception 
	{
		JPanel panel;
		
		panel = makeGeneralPanel();
		// Tabs are added in the order General, Data Storage, Fault Tolerance, each panel wrapped
		// before it is added.
		addTabPanel ("General", JPartitionPanel.wrap(panel));
		
		panel = makeDSPanel();
		addTabPanel ("Data Storage", JPartitionPanel.wrap(panel));
		
		panel = makeFTPanel();
		addTabPanel ("Fault Tolerance", JPartitionPanel.wrap(panel));
	}
	
	public void initForm() throws Exception 
	{
		createJTextFieldAdapter(ConfigBeanModel.NAME, m_name, null);
		createJTextFieldAdapter(ActivationDaemonPlugin.CLASSPATH, m_classpath, null);

		// A null converter means the domain name adapter does no extra value conversion.
		final ViewValueConverter nullPwdConverter = null;
		// domain name cannot be edited
		new JDomainNameFieldAdapter(this,ModelAspectId.forName(DirectoryServicePlugin.DOMAIN_NAME.toString()), m_domainName, EditRule.NEVER, nullPwdConverter, getMediator(), 
				getPlugin().getPluginContext().getConnectionInfo().getDomainName() );
        createJTextFieldAdapter(DirectoryServicePlugin.DOMAIN_HOST_DIRECTORY, m_hostDirectory, null);
		// password is editable but non-viewable
		new JPasswordButtonViewAspectAdapter(ModelAspectId.forName(DirectoryServicePlugin.STORAGE_PASSWORD.toString()), m_storagePassword, EditRule.ALWAYS, new PasswordConverter(), getMediator(), false);
		// The combo entries come from the role attribute's string enumeration in the metadata, and
		// are set before the adapter is bound so the adapter finds them present.
		m_ftRole.setModel(new DefaultComboBoxModel(getStringEnumeration(DirectoryServicePlugin.FAULT_TOLERANCE_ROLE)));
		createJComboBoxAdapter(DirectoryServicePlugin.FAULT_TOLERANCE_ROLE, m_ftRole, new FTRoleValueConverter());
		
		// One rule instance, shared by the next three fields, ties their editability to the role
		// aspect together with the values PRIMARY and BACKUP.
		DependentFieldEditRule ftEditRule = new DependentFieldEditRule(getMediator(),
		        ModelAspectId.forName(DirectoryServicePlugin.FAULT_TOLERANCE_ROLE.toString()), 
		        new String[] {"PRIMARY", "BACKUP"});
		// IntToStringConverter moves the interval between the model's integer value and the
		// field's text.
		createJTextFieldAdapter(DirectoryServicePlugin.FAULT_DETECTION_INTERVAL, m_ftDetectInterval, new IntToStringConverter()).setEditRule(ftEditRule); 
		createJCheckBoxAdapter(DirectoryServicePlugin.SHARED_HOST_DIRECTORY, m_sharedDS, null).setEditRule(ftEditRule);
		createJCheckBoxAdapter(DirectoryServicePlugin.ALLOW_UPDATES_ON_FAILOVER, m_allowUpdates, null).setEditRule(ftEditRule);
        // A separate rule ties the start-active checkbox to the role aspect with the single value
        // BACKUP.
        DependentFieldEditRule backupOnlyEditRule = new DependentFieldEditRule(getMediator(),
                ModelAspectId.forName(DirectoryServicePlugin.FAULT_TOLERANCE_ROLE.toString()), 
                new String("BACKUP"));
        createJCheckBoxAdapter(DirectoryServicePlugin.START_ACTIVE, m_startActive, null).setEditRule(backupOnlyEditRule);
	}
	
	/**
	 * Maps between the password button's text and the model; only String values are accepted in
	 * either direction.
	 */
	class PasswordConverter implements ViewValueConverter 
	{
		public Object viewValueToModel( Object viewValue ) throws ViewValueConversionException 
		{
			if ( !(viewValue instanceof String) ) throw new ViewValueConversionException("viewValueType expected String - got " + viewValue.getClass().getName() );
			
			// translate zero-length String to null
			String str = (String) viewValue;
			// An empty entry becomes null, so clearing the password stores no value rather than an
			// empty string.
			return ( str.length() == 0 ) ? null : viewValue;
		}
		
		public Object modelValueToView( Object modelValue ) throws ViewValueConversionException 
		{
			// translate null to zero-length String
			
			if ( modelValue != null && !(modelValue instanceof String) ) throw new ViewValueConversionException("modelValueType expected String - got " + modelValue.getClass().getName() );
			
			// A null model value is shown as an empty string, so the view always receives a
			// String.
			return ( modelValue == null ) ? "" : modelValue;
		}
		
		public String[] getViewStringValues() {
			return null;	// not an enumerated type
		}
		
		public boolean isViewValueToModelSupported() 
		{
			return true;
		}
		
		public Class getModelClass() 
		{
			// Both class getters share the static cache, loading String on first use and reusing
			// it afterwards.
			return ( stringClass == null ) ? ( stringClass = loadClass("java.lang.String"))
					: stringClass;
		}
		
		public Class getViewClass() 
		{
			return ( stringClass == null ) ? ( stringClass = loadClass("java.lang.String"))
					: stringClass;
		}
	}
	
	/**
	 * Filled lazily by the PasswordConverter getters through loadClass.
	 */
	static Class stringClass;	// cached String class
	
	static Class loadClass(String className) 
	{
		try {
			return Class.forName(className);
		} catch ( ClassNotFoundException ex ) {
			throw new NoClassDefFoundError(ex.getMessage());	// maps checked to unchecked exception
		}
	}
	
	/**
	 * Text field adapter that remembers a name given at construction and writes that name into the
	 * field whenever the model value is set.
	 */
	public static class JDomainNameFieldAdapter extends JTextFieldAdapter {


		/**
		 * Constructs and initializes a field adapter instance for the specified Model Aspect/View Component pair.
		 * @param modelAspectId	The selected model aspect.
		 * @param viewComponent	The view component to adapt to the specified model aspect.
		 * @param editRule	The object which governs the editable state of the generated model edit action.
		 * @param converter	Optional (pass as null) External View Value converter object to associate with the field adapter.
		 */
		public JDomainNameFieldAdapter(final DirectoryServicePropSheet parent,ModelAspectId modelAspectId, JTextField viewComponent, EditRule editRule, ViewValueConverter converter, ModelEditMediator mediator, String name) {
			super(modelAspectId, viewComponent, editRule, converter, mediator);
			// this adapter has a default value if the model's domain name is null
			getViewComponent().setName(name);
			m_name = name;
		}

		/**
		 * Returns the value of the view aspect of this view adapter.
		 */
		public Object getViewAspectValue() {
			return super.getViewAspectValue();
		}

		public String getViewAspectStringValue() {
			return super.getViewAspectStringValue();
		}

		/**
		 * Sets the view value to the specifed value.
		 * @param value	The value to set into the view of this component adapter.
		 */
		protected void setViewAspectValue(Object value) throws IllegalArgumentException {
			// A null model value makes the field show the stored name.
			if ( value == null )
			{	// return default value
				((JTextField) getViewComponent()).setText(m_name);
				return;	
			}
			// A non-String value is rejected with the aspect id in the message; for a String value
			// the field again shows the stored name instead of the value passed in.
			if (!(value instanceof String)) {
				throw new IllegalArgumentException("value must be a String: " + getModelAspectId());
			}
			((JTextField) getViewComponent()).setText(m_name);
		}

		/**
		 * Assigned once in the constructor from the connection's domain name.
		 */
		String m_name;	// default 
	}
	
	private JPanel makeGeneralPanel( ) 
	{
		JPanel result;
		{
			// The general tab holds only the name and classpath rows.
			JPartitionPanel panel = new JPartitionPanel("Directory Service Information");
			
			panel.addRow(getResourceLabel(ConfigBeanModel.NAME), m_name);
			panel.addRow(getResourceLabel(DirectoryServicePlugin.CLASSPATH), m_classpath);

            result = panel;
        }
		
		return result;
	}

	private JPanel makeDSPanel() 
	{
		// These new instances replace the ones from the field initializers, so initForm must run
		// after this for the adapters to bind to the fields actually shown.
		m_domainName = new JTextField();
		m_hostDirectory = new JTextField();
		m_storagePassword = new JButton("Save Password...");
		JPartitionPanel result = new JPartitionPanel("Storage Settings");
		
		result.addRow( getResourceLabel(DirectoryServicePlugin.DOMAIN_NAME), m_domainName );
        result.addRow( getResourceLabel(DirectoryServicePlugin.DOMAIN_HOST_DIRECTORY), m_hostDirectory );
        JPanel buttonPanel = new JPanel();
        // Row with no label; an empty panel is merged in front of the password button.
        result.addRow( (String) null, JPartitionPanel.merge("r,p", false, new JComponent[] { buttonPanel, m_storagePassword}) );

		return result;
	}

	private JPanel makeFTPanel() 
	{
		JPartitionPanel result = new JPartitionPanel("Fault Tolerance Settings");

		// Unit text shown after the detection interval row.
		String secs = getResourceUnit("seconds");
		// Created empty here; initForm later fills its model from the role enumeration.
		m_ftRole = new JComboBox();
		
		result.addRow( getResourceLabel(DirectoryServicePlugin.FAULT_TOLERANCE_ROLE), m_ftRole );
		result.addRow( getResourceLabel(DirectoryServicePlugin.FAULT_DETECTION_INTERVAL), m_ftDetectInterval, secs );
						
        result.addRow( getResourceLabel(DirectoryServicePlugin.SHARED_HOST_DIRECTORY), m_sharedDS );
        result.addRow( getResourceLabel(DirectoryServicePlugin.ALLOW_UPDATES_ON_FAILOVER), m_allowUpdates );
        result.addRow( getResourceLabel(DirectoryServicePlugin.START_ACTIVE), m_startActive );
		
		return result;
	}
	
}
