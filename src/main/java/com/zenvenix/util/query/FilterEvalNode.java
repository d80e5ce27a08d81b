package com.zenvenix.util.query;

import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/** A FilterEvalNode represents a evaluation tree node that
  * filters non-matching elements and passes through matching
  * elements. */
public final class FilterEvalNode extends QueryEvalNode {
  QueryEvalNode child;
  private QPT.Expr predicate;

  // The accessor is bound at runtime.
  Methods methods;
  /**
   * This stays -1 until computeMethodsInternal gets an index from the generator.
   */
  int predicateIndex = -1;

  private Class collectionType;

  /** Creates a FilterEvalNode with its child set to child and
    * its predicate set to predicate. */
  public FilterEvalNode(QueryEvalNode child, QPT.Expr predicate) {
    this.child = child;
    this.predicate = predicate;
  }

  public QueryEvalNode getChild() { return child; }

  public void setChild(QueryEvalNode child) {
    assertState((byte) 1);
    this.child = child;
  }

  public QPT.Expr getPredicate() { return predicate; }

  public void setPredicate(QPT.Expr predicate) {
    assertState((byte) 1);
    this.predicate = predicate;
  }

  protected void computeMethodsInternal(MethodsGenerator mg) {
    child.computeMethods(mg);
    // The child registers its methods before this node's predicate, which fixes the order of the
    // indexes.
    predicateIndex = mg.addPredicate(predicate);
  }

  protected QueryEvalNode bindInternal(FreeVariableBindings bindings,
    Collection globals, Methods methods)
  {
    // The constructor sets neither the index nor the accessor, so both are copied onto the bound
    // node below.
    FilterEvalNode result =
      new FilterEvalNode(
        child.bind(bindings, globals, methods),
        predicate);

    // set the runtime accessor
    result.predicateIndex = predicateIndex;
    result.methods = methods;

    // This is kept only for toString.
    result.collectionType = predicate.qpt().elementType;

    return result;
  }

  protected void collectStatisticsInternal(QueryEvalTree tree) {
    child.collectStatistics(tree);
  }

  protected boolean hasFastContainsInternal() {
    return child.hasFastContains();
  }
  
  protected boolean containsInternal(Object obj) {
    // Our predicate is evaluated before the child's contains check.
    return predicate(obj) && child.contains(obj);
  }

  protected Iterator iteratorInternal(boolean duplicates) {
    return new NodeIterator(duplicates);
  }

  /* If the child's set is computed,
     we use it by iterating on it removing non-matching
     elements. Otherwise we construct a new set. */
  public Set computeSet() {
    Set result = null;
    if (child.isSetComputed()) {
      result = child.getSet(true); // result is a private copy of the child's set
      Iterator iterator = result.iterator();
      while (iterator.hasNext()) {
        Object obj = iterator.next();
        if (!predicate(obj)) iterator.remove();
      }
    }
    else {
      // The set starts at capacity 1 and grows as matching elements are added.
      result = new OSHashSet(1);
      Iterator iterator = child.iterator(true);
      while (iterator.hasNext()) {
        Object obj = iterator.next();
        if (predicate(obj)) result.add(obj);
      }
    }
    return result;
  }

  public void estimateSize() {
    // The predicate may reject every element, so the minimum is 0.
    minSize = 0;
    maxSize = child.getMaxSize();
  }

  String toPrintString() {
    return "{filter " + child.toPrintString() + " where " +
      predicate.toPrintString() + "}";
  }

  /** Prints text representing the evaluation tree to the PrintWriter. */
  public void print(PrintWriter out, int indent) {
    String text = indentedString(indent, toPrintString());
    // A one-line image longer than 80 characters is split so the child and the predicate each go
    // on their own lines.
    if (text.length() > 80) {
      out.println(indentedString(indent, "{filter"));
      child.print(out, indent + 1);
      out.println(indentedString(indent, "where"));
      predicate.print(out, indent + 1);
      out.println(indentedString(indent, "}"));
    }
    else {
      out.println(text);
    }
  }

  boolean predicate(Object obj) {
    // This is only valid on a bound node; methods is set by bindInternal.
    return methods.predicate(predicateIndex, obj);
  }

  public String toString() {
    return identityToString() + ": child=" + child +
      ", predicate=" + predicate +
      ", methods=" + methods +
      ", predicateIndex=" + predicateIndex +
      ", collectionType=" + collectionType +
      ", " + super.toString();
  }
  
  /* Iterates over the child, returning only the elements that
     satisfy the predicate. */
  final class NodeIterator implements Iterator {
    private Iterator childIterator;
    // next refers to this iterator while no element is pending.
    private Object next = this;

    NodeIterator(boolean duplicates) {
      childIterator = getChild().iterator(duplicates);
    }

    public boolean hasNext() {
      // A pending element makes repeated hasNext calls return true without advancing the child.
      if (next != this) return true;
      while (childIterator.hasNext()) {
        Object obj = childIterator.next();
        if (predicate(obj)) {
          // no need to contains() a child since we iterate
          // over it.
          next = obj;
          return true;
        }
      }
      return false;
    }

    public Object next() {
      // next() finds its own element, so callers need not call hasNext first.
      if (!hasNext())
        throw new NoSuchElementException("No next element");
      Object result = next;
      next = this;
      return result;
    }

    public void remove() {
      throw new UnsupportedOperationException(
        "The remove() method is not supported on this iterator.");
    }
  }
}
