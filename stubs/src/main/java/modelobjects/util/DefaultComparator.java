// Stand-in for modelobjects.util.DefaultComparator of the bundled modelobjects library: the
// comparator used for table column values.
package modelobjects.util;

import java.util.Comparator;

/**
 * Orders values in their natural order when they are comparable with each other, otherwise by
 * their string form. Nulls come first.
 */
public class DefaultComparator implements Comparator {

    private static final DefaultComparator instance = new DefaultComparator();

    public static DefaultComparator getInstance() {
        return instance;
    }

    public int compare(Object o1, Object o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
            return ((Comparable) o1).compareTo(o2);
        }
        if (o1 instanceof Number && o2 instanceof Number) {
            return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
        }
        return o1.toString().compareTo(o2.toString());
    }
}
