/*
 * Parses a query or index expression string into a typed tree of expression nodes over one element
 * class, simplifies and checks it, and later turns it into an evaluation plan and JVM
 * instructions. The constructor runs the Parser, constant-folds with getFoldedExpr, pushes
 * negations inward with notOpt(false) for boolean trees, then verifies according to the expected
 * root type. Every node is an inner class bound to the enclosing QPT, whose elementType,
 * freeVariables, rootType and index sets the nodes read and update. optimize() walks the root with
 * collOpt, choosing index filters from the available indexes and recording required and desirable
 * ones as it goes, while getInstructions appends bytecode for the same tree to an Insn chain of a
 * ClassFile. All checks report through error(), which throws IndexException for index trees and
 * QueryParseException otherwise.
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.sun.jdo.api.persistence.enhancer.classfile.AttributeVector;
import com.sun.jdo.api.persistence.enhancer.classfile.ClassField;
import com.sun.jdo.api.persistence.enhancer.classfile.ClassFile;
import com.sun.jdo.api.persistence.enhancer.classfile.ConstFieldRef;
import com.sun.jdo.api.persistence.enhancer.classfile.ConstMethodRef;
import com.sun.jdo.api.persistence.enhancer.classfile.ConstantPool;
import com.sun.jdo.api.persistence.enhancer.classfile.Insn;
import com.sun.jdo.api.persistence.enhancer.classfile.InsnInterfaceInvoke;
import com.sun.jdo.api.persistence.enhancer.classfile.InsnTarget;
import com.sun.jdo.api.persistence.enhancer.classfile.InsnUtils;
import com.sun.jdo.api.persistence.enhancer.classfile.VMConstants;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.IndexDescriptor;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexException;
import com.zenvenix.util.query.parser.Parser;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/** The query expression parse tree. 
The object built by the query parser.
*/
public
class QPT implements VMConstants {
    /** The collection element Class */
    public Class elementType;

    /** The entire query expression. Saved for printing error messages. */
    String queryExpression;

    /** The root of the tree. */
    Expr root;

    /** FreeVariables for this query */
    public FreeVariables freeVariables;

    /** Index paths specified by the application */
    IndexDescriptorSet availableIndexes;

    /** The index paths used by the query */
    IndexDescriptorSet requiredIndexes = new IndexDescriptorSet() ;
    
    /* Indexes on the estimated optimal path */
    IndexDescriptorSet desirableIndexes;

    /** query expression (index expression, arg expression) */
    public static final int QUERY_TREE = 1;

    /** index expression */
    public static final int INDEX_TREE = 2;

    /** arg expression */
    public static final int EXPR_TREE = 3;

    /**
     * Holds the expectedRootType given to the constructor: QUERY_TREE, INDEX_TREE or EXPR_TREE.
     * Besides selecting the verification step, it is read by error() to choose IndexException for
     * index trees and QueryParseException otherwise, so it must be set before anything can report
     * an error.
     */
    int rootType ;

    /**
     * If true, invariant query expressions are accepted instead of rejected.
     */
    public static boolean allowInvariantQueryExpressions = false;

    /**
    Generic operator codes. These genericOp values are different than the
    JVM specific Insn opcodes.
    */
    public static final byte LT = 1;
    /**
     * LT, GT, LE and GE are the only codes Relational accepts. Relational.notOpt maps each to its
     * negation (LT to GE, GT to LE and back), while Relational.collOpt mirrors them (LT to GT, LE
     * to GE) when the invariant operand stands on the left.
     */
    public static final byte GT = 2;
    public static final byte LE = 3;
    public static final byte GE = 4;
    /**
     * EQ and NE are the only codes Equality accepts; its notOpt swaps one for the other, and its
     * collOpt passes the code unchanged to the index filter because equality is symmetric.
     */
    public static final byte EQ = 5;
    public static final byte NE = 6;
    /**
     * AND and OR serve both ConditionalAndOr (for && and ||) and Bitwise (for & and |); XOR is
     * used only by Bitwise. The node class, not the code, decides whether evaluation
     * short-circuits.
     */
    public static final byte AND = 7;
    public static final byte OR = 8;
    /**
     * BITWISE_COMPLEMENT, LOGICAL_COMPLEMENT and UNARY_MINUS are the only codes Unary accepts;
     * Unary.notOpt and Unary.collOpt accept only LOGICAL_COMPLEMENT.
     */
    public static final byte BITWISE_COMPLEMENT = 9;
    public static final byte LOGICAL_COMPLEMENT = 10;
    public static final byte UNARY_MINUS = 11;
    /**
     * MUL through SUB are the Arithmetic codes; only ADD accepts a String operand, which turns the
     * operation into concatenation.
     */
    public static final byte MUL = 12;
    public static final byte DIV = 13;
    public static final byte REM = 14;
    public static final byte ADD = 15;
    public static final byte SUB = 16;
    /**
     * LEFT_SHIFT, RIGHT_SHIFT and RIGHT_UNSIGNED_SHIFT are the only codes Shift accepts.
     */
    public static final byte LEFT_SHIFT = 17;
    public static final byte RIGHT_SHIFT = 18;
    public static final byte RIGHT_UNSIGNED_SHIFT = 19;
    public static final byte XOR = 20;
    /**
     * MIN and MAX are the codes MinOrMax accepts; for numbers they compile to Math.min and
     * Math.max, for Strings to the minString and maxString methods below.
     */
    public static final byte MIN = 21;
    public static final byte MAX = 22;
    /**
     * MATCH_PATTERN belongs to no BinaryExpr: PatternMatch.collOpt passes it to
     * IndexFilterEvalNode as the relation of an indexed ~~ match.
     */
    public static final byte MATCH_PATTERN = 23;

    /** Unknown source position */
    public static final int UNKNOWN_POS = -1;

    /**
     * Builds the whole tree at construction, so a QPT either holds a parsed, folded and verified
     * root or the constructor throws. Fields are assigned first because the parser and the node
     * constructors it triggers read elementType, freeVariables and rootType through the enclosing
     * instance, and error() depends on rootType.
     */
    public QPT(Class elementType, String queryExpression, FreeVariables freeVariables, int expectedRootType) {
	this.elementType = elementType;
	this.queryExpression = queryExpression;
	// A null set of free variables becomes an empty one, so Name.resolveToField and
	// FreeVariableRef.collOpt can call freeVariables.get without checking; an identifier then
	// falls through to field and class lookup.
	this.freeVariables = (freeVariables==null) ? new FreeVariables() : freeVariables;
	this.rootType = expectedRootType;
	
	// Validate the element type
	if (elementType.isPrimitive()) {
	    // Thrown directly as IllegalArgumentException rather than through error(), so the
	    // exception type does not depend on rootType; ThisRef takes elementType as its result
	    // type, and member selects on a primitive are illegal.
	    throw new IllegalArgumentException("Illegal primitive element type:" + elementType);
	}
	
	// Parse the query string
	Expr expr = null;
	// An empty expression becomes the literal true, so as a query it selects every element. It
	// still passes through verification: for QUERY_TREE the literal is invariant and rejected
	// unless allowInvariantQueryExpressions is set, and verifyIndexTree rejects an empty string
	// outright.
	if (queryExpression.equals("")) {
	    expr = new Literal(UNKNOWN_POS, new Boolean(true));
	} else {
	    // Parse the query, use constant folding to create optimal tree.
	    PrintWriter writer =null;
	    Parser parser = new Parser(queryExpression);
	    // The parser receives this QPT and builds nodes that are inner classes of it; name
	    // resolution and type checks run inside the node constructors during this call, so most
	    // errors surface here.
	    expr = parser.parse(this);
	    // The writer exists only at debug level 5 or higher, and both print blocks below require
	    // at least that level, so neither uses a null writer.
	    if (Query.debugLevel() >=5) writer = new PrintWriter(System.err);
            if (Query.debugLevel() >=7) {
                System.err.println("\nQuery debugging -- raw parse tree:");
                expr.print(writer,1);
                writer.flush();
            }    
	    // Folding replaces constant subtrees by Literal nodes before normalization. For example "1
	    // + 2 < 4" folds the Arithmetic to the int literal 3, then the Relational compares 3 < 4
	    // and becomes the literal true.
	    expr = expr.getFoldedExpr();
            if (Query.debugLevel() >=5) {
                System.err.println("\nQuery debugging -- parse tree with optimized constants:");
                expr.print(writer,1);
                writer.flush();
            }
	}
	// Only boolean node kinds implement notOpt, so non-boolean trees, which EXPR_TREE and
	// INDEX_TREE allow, skip it. With false, negations are pushed into the operands: "!(age < 18)"
	// becomes "age >= 18" and "!(a && b)" becomes "!a || !b", each side negated in turn.
	if (expr.getResultType() == boolean.class) {
	    expr = expr.notOpt(false);	    
	}
	root = expr ;
	
	// Verification needs the final, normalized root, so it runs last. EXPR_TREE needs no extra
	// check; any other value is rejected only after parsing has already run.
	if (expectedRootType == QUERY_TREE) verifyQueryTree() ;
	else if (expectedRootType == INDEX_TREE) verifyIndexTree();
	else if (expectedRootType != EXPR_TREE) {
	    throw new IllegalArgumentException("Invalid tree type: " + expectedRootType) ;
	}
    }

    /**
     * A query must yield a boolean and must depend on the element. For example "1 == 1" folds to a
     * Literal, which is invariant and therefore rejected unless allowInvariantQueryExpressions is
     * true, while "salary > 10" passes because a field select on this is not invariant.
     */
    private void verifyQueryTree() {
	// Verify whether result type is boolean
  	if (root.getResultType() != boolean.class) {
  	    error("The query expression " + quote(queryExpression) + " must yield a boolean result, not one of type " + root.getResultType());
  	}

  	if (root.isInvariant() && !allowInvariantQueryExpressions) {
  	    error("The query expression " + quote(queryExpression) + " is an invariant, that is, its value is independent of the" +
		  " elements of the collection. ");
  	}
    }
    
    /**
     * Index paths may only call methods with literal arguments, because the path string spells the
     * call out verbatim. String literals and literals of primitive type pass, as in
     * name.startsWith("A") or code.charAt(0); a field, free variable or any other expression as
     * argument is rejected.
     */
    private void verifyMethodInIndexTree(MethodSelect method) {
	for (int i=0; i<method.actualArguments.length; i++) {
	    if (method.actualArguments[i] instanceof Literal) {
		Literal lit = (Literal)method.actualArguments[i]; 
		if (!(lit.value instanceof String) && !lit.getResultType().isPrimitive()) {
		    error("Literals of type: " + lit.getResultType() + " are not permitted as arguments to a method in " + 
			    "an index expression.");
		}
	    } else {
		error("Invalid index expression: " + quote(queryExpression) + " Arguments to a method used in an index must be literals");

	    }
	}
    }

    /**
     * An index expression must be a chain of non-static field selects and method calls that starts
     * at the element itself.
     */
    private void verifyIndexTree() {
	if (queryExpression.equals("")) {
	    error("An empty string is an invalid index expression");
	}
	Expr expr = root;
	// Walks from the outermost member inward through each op, checking the arguments of every
	// method call met on the way. For "address.city.length()" it visits the MethodSelect, then two
	// FieldSelects, and ends at the ThisRef.
	for (;expr instanceof MemberSelect;) {
	    if (expr instanceof MethodSelect) {
		verifyMethodInIndexTree((MethodSelect)expr);
	    }
	    expr = ((MemberSelect)expr).op; 
	} 
	// The walk must end at a ThisRef and must have moved at least once. A bare "this" stays at the
	// root and fails; a static member has a null op and fails; a path rooted at a free variable or
	// a cast ends at a non-ThisRef node and fails.
	if (expr != root && expr instanceof ThisRef) {
	    ;
	} else error("Invalid index expression: " + quote(queryExpression) + " does not start with a non-static field or method.");
    }
    
    /** Perform query optimization 
      The availableIndexes parameter specifies the index expressions
      that the application has specified for the query.
     */
    public QueryEvalNode optimize(IndexDescriptorSet availableIndexes) { 
 	// Each call starts fresh: desirableIndexes is recreated and requiredIndexes cleared, because
 	// MemberSelect.getIndex adds to both while collOpt runs. A null argument becomes an empty set,
 	// so findIndex finds nothing and every condition turns into a plain filter, while
 	// desirableIndexes still lists the paths that would have helped. collOpt is only defined for
 	// boolean roots.
 	desirableIndexes = new IndexDescriptorSet();
 	if (availableIndexes != null) this.availableIndexes = availableIndexes;
	else this.availableIndexes = new IndexDescriptorSet();
	requiredIndexes.clear();
        return root.collOpt();
    }

    /**
     * Returns the live set filled by the latest optimize call; before the first call it is empty.
     */
    IndexDescriptorSet getRequiredIndexes() {
	return requiredIndexes;
    }
    
    IndexDescriptorSet getDesirableIndexes() {
	// Runs optimize with no available indexes if it has never run. That call replaces
	// availableIndexes and clears requiredIndexes, so a later getRequiredIndexes reflects the
	// index-free plan until optimize is called again.
	if (desirableIndexes == null) optimize(null); 
	return desirableIndexes;
    }

    public Expr getRoot() {
        return root;
    }

    public String toString() {
        return getClass().getName() + "@" + Integer.toString(hashCode(),16) +
            ": elementType=" + elementType + ", queryExpression=" + queryExpression +
            ", root=" + root + ", freeVariables=" + freeVariables + ", indexPaths=" + availableIndexes; 
    }

    public void print(PrintWriter out) {
        if (root != null) root.print(out,0);
        else out.println("null");
    }

    public void foldExpressions() {
        // Re-folds the current root and keeps the result; any Name still in the tree would make
        // this throw, since Name.getFoldedExpr throws.
        root = getRoot().getFoldedExpr();
    }

    /**
     * Returns the first available index whose element class is elementType or one of its
     * supertypes, whose path equals indexString exactly, and which is ordered when ordering is
     * requested; an unordered request accepts either kind. An unordered index on "age" serves age
     * == 5 but not age < 5. It relies on optimize having set availableIndexes.
     */
    IndexDescriptor findIndex(Class elementType, String indexString, boolean ordered) {
	Iterator indexIter = availableIndexes.iterator();
	while (indexIter.hasNext()) {
	    IndexDescriptor index = (IndexDescriptor)indexIter.next();
	    if (index.elementClass().isAssignableFrom(elementType) && index.pathString().equals(indexString) && (!ordered || index.ordered())) return index;
	}
	return null;
    } 

    /** Return the input object surrounded with double quotes. */
    public static String quote(Object o) {
        // Any object goes through string concatenation, so quote(null) gives null in quotes and
        // quote(int.class) gives int in quotes.
        return "\"" + o + "\"";
    }

    /** Throw a parse error */
    public void error(int pos, String msg) {
        // Appends the expression with a caret under pos, so the message spans two or three lines.
        error(msg + '\n' + highlightedQueryExpression(pos));
    }

    /** Throw a parse error */
    public void error(int[] posList, String msg) {
        error(msg + '\n' + highlightedQueryExpression(posList));
    }

    /** Throw a parse error */
    public void error(String msg) {
	// Every error in this class ends here and always throws; code after an error(...) call, such
	// as the return statements that follow some calls, only satisfies the compiler. Index trees
	// get IndexException, all other trees QueryParseException.
	throw (rootType == INDEX_TREE) ? new IndexException(msg) : new QueryParseException(msg);
    }

    /**
     * Only the five integral primitives count; boolean and the wrapper classes do not, so
     * Integer.class is neither integral nor numeric here.
     */
    public boolean isIntegralType(Class c) {
        return (c == byte.class)  ||
            (c == char.class)  ||
            (c == short.class) ||
            (c == int.class)   ||
            (c == long.class);
    }

    public boolean isFloatingPointType(Class c) {
        return (c == float.class) ||
            (c == double.class);
    }

    public boolean isNumericType(Class c) {
        return isIntegralType(c) || isFloatingPointType(c);
    }

    /**
     * Unlike error(), this and operatorNotSupported throw QueryParseException even while an index
     * expression is being parsed.
     */
    public void notSupported(String msg) {
        throw new QueryParseException("Not supported: " + msg);
    }

    public void operatorNotSupported(int pos, String operatorName, String operator) {
        throw new QueryParseException("The " + operatorName + " operator (" + operator
                        + ") is not supported in query expressions." + '\n'
                        + highlightedQueryExpression(pos));
    }

    /**
     * Throws a plain RuntimeException rather than a parse exception; DeclaringThisRef uses it for
     * its unsupported operations.
     */
    public void TBD(String msg) {
        throw new RuntimeException("TBD: " + msg);
    }

    /** Return the query expression with a caret
        under character position 'pos' */

    public String highlightedQueryExpression(int pos) {
        // Positions are 1-based: pos - 1 dots are written before the caret. For "age > x" and pos
        // 5 the second line is "....^", putting the caret under ">". UNKNOWN_POS returns the
        // expression alone. The buffer size is only a capacity hint.
        StringBuffer result = new StringBuffer(queryExpression.length() + pos + 2);
        result.append(queryExpression);
        if (pos != UNKNOWN_POS) {
            result.append('\n');
            for (int i=0;i<(pos - 1); i++) result.append('.');
            result.append('^');
        }
        return result.toString();
    }

    /** Return the query expression with a caret
        under each character position in posList. */
    public String highlightedQueryExpression(int posList[]) {
        // Positions are taken in ascending order: each caret is preceded by dots up to its column,
        // counting what is already written. For {1, 5} the marker line is "^...^". A repeated or
        // smaller position gets its caret right after the previous one; UNKNOWN_POS entries are
        // skipped, and if all are unknown the expression is returned alone.
        StringBuffer result = new StringBuffer(posList[posList.length - 1] + 2);
        for (int i=0; i<posList.length; i++) {
            if (posList[i] != UNKNOWN_POS) {
                for (int j=result.length(); j<(posList[i] - 1); j++) result.append('.');
                result.append('^');
            }
        }
        return ((result.length() != 0) ?
                 queryExpression + "\n" + result.toString() : queryExpression);
    }
    
    /**
     * Resolves a class name the way the query language allows. A dotted name is looked up exactly
     * as given; a simple name is tried in the package of elementType and then in java.lang. For
     * element type example.model.Person, "Address" tries example.model.Address and then
     * java.lang.Address, while "Integer" ends at java.lang.Integer. Returns null rather than
     * throwing when nothing is found.
     */
    Class classForNameDefaultingPackage(String className) {
	Class result ;
	if (className.indexOf('.') != -1) {
	    try {
		result = com.zenvenix.imp.Utilities.findClass(className) ;
	    } catch (ClassNotFoundException e) {
		result = null ;
	    }
	    return result ;
	} 

	// className contains no periods. Attempt the element type's package.
	try {
	    String elementTypeName = elementType.getName() ;
	    int lastDot = elementTypeName.lastIndexOf('.') ;
	    // An element type in the default package gives an empty prefix, so the simple name is
	    // looked up unqualified.
	    String pkg  = (lastDot == -1) ? "" : elementTypeName.substring(0,lastDot+1) ;
	    result = com.zenvenix.imp.Utilities.findClass(pkg + className) ;
	} catch (ClassNotFoundException e) {
	    // Now attempt the java.lang package
	    try {
		result = com.zenvenix.imp.Utilities.findClass("java.lang." + className) ;
	    } catch (ClassNotFoundException e2) {
		result = null ;
	    }
	}

	return result ;
    }
    
    // Return true if an explicit cast from type <code>source</code> to 
    // type <code>target</code> can be made. The source Class can be null
    // to represent the null type.
    
