// Stand-in for modelobjects.framework.ModelEditListener of the bundled modelobjects library.
package modelobjects.framework;

import java.util.EventListener;

/**
 * Listens for model objects being created, edited and deleted.
 */
public interface ModelEditListener extends EventListener {

    void modelCreated(ModelEditEvent event);

    void modelEdited(ModelEditEvent event);

    void modelDeleted(ModelEditEvent event);
}
