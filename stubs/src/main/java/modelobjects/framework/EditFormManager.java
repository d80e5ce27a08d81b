// Stand-in for modelobjects.framework.EditFormManager of the bundled modelobjects library: picks
// and drives the edit form for a model object.
package modelobjects.framework;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.Action;

import modelobjects.framework.model.ModelObjectAdapter;

/**
 * Manages the edit forms of several edit types; one of them is active and edits a model object.
 * Fires property change events when its unapplied state changes, and model edit events when an
 * edit is applied.
 */
public interface EditFormManager {

    /** The edit type key of the form that edits this model object. */
    Object getEditTypeKey(Object modelObject);

    /**
     * Makes the form of the edit type active and edits the model object in it; a null model
     * object clears the form.
     */
    void editModelObject(Object modelObject, Object editTypeKey)
      throws PropertyVetoException, ViewValueConversionException;

    EditForm getActiveEditForm();

    /** The adapter of the model object in the active form, or null. */
    ModelObjectAdapter getModelObjectAdapter();

    /** Starts editing a new model object. */
    Action getNewInstanceAction();

    boolean hasUnappliedChanges();

    void addModelEditListener(ModelEditListener listener);

    void addPropertyChangeListener(PropertyChangeListener listener);
}
