// Stand-in for modelobjects.util.undo.CannotDoException of the bundled modelobjects library: an
// undo or redo that could not be done.
package modelobjects.util.undo;

/**
 * Thrown when an edit cannot be undone or redone; carries the reason.
 */
public class CannotDoException extends RuntimeException {

    public CannotDoException(String message, Exception reason) {
        super(message, reason);
    }
}
