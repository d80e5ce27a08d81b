// Stand-in for modelobjects.framework.model.ModelValidationException of the bundled modelobjects
// library: a model object that fails its validation.
package modelobjects.framework.model;

/**
 * Thrown when a model object, new, edited or about to be deleted, is not valid.
 */
public class ModelValidationException extends Exception {

    public ModelValidationException(String message) {
        super(message);
    }

    public ModelValidationException(String message, Throwable nested) {
        super(message, nested);
    }

    public ModelValidationException(Throwable nested) {
        super(nested);
    }
}
