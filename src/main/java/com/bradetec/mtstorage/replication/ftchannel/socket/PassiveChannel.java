/*
 * Listens on one TCP port, the PORT of the first address map, and turns the first accepted socket
 * into a socket ActiveChannel. open must run before accept. The server socket gets a one-second
 * timeout so accept can recheck the interrupt flag between waits. accepted closes the listening
 * socket, so each open serves one connection.
 */
package com.bradetec.mtstorage.replication.ftchannel.socket;

import com.bradetec.mtstorage.replication.ftchannel.ChannelConstants;
import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.IPassiveChannel;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

public class PassiveChannel implements IPassiveChannel, ChannelConstants
{

    /**
     * Manual test: listens on the port given as the second argument and prints whatever arrives.
     */
    public static void main(String[] args) throws Exception 
    {
       HashMap connection = new HashMap();
       connection.put("PORT", new Integer(args[1]));

       HashMap[] connAddr = new HashMap[1];
       connAddr[0] = connection;

       PassiveChannel pch = new PassiveChannel();
       pch.open(connAddr,null,false,false, true);

       pch.accept(new TestListener());
       Thread.sleep(1000000000L);
    }

    
    private ServerSocket m_serverSocket;
    private boolean m_open = false;
    /**
     * Set by interruptAccept, checked after each accept timeout and reset once accept has reacted.
     */
    private boolean m_interruptAccept = false;
    private boolean m_alwaysRetry = false;
 
    public void doNotReportFailure() {}
    
    public synchronized void open(HashMap[] connOptions, HashMap parameters, boolean alwaysRetry, boolean isPrimary, boolean reportFailure) throws IOException
    {
        m_alwaysRetry = alwaysRetry;
        HashMap connectionAddress = connOptions[0];
        int port = ((Integer)connectionAddress.get("PORT")).intValue();
        // Binds the port on all local addresses.
        m_serverSocket = new ServerSocket(port);
        // Makes accept throw SocketTimeoutException after 1000 ms without a connection, which lets
        // the loop check the interrupt flag.
        m_serverSocket.setSoTimeout(1000);
        m_open = true;
    }

    /**
     * Does not wait; a running accept notices within about one timeout period.
     */
    public void interruptAccept() 
    {
        m_interruptAccept = true;
    }

    /**
     * Blocks until a connection arrives or an interrupt is requested, then wraps the socket with
     * no parameters and isPrimary false.
     */
    public IActiveChannel accept(IChannelListener listener) throws IOException
    {
        ActiveChannel channel = new ActiveChannel();
        Socket socket = null;
        while(socket == null && !m_interruptAccept)
        {
            try
            {
                socket = m_serverSocket.accept();
            }
            catch(SocketTimeoutException e)
            {
                // do nothing
            }
        }
        // A socket accepted just as the interrupt arrived is closed. The flag is reset so that a
        // later accept can run.
        if(m_interruptAccept)
        {
            // if accepted after all close socket and throw exception
            if(socket != null)
                socket.close();
            m_interruptAccept = false;
            throw new InterruptedIOException();
        }
        channel.open(socket, null, listener, m_alwaysRetry, false);
        return channel;
    }
    
    /**
     * Once a connection has been taken, the listening socket is closed, so later accept calls on
     * this object fail.
     */
    public void accepted()
    {
        close();
    }

    public synchronized void close()
    {
        if (!m_open)
            return;
        try
        {
            m_serverSocket.close();
        }
        catch(Exception e)
        {
            Tracer.TRACE(e);
        }
    }

    /**
     * Prints each callback to standard output for the test entry point.
     */
    static class TestListener implements IChannelListener
    {
        public void connectionDropped(String reason)
        {
            System.out.println("connectionDropped: " + reason);
        }
        public void reportEvent(String event, boolean isHaCritical)
        {
            System.out.println("reportEvent: " + event);
        }
        public void messageReceived(byte[] msg)
        {
            System.out.println("messageReceived: " + msg.length + " bytes ");
        }
    }


}
