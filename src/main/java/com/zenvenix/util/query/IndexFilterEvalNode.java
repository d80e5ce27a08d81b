package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.util.CharIterator;
import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.IndexMap;
import com.zenvenix.util.IndexedCollection;
import com.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * Query evaluation node that selects elements through an index on
 * <code>indexPath</code> of <code>elementType</code>. The selected keys are
 * described by a set of ranges that are or'ed together.
 */
public final class IndexFilterEvalNode extends QueryEvalNode {

  /**
   *  Internal use only -- Constant is used to denote an
   * unbounded high key.
   */
  static final String UNBOUND_HIGH = new String("[UNBOUND_HIGH]");
  /**
   *
   *  Internal use only -- Constant is used to denote an
   * unbounded low key.
   */
  static final String UNBOUND_LOW = new String("[UNBOUND_LOW]");
  /**
   *
   * The element type on which the index is declared.
   */
  private Class elementType;
  /**
   *
   *  The path of the index to search, relative to elementType.
   */
  private String indexPath;
  /**
   *
   *  -- the expression that is being searched using the index
   * (available during construction time only).
   */
  private QPT.Expr indexOperand;
  /**
   *
   *  The ranges of this node. They are `or'ed during evaluation
   *  time to obtain the final set of selected elements.
   *
   */
  Vector ranges = new Vector();
  /**
   *
   *  The index used to retrieve values.
   */
  IndexMap index;
  /**
   *
   *  -- index of getField method used to retrieve the key values in index
   */
  private int fieldIndex = -1;
  /**
   *
   * methods object containing expressions and predicates extracted from
   * query. Methods created and used for each binding of the query tree.
   */
  Methods methods;
  /**
   *
   * QPT object used to create expressions (used to `fold' expressions
   * in ranges linked to that class[at query construction time only])
   */
  QPT qpt;
  /**
   *
   *  -- the number of lookups performed by the index
   */
  int lookups;

  /**
   *
   * Internal use only -- returns the path associated with
   *  the index.
   */
  String getIndexPath() {
    return indexPath;
  }

  /**
   *
   * Creates an unbound node for the comparison of the index operand
   * with the given value.
   *
   */
  public IndexFilterEvalNode(Class queryElementType, Class indexElementType, String indexPath, QPT.Expr indexOperand, QPT.Expr value, byte operation) {
    this.elementType = indexElementType;
    this.indexPath = indexPath;
    this.indexOperand = indexOperand;
    // qpt must be set before the ranges are built. UnboundRange reads the enclosing qpt for
    // pattern operations, and the instanceof restriction below uses it too.
    this.qpt = value.qpt();

    // Operation 6 becomes two or'ed ranges, "< value" and "> value". Together they select every
    // key except value.
    if (operation == 6) {
      ranges.addElement(new UnboundRange(value, (byte) 1));
      ranges.addElement(new UnboundRange(value, (byte) 2));
    } else {
      ranges.addElement(new UnboundRange(value, operation));
    }

    // When the index is declared on another type than the query's element type, the index can
    // return elements outside the query type. An instanceof predicate is and'ed into every range
    // to filter them out.
    if (!indexElementType.equals(queryElementType))
      retainAll(qpt.new InstanceOf(indexOperand.pos, qpt.new ThisRef(indexOperand.pos), queryElementType));

  }

  public void addAll(IndexFilterEvalNode otherNode) {
    assertState((byte) 1);
    otherNode.assertState((byte) 1);

    if (otherNode.elementType != elementType || !otherNode.indexPath.equals(indexPath))
      throw new FatalInternalException("Node uses different index");

    for (Enumeration e = otherNode.ranges.elements(); e.hasMoreElements();)
      ranges.addElement(e.nextElement());
  }

  /**
   *
   *  --Used to <code>and</code> together two range conditions that
   *  use the same field. For example, if I have a condition
   *  x >= 100 && x < 500, we create one range for each part of the
   *  condition and then call retainAll() to obtain the overlap of
   *  the two comparisons (the set of values that satisfy both
   * conditions).
   */
  public void retainAll(IndexFilterEvalNode otherNode) {
    assertState((byte) 1);
    otherNode.assertState((byte) 1);

    if (otherNode.elementType != elementType || !otherNode.indexPath.equals(indexPath))
      throw new FatalInternalException("Node uses different index");

    // This is a cross product. m ranges and'ed with n ranges give m*n intersected ranges. For
    // example, (x < 5 or x > 10) and (x >= 3) gives {>= 3, < 5} and {> 10}. Each of this node's
    // ranges is cloned so it can be intersected with several other ranges.
    Vector newRanges = new Vector();
    for (Enumeration e1 = otherNode.ranges.elements(); e1.hasMoreElements();) {
      UnboundRange currentRange = (UnboundRange) e1.nextElement();
      for (Enumeration e2 = ranges.elements(); e2.hasMoreElements();) {
        UnboundRange newRange = (UnboundRange) ((UnboundRange) e2.nextElement()).clone();
        newRange.retainAll(currentRange);
        newRanges.addElement(newRange);
      }
    }
    ranges = newRanges;
  }

