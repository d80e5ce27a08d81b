// Stand-in for modelobjects.framework.ModelEditEventSupport of the bundled modelobjects library:
// keeps model edit listeners and sends them events.
package modelobjects.framework;

import javax.swing.event.EventListenerList;

/**
 * Keeps the model edit listeners of a source and sends them created, edited and deleted events.
 */
public class ModelEditEventSupport {

    private static final int CREATED = 0;
    private static final int EDITED = 1;
    private static final int DELETED = 2;

    private Object source;
    private EventListenerList listenerList = new EventListenerList();

    public ModelEditEventSupport(Object source) {
        this.source = source;
    }

    public void addModelEditListener(ModelEditListener listener) {
        listenerList.add(ModelEditListener.class, listener);
    }

    public void removeModelEditListener(ModelEditListener listener) {
        listenerList.remove(ModelEditListener.class, listener);
    }

    /** A new model object was created; its event says it was new. */
    public void fireModelCreated(int id, Object modelObject) {
        fireModelCreated(new ModelEditEvent(source, id, modelObject, true));
    }

    public void fireModelCreated(ModelEditEvent event) {
        fire(CREATED, event);
    }

    public void fireModelEdited(int id, Object modelObject) {
        fireModelEdited(new ModelEditEvent(source, id, modelObject, false));
    }

    public void fireModelEdited(ModelEditEvent event) {
        fire(EDITED, event);
    }

    public void fireModelDeleted(int id, Object modelObject, boolean objectWasNew) {
        fireModelDeleted(new ModelEditEvent(source, id, modelObject, objectWasNew));
    }

    public void fireModelDeleted(ModelEditEvent event) {
        fire(DELETED, event);
    }

    private void fire(int kind, ModelEditEvent event) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ModelEditListener.class) {
                ModelEditListener listener = (ModelEditListener) listeners[i + 1];
                if (kind == CREATED) {
                    listener.modelCreated(event);
                } else if (kind == EDITED) {
                    listener.modelEdited(event);
                } else {
                    listener.modelDeleted(event);
                }
            }
        }
    }
}
