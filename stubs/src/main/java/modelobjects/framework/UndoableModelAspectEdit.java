// Stand-in for modelobjects.framework.UndoableModelAspectEdit of the bundled modelobjects library:
// the undoable change of one aspect of a model object.
package modelobjects.framework;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

import javax.swing.undo.AbstractUndoableEdit;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.util.undo.CannotRedoException;
import modelobjects.util.undo.CannotUndoException;

/**
 * Sets one aspect of a model object from an old to a new value, and back on undo.
 */
public class UndoableModelAspectEdit extends AbstractUndoableEdit {

    private String presentationName;
    private ModelObjectAdapter modelObjectAdapter;
    private ModelAspectId modelAspectId;
    private Object oldValue;
    private Object newValue;

    public UndoableModelAspectEdit(
            String presentationName,
            ModelObjectAdapter modelObjectAdapter,
            ModelAspectId modelAspectId,
            Object oldValue,
            Object newValue) {

        this.presentationName = presentationName;
        this.modelObjectAdapter = modelObjectAdapter;
        this.modelAspectId = modelAspectId;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * Sets the aspect in the model object: the old value when undoing, else the new one.
     */
    public void doEdit(boolean undo) throws PropertyVetoException {
        modelObjectAdapter.setAspectValue(modelAspectId, undo ? oldValue : newValue);
    }

    /**
     * The change as a property change event of the model object, named after the aspect.
     */
    public PropertyChangeEvent getPropertyChangeEvent() {
        Object source = modelObjectAdapter.getModelObject();
        return new PropertyChangeEvent(
                (source != null) ? source : modelObjectAdapter,
                modelAspectId.getName(), oldValue, newValue);
    }

    public void undo() throws CannotUndoException {
        if (!canUndo()) {
            throw new CannotUndoException(getUndoPresentationName(),
                    new IllegalStateException("canUndo == false"));
        }
        try {
            doEdit(true);
        } catch (PropertyVetoException veto) {
            throw new CannotUndoException(getUndoPresentationName(), veto);
        }
        super.undo();
    }

    public void redo() throws CannotRedoException {
        if (!canRedo()) {
            throw new CannotRedoException(getRedoPresentationName(),
                    new IllegalStateException("canRedo == false"));
        }
        try {
            doEdit(false);
        } catch (PropertyVetoException veto) {
            throw new CannotRedoException(getRedoPresentationName(), veto);
        }
        super.redo();
    }

    public String getPresentationName() {
        return presentationName;
    }
}
