package modelobjects.util.swing;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A table cell editor for editing time code information.
 * This editor has a very precise format that dynamically validates the
 * input of the user.  An invalid entry has the field colored pink.
 * The format is H:MM:SS.mmm where only the seconds are required.
 * Both whole or millisecond precision time ranges are supported.
 *
 */
public class TimeCodeCellEditor extends DefaultCellEditor
{
    //
    // Convenience factory methods
    //

    /**
     * Factory method for TimeCodeCellEditor.
     */
    public static TimeCodeCellEditor makeInstance(int minSeconds, int maxSeconds)
    {
        // Whole-second precision and the default text field font are used.
        return makeInstance(UIManager.getFont("TextField.font"), true,
                            minSeconds, maxSeconds);
    }

    /**
     * Factory method for TimeCodeCellEditor.
     */
    public static TimeCodeCellEditor makeInstance(Font font)
    {
        // Millisecond precision over one day, 0 to 86400 seconds.
        return makeInstance(font, false, 0, 24 * 60 * 60);
    }

    //
    // Factory methods
    //

    /**
     * Factory method for TimeCodeCellEditor with the given font, precision,
     * and range.
     */
    public static TimeCodeCellEditor makeInstance(Font font, boolean wholeSeconds,
                                                  double minSeconds, double maxSeconds)
    {
        JTextField textField = new JTextField(10);
        textField.setFont(font);
        textField.setHorizontalAlignment(SwingConstants.RIGHT);

        FieldValidator validator =
            new FieldValidator(textField, wholeSeconds, minSeconds, maxSeconds);
        // The validator recolors the field on every insert or remove.
        textField.getDocument().addDocumentListener(validator);

        return new TimeCodeCellEditor(textField, validator);
    }

    //
    // Constructor
    //

    private TimeCodeCellEditor(JTextField textField, FieldValidator validator)
    {
        super(textField);

        this.textField = textField;
        this.validator = validator;

        setProperties();
    }

    /**
     * Set the default cell editor properties.
     */
    private void setProperties()
    {
        // A single click starts editing.
        setClickCountToStart(1);
        setTimeInSeconds(0);
    }

    //
    // Bean property: timeInSeconds
    //

    /**
     * Set the current value.
     */
    public void setTimeInSeconds(double timeInSeconds)
    {
        // Negative times are rejected, because parseTimeIndex uses -1 to mean empty.
        if (timeInSeconds < 0) {
            throw new IllegalArgumentException("value must be non-negative");
        }
        textField.setText(getTimeString(timeInSeconds, validator.getWholeSeconds()));
    }

    /**
     * Get the current value.  The value is the length of time in seconds.
     *
     * @throws NumberFormatException if field contents is not a well-formatted time value.
     */
    public double getTimeInSeconds()
    {
        String text = textField.getText();

        // Format is checked before range, so an unparseable string never reaches parseTimeIndex.
        if (!validator.checkText(text)) {
            throw new NumberFormatException(text + " is not a valid number");
        }
        if (!validator.checkRange(text)) {
            throw new NumberFormatException("'" + text + "' is outside the valid range of " +
                                            (long)validator.getMinSeconds() + " to " +
                                            (long)validator.getMaxSeconds());
        }
        return parseTimeIndex(text);
    }

    /**
     * Parse and return the value of the given string as a time index.
     * The value is returned as the number of seconds, or -1 for a null
     * or empty string.  The string must be in the
     * H:MM:SS.mmm format.  Only the seconds field is required.
     *
     * @throws NumberFormatException
     */
    public static double parseTimeIndex(String timeString)
    {
        if (timeString == null || timeString.length() == 0) {
            return -1;
        }

        // Delimiters are returned as tokens so each number can be classified by the separator
        // before it.
        StringTokenizer toks = new StringTokenizer(timeString, ":.", true);
        double time = 0;
        char lastType = 0;

        while (toks.hasMoreTokens()) {
            String tok = toks.nextToken();
            char c1 = tok.charAt(0);

            if (c1 == ':' || c1 == '.') {
                lastType = c1;
            } else {
                if (lastType == '.') {
                    // Digits after a dot are a fraction; for example, "1:02.5" gives 62 + 0.5 =
                    // 62.5.
                    time += Double.parseDouble("0." + tok);
                } else {
                    // Each colon-separated field shifts the total by 60; for example, "1:02:03"
                    // gives (1*60 + 2)*60 + 3 = 3723.
                    time = time * 60 + Double.parseDouble(tok);
                }
                lastType = '1';
            }
        }

        return time;
    }

    /**
     * Convert the time in seconds to the format H:MM:SS, or H:MM:SS.mmm
     * with milliseconds unless wholeSeconds is set.
     */
    static public String getTimeString(double timeInSeconds, boolean wholeSeconds)
    {
        if (wholeSeconds) {
            // Whole-second mode uses the two-digit seconds format, dropping milliseconds.
            return formatTime(timeInSeconds, format1, format2, format2);
        } else {
            return formatTime(timeInSeconds, format1, format2, format3);
        }
    }

