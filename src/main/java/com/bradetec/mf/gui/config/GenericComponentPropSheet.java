package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.config.JClassesPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
	 * The GenericComponentPropSheet displays the generic component config parameters. The panel consists of two tab pages:
	 * General and Resources. 
*/
public class GenericComponentPropSheet extends JConfigTabbedDialog
{
	private JTextField m_name = new JTextField();
	private JTextField m_classname = new JTextField();
	
	private JClassesPanel m_classes = new JClassesPanel(null);
	
	/**
	 * Constructs a new GenericComponentPropSheet with the given frame, title, and config meta data.
*/
	public GenericComponentPropSheet(JMAFrame frame, String title, IAttributeDescription modelMetaData)
	{
		super(frame, title, modelMetaData);
	}

	/**
	 * Constructs a new GenericComponentPropSheet with the given dialog, title, and config meta data.
*/
	public GenericComponentPropSheet(JConfigDialog dialog, String title, IAttributeDescription modelMetaData)
	{
		super(dialog, title, modelMetaData);
	}

	/**
	 * Overrides JConfigDialog.initUI. Initializes the GUI components.
*/
	public void initUI() throws Exception
	{
   	// The classes panel must be set up before it is added as the "Resources" tab.
   	m_classes.initUI(this);

		addTabPanel("General", JPartitionPanel.wrap(makeGeneralPanel()));
		addTabPanel("Resources", m_classes);
	}
	
	
	/**
	 * Overrides JConfigDialog.initForm.
*/
	public void initForm() throws Exception
	{
   	// The classes panel binds its own fields first; then the name and class name fields are bound
   	// to their config paths.
   	m_classes.initForm(this);

		// The converter checks the text as a valid name; the argument 3 is passed through as
		// given.
		createJTextFieldAdapter(ConfigBeanModel.NAME, m_name, new ValidNameFromTextFieldConverter(3));
		// No converter, so the class name text is stored as entered.
		createJTextFieldAdapter(GenericComponentPlugin.CLASSNAME, m_classname,   null);
	}
	
	/**
	 * Creates the General panel.
*/
	private JPanel makeGeneralPanel()
	{
		JPartitionPanel general = new JPartitionPanel("Generic Information");
		
		general.addRow(getResourceLabel(ConfigBeanModel.NAME), m_name);
		general.addRow(getResourceLabel(GenericComponentPlugin.CLASSNAME), m_classname);
		
		return general;
	}
	
}
