package com.zenvenix.filter.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An <code>Enumeration</code> of the classes in a "directory" style package.
 * This class is used by {@link DirectoryClassPathElement} to enumerate its
 * contents. <code>DirectoryClassPackageEnumerator</code> is also a
 * <code>FileNameFilter</code>. It is installed into a
 * <code>java.io.File</code> to list all of the <b>.class</b> files in the
 * directory.
 * 
 */

class DirectoryClassPackageEnumerator implements Enumeration, FilenameFilter {
	private String[] matches = null;

	private int nextMatch = -1;

	/**
	 * The package that is being enumerated
	 */
	String searchPackage;

	/**
	 * Construct a <code>DirectoryClassPackageEnumerator</code> for the
	 * <i>aPackage</i> that exists in the directory <i>dir</i>.
	 * 
	 * @param dir
	 *            The class path directory.
	 * @param aPackage
	 *            Type in <code>String</code> of the package to enumerate within
	 *            the <i>dir</i>.
	 */
	DirectoryClassPackageEnumerator(File dir, String aPackage) {
		searchPackage = aPackage;
		// The package name uses '/' separators, which are turned into platform separators; e.g.
		// dir "lib" and package "com/zenvenix" give "lib/com/zenvenix" on Unix.
		String packageDirName = dir.getPath() + File.separator + aPackage.replace('/', File.separatorChar);

		File packageDir = new File(packageDirName);
		if (packageDir.isDirectory()) {
			// list returns null on an I/O error; nextMatch then stays -1, so an unreadable or
			// empty directory enumerates nothing.
			matches = packageDir.list(this); // install this as the filter too
			if (matches != null && matches.length > 0)
				nextMatch = 0;
		}
	}

	/**
	 * Are there more files to list for this package? There are more files to
	 * list if <i>nextMatch</i> index is not <code> -1.
	 * 
	 * @return true if there are more files
	 */
	public boolean hasMoreElements() {
		return nextMatch >= 0;
	}

	/**
	 * Return the next file in the directory as the full class name. We know the
	 * package, so just list the the file name matches, but strip the .class
	 * suffix and insert the package name.
	 * 
	 * @return the full class name of the next file
	 */
	public Object nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException();
		String next = matches[nextMatch++];
		// -1 marks exhaustion as soon as the last name is handed out, so hasMoreElements needs no
		// bounds check.
		if (nextMatch >= matches.length)
			nextMatch = -1;
		return (ClassPath.classNameOf(searchPackage + "/" + next));
	}

	/**
	 * A directory style package can contain sub-packages, as well as classes.
	 * The classes are identified as files with the .class suffix (compared
	 * ignoring case).
	 * 
	 * @return true if the file should be included in the enumeration.
	 */
	public boolean accept(File dir, String name) {
		int nameLength = name.length();
		// The name must be longer than 6 characters, so a bare ".class" is rejected; case is
		// ignored, so "A.CLASS" (7 characters) is accepted.
		boolean isOk = (nameLength > 6)
				&& name.regionMatches(true, nameLength - 6, ".class", 0, 6);
		return (isOk);
	}
}