  /**
   *
   *    Restricts every range by a further comparison of the indexed
   * field with the given value, for example:
   *
   * <pre>
   * indexField > 100
   * </pre>
   *
   */
  public void retainAll(QPT.Expr value, byte operation) {
    assertState((byte) 1);

    for (Enumeration e2 = ranges.elements(); e2.hasMoreElements();) {
      UnboundRange range = (UnboundRange) e2.nextElement();
      range.retainAll(value, operation);
    }
  }

  /**
   *
   * -- Used to and a predicate into the filter. For example, with
   * <pre>
   *      filter index (field) with %blue*% and property == &lt;expr&gt;
   * </pre>
   *
   * this method will be called with the expression
   *  property == &lt;expr&gt;
   *  The method will incorporate this expression into ranges so that
   * the values found through the index are also tested against it.
   */
  public void retainAll(QPT.Expr predicate) {
    assertState((byte) 1);

    for (Enumeration e2 = ranges.elements(); e2.hasMoreElements();) {
      UnboundRange range = (UnboundRange) e2.nextElement();
      range.retainAll(predicate);
    }
  }

  /**
   *
   * Returns a string greater than any string that matches the given
   * pattern, obtained by incrementing the last char of the constant
   * prefix that is not Character(65535).
   */
  public static String getPatternUpperBound(String pattern) {
    if (pattern == null)
      return "";

    String lowerBound = PatternMatcher.constantPrefix(pattern);
    StringBuffer sb = new StringBuffer(lowerBound);
    int i;
    for (i = sb.length() - 1; i >= 0; i--) {
      char lastBoundChar = sb.charAt(i);
      if (lastBoundChar != '\uFFFF') {
        // Each prefix char is replaced by the greater of its upper- and lower-case forms, so the
        // bound lies above either case. For example, "AB" becomes "ab" and then "ac". At this
        // point i is always the last index, so the char incremented below is the converted one.
        if (PatternMatcher.isCaseInsensitive(pattern)) {
          // we want to search for the largest value that matches one of
          // the given case
          int len = sb.length();
          for (int j = 0; j < len; j++) {
            lastBoundChar = sb.charAt(j);
            char upper = Character.toUpperCase(lastBoundChar);
            char lower = Character.toLowerCase(lastBoundChar);
            lastBoundChar = upper > lower ? upper : lower;
            sb.setCharAt(j, lastBoundChar);
          }
        }
        sb.setCharAt(i, (char) (lastBoundChar + 1));
        return sb.toString();
      }
      sb.setLength(i);
    }
    return UNBOUND_HIGH;
  }

  /**
   *
   * -- Introspect the expression and other parts of the query tree
   * that uses this node to be able to most efficiently access
   * class values.
   */
  protected void computeMethodsInternal(MethodsGenerator generator) {
    QPT.Expr f;
    try {
      // The getter is built for the index path from elementType. It is wrapped in the same cast as
      // the index operand, so keys read from objects compare like the keys stored in the index.
      f = new QPT(elementType, indexPath, null, 2).getRoot();
      if (indexOperand instanceof QPT.Cast) {
        QPT.Cast cast = (QPT.Cast) indexOperand;
        f = qpt.new Cast(f.pos, cast.target, f);
      }
    } catch (QueryException e) {
      throw new FatalInternalException(e.toString());
    }
    // fieldIndex is copied into bound nodes, so this must run on the unbound node before
    // bindInternal. Otherwise getKey uses -1.
    fieldIndex = generator.addGetField(f);

    for (Enumeration e2 = ranges.elements(); e2.hasMoreElements();) {
      UnboundRange range = (UnboundRange) e2.nextElement();
      range.computeMethods(generator);
    }
  }

  /**
   *
   * Bind this node for evaluation as a query passed to a particular collection
   * with a given method object.
   */
  protected QueryEvalNode bindInternal(FreeVariableBindings freeVariableBindings, Collection collection, Methods methods) {

    return new IndexFilterEvalNode(this, freeVariableBindings, collection, methods);
  }

  protected void collectStatisticsInternal(QueryEvalTree tree) {
    tree.indexLookups += lookups;
  }

  protected boolean hasFastContainsInternal() {
    return true;
  }

  protected boolean containsInternal(Object object) {
    // getKey uses a getter for elementType, so other objects are rejected before it runs.
    if (!elementType.isInstance(object))
      return false;
    Object key = getKey(object);
    ++lookups;
    // A key absent from the index is rejected before any range test.
    if (index.containsKey(key)) {
      for (Enumeration e2 = ranges.elements(); e2.hasMoreElements();) {
        BoundRange range = (BoundRange) e2.nextElement();
        if (range.contains(key, object))
          return true;
      }
    }
    return false;
  }

