// Stand-in for modelobjects.framework.ModelEditEvent of the bundled modelobjects library: a model
// object was created, edited or deleted.
package modelobjects.framework;

import java.util.EventObject;

/**
 * Tells that a model object was created, edited or deleted. The id tells the cause (the mediator
 * uses 2 for apply, 3 for undo, 4 for redo; the table form mediator 5 for a deleted row).
 */
public class ModelEditEvent extends EventObject {

    private int id;
    private Object modelObject;
    private boolean objectWasNew;

    public ModelEditEvent(Object source, int id, Object modelObject, boolean objectWasNew) {
        super(source);
        this.id = id;
        this.modelObject = modelObject;
        this.objectWasNew = objectWasNew;
    }

    public int getID() {
        return id;
    }

    public Object getModelObject() {
        return modelObject;
    }

    /** True when the model object was new (not yet created) before this edit. */
    public boolean getObjectWasNew() {
        return objectWasNew;
    }
}
