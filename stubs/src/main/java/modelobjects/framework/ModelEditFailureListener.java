// Stand-in for modelobjects.framework.ModelEditFailureListener of the bundled modelobjects library.
package modelobjects.framework;

import java.util.EventListener;

/**
 * Listens for failed edits of model objects.
 */
public interface ModelEditFailureListener extends EventListener {

    void modelEditFailed(ModelEditFailureEvent event);
}
