// Stand-in for modelobjects.util.WrapperRuntimeException of the bundled modelobjects library: an
// unchecked exception that wraps a checked one.
package modelobjects.util;

/**
 * Carries a checked exception through code that may only throw unchecked ones.
 */
public class WrapperRuntimeException extends RuntimeException {

    public WrapperRuntimeException(Exception nested) {
        super(nested);
    }
}
