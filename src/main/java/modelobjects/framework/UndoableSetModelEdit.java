/*
 * Undoable edit for a change in which model object a ModelEditMediator is editing. Undo puts the
 * old adapter back into the mediator and redo puts the new one back, both through flipState.
 * flipState tries the target adapter and, if the mediator rejects it, re-installs the adapter it
 * came from and returns the failure. Undo and redo pass the adapters in opposite order.
 * AbstractUndoableEdit's done state is changed only after a successful flip. Once die runs, the
 * edit can no longer be undone or redone, and it drops its adapter and mediator references.
 */
package modelobjects.framework;

import java.beans.PropertyVetoException;

import javax.swing.undo.AbstractUndoableEdit;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.util.undo.CannotRedoException;
import modelobjects.util.undo.CannotUndoException;

/**
 * Undoable edit that swaps the model object edited by a
 * ModelEditMediator between an old and a new model.
 */
public class UndoableSetModelEdit extends AbstractUndoableEdit {

    private String presentationName;
    private ModelEditMediator modelEditMediator;

    private ModelObjectAdapter oldModel;
    /**
     * Whether the old adapter was being edited as a new object; this picks editModelAsNewObject
     * over editModelObject when the old adapter is put back.
     */
    private boolean oldIsNew;
    private ModelObjectAdapter newModel;
    private boolean newIsNew;


    public UndoableSetModelEdit(
            String presentationName,
            ModelEditMediator modelEditMediator,
            ModelObjectAdapter oldModel,
            boolean oldIsNew,
            ModelObjectAdapter newModel,
            boolean newIsNew) {

        this.presentationName = presentationName;
        this.modelEditMediator = modelEditMediator;
        this.oldModel = oldModel;
        this.oldIsNew = oldIsNew;
        this.newModel = newModel;
        this.newIsNew = newIsNew;
    }


    /**
     * Swap old model back into form.
     */
    public void undo() throws CannotUndoException {
        // canUndo is false once the edit has been undone or after die, so that case gives a
        // CannotUndoException with an IllegalStateException as its cause.
        if (!canUndo()) {
            Exception reason = new IllegalStateException("canUndo == false");
            throw new CannotUndoException(getUndoPresentationName(), reason);
        }
        // Arguments run from the new adapter to the old one; a null result means the old adapter
        // is now in the form.
        Exception undoFailure =
                flipState(newModel, newIsNew, oldModel, oldIsNew, true);
        if (undoFailure != null) {
            undoFailure.printStackTrace();
            throw new CannotUndoException(
                    getUndoPresentationName(), undoFailure);
        }
        // Called only after a successful flip, so a failed undo leaves the edit marked done and it
        // can be tried again.
        super.undo();
    }

    /**
     * Swap new model back into form.
     */
    public void redo() throws CannotRedoException {
        if (!canRedo()) {
            Exception reason = new IllegalStateException("canRedo == false");
            throw new CannotRedoException(getRedoPresentationName(), reason);
        }
        Exception redoFailure =
                flipState(oldModel, oldIsNew, newModel, newIsNew, true);
        if (redoFailure != null) {
            throw new CannotRedoException(
                    getRedoPresentationName(),  redoFailure);
        }
        // As in undo, the done state changes only once the new adapter is back in the mediator.
        super.redo();
    }


    public String getPresentationName() {
        return presentationName;
    }

    public String getUndoPresentationName() {
        // With presentationName "changed name" this gives "undo changed name".
        return "undo " + presentationName;
    }

    public String getRedoPresentationName() {
        return "redo " + presentationName;
    }


    /**
     * Puts toModel into the mediator; if that fails, fromModel is
     * restored and the failure is returned.
     */
    Exception flipState(
            ModelObjectAdapter fromModel,
            boolean fromIsNew,
            ModelObjectAdapter toModel,
            boolean toIsNew,
            boolean isUndo) {

        // Becomes true only after the mediator call returns, so the finally block can tell whether
        // it must restore fromModel.
        boolean succeeded = false;
        Exception failure = null;

        try {

            if (toIsNew) {
                modelEditMediator.editModelAsNewObject(toModel);
                }
            else {
                modelEditMediator.editModelObject(toModel);
                }
            succeeded = true;
            } catch (PropertyVetoException ex) {
                failure = ex;
                }
            catch (ViewValueConversionException ex) {
                failure = ex;
                }
            finally {

                // Also runs when an unchecked exception leaves the try; fromModel is restored, and
                // that exception then still propagates.
                if (!succeeded) {
                    try {

                        if (fromIsNew) {
                            modelEditMediator.editModelAsNewObject(fromModel);
                            }
                        else {
                            modelEditMediator.editModelObject(fromModel);
                            }
                        }
                    catch (PropertyVetoException ignored) {
                        }
                    catch (ViewValueConversionException ignored) {
                        }
                }
            }
        // Null when toModel was installed; otherwise the veto or conversion exception.
        return failure;
    }


    public void die() {
        // AbstractUndoableEdit.die makes canUndo and canRedo false, so any later undo or redo
        // throws before it can reach the cleared fields.
        super.die();
        modelEditMediator = null;
        oldModel = null;
        newModel = null;
    }
}
