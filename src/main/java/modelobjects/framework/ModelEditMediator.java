/*
 * Coordinates the editing of one model object through a set of view aspect adapters, each keyed by
 * its ModelAspectId. editModel loads a model into every view. stateChanged then records which
 * aspects the user changed, and apply turns those changes into undoable aspect edits: it offers
 * them for veto, applies them, validates the model, and then either rolls back or posts one
 * compound edit. Undo history lives in two UndoManagers. fieldEdits holds edits reported by the
 * views, and objectEdits holds the mediator's own compound edits; objectEdits is saved per model
 * object so it can be restored later. The settingModel, inUndoOrRedo and isValidating flags
 * suppress re-entrant notifications while the mediator itself changes views or the model.
 */
package modelobjects.framework;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import modelobjects.framework.model.ModelAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.model.NoSuchAspectException;
import modelobjects.util.WrapperRuntimeException;
import modelobjects.util.undo.CannotDoException;

/**
 * The mediator accessible by any view aspect adapter to signal it has changed
 * a simple attribute which should lead to enabling the Apply button.
 */
public class ModelEditMediator implements ChangeListener,UndoableEditListener {
    /**
     * Name of the vetoable and bound change fired by editModel; its old and new values are the
     * model adapters.
     */
    public static final String MODEL_OBJECT_PROPERTY = "modelObject";
    /**
     * Name of the bound change fired by enableApplyAndReset when the Apply action flips between
     * enabled and disabled; its values are Booleans.
     */
    public static final String HAS_UNAPPLIED_CHANGES_PROPERTY = "hasUnappliedChanges";
    /**
     * Apply and Reset start disabled; Apply is also kept enabled whenever the current model is
     * edited as a new object.
     */
    private Action applyAction = new ApplyAction();
    private Action resetAction = new ResetAction();

    /**
     * Undo is enabled whenever any edit is recorded, while Redo is only updated by
     * enableUndoAndRedo.
     */
    private Action undoAction = new UndoAction();
    private Action redoAction = new RedoAction();

    /**
     * One view adapter per aspect id; adding a second adapter with the same id replaces the
     * earlier map entry.
     */
    private HashMap viewAspectAdapterMap;
    /**
     * Null until a model is edited, and again after discardEdit drops a new object.
     */
    private ModelObjectAdapter modelObjectAdapter;

    // model object edits are applied to this manager
    private UndoManager objectEdits;
    // field-level edits reported by the view aspect adapters are kept here
    private UndoManager fieldEdits;
    // a map between model objects and the last history of edits recorded for each object
    private WeakHashMap savedUndoHistory;

    /**
     * When true, apply writes every aspect, calls validateNewModel and posts no undoable edit, and
     * Apply stays enabled even with no user changes.
     */
    protected boolean editModelAsNewObject;
    // Helpers
    private PropertyChangeSupport propertyChangeSupport;
    private VetoableChangeSupport vetoableChangeSupport;
    /**
     * The source is this mediator, which undoableEditHappened uses to tell the mediator's own
     * compound edits apart from edits coming from the views.
     */
    private UndoableEditSupport undoableEditSupport;
    private ModelEditEventSupport modelEditEventSupport;
    private ModelEditFailureSupport modelEditFailureSupport;
    /**
     * Aspect ids reported changed by their views since the model was last loaded into them;
     * setViewFromModel clears it.
     */
    protected HashSet aspectChanges;
    /**
     * Every registered aspect id; collectAspectEdits uses it instead of aspectChanges when the
     * model is new.
     */
    protected HashSet allAspects;
    /**
     * True while model values are pushed into the views, so the change events this causes don't
     * mark aspects as user-changed.
     */
    protected transient boolean settingModel;
    /**
     * Set by the Undo and Redo actions so that edits reported while undoing or redoing are not
     * recorded again.
     */
    protected transient boolean inUndoOrRedo=false;
    /**
     * Set during validation in apply; while it is true, any call reaching setModelInternal leaves
     * the model and the views unchanged.
     */
    private boolean isValidating;

