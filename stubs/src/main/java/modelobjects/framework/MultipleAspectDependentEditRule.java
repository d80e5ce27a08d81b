// Stand-in for modelobjects.framework.MultipleAspectDependentEditRule of the bundled modelobjects
// library: an aspect editable only while several other aspects each have a given value.
package modelobjects.framework;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.framework.model.ModelAspectId;

/**
 * Makes an aspect editable only while each aspect depended on has its value: aspect i must have
 * value i. Values are read as DependentFieldEditRule reads them, and a change in the view of any
 * aspect depended on makes the mediator recompute which aspects are editable.
 */
public class MultipleAspectDependentEditRule extends EditRule implements ChangeListener {

    private ModelEditMediator modelEditMediator;
    private ModelAspectId[] dependsOnAspectIds;
    private Object[] enablingValues;

    private ArrayList watchedAdapters = new ArrayList();
    /** Set while recomputing, so an editability change that fires a change event ends there. */
    private boolean recomputing;

    public MultipleAspectDependentEditRule(ModelEditMediator modelEditMediator,
                                           ModelAspectId[] dependsOnAspectIds,
                                           Object[] enablingValues) {
        this.modelEditMediator = modelEditMediator;
        this.dependsOnAspectIds = dependsOnAspectIds;
        this.enablingValues = enablingValues;
    }

    public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter,
                                      ModelEditMediator modelEditMediator) {
        boolean editable = true;
        for (int i = 0; i < dependsOnAspectIds.length; i++) {
            DependentFieldEditRule.watch(modelEditMediator, dependsOnAspectIds[i],
                                         watchedAdapters, this);
            Object value =
              DependentFieldEditRule.getCurrentAspectValue(modelEditMediator, dependsOnAspectIds[i]);
            if (!DependentFieldEditRule.valuesEqual(enablingValues[i], value)) {
                editable = false;
            }
        }
        return editable;
    }

    public void stateChanged(ChangeEvent event) {
        if (recomputing) {
            return;
        }
        recomputing = true;
        try {
            DependentFieldEditRule.recompute(modelEditMediator);
        } finally {
            recomputing = false;
        }
    }
}
