/*
 * IOException subtype whose only content is a message.
 */
package com.bradetec.mtstorage;

import java.io.IOException;

public class StorageFileDoesNotExistException extends IOException {
	public StorageFileDoesNotExistException(String errMsg) {
		super(errMsg);
	}
}
