/*
 * A single query that decides whether this node may become active.
 */
package com.bradetec.mtstorage.replication;

public interface IStorageController {
	boolean allowedToGetActive();
}
