// Stand-in for modelobjects.framework.swing.JComboBoxAdapter of the bundled modelobjects library:
// binds a JComboBox to a model aspect.
package modelobjects.framework.swing;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Adapts a JComboBox to a model aspect: the view value is the selected item (a value not among
 * the items is selected all the same, shown as typed), every change of the selection is reported
 * to the mediator, and editability is the box's enabled state.
 */
public class JComboBoxAdapter extends ViewAspectAdapter implements ItemListener {

    private JComboBox viewComponent;

    public JComboBoxAdapter(ModelAspectId modelAspectId,
                            JComboBox viewComponent,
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
        return viewComponent.getSelectedItem();
    }

    public String getViewAspectStringValue() {
        Object item = viewComponent.getSelectedItem();
        return (item == null) ? null : item.toString();
    }

    protected void setViewAspectValue(Object viewValue) throws IllegalArgumentException {
        viewComponent.setSelectedItem(viewValue);
    }

    protected void setViewAspectStringValue(String viewValue) throws IllegalArgumentException {
        viewComponent.setSelectedItem(viewValue);
    }

    public void itemStateChanged(ItemEvent event) {
        if (event.getStateChange() == ItemEvent.SELECTED) {
            fireChangeEvent();
        }
    }
}
