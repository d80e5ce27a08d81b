/*
 * Edits one scheduled start/stop entry by letting the user pick an action, an occurrence type, a
 * time, a day and a month. initUI must run before initForm, because makeActionPanel creates the
 * controls that initForm binds. initForm binds the action and occurrence combos as separate model
 * aspects. It then joins time, day and month into one string aspect through
 * ReoccurenceViewAspectAdapter, whose time is checked by ReoccurenceConverter. Changing the
 * occurrence type enables only the fields that type uses. Choosing a month trims the day list to
 * that month's length.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JTimeField;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * 
 * Editor for Activation Daemon entries in the tree.
 */
public class ActivationEntryPropSheet extends JConfigDialog implements ItemListener
{
    /**
     * Index 0 of each array is an empty "none" entry, so a selected index equals the day or month
     * number: "Monday" is index 2, "March" is index 3 and "31" is index 31. The saved schedule
     * string stores these indices, not the names.
     */
    public static final String[] DOW = { "", "Sunday", "Monday", "Tuesday", "Wednesday", 
        "Thursday", "Friday", "Saturday" };
    public static final String[] MOY = { "", "January", "February", "March", "April", "May", "June", "July",
        "August", "September", "October", "November", "December" };
    public static final String[] DOM = { "", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
        "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28",
        "29", "30", "31" };

    /**
     * Shared templates for 30-, 29- and 31-day lists. They are always copied with copyModel before
     * being set on a combo, because a DefaultComboBoxModel also holds the current selection, and
     * one shared instance would share it.
     */
    public static final DefaultComboBoxModel DOM30Model = new DefaultComboBoxModel(new String[] { "", "1",
        "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
        "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30" });
    public static final DefaultComboBoxModel DOM29Model = new DefaultComboBoxModel(new String[] { "", "1",
        "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
        "20", "21", "22", "23", "24", "25", "26", "27", "28", "29" });
    public static final DefaultComboBoxModel DOM31Model = new DefaultComboBoxModel(DOM);
    
    /**
     * Months treated as having 31 days. The nested adapter gives February 29 days and any other
     * named month 30.
     */
    public static final Vector days31Months = new Vector();
    static{
        days31Months.add("January");
        days31Months.add("March");
        days31Months.add("May");
        days31Months.add("July");
        days31Months.add("August");
        days31Months.add("October");
        days31Months.add("December");
    }
    
    /**
     * These are created in makeActionPanel and read directly by the nested adapter through its
     * propSheet reference.
     */
    protected JComboBox m_action;
    protected JComboBox m_reoccurence;
    protected JTimeField m_time;
    protected JComboBox m_day;
    protected JComboBox m_month;
    
    /**
     * Stays null until initForm runs, which is why itemStateChanged checks it first.
     */
    protected ViewAspectAdapter m_adapter;
    
    public ActivationEntryPropSheet( JConfigDialog parent, IAttributeDescription schemaElement)
    {
        super(parent, "activation.entry", schemaElement);
    }
    
    public void initUI() throws Exception
    {
        getContentPane().add( makePanel() );
    }
    
    public void initForm() throws Exception
    {
        createJComboBoxAdapter(ActivationDaemonPlugin.SCHEDULE_ACTION_TYPE, m_action, null);
        createJComboBoxAdapter(ActivationDaemonPlugin.SCHEDULE_OCCURS_TYPE, m_reoccurence, null);
        // The converter reads m_time itself, so it validates the field's hour and minute rather
        // than parsing the composed string.
        m_adapter = new ReoccurenceViewAspectAdapter( this, ModelAspectId.forName( 
                ActivationDaemonPlugin.SCHEDULE_OCCURS_VALUE.toString() ), m_time, m_day, m_month, 
                EditRule.ALWAYS, new ReoccurenceConverter( m_time ), getEditForm().getModelEditMediator() );
    }

    private JPanel makePanel()
    {
        JPartitionPanel p1 = new JPartitionPanel(true, "p,p,r", null);
        p1.add( makeActionPanel() );

        return p1;
    }

