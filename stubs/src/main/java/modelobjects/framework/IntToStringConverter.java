// Stand-in for modelobjects.framework.IntToStringConverter of the bundled modelobjects library:
// shows Integer model values as text and reads them back.
package modelobjects.framework;

/**
 * Converts between Integer model values and their decimal text. An empty text is no value (null),
 * as a null model value is shown as an empty text.
 */
public class IntToStringConverter implements ViewValueConverter {

    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException {
        String text = (viewValue == null) ? "" : viewValue.toString().trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            throw new ViewValueConversionException("not an integer: \"" + text + "\"", e);
        }
    }

    public Object modelValueToView(Object modelValue) throws ViewValueConversionException {
        return (modelValue == null) ? "" : modelValue.toString();
    }

    public String[] getViewStringValues() {
        return null;
    }

    public boolean isViewValueToModelSupported() {
        return true;
    }

    public Class getModelClass() {
        return Integer.class;
    }

    public Class getViewClass() {
        return String.class;
    }
}