  protected Iterator iteratorInternal(boolean allowDuplicates) {
    return new NodeIterator();
  }

  protected Set computeSet() {
    // Duplicates are allowed from the iterator because the set drops them anyway.
    Set result = new OSHashSet(1);
    for (Iterator i = iterator(true); i.hasNext();)
      result.add(i.next());
    return result;
  }

  protected void estimateSize() {
  }

  protected Object pickInternal() {
    ++lookups;
    if (ranges.size() == 1) {
      BoundRange range = (BoundRange) ranges.firstElement();
      // An equality lookup can use a single index get. With a predicate and duplicate keys, the
      // returned value might fail the predicate while another value with that key passes, so that
      // case falls back to the general pick.
      if (range.lowEqualsHigh() && (!range.hasPredicate() || !index.duplicates())) {
        Object result = index.get(range.low);
        if (result != null && range.containsValue(result))
          return result;
        else
          throw new NoSuchElementException();
      }
    }
    return super.pickInternal();
  }

  String toPrintString() {
    StringBuffer b = new StringBuffer();
    b.append("{index filter on ");
    b.append(elementType.getName()).append(".").append(indexPath);
    b.append(" for ");
    String sep = "";
    for (Enumeration e = ranges.elements(); e.hasMoreElements();) {
      PrintableNode range = (PrintableNode) e.nextElement();
      b.append(sep).append(range.toPrintString());
      sep = ", ";
    }
    if (lookups != 0)
      b.append(", lookups=").append(lookups);
    b.append("}");
    return b.toString();
  }

  public void print(PrintWriter out, int indentLevel) {
    String s = indentedString(indentLevel, toPrintString());
    // The node is printed on one line when that fits in 80 characters, otherwise one range per
    // line.
    if (s.length() <= 80)
      out.println(s);
    else {
      out.println(indentedString(indentLevel, "{index filter on " + elementType.getName() + "." + indexPath));
      out.println(indentedString(indentLevel, "for"));
      for (Enumeration e = ranges.elements(); e.hasMoreElements();) {
        PrintableNode range = (PrintableNode) e.nextElement();
        range.print(out, indentLevel + 1);
      }
      if (lookups != 0)
        out.println(indentedString(indentLevel, "lookups=" + lookups));
      out.println(indentedString(indentLevel, "}"));
    }
  }

  static int compareKeys(Object k1, Object k2) {
    if (k1 == k2 || k1 != null && k1.equals(k2))
      return 0;
    // The sentinels are compared by identity, so a real key string with the same text is still
    // compared as an ordinary key. Checking k1 before k2 also makes UNBOUND_LOW vs UNBOUND_HIGH
    // come out -1.
    if (k1 == UNBOUND_LOW || k2 == UNBOUND_HIGH)
      return -1;
    if (k1 == UNBOUND_HIGH || k2 == UNBOUND_LOW)
      return 1;
    // null sorts below every String key. Non-string keys must not be null.
    if (k1 == null) {
      if (k2 instanceof String)
        return -1;
      throw new FatalInternalException("Null in non-string query node");
    }
    if (k2 == null) {
      if (k1 instanceof String)
        return 1;
      throw new FatalInternalException("Null in non-string query node");
    }
    // Both keys must be of the same type, otherwise the cast throws ClassCastException.
    if (k1 instanceof String) {
      return ((String) k1).compareTo((String) k2);
    }
    if (k1 instanceof Integer) {
      int ik1 = ((Integer) k1).intValue();
      int ik2 = ((Integer) k2).intValue();
      return ik1 < ik2 ? -1 : ik1 > ik2 ? 1 : 0;
    }
    if (k1 instanceof Long) {
      long lk1 = ((Long) k1).longValue();
      long lk2 = ((Long) k2).longValue();
      return lk1 < lk2 ? -1 : lk1 > lk2 ? 1 : 0;
    }
    if (k1 instanceof Float) {
      float fk1 = ((Float) k1).floatValue();
      float fk2 = ((Float) k2).floatValue();
      return fk1 < fk2 ? -1 : fk1 > fk2 ? 1 : 0;
    }
    if (k1 instanceof Double) {
      double dk1 = ((Double) k1).doubleValue();
      double dk2 = ((Double) k2).doubleValue();
      return dk1 < dk2 ? -1 : dk1 > dk2 ? 1 : 0;
    }

    return 1;
  }