    public ModelEditMediator() {
        applyAction.setEnabled(false);
        resetAction.setEnabled(false);
        undoAction.setEnabled(false);
        redoAction.setEnabled(false);
        viewAspectAdapterMap = new HashMap();
        propertyChangeSupport = new PropertyChangeSupport(this);
        vetoableChangeSupport = new VetoableChangeSupport(this);
        undoableEditSupport = new UndoableEditSupport(this);
        modelEditEventSupport = new ModelEditEventSupport(this);
        modelEditFailureSupport = new ModelEditFailureSupport(this);
        aspectChanges = new HashSet();
        allAspects = new HashSet();
        savedUndoHistory = new WeakHashMap();
        objectEdits = new UndoManager();
        fieldEdits = null;
        // The mediator listens to its own edit support, so the compound edit posted by apply comes
        // back through undoableEditHappened and is stored in objectEdits.
        addUndoableEditListener(this);
    }

    /**
     * The adapter's change events drive stateChanged, and its undoable edits go into fieldEdits.
     */
    public synchronized void addViewAspectAdapter(ViewAspectAdapter viewAspectAdapter) {
        ModelAspectId modelAspectId = viewAspectAdapter.getModelAspectId();
        allAspects.add(modelAspectId);
        viewAspectAdapterMap.put(modelAspectId, viewAspectAdapter);
        viewAspectAdapter.addChangeListener(this);
        viewAspectAdapter.addUndoableEditListener(this);
    }

    public synchronized void removeViewAspectAdapter(ViewAspectAdapter viewAspectAdapter) {
        ModelAspectId modelAspectId = viewAspectAdapter.getModelAspectId();
        allAspects.remove(modelAspectId);
        viewAspectAdapterMap.remove(modelAspectId);
        viewAspectAdapter.removeChangeListener(this);
    }

    /**
     * Returns null for an aspect id that has no registered view.
     */
    public ViewAspectAdapter getViewAspectAdapter(ModelAspectId modelAspectId) {
        return (ViewAspectAdapter) viewAspectAdapterMap.get(modelAspectId);
    }

    /**
     * Linear search through the current model's descriptor; returns null when no model aspect has
     * this id, and needs a non-null modelObjectAdapter.
     */
    private ModelAspectAdapter getModelAspectAdapter(ModelAspectId aspectId) {
        ModelDescriptor modelDescriptor = modelObjectAdapter.getModelDescriptor();
        ModelAspectAdapter modelAspectAdapters[] = modelDescriptor.getModelAspectAdapters();
        for (int i = 0; i < modelAspectAdapters.length; i++) {
            if (modelAspectAdapters[i].getModelAspectId().equals(aspectId)) {
                return modelAspectAdapters[i];
            }
        }
        return null;
    }

    /**
     * The event source must be a ViewAspectAdapter; its aspect is marked changed and Apply and
     * Reset become enabled, unless the change came from loading the model.
     */
    public void stateChanged(ChangeEvent event) {
        if (settingModel) {
            return;
        }
        ViewAspectAdapter source = (ViewAspectAdapter) event.getSource();
        aspectChanges.add(source.getModelAspectId());
        enableApplyAndReset(true);
    }
    /**
     * A mediator edit first ends and drops any pending field edits, so undo resumes from the
     * applied object edit; any other edit goes into a fieldEdits manager created on first use.
     */
    public void undoableEditHappened(UndoableEditEvent event) {
        if (inUndoOrRedo) {
            return;
        }
        if (event.getSource() == this) {
            discardFieldEdits();
            objectEdits.addEdit(event.getEdit());
        } else {
            if (fieldEdits == null) {
                fieldEdits = new UndoManager();
            }
            fieldEdits.addEdit(event.getEdit());
        }
        undoAction.setEnabled(true);
    }
    public ModelObjectAdapter getModel() {
        return modelObjectAdapter;
    }


    public boolean getEditModelAsNewObject() {
        return editModelAsNewObject;
    }


