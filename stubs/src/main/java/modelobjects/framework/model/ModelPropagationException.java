// Stand-in for modelobjects.framework.model.ModelPropagationException of the bundled modelobjects
// library: a change of a model object that could not be passed on.
package modelobjects.framework.model;

/**
 * Thrown when the creation, edit or deletion of a model object cannot be propagated to where the
 * object is kept.
 */
public class ModelPropagationException extends Exception {

    public ModelPropagationException(String message) {
        super(message);
    }

    public ModelPropagationException(String message, Throwable nested) {
        super(message, nested);
    }
}
