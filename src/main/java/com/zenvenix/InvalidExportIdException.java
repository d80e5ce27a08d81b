package com.zenvenix;

/**
   An exception to indicate that an export id is invalid.
*/

public class InvalidExportIdException extends ObjectException {


    public InvalidExportIdException(String reason) {
        // Thrown when an export id is invalid.
        super(reason);
    }

}
