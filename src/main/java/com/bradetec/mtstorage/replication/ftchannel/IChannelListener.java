package com.bradetec.mtstorage.replication.ftchannel;

/**
 * This interface defines the callbacks which provide a channel user with established
 * channel information.
 * Note that if a secure channel is used the callbacks are only perfromed only for
 * channels over which a secured handshake is successfully compleated.
 */
public interface IChannelListener {
	/**
	 * this method is involked if the connection is closed/dropped
	 * @param reason dropping/closing reason message.
	 */
	public void connectionDropped( String reason );
	
	/**
	 * reports a channel event.
	 * @param message  the event message.
	 * @param isError  whether the event is an error.
	 */
	public void reportEvent( String message, boolean isError );
	
	/**
	 * this method is involked when a message is recived over a secure channel.
	 * @param msg  the recived message.
	 */
	public void messageReceived(byte[] msg);
}
