// Stand-in for modelobjects.framework.DependentFieldEditRule of the bundled modelobjects library:
// an aspect editable only while another aspect has one of some values.
package modelobjects.framework;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;

/**
 * Makes an aspect editable only while the aspect it depends on has one of the enabling values.
 * The value is the one currently in the view of that aspect (converted to a model value), or the
 * model's value when the mediator has no view for it. When the view of the aspect depended on
 * changes, the mediator recomputes which aspects are editable.
 */
public class DependentFieldEditRule extends EditRule implements ChangeListener {

    private ModelEditMediator modelEditMediator;
    private ModelAspectId dependsOnAspectId;
    private Object[] enablingValues;

    /** View adapters whose changes this rule listens to. */
    private ArrayList watchedAdapters = new ArrayList();
    /** Set while recomputing, so an editability change that fires a change event ends there. */
    private boolean recomputing;

    public DependentFieldEditRule(ModelEditMediator modelEditMediator,
                                  ModelAspectId dependsOnAspectId,
                                  Object enablingValue) {
        this(modelEditMediator, dependsOnAspectId, new Object[] { enablingValue });
    }

    public DependentFieldEditRule(ModelEditMediator modelEditMediator,
                                  ModelAspectId dependsOnAspectId,
                                  Object[] enablingValues) {
        this.modelEditMediator = modelEditMediator;
        this.dependsOnAspectId = dependsOnAspectId;
        this.enablingValues = enablingValues;
    }

    public boolean isEditableInEditor(ViewAspectAdapter viewAspectAdapter,
                                      ModelEditMediator modelEditMediator) {
        watch(modelEditMediator, dependsOnAspectId, watchedAdapters, this);
        Object value = getCurrentAspectValue(modelEditMediator, dependsOnAspectId);
        for (int i = 0; i < enablingValues.length; i++) {
            if (valuesEqual(enablingValues[i], value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The aspect depended on has changed in the view.
     */
    public void stateChanged(ChangeEvent event) {
        if (recomputing) {
            return;
        }
        recomputing = true;
        try {
            recompute(modelEditMediator);
        } finally {
            recomputing = false;
        }
    }

    /**
     * The current model value of an aspect: from its view when the mediator has one (null when
     * the view holds no convertible value), otherwise from the model object.
     */
    static Object getCurrentAspectValue(ModelEditMediator mediator, ModelAspectId aspectId) {
        ViewAspectAdapter adapter = mediator.getViewAspectAdapter(aspectId);
        if (adapter != null) {
            try {
                return adapter.getModelAspectValue();
            } catch (ViewValueConversionException badValue) {
                return null;
            }
        }
        ModelObjectAdapter model = mediator.getModel();
        return (model == null) ? null : model.getAspectValue(aspectId);
    }

    static boolean valuesEqual(Object expected, Object value) {
        return (expected == null) ? value == null : expected.equals(value);
    }

    /**
     * Starts listening to the view adapter of an aspect, once per adapter.
     */
    static void watch(ModelEditMediator mediator, ModelAspectId aspectId,
                      ArrayList watchedAdapters, ChangeListener listener) {
        ViewAspectAdapter adapter = mediator.getViewAspectAdapter(aspectId);
        if (adapter != null && !watchedAdapters.contains(adapter)) {
            watchedAdapters.add(adapter);
            adapter.addChangeListener(listener);
        }
    }

    static void recompute(ModelEditMediator mediator) {
        if (mediator != null && mediator.getModel() != null) {
            mediator.recomputeEditability();
        }
    }
}
