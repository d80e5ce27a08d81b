package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Methods;
import com.zenvenix.util.query.MethodsGenerator;
import com.zenvenix.util.query.QPT;

import java.io.Serializable;

/**
 * A Path stores (persistently) a path expression that accesses a value
 * using field names.
 */
public class Path implements IPersistent,IPersistentHooks, Serializable {

  /** serial version
   */
  static final long serialVersionUID = 2163990325894138269L;

    // Cached (transient) and persisted instance variables:
    private transient Class theClass;
    /**
     * The transient fields are rebuilt lazily by checkPath from the two persisted strings.
     */
    private transient Class keyClass;
    private transient QPT qpt;
    private transient Methods methods;
    private transient int fieldIndex;
    private String classString;
    private String pathString;

    // Path Class info
    private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.Path"));

    // Path Class access methods:
    
    public void initializeContents(GenericObject go) {
      classString =   go.getStringField(1, classinfo);
      // Slots 1 and 2 hold the class name and path; flushContents writes the same slots.
      pathString =   go.getStringField(2, classinfo);
    }
    public void postInitializeContents() {
    }
    public void preFlushContents() {
    }
    public void flushContents(GenericObject go) {
      go.setStringField(1, classString, classinfo);
      go.setStringField(2, pathString, classinfo);
    }
    public void preClearContents() {
    }
    public void clearContents() {
      classString = null;
      pathString = null;
    }
    
    /**
     * Both strings are destroyed separately because they are stored as objects of their own.
     */
    public void preDestroyPersistent() {
      // need to fetch the object to clear it (all fields)
      ObjectStore.fetch(this);
      // delete the individually referenced Strings:
      ObjectStore.destroy(classString);
      ObjectStore.destroy(pathString);
    }
        
    // Implementation of IPersistentHooks
    /**
      * A reference to the low level implementation for this object.
      * @see ObjectReference
    **/
    private transient ObjectReference ref;
    public final  ObjectReference ODIgetRef() {
	return ref; 
    }
    public final void ODIsetRef(ObjectReference ref) {
	this.ref = ref; 
    }
    /**
      * State indicator describing the current state of the implementing
      * persistent object.  This field is only used internally.
    **/
    public transient byte objectState;
    public final  byte ODIgetState() {
	return objectState; 
    }
    public final void ODIsetState(byte st) {
	objectState = st; 
    }

  /**
  * Constructor taking the class info of this <i>persistence capable</i> class.
  *
  * @param classid Ignored.
  */
  public Path(ClassInfo classid) {
    // empty constructor - super() inherited
  }

    public String getClassString() {
        ObjectStore.fetch(this);
        return classString;
    }

    /**
    * Return the class on which this path is applied.
    *
    * @see getClassString
    *
    * @return The element type of this path.
    */
    public synchronized Class getElementType() {
        ObjectStore.fetch(this);
        // theClass is transient and null after a reload, so checkPath rebuilds it from
        // classString.
        if (theClass == null) {
            checkPath();
        }
        return (theClass);
    }

    public String getPathString() {
        ObjectStore.fetch(this);
        return pathString;
    }

    public synchronized Class getKeyType() {
        ObjectStore.fetch(this);
        if (keyClass == null) {
            checkPath();
        }
        return (keyClass);
    }

    private void checkPath()
    {
      // A non-null qpt marks the path as already checked and the cached classes as set.
      if(qpt != null) return;
      try {
        theClass =   Utilities.findRegisteredClass(classString);
      }
      catch (java.lang.ClassNotFoundException ex)  {
        throw new IndexException("class not found: "+classString);
      }
      // theClass is replaced by the root's class, which may differ from the one found by name.
      qpt = new QPT(theClass, pathString, null, 2);
      keyClass = qpt.getRoot().getResultType();
      theClass = qpt.getRoot().getThisClass();
      // A null root class means the path cannot be applied to this class.
      if(theClass == null) throw new IndexException("not a valid index path for this class: "+classString+"."+pathString);
	  
	  // The stored name is rewritten only when it differs, so equals and hashCode then see the
	  // resolved name.
	  if(!classString.equals(theClass.getName())) {
		 // cache the actual class name so that other callers
		 // use the resolved class name.
		 ObjectStore.destroy(classString);
		 classString = new String(theClass.getName());
	  }
    }

    /**
    * Get index key for the given object.
    * For example, if class B is the class of this path
    * and b refers to an object of class B, then
    * <pre>getKey(b).equals(b.foo)</pre>
    *
    * @param obj Object to obtain key from.
    * @return The key for that object for this path.
    */
    public synchronized Object getKey(Object obj) {
        if (obj == null) {
            Utilities.throwNullArgumentException("Path", "getKey", "obj");
        }
        ObjectStore.fetch(this);
        // The accessor is built once per loaded instance and reused; it is transient and rebuilt
        // after a reload.
        if (methods == null) {
            checkPath();
            MethodsGenerator mg = new MethodsGenerator(qpt.freeVariables, theClass);
            this.fieldIndex = mg.addGetField(qpt.getRoot());
            methods = mg.createInstance(theClass.getClassLoader());
        }
        // The path will dereference whatever object is passed to it,
        // so we need to be sure it is fetched first:
		if ( obj instanceof IPersistent) ObjectStore.fetch((IPersistent) obj);        
        return (methods.getField(fieldIndex, obj));
    }

    /**
    * Construct a Path from a class
    * and a string representing the path.
    *
    * @param theClass Class on which this path will be applied.
    * @param path Sequence of field names (separated by dots).
    */
    public Path(Class theClass, String path) {
      this(theClass, path, true);
    }

    /**
    * (Internal) construct a Path from a class
    * and a string representing the path.
    *
    * @param theClass Class on which this path will be applied.
    * @param path Sequence of field names (separated by dots).
    * @param performChecks Should the path be checked now.
    */
    Path(Class theClass, String path, boolean performChecks) {
      this.theClass = theClass;
      // The strings are copied into objects owned by this path, since preDestroyPersistent
      // destroys them.
      this.classString = new String(theClass.getName());
      this.pathString = new String (path);
      // With performChecks false, resolution waits until first use, so a bad path fails later
      // rather than here.
      if(performChecks == true)
      {  
        checkPath();
      }
    }

    /**
     * Hash function implementation.
     *
     * Hash is computed based on the hash code of the two Strings
     * that represent the state of this object (that is why the
     * ObjectStore.fetch() in the code).
     *
     * @return The hashcode of the two Strings that represent the
     *         state of this object.
     */
    public int hashCode() {
      ObjectStore.fetch(this);
      // Depends only on the two strings, matching equals.
      return classString.hashCode() + pathString.hashCode();
    }

    /**
     * Equality test
     *
     * Paths are equal if both their class name and path string are equal.
     *
     * @param obj The object to test equality with.
     * @return Is the input object equal to this object?
     */
    public boolean equals(Object obj)
    {
      if (!(obj instanceof Path)) {
        return false;
      }
      Path that = (Path) obj;
      ObjectStore.fetch(this);
      ObjectStore.fetch(that);
      return (this.classString.equals(that.classString)
              && this.pathString.equals(that.pathString));
    }

}
