package com.zenvenix.filter.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A class used to identify a set of classes in a package that are in the user's
 * classpath. An <code>Enumeration</code> of these classes is returned by
 * {@link ClassPath#classesInPackage(String)}. <code> ClassPackageEnumeration
 * </code> is an enumeration of
 * <code>String</code>s, with each <code>String</code> being the fully qualified
 * name of the class, i.e. <code>java.util.Date</code>.
 * 
 */

class ClassPackageEnumeration implements Enumeration {
	private ClassPathElement nextClassPathElement;

	private Enumeration currentElementEnumeration;

	private String thePackageName;

	/**
	 * Constructor
	 *
	 * @param aClassPath
	 * @param aPackageName
	 */
	ClassPackageEnumeration(ClassPath aClassPath, String aPackageName) {
		// The walk starts at the classpath's first element; the current enumeration stays null
		// until hasMoreElements is called.
		nextClassPathElement = aClassPath.getPathElements();
		thePackageName = aPackageName;
	}

	/*
	 * Figure out if there are any more packages to list.
	 * If the current enumeration doesn't have anymore
	 * elements, we should find the next one that does,
	 * or return false. 
	 */
	public boolean hasMoreElements() {
		/*
		 * Either the current enumeration does or does not have
		 * elements. If it doesn't have elements, loop to the next
		 * enumeration that does.
		 */
		while((currentElementEnumeration == null ||
				currentElementEnumeration.hasMoreElements() == false) &&
				nextClassPathElement != null) {
			/*
			 *  If the current enumeration doesn't have elements, then 
			 *  find one that does, if there is one.
			 */
			currentElementEnumeration = nextClassPathElement.classesInPackage(thePackageName);
			// The path element advances on every pass, so an element with no classes in the
			// package is skipped and the loop ends once the elements run out.
			nextClassPathElement = nextClassPathElement.next();
		}
		// False when the classpath has no elements, since the current enumeration then stays null.
		return (currentElementEnumeration != null && currentElementEnumeration.hasMoreElements());
	}

	public Object nextElement() {
		// Calling hasMoreElements first moves past exhausted path elements, so nextElement works
		// without a preceding hasMoreElements call.
		if(hasMoreElements()) {
			return (currentElementEnumeration.nextElement());
		}
		throw new NoSuchElementException();
	}
}
