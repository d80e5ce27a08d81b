package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStore;
import com.zenvenix.StaleEnumeratorException;
import com.zenvenix.Transaction;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A tree of query evaluation nodes.
 */
public final class QueryEvalTree {
    private QueryEvalNode node;
    private Methods methods;
    private FreeVariables freeVariables;
    /**
     * A bound tree supports just one of pick, getSet or iterator; a second call throws.
     */
    private boolean used = false;

    /**
     * Counts of indexed and non-indexed lookups, filled in when
     * statistics are collected.
     */
    int indexLookups;
    int nonIndexLookups;

    /**
     * The collection being queried.  It is used to detect stale
     * iterators.
     */
    Collection collection;

    /**
     * Creates a QueryEvalTree.  The methods are initially unbound.
     *
     * @param qpt The parse tree of the query (used to get free variables)
     * @param node The top node of a prepared tree
     */
    public QueryEvalTree(QPT qpt, QueryEvalNode node) {
        this.node = node;
        MethodsGenerator generator =
                new MethodsGenerator(qpt.freeVariables, qpt.elementType);
        // computeMethods runs only once per node, so the node passed in cannot be shared with
        // another tree.
        node.computeMethods(generator);
        // The methods are generated in the element type's class loader.
        methods = generator.createInstance(qpt.elementType.getClassLoader());
        freeVariables = qpt.freeVariables;
        if (Query.debugLevel() >= 5) {
            System.err.println("\nQuery debugging -- unbound evaluation tree:");
            PrintWriter out = new PrintWriter(System.err);
            print(out);
            out.flush();
        }
    }

    /**
     * Binds the specified free variables with the specified collection.
     * @return A new bound evaluation tree
     */
    public QueryEvalTree bind(FreeVariableBindings freeVariables,
                                Collection collection) {
        // The unbound tree is left unchanged and can be bound again with other values.
        return new QueryEvalTree(this, freeVariables, collection);
    }

    /**
     * Selects an element that satisfies the query condition.
     * @return A desired element
     */
    public Object pick() {
        assertUnused();
        used = true;
        Object result = null;
        // The exception is held so that statistics and the tree are printed for an empty result
        // before it is rethrown.
        NoSuchElementException exception = null;
        try {
            result = node.pick();
        } catch (NoSuchElementException e) {
            exception = e;
        }
        maybePrintStatistics();
        if (Query.debugLevel() >= 5) {
            System.err.println("\nQuery debugging -- bound evaluation tree:");
            PrintWriter out = new PrintWriter(System.err);
            print(out);
            out.flush();
        }
        if (exception == null) {
            return result;
        } else {
            throw exception;
        }
    }

    /**
     * Returns the set of elements resulting from the query.
     */
    public Set getSet() {
        assertUnused();
        used = true;
        // Passing true means the tree keeps no reference, and the caller may modify the result.
        Set result = node.getSet(true);
        maybePrintStatistics();
        if (Query.debugLevel() >= 5) {
            System.err.println("\nQuery debugging -- bound evaluation tree:");
            PrintWriter out = new PrintWriter(System.err);
            print(out);
            out.flush();
        }
        return result;
    }

    /**
     * Returns an iterator on the resulting set.
     */
    public Iterator iterator() {
        assertUnused();
        used = true;
        // For iterators, debug output is printed when iteration ends, not here.
        return new NodeIterator();
    }

