// Stand-in for modelobjects.framework.model.NoSuchAspectException of the bundled modelobjects
// library. Unchecked: the plug-ins call ModelObjectAdapter.getAspectValue without handling it.
package modelobjects.framework.model;

/**
 * Thrown when a model object has no aspect of the given id.
 */
public class NoSuchAspectException extends RuntimeException {

    public NoSuchAspectException(ModelAspectId modelAspectId) {
        super("no such aspect: " + modelAspectId);
    }
}
