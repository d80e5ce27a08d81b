/*
 * Keeps a per-class table of called methods, each with a linked list of InvokeAnnotation records
 * naming an argument stack slot and how to treat it. checkInvoke looks a call up by class, name
 * and descriptor, and on a miss builds and caches an entry from the descriptor. A static block
 * seeds System.arraycopy and two String copy methods. retarget later rewrites the cached class
 * names and descriptors through a translation table.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.ConstBasicMemberRef;
import com.zenvenix.filter.classfile.Descriptor;

import java.util.Enumeration;
import java.util.Hashtable;

final class InvokeAnnotation implements AnnotationConstants {
    private InvokeAnnotation nextOne;
    private int whichArgNum;
    /**
     * Flag bits; 64 and 128 equal the bits InsnNote tests in fetchArray and dirtyArray.
     */
    private int annotateType;

    InvokeAnnotation next() {
	return nextOne;
    }
    int whichArg() {
	return whichArgNum;
    }
    int annotateHow() {
	return annotateType;
    }

    InvokeAnnotation( int arg, int howToAnnotate) {
	whichArgNum  = arg;
	annotateType = howToAnnotate;
    }

    static InvokeAnnotation checkInvoke( ConstBasicMemberRef method, FilterEnv env) {
	MethodEntry e = (MethodEntry)methods.get( method.className().asString());
	if (e != null) {
	    String methodName   = method.nameAndType().name().asString();
	    String methodSig    = method.nameAndType().signature().asString();
	    // Methods of one class share a chain, so both descriptor and name must match.
	    for ( ; e != null; e = e.next) {
		if (e.methodSig.equals( methodSig)) {
		    if (e.methodName.equals( methodName))
			return e.annotationList;
		}
	    }
	}
	// A miss caches the new entry even when its list is null, so the next call to the same method
	// returns from the table.
	return buildMethodEntry( method, env).annotationList;
    }

    static void retarget( FilterEnv env, Hashtable classTranslations) {
	for (Enumeration elements = methods.elements(); elements.hasMoreElements(); ) {
	    for (MethodEntry entry = (MethodEntry)elements.nextElement(); entry != null; entry = entry.next) {
		String mapTo = (String)classTranslations.get( entry.className);
		if (mapTo != null)
		    entry.className = mapTo;
		else {
		    ClassControl cc = env.findClass( entry.className);
		    /* If the class is NOT annotatable, then leave its
		       signature alone.  It should refer to the original class.
		       If the class IS annotatable, then massage the types. */
		    if (cc == null || !cc.annotateable( env))
			continue;
		}
		// Reached only for a translated class or an annotatable one; both get their descriptor's
		// type names remapped.
		entry.methodSig = Descriptor.remapTypes( entry.methodSig, classTranslations);
	    }
	}
    }

    private static MethodEntry buildMethodEntry( ConstBasicMemberRef method, FilterEnv env)
    {
	String className    = method.className().asString();
	String methodName   = method.nameAndType().name().asString();
	String methodSig    = method.nameAndType().signature().asString();
	ClassControl cc = env.findClass( className);

	InvokeAnnotation annotationList = null;
	// Classes not found or not persistence-aware get hints; aware classes get a null list.
	if (cc == null || !cc.persistAware(env)) {
	    // build a hint on which args to bring in
	    String stackSig = Descriptor.extractReversedArgSig( methodSig);
	    int depth    = 0;
	    int nextIdx  = 0;
	    int stackIdx = 0;
	    while (stackIdx < stackSig.length()) {
		nextIdx = Descriptor.nextSigElement( stackSig, stackIdx);
		char c = stackSig.charAt( stackIdx);
		if (c == '[') {
		    int arrayElementFlag = computeArrayElementType( stackSig, stackIdx);
		    InvokeAnnotation ia = new InvokeAnnotation( depth,
							   0x440 | arrayElementFlag);
		    ia.nextOne      = annotationList;
		    annotationList  = ia;
		}

		// long and double arguments take two stack slots
		if (c == 'D' || c == 'J')
		    depth += 2;
		else
		    depth += 1;
		stackIdx = nextIdx;
	    }
	}
	MethodEntry e = new MethodEntry( className, methodName,
				        methodSig, annotationList);
	addMethod( e.className, e);
	return e;
    }

    private static int computeArrayElementType( String sig, int index)
    {
	// Reads the character after '['; object and nested array elements share one value, and any
	// other character raises FilterError.
	switch (sig.charAt( index + 1)) {
        case 'L':
	case '[': return 1207959552;
	case 'Z': return 134217728;
	case 'B': return 268435456;
	case 'C': return 402653184;
	case 'S': return 536870912;
	case 'I': return 671088640;
	case 'J': return 805306368;
	case 'F': return 939524096;
	case 'D': return 1073741824;
	default:
	    throw new FilterError( "unexpected signature character at index "
				   + (index + 1) + " in (" + sig + ")");
	}
    }	

    private static Hashtable methods = new Hashtable();

    private static void addMethod( String className, MethodEntry e)
    {
	// New entries go at the head of the class chain, so a later entry for the same method is found
	// first.
	e.next = (MethodEntry)methods.get( className);
	methods.put( className, e);
    }

    private static void addMethod( String className, String methodName,
				   String methodSig, InvokeAnnotation annotation)
    {
	addMethod( className, new MethodEntry( className, methodName,
					      methodSig, annotation));
    }
					   
    private static void addMethod( String className, String methodName,
				   String methodSig, InvokeAnnotation first,
				   InvokeAnnotation second)
    {
	// Links second after first so the entry carries both annotations.
	first.nextOne = second;
	addMethod( className, methodName, methodSig, first);
    }

    static {
	// Depths count slots down from the operand stack top, where the last argument sits, so 4 is
	// the source array, fetched (64), and 2 the destination, dirtied (128).
	addMethod( "java/lang/System",    // className
		   "arraycopy",           // methodName
		   "(Ljava/lang/Object;ILjava/lang/Object;II)V", // signature
		   new InvokeAnnotation( 4, 64),
		   new InvokeAnnotation( 2, 128));

	addMethod( "java/lang/String",    // className
		   "getChars",            // methodName
		   "(II[CI)V", // signature
		   new InvokeAnnotation( 1, 128));

	addMethod( "java/lang/String",    // className
		   "getBytes",            // methodName
		   "(II[BI)V", // signature
		   new InvokeAnnotation( 1, 128));
    }
}
