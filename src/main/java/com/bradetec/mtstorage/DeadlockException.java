/*
 * Checked exception outside the IOException hierarchy, carrying only a message.
 */
package com.bradetec.mtstorage;

public class DeadlockException extends Exception {
    public DeadlockException(String errMsg) {
        super(errMsg);
    }
}
