/*
 * Subtype of InterruptedException, so handlers catching InterruptedException also catch it.
 */
package com.bradetec.mtstorage;

public class LockWaitInterruptedException extends InterruptedException {
    public LockWaitInterruptedException(String errMsg) {
        super(errMsg);
    }
}
