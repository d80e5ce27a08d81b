package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Each node in the tree is derived from this class.
 * It has a state (not computed, computed, or bound).
 *
 * It provides the generic work that is done by all query
 * evaluation nodes, such as semi-automatic generation of minimum
 * and maximum size, selection method generation, and state checking.
 */
public abstract class QueryEvalNode extends PrintableNode {

    /**
     * States only move forward. computeMethods takes a node from 1 to 2, and bind returns a copy
     * in state 3 while leaving the original at 2, so an unbound node can be bound any number of
     * times.
     */
    protected static final byte METHODS_NOT_COMPUTED = 1;
    protected static final byte METHODS_COMPUTED = 2;
    protected static final byte BOUND = 3;

    protected byte state = METHODS_NOT_COMPUTED;
    private Set set;
    /**
     * -1 means not yet known. estimateSize must set both sizes, and getSet replaces them with the
     * exact set size.
     */
    protected int minSize = -1;
    protected int maxSize = -1;

    /**
     * Computes the methods needed to evaluate this expression.
     */
    public final void computeMethods(MethodsGenerator m) {
        // Methods can be computed only once per node; a second call throws.
        assertState(METHODS_NOT_COMPUTED);
        state = METHODS_COMPUTED;
        computeMethodsInternal(m);
    }

    /**
     * Returns a copy of this node, binding the free variables with
     * the specified values.  The current node is not modified.
     */
    public final QueryEvalNode bind(FreeVariableBindings freeVariables,
                                    Collection collection, Methods methods) {
        assertState(METHODS_COMPUTED);
        QueryEvalNode node = bindInternal(freeVariables, collection, methods);
        // bindInternal must return a new node; the receiver stays METHODS_COMPUTED.
        node.state = BOUND;
        return node;
    }

    /**
     * Selects an element that satisfies the query condition.
     * @return A desired element
     */
    public final Object pick() {
        // A maximum of zero means no element can match, so no search is made.
        if (getMaxSize() == 0) {
            throw new NoSuchElementException("No elements found");
        } else {
            return pickInternal();
        }
    }

    /**
     * Returns true if the cost of querying this node is small.
     * This indicates if its getSet and contains methods are quick
     * to query.
     */
    public final boolean hasFastContains() {
        return hasFastContainsInternal();
    }

    /**
     * Returns true if getSet has been called and a set created.
     * This is used because when evaluting one part of a
     * query expression, it helps to know if the computeSet method
     * has already been called for some other part of the expression.
     */
    public final boolean isSetComputed() {
        assertState(BOUND);
        return set != null;
    }

    /**
     * Returns the set of elements satisfying this node.  This set
     * is computed if it was not already, and the sizes of this node
     * are set to the size of the set.
     *
     * @param toModify true if the returned set will be modified
     *		by the caller.  If false, the set is kept and reused by
     *		later calls to getSet, contains and iterator.
     */
    public final Set getSet(boolean toModify) {
        assertState(BOUND);
        Set result;
        if (set == null) {
            result = computeSet();
        } else {
            result = set;
        }
        // With toModify true the cache is dropped and the caller owns the set; otherwise the set
        // is kept for contains, iterator and pick.
        set = (toModify ? null : result);
        // Sizes become exact once a set exists; a 7-element set sets both to 7.
        minSize = maxSize = result.size();
        return result;
    }

    public final int getMinSize() {
        assertState(BOUND);
        if (minSize == -1) {
            estimateSize();
        }
        return minSize;
    }

    public final int getMaxSize() {
        assertState(BOUND);
        if (maxSize == -1) {
            estimateSize();
        }
        return maxSize;
    }

    public final boolean contains(Object element) {
        // getMaxSize also checks that the node is bound.
        if (getMaxSize() == 0) {
            return false;
        } else {
            return set != null ? set.contains(element)
                                : containsInternal(element);
        }
    }

    public final Iterator iterator(boolean allowDuplicates) {
        assertState(BOUND);
        return set != null ? set.iterator()
                            : iteratorInternal(allowDuplicates);
    }

    public final void collectStatistics(QueryEvalTree tree) {
        assertState(BOUND);
        collectStatisticsInternal(tree);
    }

    /**
     * Computes the methods needed to evaluate this expression.
     */
    protected abstract void computeMethodsInternal(MethodsGenerator m);

    /**
     * Returns a copy of this node, binding the free variables with
     * the specified values.  The current node is not modified.
     */
    protected abstract QueryEvalNode bindInternal(
                                FreeVariableBindings freeVariables,
                                Collection collection,
                                Methods methods);

    /**
     * Adds up the lookup statistics of the current node and its
     * children into the tree.
     */
    protected abstract void collectStatisticsInternal(QueryEvalTree tree);

    protected abstract boolean hasFastContainsInternal();

    protected abstract boolean containsInternal(Object element);

    protected abstract Iterator iteratorInternal(boolean allowDuplicates);

    protected abstract Set computeSet();

    protected abstract void estimateSize();

    protected Object pickInternal() {
        if (set != null) {
            return set.iterator().next();
        } else {
            // Duplicates are allowed because only one element is needed. An empty iterator throws
            // NoSuchElementException.
            return iteratorInternal(true).next();
        }
    }

    protected final void assertState(byte asserted) {
        if (state != asserted) {
            throw new FatalInternalException("State was " + state +
                                             " but should be " + asserted);
        }
    }

    String identityToString() {
        return getClass().getName() + "@" + Integer.toString(hashCode(), 16);
    }

    /**
     * Returns a string that helps debug the query evaluation
     * code.  Do not use this for true query generation.
     */
    public String toString() {
        String result = "state=";
        switch (state) {
            case METHODS_NOT_COMPUTED:
                result += "METHODS_NOT_COMPUTED";
                break;
            case METHODS_COMPUTED:
                result += "METHODS_COMPUTED";
                break;
            case BOUND:
                result += "BOUND";
                break;
            default:
                result += state;
                break;
        }
        result += ", set=" + this.set +
                                ", minSize=" + this.minSize +
                                ", maxSize=" + this.maxSize;
        return result;
    }

    abstract String toPrintString();

    public abstract void print(PrintWriter out, int level);

}
