// Stand-in for modelobjects.util.undo.CannotRedoException of the bundled modelobjects library.
package modelobjects.util.undo;

/**
 * Thrown when an edit cannot be redone.
 */
public class CannotRedoException extends CannotDoException {

    public CannotRedoException(String message, Exception reason) {
        super(message, reason);
    }
}
