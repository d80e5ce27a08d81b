package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.config.JClassesPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Property sheet for the daemon itself, with a name field on the General tab and a Resources tab
 * for classes.
 */
public class ActivationDaemonPropSheet extends JConfigTabbedDialog {

    private JTextField      m_name = new JTextField();
    private JClassesPanel   m_classes = null;

    public ActivationDaemonPropSheet(JMAFrame owner, IAttributeDescription typeDesc) {
        super(owner, "activation",  typeDesc);
            
        m_classes = new JClassesPanel(null);
    }
    
    /**
     * The nested panel must build its UI before this dialog adds it as a tab, and before its data
     * is loaded in initForm.
     */
    public void initUI() throws Exception {
        //
        //  Nested calls should be added here before the components are constructed.
        //
        
        m_classes.initUI(this);
        
        //
        //  Add tabs in display order.
        //
        
        addTabPanel("General", JPartitionPanel.wrap(makeGeneralPanel()));
		addTabPanel("Resources", m_classes);
    }
    
    /**
     * The name field is bound to the model's NAME attribute, with the converter applied when the
     * text is converted into a name.
     */
    public void initForm() throws Exception {
        //
        //  Nested calls should be added here before the components are loaded with data.
        //             
        
        m_classes.initForm(this);

        //
        //  Add text field converters where necessary
        //        
        createJTextFieldAdapter(
            ConfigBeanModel.NAME,
            m_name,
            new ValidNameFromTextFieldConverter(3));
    }

    private JPanel makeGeneralPanel() {
        JPartitionPanel pane = new JPartitionPanel("Activation Information");
        pane.addRow(getResourceLabel(ConfigBeanModel.NAME), m_name);
        return pane;
    }
    
}
