// Stand-in for modelobjects.framework.ModelEditFailureEvent of the bundled modelobjects library:
// an edit of a model object failed.
package modelobjects.framework;

import java.util.EventObject;

/**
 * Tells that applying, undoing, redoing or deleting a model object failed, and why.
 */
public class ModelEditFailureEvent extends EventObject {

    private Object modelObject;
    private Exception exception;

    public ModelEditFailureEvent(Object source, Object modelObject, Exception exception) {
        super(source);
        this.modelObject = modelObject;
        this.exception = exception;
    }

    public Object getModelObject() {
        return modelObject;
    }

    public Exception getException() {
        return exception;
    }
}
