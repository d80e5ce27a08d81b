package com.bradetec.mtstorage.replication.ftchannel;

import java.io.IOException;
import java.util.HashMap;

/**
 * This interface defines a passive secure channel used for stadby connections
 */
public interface IPassiveChannel {
	/**
	 * method for opening a secured channel to listen for connection connection. 
	 * @param addrs 		array of addresses to bind to.
	 * @param params		a <code>HashMap</code> that contains user and password.
	 * @param retryOpen     indicates whether we should retry initial opening of the channel.
	 * @param reportFailure indicates whether we should report on failures to open channels. 
	 * @param retryHandShake boolean indicating if handshake should be retried or as soon as the failure happens.
	 * @throws IOException if an I/O error occurs.
	 */
	public void open(HashMap[] addrs, HashMap params, boolean retryOpen,
					 boolean reportFailure, boolean retryHandShake)
		throws IOException
	;
			
	/**
	 * method for staying qiet in case the listen failed and there is no need to keep on listening
	 */
	public void doNotReportFailure() ; 
		
	/**
	 * accept channel connections if the connection was opened successfully.
	 * @param listener	an IChannelListener, listener which gets notifications of
	 * channel events like connection dropped or message received.
	 * listen method if succesful returns an instance of IActiveChannel for sending data
	 * over the channel. In case of failure a channel is closed and the open method
	 * is reinvoked.
	 */
	IActiveChannel accept(IChannelListener listener) throws IOException;
	/**
	 * Interrupt any open connection. 
	 * The accept method will return and throw an exception. 
	 */
	
	public void interruptAccept();
	
	/**
	 * Closes the listening channel.
	 */
	public void close() ;

	/**
	 * IPassiveListner notification handler that the connection was accepted and
     * should not be performing the accept method anymore.
	 */
	public void accepted() ;
}
