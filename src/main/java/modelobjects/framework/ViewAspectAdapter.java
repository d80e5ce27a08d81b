/*
 * Abstract link between one view component and one model aspect. Subclasses read and write the raw
 * view value and its editable state. This class runs that value through an optional
 * ViewValueConverter in each direction. setModelAspectValue records the model value it pushes into
 * the view. makeUndoableModelAspectEdit later reads the view back, converts it, and compares the
 * result with that recorded value to build an UndoableModelAspectEdit, or returns null when
 * nothing changed. Setting a ModelEditMediator registers the adapter with it and unregisters it
 * from the previous one. Change and undoable-edit events go out through support objects.
 */
package modelobjects.framework;

import java.awt.Component;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.util.ChangeEventSupport;

/**
 * Adapts a view component to a model aspect, with an optional
 * edit rule, view value converter and model edit mediator.
 */
public abstract class ViewAspectAdapter {

    /**
     * Last value passed to setModelAspectValue; it is the baseline for change detection, and null
     * until the first call.
     */
    private Object oldModelAspectValue;

    private final ModelAspectId modelAspectId;

    private EditRule editRule;
    private ViewValueConverter viewValueConverter;
    private ModelEditMediator modelEditMediator;

    private ChangeEventSupport changeEventSupport;
    private UndoableEditSupport undoableEditSupport;

    protected ViewAspectAdapter(ModelAspectId modelAspectId) {
        // With no converter, view values are used as model values unchanged, and no mediator is
        // registered.
        this(modelAspectId, null, null, null);
    }

    protected ViewAspectAdapter(
            ModelAspectId modelAspectId,
            EditRule editRule,
            ViewValueConverter viewValueConverter,
            ModelEditMediator modelEditMediator) {

        this.modelAspectId = modelAspectId;
        changeEventSupport = new ChangeEventSupport(this);
        setEditRule(editRule);
        setViewValueConverter(viewValueConverter);
        // Goes through the setter so the adapter registers itself with the mediator; a null
        // mediator leaves it unregistered.
        setModelEditMediator(modelEditMediator);
    }



    public abstract boolean isEditable();

    public abstract void setEditable(boolean editable);

    public abstract Component getViewComponent();

    public abstract Object getViewAspectValue();

    public abstract String getViewAspectStringValue();

    protected abstract void setViewAspectValue(Object viewValue)
            throws IllegalArgumentException;

    protected abstract void setViewAspectStringValue(String viewValue)
            throws IllegalArgumentException;

    /**
     * Reads the raw view value, then converts it when a converter is set; any failure comes out as
     * a ViewValueConversionException tagged with this aspect id.
     */
    public Object getModelAspectValue() throws ViewValueConversionException {
        Object viewAspectValue = null;
        try {
            viewAspectValue = getViewAspectValue();
        }
        catch (Exception e) {
            // Any exception from the subclass's read is wrapped, so callers need to handle only
            // the conversion exception.
            throw new ViewValueConversionException(e, getModelAspectId());
        }

        ViewValueConverter converter = getViewValueConverter();
        if (converter != null) {
            // A one-way converter makes reading fail; the raw view value is not returned in its
            // place.
            if (!converter.isViewValueToModelSupported()) {
                throw new ViewValueConversionException(
                    "View value to Model value conversion not supported",
                    getModelAspectId());
            }
            try {
                viewAspectValue = converter.viewValueToModel(viewAspectValue);
                }
            catch (ViewValueConversionException ex) {
                // Tags the converter's exception with this aspect before rethrowing, so its
                // message ends with the aspect id.
                ex.setModelAspectId(getModelAspectId());
                throw ex;
                }
        }
        return viewAspectValue;
    }