  private IndexFilterEvalNode(IndexFilterEvalNode unbound, FreeVariableBindings freeVariableBindings, Collection collection, Methods methods) {
    minSize = 0;
    // Two such maxima sum to Integer.MAX_VALUE - 1, which still fits in an int.
    maxSize = Integer.MAX_VALUE >> 1;

    elementType = unbound.elementType;
    indexPath = unbound.indexPath;
    indexOperand = unbound.indexOperand;

    if (!(collection instanceof IndexedCollection))
      throw new FatalInternalException("Collection is not indexed");

    boolean needOrder = elementType.isPrimitive() || elementType == String.class;
    index = ((IndexedCollection) collection).getSuperIndex(elementType, indexPath, needOrder);

    if (index == null)
      throw new FatalInternalException("Index not found");

    fieldIndex = unbound.fieldIndex;
    // methods must be assigned before the ranges are bound, because BoundRange reads the enclosing
    // node's methods to evaluate its bound expressions.
    this.methods = methods;
    qpt = unbound.qpt;

    for (Enumeration e = unbound.ranges.elements(); e.hasMoreElements();) {
      UnboundRange unboundRange = (UnboundRange) e.nextElement();
      ranges.addElement(unboundRange.bind(this));
    }

    // bubble sort of the ranges by their low bound
    int c = ranges.size();
    for (int i = 0; i < c - 1; ++i) {
      for (int j = c - 1; j > i; --j) {
        BoundRange rj = (BoundRange) ranges.elementAt(j), rj1 = (BoundRange) ranges.elementAt(j - 1);
        if (rj.compareTo(rj1) < 0) {
          ranges.setElementAt(rj, j - 1);
          ranges.setElementAt(rj1, j);
        }
      }
    }
  }

  private Object getKey(Object object) {
    return methods.getField(fieldIndex, object);
  }

  final class UnboundRange extends PrintableNode implements Cloneable {
    /**
     *
     *    Expression for the exclusive lower bound.
     */
    private QPT.Expr low;
    /**
     *
     *    Expression for the exclusive upper bound.
     */
    private QPT.Expr high;
    /**
     *
     *    Expression for the inclusive lower bound.
     */
    private QPT.Expr lowInclusive;
    /**
     *
     *    Expression for the inclusive upper bound.
     */
    private QPT.Expr highInclusive;
    /**
     *
     *    Expression for the lower bound taken from exclusive comparisons only.
     */
    private QPT.Expr lowExclusive;
    /**
     *
     *    Expression for the upper bound taken from exclusive comparisons only.
     */
    private QPT.Expr highExclusive;
    int lowExclusiveIndex = -1;
    int highExclusiveIndex = -1;
    QPT.Expr predicate;
    QPT.Expr pattern;
    /**
     *
     *        index into methods expressions, for low key
     */
    int lowIndex = -1;
    /**
     *
     *        index into methods expressions, for high key
     */
    int highIndex = -1;
    /**
     *
     *        index into methods expressions, for lowinclusive key
     *      */
    int lowInclusiveIndex = -1;
    /**
     *
     *        index into methods expressions, for highinclusive key
     */
    int highInclusiveIndex = -1;
    /**
     *
     *        index into methods predicates, for query predicate
     */
    int predicateIndex = -1;
    /**
     *
     *        index into methods expressions, for pattern predicate
     *
     */
    int patternIndex = -1;

    /**
     *
     * initialize this unbound node used to specify operator for the
     * index comparison. The bound range is created in the bind() method.
     */
    UnboundRange(QPT.Expr value, byte operation) {
      // Fall-through is intended. Case 3 also sets high and case 4 also sets low, so high/low
      // always hold the bound whatever its inclusivity. Per toPrintString, 1 is "<", 2 is ">", 3
      // is "<=", 4 is ">=", 5 is equality, and 23 is a pattern. A pattern becomes the range
      // [constant prefix, getPatternUpperBound).
      switch (operation) {
      case 3:
        highInclusive = value;
      case 1:
        high = value;
        if (operation == 1)
          highExclusive = value;
        break;
      case 4:
        lowInclusive = value;
      case 2:
        low = value;
        if (operation == 2)
          lowExclusive = value;
        break;
      case 5:
        lowInclusive = value;
        low = value;
        highInclusive = value;
        high = value;
        break;
      case 23:
        pattern = value;
        Vector args = new Vector();
        args.addElement(value);
        low = qpt.new MethodSelect(-1, PatternMatcher.class, "constantPrefix", args).getFoldedExpr();
        lowInclusive = low;
        high = qpt.new MethodSelect(-1, IndexFilterEvalNode.class, "getPatternUpperBound", args).getFoldedExpr();
        highExclusive = high;
        break;
      default:
        throw new FatalInternalException("Bad operation: " + operation);
      }
    }

    /**
     * A null bound means unbounded. Lower bounds combine by max and upper bounds by min, which
     * keeps the tightest of each. New expressions are assigned rather than mutated, so a shallow
     * clone can be narrowed without touching the range it came from.
     */
    void retainAll(UnboundRange other) {
      if (other.low != null)
        low = createMax(low, other.low);
      if (other.lowInclusive != null)
        lowInclusive = createMax(lowInclusive, other.lowInclusive);
      if (other.high != null)
        high = createMin(high, other.high);
      if (other.highInclusive != null)
        highInclusive = createMin(highInclusive, other.highInclusive);
      if (other.lowExclusive != null)
        lowExclusive = createMax(lowExclusive, other.lowExclusive);
      if (other.highExclusive != null)
        highExclusive = createMin(highExclusive, other.highExclusive);
      if (other.predicate != null)
        retainAll(other.predicate);
      if (other.pattern != null)
        retainAllPattern(other.pattern);
    }

