package com.zenvenix;

import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectReference;

/**
 * ObjectNotExportedException is thrown when an object that has not been
 * exported is referenced from another segment.
 */

public final class ObjectNotExportedException extends ObjectException {

    private Object unexportedObject;
    private ObjectReference unexportedObjRef;
    private Object referencingObject;
    private ObjectReference referencingObjRef;

    /** 
     * Constructs an ObjectNotExportedException for an object that is
     * not exported.
     * @param msg the message text of the exception
     * @param unexportedObject The object that is not exported.
     * @param unexportedObjRef The reference to the object that is not exported.
     */
    public ObjectNotExportedException (String msg, Object unexportedObject, ObjectReference unexportedObjRef) {
        // This form leaves the referencing object and its reference null.
        super(msg);
	this.unexportedObject = unexportedObject;
	this.unexportedObjRef = unexportedObjRef;
    }
	
    /**
     * The message quotes the typed OIDs of both the target and the referencing object.
     */
    private static String makeMessage(ObjectReference referencingObjRef, ObjectReference unexportedObjRef)
    {
	    return "Inter-segment reference to the unexported object \""
		    + ObjRefUtils.typedOIDString(unexportedObjRef)
		    + "\" from the object \""
		    + ObjRefUtils.typedOIDString(referencingObjRef)
		    + ".";
    }	
	
    /**
     * Constructs an ObjectNotExportedException that adds the referencing
     * object to a previous exception.
     *
     * @param referencingObject The object holding the reference.
     * @param referencingObjRef The reference to the referencing object.
     * @param exception The exception for the unexported object.
     */
    public ObjectNotExportedException(Object referencingObject,
	ObjectReference referencingObjRef,
	ObjectNotExportedException exception) {
	    // Wraps an earlier exception to add the referencing side. The unexported object and its
	    // message data come from that exception, and unexportedObjRef is used only for the
	    // message.
	    super (makeMessage(referencingObjRef, exception.unexportedObjRef));
	    this.unexportedObject = exception.unexportedObject;
	    this.referencingObject = referencingObject;
	    this.referencingObjRef = referencingObjRef;
    }

    /**
     * Returns the object that is not exported.
     *
     * @return the object that is not exported.
     */
    public Object getUnexportedObject () {
	return unexportedObject;
    }

    /**
     * Returns the object that references the unexported object.
     *
     * @return the referencing object.
     */
    public Object getReferencingObject () {
	return referencingObject;
    }

}
