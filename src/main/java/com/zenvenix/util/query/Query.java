package com.zenvenix.util.query;

import com.zenvenix.FatalApplicationException;
import com.zenvenix.Session;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexedCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

/**
   Query provides a simple query interface; an
   instance of Query represents a query.
   A Query takes a collection and retrieves objects from
   it that satisfy the query during evaluation, perhaps
   guided by a set of bindings for free variables within
   the query.
   <p>
   A Query can be evaluated any number of times.
 */
public class Query
{
  /** Parse tree equivalent of queryExpression. */
  private QPT qpt;

  /** Parse tree for queryExpression at the element-access level. */
  private QPT.Expr node;

  /**
    Evaluation tree for the currently-available set of indexes.
   */
  private QueryEvalTree tree;
  /**
   * Set only by optimize(). Once true, bind throws rather than rebuilding the tree for a
   * collection lacking the required indexes.
   */
  private boolean       optimized;

  /** Accumulated number of index lookups. */
  private int indexLookups;
  /** Accumulated number of non-indexed lookups. */
  private int nonIndexLookups;

  private static boolean isPSE = true;
 
  static
  {
    // The query classes are absent in PSE builds.
    isPSE = false;
    // Loading QPT decides whether queries are supported. When it is absent, isPSE is true and
    // every constructor throws FatalApplicationException.
    try
    {
      Class.forName ("com.zenvenix.util.query.QPT");
    }
    catch (ClassNotFoundException ex)
    {
      isPSE = true;
    }
  }

  //-------------------------------------------------------------------
  //  Constructors
  //-------------------------------------------------------------------

  /**
     Creates a Query for the given element type and query
     expression string, with the given free variables.
   */
  public Query (Class elementType, String queryExpression, FreeVariables freeVariables)
  {
    initialize (elementType, queryExpression, freeVariables);
  }


  /**
     Creates a Query for the given element type and query
     expression string, with no free variables.
  */
  public Query (Class elementType, String queryExpression)
  {
    initialize (elementType, queryExpression, null);
  }


  private void initialize (Class elementType, String queryExpression, FreeVariables freeVariables)
  {
   // Checked before the arguments, so a build without QPT fails the same way whatever is passed.
   if (isPSE)
    throw new FatalApplicationException (
      "\ncom.odi.util.query.Query not available.");

    if (elementType == null)
    {
      Utilities.throwNullArgumentException (
        "Query", "Query", "elementType");
    }
    if (queryExpression == null)
    {
      Utilities.throwNullArgumentException (
        "Query", "Query", "queryExpression");
    }

    // No tree yet; the first bind builds one from its collection's indexes.
    this.tree = null;
    this.qpt = new QPT (
        elementType, queryExpression, freeVariables, 1);
    this.optimized = false;
  }


  //-------------------------------------------------------------------
  //  Query evaluation
  //-------------------------------------------------------------------

  /**
     Returns the set of objects in the source collection for which
     the query expression returns <b>true</b>, given a set of
     bindings containing values for the free variables of the
     query.
     <p>
     The source collection can be any collection whose
     elements are of the element type specified when the Query
     was created.
  */
  public Set select (Collection coll, FreeVariableBindings freeVariableBindings)
  {
    if (coll == null)
    {
      Utilities.throwNullArgumentException (
        "Query", "select", "coll");
    }
    // Only the binding step holds this object's lock; evaluation and the counter updates below run
    // outside it.
    QueryEvalTree bound = bind (coll, freeVariableBindings);
    // Note: May throw QueryIndexMismatchException

    Set result = bound.getSet();

    // Analyse the results of the run.
    bound.collectStatistics();

    // These counts are added only after collectStatistics has run on this evaluation.
    this.indexLookups += bound.indexLookups;
    this.nonIndexLookups += bound.nonIndexLookups;

    return result;
  }


  /**
     Select applied to the given collection with no free
     variable bindings.
  */
  public Set select (Collection coll)
  {
    return select (coll, null);
  }



