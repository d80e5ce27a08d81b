package com.bradetec.mtstorage.replication.ftchannel;

import java.io.IOException;
import java.util.HashMap;

/**
 * This interface defines an active secure channel used for stadby connections
 */
public interface IActiveChannel {
	/**
	 * The <code>open</code> method handles the securityHandshake message it may be overwritten.
	 * @param addresses 	array of addresses to connect to.
	 * @param parameters 	a <code>HashMap</code> that contains user and password.
	 * @param listener 		listener which gets notifications of channel events.
	 * @param reportFailure indicates whether we should report on failures to open channels.
	 * @param retryOpen     indicates whether we should retry initial opening of the channel.
	 * @param retryHandShake 	boolean indicating if handshake should be retried or as soon as the failure happens.
	 * @throws IOException if an I/O error occurs.
	 * @throws PermanentException if the failure should not be retried.
	 */
	public void open(HashMap[] addresses, HashMap parameters, IChannelListener listener,
					 boolean reportFailure,
					 boolean retryOpen,
					 boolean retryHandShake)
		throws IOException, PermanentException
	;

	/**
	 * Stops reporting of failures to open this channel.
	 */
	public void doNotReportFailure() ; 
	
	/**
	 * method used for sending data.
	 */
	public void send(byte[] msg, int offset, int length)
		throws IOException
	;
	
	/*
	 * Close the connection asynchronously.
	 * If async==false, the connection is closed immediately. 
	 *    Use this method also for fast shutdown.
	 * If async==true, the connection is closed when all the buffered data has been sent.
	 *    Application must make sure both sides perform an asynchronous close, 
	 *    otherwise the application will have to wait for the other side to close the channel.  
	 */
	public void close(boolean async);	
}
