package com.zenvenix.util.query;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/** An IntersectionEvalNode represents a evaluation tree node that
  * intersects its children.
  */
public final class IntersectionEvalNode extends
  com.zenvenix.util.query.VectorOfChildrenEvalNode
{
  public IntersectionEvalNode(Vector children) {
    super(children);
  }

  protected VectorOfChildrenEvalNode newCopy() {
    return new IntersectionEvalNode();
  }
    
  /**
   * Only newCopy uses this constructor, and the children are left unset here.
   */
  private IntersectionEvalNode() {}

  String operatorImage() {
    return "intersect";
  }

  protected boolean containsInternal(Object obj) {
    // Without fast contains, membership is found by walking the intersection itself. Elements are
    // compared by identity, not equals.
    if (!hasFastContainsInternal()) {
      Iterator iterator = iterator(true);
      while (iterator.hasNext()) {
        Object o = iterator.next();
        if (o == obj)
          return true;
      }
      return false;
    }
    else {
      // The object must be in every child; with no children this returns true.
      Enumeration childrenEnum = children.elements();
      while (childrenEnum.hasMoreElements()) {
        QueryEvalNode queryResults = (QueryEvalNode)childrenEnum.nextElement();
        if (!queryResults.contains(obj))
          return false;
      }
      return true;
    }
  }
  
  protected Iterator iteratorInternal(boolean duplicates) {
    return new NodeIterator(duplicates);
  }

  protected Set computeSet() {
    // At least one child is required because index 0 is read unconditionally.
    QueryEvalNode[] childArray = getIterationChildren();

    // Use the set of the first child and ask for a private set,
    // which the result will be in.
    Set result = childArray[0].getSet(true);
    Iterator resultElements = result.iterator();
    while (resultElements.hasNext()) {
      Object element = resultElements.next();
      // Child 0 is the source of the set, so only the others are checked. The first miss removes
      // the element.
      for (int i = 1; i < childArray.length; i++) {
        QueryEvalNode child = childArray[i];
        if (!child.contains(element)) {
          resultElements.remove();
          break;
        }
      }
    }
    return result;
  }

  protected void estimateSize() {
    minSize = 0;
    // The bound starts at MAX_VALUE so that Math.min takes the smallest child bound.
    maxSize = Integer.MAX_VALUE;
    int max = children.size();
    // The max size is the smallest max size among all the children.
    for (int i = 0; i < max; i++) {
      QueryEvalNode child = (QueryEvalNode)children.elementAt(i);
      maxSize = Math.min(maxSize, child.getMaxSize());
    }
  }

  // Returns the children with the one to iterate over moved to the front.
  //
  // If we have a fast contains, that is the child with the smallest
  // estimated size, preferring children whose set is already computed.
  //
  // Otherwise it is the child without fast contains that has a max size
  // of zero, or else the one among them with the largest estimated size.
  QueryEvalNode[] getIterationChildren() {
    QueryEvalNode[] childArray = new QueryEvalNode[children.size()];
    children.copyInto(childArray);

    int start = 0;

    if (hasFastContainsInternal()) {
      int smallestSize = Integer.MAX_VALUE;
      boolean foundSet = false;
      for (int i = 0; i < childArray.length; i++) {
        QueryEvalNode child = childArray[i];
        // The estimate is the midpoint of the bounds; for example, min 10 and max 30 give 20.
        int estSize = (child.getMinSize() + child.getMaxSize()) / 2;

        if (child.isSetComputed()) {
          // Any computed set beats every uncomputed child. Among computed sets the strict < keeps
          // the earliest on a tie.
          if (!foundSet || estSize < smallestSize) {
            // Use the first choice when sizes of computed sets are the same.
            start = i;
            foundSet = true;
            smallestSize = estSize;
          }
        }
        else {
          // Uncomputed children are only candidates until a computed set has been seen.
          if (!foundSet && estSize < smallestSize) {
            start = i;
            smallestSize = estSize;
          }
        }
      }
    }
    else {
      // A child with an estimate of 0 is never picked here. If no child qualifies, start stays 0
      // and the order is unchanged.
      int slowSize = 0;
      for (int i = 0; i < childArray.length; i++) {
        QueryEvalNode child = childArray[i];
        if (!child.hasFastContains()) {
          int maxSize = child.getMaxSize();
          // A maximum of zero means the child is empty, so iterating it ends the intersection at
          // once.
          if (maxSize == 0) {
            start = i;
            break;
          }
          else {
            int estSize = (child.getMinSize() + maxSize) / 2;
            if (estSize > slowSize) {
              start = i;
              slowSize = estSize;
            }
          }
        }
      }
    }
    // This swaps rather than shifts, so the former first child moves to the chosen child's slot.
    QueryEvalNode temp = childArray[start];
    childArray[start] = childArray[0];
    childArray[0] = temp;
    return childArray;
  }

  public String toString() {
    return identityToString() + ": " + super.toString();
  }

  /* The IntersectionEvalNode nodeiterator below simply iterates over the
     first of its children, skipping any element not in _all_ of the other
     children. */
  final class NodeIterator implements Iterator {
    private QueryEvalNode[] children;
    private Iterator childIterator;
    // next refers to this iterator while no element is pending.
    private Object next = this;
  
    NodeIterator(boolean duplicates) {
      // The iteration order is chosen once, when the iterator is created.
      children = getIterationChildren();
      childIterator = children[0].iterator(duplicates);
    }

    public boolean hasNext() {
      if (next != this) return true;
      while (childIterator.hasNext()) {
        Object possibleNext = childIterator.next();
        boolean found = true;
        // Child 0 supplies the candidates, so only the rest are tested.
        for (int i = 1; i < children.length; i++) {
          if (!children[i].contains(possibleNext)) {
            found = false;
            break;
          }
        }
        if (found) {
          next = possibleNext;
          return true;
        }
      }
      return false;
    }
  
    public Object next() {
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