    /**
     * Dumps information about the evaluation tree.
     */
    public void print(PrintWriter out) {
        out.println(this + " {");
        out.println("  Free variables:");
        if (freeVariables.isEmpty()) {
            out.println("    None");
        } else {
            Enumeration e = freeVariables.keys();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                Class type = (Class) this.freeVariables.get(name);
                out.println("    " + name + ": " + type);
            }
        }
        out.println("  Evaluation node:");
        node.print(out, 2);
        out.println("}");
    }

    /**
     * Creates a bound evaluation tree from an unbound one.
     *
     * @param unbound The unbound evaluation tree
     * @param freeVariables The free variable bindings
     * @param collection The collection being queried
     */
    private QueryEvalTree(QueryEvalTree unbound,
                   FreeVariableBindings freeVariables, Collection collection) {
        this.freeVariables = unbound.freeVariables;
        // Bindings are checked before anything is cloned or bound, so a bad binding builds
        // nothing.
        checkBindings(freeVariables);
        // The methods are cloned so that binding values for this tree leaves the unbound tree's
        // copy unchanged.
        this.methods = (Methods) unbound.methods.clone();
        this.methods.bind(freeVariables);
        this.node = unbound.node.bind(freeVariables, collection, methods);
        this.collection = collection;
    }

    private void assertUnused() {
        if (used) {
            throw new FatalInternalException(
                                        "Attempt to perform a second " +
                                        "collection operation on a query " +
                                        "evaluation tree.");
        }
    }

    /**
     * Checks if the free variables and bindings are consistent.
     */
    private void checkBindings(FreeVariableBindings freeVariables) {
        // Free variables with no value specified
        String notBound = null;
        // Each list is comma-separated. Free variables x, y with bindings y, z give notBound "x"
        // and extra "z". All three kinds of problem are reported together in one QueryException.
        Enumeration e = this.freeVariables.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            if (!freeVariables.containsKey(name)) {
                notBound = notBound == null ? "" : notBound + ", ";
                notBound = notBound + name;
            }
        }

        // Bindings that are not free variables
        String extra = null;
        String wrongType = null;
        e = freeVariables.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            if (!this.freeVariables.containsKey(name)) {
                extra = extra == null ? "" : extra + ", ";
                extra = extra + name;
            } else {
                Class type = (Class) this.freeVariables.get(name);
                Object value = freeVariables.get(name);
                if (!goodVariableValue(type, value)) {
                    wrongType = wrongType == null ? "" : wrongType + ", ";
                    wrongType = wrongType + name;
                }
            }
        }

        if (notBound != null || extra != null || wrongType != null) {
            String msg = "Problems detected in free variable bindings.";
            if (notBound != null) {
                msg += "\nNo values were specified for the following " +
                       "variables: " + notBound;
            }
            if (extra != null) {
                msg += "\nValues were specified for the following " +
                       "variables, which were not free variables for " +
                       "the query: " + extra;
            }
            if (wrongType != null) {
                msg += "\nValues with the wrong type were specified for " +
                       "the following variables: " + wrongType;
            }
            throw new QueryException(msg);
        }
    }

    private boolean goodVariableValue(Class type, Object value) {
        // Null is allowed only for variables of object type.
        if (value == null) {
            return !type.isPrimitive();
        } else {
            Class valueType = value.getClass();
            if (!type.isPrimitive()) {
                return type.isAssignableFrom(valueType);
            } else if (type == Boolean.TYPE) {
                return valueType == Boolean.class;
            } else if (type == Byte.TYPE) {
                return valueType == Byte.class;
            } else if (type == Short.TYPE) {
                return valueType == Short.class;
            } else if (type == Character.TYPE) {
                return valueType == Character.class;
            } else if (type == Integer.TYPE) {
                return valueType == Integer.class;
            } else if (type == Long.TYPE) {
                return valueType == Long.class;
            } else if (type == Float.TYPE) {
                return valueType == Float.class;
            } else if (type == Double.TYPE) {
                return valueType == Double.class;
            } else {
                throw new FatalInternalException("Unexpected type: " + type);
            }
        }
    }

    /**
     * Collect statistics on the performance of the evaluation.
     */
    void collectStatistics () {
        node.collectStatistics(this);
    }

    /**
     * Prints statistics, including whether the indexes were
     * used properly.
     */
    void maybePrintStatistics() {
        //  Only generate index information if some is called for.
        if (Query.debugLevel() < 1) {
            return;
        }
        // Statistics are gathered only when debugging is on, since gathering visits every node of
        // the tree.
        collectStatistics();
        System.err.println("\nQuery debugging -- index usage:");
        System.err.println("  Indexed lookups: " + indexLookups);
        System.err.println("  Non-indexed lookups: " + nonIndexLookups);
    }

    /**
     * An iterator on the query evaluation tree.  This is not implemented
     * in the nodes themselves since we have to orchestrate
     * dealing with stale iterators.
     */
    class NodeIterator implements Iterator {
        /**
         * Duplicates are not allowed. This runs when the iterator is created, before the
         * constructor body.
         */
        private Iterator nodeIterator = node.iterator(false);
        private Transaction lastTransaction;
        private boolean debugInfoDone;

        NodeIterator() {
            // For a non-persistent collection lastTransaction stays null, and staleness is never
            // checked.
            if (ObjectStore.isPersistent(collection)) {
                lastTransaction = Transaction.current();
            }
        }

        public boolean hasNext() {
            checkStale();
            boolean result = nodeIterator.hasNext();
            // debugInfoDone limits the debug output to one time, even if hasNext is called again
            // after the end.
            if (!result && !debugInfoDone) {
                maybePrintDebugInfo();
            }
            return result;
        }

        public Object next() {
            checkStale();
            try {
                return nodeIterator.next();
            } catch (NoSuchElementException e) {
                if (!debugInfoDone) {
                    maybePrintDebugInfo();
                }
                throw e;
            }
        }

        public void remove() {
            throw new UnsupportedOperationException(
                        "The remove() method is not supported on this " +
                        "iterator.");
        }

        private void checkStale() {
            if (lastTransaction==null) {
                return;
            } else if (lastTransaction.isAborted()) {
                throw new StaleEnumeratorException("Query");
            } else if (!lastTransaction.isActive()) {
                lastTransaction = Transaction.current();
                if (ObjectStore.isStale(collection)) {
                    throw new StaleEnumeratorException("Query");
                }
            }
        }

        private void maybePrintDebugInfo() {
            maybePrintStatistics();
            if (Query.debugLevel() >= 5) {
                System.err.println("\n" +
                                "Query debugging -- bound evaluation tree:");
                PrintWriter out = new PrintWriter(System.err);
                print(out);
                out.flush();
            }
            debugInfoDone = true;
        }
    }

}