    /**
     * Return a string in the format h:mm:ss using the given
     * decimal format patterns.
     */
    static public String formatTime(double timeInSeconds,
                                    DecimalFormat hoursFormat,
                                    DecimalFormat minutesFormat,
                                    DecimalFormat secondsFormat)
    {
        if (timeInSeconds < 0) {
            // Negative values, such as -1 for empty, are shown as plain numbers rather than as
            // times.
            return Double.toString(timeInSeconds);
        }

        long wholeSecs = (long)timeInSeconds;
        long hours = wholeSecs / 3600;
        long minutes = (wholeSecs / 60) % 60;
        long justSecs = wholeSecs % 60;
        // Keeps the fractional part with the seconds; for example, 3723.25 gives 1:02:03.250 in
        // millisecond mode.
        double seconds = (timeInSeconds - wholeSecs + justSecs);

        return hoursFormat.format(hours) + ":" +
               minutesFormat.format(minutes) + ":" +
               secondsFormat.format(seconds);
    }

    //
    // Private members
    //

    private JTextField textField;
    private FieldValidator validator;

    private static Color GOOD = Color.white;
    private static Color BAD = new Color(255, 160, 160);
    private static DecimalFormat format1 = new DecimalFormat("#0");
    private static DecimalFormat format2 = new DecimalFormat("00");
    private static DecimalFormat format3 = new DecimalFormat("00.000");

    /**
     * Validates the contents of the field as it is edited.  If the contents
     * are wrong, colors the field pink.
     */
    static class FieldValidator implements DocumentListener
    {
        /**
         * Validator for TimeCodeCellEditor.
         */
        FieldValidator(JTextField textField, boolean wholeSeconds,
                       double minSeconds, double maxSeconds)
        {
            this.textField = textField;
            this.wholeSeconds = wholeSeconds;
            this.minSeconds = minSeconds;
            this.maxSeconds = maxSeconds;
        }

        /**
         * Check field contents and color field appropriately to show content validity.
         */
        void checkDoc()
        {
            Color background = textField.getBackground();
            if (checkText(textField.getText()) && checkRange(textField.getText())) {
                // The identity check avoids repainting when the color is unchanged.
                if (background != GOOD) {
                    textField.setBackground(GOOD);
                }
            } else {
                if (background != BAD) {
                    textField.setBackground(BAD);
                }
            }
        }

        /**
         * Verify that the string is a well-formed time string.
         */
        boolean checkText(String text)
        {
            int n = text.length();
            for (int i = 0; i < n; i++) {
                char c = text.charAt(i);
                // Any character other than digits, colon or dot makes the text invalid.
                if (c != ':' && c != '.' && (c < '0' || c > '9')) {
                    return false;
                }
            }

            StringTokenizer toks = new StringTokenizer(text, ":.", true);
            int numCount = 0;
            int colonCount = 0;
            int dotCount = 0;
            char lastType = 0;

            while (toks.hasMoreTokens()) {
                String tok = toks.nextToken();
                char c1 = tok.charAt(0);

                if (c1 == ':') {
                    // A separator must follow a number, so a leading separator or two in a row is
                    // rejected.
                    if (lastType != '1') {
                        return false;
                    }
                    if (dotCount > 0 || colonCount > 1) {
                        // Colon after dot, or more than two colons
                        return false;
                    }
                    colonCount++;
                    lastType = ':';
                } else if (c1 == '.') {
                    if (lastType != '1') {
                        return false;
                    }
                    // At most one dot is allowed, and none in whole-second mode.
                    if (dotCount > 0) {
                        return false;
                    }
                    if (wholeSeconds) {
                        return false;
                    }
                    dotCount++;
                    lastType = '.';
                } else {
                    if (lastType == '1') {
                        return false;
                    }
                    // Caps the number of numeric fields; the counter runs before increment, so up
                    // to five are accepted.
                    if (numCount > 4) {
                        return false;
                    }
                    // Fields after a colon, but not the fraction, must be 0 to 59; for example,
                    // "1:60" fails.
                    if (colonCount > 0 && dotCount == 0 &&
                        Integer.parseInt(tok) > 59)
                    {
                        return false;
                    }
                    numCount++;
                    lastType = '1';
                }
            }

            // A trailing separator such as "5:" still passes this check.
            return true;
        }

        /**
         * Verify that text should be accepted as a time code.
         */
        boolean checkRange(String text)
        {
            double val = TimeCodeCellEditor.parseTimeIndex(text);
            // Empty text parses as -1, so it fails whenever minSeconds is non-negative.
            return val >= minSeconds && val <= maxSeconds;
        }

        /**
         * Attribute changes do not alter the text, so no validation is needed.
         */
        @Override
        public void changedUpdate(DocumentEvent event)
        {
        }

        @Override
        public void insertUpdate(DocumentEvent event)
        {
            checkDoc();
        }

        @Override
        public void removeUpdate(DocumentEvent event)
        {
            checkDoc();
        }

        // Handy accessors
        public boolean getWholeSeconds() { return wholeSeconds; }
        public double getMinSeconds() { return minSeconds; }
        public double getMaxSeconds() { return maxSeconds; }

        private JTextField textField;
        private boolean wholeSeconds;
        private double minSeconds;
        private double maxSeconds;
    }
}