    boolean canCast(Class source, Class target) {
	
	boolean castOk = false ;
	
	// The null type (source null) counts as primitive for these flags but is kept out of the
	// primitive branch by the source != null test, landing in the second branch instead. Arrays
	// are neither classes nor interfaces here and match no branch, so any cast to or from an array
	// type yields false.
	boolean sourceIsPrimitive   = (source == null) ? true : source.isPrimitive() ;
	boolean targetIsPrimitive   = (target == null) ? true : target.isPrimitive() ;
	boolean sourceIsAnInterface = (source == null) ? false : source.isInterface() ;
	boolean targetIsAnInterface = (target == null) ? false : target.isInterface() ;
	boolean sourceIsAnArray     = (source == null) ? false : source.isArray() ;
	boolean targetIsAnArray     = (target == null) ? false : target.isArray() ;
	boolean sourceIsAClass      = !sourceIsPrimitive && !sourceIsAnInterface && !sourceIsAnArray ;
	boolean targetIsAClass      = !targetIsPrimitive && !targetIsAnInterface && !targetIsAnArray ;
	
	// Primitive conversions are allowed when both or neither side is boolean and the source is not
	// void: int to char and double to byte pass, int to boolean fails.
	if (sourceIsPrimitive && source != null && targetIsPrimitive && (source == boolean.class) == (target == boolean.class) && source != void.class) {
	    // Both are primitive, and either both or neither are boolean
	    castOk = true ;
	} else if (source == null && (targetIsAClass || targetIsAnInterface)) {
	    // Null can be cast to any class or interface type
	    castOk = true ;
	} else if (sourceIsAClass) {
	    // Two classes are castable when either is assignable from the other, covering upcasts and
	    // downcasts alike: Object to String passes, Integer to String fails.
	    if (targetIsAClass && (target.isAssignableFrom(source) || source.isAssignableFrom(target))) {
		// To make up for the fact that there is no Class.isSubclassOf(Class) 
		castOk = true ;
	    } else if (targetIsAnInterface) {
		// Casting a class to an interface only works if it implements that 
		// interface; however this can't be checked unless the source is final
		if ((source.getModifiers() & Modifier.FINAL) == 0) {
		    // The source class is not final.. any subclass might implement this interface. Return true.
		    castOk = true ;
		} else {
		    // The source class is final.. it must implement this interface directly
		    castOk = oneImplementsTheOther(source, target) ;
		}
	    }
	} else if (sourceIsAnInterface) {
	    if (targetIsAClass) {
		// Casting an interface to a class only works if it implements that
		// interface; however this can't be checked unless the target is final
	        if ((target.getModifiers() & Modifier.FINAL) == 0) {
		    // target is a non final class... source interface may be implemented 
		    // in some subclass. return true.
		    castOk = true ;
		} else {
		    // The target class is final.. it must implement this interface directly
		    castOk = oneImplementsTheOther(target, source) ;
		}
	    } else if (targetIsAnInterface) {
		// Casting an interface to an interface is allowed
		castOk = true ;
	    }	    
	} 
	
	return castOk ;
    }
    
    /**
     * Checks only the interfaces that one declares directly; interfaces inherited from
     * superclasses, or extended by the declared ones, are not seen. String to CharSequence passes
     * because String declares it.
     */
    private boolean oneImplementsTheOther(Class one, Class theOther) {
        boolean result = false;
        
        Class[] interfaces = one.getInterfaces();
        for (int i=0; i<interfaces.length && !result; i++) {
            if (interfaces[i].equals(theOther)) result = true;
        }
        
        return result;
    }
    
    /**
     * The base class of all expression nodes for the parse tree.
     */
    public abstract class Expr extends PrintableNode {
        /**
         * The source position, as used by QPT.highlightedQueryExpression(pos).
         */
        public int pos = UNKNOWN_POS;

        /**
         * True when the value cannot depend on the current element: literals, free variables and
         * static fields are invariant, this and super are not, and composite nodes are invariant
         * when all their operands are. collOpt uses it to pick the side of a comparison that can
         * be looked up in an index, and verifyQueryTree rejects invariant queries.
         */
        abstract boolean isInvariant();

        /**
         * null stands for the type of the null literal; boolean.class marks nodes that may act as
         * predicates and so receive collOpt and notOpt.
         */
        public abstract Class getResultType();

        /**
         * Collection Optimizer.
         * Return a QueryEvalNode equivalent to filtering the collection &ldquo;as if&rdquo;
         * the expression has been evaluated as a boolean expression of each object in the collection.
         */
        QueryEvalNode collOpt()  {
            // Only node kinds that can be predicates override this; any other node reaching it
            // throws FatalInternalException through badCollOptCall. Some overrides also call this
            // default on purpose to report a non-boolean node.
            badCollOptCall();
            return null;
        }

        void badCollOptCall() {
            throw new FatalInternalException("Query expression: " + QPT.quote(queryExpression) + " collOpt() invoked on a " +
                                    getClass().getName() + " node with result type:" + getResultType());
        }

        /**
         * Return an logically equivalent expression negated as indicated by the notOperand
         * parameter. This method is only defined for boolean valued expression nodes. i.e.
         * expression nodes that have <code>boolean</code> for result type.
         */
        Expr notOpt(boolean notOperand)  {
            // Same arrangement as collOpt: boolean node kinds override it and the rest throw. A
            // true notOperand asks for the negated expression, false for the expression itself
            // with inner negations pushed down.
            badNotOptCall();
            return null;
        }

        void badNotOptCall() {
            throw new FatalInternalException("Query expression: " + QPT.quote(queryExpression) + " notOpt() invoked on a " +
                                    getClass().getName() + " node with result type:" + getResultType());
        }

        /** Return the IndexDescriptor that applies to this expression, or null
           if there is none.
         */
        IndexDescriptor getIndex(boolean ordered) {
            // Non-path nodes have no index; MemberSelect, Cast and VariableRef give their own
            // answer, and callers treat null as "filter the collection instead".
            return null;
        }

        /**
         * Nodes other than member selects have no such class; MemberSelect returns the declaring
         * class of the member applied to the element, looking further down the chain when needed.
         */
        public Class getThisClass() {
            return null ;
        }

        /** Append the instructions that evaluate this expression.
         */
        abstract Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) ;

        public QPT qpt() {
            return QPT.this ;
        }

        /**
         * pos feeds the caret in error messages; nodes created later by notOpt and collOpt copy
         * their source node's pos so errors still point into the query.
         */
        Expr(int pos) {
            this.pos = pos ;
        }

        /** Return the constant folded expression.
         */
        public abstract Expr getFoldedExpr() ;

        /**
         * Gives a short identity without recursing, which is why composite toString methods name
         * their children this way instead of calling the children's toString.
         */
        String identityToString() {
            return getClass().getName() + "@" + Integer.toString(hashCode(),16);
        }

        public String toString() {
            return "isInvariant=" + isInvariant() + ", resultType=" + getResultType() + ", pos=" + pos;
        }

