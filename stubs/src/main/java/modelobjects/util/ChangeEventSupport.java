// Stand-in for modelobjects.util.ChangeEventSupport of the bundled modelobjects library: keeps the
// change listeners of one source object and sends them change events.
package modelobjects.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Keeps a list of change listeners for a source object and delivers change events to them.
 */
public class ChangeEventSupport {

    private Object source;
    private EventListenerList listenerList = new EventListenerList();

    public ChangeEventSupport(Object source) {
        this.source = source;
    }

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    /**
     * Sends the event to every listener, the last one added first; a null event is replaced by
     * one whose source is the source given at construction.
     */
    public void fireChangeEvent(ChangeEvent event) {
        if (event == null) {
            event = new ChangeEvent(source);
        }
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                ((ChangeListener) listeners[i + 1]).stateChanged(event);
            }
        }
    }
}