  /**
     Returns <b>an</b> object in the source collection for which
     the query expression returns <b>true</b>, given a set of
     bindings containing values for the free variables of the
     query.  A NoSuchElementException from the evaluation is
     rethrown after the statistics have been collected.
     <p>
     The source collection can be any collection whose
     elements are of the element type specified when the Query
     was created.
  */
  public Object pick (Collection coll, FreeVariableBindings freeVariableBindings)
  {
    if (coll == null)
    {
      Utilities.throwNullArgumentException (
        "Query", "pick", "coll");
    }

    QueryEvalTree bound = bind (coll, freeVariableBindings);
    // Note: May throw QueryIndexMismatchException

    Object result = null;
    // A NoSuchElementException is held so statistics are still collected and counted before it is
    // rethrown. Any other exception skips them.
    NoSuchElementException exception = null;

    try
    {
      result = bound.pick();
    }
    catch (NoSuchElementException ex)
    {
      exception = ex;
    }

    // Analyse the results of the run.
    bound.collectStatistics();

    this.indexLookups += bound.indexLookups;
    this.nonIndexLookups += bound.nonIndexLookups;

    if (exception == null)
      return result;
    else
      throw exception;
  }


  /**
     Pick applied to the given collection with no free
     variable bindings.
  */
  public Object pick (Collection coll)
  {
    return pick (coll, null);
  }


  /**
     Returns an iterator for iterating over the
     result of select (coll, freeVariableBindings).
  */
  public Iterator iterator (Collection coll, FreeVariableBindings freeVariableBindings)
  {
    if (coll == null)
    {
      Utilities.throwNullArgumentException (
        "Query", "iterator", "coll");
    }

    QueryEvalTree bound = bind (coll, freeVariableBindings);
    // Note: May throw QueryIndexMismatchException

    Iterator result = bound.iterator();

    // There is no collectStatistics call here, and the counts are read when the iterator is
    // created, before any element is read.
    this.indexLookups += bound.indexLookups;
    this.nonIndexLookups += bound.nonIndexLookups;

    return result;
  }


  /**
     Iterator applied to the given collection with no free
     variable bindings.
  */
  public Iterator iterator (Collection coll)
  {
    return iterator (coll, null);
  }


  /**
     Returns an evaluation tree bound to the given collection
     and bindings.  The tree is built for the indexes found on
     the given collection.  If this query has been explicitly
     optimized, the given collection must support all of the
     required indexes of this query.
   */
  private synchronized QueryEvalTree bind (
    Collection coll, FreeVariableBindings freeVariableBindings)
  {
    if (freeVariableBindings == null)
    {
      // Use empty bindings when none are given.
      freeVariableBindings = new FreeVariableBindings();
    }

    if (tree == null)
    {
      // A collection that is not an IndexedCollection gives null indexes to optimize.
      tree = new QueryEvalTree (qpt, qpt.optimize (getIndexes (coll)));
    }
    else
    {
      // Check.
      IndexDescriptorSet requiredIndexes = qpt.getRequiredIndexes();
      IndexDescriptorSet currentIndexes = getIndexes (coll);
      // The cached tree is reused when the query needs no index or the collection has all it
      // needs. A collection without indexes passes only in the first two cases.
      if (requiredIndexes == null
	|| requiredIndexes.isEmpty()
	|| currentIndexes != null && currentIndexes.isSupersetOf (requiredIndexes))
      {
        // OK:  "The given collection supports all of the specified
        // indexes on this query".
      }
      else
      {
        // The given collection does not support all of the specified
        // indexes on this query.
        if (optimized)
        {
          // An explicitly optimized query never replaces its tree.
          throw new QueryIndexMismatchException (
            "This query was optimized for indexes "
            + "that are not present on the specified collection.");
        }
        else
        {
          // The current indexes on the given collection
          // differ from previous indexes.
          tree = new QueryEvalTree (qpt, qpt.optimize (currentIndexes));
        }
      }
    }

    maybePrintIndexInfo();

    // The shared tree is bound per call to these bindings and this collection; callers read the
    // lookup counts from the returned tree.
    return tree.bind (freeVariableBindings, coll);
  }