    void retainAll(QPT.Expr value, byte operation) {
      switch (operation) {
      case 3:
        highInclusive = createMin(highInclusive, value);
      case 1:
        high = createMin(high, value);
        if (operation == 1)
          highExclusive = createMin(highExclusive, value);
        break;
      case 4:
        lowInclusive = createMax(lowInclusive, value);
      case 2:
        low = createMax(low, value);
        if (operation == 2)
          lowExclusive = createMax(lowExclusive, value);
        break;
      case 23:
        retainAllPattern(value);
        Vector v = new Vector();
        v.addElement(value);
        QPT.Expr newLowInclusive = qpt.new MethodSelect(-1, PatternMatcher.class, "constantPrefix", v);
        lowInclusive = createMax(lowInclusive, newLowInclusive);
        low = createMax(low, newLowInclusive);
        high = createMin(high, qpt
        .new MethodSelect(-1, IndexFilterEvalNode.class, "getPatternUpperBound", v));
        highExclusive = createMin(highExclusive, qpt.new MethodSelect(-1, IndexFilterEvalNode.class, "getPatternUpperBound", v));
        break;
      default:
        throw new FatalInternalException("Bad operation: " + operation);
      }
    }

    void retainAll(QPT.Expr p) {
      if (predicate == null)
        predicate = p;
      else {
        Vector args = new Vector();
        args.addElement(predicate);
        args.addElement(p);
        predicate = p.qpt().new ConditionalAndOr(-1, 7, args);
      }
    }

    /**
     * A range holds one pattern for the index scan. Each further pattern is and'ed in as a
     * PatternMatch predicate on the index operand.
     */
    void retainAllPattern(QPT.Expr p) {
      if (pattern == null)
        pattern = p;
      else
        retainAll(p.qpt().new PatternMatch(-1, indexOperand, p));
    }

    /**
     * An expression left null keeps its index at -1, which BoundRange reads as "absent".
     */
    void computeMethods(MethodsGenerator generator) {
      if (predicate != null)
        predicateIndex = generator.addPredicate(predicate);
      if (pattern != null)
        patternIndex = generator.addExpression(pattern);
      if (low != null)
        lowIndex = generator.addExpression(low);
      if (lowInclusive != null)
        lowInclusiveIndex = generator.addExpression(lowInclusive);
      if (high != null)
        highIndex = generator.addExpression(high);
      if (highInclusive != null)
        highInclusiveIndex = generator.addExpression(highInclusive);
      if (lowExclusive != null)
        lowExclusiveIndex = generator.addExpression(lowExclusive);
      if (highExclusive != null)
        highExclusiveIndex = generator.addExpression(highExclusive);
    }

    BoundRange bind(IndexFilterEvalNode parent) {
      return parent.new BoundRange(this);
    }

    String toPrintString() {
      StringBuffer b = new StringBuffer();
      b.append("{");
      String sep = "";
      if (low != null) {
        b.append("> ").append(low);
        sep = ", ";
      }
      if (lowInclusive != null) {
        b.append(sep).append(">= ").append(lowInclusive);
        sep = ", ";
      }
      if (high != null) {
        b.append(sep).append("< ").append(high);
        sep = ", ";
      }
      if (highInclusive != null) {
        b.append(sep).append("<= ").append(highInclusive);
        sep = ", ";
      }
      if (predicate != null)
        b.append(sep).append("where ").append(predicate);
      if (pattern != null)
        b.append(sep).append("matching ").append(pattern);
      b.append("}");
      return b.toString();
    }

    public void print(PrintWriter out, int indentLevel) {
      String str = indentedString(indentLevel, toPrintString());
      if (str.length() <= 80)
        out.println(str);
      else {
        out.println(indentedString(indentLevel, "{"));
        if (low != null) {
          out.println(indentedString(indentLevel, "> "));
          low.print(out, indentLevel + 1);
        }
        if (lowInclusive != null) {
          out.println(indentedString(indentLevel, ">= "));
          lowInclusive.print(out, indentLevel + 1);
        }
        if (high != null) {
          out.println(indentedString(indentLevel, "< "));
          high.print(out, indentLevel + 1);
        }
        if (highInclusive != null) {
          out.println(indentedString(indentLevel, "<= "));
          highInclusive.print(out, indentLevel + 1);
        }
        if (predicate != null) {
          out.println(indentedString(indentLevel, "where "));
          predicate.print(out, indentLevel + 1);
        }
        if (pattern != null) {
          out.println(indentedString(indentLevel, "matching "));
          pattern.print(out, indentLevel + 1);
        }
        out.println(indentedString(indentLevel, "}"));
      }
    }