    public void setModelAspectValue(Object modelAspectValue)
            throws ViewValueConversionException {

        // Stored before conversion, so the baseline changes even if the view update then fails.
        oldModelAspectValue = modelAspectValue;
        ViewValueConverter converter = getViewValueConverter();

        try {
            // With no converter, the model value goes into the view as it is.
            if (converter == null) {
                setViewAspectValue(modelAspectValue);
                }
            else if (converter.getViewClass() == String.class) {
                // converters may not be able to deal with null values,
                // so a null model value is shown as an empty string
                String viewAspectValue =
                        modelAspectValue == null
                        ?   ""
                        : (String)converter.modelValueToView(modelAspectValue);
                // String views go through the string setter, not setViewAspectValue.
                setViewAspectStringValue(viewAspectValue);

                }
            else {
                // For non-String view classes, a null model value is handed to the converter as
                // well.
                Object viewAspectValue =
                    converter.modelValueToView(modelAspectValue);
                setViewAspectValue(viewAspectValue);
                }
            }
        catch (ViewValueConversionException ex) {
            ex.setModelAspectId(getModelAspectId());
            throw ex;
            }
    }

    public ModelAspectId getModelAspectId() {
        return modelAspectId;
    }

    public EditRule getEditRule() {
        return editRule;
    }

    public final void setEditRule(EditRule editRule) {
        this.editRule = editRule;
    }

    public ViewValueConverter getViewValueConverter() {
        return viewValueConverter;
    }

    public final void setViewValueConverter(
            ViewValueConverter viewValueConverter) {

        this.viewValueConverter = viewValueConverter;
    }

    public ModelEditMediator getModelEditMediator() {
        return modelEditMediator;
    }

    public final void setModelEditMediator(
            ModelEditMediator modelEditMediator) {

        // Unregisters from the old mediator first; setting the same mediator again removes it and
        // then adds it back.
        if (this.modelEditMediator != null) {
            this.modelEditMediator.removeViewAspectAdapter(this);
        }

        this.modelEditMediator = modelEditMediator;

        if (this.modelEditMediator != null) {
            this.modelEditMediator.addViewAspectAdapter(this);
        }

    }

    /**
     * Returns null when the converted view value matches the baseline.
     */
    public UndoableModelAspectEdit makeUndoableModelAspectEdit(
            ModelObjectAdapter modelObjectAdapter)
            throws ViewValueConversionException {

        // A failure to read or convert is thrown here, and no edit is made.
        Object newModelAspectValue = getModelAspectValue();
        // values are compared with equals(), so an equal converted value is no change
        if (newModelAspectValue == oldModelAspectValue
                || (newModelAspectValue != null
                    && newModelAspectValue.equals(oldModelAspectValue))) {
            return null;
        }
        // Example: with baseline "Bob" and the view now reading "Bobby", the edit records old
        // "Bob" and new "Bobby"; the baseline itself is not updated here.
        return
            new UndoableModelAspectEdit(
                "changed " + modelAspectId,
                modelObjectAdapter,
                modelAspectId,
                oldModelAspectValue,
                newModelAspectValue);
    }

    protected Object getOldModelAspectValue() {
        return oldModelAspectValue;
    }


    public void addChangeListener(ChangeListener l) {
        changeEventSupport.addChangeListener(l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeEventSupport.removeChangeListener(l);
    }

    protected void fireChangeEvent() {
        // Each event reuses the same ChangeEvent instance, whose source is this adapter.
        changeEventSupport.fireChangeEvent(changeEvent);
    }

    /**
     * The edit support is created on the first listener added.
     */
    public void addUndoableEditListener(UndoableEditListener l) {
        if (undoableEditSupport == null) {
            undoableEditSupport = new UndoableEditSupport(this);
        }
        undoableEditSupport.addUndoableEditListener(l);
    }

    public void removeUndoableEditListener(UndoableEditListener l) {
        if (undoableEditSupport != null) {
            undoableEditSupport.removeUndoableEditListener(l);
        }
    }

    /**
     * If no listener was ever added, the edit is not posted anywhere.
     */
    protected void fireUndoableEditEvent(UndoableEdit anEdit) {
        if (undoableEditSupport != null) {
            undoableEditSupport.postEdit(anEdit);
        }
    }


    /**
     * Field initializers run before the constructor body, so this event exists before any listener
     * can be called.
     */
    private ChangeEvent changeEvent = new ChangeEvent(this);

}