    public void editModelObject(ModelObjectAdapter model)
      throws PropertyVetoException,ViewValueConversionException, NoSuchAspectException {
        editModel(model,false);
    }

    public void editModelAsNewObject(ModelObjectAdapter model)
      throws PropertyVetoException,ViewValueConversionException, NoSuchAspectException {
        editModel(model,true);
    }

    /**
     * The veto comes first, so a PropertyVetoException leaves model, views and history untouched.
     * Next the views are loaded, and the saved history is restored or replaced with an empty one.
     * Then Apply and Reset are reset, undo and redo state is refreshed, and the bound change is
     * fired last. Example: apply on A, switch to B, then back to A, and A's objectEdits returns
     * with undo available.
     */
    private void editModel(ModelObjectAdapter newModel,boolean editAsNew)
      throws PropertyVetoException,ViewValueConversionException, NoSuchAspectException {
        ModelObjectAdapter oldModel = modelObjectAdapter;
        boolean oldModelWasNew = editModelAsNewObject;
        PropertyChangeEvent propChangeEvent =
          new PropertyChangeEvent(this,MODEL_OBJECT_PROPERTY, oldModel,newModel);
        vetoableChangeSupport.fireVetoableChange(propChangeEvent); // may cause PropertyVetoException
        setModelInternal(newModel,editAsNew); // do the change internally
        Object modelObject = (newModel == null)? null : newModel.getModelObject();
        // Get the edit history for the new object
        objectEdits = (!editAsNew && modelObject != null)? 
          (UndoManager) this.savedUndoHistory.get(modelObject) : null;
        // An empty history is used for new objects, for a null model, and for objects never
        // applied in this mediator.
        if (objectEdits == null) {
            objectEdits = new UndoManager();// clear it out!
        }
        // If editAsNew is true, enableApplyAndReset still leaves Apply enabled.
        enableApplyAndReset(false);
        enableUndoAndRedo();
        propertyChangeSupport.firePropertyChange(propChangeEvent);
    }
    /**
     * The finally runs even when a view fails to convert, so settingModel is always cleared,
     * pending field edits are dropped, and Reset ends up disabled.
     */
    private synchronized void setModelInternal(ModelObjectAdapter model, boolean editAsNew)
      throws ViewValueConversionException, NoSuchAspectException {
        if (this.isValidating) {
            return; // leave model alone while validating
        }
        try {
            settingModel = true;
            modelObjectAdapter = model;
            editModelAsNewObject = editAsNew;
            setViewFromModel(model);
        } finally {
            discardFieldEdits(); // drop field edits still collecting
            enableApplyAndReset(false);
            settingModel = false;
        }
    }
    /**
     * A null model gives every view a null value and makes it non-editable; otherwise a view is
     * editable only if the aspect isn't read-only and its edit rule, if any, allows it.
     */
    private synchronized void setViewFromModel(ModelObjectAdapter model)
      throws ViewValueConversionException, NoSuchAspectException {
        aspectChanges.clear();
        Iterator modelAspectIds = viewAspectAdapterMap.keySet().iterator();
        while (modelAspectIds.hasNext()) {
            ModelAspectId modelAspectId = (ModelAspectId) modelAspectIds.next();
            ViewAspectAdapter viewAspectAdapter =
              (ViewAspectAdapter) viewAspectAdapterMap.get(modelAspectId);
            Object modelAspectValue = (model == null)? null :
              model.getAspectValue(modelAspectId);
            viewAspectAdapter.setModelAspectValue(modelAspectValue);
            // set editability
            EditRule editRule = viewAspectAdapter.getEditRule();
            boolean editable = (model != null) &&
              (!model.isReadonlyAspect(modelAspectId)) &&
              (editRule == null || editRule.isEditableInEditor(viewAspectAdapter,this));
            viewAspectAdapter.setEditable(editable);
        }
    }

