package com.zenvenix;

/** 
    The ObjectNotPersistenceCapableException exception indicates that an
    object of a type that is not persistence-capable was used in a context
    where a persistence-capable type was required.

    @see #getMessage
*/
public final class ObjectNotPersistenceCapableException extends ObjectException {
    /**
     * Creates an instance of the ObjectNotPersistenceCapableException class.
     * @param object The object whose type is not persistence capable.
     */
    public ObjectNotPersistenceCapableException(Object object) {
        // object must not be null, since its class name goes into the message.
        super("The type "
	    + object.getClass().getName()
	    + " is not a persistence-capable type,"
	    + " but it was used in a context where a persistence-capable type was required."
	    );
    }

    // The field reference path through which the object was reached;
    // included in getMessage.
    String path = null;

    /**
     * Returns a path in the object to the component that is not persistence
     * capable.
     *
     * @return the path to component object which has thrown the exception.
     */
    public String getPath () {
	return path;
    }

    /**
     * Prepends the new path description to the existing one.
     *
     * @param newPath is a part of the path description
     *
     */
    public void appendPath (String newPath) {
	// Each call puts the new part in front, so the outermost field comes first; for example, "b"
	// and then "a" give "a.b".
	if (path == null)
	    path = newPath;
	else
	    path = newPath + "." + path;
    }

    /**
     * Returns the message of this exception, including the path description.
     *
     * @return the description of the object which has thrown the exception.
     */
    public String getMessage() {
	// When no path has been added, the message ends in "null".
	return super.getMessage() +
	    "\nThe object was reached through field references of the following types:\n " +
	    path;
    }
}
