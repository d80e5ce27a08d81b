// Stand-in for com.bradetec.ma.gui.util.JTimeField of the management console: a field for a time
// of day as "HH:MM".
package com.bradetec.ma.gui.util;

import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * A text field holding "HH:MM"; the hour is the text before the colon, the minute after it.
 */
public class JTimeField extends JTextField
{
    public JTimeField(String time)
    {
        super(time, 5);
    }

    public void addDocumentListener(DocumentListener listener)
    {
        getDocument().addDocumentListener(listener);
    }

    public String getHourText()
    {
        String text = getText().trim();
        int i = text.indexOf(':');
        return (i < 0) ? text : text.substring(0, i).trim();
    }

    public String getMinuteText()
    {
        String text = getText().trim();
        int i = text.indexOf(':');
        return (i < 0) ? "" : text.substring(i + 1).trim();
    }
}