    /**
     * min(x, y)
     * @param x         expression 1
     * @param y         expression 2
     * @return Folded min expression
     */
    private QPT.Expr createMin(QPT.Expr x, QPT.Expr y) {
      if (x == null)
        return y;
      else
        return qpt.new MinOrMax(-1, (byte) 21, x, y).getFoldedExpr();
    }

    /**
     * max(x, y)
     * @param x         expression 1
     * @param y         expression 2
     * @return Folded max expression
     */
    private QPT.Expr createMax(QPT.Expr x, QPT.Expr y) {
      if (x == null)
        return y;
      else
        return qpt.new MinOrMax(-1, (byte) 22, x, y).getFoldedExpr();
    }

    /**
     * Clone this.
     */
    public synchronized Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new FatalInternalException("Attempt to clone Methods failed");
      }
    }
  }

  class BoundRange extends PrintableNode {
    /**
     *
     *  Low key is used for comparisons with keys retrieved from the
     * index when iterating through an index filter
     * node. <br> Initialized from correspondingly
     * named field in UnboundRange.
     */
    Object low = UNBOUND_LOW;
    /**
     *
     *  High key is used for comparisons with keys retrieved from the
     * index when iterating through an index filter
     * node. <br> Initialized from correspondingly
     * named field in UnboundRange.
     */
    private Object high = UNBOUND_HIGH;
    /**
     *
     *  Whether the low key itself is inside the range.
     */
    private boolean includeLow;
    /**
     *
     *  Whether the high key itself is inside the range.
     */
    private boolean includeHigh;
    /**
     *
     *  Used to attach a query expression to this range. If it's
     * null, there is no predicate to accompany the range.
     */
    private QPT.Expr predicate;
    /**
     *
     *        index into methods predicates, for query predicate
     */
    int predicateIndex;
    /**
     *
     *  The pattern expression of this range, used for printing.
     */
    private QPT.Expr pattern;
    /**
     *
     *  non-null if the range has a pattern to match.
     */
    private PatternMatcher matcher;
    //////////////////////////////////////////////////////////////////
    //
    //   The following is support for pattern matching in ranges.
    //   When it turns out that we can scan for a pattern match by
    //   testing a simple substring we set substringToMatch to non-null
    //   to alert the iteration code that the match should be done
    //   with a scan.
    //
    //////////////////////////////////////////////////////////////////
    String substringToMatch; // null unless simple case
    boolean caseInsensitive;

    /**
     *
     * constructor used when BoundRange is created during evaluation of
     * query.
     */
    BoundRange(UnboundRange x) {
      if (x.lowIndex >= 0) {
        low = methods.expression(x.lowIndex);
        if (x.lowInclusiveIndex >= 0) {
          Object lowInclusive = methods.expression(x.lowInclusiveIndex);
          if (low == null ? low == lowInclusive : low.equals(lowInclusive))
            includeLow = true;
        }
        if (includeLow && x.lowExclusiveIndex >= 0) {
          Object lowExclusive = methods.expression(x.lowExclusiveIndex);
          if (low == null ? low == lowExclusive : low.equals(lowExclusive))
            includeLow = false;
        }
      }
      if (x.highIndex >= 0) {
        high = methods.expression(x.highIndex);
        if (x.highInclusiveIndex >= 0) {
          Object highInclusive = methods.expression(x.highInclusiveIndex);
          if (high == null ? high == highInclusive : high.equals(highInclusive))
            includeHigh = true;
        }
        if (includeHigh && x.highExclusiveIndex >= 0) {
          Object highExclusive = methods.expression(x.highExclusiveIndex);
          if (high == null ? high == highExclusive : high.equals(highExclusive))
            includeHigh = false;
        }
      }
      predicate = x.predicate;
      predicateIndex = x.predicateIndex;
      substringToMatch = null;
      if (x.patternIndex >= 0) {
        pattern = x.pattern;
        matcher = new PatternMatcher((String) methods.expression(x.patternIndex));
        // With an empty constant prefix the lower bound is dropped, so the pattern is checked
        // against every key from the start.
        if (low != null && low.equals("")) {
          // the pattern has no constant prefix, so there is no lower bound
          low = UNBOUND_LOW;
          includeLow = false;
        }
        // Substring scanning is prepared only when nothing bounds the range above.
        if (high == UNBOUND_HIGH) {
          // Consider optimized substring scanning.
          Object pat = methods.expression(x.patternIndex);
          if (pat instanceof String) {
            String patternString = (String) pat;
            substringToMatch = PatternMatcher.simpleSubstring(patternString);
            if (substringToMatch != null) {
              caseInsensitive = PatternMatcher.isCaseInsensitive(patternString);
              // The substring is stored in lower case to go with the caseInsensitive flag passed
              // to advanceToSubstringMatch.
              if (caseInsensitive) { // we store the string to
                // match as a lower case version
                substringToMatch = substringToMatch.toLowerCase();
              }
            }
          }
        }
      }
    }

    /**
     *
     *  -- Used to test a key value retrieved from the index. This
     * method verifies that the key is within the range, matches the
     * pattern and that the object satisfies the predicate.
     */
    boolean contains(Object key, Object object) {
      return compareKey(key) == 0 && matchesPattern(key) && containsValue(object);
    }

    boolean containsValue(Object object) {
      if (predicateIndex == -1)
        return true;
      else {
        return methods.predicate(predicateIndex, object);
      }
    }

    boolean matchesPattern(Object key) {
      if (matcher == null)
        return true;
      else {
        return matcher.match((String) key);
      }
    }

    boolean matchesPattern(IndexIterator ii) {
      if (matcher == null)
        return true;
      else {
        CharIterator cii = ii.currentStringKeyCharIterator();
        // A null key never matches a pattern.
        if (cii.isNull())
          return false;
        else {
          return matcher.match(cii);
        }
      }
    }

    boolean isScannable() {
      // Setting the system property com.zenvenix.disablePatternMatchingOptimizations to "true" turns
      // off the substring scan path. The property is read on every call.
      if (Boolean.getBoolean("com.zenvenix.disablePatternMatchingOptimizations")) {
        return false;
      } else {
        return substringToMatch != null && high == UNBOUND_HIGH;
      }
    }

    /**
     * Return false if this scan will not succeed.  Otherwise, return
     * true and advance the IndexIterator to the next potential matching value.
     */
    boolean scanAdvance(IndexIterator ii) {
      return ii.advanceToSubstringMatch(substringToMatch, caseInsensitive);
    }

    /**
     *
     *  -- Used to compare a key value with the bounds of this range.
     * Return -1 if the key is below the range, 0 if it is within
     * the range and 1 if it is above the range.
     */
    int compareKey(Object key) {
      // A key equal to an exclusive bound counts as outside. At low it returns -1 (below), and at
      // high it returns 1 (above).
      int cmp = compareKeys(key, low);
      if (cmp < 0)
        return -1;
      else if (cmp == 0)
        return includeLow ? 0 : -1;
      else {
        // cmp > 0
        cmp = compareKeys(key, high);
        if (cmp > 0)
          return 1;
        else if (cmp == 0)
          return includeHigh ? 0 : 1;
        else
          return 0; // key was between high and low
      }
    }

    int compareKey(IndexIterator ii) {
      // ii.compareKey has the opposite sign to compareKeys: a positive result means the current
      // index key is below the argument.
      if (low != UNBOUND_LOW) {
        int cmp = ii.compareKey(low);
        if (cmp > 0) { // current index key is below low
          return -1;
        } else {
          if (cmp == 0) { // current index key equals low
            return includeLow ? 0 : -1; // 0 means fine, -1 means value is smaller
          }
        }
      }
      if (high != UNBOUND_HIGH) {
        int cmp = ii.compareKey(high);
        if (cmp < 0) {
          return 1; // current index key is above high
        } else {
          if (cmp == 0) {
            return includeHigh ? 0 : 1; // 0 means fine, 1 means current value is larger
          }
        }
      }

      return 0; // index key value was between high and low
    }

    boolean equalsLowKey(IndexIterator ii) {
      if (low == UNBOUND_LOW) {
        return false;
      } else {
        return ii.compareKey(low) == 0;
      }
    }

    /**
     * For String keys, equal bounds are never treated as empty, even when exclusive.
     */
    boolean lowGreaterThanHigh() {
      int compareVal = compareKeys(low, high);
      if (low instanceof String) {
        return compareVal > 0;
      } else {
        if (compareVal > 0) {
          // low greater than high
          return true;
        } else {
          if (compareVal == 0) {
            // low == high
            return !includeLow || !includeHigh; // empty unless both inclusive
          } else {
            // low less than high
            return false;
          }
        }
      }
    }

    int compareTo(BoundRange r) {
      int cmp = compareKeys(low, r.low);
      // On equal lows the inclusive range sorts first. For example, ">= 5" comes before "> 5", so
      // the iteration start covers the key 5.
      return cmp != 0 ? cmp : includeLow == r.includeLow ? 0 : includeLow ? -1 : 1;
    }

    boolean lowEqualsHigh() {
      return compareKeys(low, high) == 0;
    }

    boolean hasPredicate() {
      return predicateIndex != -1;
    }

    String toPrintString() {
      StringBuffer b = new StringBuffer();
      b.append("{");
      String sep = "";
      if (low != UNBOUND_LOW) {
        b.append(includeLow ? ">= " : "> ").append(low);
        sep = ", ";
      }
      if (high != UNBOUND_HIGH) {
        b.append(sep).append(includeHigh ? "<= " : "< ");
        b.append(high);
        sep = ", ";
      }
      if (predicate != null)
        b.append(sep).append("where ").append(predicate);
      if (pattern != null)
        b.append(sep).append("matching ").append(pattern);
      b.append("}");
      return b.toString();
    }

    public void print(PrintWriter out, int indentLevel) {
      String s = indentedString(indentLevel, toPrintString());
      if (s.length() <= 80)
        out.println(s);
      else {
        out.println(indentedString(indentLevel, "{"));
        if (low != UNBOUND_LOW)
          out.println(indentedString(indentLevel, (includeLow ? ">= " : "> ") + low));
        if (high != UNBOUND_HIGH)
          out.println(indentedString(indentLevel, (includeHigh ? "<= " : "< ") + high));
        if (predicate != null) {
          out.println(indentedString(indentLevel, "where"));
          predicate.print(out, indentLevel + 1);
        }
        if (pattern != null) {
          out.println(indentedString(indentLevel, "matching"));
          pattern.print(out, indentLevel + 1);
        }
        out.println(indentedString(indentLevel, "}"));
      }
    }

  }

  public final class NodeIterator implements Iterator {

    private Vector p_ranges;
    private IndexIterator indexIterator;
    /**
     * next == this means no value is pending, so null never serves as the marker.
     */
    private Object next = this;

    NodeIterator() {
      // The Vector is copied so that dropping exhausted ranges does not change the node's ranges.
      // BoundRange objects are shared. The node always has at least one range, because the
      // constructor adds one and intersection keeps the count non-zero.
      p_ranges = (Vector) ranges.clone();
      Object startKey = ((BoundRange) p_ranges.elementAt(0)).low;
      if (startKey == UNBOUND_LOW) {
        indexIterator = index.iterator();
      } else {
        indexIterator = index.iterator(startKey);
      }
    }

    public boolean hasNext() {
      if (next != this) {
        return true; // has already been found
      } else {
        for (;;) {
          if (!indexIterator.hasNext()) {
            return false; // no more elements in index
          }
          if (p_ranges.isEmpty()) {
            return false; // no ranges left
          }
          // with exactly one range that is a simple substring pattern,
          // scan for the next match
          if (p_ranges.size() == 1) {
            BoundRange onlyRange = (BoundRange) p_ranges.elementAt(0);
            if (onlyRange.isScannable()) {
              if (!onlyRange.scanAdvance(indexIterator)) {
                return false;
              }
              if (onlyRange.matchesPattern(indexIterator)) {
                Object value = indexIterator.currentValue();
                if (onlyRange.containsValue(value)) { // for predicate alone
                  next = value;
                  return true;
                }
              }
            }
          }
          // move on to next value
          indexIterator.advance();
          ++lookups;

          // for each range
          boolean foundMatch = false;
          // Ranges are sorted by low key and index keys only ascend. A range whose high the key
          // has passed can never match again and is dropped. Once the key is below a range, it is
          // also below every later range, so the loop can stop there.
          for (int i = 0; i < p_ranges.size(); ++i) {
            BoundRange currentRange = (BoundRange) p_ranges.elementAt(i);
            // check low greater than high
            if (currentRange.lowGreaterThanHigh()) {
              p_ranges.removeElementAt(i); // remove range
              i--; // prevent increment
              continue; // go on to next range
            }

            // compare the current index key with the range
            int cmp = currentRange.compareKey(indexIterator);
            if (cmp > 0) {
              p_ranges.removeElementAt(i); // remove the range
              i--; // prevent increment
            } else if (cmp < 0) {
              // current value in index has not yet reached the range;
              // if it matches its low, just leave the iterator in place
              if (currentRange.equalsLowKey(indexIterator)) {
                foundMatch = true;
              }
              break; // get new index value
            } else {
              // current index value is between low and high
              if (currentRange.matchesPattern(indexIterator)) {
                Object value = indexIterator.currentValue();
                if (currentRange.containsValue(value)) {
                  next = value;
                  return true;
                } else {
                  // predicate rules out this value
                  foundMatch = true;
                }
              } else {
                // rules out this value
                foundMatch = true;
              }
            }
          }

          if (p_ranges.isEmpty()) {
            return false; // out of ranges to look at
          }

          // Reaching here without a match means the key fell below the first remaining range.
          // Every range before it was removed, so it now sits at index 0. Its low is bounded,
          // because compareKey only returns -1 from the low side. Re-seeking to that low skips the
          // keys in the gap instead of advancing one at a time.
          if (!foundMatch) {

            BoundRange firstRange = (BoundRange) p_ranges.elementAt(0);

            // re-look it up in the index
            indexIterator = index.iterator(firstRange.low);
          }
        }
      }
    }

    public Object next() {
      // Throws NoSuchElementException once the ranges or the index are exhausted, and clears the
      // pending value after returning it.
      if (!hasNext()) {
        throw new NoSuchElementException("No next element");
      }
      Object result = next;
      next = this;
      return result;
    }

    public void remove() {
      throw new UnsupportedOperationException("The remove() method is not supported on this iterator.");
    }
  }
}