    private JPartitionPanel makeActionPanel()
    {
        m_action = new JComboBox(new String[] {"start", "stop"});
        m_reoccurence = new JComboBox(new String[] {"daily", "weekly", "monthly", "yearly"});
        m_time = new JTimeField(getCurrentTime());
        m_day = new JComboBox(DOM);
        // For a stored weekly entry the day list shows weekday names, so the saved index maps back
        // to a weekday instead of a date. getType reads the model, so the model must already be
        // set here.
        if(getType().equals("weekly"))
            m_day.setModel(new DefaultComboBoxModel(DOW));
        m_month = new JComboBox(MOY);
        // The adapter registers on this combo too. This listener switches which fields are
        // enabled, while the adapter's listener fires the change event.
        m_reoccurence.addItemListener( this );
        
        JPartitionPanel p = new JPartitionPanel("Action");
        p.addRow(getResourceLabel(ActivationDaemonPlugin.SCHEDULE_ACTION_TYPE), m_action );
        p.addRow(getResourceLabel(ActivationDaemonPlugin.SCHEDULE_OCCURS_TYPE), m_reoccurence );
        p.addRow("Time", m_time );
        p.addRow("Day", m_day );
        p.addRow("Month", m_month );
        return p;
    }
    
    private String getType()
    {
        ConfigBeanModel model = (ConfigBeanModel)getModel();
        // Reads the stored occurrence type of the entry being edited. The cast assumes the
        // dialog's model is a ConfigBeanModel.
        return (String)model.getData().getAttribute(ActivationDaemonPlugin.SCHEDULE_OCCURS_TYPE);
    }
    
    public String getTypedResourceKey()
    {
        return "MF_ACTIVATION_DAEMON";
    }
    
    private String getCurrentTime()
    {
        // Gives the time field its default value from the 24-hour clock, joined with a colon; for
        // example, 14:30 gives "14:30".
        Calendar currentTime = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append(currentTime.get(Calendar.HOUR_OF_DAY)).append(":").append(currentTime.get(Calendar.MINUTE));
        return sb.toString();
    }

    public void itemStateChanged( ItemEvent e )
    {
        if( m_adapter != null )
            ((ReoccurenceViewAspectAdapter)m_adapter).enableControls( (String)m_reoccurence.getSelectedItem() );
    }

    /**
     * Presents time, day and month as one string aspect of the form "time;day;month". Each part
     * appears only while its control is enabled.
     */
    public static class ReoccurenceViewAspectAdapter extends ViewAspectAdapter implements DocumentListener, ItemListener
    {
        private JTimeField m_viewTime;
        private JComboBox m_viewDay;
        private JComboBox m_viewMonth;
        
        private final ActivationEntryPropSheet propSheet;
        
        public ReoccurenceViewAspectAdapter( ActivationEntryPropSheet propSheet, ModelAspectId modelAspectId, JTimeField time, JComboBox day, JComboBox month, EditRule editRule, ViewValueConverter viewConverter, ModelEditMediator mediator )
        {
            super( modelAspectId, editRule, viewConverter, mediator );
            this.propSheet = propSheet;
            
            m_viewTime = time;
            m_viewDay = day;
            m_viewMonth = month;
            
            // Any edit to the time text, day, month or occurrence type reaches this adapter, which
            // fires a change event so the mediator records unapplied changes.
            m_viewTime.addDocumentListener( this );
            m_viewDay.addItemListener( this );
            m_viewMonth.addItemListener( this );
            propSheet.m_reoccurence.addItemListener( this );
        }
        
        public Component getViewComponent()
        {
            // The aspect spans three controls, so there is no single component to return. Editing
            // is always on, and setEditable has no effect.
            return null;
        }

        public boolean isEditable()
        {
            return true;
        }
        
        public void setEditable(boolean editable)
        {
        }

        public Object getViewAspectValue()
        {
            return getViewAspectStringValue();
        }

        public String getViewAspectStringValue()
        {
            // Worked example: a yearly entry with time text "08:30", day index 5 and month index 3
            // gives "08:30;05;03". A weekly entry on Monday gives "08:30;02", and a daily one
            // gives just "08:30".
            StringBuffer sb = new StringBuffer();
            
            if (m_viewTime.isEnabled())
            {
                sb.append(m_viewTime.getText());
            }
            if (m_viewDay.isEnabled())
            {
                sb.append(";").append(intToPaddedString(m_viewDay.getSelectedIndex()));
            }
            if (m_viewMonth.isEnabled())
            {
                sb.append(";").append(intToPaddedString(m_viewMonth.getSelectedIndex()));
            }
            
            return sb.toString();
        }

        protected void  setViewAspectValue(Object value) throws IllegalArgumentException
        {
            if( value == null )
                return;
            else if( value instanceof String )
                setViewAspectStringValue( (String)value );
            else
                throw new IllegalArgumentException("value must be a String - not a " + value.getClass().getName());
        }

