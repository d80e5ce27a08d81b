package modelobjects.util.swing;

import java.awt.Color;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Basic table cell editor.

<p>Use setCellEditor of TableColumn to install.
*/

public class BasicTableCellEditor extends DefaultCellEditor {
/** Convert a String to an object. */

public abstract static class StringConverter {
    /** Convert <code>string</code> object to a new object of a particular type.
     *
     * @throws IllegalArgumentException if invalid input.
     */

    public abstract Object convert(String string);
}

/** No-operation converter */

public static class NoopConverter extends StringConverter {
    public Object convert(String string) {
        return string;
    }
}

/** Convert a String to a Boolean. */

public static class BooleanConverter extends StringConverter {
    public Object convert(String string) {
        return Boolean.valueOf(string);
    }
}


/** Convert a String to a Integer */

public static class IntegerConverter extends StringConverter {
    public Object convert(String string) {
        // decode also accepts hex and octal forms, e.g. "0x1F" gives 31 and "010" gives 8;
        // out-of-range values throw NumberFormatException.
        return Integer.decode(string);
    }
}

/** Convert a String to a Long */

public static class LongConverter extends StringConverter {
    public Object convert(String string) {
        return Long.decode(string);
    }
}

/** Convert a String to a Short */

public static class ShortConverter extends StringConverter {
    public Object convert(String string) {
        return Short.decode(string);
    }
}

/** Convert a String to a Byte */

public static class ByteConverter extends StringConverter {
    public Object convert(String string) {
        return Byte.decode(string);
    }
}

/** Convert a String to a Float */

public static class FloatConverter extends StringConverter {
    public Object convert(String string) {
        return Float.valueOf(string);
    }
}

/** Convert a String to a Double */

public static class DoubleConverter extends StringConverter {
    public Object convert(String string) {
        return Double.valueOf(string);
    }
}
/** Convert a String to a Java identifier.

@throws java.lang.IllegalArgumentException if not a valid Java name
(does not check against reserved words).
 */

public static class JavaIdentifierConverter extends StringConverter {
    public Object convert(String string) {
        // A null string is treated as empty, so both are rejected with the same message.
        int length = (string == null)? 0: string.length();

        if (length == 0)
            throw new IllegalArgumentException("null name");

        for (int cno = 0; cno < length; ++cno) {
            char ch = string.charAt(cno);

            // The first character follows stricter rules than the rest, e.g. "1abc" fails while
            // "a1bc" passes.
            if (cno == 0) {
                if (!Character.isJavaIdentifierStart(ch))
                    throw new IllegalArgumentException(
                            "bad first character in name");
            } else {
                if (!Character.isJavaIdentifierPart(ch))
                    throw new IllegalArgumentException(
                            "bad character in name");
            }
        }

        return string;
    }
}

/** Create a cell editor for a class appropriate to it. */

public static BasicTableCellEditor makeCellEditor(Class cellType) {
    if (cellType == Boolean.class)
        return makeBooleanEditor();
    else if (cellType == String.class)
        return makeStringEditor();
    else if (cellType == Integer.class)
        return makeNumericEditor(new IntegerConverter());
    else if (cellType == Long.class)
        return makeNumericEditor(new LongConverter());
    else if (cellType == Float.class)
        return makeNumericEditor(new FloatConverter());
    else if (cellType == Double.class)
        return makeNumericEditor(new DoubleConverter());
    else if (cellType == Byte.class)
        return makeNumericEditor(new ByteConverter());
    else if (cellType == Short.class)
        return makeNumericEditor(new ShortConverter());
    else
        return makeStringEditor();
}

/** Create a cell editor appropriate for a boolean column. */

public static BasicTableCellEditor makeBooleanEditor() {
    Object[] items = {Boolean.FALSE, Boolean.TRUE};

    JComboBox comboBox = new JComboBox(items);
    // A non-editable combo limits a boolean cell to the two listed values, so no text ever needs
    // converting.
    comboBox.setEditable(false);

    StringConverter converter = new NoopConverter();

    return new BasicTableCellEditor(comboBox, converter);
}

/** Create a cell editor appropriate for a string column. */

public static BasicTableCellEditor makeStringEditor() {
    StringConverter converter = new NoopConverter();
    JTextField field = new JTextField();

    return new BasicTableCellEditor(field, converter);
}

/** Create a cell editor appropriate for a column whose cells must be
valid Java identifiers. */

public static BasicTableCellEditor makeJavaIdentifierEditor() {
    StringConverter converter = new JavaIdentifierConverter();
    JTextField field = new JTextField();

    return new BasicTableCellEditor(field, converter);
}

/** Make a numeric cell editor using <code>converter</code> to do the
conversion. */

public static BasicTableCellEditor makeNumericEditor(
        StringConverter converter) {
    JTextField field = new JTextField();

    return new BasicTableCellEditor(field, converter);
}

/** Get value of cell editor (converted from string to object using this
cell editor's converter). */

public Object getCellEditorValue() {
    // Text editors convert on every call, so a failing converter throws from here; combo editors
    // return the selected item without conversion.
    if (textField != null)
        return converter.convert(textField.getText());
    else if (comboBox != null)
        return comboBox.getSelectedItem();
    else
        return null;

}

/** Set the alignment of text to <code>SwingConstants.CENTER, LEFT, etc.
</code>. */
public void setAlignment(int alignment) {
    if (textField != null)
        textField.setHorizontalAlignment(alignment);
}

/**
 * The value is converted once before Swing ends editing; a conversion failure keeps the editor
 * open and marks the field with the invalid color instead of storing bad data.
 */
public boolean stopCellEditing() {
    try {
        getCellEditorValue();
        return super.stopCellEditing();
    } catch (RuntimeException ex) {
        if (textField != null)
            textField.setBackground(BAD);

        return false;
    }
}

/** Constructor used for a JTextField. */

private BasicTableCellEditor(JTextField textField,
        StringConverter converter) {
    super(textField);
    this.textField = textField;
    this.converter = converter;

    FieldValidator validator = new FieldValidator(textField, converter);
    // Validation runs on every document change, so the background tracks validity while typing,
    // not only on commit.
    textField.getDocument().addDocumentListener(validator);
}

/** Constructor used for a JComboBox. */

private BasicTableCellEditor(JComboBox comboBox, StringConverter converter) {
    super(comboBox);
    this.comboBox = comboBox;
    this.converter = converter;
}

private JTextField textField;
private JComboBox comboBox;
private StringConverter converter;

/** Gets the background color (default pink) for invalid text input. */

public static Color getInvalidInputBackgroundColor() {
    return BAD;
}

/** Sets the background color (default pink) for invalid text input. */

public static void setInvalidInputBackgroundColor(Color value) {
    BAD = value;
}

static class FieldValidator implements DocumentListener {
    private JTextField textField;
    private StringConverter converter;

    FieldValidator(JTextField textField, StringConverter converter) {
        this.textField = textField;
        this.converter = converter;
    }

    void checkDoc() {
        Color color = textField.getBackground();
        String value = textField.getText();

        try {
            converter.convert(value);

            // The color is compared by reference and only set when it differs, avoiding a repaint
            // on every keystroke.
            if (color != GOOD)
                textField.setBackground(GOOD);
        } catch (Exception ex) {
            if (color != BAD)
                textField.setBackground(BAD);
        }
    }

    public void changedUpdate(DocumentEvent event) {
        checkDoc();
    }

    public void insertUpdate(DocumentEvent event) {
        checkDoc();
    }

    public void removeUpdate(DocumentEvent event) {
        checkDoc();
    }

}

private static final Color GOOD = Color.white;
/**
 * Volatile so a color set on one thread is seen by validators running on the event thread.
 */
private static volatile Color BAD = new Color(255, 192,
        192);

}
