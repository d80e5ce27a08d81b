package com.zenvenix.util.query;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Common implementations of operations for a node with a Vector
 * of QueryEvalNodes as children.  Basically means a conjunction or
 * disjunction.
 */
abstract class VectorOfChildrenEvalNode extends QueryEvalNode {

    protected Vector children = new Vector();
    /**
     * Stays true only while every child has fast contains; a node with no children counts as fast.
     */
    private boolean hasFastContains = true;

    protected VectorOfChildrenEvalNode(Vector children) {
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            addChild((QueryEvalNode) e.nextElement());
        }
    }

    protected VectorOfChildrenEvalNode() {
    }

    public void addChild (QueryEvalNode child) {
        // Children can be added only before methods are computed.
        assertState(QueryEvalNode.METHODS_NOT_COMPUTED);
        if (!child.hasFastContains()) {
            hasFastContains = false;
        }
        children.addElement (child);
    }

    /**
     * Creates a new object of the same class of the current object
     * and returns it.  This is called from the bind method.
     * The bind method adds the bound children to the new objects.
     */
    protected abstract VectorOfChildrenEvalNode newCopy();

    protected void computeMethodsInternal(MethodsGenerator m) {
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            QueryEvalNode q = (QueryEvalNode) e.nextElement();
            q.computeMethods(m);
        }
    }

    /**
     * Returns a copy of this node, binding the free variables with
     * the specified values.  The current node is not modified.
     */
    protected QueryEvalNode bindInternal(
                            FreeVariableBindings freeVariables,
                            Collection collection,
                            Methods methods) {
        // The copy starts in METHODS_NOT_COMPUTED, which addChild requires; bind marks it BOUND
        // afterwards.
        VectorOfChildrenEvalNode result = newCopy();
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            QueryEvalNode child = (QueryEvalNode) e.nextElement();
            // Each child is bound into a new node, so the copy holds new children and this node's
            // children are left as they are.
            result.addChild(child.bind(freeVariables, collection, methods));
        }
        return result;
    }

    /**
     * Adds up the lookup statistics of the current node and its
     * children into the tree.
     */
    protected final void collectStatisticsInternal(QueryEvalTree tree) {
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            QueryEvalNode child = (QueryEvalNode) e.nextElement();
            // This calls the internal method directly, so the children's states are not checked
            // here.
            child.collectStatisticsInternal(tree);
        }
    }

    protected final boolean hasFastContainsInternal() {
        return hasFastContains;
    }

    public String toString() {
        return "children=" + children +
                    ", hasFastContains=" + hasFastContains + ", " + super.toString();
    }

    abstract String operatorImage();

    String toPrintString() {
        // At least one child is required; firstElement throws NoSuchElementException on an empty
        // vector.
        StringBuffer result = new StringBuffer("{" +
                ((QueryEvalNode) children.firstElement()).toPrintString());
        for (int i=1; i<children.size(); i++) {
            result.append(" " + operatorImage() + " " +
                ((QueryEvalNode) children.elementAt(i)).toPrintString());
        }
        result.append("}");
        return result.toString();
    }

    /**
     * Dumps a representation of the query evaluation tree.
     * This is not really of use directly to an end user, but
     * is useful when comparing the efficiency of two queries.
     */
    public void print(PrintWriter out, int level) {
        String flat = indentedString(level, toPrintString());
        // If the one-line form, with its indent, is longer than 80 characters, each child is
        // printed at level+1 with the operator between them, and each child makes the same choice
        // for itself.
        if (flat.length() > 80) {
            out.println(indentedString(level, "{"));
            for (int i=0; i<children.size(); i++) {
                if (i!=0) {
                    out.println(indentedString (level, operatorImage()));
                }
                ((QueryEvalNode) children.elementAt(i)).print(out, level+1);
            }
            out.println(indentedString(level, "}"));
        } else {
            out.println(flat);
        }
    }

}
