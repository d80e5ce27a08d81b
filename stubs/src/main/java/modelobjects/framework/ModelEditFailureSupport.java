// Stand-in for modelobjects.framework.ModelEditFailureSupport of the bundled modelobjects library:
// keeps model edit failure listeners and sends them events.
package modelobjects.framework;

import javax.swing.event.EventListenerList;

/**
 * Keeps the model edit failure listeners of a source and tells them of failed edits.
 */
public class ModelEditFailureSupport {

    private Object source;
    private EventListenerList listenerList = new EventListenerList();

    public ModelEditFailureSupport(Object source) {
        this.source = source;
    }

    public void addModelEditFailureListener(ModelEditFailureListener listener) {
        listenerList.add(ModelEditFailureListener.class, listener);
    }

    public void removeModelEditFailureListener(ModelEditFailureListener listener) {
        listenerList.remove(ModelEditFailureListener.class, listener);
    }

    public void fireModelEditFailure(Object modelObject, Exception exception) {
        fireModelEditFailure(new ModelEditFailureEvent(source, modelObject, exception));
    }

    public void fireModelEditFailure(ModelEditFailureEvent event) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ModelEditFailureListener.class) {
                ((ModelEditFailureListener) listeners[i + 1]).modelEditFailed(event);
            }
        }
    }
}
