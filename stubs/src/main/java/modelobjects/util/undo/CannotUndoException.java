// Stand-in for modelobjects.util.undo.CannotUndoException of the bundled modelobjects library.
package modelobjects.util.undo;

/**
 * Thrown when an edit cannot be undone.
 */
public class CannotUndoException extends CannotDoException {

    public CannotUndoException(String message, Exception reason) {
        super(message, reason);
    }
}