    /**
     * Uses the same editability rule as setViewFromModel but leaves view values alone, so it can
     * be called when one aspect's value affects whether others may be edited.
     */
    public void recomputeEditability() throws NoSuchAspectException {
        // set editable flag in each view adapter according to its edit rule
        ModelObjectAdapter model = getModel();
        Iterator modelAspectIds = viewAspectAdapterMap.keySet().iterator();
        while (modelAspectIds.hasNext()) {
            ModelAspectId modelAspectId = (ModelAspectId) modelAspectIds.next();
            ViewAspectAdapter viewAspectAdapter =
              (ViewAspectAdapter) viewAspectAdapterMap.get(modelAspectId);
            EditRule editRule = viewAspectAdapter.getEditRule();
            boolean editable = (model != null) &&
              (!model.isReadonlyAspect(modelAspectId)) &&
              (editRule == null || editRule.isEditableInEditor(viewAspectAdapter,this));
            viewAspectAdapter.setEditable(editable);
        }

    }
    /**
     * Returns the view's content converted to model form; the id must be registered, and
     * conversion failures surface as ViewValueConversionException.
     */
    public Object getCurrentModelAspectValue(ModelAspectId modelAspectId)
      throws ViewValueConversionException, NoSuchAspectException {
        ViewAspectAdapter viewAspectAdapter =
          (ViewAspectAdapter) viewAspectAdapterMap.get(modelAspectId);
        return viewAspectAdapter.getModelAspectValue();
    }

