package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.MFException;

/**
 * Thrown when an XML document given to the directory service is empty, not well formed, not valid
 * or meant for another domain.
 */
public class InvalidXMLException extends MFException {

    /**
     * The message goes to MFException as given; there is no constructor that takes a cause.
     */
    public InvalidXMLException(String msg) {
        super(msg);
    }
}
