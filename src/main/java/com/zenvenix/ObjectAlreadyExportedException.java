package com.zenvenix;

/**
 * ObjectAlreadyExportedException is thrown when an attempt is made to export 
 * a persistent object which already has been exported.
 */

public final class ObjectAlreadyExportedException extends ObjectException {

    public ObjectAlreadyExportedException(String reason) {
	// Thrown on a second export of the same object.
	super(reason);
    }

}
