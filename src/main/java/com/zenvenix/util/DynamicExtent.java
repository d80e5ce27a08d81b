/*
 * Presents the objects of one or more placements (databases, segments, clusters) as a read-only
 * Collection, optionally limited to instances of one type. On first use, checkPlacementSet turns
 * the placement or set given to the constructor into a pruned set in which no entry lies inside
 * another, so a placement covered by a broader one is not walked again. Iteration chains the
 * per-placement iterators, and size and toArray walk that iteration. contains checks the object's
 * type and then whether its cluster lies inside a pruned placement. Every mutating Collection
 * method throws UnsupportedOperationException.
 */
package com.zenvenix.util;

import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectNotPersistentException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.Segment;
import com.zenvenix.imp.DatabaseObjectIterator;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
* A DynamicExtent represents the set of instances of a given type located at one or more Placements.
*/
public class DynamicExtent implements Collection {
    /**
     * Set by the single-placement constructors, or by checkPlacementSet when pruning leaves
     * exactly one placement; getPlacement throws while it is null.
     */
    private Placement solePlacement;

    /**
     * The set exactly as passed to a set constructor, returned unchanged by getPlacementSet; null
     * for the single-placement constructors.
     */
    private Set placementSetFromCtor = null;
    /**
     * Pruned set, built by checkPlacementSet; null until the first call that needs it.
     */
    private Set placementSet = null;
    /**
     * Null means no type filter.
     */
    private Class ofType;

    public DynamicExtent(Placement psp) {
        this(psp, null);
    }

    public DynamicExtent(Placement psp, Class ofType) {
        solePlacement = psp;
        this.ofType = ofType;
    }

    public DynamicExtent(Set psps) {
        this(psps, null);
    }

    public DynamicExtent(Set psps, Class ofType) {
        this.placementSetFromCtor = psps;
        this.ofType = ofType;
    }

    /**
     * Builds the pruned set first because the inner iterator's constructor reads it.
     */
    public Iterator iterator() {
        checkPlacementSet();
        return new DynamicExtentObjectIterator();
    }

    /**
     * Picks the per-placement object source by placement kind and passes the type filter down. A
     * Database goes through DatabaseObjectIterator, which receives ofType even when it is null.
     * Any other Placement kind raises ObjectStoreException.
     */
    private Iterator iterator(Placement psp) {
        if (psp instanceof Segment) {
            if (ofType == null)
                return ((Segment) psp).getObjects();
            else
                return ((Segment) psp).getObjects(ofType);
        } else if (psp instanceof Cluster) {
            if (ofType == null)
                return ((Cluster) psp).getObjects();
            else
                return ((Cluster) psp).getObjects(ofType);
        } else if (psp instanceof Database) {
            return new DatabaseObjectIterator((com.zenvenix.imp.Database) psp, ofType);
        } else
            throw new ObjectStoreException("Placement not recognized.");
    }

    /**
     * Counts by walking the whole extent, so each call costs a full iteration.
     */
    public int size() {
        checkPlacementSet();
        Iterator it = iterator();
        int count = 0;
        while (it.hasNext()) {
            it.next();
            ++count;
        }
        return count;
    }

    /**
     * Asks only for a first element, so it stops at the first nonempty placement.
     */
    public boolean isEmpty() {
        checkPlacementSet();
        Iterator it = iterator();
        return !it.hasNext();
    }

    /**
     * Null is rejected through Utilities.throwNullArgumentException. An object that passes the
     * type filter is a member when its cluster lies inside some pruned placement. Objects that are
     * not persistent or not persistence capable report false instead of raising.
     */
    public boolean contains(Object o) {
        checkPlacementSet();
        if (o == null)
            Utilities.throwNullArgumentException("DynamicExtent", "contains", "obj");
        try {
            return (passesTypeFilter(o) && this.containsPlacement(Cluster.of(o)));
        } catch (ObjectNotPersistentException onpe) {
            return false;
        } catch (ObjectNotPersistenceCapableException onpce) {
            return false;
        }
    }

