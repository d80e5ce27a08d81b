package com.zenvenix.util.query;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * A disjunction of previously defined expressions.
 * When duplicates are not allowed, the elements are collected
 * into a set, which removes the duplicates.
 */
public final class UnionEvalNode extends VectorOfChildrenEvalNode {

    public UnionEvalNode(Vector children) {
        super(children);
    }

    protected VectorOfChildrenEvalNode newCopy() {
        return new UnionEvalNode();
    }

    private UnionEvalNode() {
    }

    String operatorImage() {
        return "union";
    }

    protected boolean containsInternal(Object element) {
        if (!hasFastContainsInternal()) {
            // Without fast contains every element is scanned, and matches are by identity (==),
            // not equals.
            Iterator iterator = iterator (true);
            while (iterator.hasNext()) {
                if (iterator.next() == element) {
                    return true;
                }
            }
            return false;
        } else {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                QueryEvalNode b = (QueryEvalNode) e.nextElement();
                // Returns true as soon as any child contains the element.
                if (b.contains(element)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected Iterator iteratorInternal(boolean allowRepeats) {
        if (allowRepeats) {
            // With repeats allowed the children's iterators are chained, so an element in two
            // children is returned twice.
            return new NodeIterator();
        } else {
            // The set is built once and kept for later calls.
            return getSet(false).iterator();
        }
    }

    protected Set computeSet() {
        QueryEvalNode[] children = getIterationChildren();
        // The chosen child comes first. Its set is taken with toModify true, so it can receive the
        // rest. At least one child is required.
        Set result = children[0].getSet(true);
        for (int i=1; i<children.length; i++) {
            QueryEvalNode b = children[i];
            Iterator iter = b.iterator (true);
            while (iter.hasNext()) {
                result.add (iter.next());
            }
        }
        return result;
    }

    protected void estimateSize() {
        // A union holds at least as many as its largest child and at most the sum; children sized
        // 3..5 and 2..4 give 3..9.
        minSize = 0;
        maxSize = 0;
        for (int i=0, max=children.size(); i<max; i++) {
            QueryEvalNode child = (QueryEvalNode) children.elementAt(i);
            minSize = Math.max(minSize, child.getMinSize());
            maxSize += child.getMaxSize();
        }
    }

    /**
     * Returns the children with the one of largest estimated size
     * moved to the front, so that its set can be used as the base
     * of the union.
     */
    QueryEvalNode[] getIterationChildren() {
        QueryEvalNode[] children = new QueryEvalNode[this.children.size()];
        this.children.copyInto(children);
        int max = 0;
        if (hasFastContainsInternal()) {
            // Everything is a candidate.  Take the set that is already
            // computed if it exists.  If none exists, take the midpoint
            // of min and max, and the bigger set.
            int maxCost = 0;
            boolean setPresent = false;
            for (int i=0; i<children.length; i++) {
                QueryEvalNode b = children[i];
                // Midpoint estimate; a min of 4 and a max of 10 give 7.
                int cost = (b.getMinSize() + b.getMaxSize()) / 2;
                // A child whose set is already computed wins over any child without one.
                if (b.isSetComputed()) {
                    if (!setPresent || cost>maxCost) {
                        max = i;
                        setPresent = true;
                        maxCost = cost;
                    }
                } else if (!setPresent && cost>maxCost) {
                    max = i;
                    maxCost = cost;
                }
            }
        } else {
            // Only children with slow contains are candidates.
            int maxCost = 0;
            for (int i=0; i<children.length; i++) {
                QueryEvalNode b = children[i];
                // Only children with slow contains can take the front place.
                if (!b.hasFastContains()) {
                    int cost = (b.getMinSize() + b.getMaxSize()) / 2;
                    if (cost>maxCost) {
                        max = i;
                        maxCost = cost;
                    }
                }
            }
        }
        // If no cost is positive, the first child stays first. This one swap is the only change to
        // the order.
        QueryEvalNode temp = children[max];
        children[max] = children[0];
        children[0] = temp;
        return children;
    }

    /**
     * Returns a string that helps debug the query evaluation
     * code.  Do not use this for true query generation.
     */
    public String toString() {
        return identityToString() + ": " + super.toString();
    }


    /**
     * An iterator on the union nodes.
     */
    final class NodeIterator implements Iterator {

        private QueryEvalNode[] children;
        private Iterator childIterator;
        private int childIndex = 0;

        NodeIterator() {
            Vector vChildren = UnionEvalNode.this.children;
            children = new QueryEvalNode[vChildren.size()];
            vChildren.copyInto(children);
            // At least one child is required.
            childIterator = children[0].iterator (true);
        }

        public boolean hasNext() {
            // Skips exhausted children, including empty ones, until one has an element or the last
            // is done.
            while (!childIterator.hasNext()) {
                if (childIndex < children.length - 1) {
                    childIterator = children[++childIndex].iterator (true);
                } else {
                    return false;
                }
            }
            return true;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException("No next element");
            } else {
                return childIterator.next();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException(
                        "The remove() method is not supported on this " +
                        "iterator.");
        }

    }

}