    /**
     * Returns the raw view content without conversion.
     */
    public Object getCurrentViewAspectValue(ModelAspectId modelAspectId)
      throws ViewValueConversionException, NoSuchAspectException {
        ViewAspectAdapter viewAspectAdapter =
          (ViewAspectAdapter) viewAspectAdapterMap.get(modelAspectId);
        return viewAspectAdapter.getViewAspectValue();
    }
    public Action getApplyAction() {
        return applyAction;
    }
    public Action getResetAction() {
        return resetAction;
    }
    public Action getUndoAction() {
        return undoAction;
    }
    public Action getRedoAction() {
        return redoAction;
    }
    /**
     * Runs in order: collect edits, veto each one, apply them into one compound edit, then
     * validate and propagate. On success the views are reloaded, bound events are fired and the
     * edit is posted; on failure the applied aspects are undone and the failure is rethrown.
     */
    public synchronized void apply()
      throws NoSuchAspectException, ViewValueConversionException, PropertyVetoException,
      CannotDoException, ModelValidationException {
        UndoableModelAspectEdit[] aspectEdits = null;
        try {
            // Conversion happens before anything is changed, so a bad view value leaves the model
            // untouched and the user's edits remain in the views.
            aspectEdits = collectAspectEdits(); // may cause ViewValueConversionException
        } catch (ViewValueConversionException badViewValue) {
            // no change has been made, we still have untouched edits
            // so we can continue to edit the model!
            throw badViewValue;
        }
        // One event per aspect edit, in the same order; the first veto aborts apply before any
        // aspect is written.
        PropertyChangeEvent[] propertyChangeEvents = getPropertyChangeEvents(aspectEdits);
        int n = propertyChangeEvents.length;
        for (int i = 0; i < n; i++) {
            vetoableChangeSupport.fireVetoableChange(propertyChangeEvents[i]); // may cause PropertyVetoException
        }

        // collect the applied aspect edits in one compound edit
        UndoableModelEdit compoundModelEdit =
          new UndoableModelEdit("modify model", modelObjectAdapter);
        boolean succeeded = false;
        boolean wasNew = editModelAsNewObject;
        Object model = modelObjectAdapter.getModelObject();
        Throwable failureException = null;
        try {
            // Step 2: Apply property changes
            int n1 = aspectEdits.length;
            for (int i = 0; i < n1; i++) {
                UndoableModelAspectEdit aspectEdit = aspectEdits[i];
                aspectEdit.doEdit(false); // may cause PropertyVetoExceptions
                // Adding each edit as soon as it is done lets a later failure undo exactly the
                // aspects already written.
                compoundModelEdit.addEdit(aspectEdit);
            }
            // Apply stays enabled here for a new object, since the flag is cleared afterwards; on
            // success, setModelInternal later disables it.
            enableApplyAndReset(false);
            editModelAsNewObject = false;
            // Step 3: Initiate validation
            this.isValidating = true; // setModelInternal is ignored while validating
            // Event code 2 marks an apply; creation and edit go through separate validation and
            // propagation calls.
            if (wasNew) {
                modelObjectAdapter.validateNewModel();
                modelObjectAdapter.propagateModelCreation();
                modelEditEventSupport.fireModelCreated(2,model);
            } else {
                modelObjectAdapter.validateModel();
                modelObjectAdapter.propagateModelEdit();
                modelEditEventSupport.fireModelEdited(2,model);
            }
            succeeded = true;
        } catch (Throwable e) {
            failureException = e;
        } finally {
            this.isValidating = false;
            // Ending the compound edit lets it be undone or redone as one unit.
            compoundModelEdit.end();
        }
        // On failure the new-object flag is restored and Apply and Reset are re-enabled, so the
        // user can correct the input and retry; the compound undo reverts the written aspects. An
        // error during that undo is only printed, and the original failure is still thrown.
        if (!succeeded) {
            editModelAsNewObject = wasNew;
            enableApplyAndReset(true);
            try {
                compoundModelEdit.undo();
            } catch (Exception errorInUndo) {
                // unable to undo the applied changes
                System.err.println("ERROR: Cannot undo failed apply: "+errorInUndo);
            }
        } else {
            // Reloading views from the applied model clears aspectChanges and disables Apply and
            // Reset; the bound events are fired only after the model really changed.
            setModelInternal(modelObjectAdapter,false);
            int n1 = propertyChangeEvents.length;
            for (int i = 0; i < n1; i++) {
                propertyChangeSupport.firePropertyChange(propertyChangeEvents[i]);
            }
            // Creating an object posts no undoable edit, so undo cannot go back to before the
            // creation.
            if (!wasNew) {
                undoableEditSupport.postEdit(compoundModelEdit);
            }
            // save the history in the map in order to retrieve old stuff later
            this.savedUndoHistory.put(model,this.objectEdits);
        }
        // Declared exception types are rethrown as they are, and anything else is wrapped; for
        // example, a NullPointerException from propagateModelEdit reaches the caller as a
        // ModelValidationException.
        if (failureException != null) {
            if (failureException instanceof NoSuchAspectException) {
                throw (NoSuchAspectException) failureException;
            } else if (failureException instanceof PropertyVetoException) {
                throw (PropertyVetoException) failureException;
            } else if (failureException instanceof CannotDoException) {
                throw (CannotDoException) failureException;
            } else if (failureException instanceof ModelValidationException) {
                throw (ModelValidationException) failureException;
            } else  {
                throw new ModelValidationException(failureException);
            }
        }
    }
    /**
     * Reloads every view from the unchanged model, discarding unapplied view changes and pending
     * field edits.
     */
    public synchronized void reset()
      throws ViewValueConversionException, NoSuchAspectException {
        setModelInternal(modelObjectAdapter,editModelAsNewObject);
        enableApplyAndReset(false);
    }
    /**
     * A new object is dropped entirely, leaving all views empty and non-editable, while an
     * existing object is reloaded; checked failures are rethrown wrapped in
     * WrapperRuntimeException.
     */
    public synchronized void discardEdit() {
        // discard edits and reset to original model
        try {
            if (editModelAsNewObject) {
                setModelInternal(null,false);
            } else {
                setModelInternal(modelObjectAdapter,editModelAsNewObject);
            }
            enableApplyAndReset(false);
        } catch (Exception e) {
            throw new WrapperRuntimeException(e);
        }
    }

