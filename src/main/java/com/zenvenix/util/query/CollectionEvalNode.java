package com.zenvenix.util.query;

import com.zenvenix.util.FastContains;
import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/** A CollectionEvalNode represents a evaluation tree node that
  * iterates over a java.util.Collection.
  */
public final class CollectionEvalNode extends QueryEvalNode {
  private Collection collection;
  private int lookups;

  protected void computeMethodsInternal(MethodsGenerator mg) {
  }

  /**
   * The bindings and methods are ignored. The new node iterates over globals and starts with a
   * lookup count of zero.
   */
  protected QueryEvalNode bindInternal(FreeVariableBindings bindings,
    Collection globals, Methods methods)
  {
    CollectionEvalNode result = new CollectionEvalNode();
    result.collection = globals;
    return result;
  }

  protected void collectStatisticsInternal(QueryEvalTree tree) {
    // Adds every element this node touched through contains, iteration or computeSet.
    tree.nonIndexLookups += lookups;
  }

  protected boolean hasFastContainsInternal() {
    // Only a collection that implements FastContains counts as fast. Any other collection makes
    // callers iterate instead of probing.
    if (collection instanceof FastContains)
      return true;
    else
      return false;
  }
  
  protected boolean containsInternal(Object o) {
    lookups++;
    return collection.contains(o);
  }

  /* The duplicates parameter is ignored */
  protected Iterator iteratorInternal(boolean duplicates) {
    return new NodeIterator(collection.iterator());
  }

  protected Set computeSet() {
    // An empty collection still yields a new, modifiable set, so callers may add to the result.
    if (collection.isEmpty()) {
      // return an empty set.
      return new OSHashSet(1);
    }
    else {
      // Copying into a set collapses duplicate elements, so the result can be smaller than
      // collection.size().
      Set result = new OSHashSet(collection.size());
      result.addAll(collection);
      // We increment the lookups variable by the collection size.
      lookups += collection.size();
      return result;
    }
  }

  protected void estimateSize() {
    // Both bounds equal the collection size because iteration returns exactly the collection's
    // elements.
    minSize = maxSize = collection.size();
  }

  public String toString() {
    return identityToString() + ": collection=" + collection +
      ", " + super.toString();
  }

  String toPrintString() {
    // The collection stays null until bindInternal supplies one.
    if (collection == null)
      return "{unbound collection}";
    else
      return "{collection of " + collection.size() + " elements" +
        (lookups != 0 ? ", lookups=" + lookups : "") + "}";
  }

  /** Print text representing the evaluation tree to the PrintWriter. */
  public void print(PrintWriter out, int indent) {
    out.println(indentedString(indent, toPrintString()));
  }

  /* Wraps the collection's iterator and counts each returned
     element as a lookup. */
  final class NodeIterator implements Iterator {
    private Iterator iterator;

    NodeIterator(Iterator iterator) { this.iterator = iterator; }

    public boolean hasNext() { return iterator.hasNext(); }

    public Object next() {
      Object result = iterator.next();
      lookups++;
      return result;
    }
    
    public void remove() { iterator.remove(); }
  }
}
