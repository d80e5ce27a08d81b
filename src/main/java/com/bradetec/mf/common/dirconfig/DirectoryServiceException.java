/*
 * Reports a directory-service failure as an MFException, either with a message alone or with a
 * message and an underlying cause.
 */
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.MFException;

public class DirectoryServiceException extends MFException {

    public DirectoryServiceException(String msg) {
        super(msg);
    }

    public DirectoryServiceException(String msg, Throwable cause) {
        super(msg, cause);
    }


}
