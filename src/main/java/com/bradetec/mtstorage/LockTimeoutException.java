/*
 * Checked exception with a message, outside the IOException hierarchy.
 */
package com.bradetec.mtstorage;

public class LockTimeoutException extends Exception {
    public LockTimeoutException(String errmsg) {
		super(errmsg);
	}
}
