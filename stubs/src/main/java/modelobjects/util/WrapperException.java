// Stand-in for modelobjects.util.WrapperException of the bundled modelobjects library: a checked
// exception that may wrap another one.
package modelobjects.util;

/**
 * A checked exception that may carry a nested exception as its cause.
 */
public class WrapperException extends Exception {

    public WrapperException(String message) {
        super(message);
    }

    public WrapperException(String message, Throwable nested) {
        super(message, nested);
    }

    public WrapperException(Throwable nested) {
        super(nested);
    }
}