    /**
     * Buffers the iteration in a Vector because the count is not known in advance, then copies it
     * into an exactly sized array.
     */
    public Object[] toArray() {
        checkPlacementSet();
        Iterator it = iterator();
        Vector c = new Vector();
        while (it.hasNext())
            c.addElement(it.next());
        int length = c.size();
        Object[] a = new Object[length];
        for (int i = 0; i < length; ++i)
            a[i] = c.elementAt(i);
        return a;
    }

    /**
     * The array's component type must accept ofType, or ArrayStoreException is thrown. size()
     * walks the extent once and a second iteration fills the array, never writing past its length.
     * When the array is longer than the extent, the slot after the last element is set to null:
     * with a length of 5 and 3 objects, a[3] becomes null and a[4] is untouched.
     */
    public Object[] toArray(Object[] a) {
        checkPlacementSet();
        Class arrayType = a.getClass().getComponentType();
        if (ofType != null) {
            if (!arrayType.isAssignableFrom(ofType))
                throw new ArrayStoreException("Invalid runtime type for allocation of the extent type.");
        }

        int size = size();
        // A fresh array of the same component type is allocated only when the given one is too
        // short.
        if (a.length < size)
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
        Iterator it = iterator();
        int i = 0, len = a.length;
        while (it.hasNext() && i < len) {
            Object t = it.next();
            a[i++] = t;
        }
        if (i < len)
            a[i] = null;
        return a;
    }

    public boolean add(Object o) {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.add() not implemented.");
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.remove() not implemented.");
    }