  /**
     Optimizes this Query for collections that have the
     specified set of indexes.
     <p>
     Afterwards, evaluating the query on a collection that lacks
     the required indexes throws a QueryIndexMismatchException.
   */
  public synchronized void optimize (IndexDescriptorSet indexes)
  {
    // Replaces any tree built by bind. Later binds on collections lacking the required indexes
    // then throw instead of rebuilding.
    tree = new QueryEvalTree (qpt, qpt.optimize (indexes));
    optimized = true;
  }


  /**
     Returns true if the query has been specifically optimized
     by a call to optimize().
   */
  public boolean isOptimized()
  {
    return optimized;
  }


  private static IndexDescriptorSet getIndexes (Collection collection)
  {
    if (collection instanceof IndexedCollection)
    {
      return ((IndexedCollection) collection).getIndexes();
    }
    return null;
  }


  //-------------------------------------------------------------------
  //  Other Public Methods
  //-------------------------------------------------------------------

  /**
     Creates an equivalent Query with no index optimizations
     present.
  */
  public Query (Query q)
  {
    // Only the element type, expression and free variables are taken over; the tree, the optimized
    // flag and the counters start fresh.
    initialize (q.qpt.elementType, q.qpt.queryExpression, q.qpt.freeVariables);
  }

  /**
     Returns the element type for this query.
     This is the static element type specified in the
     constructor.
  */
  public Class getElementType()
  {
    return qpt.elementType;
  }


  /**
     Returns the query expression for this query.
  */
  public String getQueryExpression()
  {
    return qpt.queryExpression;
  }


  /**
     Returns a set of index descriptors that could improve
     performance of evaluations of this query.
  */
  public IndexDescriptorSet getDesirableIndexes()
  {
    return qpt.getDesirableIndexes();
  }


  /**
     Returns a set of index descriptors required by this query.
  */
  public IndexDescriptorSet getRequiredIndexes()
  {
    return qpt.getRequiredIndexes();
  }


  /**
     Returns Properties containing counters for the number
     of index lookups and non-index lookups accumulated by
     evaluations of this Query, under the keys
     "com.zenvenix.indexLookups" and "com.zenvenix.nonIndexLookups".
     If reset is true, the counters are set back to zero.
  */
  public Properties getCounters (boolean reset)
  {
    // Counts are stored as decimal strings.
    Properties props = new Properties();
    props.put ("com.zenvenix.indexLookups", Integer.toString (indexLookups));
    props.put ("com.zenvenix.nonIndexLookups", Integer.toString (nonIndexLookups));
    if (reset)
      indexLookups = nonIndexLookups = 0;
    return props;
  }


  //  Returns the query debug level from the current session's
  //  properties, or else from the global properties.
  static int debugLevel()
  {
    // A session's property takes precedence. With a session present but no property, the level is
    // 0 and global properties are not consulted. A non-numeric value throws NumberFormatException.
    ObjectManager om = (ObjectManager) Session.getCurrent();
    if (om != null)
    {
      String value = om.getProperty ("com.zenvenix.queryDebugLevel", null);
      if (value == null)
        return 0;
      else
        return Integer.parseInt (value);
    }

    // Check out properties.
    return Utilities.getProperty (null, "com.zenvenix.queryDebugLevel", 0);
  }


  /**
     Prints the required and desirable indexes of this query
     if the current debug level is 1 or more.
  */
  private void maybePrintIndexInfo()
  {
    // Called on every bind, so the level is looked up again for each evaluation.
    if (debugLevel() < 1)
      return;

    System.err.println ("\nQuery debugging -- required indexes:");
    IndexDescriptorSet requiredIndexes = qpt.getRequiredIndexes();
    if (requiredIndexes.isEmpty())
    {
      System.err.println ("  None");
    }
    else
    {
      Iterator iterator = requiredIndexes.iterator();
      while (iterator.hasNext())
      {
        System.err.println ("  " + iterator.next());
      }
    }

    System.err.println ("\nQuery debugging -- desirable indexes:");
    IndexDescriptorSet desirableIndexes = qpt.getDesirableIndexes();
    if (desirableIndexes.isEmpty())
    {
      System.err.println ("  None");
    }
    else
    {
      Iterator iterator = desirableIndexes.iterator();
      while (iterator.hasNext())
      {
        System.err.println ("  " + iterator.next());
      }
    }
  }
}