        /**
         * Append a branch with branchOp that leaves an int boolean on the stack:
         * branchTrue if the branch is taken, its complement otherwise.
         */
        Insn branchToBoolean(Insn insn, int branchOp, boolean branchTrue) {
            // The branch jumps to jumpTo; the fall-through pushes one constant and jumps to end,
            // and jumpTo pushes the other, so exactly one int is on the stack at end. Passing
            // branchTrue false inverts the outcome: Relational compiles LE on long with the same
            // branch it uses for GT and branchTrue false, so LE yields true exactly when the GT
            // branch is not taken.
            InsnTarget jumpTo = new InsnTarget();
            InsnTarget end = new InsnTarget();

            insn = insn.append(Insn.create(branchOp,jumpTo));  /* jump to */
            insn = insn.append(Insn.create(branchTrue ? 3 : 4));
            insn = insn.append(Insn.create(167,end));
            insn = insn.append(jumpTo);
            insn = insn.append(Insn.create(branchTrue ? 4 : 3));
            insn = insn.append(end);
            return insn;
        }

    }  // End of Expr class definition

    /** An inner Class for unary operations
     */
    abstract class UnaryExpr extends Expr {
        /**
         * For member selects, null means a static member with no receiver; FieldSelect and
         * MethodSelect set it to null once they find the member is static.
         */
        Expr op;

        UnaryExpr(int pos, Expr op) {
            super(pos);
            this.op = op;
        }

        public String toString() {
            return "op=" + (op==null ? "null" : op.identityToString()) + ", " + super.toString();
        }
    }  // End UnaryExpr class definition

    /** An inner Class for binary operations
     */
    abstract class BinaryExpr extends Expr {
        final byte genericOp;
        Expr op1;
        Expr op2;
        /**
         * The type in which the operation is computed, set by each subclass constructor; for
         * comparisons it differs from the boolean result type and decides how folding and code
         * generation treat the operands.
         */
        Class operationType;

        BinaryExpr(int pos, byte genericOp, Expr op1, Expr op2) {
            super(pos);
            this.genericOp = genericOp;
            this.op1 = op1;
            this.op2 = op2;
        }

        /**
         * Binary numeric promotion:
         * if either operand is of type double, the other is converted to double;
         * otherwise if either is float, the other is converted to float;
         * otherwise if either is long, the other is converted to long;
         * otherwise both operands are converted to int.
         *
         * @return  the operation type
         */
        Class doBinaryNumericPromotions() {
            // Wraps the narrower operand in a Cast node so the tree itself carries the conversion,
            // then returns the common type. For int + long, op1 becomes Cast(long, op1) and long
            // is returned; for byte + short both become Casts to int. Callers must already have
            // checked that the operands are numeric.
            Class t1 = op1.getResultType();
            Class t2 = op2.getResultType();

            if (t1==double.class) {
                return convert(double.class,op2);
            } else if (t2==double.class) {
                return convert(double.class,op1);
            } else if (t1==float.class) {
                return convert(float.class,op2);
            } else if (t2==float.class) {
                return convert(float.class,op1);
            } else if (t1==long.class) {
                return convert(long.class,op2);
            } else if (t2==long.class) {
                return convert(long.class,op1);
            } else {
                convert(int.class,op1);
                return convert(int.class,op2);
            }
        }

        /** Wrap the operand in a cast to target unless it already has that type.
         */
        Class convert(Class target, Expr op) {
            // An operand that already has the target type is left alone. The field to replace is
            // found by reference, so op must be this node's op1 or op2.
            if (op.getResultType() == target) {
                return target;
            }
            Expr newOp = new Cast(op.pos, target,op);
            if (op == op1) {
                op1 = newOp;
            } else {
                op2 = newOp;
            }
            return target;
        }

        boolean isInvariant() {
            return (op1.isInvariant() && op2.isInvariant());
        }

        abstract String operatorImage();

        public String toString() {
            return identityToString() + ": operator=" + operatorImage() +
                   ", op1=" + op1.identityToString() + ", op2=" + op2.identityToString() +
                   ", operationType=" + operationType + ", " + super.toString();
        }

        /**
         * Flat form with braces around each node, e.g. "{{int age} < {5}}" for a comparison of an
         * int field with the literal 5.
         */
        String toPrintString() {
            return "{" + op1.toPrintString() + " " +
                         operatorImage() + " " +
                         op2.toPrintString() + "}";
        }

        /**
         * Prints the flat form when the indented line has at most 80 characters; otherwise each
         * operand goes on its own lines one level deeper, with the operator on a line between
         * them.
         */
        void print(PrintWriter out, int indentLevel) {
            String text = indentedString(indentLevel,toPrintString());
            if (text.length() > 80) {
                out.println(indentedString(indentLevel,"{"));
                op1.print(out,indentLevel+1);
                out.println(indentedString(indentLevel,operatorImage()));
                op2.print(out,indentLevel+1);
                out.println(indentedString(indentLevel,"}"));
            } else {
                out.println(text);
            }
        }

        /**
         * Returns true when two operand types cannot meet: void with anything, boolean with any
         * other type, null with a primitive, a primitive with a reference, and two unrelated
         * reference types. Identical types never mismatch, two non-boolean primitives never do
         * (int with double passes), and related references pass (Object with String). There is no
         * unboxing, so int with Integer mismatches.
         */
        boolean typesMismatched(Class t1, Class t2) {
	    if (t1 == void.class || t2 == void.class) return true ;
            if (t1==t2) return false;
            if (t1==boolean.class || t2==boolean.class) {
                return true;
            } else if (t1==null) {
                return t2.isPrimitive();
            } else if (t2==null) {
                return t1.isPrimitive();
            } else if (t1.isPrimitive()) {
                return (! t2.isPrimitive());
            } else if (t2.isPrimitive()) {
                return true;
            } else if (!t1.isAssignableFrom(t2) && !t2.isAssignableFrom(t1)) {
                return true;
            }
            
            return false;
        }
    }  // End of BinaryExpr inner class definition

    /** An inner Class for Expressions with the same operator, but multiple operands */
    abstract class NaryExpr extends Expr {
        /* Precondition: ops.length() > 0. */
        Expr ops[];

        /**
         * Copies the Vector into an array in order. The operand list must not be empty, since
         * toString and toPrintString read ops[0] unconditionally.
         */
        NaryExpr(int pos, Vector operands) {
            super(pos);
            ops = new Expr[operands.size()];
            for (int i=0; i<ops.length; i++) {
                ops[i] = (Expr)operands.elementAt(i);
            }
        }

        boolean isInvariant() {
            for (int i=0; i<ops.length; i++) {
                if (!ops[i].isInvariant()) return false;
            }
            return true;
        }

        abstract String operatorImage();

        public String toString() {
            StringBuffer result = new StringBuffer(identityToString()
                            + ": operator=" + operatorImage() + ", ops={" + ops[0].identityToString());
            for (int i=1; i<ops.length; i++) {
                result.append(", " + ops[i].identityToString());
            }
            return result + "}, " + super.toString();
        }

        String toPrintString() {
            String result = "{" + ops[0].toPrintString();
            for (int i=1; i<ops.length; i++) {
              result += " " + operatorImage() + " " + ops[i].toPrintString();
            }
            result += "}";
            return result;
        }

        void print(PrintWriter out, int indentLevel) {
            String text = indentedString(indentLevel,toPrintString());
            if (text.length() > 80) {
                out.println(indentedString(indentLevel,"{"));
                ops[0].print(out,indentLevel+1);
                for (int i=1; i<ops.length; i++) {
                    out.println(indentedString(indentLevel,operatorImage()));
                    ops[i].print(out,indentLevel+1);
                }
                out.println(indentedString(indentLevel,"}"));
            } else {
                out.println(text);
            }
        }
    }  // End NaryExpr class definition

    /** An inner Class representing a literal value.
      * Represented by a sub-class of Object having the appropriate
      * type for non-primitive Classes, or primitive contents in an
      * appropriate wrapper class otherwise.
     */
    public class Literal extends Expr {
        /** Either null, boolean, byte, char, int, short, long, float,
            double, a String, or a Class.
        */
        Object value;

        public Literal(int pos, Object value) {
            super(pos);
            this.value = value;
        }

        /**
         * Only a Boolean value qualifies; any other value throws FatalInternalException.
         */
        boolean booleanValue() {
            if (value instanceof Boolean) {
                return ((Boolean)value).booleanValue();
            } else {
                throw new FatalInternalException("Bad type: " + getResultType());
            }
        }

        /**
         * Converts any numeric value to int with Java's cast rules: Character 'a' gives 97, Double
         * 3.9 gives 3, Long 4294967297 gives 1. Boolean, String and null values throw.
         */
        int intValue() {
               if (value instanceof Byte) {
                return ((Byte)value).byteValue();
            } else if (value instanceof Character) {
                return ((Character)value).charValue();
            } else if (value instanceof Short) {
                return ((Short)value).shortValue();
            } else if (value instanceof Integer) {
                return ((Integer)value).intValue();
            } else if (value instanceof Long) {
                return (int)((Long)value).longValue();
            } else if (value instanceof Float) {
                return (int)((Float)value).floatValue();
            } else if (value instanceof Double) {
                return (int)((Double)value).doubleValue();
            } else {
                throw new FatalInternalException("Bad type: " + getResultType());
            }
        }

        /**
         * Long, Float and Double convert directly; every other value goes through intValue, so a
         * Character still yields its code and a Boolean throws. Float 2.5 gives 2.
         */
        long longValue() {
            if (value instanceof Long) {
                return ((Long)value).longValue();
            } else if (value instanceof Float) {
                return ((Float)value).longValue();
            } else if (value instanceof Double) {
                return ((Double)value).longValue();
            } else {
                return intValue();
            }
        }

        /**
         * Same dispatch as longValue, producing float: Long 3 gives 3.0f, Double values are
         * narrowed, and Integer 7 goes through intValue to 7.0f.
         */
        float floatValue() {
            if (value instanceof Long) {
                return (float)((Long)value).longValue();
            } else if (value instanceof Float) {
                return ((Float)value).floatValue();
            } else if (value instanceof Double) {
                return (float)((Double)value).doubleValue();
            } else {
                return intValue();
            }
        }

        /**
         * Same dispatch again, producing double: Integer 7 gives 7.0, and Float 0.1f gives the
         * double nearest that float rather than 0.1.
         */
        double doubleValue() {
            if (value instanceof Long) {
                return (double)((Long)value).longValue();
            } else if (value instanceof Float) {
                return (double)((Float)value).floatValue();
            } else if (value instanceof Double) {
                return ((Double)value).doubleValue();
            } else {
                return intValue();
            }
        }

        /** Return null if the literal is the null string literal, otherwise return
         *  the non-null String value of the literal.
         */
        String stringValue() {
            // null stands for the null literal, which is accepted so that comparisons against null
            // strings can be folded; any non-String value throws.
            if (value instanceof String) {
                return (String)value;
            } else if (value == null) {
                return null;
            } else {
                throw new FatalInternalException("Bad type: " + getResultType());
            }
        }

        /**
         * Convert the literal to a string in the form that it is found in a Java program,
         * for use in an index path string.
         */
        String indexStringValue() {
            // Renders the literal as it would be written in source so it can be spliced into an
            // index path: 'c' with single quotes, "abc" with double quotes, numbers and booleans
            // through toString, so a Long 5 renders as 5 with no suffix. Other reference values
            // throw. findIndex compares whole path strings, so this spelling must match how index
            // paths are configured.
            if (value == null) {
                return "null";
            }
            if (!(value instanceof String) && !getResultType().isPrimitive()) {
                throw new FatalInternalException("Bad type: " + getResultType());
            }

            if (value instanceof Character) {
                return "\'" + value.toString() + "\'";  // enclose in single quotes
            } else if (value instanceof String) {
                return "\"" + value.toString() + "\""; // enclose in double quotes
            } else {
                return value.toString();
            }
        }

        final boolean isInvariant() {
            return true;
        }

        // return null if the literal is the null literal, otherwise
        // the primitive type, String.class, or the Class value itself
        public Class getResultType() {
            // The null literal has no type and returns null; a Class value is itself returned as
            // the type rather than Class.class; wrappers map to their primitive types, so Integer
            // 5 is int.
            if (value == null) {
                return null;
            } else if (value instanceof String) {
                return String.class;
            } else if (value instanceof Class) {
                return (Class)value;
            } else if (value instanceof Boolean) {
                return boolean.class;
            } else if (value instanceof Byte) {
                return byte.class;
            } else if (value instanceof Character) {
                return char.class;
            } else if (value instanceof Short) {
                return short.class;
            } else if (value instanceof Integer) {
                return int.class;
            } else if (value instanceof Long) {
                return long.class;
            } else if (value instanceof Float) {
                return float.class;
            } else if (value instanceof Double) {
                return double.class;
            } else {
                throw new FatalInternalException("Bad type: " + value);
            }
        }

        public Expr getFoldedExpr() {
            return this;
        }

        /**
         * true selects the whole collection and false filters it with the constant false; a
         * non-boolean literal is reported through the inherited collOpt, which throws before
         * booleanValue is reached.
         */
        public QueryEvalNode collOpt() {
            if (!(value instanceof Boolean)) super.collOpt();

            if (booleanValue()) {
                return new CollectionEvalNode();
            } else return new FilterEvalNode(new CollectionEvalNode(), new Literal(pos,new Boolean(false)));
        }

        /**
         * A true notOperand returns a fresh literal with the opposite value and leaves this one
         * unchanged; false returns this.
         */
        Expr notOpt(boolean notOperand) {
            if (!(value instanceof Boolean)) badNotOptCall();

            return (notOperand) ? new Literal(pos,new Boolean(!booleanValue())) : this;
        }

        /**
         * Pushes the value: null as a single instruction, Strings and Classes through constant
         * pool entries, float, double and long through the InsnUtils helpers, and the remaining
         * primitives as int constants, with booleans encoded as 1 and 0 and chars by their code.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            if (value == null) {
                return insn.append(Insn.create(1));
            } else {
                ConstantPool pool = classFile.pool();
                if (value instanceof String) {
                    return insn.append(Insn.create(18,pool.addString((String)value)));
                } else if (value instanceof Class) {
                    return insn.append(Insn.create(18,pool.addClass(Utilities.getClassVMName((Class)value))));
                } else {
                    Class resultType = getResultType();
                    if (resultType==float.class) {
                        return insn.append(InsnUtils.floatConstant(((Float)value).floatValue(),pool));
                    } else if (resultType==double.class) {
                        return insn.append(InsnUtils.doubleConstant(((Double)value).doubleValue(), pool));
                    } else if (resultType==long.class) {
                        return insn.append(InsnUtils.longConstant(((Long)value).longValue(), pool));
                    } else {
                        int intValue = 0;
                        if (resultType==boolean.class) {
                            intValue = (((Boolean)value).booleanValue()) ? 1 : 0;
                        } else if (resultType==byte.class) {
                            intValue = ((Byte)value).byteValue();
                        } else if (resultType==char.class) {
                            intValue = ((Character)value).charValue();
                        } else if (resultType==short.class) {
                            intValue = ((Short)value).shortValue();
                        } else if (resultType==int.class) {
                            intValue = ((Integer)value).intValue();
                        } else {
                            error("Can't have a literal value of type " + resultType);
                        }
                        return insn.append(InsnUtils.integerConstant(intValue, pool));
                    }
                }
            }
        }

        /**
         * Return the literal with a leading expression indicating the type
         * if the type is primitive.
         */
        String decoratedValueString() {
            // Adds a type marker so debug output tells equal-looking values apart: Short 3 prints
            // "short 3", Long 3 "3L", Float 3.0 "3.0F", Integer 3 plain "3", and a Character in
            // single quotes.
            if (value == null) {
                return "null";
            } else if (value instanceof String) {
                return QPT.quote(value.toString());
            } else if (value instanceof Class) {
                return "Class " + ((Class)value).getName();
            } else if (value instanceof Boolean) {
                return "boolean " + value.toString();
            } else if (value instanceof Byte) {
                return "byte " + value.toString();
            } else if (value instanceof Character) {
                return "'" + value.toString() + "'";
            } else if (value instanceof Short) {
                return "short " + value.toString();
            } else if (value instanceof Integer) {
                return value.toString();
            } else if (value instanceof Long) {
                return value.toString() + "L";
            } else if (value instanceof Float) {
                return value.toString() + "F";
            } else if (value instanceof Double) {
                return value.toString() + "D";
            } else {
                throw new FatalInternalException("Bad type: " + value);
            }
        }

        public String toString() {
            return identityToString() + ": value=" + decoratedValueString() + ", " + super.toString();
        }

        String toPrintString() {
            return "{" + decoratedValueString() + "}";
        }

        void print(PrintWriter out, int indentLevel) {
            out.println(indentedString(indentLevel,"") + toPrintString());
        }
    }  // End of Literal subclass definition

    /**
     * This represents the <code>this</code> reference as a variable.
     */
    public class ThisRef extends VariableRef {
        public ThisRef(int pos) {
            super(pos);
        }

        public Expr getFoldedExpr() {
            return this;
        }

        final boolean isInvariant() {
            return false;
        }

        public Class getResultType() {
            // The element type is this node's type, so member lookups on this search elementType.
            return elementType;
        }

        /**
         * Loads the current element. The instruction differs from the one FreeVariableRef uses to
         * load the generated class's own this from local 0, so the element is reached separately
         * from that object. SuperRef emits the same instruction as here; MethodSelect tells super
         * apart when it chooses its invoke instruction.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            return insn.append(Insn.create(43));
        }

        public String toString() {
            return identityToString() + ": " + super.toString();
        }

        public String toPrintString() {
            return "{this}";
        }

        void print(PrintWriter out, int indentLevel) {
            out.println(indentedString(indentLevel, toPrintString()));
        }

	/**
	 * "this" is the root of every index path; MemberSelect.setIndexString strips the leading
	 * "this." when a path is stored, so "this.age" is kept as "age".
	 */
	public String getIndexString() {
	    return "this";
	}
    }  // End of ThisRef class definition

    public class SuperRef extends VariableRef {
        public SuperRef(int pos) {
            super(pos);
        }

        public Expr getFoldedExpr() {
            return this;
        }

        final boolean isInvariant() {
            return false;
        }

        public Class getResultType() {
            // Member lookups on super search the superclass of elementType; Class.getSuperclass
            // gives null when elementType is Object or an interface.
            return elementType.getSuperclass();
        }

        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            return insn.append(Insn.create(43));
        }

        public String toString() {
            return identityToString() + ": " + super.toString();
        }

        String toPrintString() {
            return "{super}";
        }

        void print(PrintWriter out, int indentLevel) {
            out.println(indentedString(indentLevel, toPrintString()));
        }

	/**
	 * Same root string as ThisRef, so super.age and age share the index path "age".
	 */
	public String getIndexString() {
	    return "this";
	}
    }  // End of SuperRef class definition

    /**
     * Represents <code>ClassName.this</code> in a query expression.
     * Folding and code generation are not supported.
     */
    public class DeclaringThisRef extends VariableRef {
        Class declaringClass;

        public DeclaringThisRef(int pos, Class declaringClass) {
            super(pos);
            this.declaringClass = declaringClass;
        }

        public Expr getFoldedExpr() {
            // Throws through TBD, so folding fails whenever it reaches this node.
            TBD("DeclaringThisRef.getFoldedExpr");
            return null;
        }

        final boolean isInvariant() {
            return false;
        }

        public Class getResultType() {
            return declaringClass;
        }

        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            TBD("DeclaringThisRef.getInstructions not supported");
            return null;
        }

        public String toString() {
            return identityToString() + ": declaringClass=" + declaringClass + ", " + super.toString();
        }

        public String toPrintString() {
            return "{" + declaringClass.getName() + ".this}";
        }

        void print(PrintWriter out, int indentLevel) {
            out.println(indentedString(indentLevel, toPrintString()));
        }

	public String getIndexString() {
	    // No index path can start here, so member selects built on this node get no index string.
	    return null ;
	}
    }  // End of DeclaringThisRef class definition

    /**
     * An abstract class to extract some of the similarity of ThisRef and SuperRef
     */
    abstract class VariableRef extends Expr implements Lvalue {
        VariableRef(int pos) {
            super(pos);
        }

        /**
         * Index strings are stored only on member selects; calling this on a variable reference is
         * an internal error.
         */
        public void setIndexString(String indexString) {
            throw new FatalInternalException("setIndexString(): invoked on a VariableRef");
        }

        public IndexDescriptor getIndex(boolean ordered) {
            return null ;
        }
    }  // End of VariableRef class definition

    /**
     * A reference to a free variable of the query.
     */
    public class FreeVariableRef extends VariableRef {
        final String name;
        final Class type;

        /**
         * This constructor leaves the position unknown, so errors about the reference get no
         * caret.
         */
        public FreeVariableRef(String name, Class type) {
            super(UNKNOWN_POS);
            this.name = name;
            this.type = type;
        }

        public FreeVariableRef(int pos, String name, Class type) {
            super(pos);
            this.name = name;
            this.type = type;
        }

        public Expr getFoldedExpr() {
            return this;
        }

        final boolean isInvariant() {
            // A free variable keeps one value for a whole evaluation, so it counts as invariant:
            // in "age > minAge" the free variable is the constant side and age the side looked up
            // in an index.
            return true;
        }

        public Class getResultType() {
            return type;
        }

        public QueryEvalNode collOpt() {
            // The type is looked up again in freeVariables rather than taken from the type field;
            // only a variable declared boolean may stand alone as a condition, as in a query
            // consisting of just "flag", which becomes a filter over the whole collection.
            Class vtype = (Class)freeVariables.get(name);
            if (vtype != boolean.class) badCollOptCall();
            return new FilterEvalNode(new CollectionEvalNode(), this);
        }

        Expr notOpt(boolean notOperand) {
            // A free variable cannot absorb a negation, so negating wraps it in a logical
            // complement Unary.
            return (notOperand) ? new Unary(pos, LOGICAL_COMPLEMENT, this) : this;
        }

        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            // Free variables are read as fields of the class being generated, named like the
            // variable and typed by its declared type, so the generated object carries the
            // variable values.
            insn = insn.append(Insn.create(42));       // load this from local 0
            insn = insn.append(Insn.create(180, 
		classFile.pool().addFieldRef(classFile.className().asString(), name, Utilities.getClassSignature(type))));
            return insn;
        }

        public String toString() {
            return identityToString() + ": type=" + type + ", name=" + name + ", " + super.toString();
        }

        String toPrintString() {
            return "{Free Variable: " + type.getName() + " " + name + "}";
        }

        void print(PrintWriter out, int indentLevel) {
            out.println(indentedString(indentLevel, toPrintString()));
        }

	public String getIndexString() {
	    // A path starting at a free variable is not a path from the element, so no index string is
	    // built on it.
	    return null ;
	}
    }  // End of FreeVariableRef class definition

    /** A dotted name such as "a.b.c" or "ClassName.field", only used during
        parsing. It is resolved to a field select, a method select or a type.
     */
    public class Name extends Expr {
        /** The resolved root, or null if it has not been resolved yet.
         */
        Lvalue root;
        /**
         * Dotted components not yet turned into nodes. The resolve methods remove entries from the
         * front or back as they consume them, so after one resolution the vector no longer holds
         * the original name.
         */
        Vector members = new Vector(5);

        public Name(Lvalue root, String member) {
            // A Name continuing an already resolved expression takes that expression's position; a
            // null member leaves the list empty.
            super((root != null) ? ((Expr)root).pos : UNKNOWN_POS);
            this.root = root;
	    if (member != null) members.addElement(member);
        }

        public Name(int pos, String member) {
            super(pos);
            members.addElement(member);
        }

        /* Select an additional member on the same name */
        public Name select(String member) {
            // Returns this so calls chain: "a", then select("b"), then select("c") gives members
            // [a, b, c].
            members.addElement(member);
            return this;
        }

        /** This method should <em>not</em> be called. It is defined so that the
         *  parser can rely on Expr.getFoldedExpr() being defined for all Expr objects.
         */
        public Expr getFoldedExpr() {
            // A Name is only a parsing stage and must be replaced by a resolved node before the
            // tree is folded.
            throw new FatalInternalException("Name.getFoldedExpr() was called");
        }

        /** Return the Class named by the leading members, removing those members,
         *  or null if there is no such Class. If throwError is true, an error is
         *  raised when no class is found or no field follows it.
         */
        private Class extractMemberPrefixClass(boolean throwError) {
	    // Tries ever longer dotted prefixes while leaving the last member for a field or method:
	    // for [java, lang, Integer, MAX_VALUE] it tries "java", "java.lang" and
	    // "java.lang.Integer", stops there, and removes the first three members, leaving
	    // [MAX_VALUE]. Each try goes through classForNameDefaultingPackage, so a one-part prefix
	    // is also looked up in the element's package and java.lang. With a single member no prefix
	    // is tried.
	    String cname = null ;
            Class currClass = null ;
	    int i=0 ;
            for (i=0; i<(members.size()-1); i++) {
       	        cname = (cname==null) ? (String)members.elementAt(i) : cname + "." + (String)members.elementAt(i) ;

                currClass = classForNameDefaultingPackage(cname);
		if (currClass != null) break ;
            }

	    if (throwError) {
		if (currClass == null) {
		    // With one member the loop never ran and cname is still null, so the message quotes
		    // that member instead.
		    error("the identifier " + quote(cname==null ? members.elementAt(0) : cname) + 
			  " could not be resolved to a public field, package or class name.");
		}

		if (members.size() == (i+1)) {
		    error("Expected a field identifier, not the class identifier: " + cname);
		}
	    }
            
            // Remove consumed members
            if (currClass != null) while (i>=0) members.removeElementAt(i--) ;

            return currClass ;
        }

        /** If root is null, resolve it first; then resolve the remaining members
         *  as a FieldSelect chain.
         */
        public Expr resolveToField() {
            // If the root is null...
            if (root == null) {
                // Attempt to resolve the the first member name as a free variable
                String id1 = (String)members.firstElement() ;
                // Resolution order for the first member: a declared free variable wins, then a
                // public field of elementType (Class.getField, which includes inherited and static
                // public fields), then a class named by a dotted prefix.
                Class fvType = (Class)freeVariables.get(id1);
                if (fvType == null) {
                    // isn't a free variable..
                    try {
                        // attempt to resolve the name as a field of this
                        elementType.getField(id1) ;
                        // The member stays in the list here, so the loop below turns it into the
                        // first FieldSelect on this: "salary" becomes FieldSelect(ThisRef,
                        // salary).
                        root = new ThisRef(pos) ;
                    } catch (NoSuchFieldException e) {
                        // Attempt to resolve root by assuming the field is one of the initial subNames.
                        Class c = extractMemberPrefixClass(true) ;
                        // The member after the class prefix must be a static field of that class:
                        // "Integer.MAX_VALUE" becomes FieldSelect(Integer, MAX_VALUE) with no
                        // receiver, and the member is then consumed.
                        root = new FieldSelect(pos,c,(String)members.firstElement()) ;
                        members.removeElementAt(0) ;
                    }
                } else {
                    // is a free variable..
                    root = new FreeVariableRef(pos, id1, fvType) ;
                    // The free variable itself consumes the first member; the remaining ones
                    // select fields on its value.
                    members.removeElementAt(0) ;
                }
            }

            // Apply the members into a FieldSelect chain
            Lvalue currExpr = root ;
            // Each remaining member selects a field of the previous node's result type, so
            // "address.city" builds FieldSelect(FieldSelect(this, address), city).
            for (int i=0; i<members.size(); i++) {
                currExpr = new FieldSelect(pos,currExpr,(String)members.elementAt(i)) ;
            }

            // Build the index string if the root has one
            String indexString = root.getIndexString() ;
            if (indexString != null) {
                for (int i=0; i<members.size(); i++) {
                    indexString = indexString + "." + (String)members.elementAt(i) ;
                }
                currExpr.setIndexString(indexString) ;
            }
            
            return (Expr)currExpr;	    
        }

        /** If root is null, resolve it first; then resolve the last member
         *  as a MethodSelect on the remaining FieldSelect chain.
         */
        public MethodSelect resolveToMethod(Vector args) {
	    // The last member is the method name and the rest decide the receiver. "size" alone calls
	    // a method on the element; "Math.abs" finds a class and calls a static method;
	    // "address.city.length" finds no class prefix, so "address.city" is resolved as fields and
	    // length is called on the result.
	    if (args == null) args = new Vector() ;
            String methodName = (String)members.lastElement() ;
            // If the root is null and there is one member...

            if (root==null) {
                if (members.size()==1) {
                    // There is only one member -- attempt method in ThisRef.
		    root = new ThisRef(pos) ;
                } else {
                    // There are multiple members. Attempt to resolve root by
		    // assuming the method is one of the initial subNames.
		    Class c = extractMemberPrefixClass(false) ;
		    // When no class is found the members remain and root stays null, so resolveToField
		    // below applies the usual free-variable and field lookup to them.
		    if (c != null) {
		        if (members.size() == 1) {
			    // Only the method name is left after the class, so the call is static and gets no
			    // index string.
			    return new MethodSelect(pos,c,methodName,args) ;
		        } else {
			    // A class followed by more than the method name starts with a static field, as in
			    // "java.io.File.separator.length", where separator becomes the root and length is
			    // called on it.
			    root = new FieldSelect(pos, c, (String)members.elementAt(0));
		            members.removeElementAt(0) ;
		        }
		    } // end if found class successfully
	        }
            }

            // Apply the members into a FieldSelect chain -- all but the last member,
            // which is the method name.
	    members.removeElementAt(members.size()-1) ;
	    // resolveToField consumes the remaining members and returns the full receiver chain, which
	    // replaces root; when no member remains, the root set above is the receiver.
	    if (members.size() != 0) root = (Lvalue)resolveToField() ;
            
            MethodSelect ms = new MethodSelect(pos, root, methodName, args) ;
	    
	    // Transform the indexString if one exists
	    String indexArgs = getIndexArgsString(args);
	    // The call joins the receiver's path only when every argument is a literal and the
	    // receiver has a path. "size" on the element gives "this.size()", stored as "size()";
	    // "name.startsWith" with argument "A" extends the receiver path "name" to
	    // name.startsWith("A").
	    String indexRoot = root.getIndexString(); 
	    if (indexArgs != null && indexRoot != null) {
		String indexString = indexRoot + "." + methodName;
		if (indexString != null) ms.setIndexString(indexString + indexArgs); 
	    }

            return ms ;
        }

	/** Return the argument portion of a method in an index path in the following format --
	 *  ("String", 5)
	 *  or null if an argument is not a literal.
         */
	private String getIndexArgsString(Vector args) {
	    // Builds ",x,y" and then drops the leading comma: arguments "A" and 5 give ("A",5) with no
	    // space, and no arguments give (). findIndex accepts only this exact spelling. A
	    // non-literal argument returns null, which keeps the call out of any index path.
	    String indexArgsString = "";
	    if (args.isEmpty()) return "()";
	    for (int i=0; i<args.size(); i++) {
		Expr lit = (Expr)args.elementAt(i) ;

		// Verify that the argument is a literal that legal
		// in an index expression.
		if (!(lit instanceof Literal)) return null;

		indexArgsString += "," + ((Literal)lit).indexStringValue();
	    }
	    return "("+  indexArgsString.substring(1,indexArgsString.length()) + ")";
	}

        /** Resolve the Name to a class or primitive type. */
        public Class resolveToType() {
            // Construct the string representation of the class name
            String className = (String)members.elementAt(0);
            for (int i=1;i<members.size(); i++)
                className += "."+ (String)members.elementAt(i);

            // Attempt to resolve the class
            Class result = classForNameDefaultingPackage(className);
    	    if (result == null) {
        		error(pos, "Class not found: " + className);
            }
            return result;
        }

        /** This method should <em>never</em> be called.
         */
        boolean isInvariant() {
            // Name exists only during parsing; these throwing members make any Name left in the
            // finished tree fail loudly instead of being evaluated.
            throw new FatalInternalException("Name.isInvariant() was called") ;
        }

        /** This method should <em>never</em> be called.
         */
        public Class getResultType() {
            throw new FatalInternalException("Name.getResultType() was called") ;
        }

        /* This method should <em>never</em> be called.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            throw new FatalInternalException("Name.getInstructions() was called") ;
        }

        public String toString() {
            return identityToString() + ": members=" + members + ", " + super.toString();
        }

        /* This method should <em>never</em> be called.
         */
        String toPrintString() {
            throw new FatalInternalException("Name.toPrintString() was called") ;
        }

        /* This method should <em>never</em> be called.
         */
        void print(PrintWriter out, int indentLevel) {
            throw new FatalInternalException("Name.print() was called") ;
        }

    }  // End of Name class definition

    /* A conditional AND/OR operation.
     * @see '15.23 Conditional-And Operator &amp;&amp;'
     * @see '15.24 Conditional-Or Operator ||'
     */
    public class ConditionalAndOr extends NaryExpr {
        /**
         * AND or OR; the constructor rejects anything else.
         */
        int logicalOp;  /* AND or OR */

        /**
         * Collects the position of every non-boolean operand and reports them together, with a
         * caret under each, so "a && 5 && b" marks only the 5.
         */
        public ConditionalAndOr(int pos, int logicalOp, Vector ops) {
            super(pos, ops);

            this.logicalOp = logicalOp;
            Vector posVector = new Vector();

            if ((logicalOp != AND) && (logicalOp != OR)) {
                throw new FatalInternalException("Bad ConditionalAndOr operator: " + logicalOp);
            }

            /* Check that each operand has boolean result type
             */
            for (int i=0; i<this.ops.length; i++) {
                Expr op = this.ops[i];
                if (op.getResultType() != boolean.class) {
                    posVector.addElement(new Integer(op.pos));
                }
            }

            if (posVector.size() != 0) {
                int posList[] = new int[posVector.size()];
                for (int i=0; i<posVector.size(); i++) {
                    posList[i] = ((Integer)posVector.elementAt(i)).intValue();
                }
                error(posList,"Operator cannot be applied to non-boolean value");
            }
        }

        /** Return a new array that is the elements of 'oldOps', excluding
         *  any null elements. The new array's length is calculated using
         *  removeCount.
         */
        Expr[] removeNullElements(Expr oldOps[], int removeCount) {
            // removeCount must equal the number of null entries: [a, null, b] with 1 gives [a, b],
            // keeping the order.
            int j = 0;
            Expr[] newOps = new Expr[oldOps.length - removeCount];
            for (int i=0; i<oldOps.length; i++) {
                if (oldOps[i] != null)
                    newOps[j++] = oldOps[i];
            }
            return newOps;
        }

        /**
         * Folds operands left to right and drops neutral literals: in "x && true && y" the true is
         * removed, leaving x && y. A deciding literal (false under &&, true under ||) replaces the
         * whole node and stops the loop, so later operands are not folded. If every operand was
         * neutral the result is the neutral value: "true && true" gives true. One remaining
         * operand stays wrapped in this node.
         */
        public Expr getFoldedExpr() {
            int removeCount = 0;
            int firstOpPos = ops[0].pos;
            Expr result = this;
            for (int i=0; (i<ops.length) && (result == this); i++) {
                ops[i] = ops[i].getFoldedExpr();
                if (ops[i] instanceof Literal) {
                    Literal literal = (Literal)ops[i];
                    boolean value = literal.booleanValue();

                    if ((logicalOp == AND && !value) ||
                        (logicalOp == OR && value)) {
                        result = new Literal(firstOpPos,new Boolean(logicalOp == OR));
                    } else {
                        ops[i] = null;
                        removeCount++;
                    }
                }
            }

            if (removeCount == ops.length) {
                result = new Literal(firstOpPos,new Boolean(logicalOp == AND));
            } else if (removeCount > 0) {
                ops = removeNullElements(ops, removeCount);
            }
            return result;
        }

        QueryEvalNode collOpt() {
            return (logicalOp == OR) ? collOrOpt() : collAndOpt();
        }

        /**
         * Apply DeMorgan's laws to a conditional and or conditional or expression when it is
         * being negated.
         * The boolean operands are negated with notOperand,
         * and the logicalOp is negated, and a new ConditionalAndOr is formed.
         */
        Expr notOpt(boolean notOperand) {
            // De Morgan: !(a && b) becomes !a || !b, each operand negated through its own notOpt,
            // so !(x < 1 && y == 2) becomes x >= 1 || y != 2. The operands are replaced in place
            // first, so after a negating call only the returned node is meaningful. With false,
            // operands are still normalized recursively and this node is returned.
            for (int i=0; i<ops.length; i++) ops[i] = ops[i].notOpt(notOperand);

            if (notOperand) {
                Vector newOps = new Vector();
                for (int i=0; i<ops.length; i++) newOps.addElement(ops[i]);
                // The new node goes through the constructor, which checks again that every operand
                // is boolean.
                return new ConditionalAndOr(pos, (logicalOp==OR ? AND : OR), newOps);
            }
            return this ;
        }

        /**
         * Add the index filter node, or merge it into the filter already present
         * for the same index path.
         */
        private void groupIndexFilter(Hashtable indexFilters, IndexFilterEvalNode node) {
            // Operands filtering on the same index path collapse into one IndexFilterEvalNode: the
            // first one seen is kept and later ones are merged into it, with addAll under || and
            // retainAll under &&, so "age > 10 && age < 20" yields a single node for the path
            // "age".
            String indexString = node.getIndexPath();
            IndexFilterEvalNode n = (IndexFilterEvalNode)(indexFilters.get(indexString));
            if (n == null) {
                indexFilters.put(indexString, node);
            } else {
                if (logicalOp == OR) {
                    n.addAll(node) ;
                } else {
                    n.retainAll(node);
                }
            }
        }

        /** If node has a collection child, then the predicate for node is added to
         *  the Vector of predicates.
         *  @param node the FilterEvalNode
         *  @return true if node.predicate was added to predicates
         *
         */
        private boolean tryGroupPredicate(Vector predicates, FilterEvalNode node) {
            // A filter applied directly to the whole collection contributes only its predicate, so
            // all such predicates can later be evaluated in one filter pass; filters over anything
            // else stay as separate collections.
            QueryEvalNode child = node.getChild();
            if (child instanceof CollectionEvalNode) {
                predicates.addElement(node.getPredicate());
                return true;
            }
            return false;
        }  

        /**
         * Return a Vector of the groups of operands collated accordingly:
         * <ul>
         * <li>If its an IndexFilterEvalNode, it is collated with
         *     all other IndexFilterEvalNode objects with the same IndexPath.
         * <li>If its a FilterEvalNode with a Collection node for the child, its
         *     predicate is collated on the predicates list.
         * <li>Otherwise, they retain their original order.
         * </ul> 
         */
        private Vector groupOperands(Vector predicates) {
            // Calling collOpt on each operand here is where index lookups, and the updates of
            // requiredIndexes and desirableIndexes, happen. The returned vector lists merged index
            // filters first, in Hashtable enumeration order, then the other nodes in operand
            // order; the grouped predicates are appended to the caller's vector in operand order.
            Hashtable indexFilters   = new Hashtable(5);  /* IndexFilterEvalNode objects by index path */
            Vector    miscColl       = new Vector(5);         /* other collections              */

            // Evaluate the operands and group them to optimize for commonly accessed IndexFilterNodes
            for (int i=0; i<ops.length; i++) {
                QueryEvalNode qnode = ops[i].collOpt();
                if (qnode instanceof IndexFilterEvalNode) {
                    groupIndexFilter(indexFilters, (IndexFilterEvalNode)qnode);
                } else if (qnode instanceof FilterEvalNode) {
                    if (!tryGroupPredicate(predicates, (FilterEvalNode)qnode)) {
                        miscColl.addElement(qnode);                        
                    }
                } else {
                    miscColl.addElement(qnode);
                }
            }

            // Combine the indexFilters and miscColl collections
            Vector opnds = new Vector(5);
            for (Enumeration e = indexFilters.elements() ; e.hasMoreElements() ;) {
                // Accumulate the hash table to an vector
                opnds.addElement(e.nextElement());
            }
            for (int i=0; i<miscColl.size(); i++) {
                opnds.addElement(miscColl.elementAt(i));
            }
            
            return opnds ;
        }

        /**
         * Optimize a conjunction: intersect the grouped operand collections, and
         * apply the grouped predicates as a filter on the result.
         */
        QueryEvalNode collAndOpt() {
            // Intersects the collections and filters what is left. For "age == 5 && f(x) && g(y)"
            // with an index on "age", intersectionOps is [index filter on age] and predicates is
            // [f(x), g(y)]. With no collections at all the whole collection is filtered.
            Vector predicates = new Vector(5);
            Vector intersectionOps = groupOperands(predicates);

            QueryEvalNode result;
            if (intersectionOps.isEmpty()) {
                result = new CollectionEvalNode();
            } else if (intersectionOps.size()==1) {
                result = (QueryEvalNode)intersectionOps.elementAt(0);
            } else {
                result = new IntersectionEvalNode(intersectionOps);
            }

            if (predicates.isEmpty()) {
                return result;
            } else {
                Expr predicateExpr = null;
                if (predicates.size()==1) {
                    predicateExpr = (Expr)predicates.elementAt(0);
                } else {
                    Expr predOpnds[] = new Expr[predicates.size()];
                    for (int i=0; i<predicates.size(); i++) {
                        predOpnds[i] = (Expr)predicates.elementAt(i);
                    }
                    // With more than one predicate this node is reused as their conjunction by
                    // replacing its operands, so after collOpt it no longer holds its original
                    // operands.
                    ops = predOpnds;
                    predicateExpr = this;
                }
                // A single index filter absorbs the predicate through retainAll instead of being
                // wrapped in another FilterEvalNode, as in the age example above.
                if (intersectionOps.size()==1 && result instanceof IndexFilterEvalNode) {
                    ((IndexFilterEvalNode)result).retainAll(predicateExpr);
                    return result;
                } else {
                    return new FilterEvalNode(result, predicateExpr);
                }
            }
        }

        /**
         * Optimize a disjunction: take the union of the grouped operand collections
         * and a filtered collection for the grouped predicates.
         */
        QueryEvalNode collOrOpt() {
            // Unites the collections and adds one filter over the whole collection whose predicate
            // ORs all plain predicates. For "age == 5 || f(x) || g(y)" with an index on "age",
            // opnds is [index filter], this node's operands become [f(x), g(y)], and the result is
            // a union of the index filter and that filter. A single collection with no predicates
            // is returned alone, and only predicates give just the filter.
            Vector predicates = new Vector(5);             // Elements are predicate Exprs
            Vector opnds = groupOperands(predicates);   // Elements are QueryEvalNodes

            QueryEvalNode predicateFilter = null;
            Expr[] predOpnds = new Expr[predicates.size()];
            if (!predicates.isEmpty()) {
                // Add a filtered Collection node to the list
                for (int i=0;i<predicates.size();i++) {
                    predOpnds[i] = (Expr)predicates.elementAt(i);
                }
                // this is reused as the OR of the predicates, even when there is only one, so its
                // original operands are replaced.
                ops = predOpnds;
                predicateFilter = new FilterEvalNode(new CollectionEvalNode(), this);
            } else if (opnds.size()==1) {
                return (QueryEvalNode)opnds.elementAt(0);
            }

            if (opnds.isEmpty()) {
                return predicateFilter;
            } else {
                // Add the predicate filter onto opnds
                if (predicateFilter != null) opnds.addElement(predicateFilter);
                return new UnionEvalNode(opnds);
            }
        }

        public Class getResultType() {
            return boolean.class;
        }

        /**
         * Compiles short-circuit evaluation: after each operand a conditional jump to known skips
         * the rest as soon as that operand settles the result, and falling out of the loop means
         * every operand went the other way. Both paths meet at end with a single int on the stack.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            boolean isAnd = (logicalOp == AND);
            InsnTarget known = new InsnTarget();
            // The jump for && fires on a different outcome than the one for ||, and the constants
            // pushed after the loop and at known are swapped between the two, so one layout serves
            // both operators.
            int testOpcode = isAnd ? 153 : 154;

            for (int i=0; i<ops.length; i++) {
                Expr op = ops[i];

                insn = op.getInstructions(insn, classFile, asPredicate);
                insn = insn.append(Insn.create(testOpcode, known));
            }
            insn = insn.append(Insn.create(isAnd ? 4 : 3)); /* no operand decided the result */
            InsnTarget end = new InsnTarget();
            insn = insn.append(Insn.create(167,end));
            insn = insn.append(known);
            insn = insn.append(Insn.create(isAnd ? 3 : 4));
            insn = insn.append(end);

            return insn;
        }

        public String operatorImage() {
            return (logicalOp == AND) ? "&&" : "||";
        }
    }  // End of ConditionalAndOr subclass definition

    /**
     * Member Select superclass. Used by FieldSelect and MethodSelect.
     */
    abstract class MemberSelect extends UnaryExpr implements Lvalue {
        /**
         * The class in which the member is looked up; after resolution it becomes the member's
         * declaring class, which code generation puts into the field or method reference.
         */
        Class qualifyingClass;
        /**
         * The index path of this member relative to the element, without a leading "this."; null
         * when the chain is not a path from the element.
         */
        String indexString;
    
        public void setIndexString(String indexString) {
	    // "this.address.city" is stored as "address.city"; a string without that prefix is stored
	    // unchanged.
	    this.indexString = indexString.startsWith("this.") ? indexString.substring("this.".length()) : indexString;
        }

        public String getIndexString() {
            return indexString;
        }

        /**
         * Walks down the receiver chain to the member applied directly to the element and returns
         * its declaring class; a chain with a static member at the bottom has a null op and gives
         * null.
         */
        public Class getThisClass() {
            if (op == null) return null ;
            else if (op instanceof ThisRef) return qualifyingClass ;
            else return op.getThisClass() ;
        }
        
        /**
         * Records the path as desirable whether or not an index exists, and as required only when
         * findIndex finds one. For a relational test on "age" with only an unordered index,
         * nothing is required but an ordered "age" descriptor is added to desirableIndexes. It
         * writes to sets that optimize creates, so it only works while optimize runs.
         */
        public IndexDescriptor getIndex(boolean ordered) {
	    String indexString = getIndexString() ;
	    if (indexString == null) return null ;
	    IndexDescriptor index = findIndex(elementType,indexString,ordered) ;
	    if (index != null) requiredIndexes.add(index);
	    desirableIndexes.add(new IndexDescriptor(elementType,indexString,ordered,false));
	    return index ;
	}
        
        /**
         * lhs is null for class-qualified static access. A primitive receiver is rejected: for an
         * int field count, "count.length" fails here.
         */
        MemberSelect(int pos, Lvalue lhs, String memberName) {
            super(pos, (Expr)lhs);
            if (lhs != null) {
                Expr ops = ((Expr)lhs);
                Class lhsType = ops.getResultType();
                if (lhsType.isPrimitive()) {
                    error("Illegal member access: " + lhsType + "." + memberName);
                }
            }
        }

        /**
         * A boolean member used directly as a condition is rewritten as member == true so
         * Equality.collOpt can use an unordered index on it, as for "active" with an index on
         * "active".
         */
        public QueryEvalNode collOpt() {
            if (getResultType()!=boolean.class) {
                badCollOptCall();
            }
            return new Equality(pos,EQ, this, new Literal(pos,new Boolean(true))).collOpt();
        }

        /**
         * Negation cannot be pushed into a field or call, so the member is wrapped in a logical
         * complement Unary.
         */
        Expr notOpt(boolean notOperand) {
            if (getResultType()!=boolean.class) badNotOptCall();

            return (notOperand) ? new Unary(pos,LOGICAL_COMPLEMENT, this) : this ;
        }
    }  // End of MemberSelect class definition

    /**
     * Field Select Class
     */
    public class FieldSelect extends MemberSelect {
        Field field;

        /**
         * Field values are only known at run time, so a field select is not folded.
         */
        public Expr getFoldedExpr() {
            return this;
        }

        /**
         * Class.getField finds public fields, inherited and static ones included. A static field
         * drops its receiver, so "a.CONST" reads CONST statically and a is never evaluated; an
         * instance field needs a receiver, so "ClassName.instanceField" is an error.
         */
        private void resolveField(String fieldName) {

	    if (qualifyingClass.isPrimitive()) {
		error("Attempt to select field " + quote(fieldName) + " of the primitive type " + quote(qualifyingClass.toString())) ;
	    }

            try {
                field = qualifyingClass.getField(fieldName);
		
		if (Modifier.isStatic(field.getModifiers())) {
		    op = null ;
		} else if (op == null) {
		    error("static reference to non-static field " + quote(fieldName)) ;
		}

		qualifyingClass = field.getDeclaringClass() ;
	    } catch (NoSuchFieldException e) {
                // NoSuchFieldException covers both missing and non-public fields, so the message
                // names both causes.
                error("field " + quote(qualifyingClass.toString()+'.'+fieldName) + " does not exist or is not public");
            }
        }

        /**
         * Class-qualified form, used for static fields such as the root of "Integer.MAX_VALUE".
         */
        public FieldSelect(int pos, Class qualifyingClass, String fieldName) {
            super(pos, null, fieldName);
            this.qualifyingClass = qualifyingClass ;
            resolveField(fieldName);
        }

        /**
         * Receiver form: the field is looked up in the lhs expression's result type.
         */
        public FieldSelect(int pos, Lvalue lhs, String fieldName) {
            super(pos, lhs, fieldName);
	    qualifyingClass = ((Expr)lhs).getResultType() ;
	    resolveField(fieldName) ;
        }

        final boolean isInvariant() {
            // A static field has no receiver and counts as invariant, so it can be the constant
            // side of an indexed comparison; it is still read at run time, since getFoldedExpr
            // does not fold it.
            return (op == null) || op.isInvariant();
        }

        public Class getResultType() {
            return field.getType();
        }

        /**
         * A static field is read with one instruction and nothing pushed before it. An instance
         * read first evaluates the receiver, adds the null guard when compiling a predicate, then
         * the persistence fetch when it applies, then the field read.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            String typename = Utilities.getClassSignature(field.getType());
            ConstFieldRef fieldRef = classFile.pool().addFieldRef(Utilities.getClassVMName(qualifyingClass), 
								  field.getName(), typename);

            if (Modifier.isStatic(field.getModifiers())) {
	        return insn.append(Insn.create(178, fieldRef)) ;
            } else {
		insn = op.getInstructions(insn, classFile, asPredicate);
                // asPredicate travels unchanged through every getInstructions call, so each
                // dereference in a predicate gets this guard and a null anywhere along a path
                // makes the predicate false; outside a predicate no guard is emitted.
                if (asPredicate) {
                    // A null object makes the predicate return false
                    insn = insn.append(Insn.create(89));

                    InsnTarget a = new InsnTarget();

                    Insn insn_ifnonnull = Insn.create(199, a);
                    insn    =  insn.append(insn_ifnonnull);
                    Insn insn_iconst_0 = Insn.create(3);
                    insn    =  insn.append(insn_iconst_0);
                    Insn insn_IRETURN = Insn.create(172);
                    insn    =  insn.append(insn_IRETURN);
                    insn    =  insn.append(a);
                }
		// The test uses the declaring class found during resolution, not the class of the object
		// at run time; ObjectStore.fetch receives the receiver object before its field is read.
		if (IPersistent.class.isAssignableFrom(qualifyingClass)) {
		    // Fetch the persistent object before reading its field.
		    insn    =  insn.append(Insn.create(89));
		    insn = insn.append(Insn.create(184, classFile.pool().addMethodRef("com/zenvenix/ObjectStore", "fetch", "(Lcom/zenvenix/IPersistent;)V")));
		}
		return insn.append(Insn.create(180, fieldRef));
            }
        }

        public String toString() {
            return identityToString() + ": field=" + field + ", qualifyingClass=" + qualifyingClass + ", " +
                        super.toString() ;
        }

        /**
         * Debug form: "{int age}" for a field declared in the element class, "{static int
         * java.lang.Integer.MAX_VALUE}" for a static field, with the receiver's form and " . "
         * first when the receiver is not this.
         */
        String toPrintString() {
            String result = "{";
            if ((field.getModifiers() & Modifier.STATIC) != 0) {
                result += "static ";
            }
            if ((op != null) && !(op instanceof ThisRef)) {
                result += op.toPrintString() + " . ";
            }
            result += field.getType().getName() + " ";
            if (!qualifyingClass.getName().equals(elementType.getName())) {
                result += qualifyingClass.getName() + ".";
            }
            result += field.getName()+ "}";
            return result;
        }

        /**
         * Same 80-character rule as BinaryExpr.print, with the receiver on its own lines above a
         * dot.
         */
        void print(PrintWriter out, int indentLevel) {
            String text = indentedString(indentLevel,toPrintString());
            if (text.length() > 80) {
                out.println(indentedString(indentLevel, "{"));

                if ((op != null) && !(op instanceof ThisRef)) {
                    op.print(out,indentLevel+1);
                    out.println(indentedString(indentLevel, "."));
                }
                out.print(indentedString(indentLevel+1, field.getType().getName() + " "));
                if (!qualifyingClass.getName().equals(elementType.getName())) {
                    out.print(qualifyingClass.getName() + ".");
                }
                out.println(field.getName());
                out.println(indentedString(indentLevel, "}"));
            } else {
                out.println(text);
            }
        }
    }  // End FieldSelect class definition

    /* Method Select class */
    public class MethodSelect extends MemberSelect {
        String methodName;
        Method method;
        /**
         * Argument nodes in call order; resolveMethod may replace entries with Cast nodes for
         * widening.
         */
        Expr actualArguments[];

        /**
         * The method is looked up in the receiver expression's type; super(...) has already
         * rejected a primitive receiver.
         */
        public MethodSelect(int pos, Lvalue lhs, String methodName, Vector actualArguments) {
            super(pos,lhs,methodName);

            this.qualifyingClass = ((Expr)lhs).getResultType();
            this.methodName = methodName;
            setActualArguments(actualArguments);
            resolveMethod();
        }

        /**
         * Class-qualified form, used for static calls such as Math.abs(x).
         */
        public MethodSelect(int pos, Class qualifyingClass, String methodName, Vector actualArguments){
            super(pos, null, methodName);
	    this.qualifyingClass = qualifyingClass ;
            this.methodName = methodName;
            setActualArguments(actualArguments);
            resolveMethod();

        }

        /**
         * Method results are only known at run time, so a method select is not folded.
         */
        public Expr getFoldedExpr() {
            return this;
        }

        /**
         * Select the public method named methodName that is applicable to the
         * actual arguments, choosing the most specific one (JLS 15.12.2).
         * An error is raised if there is no such method, or the choice is ambiguous.
         */
        private void resolveMethod() {
            // Overload resolution in three steps: collect public methods (Class.getMethods,
            // inherited ones included) with the right name and arity, keep those where each
            // argument has the same type, is assignable, widens as a primitive, or is the null
            // literal for a reference parameter, then pick the most specific. For Math.abs with an
            // int argument all four overloads apply and abs(int) wins. There is no boxing, so an
            // int does not match an Integer parameter.
            Class[] actualArgTypes = new Class[actualArguments.length];
            for (int i=0;i<actualArguments.length; i++) actualArgTypes[i] = actualArguments[i].getResultType();

            Method[] m = qualifyingClass.getMethods();
            Stack applicableMethods = new Stack();
            int argMatch = 0 ;
            for (int i=0;i<m.length;i++) {
                Method curr = m[i] ;
                Class formalArgTypes[] = curr.getParameterTypes();
                if (!curr.getName().equals(methodName) || formalArgTypes.length != actualArguments.length) {
                    continue ;
                }

		// Counts name-and-arity matches separately from applicable methods, so the two errors
		// below tell "no such method" from "no overload fits these arguments".
		argMatch++ ;

                // Parameter lengths are the same..
                // Test compatibility for each formal argument
                int j=0 ;
                for (;j<actualArguments.length;j++) {
                    Class actualArgType = actualArguments[j].getResultType();
                    Class formalArgType = formalArgTypes[j];
		    if (actualArgType == null) {
			// The actual is null. It can be paired with only non-primitive formal types
			if (formalArgType.isPrimitive()) break ;
		    } else if (actualArgType.equals(formalArgType) ||
                        formalArgType.isAssignableFrom(actualArgType) ||
                        canApplyWideningConversion(formalArgType, actualArgType))
                    {
                        ; // Do nothing
                    } else break;
                }
                // j reaches the argument count only when no argument broke out of the inner loop.
                if (j==actualArguments.length) applicableMethods.push(curr) ;
            }

	    if (argMatch == 0) {
		error(pos, "method does not exist or is not public");
	    }

            if (applicableMethods.isEmpty()) {
		error(pos, "none of the methods defined in this class are applicable to this invocation.");
	    }

            // Select the most specific applicable method
            method = selectSpecificMethod(applicableMethods) ;
            if (method == null) {
		error(pos, "the method invocation is ambiguous");
	    }
            // Runs after the choice so the inserted Casts match the selected parameter types.
            applyWideningConversions(actualArgTypes);

	    // Mirrors FieldSelect.resolveField: a static method drops its receiver, and an instance
	    // method without one is an error.
	    if (Modifier.isStatic(method.getModifiers())) {
		op = null ;
	    } else if (op == null) {
		error("static reference to non-static method " + quote(methodName)) ;
	    }
	    qualifyingClass = method.getDeclaringClass() ;
        }

        /**
         * Returns the first candidate at least as specific as every other: each other method's
         * declaring class must be the same as or a supertype of its own, and each of its parameter
         * types must convert to the other's. abs(int) beats abs(long) because int widens to long.
         * If no candidate beats all others, null signals an ambiguous call.
         */
        private Method selectSpecificMethod(Stack applicableMethods) {
            // Return the first method that is at least as specific as every other one
            nextCandidate: for (int i=0; i<applicableMethods.size(); i++) {
                Method curr = (Method)applicableMethods.elementAt(i) ;
                Class currClass = curr.getDeclaringClass() ;
                Class[] currArgTypes = curr.getParameterTypes() ;
		
                // Test if curr is more specific than each other element
                for (int j=0; j<applicableMethods.size(); j++) {
                    if (i==j) continue ; // skip self comparison
                    Method test = (Method)applicableMethods.elementAt(j) ;
                    Class testClass = test.getDeclaringClass() ;
                    if (!testClass.isAssignableFrom(currClass)) continue nextCandidate ;
                    Class[] testArgTypes = test.getParameterTypes() ;
                    for (int k=0;k<currArgTypes.length;k++) {
                        Class currArgType = currArgTypes[k] ;
                        Class testArgType = testArgTypes[k] ;
                        if (currArgType.equals(testArgType) ||
                            testArgType.isAssignableFrom(currArgType) ||
                            canApplyWideningConversion(testArgType, currArgType)) {
                            continue ;
                        } else continue nextCandidate ;
                    } // end for each type
                } // end for each test Signature

		return curr ; // a specific method when all j checked..
            } // end for each curr Signature

	    return null ;
        }

        /**
         * Wraps each argument whose parameter is numeric but of another type in a Cast, so for
         * f(double) called with the literal 2 the argument becomes Cast(double, 2), which folding
         * turns into 2.0D. Reference parameters get no Cast.
         */
        private void applyWideningConversions(Class actualArgTypes[]) {
            Class[]  formalArgTypes= method.getParameterTypes();
            for (int i=0; i<formalArgTypes.length; i++) {
                if (isNumericType(formalArgTypes[i]) &&
                    !formalArgTypes[i].equals(actualArgTypes[i])) {
                    actualArguments[i] = new Cast(actualArguments[i].pos, formalArgTypes[i],actualArguments[i]);
                }
            }
        }

        /**
         * Primitive widening as in Java: byte to short and up, short and char to int and up, int
         * to long or floating types, long to floating types, float to double. short and char do
         * not widen to each other, byte does not widen to char, boolean widens to nothing; target
         * int with source short gives true, target short with source int false.
         */
        private boolean canApplyWideningConversion(Class target, Class source) {
            if (source == byte.class) {
                    return  (target == short.class) ||
                        (target == int.class) ||
                        (target == long.class) ||
                        isFloatingPointType(target);
            } else if (source == short.class || source == char.class) {
                    return  (target == int.class) ||
                        (target == long.class) ||
                        isFloatingPointType(target);
            } else if (source == int.class) {
                    return  (target == long.class) ||
                        isFloatingPointType(target);
            } else if (source == long.class) {
                    return isFloatingPointType(target);
            } else if (source == float.class) {
                    return (target == double.class);
            }
            return false;
        }

        /**
         * Set the actual argument Exprs.
         * @param actualArguments a Vector containing Expr objects.
         */
        private void setActualArguments(Vector actualArguments)  {
            this.actualArguments = new Expr[actualArguments.size()];
            for (int i=0;i<actualArguments.size();i++) this.actualArguments[i] = (Expr)actualArguments.elementAt(i);
        }

        final boolean isInvariant() {
	    // Invariant when the receiver, if any, and every argument are invariant, so Math.abs(-3)
	    // counts as invariant even though calls are never folded and it runs at evaluation time.
	    if (op != null && !op.isInvariant()) return false ;
	    for (int i=0; i<actualArguments.length; i++) {
	        if (!actualArguments[i].isInvariant()) return false ;
	    }
            return true;
        }

        public Class getResultType() {
            // void.class until a method is resolved, which typesMismatched rejects in any
            // comparison.
            return (method != null) ? method.getReturnType() : void.class;
        }

        /**
         * Concatenates Utilities.getClassSignature of each parameter inside parentheses, followed
         * by that of the return type, the same form as descriptor literals such as
         * "(Ljava/lang/String;)V" used elsewhere here.
         */
        private String getMethodSignature() {
            String argSignature = "";
            Class args[] = method.getParameterTypes();
            for (int i=0; i<args.length; i++) {
                argSignature = argSignature + Utilities.getClassSignature(args[i]);
            }
            
            return "(" + argSignature + ")" + Utilities.getClassSignature(method.getReturnType());
        }

        /**
         * Pushes the receiver, if there is one, with the predicate null guard, then every argument
         * in order, then the invocation. Interface methods get the interface form; the other calls
         * are split into static calls, calls on super and ordinary virtual calls.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
	    if (op != null) {
	        insn = op.getInstructions(insn, classFile, asPredicate);
		
                if (asPredicate) {
                    // A null object makes the predicate return false
                    insn = insn.append(Insn.create(89));

                    InsnTarget a = new InsnTarget();

                    Insn insn_ifnonnull = Insn.create(199, a);
                    insn    =  insn.append(insn_ifnonnull);

                    Insn insn_iconst_0 = Insn.create(3);
                    insn    =  insn.append(insn_iconst_0);
                    Insn insn_IRETURN = Insn.create(172);
                    insn    =  insn.append(insn_IRETURN);

                    insn    =  insn.append(a);
                }
	    }

            for (int i=0; i<actualArguments.length; i++) {
                insn = actualArguments[i].getInstructions(insn,classFile, asPredicate);
            }
	    
            // The count given with the interface invocation is the number of arguments plus one
            // for the receiver.
            if (method.getDeclaringClass().isInterface()) {
                insn = insn.append(new InsnInterfaceInvoke(
                              classFile.pool().addInterfaceMethodRef(Utilities.getClassVMName(method.getDeclaringClass()),
					    method.getName(), getMethodSignature()), (actualArguments.length + 1) /* # of params */ ));
            } else {
                ConstMethodRef methodRef = classFile.pool().addMethodRef(Utilities.getClassVMName(method.getDeclaringClass()), method.getName(),
                                                    getMethodSignature());
                int opcall ;
		if (Modifier.isStatic(method.getModifiers())) opcall = 184 ;
		else if (op instanceof SuperRef) opcall = 183 ;
		else opcall = 182 ;
                insn    = insn.append(Insn.create(opcall, methodRef));
            }
            
            return insn ;
        }

        public String toString() {
            StringBuffer result = new StringBuffer(identityToString() + "method=" + method + 
					      ", methodName=" + methodName + 
					      ", actualArguments={");

            if (actualArguments.length > 0) {
                result.append(actualArguments[0].identityToString());
                for (int i=1;i<actualArguments.length;i++) {
                    result.append(", " + actualArguments[i].identityToString());
                }
            }

            return result + "}, " + super.toString() ;
        }

        /**
         * Debug form: name.startsWith("A") prints as {{java.lang.String name} . boolean
         * java.lang.String.startsWith({"A"})}, the receiver's form being left out when the
         * receiver is this.
         */
        String toPrintString() {
            String result = "{";

            if (Modifier.isStatic(method.getModifiers())) result += "static ";

            if ((op != null) && !(op instanceof ThisRef)) {
                result += op.toPrintString() + " . ";
            }

            result += method.getReturnType().getName() + " ";

            if (!qualifyingClass.getName().equals(elementType.getName())) {
                result += qualifyingClass.getName() + ".";
            }
            result += method.getName() + "(";

            for (int i=0; i<actualArguments.length; i++) {
                if (i!=0) result += ", ";
                result += actualArguments[i].toPrintString();
            }

            result += ")" +  "}";

            return result ;
        }

        void print(PrintWriter out, int indentLevel) {
            out.println(indentedString(indentLevel,toPrintString()));
        }
    }  // End MethodSelect inner class definition

    /** An inner Class for the relational operators (&lt;, &gt;, &lt;=, &gt;=). */
    public class Relational extends BinaryExpr {
        /**
         * Accepts numbers, which get binary promotion, and String against String or the null
         * literal; any other pair is an error. 'a' < 98 compares as int, name < "M" as String, and
         * two Date fields are rejected. operationType starts as op1's type and is replaced on each
         * accepted path.
         */
        public Relational(int pos, byte genericRelOp, Expr op1, Expr op2) {
            super(pos, genericRelOp, op1, op2);
            operationType = op1.getResultType();

            switch (genericRelOp) {
                case LT: case GT: case LE: case GE:
                    Class t1 = op1.getResultType();
                    Class t2 = op2.getResultType();

                    // if the ops are not comparable, raise an exception
                    if (typesMismatched(t1, t2)) {
                        int posList[] = { op1.pos, pos, op2.pos };
                        error(posList,"Type mismatch in relational expression; " +
                                            "operand types: " + quote(t1) + " and " + quote(t2));
                    }

                    if (isNumericType(t1)) {
                        operationType = doBinaryNumericPromotions();
                    } else if ((t1 == String.class && t2 == String.class) ||
                               (t1 == String.class && t2 == null) ||
                               (t1 == null && t2 == String.class)) {
                    operationType = String.class;
                } else {
                    int posList[] = { op1.pos, pos, op2.pos };
                    error(posList,"Operator cannot be applied to " +
                                        quote(t1) + " value");
                }
                break;
                default:
                   throw new FatalInternalException("Bad relational operator: " + genericRelOp);
            } // end switch
        } // end constructor

        /**
         * Compares two literal operands in operationType. For 'a' < 98, promotion made op1
         * Cast(int, 'a'), which folds to 97, and 97 < 98 gives true. Strings use compareStrings,
         * so null < "" folds to true.
         */
        public Expr getFoldedExpr() {
            // First constant fold the expression
            op1 = op1.getFoldedExpr();
            op2 = op2.getFoldedExpr();

            if ((op1 instanceof Literal) && (op2 instanceof Literal)) {
                Literal literal1 = (Literal)op1;
                Literal literal2 = (Literal)op2;

                boolean result;

                if (operationType == int.class) {
                    int i1 = literal1.intValue();
                    int i2 = literal2.intValue();
                    switch (genericOp) {
                        case LT:
                            result = i1 < i2;
                            break;
                        case GT:
                            result = i1 > i2;
                            break;
                        case LE:
                            result = i1 <= i2;
                            break;
                        case GE:
                            result = i1 >= i2;
                            break;
                        default:
                            throw new FatalInternalException("Bad op: " + genericOp);
                    }
                } else if (operationType == long.class) {
                    long l1 = literal1.longValue();
                    long l2 = literal2.longValue();
                    switch (genericOp) {
                        case LT:
                            result = l1 < l2;
                            break;
                        case GT:
                            result = l1 > l2;
                            break;
                        case LE:
                            result = l1 <= l2;
                            break;
                        case GE:
                            result = l1 >= l2;
                            break;
                        default:
                            throw new FatalInternalException("Bad op: " + genericOp);
                    }
                } else if (operationType == float.class) {
                    float f1 = literal1.floatValue();
                    float f2 = literal2.floatValue();

                    switch (genericOp) {
                        case LT:
                            result = f1 < f2;
                            break;
                        case GT:
                            result = f1 > f2;
                            break;
                        case LE:
                            result = f1 <= f2;
                            break;
                        case GE:
                            result = f1 >= f2;
                            break;
                        default:
                            throw new FatalInternalException("Bad op: " + genericOp);
                    }
                } else if (operationType == double.class) {
                    double d1 = literal1.doubleValue();
                    double d2 = literal2.doubleValue();

                    switch (genericOp) {
                        case LT:
                            result = d1 < d2;
                            break;
                        case GT:
                            result = d1 > d2;
                            break;
                        case LE:
                            result = d1 <= d2;
                            break;
                        case GE:
                            result = d1 >= d2;
                            break;
                        default:
                            throw new FatalInternalException("Bad op: " + genericOp);
                    }
                } else if (operationType == String.class) {
                    String s1 = literal1.stringValue();
                    String s2 = literal2.stringValue();

                    switch (genericOp) {
                        case LT:
                            result = compareStrings(s1, s2) < 0 ;
                            break;
                        case GT:
                            result = compareStrings(s1, s2) > 0 ;
                            break;
                        case LE:
                            result = compareStrings(s1, s2) <= 0 ;
                            break;
                        case GE:
                            result = compareStrings(s1, s2) >= 0 ;
                            break;
                        default:
                            throw new FatalInternalException("Bad op: " + genericOp);
                    }
               } else throw new FatalInternalException("Bad type: " + operationType);

            // Like the other folds, the result literal takes op1's position.
            return new Literal(op1.pos, new Boolean(result));
            } else return this;
        }

	// Compares s1 to s2, with null less than any string.
	// Returns a negative value if s1 less than s2, 0 if s1 equals s2, and a
	// positive value if s1 is greater than s2
	private int compareStrings(String s1, String s2) {
	    // null sorts before every string and equals only null: (null, "") gives -1, (null, null)
	    // gives 0, and otherwise String.compareTo decides.
	    if (s1 == null) {
		if (s2 == null) return 0 ; 
		else return -1 ;
	    } else if (s2 == null) {
		return 1 ; 
	    } else {
		return s1.compareTo(s2) ;
	    } 
	}
      
        public Class getResultType() {
            return boolean.class;
        }
        
        QueryEvalNode collOpt() {
	    /* For example:
	    records.select(" employee.salary &lt; 1000000"):

	    If one operand is invariant and the other is not:
	    1) Let the operand that depends on the element be indexPathOp,
	       and the operand that is independent of the element be invariantOp.
	    2) If indexPathOp has an index, return an index filter node with
	       that index and the relational operator (mirrored if the invariant
	       operand is on the left).
	    */
            Expr invariantOp = op1.isInvariant() ? op1 : (op2.isInvariant() ? op2 : null);
            // Index use requires an ordered index, requested through getIndex(true); when neither
            // side is invariant the whole collection is filtered.
            if (invariantOp == null) {
                return new FilterEvalNode(new CollectionEvalNode(), this);
            }

            Expr indexPathOp = (op1 == invariantOp) ?  op2 : op1;
            IndexDescriptor index = indexPathOp.getIndex(true);
            if (index == null) {
                return new FilterEvalNode(new CollectionEvalNode(), this);
            }

            byte relOp = genericOp;
            // "5 < age" becomes an index filter on age with GT: the path side is the subject of
            // the relation, so the operator flips when the constant is written first.
            if (op1.isInvariant()) {
                // The invariant is on the left: mirror the operator.
                switch (this.genericOp) {
                case LT:
                    relOp = GT;
                    break;
                case GT:
                    relOp = LT;
                    break;
                case LE:
                    relOp = GE;
                    break;
                case GE:
                    relOp = LE;
                    break;
                }
            }

            return new IndexFilterEvalNode(elementType,index.elementClass(),index.pathString(), indexPathOp,invariantOp,relOp);
        }
        
        /**
         * !(a < b) becomes a >= b on the same operands, so no Unary wrapper remains.
         */
        Expr notOpt(boolean notOperand) {
            if (notOperand) {
                byte notOp = 0;
                switch (genericOp) {
                    case LT: notOp = GE; break;
                    case GT: notOp = LE; break;
                    case LE: notOp = GT; break;
                    case GE: notOp = LT; break;
                    default:
                        throw new FatalInternalException("Bad op: " + genericOp);
                }
                return new Relational(pos,notOp,op1,op2);
            } else return this;
        }

        final boolean isInvariant() {
            return op1.isInvariant() && op2.isInvariant();
        }
        
        /**
         * Int-like operands are compared and branched on in one step. For long, float, double and
         * String the two values are first reduced to one int and a branch is taken on it; only two
         * branches are used there, LE reusing GT's and GE reusing LT's with jumpValue false, which
         * turns "branch not taken" into true.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            insn  =  op1.getInstructions(insn,classFile, asPredicate);
            insn  =  op2.getInstructions(insn,classFile, asPredicate);

            int specificRelOp ;
	    boolean jumpValue = true ;
            if (operationType == byte.class || operationType == short.class ||
                operationType == char.class || operationType == int.class) {
                    if (genericOp == LT)      specificRelOp = 161 ;
                    else if (genericOp == GT) specificRelOp = 163 ;
                    else if (genericOp == LE) specificRelOp = 164 ;
                    else if (genericOp == GE) specificRelOp = 162 ;
                    else throw new FatalInternalException("Bad op: " + genericOp);
	    } else {
	            if (genericOp == LT)      specificRelOp = 155 ;
	            else if (genericOp == GT) specificRelOp = 157 ;
	            else if (genericOp == LE) { specificRelOp = 157 ; jumpValue = false ; }
	            else if (genericOp == GE) { specificRelOp = 155; jumpValue = false ; }
	            else throw new FatalInternalException("Bad op: " + genericOp);

		    if (operationType == String.class) {
			return getStringInstructions(insn,classFile,specificRelOp,jumpValue) ;
		    }
		   
		    if (operationType == double.class) {
		        insn = insn.append(Insn.create(151));
	            } else if (operationType == float.class) {
		        insn = insn.append(Insn.create(149));
	            } else if (operationType == long.class) {
            		insn = insn.append(Insn.create(148));
            	    } else throw new FatalInternalException("Bad type: " + operationType);
            }
           
	    return branchToBoolean(insn,specificRelOp,jumpValue) ;
        }

        String operatorImage() {
            switch (genericOp) {
                case LT:    return "<";
                case GT:    return ">";
                case LE:    return "<=";
                case GE:    return ">=";
                default:    throw new FatalInternalException("Bad relational operator: " + genericOp);
            }
        }

	/**
	 * Reduces the two strings on the stack to one int, ordering null before any string in the same
	 * way compareStrings does, so compiled and folded comparisons agree; when neither is null
	 * String.compareTo decides. Every path meets at z with that int, which branchToBoolean turns
	 * into the boolean.
	 */
	private Insn getStringInstructions(Insn insn, ClassFile classFile, int specificRelOp, boolean jumpValue) {
	    InsnTarget a = new InsnTarget() ;
	    InsnTarget b = new InsnTarget() ;
	    InsnTarget c = new InsnTarget() ;
	    InsnTarget z = new InsnTarget() ;

	    // Compare with null ordered before any string, then branch on the result
	    insn = insn.append(Insn.create(92)) ;
	    insn = insn.append(Insn.create(199,a)) ;
	    insn = insn.append(Insn.create(88)) ;
	    insn = insn.append(Insn.create(199,b)) ;
	    insn = insn.append(Insn.create(3)) ;
	    insn = insn.append(Insn.create(167,z)) ;
	    insn = insn.append(b).append(Insn.create(4)) ;
	    insn = insn.append(Insn.create(167,z)) ;
	    insn = insn.append(a).append(Insn.create(199,c)) ;
	    insn = insn.append(Insn.create(88)) ;
	    insn = insn.append(Insn.create(2)) ;
	    insn = insn.append(Insn.create(167,z)) ;
	    insn = insn.append(c).append(Insn.create(182, classFile.pool().addMethodRef("java/lang/String", "compareTo", "(Ljava/lang/String;)I"))) ;
	    insn = insn.append(z) ;
	    insn = branchToBoolean(insn,specificRelOp,jumpValue) ;

	    return insn ;
	}
    }  // End inner Class Relational definition

    /** An inner Class for the equality operators (== !=). */
    public class Equality extends BinaryExpr {
        /**
         * Picks how to compare: booleans as booleans, numbers after binary promotion, String
         * against String or null by contents, and every other reference pair by identity as
         * Object. Unlike Java source, name == "Bob" compares contents, while two Date fields
         * compare as references.
         */
        public Equality(int pos, byte genericEqOp, Expr op1, Expr op2) {
            super(pos, genericEqOp, op1, op2);

           if (genericEqOp != EQ && genericEqOp != NE) {
                    throw new FatalInternalException("Bad equality operator: " + genericEqOp);
           }
           Class t1 = op1.getResultType();
           Class t2 = op2.getResultType();

           // if the ops are not comparable, raise an exception
           if (typesMismatched(t1, t2)) {
               int posList[] = { op1.pos, pos, op2.pos };
               error(posList,"Type mismatch in equality expression; " +
                                  "operand types: " + quote(t1) + " and " + quote(t2));
           }

           if (t1 == boolean.class) {
            operationType = boolean.class;
           } else if (isNumericType(t1)) {
            operationType = doBinaryNumericPromotions();
           } else if ((t1 == String.class && t2 == String.class) ||
                   (t1 == String.class && t2 == null) || 
		   (t1 == null && t2 == String.class)) {
            operationType = String.class;
           } else {
            operationType = Object.class;
           }
        }

        public Class getResultType() {
            return boolean.class;
        }

        /**
         * Same folding as Relational, plus boolean and reference cases. A null literal against a
         * String literal folds through the null test first, so null == "x" gives false. Other
         * reference literals compare by identity. NE negates the result at the end.
         */
        public Expr getFoldedExpr() {
            // First constant fold the expression
            op1 = op1.getFoldedExpr();
            op2 = op2.getFoldedExpr();

            if ((op1 instanceof Literal) && (op2 instanceof Literal)) {
                Literal literal1 = (Literal)op1;
                Literal literal2 = (Literal)op2;
                boolean result;

                if (operationType == boolean.class) {
                    result = literal1.booleanValue() == literal2.booleanValue();
                } else if (operationType == int.class) {
                    result = literal1.intValue() == literal2.intValue();
                } else if (operationType == long.class) {
                    result = literal1.longValue() == literal2.longValue();
                } else if (operationType == float.class) {
                    result = literal1.floatValue() == literal2.floatValue();
                } else if (operationType == double.class) {
                    result = literal1.doubleValue() == literal2.doubleValue();
                } else if (operationType == String.class) {
		    // Invariant null strings have resultType==null, so test for this first.
		    if (literal1.getResultType() == null) result = literal2.getResultType()==null ;
		    else result = literal1.stringValue().equals(literal2.stringValue());
                } else if (operationType.isPrimitive()) {
                    // Assertion, we should never get to this point
                    throw new FatalInternalException("Bad type: " + operationType);
                } else {
                    result = literal1.value==literal2.value;
                }

                if (genericOp ==  NE) result = result==false;
                    return new Literal(op1.pos, new Boolean(result));
            } else {
                // Cannot be folded
                return this;
            }
        }
        
        /**
         * Equality can use an unordered index, so getIndex(false) accepts either kind; the
         * operator passes unchanged since a == b and b == a mean the same.
         */
        QueryEvalNode collOpt() {
	    /* For example:
	    records.select(" employee.salary == 1000000"):

	    If one operand is invariant and the other is not:
	    1) Let the operand that depends on the element be indexPathOp,
	       and the operand that is independent of the element be invariantOp.
	    2) If indexPathOp has an index, return an index filter node with
	       that index and the equality operator.
	    */
            Expr invariantOp = op1.isInvariant() ? op1 : (op2.isInvariant() ? op2 : null);
            if (invariantOp == null) {
                return new FilterEvalNode(new CollectionEvalNode(), this);
            }

            Expr indexPathOp = (op1 == invariantOp) ?  op2 : op1;

            IndexDescriptor invariant = indexPathOp.getIndex(false);
            if (invariant == null) {
                return new FilterEvalNode(new CollectionEvalNode(), this);
            } else {
                return new IndexFilterEvalNode(elementType,invariant.elementClass(),
                        invariant.pathString(),
                        indexPathOp,invariantOp,genericOp);
            }
        }
        
        /**
         * !(a == b) becomes a != b on the same operands.
         */
        Expr notOpt(boolean notOperand) {
            if (notOperand) {
                byte notOp = 0;
                switch (genericOp) {
                    case EQ:    notOp = NE; break;
                    case NE:    notOp = EQ; break;
                    default:
                        throw new FatalInternalException("Bad op: " + genericOp);
                }
                return new Equality(pos,notOp, op1,op2);
            } else return this;
        }

        /**
         * Strings go to the helper. boolean and int-like values are compared and branched on
         * directly, other references by identity, and long, float and double are first reduced to
         * one int and then branched on.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            insn  =  op1.getInstructions(insn,classFile, asPredicate);
            insn  =  op2.getInstructions(insn,classFile, asPredicate);

            if (genericOp != EQ && genericOp != NE) {
                throw new FatalInternalException("Bad op: " + genericOp);
            }
            int specificEqOp ;
	    
	    if (operationType == String.class) {
		return getStringInstructions(insn,classFile) ;
	    }

            if (operationType == boolean.class || operationType == byte.class || 
		operationType == short.class || operationType == char.class || 
		operationType == int.class) {
		    specificEqOp = (genericOp==EQ) ? 159 : 160 ;
            } else if (!operationType.isPrimitive()) {
		    specificEqOp = (genericOp==EQ) ? 165 : 166 ;
	    } else {
                    if (operationType == double.class) {
                        insn = insn.append(Insn.create(151));
                    } else if (operationType == float.class) {
                        insn = insn.append(Insn.create(149));
                    } else if (operationType == long.class) {
                        insn    = insn.append(Insn.create(148));
                    } else throw new FatalInternalException("Unknown operation type: " + operationType);

		    specificEqOp = (genericOp==EQ) ? 153 : 154 ;
            }

            return branchToBoolean(insn,specificEqOp,true);
        }
        
        String operatorImage() {
            switch (genericOp) {
                case EQ:    return "==";
                case NE:    return "!=";
                default:    throw new FatalInternalException("Bad op: " + genericOp);
            }
        }

	/**
	 * Splits into two paths that meet at z: one uses the reference comparison that Object operands
	 * get, the other calls String.equals, so contents rather than identity decide.
	 */
	private Insn getStringInstructions(Insn insn, ClassFile classFile) {
	    InsnTarget a = new InsnTarget() ;
	    InsnTarget z = new InsnTarget() ;

	    insn = insn.append(Insn.create(92)) ;
	    insn = insn.append(Insn.create(87)) ;
	    insn = insn.append(Insn.create(199,a)) ;
	    insn = branchToBoolean(insn,(genericOp==EQ ? 165 : 166), true) ;
	    insn = insn.append(Insn.create(167,z)) ;
	    insn = insn.append(a).append(Insn.create(182, classFile.pool().addMethodRef("java/lang/String", "equals", "(Ljava/lang/Object;)Z"))) ;
	    // NE flips the equals result the same way Unary compiles a logical complement; the
	    // reference-comparison path already honors NE through its own branch choice.
	    if (genericOp == NE) {
		// Logically flip the value
		insn = insn.append(Insn.create(4)) ;
		insn = insn.append(Insn.create(130)) ;
	    }
	    insn = insn.append(z) ;
	    return insn ;
	}
    }  // End inner Class Equality definition

    /**
     * An inner Class for representing explicit and inserted
     * Cast expressions.
     */
    public class Cast extends UnaryExpr implements Lvalue {
        Class target;

	/**
         * @param target The target type.
         */
        public Cast(int pos, Class target, Expr op) {
            // Casts are checked once, when built: "(int) 2.5" and "(String) obj" pass, "(boolean)
            // 1" is rejected. Casts inserted by promotion pass the same check.
            super(pos,op);
            this.target = target ;

            boolean castOk = false;
	    Class source = op.getResultType() ;

	    if (canCast(source,target)) castOk = true ;

	    if (!castOk) {
		error("Bad cast from " + quote(source) + " to " + quote(target)) ;
	    }
        }

	/**
	 * A cast over a path keeps the path's index, so "(long) age < 5L" can still use an index on
	 * "age".
	 */
	public IndexDescriptor getIndex(boolean ordered) {
	    if (op instanceof Lvalue) return ((Lvalue)op).getIndex(ordered);
	    else return null;
	}

	public String getIndexString() {
	    if (op instanceof Lvalue) return ((Lvalue)op).getIndexString();
	    else return null ;
	}
	
        /**
         * Casts only pass their operand's path through; they never store one.
         */
        public void setIndexString(String indexString) {
            throw new FatalInternalException("setIndexString(): invoked on a Cast expression");
        }

        public Class  getResultType() {
            return target;
        }

        boolean isInvariant() {
            return op.isInvariant();
        }

        /**
         * A cast of a null-typed operand, or to the operand's own type, is dropped.
         * A cast of a primitive literal is folded into a literal of the target type.
         * Other casts are kept.
         */
        public Expr getFoldedExpr() {
            // Folds the operand first. A null-typed operand, or one already of the target type,
            // drops the cast; reference casts stay; a primitive literal becomes a literal of the
            // target through the Literal converters, so (long) 3 gives 3L, (int) 2.9 gives 2 and
            // (byte) 300 gives 44. A cast on a non-literal primitive stays.
            op  =  op.getFoldedExpr();
	    Class source = op.getResultType() ;

            if (source == null || source==target) {
                return op;
            } else if (!source.isPrimitive()) {
                return this;
            }

            // Both source and target are primitive types.
            if (op instanceof Literal) {
                Literal literal = (Literal)op;

                if (target == byte.class) {
                    return new Literal(pos, new Byte((byte)literal.intValue()));
                } else if (target == short.class) {
                    return new Literal(pos, new Short((short)literal.intValue()));
                } else if (target == char.class) {
                    return new Literal(pos, new Character((char)literal.intValue()));
                } else if (target == int.class) {
                    return new Literal(pos, new Integer(literal.intValue()));
                } else if (target == long.class) {
                    return new Literal(pos, new Long(literal.longValue()));
                } else if (target == float.class) {
                    return new Literal(pos, new Float(literal.floatValue()));
                } else if (target == double.class) {
                    return new Literal(pos, new Double(literal.doubleValue()));
                }
            }

            return this;
        }
        
        /**
         * A reference target gets one instruction naming the target class, even for a cast that
         * cannot fail. Primitive casts pick conversions by source and target: long, float and
         * double targets need one instruction, while int, short, byte and char targets first bring
         * long, float and double down to int and then narrow, so double to byte takes two.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            insn = op.getInstructions(insn, classFile, asPredicate);

            if (!target.isPrimitive()) {
                return insn.append(Insn.create(192, classFile.pool().addClass(Utilities.getClassVMName(target))));
            }

	    Class source = op.getResultType() ;

            if (target==source) return insn;

            int specificOpcode ;
            if (target == long.class) {
                if (source == float.class) specificOpcode = 140 ;
                else if (source == double.class) specificOpcode = 143 ;
                else specificOpcode = 133 ; // source byte, short, char, or int
                return insn.append(Insn.create(specificOpcode));
            } else if (target == float.class) {
                if (source == long.class) specificOpcode = 137 ;
                else if (source == double.class) specificOpcode = 144 ;
                else specificOpcode = 134 ;
                return insn.append(Insn.create(specificOpcode));
            } else if (target == double.class) {
                if (source == long.class) specificOpcode = 138 ;
                else if (source == float.class) specificOpcode = 141 ;
                else specificOpcode = 135; // source byte, short, char, or int
                return insn.append(Insn.create(specificOpcode));
            } else {
                // Cast to int first, then narrow to byte, short or char.
                if (source == long.class) {
                    insn = insn.append(Insn.create(136));
                } else if (source == float.class) {
                    insn = insn.append(Insn.create(139));
                } else if (source == double.class) {
                    insn = insn.append(Insn.create(142));
                }
                if (target == byte.class)  {
                    specificOpcode = 145 ;
                }  else if (target == short.class) {
                    specificOpcode = 147 ;
                } else if (target == char.class) {
                    specificOpcode = 146 ;
                } else return insn ; // The only remaining cast case is "to int".

		return insn.append(Insn.create(specificOpcode)) ;
            }
        }

        public String toString() {
            return identityToString() + ": target=" + target + ", " + super.toString() ;
        }

        String toPrintString() {
            return "{(" + target.getName() + ") " +
                            op.toPrintString() +
                   "}";
        }

        void print(PrintWriter out, int indentLevel) {
            String text = indentedString(indentLevel,toPrintString());
            if (text.length() > 80) {
                out.println(indentedString(indentLevel, "{"));
                out.println(indentedString(indentLevel, "(" + target.getName() + ")"));
                op.print(out,indentLevel+1);
                out.println(indentedString(indentLevel, "}"));
            } else {
                out.println(text);
            }
        }
    }  // End inner Class Cast definition

    /**
     * Perform unary numeric promotion:
     * byte, short and char become int. Other types are not changed.
     * @see <i>S5.6.1</i>
     */
    Expr unaryPromotion(Expr op) {
        // Matches Java's rule, so -b for a byte b has type int.
        Class t = op.getResultType();
        if ((t==byte.class)  ||
            (t==char.class)  ||
            (t==short.class))
        {
            return new Cast(op.pos, int.class,op);
        }
        return op;
    }

    /** A inner Class for unary operations ! ~ -
     */
    public class Unary extends UnaryExpr {
        byte genericUnaryOp;

        /**
         * @param pos  The source position.
         * @param newOp The operand
         */
        public Unary(int pos,byte genericUnaryOp, Expr newOp) {
            // The operand is promoted first, so byte, short and char behave as int. Allowed pairs:
            // ! on boolean; ~ and - on int and long; only - on float and double. Anything else,
            // such as ~ on a double or ! on an int, is reported with carets at the operator and
            // the operand.
            super(pos,newOp);
            this.genericUnaryOp = genericUnaryOp;
	    Class t = null ;
            boolean typeMismatch = true ;
            op = unaryPromotion(op);
            t = op.getResultType();

            if (t == boolean.class) {
                if (genericUnaryOp == LOGICAL_COMPLEMENT) {
                    typeMismatch = false;
                }
            } else if (t == int.class || t == long.class) {
                if (genericUnaryOp != LOGICAL_COMPLEMENT ) {
                    typeMismatch = false;
                }
            } else if ((t == float.class) || (t == double.class)) {
                if (genericUnaryOp == UNARY_MINUS) {
                    typeMismatch = false ;
                }
            }

            if (typeMismatch) {
                int posList[] = { pos, op.pos };
                error(posList,"Illegal operand for operator");
            }
        }

        /**
         * Fold the operator into a literal if the operand is a literal.
         */
        public Expr getFoldedExpr() {
	    // Folds a literal operand: ~5 gives -6, !true gives false, -(2.5f) gives -2.5f. Negating
	    // Integer.MIN_VALUE or Long.MIN_VALUE leaves the value unchanged, as Java's wrapping
	    // arithmetic does.
	    Expr result = this ;

            op  =  op.getFoldedExpr();

            Class t = op.getResultType();
            if (op instanceof Literal) {
                // constant, lets fold expression
                Literal literal = (Literal)op;
                Object  litValue = null;
            switch (genericUnaryOp) {
            case BITWISE_COMPLEMENT:
                if (t == int.class) {
                    litValue = new Integer(~(literal.intValue()));
                } else if (t == long.class) {
                    litValue = new Long(~(literal.longValue()));
                } else
                    throw new FatalInternalException("Bad type: " + t);
                break;
                case LOGICAL_COMPLEMENT:
                    litValue = new Boolean((! literal.booleanValue()));
                    break;
                    case UNARY_MINUS:
                    if (t == int.class) {
                        if (literal.intValue()==Integer.MIN_VALUE) {
                            litValue = new Integer(literal.intValue());
                        } else {
                            litValue = new Integer(-literal.intValue());
                        }
                    } else if (t == long.class) {
                        if (literal.longValue()==Long.MIN_VALUE) {
                            litValue = new Long(literal.longValue());
                         } else {
                            litValue = new Long(-literal.longValue());
                        }
                    } else if (t == float.class) {
                        litValue = new Float(-literal.floatValue());
                    } else if (t == double.class) {
                        litValue = new Double(-literal.doubleValue());
                    }  else {
                        throw new FatalInternalException("Bad type: " + t);
                    }
                    break;
                    default:
                         throw new FatalInternalException("Bad op: " + genericUnaryOp);
                    }
                result = new Literal( op.pos, litValue);
            }

            return result ;
        }

        /**
         * The operand's type after promotion, so -b for a byte b is int and !x stays boolean.
         */
        public Class getResultType() {
            return op.getResultType() ;
        }

        boolean isInvariant() {
            return op.isInvariant();
        }

        /**
         * Only ! can be a condition. The complement cannot reach an index, so it filters the whole
         * collection; after normalization such nodes remain only around operands that cannot take
         * a negation themselves, such as boolean fields, free variables, instanceof and pattern
         * matches.
         */
        QueryEvalNode collOpt() {
            if (genericUnaryOp != LOGICAL_COMPLEMENT) badCollOptCall();
            // Non optimized operators
                return new FilterEvalNode(new CollectionEvalNode(), this);
        }

        /**
         * Eliminate the complement: returns the operand if notOperand is true,
         * or op.notOpt(true) otherwise.
         */
        Expr notOpt(boolean notOperand) {
            // Removes the complement: with notOperand false, !x becomes x negated through
            // x.notOpt(true), so !(a < b) gives a >= b; with notOperand true the two negations
            // cancel and the operand is returned, so !!x gives x.
            if (genericUnaryOp != LOGICAL_COMPLEMENT) badNotOptCall();

            if (notOperand) {
                op.notOpt(notOperand==false);
                return op;
            } else return op.notOpt(true);
        }

        /**
         * - uses the negation instruction of the operand's type; ! and ~ reuse the XOR
         * instructions listed in Bitwise.getInstructions, combining the value with a constant, so
         * ~x on long is x ^ -1L.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            insn = op.getInstructions(insn, classFile, asPredicate);
            Class operationType = getResultType() ;
	    if (genericUnaryOp == UNARY_MINUS) {
                    if (operationType == byte.class || operationType == short.class ||
                        operationType == char.class || operationType == int.class) {
                    return insn.append(Insn.create(116));
                } else if (operationType == long.class) {
                    return insn.append(Insn.create(117));
                } else if (operationType == float.class) {
                    return insn.append(Insn.create(118));
                } else if (operationType == double.class) {
                    return insn.append(Insn.create(119));
                } else throw new FatalInternalException("Bad UNARY_MINUS type: " + operationType);
	    } else if (genericUnaryOp == LOGICAL_COMPLEMENT) {
                if (operationType == boolean.class) {
		    // utilize the fact that true is 1 and false is 0
                    insn    = insn.append(Insn.create(4));
                    return insn.append(Insn.create(130));
                } else throw new FatalInternalException("Bad LOGICAL_COMPLEMENT type: " + operationType);
	    } else if (genericUnaryOp == BITWISE_COMPLEMENT) {
                if (operationType == byte.class || operationType == short.class ||
                    operationType == char.class || operationType == int.class) {
		    insn = insn.append(Insn.create(2)) ;
		    return insn.append(Insn.create(130)) ;
                } else if (operationType == long.class) {
		    insn = insn.append(InsnUtils.longConstant(-1L,classFile.pool())) ;
                    return insn.append(Insn.create(131)) ;
                } else throw new FatalInternalException("Bad BITWISE_COMPLEMENT type: " + operationType);
	    } else {
                throw new FatalInternalException("Bad op: " + genericUnaryOp);
	    }
        }

        public String toString() {
            String result = identityToString() + ": operator=" ;
            switch (genericUnaryOp) {
            case BITWISE_COMPLEMENT: result += "~"; break;
            case LOGICAL_COMPLEMENT: result += "!"; break;
            case UNARY_MINUS:        result += "-"; break;
            default:
            throw new FatalInternalException("Bad op: " + genericUnaryOp);
            }
            return result + ", " + super.toString() ;
        }

        String toPrintString() {
            String result = "{";
            switch (genericUnaryOp) {
            case BITWISE_COMPLEMENT: result += "~"; break;
            case LOGICAL_COMPLEMENT: result += "!"; break;
            case UNARY_MINUS:        result += "-"; break;
            default:
            throw new FatalInternalException("Bad op: " + genericUnaryOp);
            }
            return result + " " + op.toPrintString() + "}";
        }

        void print(PrintWriter out, int indentLevel) {
            String text = indentedString(indentLevel,toPrintString());
            if (text.length() > 80) {
                out.println(indentedString(indentLevel,"{"));
                out.print(indentedString(indentLevel,""));
                switch (genericUnaryOp) {
                case BITWISE_COMPLEMENT: out.println("~"); break;
                case LOGICAL_COMPLEMENT: out.println("!"); break;
                case UNARY_MINUS:        out.println("-"); break;
                default:
                throw new FatalInternalException("Bad op: " + genericUnaryOp);
                }
                op.print(out,indentLevel+1);
                out.println(indentedString(indentLevel,"}"));
            } else {
                out.println(text);
            }
        }
    }   // End inner Class Unary definition

    /** An inner Class for Arithmetic operations: * / % + -
     */
    public class Arithmetic extends BinaryExpr {

        /**
         * + accepts a String on either side and then concatenates whatever the other side is; *,
         * /, % and - require numbers on both sides. "a" + 1 is String, 1 + 2L is long after
         * promotion, and true * 2 is rejected at the first operand.
         */
        public Arithmetic(int pos, byte genericArithOp, Expr op1, Expr op2) {
            super(pos, genericArithOp, op1, op2);
            operationType = op1.getResultType() ;
            Class t1 = op1.getResultType();
            Class t2 = op2.getResultType();

            switch(genericArithOp) {
                case MUL: case DIV: case REM: case ADD: case SUB:
                    if (genericArithOp==ADD) {
                        if ((isNumericType(t1) || (t1==String.class) || (t2 == String.class))) {
                            if (! (isNumericType(t2) || (t1==String.class) || (t2 == String.class) )) {
                                int posList[] = { pos, op2.pos };
                                error(posList,"Type must be numeric or String for this operator");
                            }
                        } else {
                            int posList[] = { op1.pos, pos };
                            error(posList,"Type must be numeric or String for this operator");
                        }
                    } else if (! isNumericType(t1)) {
                        int posList[] = { op1.pos, pos };
                        error(posList,"Type must be numeric for this operator");
                    } else if (! isNumericType(t2)) {
                        int posList[] = { pos, op2.pos };
                        error(posList,"Type must be numeric for this operator");
                    }

                    if (t1==String.class || t2==String.class) {
                        operationType = String.class;
                    } else {
                        operationType = doBinaryNumericPromotions();
                    }
                    break;
                    default:
                        throw new FatalInternalException("Bad arithmetic operator: " + genericArithOp);
                        }
        }
                
        /**
         * Folds two literal operands in operationType with Java arithmetic: 7 / 2 gives 3, 7 % 3
         * gives 1, 1.0 / 0 gives Infinity after the 0 is promoted to 0.0, and Integer.MAX_VALUE +
         * 1 wraps to Integer.MIN_VALUE. For Strings, "n=" + 5 gives "n=5" and 5 + "x" gives "5x".
         */
        public Expr getFoldedExpr() {
	    Expr result = this ;
	    
            // First constant fold the expression
            op1  =  op1.getFoldedExpr();
            op2  =  op2.getFoldedExpr();

	    if (op1 instanceof Literal && op2 instanceof Literal) {
		
                Literal literal1 = (Literal)op1;
                Literal literal2 = (Literal)op2;

		Object objectResult = null;
		
                if (operationType == int.class) {
		    int intResult = 0;
                    int i1 = literal1.intValue();
                    int i2 = literal2.intValue();

                    switch(genericOp) {
                        case MUL: intResult = (i1 * i2);    break;
                            case DIV: intResult = (i1 / i2);    break;
                                case REM: intResult = (i1 % i2);    break;
                                    case ADD: intResult = (i1 + i2);    break;
                                        case SUB: intResult = (i1 - i2);    break;
                                            default:
                    }
		    objectResult = new Integer(intResult);
                } else if (operationType == long.class) {
    		    long longResult = 0L;
                    long l1 = literal1.longValue();
                    long l2 = literal2.longValue();

                    switch(genericOp) {
                        case MUL: longResult = (l1 * l2);    break;
                            case DIV: longResult = (l1 / l2);    break;
                                case REM: longResult = (l1 % l2);    break;
                                    case ADD: longResult = (l1 + l2);    break;
                                        case SUB: longResult = (l1 - l2);    break;
                                            default:
                    }
		    objectResult = new Long(longResult);
                } else if (operationType == float.class) {
			float floatResult = 0.0f;
                    float f1 = literal1.floatValue();
                    float f2 = literal2.floatValue();

                    switch(genericOp) {
                        case MUL: floatResult = (f1 * f2);    break;
                            case DIV: floatResult = (f1 / f2);    break;
                                case REM: floatResult = (f1 % f2);    break;
                                    case ADD: floatResult = (f1 + f2);    break;
                                        case SUB: floatResult = (f1 - f2);    break;
                                            default:
                    }
		    objectResult = new Float(floatResult);
                } else if (operationType == double.class) {
		    double doubleResult = 0.0d ;
                    double d1 = literal1.doubleValue();
                    double d2 = literal2.doubleValue();

                    switch(genericOp) {
                        case MUL: doubleResult = (d1 * d2);    break;
                            case DIV: doubleResult = (d1 / d2);    break;
                                case REM: doubleResult = (d1 % d2);    break;
                                    case ADD: doubleResult = (d1 + d2);    break;
                                        case SUB: doubleResult = (d1 - d2);    break;
                                            default:
                    }
		    objectResult = new Double(doubleResult);
                } else if (operationType == String.class) {
		    // One operand is a String; concatenate it with the other operand's value
		    if (literal1.getResultType() == String.class) {
                        // The other side is added through string concatenation of its wrapper, so
                        // a Character 'c' adds "c", a Long 5 adds "5" and a null literal adds
                        // "null".
                        objectResult = new String(literal1.stringValue() + literal2.value);
		    } else {
                        objectResult = new String(literal1.value + literal2.stringValue());
		    }
                } else {
                    throw new FatalInternalException("Bad type: " + operationType);
                }

		result = new Literal( op1.pos, objectResult);
            }

	    return result ;
        }  // end getFoldedExpr

        public Class getResultType() {
            return operationType ;
        }
        
        final boolean isInvariant() {
            return op1.isInvariant() && op2.isInvariant();
        }
        
        /**
         * Operands were promoted at construction, so both already have operationType and one
         * instruction from the table for that type and operator finishes the job.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            if (operationType == String.class) return getStringInstructions(insn,classFile, asPredicate) ;
	    
	    insn    =  op1.getInstructions(insn,classFile, asPredicate);
            insn    =  op2.getInstructions(insn,classFile, asPredicate);

            int op  =  0;

            if (operationType == byte.class || operationType == short.class ||
		operationType == char.class || operationType == int.class) {
                switch(genericOp) {
                    case MUL:     op = 104; break;
                    case DIV:     op = 108; break;
                    case REM:     op = 112; break;
                    case ADD:    op = 96; break;
                    case SUB:     op = 100; break;
                }
            } else if (operationType == long.class) {
                switch(genericOp) {
                    case MUL:     op = 105; break;
                    case DIV:     op = 109; break;
                    case REM:     op = 113; break;
                    case ADD:    op = 97; break;
                    case SUB:     op = 101; break;
                }
            } else if (operationType == float.class) {
                switch(genericOp) {
                    case MUL:     op = 106; break;
                    case DIV:     op = 110; break;
                    case REM:     op = 114; break;
                    case ADD:    op = 98; break;
                    case SUB:     op = 102; break;
                }
            } else if (operationType == double.class) {
                switch(genericOp) {
                    case MUL:     op = 107; break;
                    case DIV:     op = 111; break;
                    case REM:     op = 115; break;
                    case ADD:    op = 99; break;
                    case SUB:     op = 103; break;
                }
            } else throw new FatalInternalException("Bad type: " + operationType);
   
            return insn.append(Insn.create(op));
	}
        
        /**
         * Builds a StringBuffer from String.valueOf of the first operand, appends the second and
         * calls toString; valueOf turns a null first operand into "null".
         */
        private Insn getStringInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            ConstantPool pool = classFile.pool();
            insn = insn.append(Insn.create(187, pool.addClass("java/lang/StringBuffer")));
            insn = insn.append(Insn.create(89));
            insn = op1.getInstructions(insn,classFile, asPredicate);
	    // Always treat the string concatenation <i>as if</i> it is implemented with "" + operand.
            insn = insn.append(Insn.create(184, pool.addMethodRef("java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;")));

            insn = insn.append(Insn.create(183, 
					   pool.addMethodRef("java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V")));
            insn = op2.getInstructions(insn,classFile, asPredicate);
            insn = insn.append(Insn.create(182, 
					   pool.addMethodRef("java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;")));
            insn = insn.append(Insn.create(182, 
					   pool.addMethodRef("java/lang/StringBuffer", "toString", "()Ljava/lang/String;")));
            return insn;
        }
        
        String operatorImage() {
            switch (genericOp) {
                case MUL:      return "*";
                case DIV:      return "/";
                case REM:      return "%";
                case ADD:      return "+";
                case SUB:      return "-";
                default:       return null;
            }
        }
    }  // End inner Class Arithmetic definition

    /** An inner Class for shift operations: << >> >>>
     */
    public class Shift extends BinaryExpr {
        /**
         * Both operands must be integral, and each is promoted on its own rather than together:
         * the result type comes from the left operand alone, so int << long stays int and a byte
         * >> 2 becomes int.
         */
        public Shift(int pos, byte genericShiftOp, Expr op1, Expr op2) {
            super(pos, genericShiftOp, op1, op2);

            switch (genericShiftOp) {
                case LEFT_SHIFT: case RIGHT_SHIFT: case RIGHT_UNSIGNED_SHIFT:
                    Class t1 = op1.getResultType();
                Class t2 = op2.getResultType();

                // Report errors if either op isn't an integral type
                if (! isIntegralType(t1)) error(op1.pos, "Operand must be an integral type");
               	if (! isIntegralType(t2)) error(op2.pos, "Operand must be an integral type");

                // Unary promotions (byte,char,short => int)
                this.op1 = unaryPromotion(op1);
                this.op2 = unaryPromotion(op2);
                operationType = this.op1.getResultType() ;
                break;
                default:
                    throw new FatalInternalException("Bad shift operator: " + genericShiftOp);
            }
        }
        
        /**
         * Folds with Java shift semantics after narrowing the distance to int: only the low 5 bits
         * count for int and the low 6 for long, so 1 << 33 gives 2, -8 >> 1 gives -4 and -8 >>> 28
         * gives 15.
         */
        public Expr getFoldedExpr() {
	    Expr result = this ;
	    
            // First constant fold the expression
            op1  =  op1.getFoldedExpr();
            op2  =  op2.getFoldedExpr();

            if ((op1 instanceof Literal) && (op2 instanceof Literal)) {
	
                Class t2 = op2.getResultType();
                Literal literal1 = (Literal)op1;
                Literal literal2 = (Literal)op2;
		long l2 ; /* the shift distance */
		if (t2==int.class) {
		    l2 = literal2.intValue() ;
		} else {
                    l2 = literal2.longValue() ;
		}
		
                if (operationType  == int.class) {
                    int i1 =literal1.intValue();
                    switch (genericOp) {
                        case LEFT_SHIFT:
                        result = new Literal(op1.pos, new Integer(i1 << (int)l2));
		        break ;
                        case RIGHT_SHIFT:
                        result = new Literal(op1.pos, new Integer(i1 >> (int)l2));
		        break ;
                        case RIGHT_UNSIGNED_SHIFT:
                        result = new Literal(op1.pos, new Integer(i1 >>> (int)l2));
		        break ;
                    default:
                    }
                } else if (operationType == long.class) {
                    long l1 = literal1.longValue();	
                    switch (genericOp) {
                        case LEFT_SHIFT:
                        result = new Literal(op1.pos, new Long(l1 << (int)l2));
		        break ;
                        case RIGHT_SHIFT:
                        result = new Literal(op1.pos, new Long(l1 >> (int)l2));
		        break ;
                        case RIGHT_UNSIGNED_SHIFT:
                        result = new Literal(op1.pos, new Long(l1 >>> (int)l2));
		        break ;
                    default:
                    }
                } else {
                    throw new FatalInternalException("Bad type: " + operationType);
                }
            }
	    
            return result ;
        }

        public Class getResultType() {
            return operationType ;
        }
	
        final boolean isInvariant() {
            return op1.isInvariant() && op2.isInvariant();
        }

        /**
         * Compile the shift operator.
         * The operands are assumed to have been promoted already.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            insn    =  op1.getInstructions(insn,classFile, asPredicate);
            insn    =  op2.getInstructions(insn,classFile, asPredicate);
            // The shift instructions take an int distance, so a long distance is narrowed with l2i.
            if (op2.getResultType() == long.class) insn = insn.append(Insn.create(136));

            int op = 0;

            if (operationType == byte.class || operationType == short.class ||
		operationType == char.class || operationType == int.class) {
                switch (genericOp) {
                    case LEFT_SHIFT:        op = 120;  break;
                    case RIGHT_SHIFT:   op = 122;  break;
                    case RIGHT_UNSIGNED_SHIFT: op = 124; break;
                    default:
                }
            } else if (operationType == long.class) {
                switch (genericOp) {
                    case LEFT_SHIFT:        op = 121;  break;
                    case RIGHT_SHIFT:   op = 123;  break;
                    case RIGHT_UNSIGNED_SHIFT: op = 125; break;
                    default:
                }
            } else throw new FatalInternalException("Bad type: " + operationType);
	    
            return insn.append(Insn.create(op));
        }
        
        String operatorImage() {
            switch (genericOp) {
                case LEFT_SHIFT:            return "<<";
                case RIGHT_SHIFT:       return ">>";
                case RIGHT_UNSIGNED_SHIFT:  return ">>>";
            default:
            }
        
            return null;
        }
    }  // End of Shift inner Class definition

    /** An inner Class for bitwise operations: & | ^
     */
    public class Bitwise extends BinaryExpr {
        /**
         * The operands must be both boolean or both integral. Booleans stay boolean and are
         * evaluated without short-circuit; integral operands get binary promotion, so 5 | 2L is
         * long, and true & 1 is rejected as mismatched.
         */
        public Bitwise(int pos, byte genericBitOp, Expr op1, Expr op2) {
            super(pos, genericBitOp, op1, op2);

            switch (genericBitOp) {
                case AND: case OR: case XOR:
                    Class t1 = op1.getResultType();
                Class t2 = op2.getResultType();

                if (typesMismatched(t1, t2)) {
                    int posList[] = { op1.pos, pos, op2.pos };
                    error(posList,"Types mismatched in bitwise " +
                                        "operation; operand types: " + quote(t1) + " and " + quote(t2));
                }

                if (!(t1==boolean.class || isIntegralType(t1))) error(op1.pos, "Operand must be a boolean or an integral type");
                if (!(t2==boolean.class || isIntegralType(t2))) error(op2.pos, "Operand must be a boolean or an integral type");

                if (t1 != boolean.class) {
                    operationType = doBinaryNumericPromotions();
                } else {
                    operationType = boolean.class;
                }
                break;
                default:
                    throw new FatalInternalException("Bad bitwise operator: " + genericBitOp);
            }
        }
        
        /**
         * Folds two literals: 6 & 3 gives 2, 6 | 3 gives 7, 6 ^ 3 gives 5, true ^ true gives
         * false.
         */
        public Expr getFoldedExpr() {
	    Expr result = this ;
	    
            // First constant fold the expression
            op1 =  op1.getFoldedExpr();
            op2 =  op2.getFoldedExpr();

	    if (op1 instanceof Literal && op2 instanceof Literal) {
                Literal literal1 = (Literal)op1;
                Literal literal2 = (Literal)op2;
	        Object objectResult = null ;
		
                if (operationType == boolean.class) {
		    boolean boolResult = false ;
                    boolean b1 = literal1.booleanValue();
                    boolean b2 = literal2.booleanValue();

		    switch (genericOp) {
                        case AND:
                            boolResult = b1 & b2;
			    break ;
                            case OR:
                            boolResult = b1 | b2;
			    break ;
                            case XOR:
                            boolResult = b1 ^ b2;
			    break ;
                        default:
		    }

		    objectResult = new Boolean(boolResult) ;
                } else if (operationType == int.class) {
                    int intResult = 0 ;
                    int i1 = literal1.intValue();
                    int i2 = literal2.intValue();

		    switch (genericOp) {
                        case AND:
			    intResult = i1 & i2;
			    break ;
                        case OR:
			    intResult = i1 | i2 ;
			    break ;
                        case XOR:
			    intResult = i1 ^ i2 ;
                        default:
		    }
		    
		    objectResult = new Integer(intResult) ;
                } else if (operationType == long.class) {
		    long longResult = 0 ;
                    long l1 = literal1.longValue();
                    long l2 = literal2.longValue();
		    
                    switch (genericOp) {
                        case AND:
                            longResult = l1 & l2;
			    break ;
                            case OR:
                            longResult = l1 | l2;
			    break ;
                            case XOR:
                            longResult = l1 ^ l2;
                        default:
                    }

		    objectResult = new Long(longResult) ;
                } else throw new FatalInternalException("Bad type: " + operationType);
		
		result = new Literal(op1.pos,objectResult) ;
            }
	    
            return result ;
        }

        public Class getResultType() {
            return operationType;
        }

        final boolean isInvariant() {
            return op1.isInvariant() && op2.isInvariant();
        }

        /**
         * Rewritten as expr == true, like MemberSelect; Bitwise has no index path, so
         * Equality.collOpt ends with a filter over the whole collection.
         */
        QueryEvalNode collOpt() {
            if (getResultType()!=boolean.class) {
                    badCollOptCall();
            }
            return new Equality(pos,EQ, this, new Literal(pos,new Boolean(true))).collOpt();
        }

        /**
         * Negation is not pushed through &, | or ^, so a complement is wrapped around the node.
         */
        Expr notOpt(boolean notOperand) {
            if (getResultType() != boolean.class) badNotOptCall();
            return  (notOperand) ? new Unary(pos,LOGICAL_COMPLEMENT,this) : this ;
        }

        /**
         * Booleans are ints in the generated code, so they share the int instructions; long has
         * its own set.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            insn    =  op1.getInstructions(insn,classFile, asPredicate);
            insn    =  op2.getInstructions(insn,classFile, asPredicate);

            int op  =  0;

            if (operationType == boolean.class || operationType == byte.class || operationType==short.class  || 
		operationType == char.class || operationType == int.class) {
                switch (genericOp) {
                    case AND: op = 126; break;
                        case OR:  op = 128;  break;
                            case XOR: op = 130; break;
                                default:
			        throw new FatalInternalException("Bad op: " + genericOp);
                }
            } else if (operationType == long.class) {
                switch (genericOp) {
                    case AND: op = 127; break;
                        case OR:  op = 129;  break;
                            case XOR: op = 131; break;
                                default:
			        throw new FatalInternalException("Bad op: " + genericOp);
                }
            }  else throw new FatalInternalException("Bad type: " + operationType);

            return insn.append(Insn.create(op));
        }
        
        String operatorImage() {
            switch (genericOp) {
                case AND: return "&" ;
                case OR:  return "|" ;
                case XOR: return "^" ;
                default:  throw new FatalInternalException("Bad op: " + genericOp);
            }
        }
    }  // End of Bitwise inner class definition

    public class InstanceOf extends Expr {
        Expr op1;
        Class op2;

        /**
         * The left side must be a reference or null, the right side a reference type, and a cast
         * between them must be possible: for a String field, "name instanceof Integer" is rejected
         * because String and Integer are unrelated classes, while "obj instanceof String" for an
         * Object field passes.
         */
        public InstanceOf(int pos, Expr op1, Class op2) {
            super(pos);
            this.op1 = op1;
            this.op2 = op2;

            // The first operand must be a reference (or null) and the second a
            // non-primitive type that the first could be cast to.

            Class t1 = op1.getResultType();
            if (t1 != null && t1.isPrimitive()) {
                int posList[] = { op1.pos, pos };
                error(posList, "First operand must be a reference type for instanceof");
            }

            if (op2.isPrimitive()) {
                error(pos, "Second operand must be a class name for instanceof");
            }

            if (!(canCast(t1, op2))) {
                error(pos,"It is impossible for an expression of type '" + t1 + "' to be an instance of '" + op2 + "'");
            }
        }

        /**
         * Not folded, not even for a null literal on the left.
         */
        public Expr getFoldedExpr() {
            return this;
        }

        public Class getResultType() {
            return boolean.class ;
        }

        Expr notOpt(boolean notOperand) {
            return (notOperand) ? new Unary(pos,LOGICAL_COMPLEMENT,this) : this ;
        }

        /**
         * instanceof never uses an index; it always filters the whole collection.
         */
        public QueryEvalNode collOpt() {
			return new FilterEvalNode(new CollectionEvalNode(), this);
        }

        final boolean isInvariant() {
            return op1.isInvariant();
        }

        /**
         * One instruction naming op2's class finishes the test on the pushed value; no null guard
         * is added beyond what op1 emits.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            insn = op1.getInstructions(insn, classFile, asPredicate);
			insn = insn.append(Insn.create(193, classFile.pool().addClass(Utilities.getClassVMName(op2))));
			
            return insn;
        }

        public String toString() {
            return identityToString() + ": op1=" + op1.identityToString() + ", op2=" + op2.toString() + ", " +
                   super.toString() ;
        }

		String toPrintString() {
			return "{" + op1.toPrintString() + " instanceof " + op2.getName() + "}";
		}

		void print(PrintWriter out, int indentLevel) {
			String text = indentedString(indentLevel, toPrintString());
			if (text.length() > 80) {
				out.println(indentedString(indentLevel, "{"));
				op1.print(out, indentLevel + 1);
				out.println(indentedString(indentLevel, "instanceof"));
				out.println(indentedString(indentLevel+1, op2.getName()));
				out.println(indentedString(indentLevel, "}"));
			} else {
				out.println(text);
			}
		}
    }  // End of InstanceOf inner class definition

    /**
     * Return the smaller of two Strings compared the same way as java.lang.String.compareTo() does.
     * Special rules:
     * <ol>
     * <li> if either is null, null is returned
     * <li> IndexFilterEvalNode.UNBOUND_LOW is smaller than any string
     * <li> IndexFilterEvalNode.UNBOUND_HIGH is larger than any string
     * </ol>
     */
    public static String minString(String x, String y) {
	// The UNBOUND markers are recognized by identity (==), so only those exact String objects act
	// as bounds, whatever their contents. Null wins here: minString(null, "a") is null, while
	// maxString(null, "a") is "a". minString("b", "a") gives "a".
	if (x == null || y==null) return null;
	else if (x==IndexFilterEvalNode.UNBOUND_LOW || y==IndexFilterEvalNode.UNBOUND_LOW) return IndexFilterEvalNode.UNBOUND_LOW;
	else if (x==IndexFilterEvalNode.UNBOUND_HIGH) return y;
	else if (y==IndexFilterEvalNode.UNBOUND_HIGH) return x;
	else if (x.compareTo(y) < 0) return x;
	else return y;
    }

    /**
     * Return the larger of two Strings compared the same way as java.lang.String.compareTo() does.
     * Special rules:
     * <ol>
     * <li> if one is null, the other is returned
     * <li> IndexFilterEvalNode.UNBOUND_HIGH is larger than any string
     * <li> IndexFilterEvalNode.UNBOUND_LOW is smaller than any string
     * </ol>
     */
    public static String maxString(String x, String y) {
	// Mirror of minString with UNBOUND_HIGH winning, except that a null on either side is skipped
	// rather than returned.
	if (x == null) return y;
	else if (y==null) return x;
	else if (x==IndexFilterEvalNode.UNBOUND_HIGH || y==IndexFilterEvalNode.UNBOUND_HIGH) return IndexFilterEvalNode.UNBOUND_HIGH;
	else if (x==IndexFilterEvalNode.UNBOUND_LOW) return y;
	else if (y==IndexFilterEvalNode.UNBOUND_LOW) return x;
	else if (x.compareTo(y) > 0) return x;
	else return y;
    }

    public class MinOrMax extends BinaryExpr {
        /**
         * String against String or the null literal compares as String; compatible numeric types
         * get binary promotion; anything else is an error. min(3, 7L) becomes long and min("a",
         * null) String.
         */
        public MinOrMax(int pos, byte genericOp, Expr op1, Expr op2) {
            super(pos, genericOp, op1, op2);

	    if (genericOp != MIN && genericOp != MAX) throw new FatalInternalException("Bad op: " + genericOp) ;

	    Class t1 = op1.getResultType();
	    Class t2 = op2.getResultType();

	    // Handle the special cases where null was passed in
	    if ((t1 == String.class && t2 == String.class) ||
		(t1 == String.class && t2 == null)) {
		operationType = String.class ;
	    } else if (t1 == null && t2 == String.class) {
		operationType = String.class ;
	    } else if (typesMismatched(t1, t2)) {
		int posList[] = { op1.pos, pos, op2.pos };
		error(posList,"Types mismatched in this operation; operand types: " + quote(t1) + " and " + quote(t2));
	    } else if (isNumericType(t1) || t1 == String.class) {
		operationType = doBinaryNumericPromotions() ;
	    } else {
		int posList[] = { op1.pos, pos };
		error(posList,"Type must be numeric or String for this operator");
	    }
        }
        
        /**
         * Only two int operands fold, and their types are read before folding: min(3, 7) gives 3
         * and max(3, 7) gives 7, while long, float, double and String forms stay as run-time
         * calls.
         */
        public Expr getFoldedExpr() {
	    Class t1 = op1.getResultType();
	    Class t2 = op2.getResultType();
	    op1 = op1.getFoldedExpr();
            op2 = op2.getFoldedExpr();

	    if (op1 instanceof Literal && op2 instanceof Literal) {
                Literal literal1 = (Literal)op1;
                Literal literal2 = (Literal)op2;

		if (t1 == int.class && t2== int.class) {
		    int i1 = literal1.intValue();
		    int i2 = literal2.intValue();
		    
		    return new Literal(pos,new Integer((genericOp==MIN) ? ((i1<i2) ? i1 : i2) : ((i1>i2) ? i1 : i2))) ;
		}
            }
	    
            return this ;
        }

        public Class getResultType() {
            return operationType ;
        }
        
        final boolean isInvariant() {
            return op1.isInvariant() && op2.isInvariant();
        }

        /**
         * Strings call QPT.minString or maxString statically, so the generated code needs this
         * class at run time and follows its null and UNBOUND rules. Numbers call Math.min or
         * Math.max with the descriptor of the promoted type; byte, short and char share the int
         * form.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            insn    =  op1.getInstructions(insn,classFile, asPredicate);
            insn    =  op2.getInstructions(insn,classFile, asPredicate);

    	    if (operationType == String.class) {
                return insn.append(
		    Insn.create(184, classFile.pool().addMethodRef("com/zenvenix/util/query/QPT", 
										           (genericOp==MIN) ? "minString" : "maxString", 
											   "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")));
            }
	    
            String signature ;
	    if (operationType == byte.class || operationType == short.class ||
		operationType == char.class || operationType == int.class) {
		signature = "(II)I" ;
	    } else if (operationType == long.class) {
		signature = "(JJ)J" ;
	    } else if (operationType == float.class) {
		signature = "(FF)F" ;
	    } else if (operationType == double.class) {
		signature = "(DD)D" ;
	    } else throw new FatalInternalException("Bad type: " + operationType);
	    
            return insn.append(
	        Insn.create(184, classFile.pool().addMethodRef("java/lang/Math", (genericOp==MIN) ? "min" : "max", signature)));
        }
        
        String operatorImage() {
            return (genericOp == MIN) ? "min" : "max" ;
        }
    }  // End of MinOrMax inner class definition
    
    /**
     * The pattern match operator: text ~~ pattern
     */
    public class PatternMatch extends Expr {
        Expr text ;
        Expr pattern ;
	
        /**
         * Both the text and the pattern must be String-typed or the null literal.
         */
        public PatternMatch(int pos, Expr text, Expr pattern) {
            super(pos);
	    this.text = text ;
	    this.pattern = pattern ;

	    if (text.getResultType() != String.class && text.getResultType() != null) {
		error(text.pos, "The operand to the '~~' operator that specified the text to match was not a String.");
	    }

	    if (pattern.getResultType() != String.class && pattern.getResultType() != null) {
		error(pattern.pos, "The pattern operand to the '~~' operator was not a String.");
	    }
        }

        boolean isInvariant() {
	    return text.isInvariant() && pattern.isInvariant() ;
        }

        public Class getResultType() {
            return boolean.class ;
        }

        /**
         * An index helps only when the pattern is invariant and the text side has an ordered index
         * path, as in "name ~~ p" with a free variable p and an ordered index on "name";
         * MATCH_PATTERN tells the index filter to match rather than compare.
         */
        QueryEvalNode collOpt() {
	    if (pattern.isInvariant()) {
		IndexDescriptor index = text.getIndex(true);
		if (index != null) {
		    return new IndexFilterEvalNode(elementType,index.elementClass(), index.pathString(), text, pattern, MATCH_PATTERN);
		}
	    }
	    
	    return new FilterEvalNode(new CollectionEvalNode(), this) ;
        }

        Expr notOpt(boolean notOperand) {
	    if (notOperand) return new Unary(pos, LOGICAL_COMPLEMENT, this) ;
            else return this ;
        }

        /**
         * For an invariant pattern the PatternMatcher is built once and cached in a field added to
         * the generated class; otherwise a new matcher is built from the pattern on every
         * evaluation. Either way the text is pushed next and PatternMatcher.match gives the
         * boolean.
         */
        Insn getInstructions(Insn insn, ClassFile classFile, boolean asPredicate) {
            ConstantPool pool = classFile.pool() ;
            if (pattern.isInvariant()) {
		// Pick a field name not yet used by the class to cache the matcher
		Vector fields = classFile.fields() ;
		// The new field takes one more than the largest numeric suffix already in use: with
		// patternMatcher0 and patternMatcher3 present it becomes patternMatcher4, and names whose
		// suffix is not a number are ignored. Each invariant ~~ node compiled into the class gets
		// a field of its own.
		int unique = 0 ;
		for (int i=0,max=fields.size(); i<max; i++) {
		    ClassField field = (ClassField)fields.elementAt(i) ;
		    String fieldName = field.name().asString() ;
		    if (fieldName.startsWith("patternMatcher")) {
			try {
			    int thisIndex = Integer.parseInt(fieldName.substring("patternMatcher".length())) ;	
			    if (thisIndex >= unique)
			        unique = thisIndex+1 ;
			} catch (NumberFormatException e) {
			}
		    }
		} // end for each field 

		String fieldName = "patternMatcher" + unique ;
           	String fieldType = "Lcom/zenvenix/util/query/PatternMatcher;";
		classFile.addField(new ClassField(2,pool.addUtf8(fieldName),pool.addUtf8(fieldType),new AttributeVector())) ;
		ConstFieldRef fieldRef = pool.addFieldRef(classFile.className().asString(), fieldName, fieldType) ;

		// Create the matcher on first use
		insn = insn.append(Insn.create(42)) ;
		insn = insn.append(Insn.create(180,fieldRef)) ;
		InsnTarget nonNull = new InsnTarget();
		insn = insn.append(Insn.create(199,nonNull)) ;
		insn = insn.append(Insn.create(42)) ;
		insn = insn.append(Insn.create(187,pool.addClass("com/zenvenix/util/query/PatternMatcher"))) ;
		insn = insn.append(Insn.create(89)) ;
		insn = pattern.getInstructions(insn,classFile, asPredicate);
		insn = insn.append(Insn.create(183,pool.addMethodRef("com/zenvenix/util/query/PatternMatcher", "<init>", "(Ljava/lang/String;)V"))) ;
		insn = insn.append(Insn.create(181,fieldRef)) ;
		insn = insn.append(nonNull) ;
		insn = insn.append(Insn.create(42)) ;
		insn = insn.append(Insn.create(180,fieldRef)) ;
	    } else {
		insn = insn.append(Insn.create(187,pool.addClass("com/zenvenix/util/query/PatternMatcher"))) ;
		insn = insn.append(Insn.create(89)) ;
		insn = pattern.getInstructions(insn,classFile, asPredicate);
		insn = insn.append(Insn.create(183,pool.addMethodRef("com/zenvenix/util/query/PatternMatcher", "<init>", "(Ljava/lang/String;)V"))) ;
	    }
	    
	    insn = text.getInstructions(insn,classFile, asPredicate) ;
	    insn = insn.append(Insn.create(182, pool.addMethodRef("com/zenvenix/util/query/PatternMatcher", "match","(Ljava/lang/String;)Z"))) ;
	    
	    return insn ;
        }
        
        /**
         * Perform constant folding on the text and pattern.
         * If the text and pattern are literals, and its a valid pattern, then perform the match,
         * otherwise return this.
         * @return the literal boolean match value, or this.
         */
        public Expr getFoldedExpr() {
            // A literal pattern is checked at fold time even when the text is not constant, so a
            // malformed pattern becomes a query error with the caret at pattern.pos plus the
            // exception's errorOffset; when the text is literal too, the match is computed now and
            // the node becomes a boolean literal.
            text = text.getFoldedExpr() ;
	    pattern = pattern.getFoldedExpr() ;
	    
	    if (pattern instanceof Literal) {
		try {
		    String patternString = ((Literal)pattern).stringValue() ;
			
		    if (!(text instanceof Literal)) {
			// The text object is not a literal, parse the pattern to check its format
			PatternMatcher.parse(patternString) ;
		    } else {
			// The text object is a literal. Perform the match
			PatternMatcher matcher = new PatternMatcher(patternString) ;
			return new Literal(pos,new Boolean(matcher.match(((Literal)text).stringValue())));
		    }
		} catch (InvalidPatternException e) {
		    error(pattern.pos+e.errorOffset,e.getMessage()) ;
		    return this ;
		}
	    }
	    
            return this;
        }

        public String toString() {
            return identityToString() + ": text=" + text.identityToString() + ", pattern= " + 
		pattern.identityToString() ;
        }

        String toPrintString() {
            return "{" + text.toPrintString() + " ~~ " +
                   pattern.toPrintString() + "}";
        }
        void print(PrintWriter out, int indentLevel) {
            String flat = indentedString(indentLevel,toPrintString());
            if (flat.length() <= 80) {
                out.println(flat);
            } else {
                out.println(indentedString(indentLevel,"{"));
                text.print(out,indentLevel+1);
                out.println(indentedString(indentLevel,"~~"));
                pattern.print(out,indentLevel+1);
                out.println(indentedString(indentLevel,"}"));
            }
        }
    }  // End of PatternMatch inner class definition
    
    /**
     * an interface for expression objects that may be part of an index path,
     * i.e. field selects, method calls and casts.
     */
    public interface Lvalue {
        /**
         * Implemented by variable references, member selects and casts: getIndex looks up and
         * records the index for the node's path, getIndexString gives that path, and
         * setIndexString stores it, which only member selects allow.
         */
        public IndexDescriptor getIndex(boolean ordered) ;
        public String getIndexString();
        public void setIndexString(String indexString);
    }
}  // End of QPT outer class definition