    /**
     * Stops at the first element that is not contained.
     */
    public boolean containsAll(Collection c) {
        checkPlacementSet();
        Iterator i = c.iterator();
        while (i.hasNext()) {
            if (!contains(i.next()))
                return false;
        }
        return true;
    }

    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.addAll() not implemented.");
    }

    public boolean removeAll(Collection c) {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.removeAll() not implemented.");
    }

    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.retainAll() not implemented.");
    }

    public void clear() {
        throw new UnsupportedOperationException("com.zenvenix.util.DynamicExtent.clear() not implemented.");
    }

    /**
     * Valid only when the extent resolves to one placement, either through a single-placement
     * constructor or because pruning left one.
     */
    public Placement getPlacement() {
        checkPlacementSet();
        if (solePlacement == null)
            throw new ObjectStoreException("This DynamicExtent consists of more than Placement.");
        return solePlacement;
    }

    public Class getType() {
        return ofType;
    }

    public Set getPlacementSet() {
        return placementSetFromCtor;
    }

    /**
     * True when psp is, or lies inside, some pruned placement, testing each entry with the static
     * containment check.
     */
    public boolean containsPlacement(Placement psp) {
        checkPlacementSet();
        if (psp == null)
            Utilities.throwNullArgumentException("DynamicExtent", "containsPlacement", "placement");
        Iterator it = placementSet.iterator();
        while (it.hasNext()) {
            Placement p = (Placement) it.next();
            if (DynamicExtent.containsPlacement(p, psp))
                return true;
        }
        return false;
    }

    /**
     * Returns the internal set itself.
     */
    public Set getPrunedPlacementSet() {
        checkPlacementSet();
        return placementSet;
    }

    /**
     * Synchronized so that concurrent first calls build the set only once. placementSet is
     * assigned before pruning starts, so the containsPlacement calls made from prune find it
     * non-null and do not start the build again. A single-placement extent stores solePlacement as
     * given.
     */
    private synchronized void checkPlacementSet() {
        if (placementSet == null) {
            placementSet = new HashSet();
            if (placementSetFromCtor == null)
                placementSet.add(solePlacement);
            else {
                addPlacementSet(placementSetFromCtor);
                if (placementSet.size() == 1)
                    solePlacement = (Placement) placementSet.iterator().next();
            }
        }
    }

    /**
     * Tells whether p2 is p1 or lies inside it. A database contains its segments and, through
     * them, their clusters, and a segment contains its clusters. Distinct objects of the same
     * class never nest, and a cluster contains only itself.
     */
    private static boolean containsPlacement(Placement p1, Placement p2) {
        if (p1 == p2)
            return true;
        else if (p1.getClass().equals(p2.getClass()))
            return false;
        else if (p1 instanceof Database) {
            Database db = (Database) p1;
            if (p2 instanceof Cluster) {
                // A cluster is checked through recursion, so each segment looks through its own
                // clusters.
                DatabaseSegmentEnumeration dse = db.getSegments();
                while (dse.hasMoreElements()) {
                    if (DynamicExtent.containsPlacement(dse.nextSegment(), p2))
                        return true;
                }
            } else {
                // Any other kind is compared directly with each segment by equals.
                DatabaseSegmentEnumeration dse = db.getSegments();
                while (dse.hasMoreElements()) {
                    if (dse.nextSegment().equals(p2))
                        return true;
                }
            }
            return false;
        } else if (p1 instanceof Segment) {
            if (p2 instanceof Database)
                return false;
            else {
                Segment seg = (Segment) p1;
                java.util.Iterator it = seg.getClusters();
                while (it.hasNext()) {
                    if (it.next().equals(p2))
                        return true;
                }
                return false;
            }
        } else
            return false;
    }

    /**
     * Null entries and entries that are not Placements are skipped without error.
     */
    private void addPlacementSet(Set s) {
        Iterator it = s.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null && o instanceof Placement)
                prune((Placement) o);
        }
    }

    /**
     * Keeps the set free of nesting. A placement already covered by an entry is dropped; otherwise
     * it replaces every entry it covers. For example, with cluster C of segment S in the set,
     * adding S removes C and adds S, and adding C afterwards finds it covered, so the set stays
     * {S}.
     */
    private void prune(Placement p1) {
        if (containsPlacement(p1))
            return;

        Set d = new HashSet();
        Iterator it = placementSet.iterator();
        while (it.hasNext()) {
            Placement p = (Placement) it.next();
            if (DynamicExtent.containsPlacement(p1, p))
                d.add(p);
        }
        placementSet.removeAll(d);
        placementSet.add(p1);
    }

    /**
     * Null passes, and so does anything when no type is set.
     */
    private boolean passesTypeFilter(Object o) {
        if (ofType == null)
            return true;
        if (o == null)
            return true;
        return ofType.isInstance(o);
    }

    /**
     * Chains the iterators of the pruned placements in the set's iteration order. hasNext is
     * computed on demand and cached until next consumes an element and sets needToUpdateHasNext
     * again.
     */
    class DynamicExtentObjectIterator implements Iterator {
        private Iterator placements = null;
        private Iterator currentIterator = null;
        /**
         * Kept so that remove can pass it to the extent's remove.
         */
        private Object lastElement = null;
        private boolean needToUpdateHasNext = true, hasNext = false;

        public DynamicExtentObjectIterator() {
            placements = DynamicExtent.this.getPrunedPlacementSet().iterator();
            needToUpdateHasNext = true;
        }

        public boolean hasNext() {
            checkHasNext();
            return hasNext;
        }

        public Object next() {
            checkHasNext();
            if (!hasNext)
                throw new NoSuchElementException("DynamicExtentIterator");
            lastElement = currentIterator.next();
            needToUpdateHasNext = true;
            return lastElement;
        }

        public void remove() {
            if (lastElement == null)
                throw new IllegalStateException("DynamicExtentIterator");
            DynamicExtent.this.remove(lastElement);
        }

        private void checkHasNext() {
            if (needToUpdateHasNext)
                updateHasNext();
        }

        /**
         * With no current iterator it tries to open one, and hasNext is false if no placement
         * exists. Otherwise an exhausted iterator is replaced by the next nonempty one. If none
         * remain, the exhausted iterator stays current and hasNext becomes false.
         */
        private void updateHasNext() {
            needToUpdateHasNext = false;
            if (currentIterator == null) {
                refreshIterator();
                if (currentIterator == null) {
                    hasNext = false;
                    return;
                }
            }
            if (!currentIterator.hasNext())
                refreshIterator();
            hasNext = currentIterator.hasNext();
        }

        /**
         * Recurses past placements with no objects, so currentIterator ends on a nonempty iterator
         * or on the last one opened.
         */
        private void refreshIterator() {
            if (placements.hasNext()) {
                Placement p = (Placement) placements.next();
                currentIterator = iterator(p);
                if (!currentIterator.hasNext())
                    refreshIterator();
            }
        }
    }
}
