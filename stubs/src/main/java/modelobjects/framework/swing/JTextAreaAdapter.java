// Stand-in for modelobjects.framework.swing.JTextAreaAdapter of the bundled modelobjects library:
// binds a JTextArea to a model aspect.
package modelobjects.framework.swing;

import java.awt.Component;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Adapts a JTextArea to a model aspect the way JTextFieldAdapter adapts a text field.
 */
public class JTextAreaAdapter extends ViewAspectAdapter implements DocumentListener {

    private JTextArea viewComponent;

    public JTextAreaAdapter(ModelAspectId modelAspectId,
                            JTextArea viewComponent,
                            EditRule editRule,
                            ViewValueConverter viewValueConverter,
                            ModelEditMediator modelEditMediator) {
        super(modelAspectId, editRule, viewValueConverter, modelEditMediator);
        this.viewComponent = viewComponent;
        viewComponent.getDocument().addDocumentListener(this);
    }

    public Component getViewComponent() {
        return viewComponent;
    }

    public boolean isEditable() {
        return viewComponent.isEditable();
    }

    public void setEditable(boolean editable) {
        viewComponent.setEditable(editable);
    }

    public Object getViewAspectValue() {
        return viewComponent.getText();
    }

    public String getViewAspectStringValue() {
        return viewComponent.getText();
    }

    protected void setViewAspectValue(Object viewValue) throws IllegalArgumentException {
        if (viewValue != null && !(viewValue instanceof String)) {
            throw new IllegalArgumentException("value must be a String: " + getModelAspectId());
        }
        viewComponent.setText((String) viewValue);
    }

    protected void setViewAspectStringValue(String viewValue) throws IllegalArgumentException {
        viewComponent.setText(viewValue);
    }

    public void insertUpdate(DocumentEvent event) {
        fireChangeEvent();
    }

    public void removeUpdate(DocumentEvent event) {
        fireChangeEvent();
    }

    public void changedUpdate(DocumentEvent event) {
        fireChangeEvent();
    }
}
