package com.zenvenix.util.query;

import com.zenvenix.imp.Utilities;

/**
 * A class loader that queries can use to ensure that a query element
 * class resides in a class loader that also defines the collection
 * class.  The query class is added with addClass and is then found
 * ahead of any other class with the same name.
 */
public final class QueryClassLoader extends ClassLoader {

    /**
     * The most recent class passed to addClass; loadClass returns it before asking any other
     * loader.
     */
    private Class theClass;

    /**
     * Constructs a QueryClassLoader.
     */
    public QueryClassLoader() {
    }

    /**
     * Constructs a QueryClassLoader with the specified
     * parent class loader.
     * @param parent  the parent class loader for delegation
     */
    public QueryClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * Loads a class from a buffer of class data.
     *
     * @param classname the class name
     * @param data the class data
     */
    public Class addClass(String classname, byte[] data) {
        // defineClass throws a LinkageError if this loader already defined that name, so each name
        // can be added only once.
        theClass = defineClass (classname, data, 0, data.length);
        resolveClass(theClass);
        return theClass;
    }

    /**
     * Loads the class.
     * <ol>
     * <li>
     * Return the query class or a class that was already loaded.
     * </li>
     * <li>
     * Otherwise delegate loading of the class to the parent class loader.
     * </li>
     * <li>
     * If there is no parent, look the class up with Utilities.findClass.
     * </li>
     * </ol>
     *
     * @param classname  specifies the name of the class to be loaded.
     * @param resolve  indicates whether the class should be resolved.
     * @return the loaded class.
     * @exception  ClassNotFoundException  thrown if the class cannot be
     *		located.
     */
    protected Class loadClass(String classname, boolean resolve)
            throws ClassNotFoundException {

        // See if it is the query class
        Class cl=null;
        // Classes added earlier are no longer matched here, but findLoadedClass below still finds
        // them.
        if (theClass != null && classname.equals(theClass.getName())) {
            cl = theClass;
        }

        // See if it has been previously loaded
        if (cl == null) {
            cl = findLoadedClass(classname);
        }

        // Give the parent class loader a chance
        if (cl == null) {
            ClassLoader parent = null;
            // A NoSuchMethodError from getParent is treated the same as having no parent.
            try {
                parent = getParent();
            } catch (NoSuchMethodError nsme) {
                // Ignore this exception and treat it as having no parent.
                parent = null;
            }
            if (parent != null) {
                // The parent throws ClassNotFoundException on a miss rather than returning null,
                // so when a parent is set the Utilities lookup below is not reached.
                cl = parent.loadClass(classname);
            }
        }

        // Fall back to the shared class lookup
        if (cl == null) {
            cl = Utilities.findClass(classname);
        }

        // A null result from the Utilities lookup is reported as ClassNotFoundException.
        if (cl == null) {
            throw new ClassNotFoundException(classname);
        }
        if (resolve) {
            resolveClass(cl);
        }
        return cl;
    }

}
