/*
 * Consumes decoded peer messages, with or without a trailing data slice.
 */
package com.bradetec.mtstorage.replication;

import java.util.HashMap;

public interface IMessageHandler
{
	void handleMessage(HashMap msgProperties, byte[] data, int dataOffset, int dataLength);
	void handleMessage(HashMap msgProperties);
}
