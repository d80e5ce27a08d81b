// Stand-in for modelobjects.framework.swing.JCheckBoxAdapter of the bundled modelobjects library:
// binds a JCheckBox to a Boolean model aspect.
package modelobjects.framework.swing;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Adapts a JCheckBox to a model aspect: the view value is Boolean.TRUE or Boolean.FALSE (a null
 * value shows unticked), every change of the tick is reported to the mediator, and editability
 * is the box's enabled state.
 */
public class JCheckBoxAdapter extends ViewAspectAdapter implements ItemListener {

    private JCheckBox viewComponent;

    public JCheckBoxAdapter(ModelAspectId modelAspectId,
                            JCheckBox viewComponent,
                            EditRule editRule,
                            ViewValueConverter viewValueConverter,
                            ModelEditMediator modelEditMediator) {
        super(modelAspectId, editRule, viewValueConverter, modelEditMediator);
        this.viewComponent = viewComponent;
        viewComponent.addItemListener(this);
    }

    public Component getViewComponent() {
        return viewComponent;
    }

    public boolean isEditable() {
        return viewComponent.isEnabled();
    }

    public void setEditable(boolean editable) {
        viewComponent.setEnabled(editable);
    }

    public Object getViewAspectValue() {
        return viewComponent.isSelected() ? Boolean.TRUE : Boolean.FALSE;
    }

    public String getViewAspectStringValue() {
        return String.valueOf(viewComponent.isSelected());
    }

    /**
     * A null value shows unticked; any other value must be a Boolean.
     */
    protected void setViewAspectValue(Object viewValue) throws IllegalArgumentException {
        if (viewValue != null && !(viewValue instanceof Boolean)) {
            throw new IllegalArgumentException("value must be a Boolean: " + getModelAspectId());
        }
        viewComponent.setSelected(viewValue != null && ((Boolean) viewValue).booleanValue());
    }

    protected void setViewAspectStringValue(String viewValue) throws IllegalArgumentException {
        viewComponent.setSelected("true".equalsIgnoreCase(viewValue));
    }

    public void itemStateChanged(ItemEvent event) {
        fireChangeEvent();
    }
}
