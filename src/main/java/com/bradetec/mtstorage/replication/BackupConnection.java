package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.IPassiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.PermanentException;
import com.bradetec.mtstorage.replication.ftchannel.blackbird.ActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.blackbird.PassiveChannel;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;

/**
 * Backup connection is responsible for listening to the start up alerts of the primary and managing the
 * connectivity with the primary; it implements the connection side of the backup; the primary side is implemented by
 * PrimaryConnection.
 * 
 */
final class BackupConnection extends PeerConnection {

	/**
	 * The system property only needs to be present; its value is ignored. When present, the socket
	 * channel implementation is used instead.
	 */
	private static final boolean USE_BLACKBIRD = System.getProperty("_TEST_do_not_use_blackbird") == null;
	private static final long CONNECT_INTERVAL = 30 * 1000L;

	private IActiveChannel m_activeChannel = null;
	private boolean m_closing = false;
	private boolean m_alwaysRetry = false;
	private IPassiveChannel m_alertChannel = null;
	private boolean m_connected = false;
	private HashMap m_commParameters;

	void open(HashMap[] connsConfigs, HashMap commParameters,
			IChannelListener channelListener, BlackbirdCommunicationManager.ConnectionHandler connHandler,
			boolean alwaysRetry) {
		m_commParameters = commParameters;
		m_alwaysRetry = alwaysRetry;
		
		// open alert channel

		if(USE_BLACKBIRD)
			m_alertChannel = new PassiveChannel();
		else
			m_alertChannel = new com.bradetec.mtstorage.replication.ftchannel.socket.PassiveChannel();
		try {
			// If the alert channel fails to open, no connect is attempted. The failure is
			// permanent unless alwaysRetry is set.
			m_alertChannel.open(filterConnectionParameters(connsConfigs, false, false), null, false, false, false);			
		} catch (IOException e) {
			connHandler.connectFailed(
				alwaysRetry ? e : new PermanentException(e));
			return;
		}

		// async connect
		connectAsync(filterConnectionParameters(connsConfigs, true, false), channelListener, connHandler);
		
		listenToPrimaryStartup(m_alertChannel);
	}

	void doNotReportFailure(){
		if (m_activeChannel != null){
			try {
				m_activeChannel.doNotReportFailure();
			} catch (Exception e) {		
		// swallow any exception, we don't care.
			}
		}
	}
	
	boolean isConnected() {
		return m_connected;
	}

	void send(byte[] data, int offset, int length) throws IOException {
		if(m_activeChannel == null)
			throw new IOException("The connection is down");
		m_activeChannel.send(data, offset, length);
	}

	// the primary sends an alert when it is started, so that 
	// backup connects to the primary immediately instead of waiting 
	// for the retry timer to expire

	private void listenToPrimaryStartup(final IPassiveChannel alertChannel) {
		// no more have to listen is connected or is closing
		if (m_connected || m_closing) {
			alertChannel.close();
			return;
		}
		
		Thread alertThread = new Thread("Listent To Primary Startup Thread ") {
			public void run() {
				try {
					// blocking
					IActiveChannel primaryAlertChannel = alertChannel.accept(null);
					// alert received
					primaryAlertChannel.close(false);
					Tracer.TRACE("BACKUP is notified that PRIMARY is started. Connecting to PRIMARY...");
					// Wakes the connect thread out of its 30 second back-off so it retries at
					// once.
					BackupConnection.this.tryAgain();
				} catch (InterruptedIOException e) {
					// ignore
				} catch (IOException e) {
					Tracer.TRACE(e);
				} finally {
					// close the alert channel
					alertChannel.close();
				}
			}
		};
		alertThread.setDaemon(true);
		alertThread.start();
	}

	private synchronized void waitBeforeTryingAgain() {
		try {
			wait(CONNECT_INTERVAL);
		} catch (InterruptedException ie) {
			// ignore
		}
	}

	private synchronized void tryAgain() {
		notifyAll();
	}

	/**
	 * Idempotent: only the first call closes the channel and interrupts the alert accept.
	 */
	synchronized void close(boolean markOnly){
		if(m_closing)
			return;
		m_closing = true;
		notifyAll();
		if(m_activeChannel != null) {
			m_activeChannel.close(markOnly);
		}
		interruptAlertAccept();
	}
	
	private void interruptAlertAccept() {
		if(m_alertChannel != null) {
			m_alertChannel.interruptAccept();
		}
	}
	
	private void connectAsync(final HashMap[] connsConfigs,
			final IChannelListener channelListener, final BlackbirdCommunicationManager.ConnectionHandler connHandler) {
		
		if(USE_BLACKBIRD)
			m_activeChannel = new ActiveChannel();
		else
			m_activeChannel = new com.bradetec.mtstorage.replication.ftchannel.socket.ActiveChannel();
		
		Thread acceptThread = new Thread("BackupConnection Connect Thread") {
			public void run() {
				boolean connectFailed = false;	
				while(!m_closing) {
					try  {
						// blocked operation
						m_activeChannel.open(connsConfigs, m_commParameters, channelListener, m_alwaysRetry, false, !connectFailed);
						m_connected = true;
						connHandler.connected();
						// at this point, we don't need to get notified by the alert channel, because the regular
						// connection is up.
						interruptAlertAccept();
						break;
					} catch(IOException e) {
						connHandler.connectFailed(e);
						connectFailed = true;
						// Waits up to CONNECT_INTERVAL (30 seconds) before retrying; tryAgain() or
						// close() ends the wait early.
						waitBeforeTryingAgain();
						continue;
					} catch (PermanentException e) {
						// A permanent failure closes this connection with markOnly set before
						// reporting, so the loop does not retry.
						close(true);
						connHandler.connectFailed(e);
						break;
					}
				}
			}
		};

		acceptThread.setDaemon(true);
		acceptThread.start();
		
	}
		
}
