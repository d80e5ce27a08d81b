/*
 * Builds a dialog for editing one scheduled entry: an action (start or stop), a reoccurence
 * (daily, weekly, monthly or yearly), and a time with an optional day and month. initUI creates
 * the controls, and initForm binds the action and reoccurence lists to their model attributes and
 * binds time, day and month together as one string aspect through ReoccurenceViewAspectAdapter,
 * whose values ReoccurenceConverter checks. Picking a reoccurence enables the matching controls
 * and swaps the day list, and picking a month trims the day list to that month's length. The
 * stored value joins the enabled parts with ";", as in "10:30;05;03", with the day and month given
 * as list indices.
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
 * Listens to its own reoccurence list so that a new choice can re-enable the time, day and month
 * controls through the adapter.
 */
public class ActivationEntryPropSheet extends JConfigDialog implements ItemListener
{
    protected JComboBox m_action;
    protected JComboBox m_reoccurence;
    protected JTimeField m_time;
    protected JComboBox m_day;
    protected JComboBox m_month;
    protected ViewAspectAdapter m_adapter;
    
    /**
     * Weekday and month names start with a blank entry, so a list index equals the day or month
     * number: MOY index 3 is "March" and DOW index 1 is "Sunday".
     */
    public static final String[] DOW = { "", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    public static final String[] MOY = { "", "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
    
    /**
     * Day numbers with a blank at index 0, so index 15 holds "15".
     */
    public static final String[] DOM =
    { "", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23",
      "24", "25", "26", "27", "28", "29", "30", "31" };

    /**
     * Templates for the day list; each sheet is given its own copy, so no selection or listener
     * is shared between instances.
     */
    public static final DefaultComboBoxModel DOM30Model = new DefaultComboBoxModel(new String[]
            { "", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", 
              "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23",
              "24", "25", "26", "27", "28", "29", "30" });
              
    public static final DefaultComboBoxModel DOM29Model = new DefaultComboBoxModel(new String[]
            { "", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", 
              "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23",
              "24", "25", "26", "27", "28", "29" });
              
    /**
     * Full 31-day template, built from DOM.
     */
    public static final DefaultComboBoxModel DOM31Model = new DefaultComboBoxModel(DOM);
    
    /**
     * Names of the months with 31 days; the adapter checks a chosen month against this to size the
     * day list.
     */
    public static final Vector days31Months = new Vector();
    
    static
    {
        days31Months.add("January");days31Months.add("March");days31Months.add("May");days31Months.add("July");
        days31Months.add("August");days31Months.add("October");days31Months.add("December");
    }

    public ActivationEntryPropSheet( JConfigDialog parent, IAttributeDescription attributeDescription )
    {
        super( parent, "activation.entry", attributeDescription );
    }

    public void initUI() throws Exception
    {
        // load the form content
        JPanel panel = makePanel();
        getContentPane().add( panel );
    }

    /**
     * Relies on the controls that makePanel has already created; run before them, the adapters
     * would be given null components.
     */
    public void initForm() throws Exception
    {
        createJComboBoxAdapter( ActivationDaemonPlugin.SCHEDULE_ACTION_TYPE, m_action, null );
        createJComboBoxAdapter( ActivationDaemonPlugin.SCHEDULE_OCCURS_TYPE, m_reoccurence, null );

        // Binds time, day and month as one model aspect, so an edit to any of them goes through
        // this adapter and its converter.
        m_adapter = new ReoccurenceViewAspectAdapter(this, 
                                                ModelAspectId.forName( ActivationDaemonPlugin.SCHEDULE_OCCURS_VALUE.toString() ), 
                                                m_time, m_day, m_month, EditRule.ALWAYS, 
                                                new ReoccurenceConverter( m_time ), getEditForm().getModelEditMediator() );
    }
    
    
    private JPanel makePanel()
    {
        JPartitionPanel pgForm = new JPartitionPanel( true, "p,p,r", null );
        pgForm.add( makeActionPanel() );
        return pgForm;
    }
    
    private JPartitionPanel makeActionPanel()
    {
        // The item strings must match those tested in enableControls, since an unmatched
        // reoccurence changes no control.
        m_action = new JComboBox(new String[] {"start", "stop"});
        m_reoccurence = new JComboBox(new String[] {"daily", "weekly", "monthly", "yearly"});
        // Starts the time field at the current time; makeActionPanel leaves the day list empty
        // until enableControls gives it a model.
        m_time = new JTimeField( getCurrentTime());
        m_day = new JComboBox();
        m_month = new JComboBox(MOY);
        
        m_reoccurence.addItemListener(this);
        
        JPartitionPanel pg = new JPartitionPanel( "Action" );
        pg.addRow( getResourceLabel( ActivationDaemonPlugin.SCHEDULE_ACTION_TYPE ), m_action );
        pg.addRow( getResourceLabel( ActivationDaemonPlugin.SCHEDULE_OCCURS_TYPE ), m_reoccurence );
        pg.addRow( "Time", m_time );
        pg.addRow( "Day", m_day );
        pg.addRow( "Month", m_month );
        return pg;
    }
    
    public String getTypedResourceKey()
    {
        return "MF_ACTIVATION_DAEMON";
    }
    
    /**
     * Uses the 12-hour HOUR field and appends the minute with no padding, so 3:07 PM becomes
     * "3:7".
     */
    private String getCurrentTime()
    {
        Calendar cal = Calendar.getInstance();
        StringBuffer time = new StringBuffer();
        time.append( cal.get( Calendar.HOUR )).append( ":" ).append( cal.get( Calendar.MINUTE ));
        return time.toString();
    }
    
    public void itemStateChanged(ItemEvent itemEvent)
    {
        // enable the time/day/month controls that fit the chosen reoccurence
        if (m_adapter != null)
            ((ReoccurenceViewAspectAdapter) m_adapter).enableControls((String) m_reoccurence.getSelectedItem());
    }
    
    public static class ReoccurenceViewAspectAdapter extends ViewAspectAdapter implements DocumentListener, ItemListener
    {
        private JTimeField m_viewTime;
        private JComboBox m_viewDay;
        private JComboBox m_viewMonth;
        private final ActivationEntryPropSheet propSheet;
        
        /**
         * Registers for text edits in the time field and selection changes in the day and month
         * lists, so that each edit reaches the mediator as a change event.
         */
        public ReoccurenceViewAspectAdapter( ActivationEntryPropSheet parent, ModelAspectId adId, JTimeField viewTime, JComboBox day, JComboBox month, EditRule baseAspectEditRule, ViewValueConverter viewConverter, ModelEditMediator model )
        {
            super( adId, baseAspectEditRule, viewConverter, model );
            propSheet = parent;
            m_viewTime = viewTime;
            m_viewDay = day;
            m_viewMonth = month;
            m_viewTime.addDocumentListener( this );
            m_viewDay.addItemListener(this);
            m_viewMonth.addItemListener(this);
            parent.m_day.addItemListener(this);
        }
        
        public Component getViewComponent()
        {
            return null;
        }
        
        /**
         * Always reports editable and ignores setEditable; the controls are enabled and disabled
         * by enableControls instead.
         */
        public boolean isEditable() 
        {
            return true;
        }
        
        public void setEditable( boolean b ) 
        {
        }

        public Object getViewAspectValue() 
        {
            return getViewAspectStringValue();
        }

        /**
         * Writes only the enabled controls, each day or month as its list index passed through
         * intToPaddedString. For yearly with 10:30, day "5" and March this gives "10:30;05;03";
         * for weekly with Monday it gives "10:30;02"; a blank day at index 0 gives "0".
         */
        public String getViewAspectStringValue() 
        {
            StringBuffer viewValue = new StringBuffer();
            if ( m_viewTime.isEnabled() )
                viewValue.append(m_viewTime.getText());

            if ( m_viewDay.isEnabled() )
                viewValue.append(";" + intToPaddedString(m_viewDay.getSelectedIndex()));
               
            if ( m_viewMonth.isEnabled() )
                viewValue.append(";" + intToPaddedString(m_viewMonth.getSelectedIndex()));
            
            return viewValue.toString();
        }
        
        /**
         * A null value leaves the controls as they are; any non-String value is rejected.
         */
        protected void setViewAspectValue( Object viewValue ) throws IllegalArgumentException 
        {
            if ( viewValue == null )
                return;
            
            if ( viewValue instanceof String )
            {
                setViewAspectStringValue( (String) viewValue );
            }
            else
            {
                throw new IllegalArgumentException( "value must be a String - not a " + viewValue.getClass().getName() ); 
            }
        }
        
        protected void setViewAspectStringValue( String viewValue ) throws IllegalArgumentException 
        {
            if ( viewValue == null )
                return;

            // Reads the reoccurence from the model rather than from the list, so the controls and
            // day list match the stored entry before any index is applied.
            String reoccurence = (String)((ConfigBeanModel)getModelEditMediator().getModel().getModelObject()).getData().getAttribute(ActivationDaemonPlugin.SCHEDULE_OCCURS_TYPE);
            // Must run before the indices are set, because it replaces the day list's model and
            // would otherwise discard the selection.
            enableControls(reoccurence);
            // Parts are read in order time, day, month; missing trailing parts leave those
            // controls unchanged. "10:30;05" selects index 5, which is "5" in the day-number list
            // and "Thursday" in the weekday list.
            StringTokenizer st = new StringTokenizer( viewValue, ";" );
            if ( st.hasMoreTokens() )
                m_viewTime.setText( st.nextToken() );
            
            if ( st.hasMoreTokens())
                m_viewDay.setSelectedIndex(Integer.parseInt(st.nextToken()));
            
            // The month is set after the day, so the month listener can trim the day list and
            // clamp the day already chosen, e.g. day 31 with February becomes 29.
            if ( st.hasMoreTokens())
                m_viewMonth.setSelectedIndex(Integer.parseInt(st.nextToken()));
        }

        
        public void enableControls(String reoccurence)
        {
            // Daily uses only the time; the day and month are disabled and reset to blank, so
            // getViewAspectStringValue leaves them out.
            if (reoccurence.equals("daily"))
            {
                propSheet.m_time.setEnabled(true);
                propSheet.m_day.setEnabled(false);
                propSheet.m_day.setSelectedItem("");
                propSheet.m_month.setEnabled(false);
                propSheet.m_month.setSelectedItem("");
            }
            else if (reoccurence.equals("weekly"))
            {
                propSheet.m_time.setEnabled(true);
                propSheet.m_day.setEnabled(true);
                // Weekly shows weekday names in the day list; a fresh model is built each time, so
                // the earlier day selection is not kept.
                propSheet.m_day.setModel( new DefaultComboBoxModel(DOW));
                propSheet.m_month.setEnabled(false);
                propSheet.m_month.setSelectedItem("");
            }
            else if (reoccurence.equals("monthly"))
            {
                propSheet.m_time.setEnabled(true);
                propSheet.m_day.setEnabled(true);
                // Monthly offers days 1 to 31 whatever the month, because the month list is
                // disabled.
                propSheet.m_day.setModel( new DefaultComboBoxModel(DOM));
                propSheet.m_month.setEnabled(false);
                propSheet.m_month.setSelectedItem("");
            }
            else if (reoccurence.equals("yearly"))
            {
                propSheet.m_time.setEnabled(true);
                propSheet.m_day.setEnabled(true);
                propSheet.m_day.setModel( new DefaultComboBoxModel(DOM));
                // Yearly enables all three controls; the month keeps its current selection, and
                // choosing a month later resizes the day list.
                propSheet.m_month.setEnabled(true);
            }
        }


        /**
         * Any edit of the time text raises a change event, so the mediator reads the new view
         * value.
         */
        public void changedUpdate( DocumentEvent e ) 
        {
            fireChangeEvent();
        }

        public void insertUpdate( DocumentEvent e ) 
        {
            fireChangeEvent();
        }

        public void removeUpdate( DocumentEvent e ) 
        {
            fireChangeEvent();
        }

        /**
         * Reads the current day as a number first, with a blank day taken as 0; this number
         * decides which day is selected once the list is resized.
         */
        public void itemStateChanged(ItemEvent itemEvent)
        {
            int index = 0;
            String selectedDay = propSheet.m_day.getSelectedItem().toString();
            try
            {
                if (selectedDay.length() > 0)
                    index = new Integer(propSheet.m_day.getSelectedItem().toString()).intValue();
            }
            catch (NumberFormatException nfe)
            {
                // Weekday names such as "Monday" do not parse. In that case the method returns
                // without resizing the list, but the change is still reported.
                fireChangeEvent();
                return;
            }
            // The day list is resized only when the event comes from the month list and a month is
            // chosen; a day-list event just reports the change.
            if ((itemEvent.getSource() == propSheet.m_month) && 
                (propSheet.m_month.getSelectedItem().toString().length() > 0))
            {
                String month = propSheet.m_month.getSelectedItem().toString();

                if (!days31Months.contains(month))
                {
                    if (month.equals("February"))
                    {
                        // February gets 29 days; a chosen 30 or 31 is clamped to "29", a blank day
                        // stays blank, and any other day is kept.
                        propSheet.m_day.setModel(copyModel(DOM29Model));
                        if (index > 29)
                        {
                            propSheet.m_day.setSelectedItem("29");
                        }
                        else
                        {
                            if (index == 0)
                                propSheet.m_day.setSelectedItem("");
                            else
                                propSheet.m_day.setSelectedItem(selectedDay);
                        }
                    }
                    else
                    {
                        // Other short months get 30 days; only a chosen 31 needs clamping, e.g.
                        // day 31 with April selects "30".
                        propSheet.m_day.setModel(copyModel(DOM30Model));
                        if (index == 31)
                        {
                            propSheet.m_day.setSelectedItem("30");
                        }
                        else
                        {
                            if (index == 0)
                                propSheet.m_day.setSelectedItem("");
                            else
                                propSheet.m_day.setSelectedItem(selectedDay);
                        }
                    }
                }
                else
                {
                    // Months in days31Months get the full list, so the chosen day always exists
                    // there.
                    propSheet.m_day.setModel(copyModel(DOM31Model));
                    propSheet.m_day.setSelectedItem(selectedDay);
                }
            }
            else if ((itemEvent.getSource() == propSheet.m_month) &&
                     (propSheet.m_month.getSelectedItem().toString().length() == 0))
            {
                // no month selected: offer all 31 days
                propSheet.m_day.setModel(copyModel(DOM31Model));
                propSheet.m_day.setSelectedItem(selectedDay);
            }
            fireChangeEvent();
        }
        
        /**
         * Maps an index to the stored text: -1 (nothing selected) gives "", 0 gives "0", 7 gives
         * "07" and 12 gives "12".
         */
        private String intToPaddedString( int i )
        {
            if (i < 0)
                return "";
            else if (i > 0 && i < 10)
                return "0" + Integer.toString( i );
            else
                return Integer.toString( i );
        }

        /**
         * Builds a new model from the template's items, so that selecting in one sheet never
         * changes the shared static template.
         */
        private static DefaultComboBoxModel copyModel(DefaultComboBoxModel src)
        {
            Vector items = new Vector();
            for (int i = 0; i < src.getSize(); i++)
                items.add(src.getElementAt(i));
            return new DefaultComboBoxModel(items);
        }
    
    }

    /**
     * Passes values through unchanged in both directions and only checks the time on the way to
     * the model.
     */
    class ReoccurenceConverter implements ViewValueConverter
    {
        JTimeField m_time;

        public ReoccurenceConverter( JTimeField time )
        {
            m_time = time;
        }

        public Object modelValueToView( Object modelValue ) throws ViewValueConversionException 
        {
            return modelValue;
        }
    
        /**
         * Checks the time field's hour and minute texts, not the given string, then returns that
         * string unchanged; non-String values are passed through without a check.
         */
        public Object viewValueToModel( Object viewValue ) throws ViewValueConversionException 
        {
            if (viewValue == null)
                return null;
            if (viewValue instanceof String)
            {
                try 
                {
                    // Check if time is correct
                    int hour = Integer.parseInt(m_time.getHourText());
                    int minute = Integer.parseInt(m_time.getMinuteText());
                    
                    // Hours must be 0 to 23 and minutes 0 to 59, so an hour of "24" is rejected
                    // with the hour text in the message.
                    if ((hour < 0)||(hour > 23))
                    {
                        throw new ViewValueConversionException( "The value '" + m_time.getHourText() + "' is not a valid hour. Valid value must be in range 0..23" );
                    }
                    if ((minute < 0)||(minute > 59))
                    {
                        throw new ViewValueConversionException( "The value '" + m_time.getMinuteText() + "' is not a valid minute. Valid value must be in range 0..59" );
                    }
                }
                catch (NumberFormatException nfe)
                {
                    // Text that is not a number, such as an empty hour, is reported with the whole
                    // view value rather than the failing part.
                    throw new ViewValueConversionException( "The value '" + viewValue + "' is not a valid time" );
                }
            }
  
            return viewValue;
        }

        
        public String[] getViewStringValues() 
        {
            return null;
        }

        public boolean isViewValueToModelSupported() 
        {
            return true;
        }
        
        public Class getModelClass() 
        {
            // Looks up String once and caches it in the shared static field for the model and view
            // class methods.
            return (stringClass == null) ? (stringClass = classForName( "java.lang.String" )) : stringClass;
        }

        public Class getViewClass() 
        {
            return (stringClass == null) ? (stringClass = classForName( "java.lang.String" )) : stringClass;
        }
    }

    /**
     * Cache for the String class, filled by the first call to getModelClass or getViewClass.
     */
    static Class stringClass;

    static Class classForName( String name )
    {
        try 
        {
            return Class.forName( name );
        } 
        catch (ClassNotFoundException cnfe) 
        {
            // Turns the checked lookup failure into an unchecked error, so callers need no try
            // block.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
}
