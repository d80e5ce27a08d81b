// Stand-in for modelobjects.framework.swing.JTextFieldAdapter of the bundled modelobjects library:
// binds a JTextField to a model aspect.
package modelobjects.framework.swing;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Adapts a JTextField to a model aspect: its text is the view value, every change of the text is
 * reported to the mediator, and editability is the field's own.
 */
public class JTextFieldAdapter extends ViewAspectAdapter implements DocumentListener {

    private JTextField viewComponent;

    public JTextFieldAdapter(ModelAspectId modelAspectId,
                             JTextField viewComponent,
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

    /**
     * A null value shows as an empty field; any other value must be a String.
     */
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
