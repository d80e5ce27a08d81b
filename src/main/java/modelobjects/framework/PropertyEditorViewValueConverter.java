package modelobjects.framework;

import java.beans.PropertyEditor;

/**
 * Convert between model values and view values using a property editor.
 */
public class PropertyEditorViewValueConverter implements ViewValueConverter {
    private Class modelClass;
    private PropertyEditor propertyEditor;

    /**
     * Construct a converter that uses a property editor to convert
     * between model and view values.
     */
    public PropertyEditorViewValueConverter(Class modelClass,PropertyEditor propertyEditor) {
        this.modelClass = modelClass;
        this.propertyEditor = propertyEditor;
    }
    
    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException {
        try {
            // A view value that is not a String fails here with a ClassCastException, which is
            // reported as a conversion failure like any parse error.
            this.propertyEditor.setAsText((String) viewValue);
            return this.propertyEditor.getValue();
        }
        catch (RuntimeException rte) {
            String message = rte.getMessage();
            // Exceptions without a message are described by toString, so a conversion error always
            // carries some text.
            if (message == null || message.length() == 0) {
                message = rte.toString();
            }
            throw new ViewValueConversionException(message);
        }
    }
    
    public Object modelValueToView(Object modelValue) throws ViewValueConversionException {
        try {
            this.propertyEditor.setValue(modelValue);
            return this.propertyEditor.getAsText();
        }
        catch (RuntimeException rte) {
            String message = rte.getMessage();
            if (message == null || message.length() == 0) {
                message = rte.toString();
            }
            throw new ViewValueConversionException(message);
        }        
    }
    
    /**
     * Gives whatever getTags returns, which is null when the editor has no fixed set of text
     * values.
     */
    public String[] getViewStringValues() {
        return this.propertyEditor.getTags();
    }
    
    /**
     * Return true: the property editor is assumed to be able to parse
     * view text with setAsText.
     */
    public boolean isViewValueToModelSupported() {
        return true;
    }
    public Class getModelClass() {
        return this.modelClass;
    }
    public Class getViewClass() {
        return String.class;
    }

}
