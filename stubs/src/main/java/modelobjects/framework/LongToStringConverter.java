// Stand-in for modelobjects.framework.LongToStringConverter of the bundled modelobjects library:
// shows Long model values as text and reads them back.
package modelobjects.framework;

/**
 * Converts between Long model values and their decimal text. An empty text is no value (null),
 * as a null model value is shown as an empty text.
 */
public class LongToStringConverter implements ViewValueConverter {

    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException {
        String text = (viewValue == null) ? "" : viewValue.toString().trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            throw new ViewValueConversionException("not a whole number: \"" + text + "\"", e);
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
        return Long.class;
    }

    public Class getViewClass() {
        return String.class;
    }
}
