/*
 * Builds the tabbed edit dialog for the monitor's configuration, with General, Storage and
 * Resources tabs. initUI places labelled text fields, and initForm attaches to those same field
 * instances adapters that bind each one to a config path through a converter. Through these
 * adapters the name, history hours, subscription timeout, storage directory and maximum storage
 * size are read from and written back to the edited bean. Both methods start by initialising the
 * Resources panel, m_classes.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.config.JClassesPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

public class CollectionsMonitorPropertySheet extends JConfigTabbedDialog
{
    // PROPERTIES
 
    JTextField	m_name = new JTextField();
    
    /** Resources tab */
    private JClassesPanel m_classes = new JClassesPanel(null);

    /**
     * Bound to HISTORY_DURATION_HOURS as an integer and shown with an hours unit.
     */
    JTextField m_historyDurationInterval = new JTextField();
    
    /**
     * Bound to NOTIFICATION_SUBSCRIPTION_TIMEOUT as an integer and shown with a seconds unit.
     */
    JTextField m_notificationSubscriptionTimeout = new JTextField();
    
    /**
     * Bound to the file-storage DIRECTORY as raw text, with no converter.
     */
    JTextField m_fsDirectory = new JTextField();
    
    JCheckBox  m_enableJDBC = new JCheckBox();
    
    /**
     * Bound to MAX_STORAGE_SIZE as a long and shown with a megabytes unit.
     */
    JTextField m_storageSize = new JTextField();

    JTextField m_jsDriver = new JTextField();
    
    JTextField m_jsURL = new JTextField();
    
    JTextField m_jsUser = new JTextField();
    
    JButton  m_jsPassword;
    
    JTextField m_jsBlobSQL = new JTextField();
    
    JTextField m_jsTableNotFound  = new JTextField();
    
    JTextField m_jsCostraintError  = new JTextField();
    
  
    
    
    // METHODS
    
    /**
     * Creates the Collections Monitor property sheet.
     */
    public CollectionsMonitorPropertySheet(JMAFrame f, IAttributeDescription ad)
    {
        super(f, "collectionsmonitor", ad);
    }
        
    /**
     * Initialize the GUI.
     */
    public void initUI() throws Exception
    {
        // The Resources panel is set up before any tab is added, and it is added unwrapped, unlike
        // the two partition panels.
        m_classes.initUI(this);
        
        addTabPanel("General", JPartitionPanel.wrap(makeGeneralPanel()));
        addTabPanel("Storage", JPartitionPanel.wrap(makeStoragePanel()));
        addTabPanel("Resources", m_classes);    
      
   }

   /**
    * Create a JPanel containing the general fields.
    */
    private JPanel makeGeneralPanel()
    {
           // service properties
           JPartitionPanel servicePanel = new JPartitionPanel(true, "p,p,p,p", null);
           JPartitionPanel genPanel = new JPartitionPanel("");
           // Labels come from the resource text for each config path, here the bean's name.
           genPanel.addRow(getResourceLabel(ConfigBeanModel.NAME), m_name);
    
           JPartitionPanel notPanel = new JPartitionPanel("Notifications");          

           String notificationSubTimeoutUnit =  getResourceUnit("seconds");
           // The third argument puts the unit text beside the field.
           notPanel.addRow(getResourceLabel(CollectionsMonitorPlugin.NOTIFICATION_SUBSCRIPTION_TIMEOUT), m_notificationSubscriptionTimeout, notificationSubTimeoutUnit);
              
           servicePanel.add(genPanel);
           servicePanel.add(notPanel);
           
           return servicePanel;
    }

    /**
     * Create a JPanel containing the storage fields.
     */
     private JPanel makeStoragePanel()
     {
    	 // Uses the same layout string as the General tab's outer panel.
    	 JPartitionPanel servicePanel = new JPartitionPanel(true, "p,p,p,p", null);
         JPartitionPanel genPanel = new JPartitionPanel("");
         String historyDurationUnit =  getResourceUnit("hours");
         genPanel.addRow(getResourceLabel(CollectionsMonitorPlugin.HISTORY_DURATION_HOURS), m_historyDurationInterval, historyDurationUnit);
         
         
         
         String maxStorageSizeUnit =  getResourceUnit("megabytes");
         JPartitionPanel storagePanel = new JPartitionPanel("Storage");
         // Directory and maximum size share the "Storage" group, while the history hours sit in
         // the untitled group above them.
         storagePanel.addRow(getResourceLabel(CollectionsMonitorPlugin.DIRECTORY), m_fsDirectory);
         storagePanel.addRow(getResourceLabel(CollectionsMonitorPlugin.MAX_STORAGE_SIZE), m_storageSize, maxStorageSizeUnit);
         
        
         servicePanel.add(genPanel);
         servicePanel.add(storagePanel);
         
         return servicePanel;
    }
    
    
    public void initForm() throws Exception
    {
        m_classes.initForm(this);
       
  
        
        // Each adapter links a path, its field and a converter that maps text to the model type;
        // DIRECTORY passes null and keeps the text as it is.
        createJTextFieldAdapter(ConfigBeanModel.NAME, m_name, new ValidNameFromTextFieldConverter(5));
        
        createJTextFieldAdapter(CollectionsMonitorPlugin.HISTORY_DURATION_HOURS, m_historyDurationInterval, new IntToStringConverter());
    
        createJTextFieldAdapter(CollectionsMonitorPlugin.NOTIFICATION_SUBSCRIPTION_TIMEOUT, m_notificationSubscriptionTimeout, new IntToStringConverter());
        
        createJTextFieldAdapter(CollectionsMonitorPlugin.DIRECTORY, m_fsDirectory, null);
        
        // A long converter is used here, while the history and timeout fields use the int
        // converter.
        createJTextFieldAdapter(CollectionsMonitorPlugin.MAX_STORAGE_SIZE, m_storageSize, new LongToStringConverter());
    }
    
    class PasswordConverter implements ViewValueConverter
    {
        /**
         * An empty string maps to null in the model, any other String passes through, and input
         * that is not a String throws.
         */
        public Object viewValueToModel(Object obj) throws ViewValueConversionException
        {
            if( obj instanceof String )
            {
                String s = (String)obj;
                return (s.length() == 0) ? null : obj;
            }
            else
                throw new ViewValueConversionException("viewValueType expected String - got "+obj.getClass().getName());
        }
        public Object modelValueToView(Object obj) throws ViewValueConversionException
        {
            // Strings pass through unchanged, and values that are not Strings throw.
            if( obj instanceof String )
                return (obj == null) ? "" : obj;
            else
                throw new ViewValueConversionException("modelValueType expected String - got "+obj.getClass().getName());
        }
        public String[] getViewStringValues()
        {
            return null;
        }
        
        public boolean isViewValueToModelSupported()
        {
            return true;
        }
        
        /**
         * Both getters fill the shared static stringClass on first use and return the cached class
         * after that.
         */
        public Class getModelClass() { return stringClass == null ? (stringClass = classForName("java.lang.String")): stringClass; }
        public Class getViewClass()  { return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass; }
    }
    
    static Class stringClass;
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the getters need no
     * throws clause.
     */
    static Class classForName(String str)
    {
        try
        {
            return Class.forName(str);
        }
        catch( ClassNotFoundException cnfe )
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
