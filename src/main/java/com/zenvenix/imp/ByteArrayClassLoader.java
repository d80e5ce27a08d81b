package com.zenvenix.imp;

import java.lang.reflect.Array;
import java.util.Hashtable;

public final class ByteArrayClassLoader extends ClassLoader {

    /**
     * Static, so every loader instance shares it: a class added through one instance is returned
     * by the others, though only the first defined it.
     */
    private static Hashtable classnameToClass = new Hashtable();

    public ByteArrayClassLoader() {
        // classes not provided explicitly through addClass() are
        // delegated to the loader that loaded this class
        super(ByteArrayClassLoader.class.getClassLoader());
    }

    public Class addClass(String classname, byte[] data) {
        // A name already present returns the earlier class and ignores data, which also avoids
        // defining the same name twice in one loader.
        Class theClass = (Class)classnameToClass.get(classname);
        if (theClass == null) {
            theClass = defineClass(classname, data, 0, data.length);
            resolveClass(theClass);
            classnameToClass.put(classname, theClass);
        }
        return theClass;
    }

    protected Class loadClass(String classname, boolean resolve) 
        throws ClassNotFoundException {
        // (Class): If we have a defined class for this class
        // name, return that class.

        Class cl = (Class)classnameToClass.get(classname);

        // Array Class handler
        if (cl == null) {
            cl = loadArrayClass(classname);
        }

        // (Class): If no defined class of the same name is
        // found, then we see if the requested class were one 
        // of the ones already in the classloader.
        if (cl == null) {
            cl = findLoadedClass(classname);
        }

        // (Class): If the class is not in the classloader,
        // then delegate to the parent loader.
        if (cl == null) {
            // super.loadClass signals a miss by throwing ClassNotFoundException, which propagates
            // from here.
            cl = super.loadClass(classname, false);
        }

        if (cl == null) {
            throw new ClassNotFoundException(classname);
        } 

        if (resolve) {
            resolveClass(cl);
        }

        return cl;
    }

    // returns a Class if classname indicates an array class
    // of an element class defined through addClass().
    private Class loadArrayClass(String classname) {
        // array class names look like:
        // [[Ljava.lang.String;
        // where the number of [ is the number of dimensions,
        // followed by L, the element class name and ;
        // (primitive element types are not handled.)

        // check to make sure this is an array
        if (classname.startsWith("[") == false) {
            return null;
        }

        // determine the dimensionality of the array
        int dims = classname.indexOf("L");
        String elementTypeName = 
            classname.substring(dims + 1, classname.length() - 1);

        Class elementType = (Class)classnameToClass.get(elementTypeName);
        if (elementType == null) {
            return null;
        }

        // Each dimension gets length 1 only to create an instance; just its class is kept.
        int[] dimensions = new int[dims];
        for (int i =0; i<dims; i++) {
            dimensions[i] = 1;
        }

        Class c = Array.newInstance(elementType, dimensions).getClass();

        // Cached so later requests for this array name skip the construction.
        classnameToClass.put(classname, c);

        return c;
    }
}
