// Stand-in for modelobjects.util.ReverseComparator of the bundled modelobjects library: the
// reversed order of another comparator.
package modelobjects.util;

import java.util.Comparator;

/**
 * Orders in the reverse order of a forward comparator.
 */
public class ReverseComparator implements Comparator {

    private Comparator forward;

    private ReverseComparator(Comparator forward) {
        this.forward = forward;
    }

    /**
     * The reverse of a reverse comparator is its forward comparator.
     */
    public static Comparator makeReverseComparator(Comparator forward) {
        if (forward instanceof ReverseComparator) {
            return ((ReverseComparator) forward).forward;
        }
        return new ReverseComparator(forward);
    }

    public int compare(Object o1, Object o2) {
        return forward.compare(o2, o1);
    }
}