        protected void setViewAspectStringValue(String value) throws IllegalArgumentException
        {
            if( value != null )
            {
                // Setting the enabled state from the stored type first matters for weekly entries.
                // It keeps the weekday list in place so that the day index below picks a weekday.
                ConfigBeanModel model = (ConfigBeanModel)(getModelEditMediator().getModel().getModelObject());
                enableControls( (String)model.getData().getAttribute(ActivationDaemonPlugin.SCHEDULE_OCCURS_TYPE) );
                // Tokens are positional: the first is the time text, the second the day index, the
                // third the month index. A non-numeric day or month token throws
                // NumberFormatException from parseInt.
                StringTokenizer tokens = new StringTokenizer( value, ";" );
                if( tokens.hasMoreTokens() )
                    m_viewTime.setText( tokens.nextToken() );
                if( tokens.hasMoreTokens() )
                    m_viewDay.setSelectedIndex( Integer.parseInt( tokens.nextToken() ) );
                if( tokens.hasMoreTokens() )
                    m_viewMonth.setSelectedIndex( Integer.parseInt( tokens.nextToken() ) );
            }
        }

        public void enableControls(String type)
        {
            // Read before anything changes. With no unapplied changes, as while a stored value is
            // loaded, the day list and selections are kept so stored indices stay valid. After
            // user edits, the day list is rebuilt and reset to its empty entry. An unrecognised
            // type matches no branch and leaves every control as it was.
            boolean edited = getModelEditMediator().hasUnappliedChanges();
            
            if(type.equals("daily"))
            {
                // daily - time - no day or month
                propSheet.m_time.setEnabled(true);

                propSheet.m_day.setEnabled(false);
                // Selecting "" moves to index 0. These fields are disabled, so
                // getViewAspectStringValue leaves them out of the saved string.
                propSheet.m_day.setSelectedItem("");
                propSheet.m_month.setEnabled(false);
                propSheet.m_month.setSelectedItem("");
            }
            else if(type.equals("weekly"))
            {
                // weekly - time - day - no month
                propSheet.m_time.setEnabled(true);

                propSheet.m_day.setEnabled(true);
                propSheet.m_month.setEnabled(false);
                if(edited)
                {
                    // Weekly uses weekday names, so index 1 means Sunday rather than the 1st.
                    propSheet.m_day.setModel(new DefaultComboBoxModel(DOW));
                    propSheet.m_day.setSelectedIndex(0);
                }
                propSheet.m_month.setSelectedItem("");
            }
            else if(type.equals("monthly"))
            {
                // monthly - time - day - no month
                propSheet.m_time.setEnabled(true);
                propSheet.m_day.setEnabled(true);
                propSheet.m_month.setEnabled(false);
                if(edited)
                {
                    // Monthly and yearly both go back to the full 31-day list. Month changes then
                    // narrow it through itemStateChanged.
                    propSheet.m_day.setModel(new DefaultComboBoxModel(DOM));
                    propSheet.m_day.setSelectedIndex(0);
                    propSheet.m_month.setSelectedIndex(0);
                }
                propSheet.m_month.setSelectedItem("");
            }
            else if(type.equals("yearly"))
            {
                // yearly - time - day - month
                propSheet.m_time.setEnabled(true);
                propSheet.m_day.setEnabled(true);
                propSheet.m_month.setEnabled(true);
                if(edited)
                {
                    propSheet.m_day.setModel(new DefaultComboBoxModel(DOM));
                    propSheet.m_day.setSelectedIndex(0);
                    propSheet.m_month.setSelectedIndex(0);
                    propSheet.m_month.setSelectedItem("");
                }
            }
        }

        public void changedUpdate(DocumentEvent e)
        {
            fireChangeEvent();
        }

        public void insertUpdate(DocumentEvent e)
        {
            fireChangeEvent();
        }

        public void removeUpdate(DocumentEvent e)
        {
            fireChangeEvent();
        }

