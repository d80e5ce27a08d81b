/*
 * Object store exception signalling that the address space is full, carrying only a message.
 */
package com.zenvenix;

public class AddressSpaceFullException extends ObjectStoreException {
    public AddressSpaceFullException(String message) {
        super(message);
    }
}
