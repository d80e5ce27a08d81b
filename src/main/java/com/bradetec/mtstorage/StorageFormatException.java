/*
 * IOException subtype whose only content is a message.
 */
package com.bradetec.mtstorage;

import java.io.IOException;

public class StorageFormatException extends IOException {
    public StorageFormatException(String errMsg) {
        super(errMsg);
     }
}