        public void itemStateChanged( ItemEvent e )
        {
            // An empty selection counts as day 0. Any other text must parse as a day of the month.
            String dayStr = propSheet.m_day.getSelectedItem().toString();
            int day = 0;
            try
            {
                if(dayStr.length() > 0)
                {
                    day = (new Integer(dayStr)).intValue();
                }
            }
            catch (NumberFormatException ex) 
            {
                // the selected day is not a day of month (e.g. a weekday name)
                fireChangeEvent();
                // A weekday name cannot be checked against month length, so the change is reported
                // without touching the day list.
                return;
            }

            // the source is the month change combo box
            if(e.getSource() == propSheet.m_month)
            {
                // Only a month change reshapes the day list. Day changes fall through to the
                // change event below.
                String monthStr = propSheet.m_month.getSelectedItem().toString();
                if(monthStr.length() > 0)
                {
                    // If a month is selected, we have to reset the list of 
                    // days in accordance with the month selected
                    if(!days31Months.contains(monthStr))
                    {
                        // Worked example: day 31 with February chosen gives the 29-entry list with
                        // "29" selected. Day 15 keeps "15", and an empty day stays empty.
                        if(monthStr.equals("February"))
                        {
                            // February
                            propSheet.m_day.setModel(copyModel(DOM29Model));
                            if(day > 29)
                            {
                                propSheet.m_day.setSelectedItem("29");
                            }
                            else if(day == 0)    
                            {
                                propSheet.m_day.setSelectedItem("");
                            }
                            else
                            {
                                propSheet.m_day.setSelectedItem(dayStr);
                            }
                        }
                        else
                        {
                            // April, June, September, November
                            propSheet.m_day.setModel(copyModel(DOM30Model));
                            // A 30-day month lowers day 31 to "30". Any other day is selected
                            // again unchanged.
                            if(day == 31)
                            {
                                propSheet.m_day.setSelectedItem("30");
                            }
                            else if(day == 0)
                            {
                                propSheet.m_day.setSelectedItem("");
                            }
                            else
                            {
                                propSheet.m_day.setSelectedItem(dayStr);
                            }
                        }
                    }
                    else
                    {
                        // The full list holds every day, so the previous day text can always be
                        // selected again.
                        propSheet.m_day.setModel(copyModel(DOM31Model));
                        propSheet.m_day.setSelectedItem(dayStr);
                    }
                }
                else // no month selected - ensure all days are available
                {
                    propSheet.m_day.setModel(copyModel(DOM31Model));
                    propSheet.m_day.setSelectedItem(dayStr);
                }
            }
            fireChangeEvent();
        }
        
        private String intToPaddedString(int num)
        {
            // Worked examples: 3 gives "03" and 12 gives "12". Index 0 gives "0", and -1 (no
            // selection) gives an empty string.
            if(num < 0) return "";
            else if(num > 0 && num < 10) 
                return new StringBuffer().append("0").append(Integer.toString(num)).toString();
            else return Integer.toString(num);
        }

        private static DefaultComboBoxModel copyModel(DefaultComboBoxModel src)
        {
            // Builds a fresh model holding the same items, so the target combo never shares
            // selection state with the static template. The Vector constructor selects the first
            // item, here the empty entry, until setSelectedItem overrides it.
            Vector items = new Vector();
            for (int i = 0; i < src.getSize(); i++)
                items.add(src.getElementAt(i));
            return new DefaultComboBoxModel(items);
        }
    }
    
    /**
     * An inner class, so it can reach the static stringClass cache shared with getModelClass.
     */
    class ReoccurenceConverter implements ViewValueConverter
    {
        JTimeField m_time;
        
        public ReoccurenceConverter( JTimeField time )
        {
            m_time = time;
        }

        public Object  viewValueToModel(Object value) throws ViewValueConversionException
        {
            if( value == null ) 
                return null;
            else if( value instanceof String )
            {
                // verify the time
                try
                {
                    // Validation uses the time field's own hour and minute text, not the passed
                    // string. For example, hour "24" is rejected with the range message, while
                    // non-numeric text such as "ab" gives the generic "not a valid time" message.
                    int hour = Integer.parseInt( m_time.getHourText() );
                    int min = Integer.parseInt( m_time.getMinuteText() ); 
                    
                    if( hour < 0 || hour > 23 )
                        throw new ViewValueConversionException( "The value '" + m_time.getHourText() + "' is not a valid hour. Valid value must be in range 0..23" );
                    else if( min < 0 || min > 59 )
                        throw new ViewValueConversionException( "The value '" + m_time.getMinuteText() + "' is not a valid minute. Valid value must be in range 0..59" );
                }
                catch (NumberFormatException e)
                {
                    throw new ViewValueConversionException( "The value '" + value + "' is not a valid time" );
                }
                // On success the composed string is passed to the model unchanged. Non-String
                // values pass through without any check.
                return value;
            }
            else
            {
                return value;
            }
        }

        public boolean      isViewValueToModelSupported()
        {
            return true;
        }

        public Object       modelValueToView(Object value)  throws ViewValueConversionException
        {
            return value; 
        }

        public Class        getViewClass()
        {
            // Looks up the String class once and caches it in the static field, which both
            // accessors share.
            return stringClass == null ? stringClass = classForName("java.lang.String") : stringClass;
        }

        public Class        getModelClass()
        {
            return stringClass == null ? stringClass = classForName("java.lang.String") : stringClass;
        }

        public String[]     getViewStringValues()
        {
            return null;
        }
    }

    static Class stringClass;
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the converter's
     * accessors need no throws clause.
     */
    static Class classForName(String name) 
    {
        // same as Class.forName(name) but wraps the ClassNotFoundException
        try 
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