    /**
     * An aspect is included if its view is editable or was changed, and the model aspect isn't
     * read-only; a null edit from the view is skipped. Example: a new object with 5 aspects, one
     * read-only and one non-editable and unchanged, yields at most 3 edits.
     */
    private UndoableModelAspectEdit[] collectAspectEdits()
      throws ViewValueConversionException {
        // a new object gets all aspects, otherwise only the changed ones
        int numChangedAspects = (editModelAsNewObject)? allAspects.size() : aspectChanges.size();
        HashSet aspectIds = (editModelAsNewObject)? allAspects : aspectChanges;
        ArrayList collector = new ArrayList(numChangedAspects);
        Iterator aspects = aspectIds.iterator();
        int i = 0;
        while (aspects.hasNext()) {
            ModelAspectId aspectId = (ModelAspectId) aspects.next();
            ViewAspectAdapter viewAspectAdapter = getViewAspectAdapter(aspectId);
            ModelAspectAdapter modelAspectAdapter = getModelAspectAdapter(aspectId);
            // if this aspect is reported to be readonly, don't add anything for it!
            if ((viewAspectAdapter.isEditable() || aspectChanges.contains(aspectId))
              && !modelAspectAdapter.isReadonlyAspect()) {
                UndoableModelAspectEdit aspectEdit =
                  viewAspectAdapter.makeUndoableModelAspectEdit(modelObjectAdapter);
                if (aspectEdit != null) { // makeUndoableModelAspectEdit may return null
                    collector.add(aspectEdit);
                }
            }
            i++;
        }
        UndoableModelAspectEdit[] edits = new UndoableModelAspectEdit[collector.size()];
        collector.toArray(edits);
        return edits;
    }
    /**
     * Builds an array parallel to aspectEdits, so index i of each array refers to the same aspect.
     */
    private PropertyChangeEvent[] getPropertyChangeEvents(UndoableModelAspectEdit[] aspectEdits) {
        int numEdits = aspectEdits.length;
        PropertyChangeEvent[] result = new PropertyChangeEvent[numEdits];
        for (int i = 0; i < numEdits; i++) {
            result[i] = aspectEdits[i].getPropertyChangeEvent();
        }
        return result;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        vetoableChangeSupport.addVetoableChangeListener(listener);
    }
    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        vetoableChangeSupport.removeVetoableChangeListener(listener);
    }

    /**
     * Final because the constructor calls it on a partly built object.
     */
    public final void addUndoableEditListener(UndoableEditListener listener) {
        undoableEditSupport.addUndoableEditListener(listener);
    }
    public void removeUndoableEditListener(UndoableEditListener listener) {
        undoableEditSupport.removeUndoableEditListener(listener);
    }
    public void addModelEditListener(ModelEditListener listener) {
        modelEditEventSupport.addModelEditListener(listener);
    }
    public void removeModelEditListener(ModelEditListener listener) {
        modelEditEventSupport.removeModelEditListener(listener);
    }
    public void addModelEditFailureListener(ModelEditFailureListener listener) {
        modelEditFailureSupport.addModelEditFailureListener(listener);
    }
    public void removeModelEditFailureListener(ModelEditFailureListener listener) {
        modelEditFailureSupport.removeModelEditFailureListener(listener);
    }

    /**
     * Ends the field manager before dropping it; the next view edit starts a fresh one.
     */
    private void discardFieldEdits() {
        if (this.fieldEdits != null) {
            this.fieldEdits.end();
            this.fieldEdits = null;
        }
    }
    /**
     * Undo is possible if either history can undo, and the same holds for redo.
     */
    private void enableUndoAndRedo() {
        boolean canUndo = this.objectEdits.canUndo() || 
          (this.fieldEdits != null && this.fieldEdits.canUndo());
        boolean canRedo = this.objectEdits.canRedo() || 
          (this.fieldEdits != null && this.fieldEdits.canRedo());
        this.undoAction.setEnabled(canUndo);
        this.redoAction.setEnabled(canRedo);
    }
    /**
     * Apply follows enabled or the new-object flag, while Reset follows enabled only, and the
     * event fires only when Apply actually flips. Example: a new object with Apply already on
     * calls this with false; Apply stays on, Reset turns off, and no event fires.
     */
    private void enableApplyAndReset(boolean enabled) {
        boolean wasEnabled = this.applyAction.isEnabled();
        boolean enableApply = enabled || this.editModelAsNewObject;
        this.applyAction.setEnabled(enableApply);
        this.resetAction.setEnabled(enabled);
        if (wasEnabled != enableApply) {
            PropertyChangeEvent propChangeEvent =
              new PropertyChangeEvent(this,HAS_UNAPPLIED_CHANGES_PROPERTY,
                new Boolean(wasEnabled),new Boolean(enableApply));
            propertyChangeSupport.firePropertyChange(propChangeEvent);

        }
    }
    /**
     * Reads Reset rather than Apply, so a new object with no user changes reports false even
     * though Apply is enabled.
     */
    public boolean hasUnappliedChanges() {
        return this.resetAction.isEnabled();
    }

    /**
     * Failures are passed to the edit-failure listeners instead of propagating to the Swing
     * caller, and undo and redo are refreshed in both cases.
     */
    private class ApplyAction extends AbstractAction {
        ApplyAction() {
            super("Apply");
        }
        public void actionPerformed(ActionEvent event) {
            try {
                apply(); // may throw exceptions!
            }
            catch(Exception exception) {
                Object model = modelObjectAdapter.getModelObject();
                modelEditFailureSupport.fireModelEditFailure(model, exception);
            }
            enableUndoAndRedo();
        }
    }
    /**
     * Reset failures are only printed; undo and redo state is refreshed afterwards.
     */
    private class ResetAction extends AbstractAction {
        ResetAction() {
            super("Reset");
        }
        public void actionPerformed(ActionEvent event) {
            try {
                reset(); // may throw exceptions
            } catch (Exception e) {
                System.err.println("Error in reset: "+e);
                e.printStackTrace();
            }
            enableUndoAndRedo();
        }
    }
    /**
     * Pending field edits are undone first; only when none remain is the last applied object edit
     * undone. Then views are reloaded, the model is revalidated and propagated, and event code 3
     * is fired; inUndoOrRedo is cleared in finally even on failure.
     */
    private class UndoAction extends AbstractAction {
        UndoAction() {
            super("Undo");
        }
        public void actionPerformed(ActionEvent event) {
            try {
                inUndoOrRedo = true;
                if (fieldEdits != null && fieldEdits.canUndo()) {
                    fieldEdits.undo();
                } else if (objectEdits.canUndo()) {
                    objectEdits.undo();
                    reset(); // reset view from the edit-restored model
                    modelObjectAdapter.validateModel();
                    modelObjectAdapter.propagateModelEdit();
                    Object model = modelObjectAdapter.getModelObject();
                    modelEditEventSupport.fireModelEdited(3,model);
                } else {
                    System.out.println("ERROR: cannot really undo anything!");
                }
                enableUndoAndRedo();
            } catch (Exception e) {
                Object model = modelObjectAdapter.getModelObject();
                modelEditFailureSupport.fireModelEditFailure(model, e);
                System.err.println("Error in undo: "+e);
            } finally {
                inUndoOrRedo = false;
            }
        }
    }

    /**
     * Redo checks the object history first and the field edits second, the reverse of undo; an
     * object-level redo reloads, revalidates and fires event code 4.
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super("Redo");
        }
        public void actionPerformed(ActionEvent event) {
            try {
                inUndoOrRedo=true;
                if (objectEdits.canRedo()) {
                    objectEdits.redo();
                    reset();
                    modelObjectAdapter.validateModel();
                    modelObjectAdapter.propagateModelEdit();
                    Object model = modelObjectAdapter.getModelObject();
                    modelEditEventSupport.fireModelEdited(4, model);
                } else if (fieldEdits != null && fieldEdits.canRedo()) {
                    fieldEdits.redo();
                } else {
                    System.out.println("ERROR: cannot really redo anything!");
                }
                enableUndoAndRedo();
            } catch (Exception e) {
                Object model = modelObjectAdapter.getModelObject();
                modelEditFailureSupport.fireModelEditFailure(model, e);
                System.err.println("Error in redo: "+e);
            }
            finally {
                inUndoOrRedo=false;
            }
        }
    }

} /// ModelEditMediator
