package com.bradetec.mtstorage.replication.ftchannel;

/**
 * Indicates a failure after which the action that threw it should not be retried.
 */
public class PermanentException extends Exception {
	/**
	 * Wraps a cause, so the original exception stays reachable through getCause.
	 */
	public PermanentException(Exception e)						{super(e);}
	public PermanentException(String	msg)					{super(msg);}
}
