/*
 * Runs the primary's side of the peer link: it listens for the backup, accepts one connection on a
 * background thread, and separately pings the backup to say the primary has started. open starts
 * listening, waits until the accept thread is running, then launches the alert thread. The
 * accepted channel becomes m_activeChannel, which send, isConnected and doNotReportFailure use.
 * close stops the listener and any accepted channel and wakes a pending open.
 */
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

final class PrimaryConnection extends PeerConnection 
{
    
    /**
     * Setting the named system property switches both channels to the socket implementation; the
     * value is read once, when the class loads.
     */
    private static final boolean USE_BLACKBIRD = System.getProperty("_TEST_do_not_use_blackbird") == null;
    
    private IActiveChannel m_activeChannel = null;
    /**
     * Set by the accept thread just before it blocks in accept; open waits on it.
     */
    private boolean m_accepting = false;
    /**
     * Keeps close from running twice and ends the wait in open and the alert retries.
     */
    private boolean m_closing = false;
    private boolean m_alwaysRetry = false;
    private IPassiveChannel m_passiveChannel = null;
    private HashMap m_commParameters = null;
    
    void open(final HashMap[ ] connsConfigs, HashMap commParameters, 
            final IChannelListener channelListener, final BlackbirdCommunicationManager.ConnectionHandler connHandler, boolean alwaysRetry) throws InterruptedException 
            {
        m_commParameters = commParameters;
        m_alwaysRetry = alwaysRetry;
        // Both flags true make this side listen on PRIMARY_ADDR and PRIMARY_PORT.
        acceptAsync(filterConnectionParameters(connsConfigs, true, true),channelListener, connHandler); 
        waitUntilAccepting();
        // A close during the wait skips the alert.
        if (m_closing)
            return;
        
        Thread alertThread = new Thread("PrimaryConnection Alert Backup Primary Started Thread"){
            public void run(){
                Tracer.TRACE("Starting a thread to alret BACKUP that PRIMARY is starting...");
                // Here the backup's address and port are the target, with MY_HOST still the
                // primary's address.
                alertBackup(filterConnectionParameters(connsConfigs, false, true),connHandler);
            }
        };
        alertThread.setDaemon(true);
        alertThread.start();
            }
    
    /**
     * Does nothing before a channel is accepted; exceptions from the channel are swallowed.
     */
    void doNotReportFailure(){
        if(m_activeChannel!=null){
            try{
                m_activeChannel.doNotReportFailure();
            }catch(Exception e){
                //do nothing
            }
        }
    }
    
    /**
     * True once accept has returned a channel, until close clears it; the link itself is not
     * probed.
     */
    boolean isConnected()
    {
        return m_activeChannel != null;
    }
    
    /**
     * Fails with an IOException until a backup has been accepted, and again after close clears the
     * channel.
     */
    void send(byte[] data, int offset, int length) throws IOException
    {
        if (m_activeChannel == null)
            throw new IOException("The connection is down");
        
        m_activeChannel.send(data, offset, length);
    }
    
    /**
     * Makes at most three attempts, each opening and then closing a short-lived active channel,
     * and the first success ends the loop. An IOException waits 3 seconds before the next try, a
     * PermanentException prints a warning and retries at once, and a close stops further tries.
     */
    private void alertBackup(HashMap[] connsConfigs, BlackbirdCommunicationManager.ConnectionHandler connHandler)
    {
        for (int i=0; i < 3; i++) // retry 3 times
        {
            if (m_closing)
                return;
            
            IActiveChannel primaryIsUp = null;
            try
            {  // sending a very short message to the other party (the backup) 
                //saying primary server has been started
                if (USE_BLACKBIRD)
                	primaryIsUp = new ActiveChannel();
                else
                	primaryIsUp = new com.bradetec.mtstorage.replication.ftchannel.socket.ActiveChannel();
                
                primaryIsUp.open(connsConfigs, null,null, false, true, false);
            } catch (IOException e)
            {
                try {Thread.sleep(3000);} catch (InterruptedException ie) {}
                continue;
            } catch (PermanentException e) {
                System.out.println("PSE replication warning: Failed to notify BACKUP that PRIMARY is running - " + e.toString());
                continue;
            }
            finally
            {
                // The finally block closes each attempt's channel, including after a successful
                // open.
                if (primaryIsUp != null)
                    try { primaryIsUp.close(false); } catch (Throwable t) { Tracer.TRACE(t); }
            }
            return;
        }
    }
    
    synchronized void close( boolean startThread)
    {
        if (m_closing)
            return;
        // notifyAll releases a thread blocked in waitUntilAccepting, which then returns because
        // m_closing is set.
        m_closing = true;
        notifyAll();
        if (m_activeChannel != null)
        {
            m_activeChannel.close(true);
            m_activeChannel = null;
        }
        if (m_passiveChannel != null)
            m_passiveChannel.interruptAccept();
        m_passiveChannel.close();
    }
    
    private synchronized void accepting()
    {
        m_accepting = true;
        notifyAll();
    }
    
    /**
     * Returns once accepting() has run or close() has started, then pauses 100 ms, because
     * accepting() is flagged just before accept() is actually called.
     */
    private synchronized void waitUntilAccepting() throws InterruptedException
    {
        while (!m_accepting)
        {
            if (m_closing)
                return;
            wait();
        }
        try { Thread.sleep(100); } catch (InterruptedException e) { /*ignore*/ }
    }
    
    /**
     * Opens the listener synchronously, then accepts on a daemon thread. An open failure is
     * reported as a plain retryable exception when m_alwaysRetry is set and as a
     * PermanentException otherwise, which a waiting first attempt turns into a thrown IOException.
     */
    private void acceptAsync(final HashMap[ ] connsConfigs, final IChannelListener channelListener, final BlackbirdCommunicationManager.ConnectionHandler connHandler)
    {
        if (USE_BLACKBIRD)
        	m_passiveChannel = new PassiveChannel();
        else
        	m_passiveChannel = new com.bradetec.mtstorage.replication.ftchannel.socket.PassiveChannel();
        try {
            m_passiveChannel.open(connsConfigs, m_commParameters, m_alwaysRetry, true, true);
        } catch (IOException e)
        {
            connHandler.connectFailed(m_alwaysRetry ? e : new PermanentException(e));
            return;
        }
        Thread acceptThread = new Thread("PrimaryConnection Accept Thread")
        {
            public void run()
            {
                try
                {
                    // Flagging before accept lets open go on while this thread blocks; the single
                    // accepted channel then becomes m_activeChannel.
                    accepting();
                    m_activeChannel = m_passiveChannel.accept(channelListener);
                    m_passiveChannel.accepted();
                    connHandler.connected();
                }
                catch (InterruptedIOException e)
                {
                    // ignore
                }
                catch (IOException e)
                {
                    // we assumed that nobody but the backup will try to connect, so an
                    // exception here means permanent failure
                    m_passiveChannel.close();
                    // Wrapping in PermanentException makes connectFailed report the failure at
                    // once instead of treating it as a first failure and ignoring it.
                    connHandler.connectFailed(new PermanentException(e));
                }
            }
        };
        
        acceptThread.setDaemon(true);
        acceptThread.start();
    }
}
