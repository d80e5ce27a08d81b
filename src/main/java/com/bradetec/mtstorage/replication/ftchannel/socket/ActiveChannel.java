/*
 * Carries replication messages over a plain TCP socket. A channel either connects out to the HOST
 * and PORT of the first address map, or wraps a socket already accepted by the socket
 * PassiveChannel; both paths then fetch the streams and start a daemon receiver thread. The
 * receiver reads a 4-byte length decoded by BitUtil.getInt, then exactly that many bytes, and
 * passes each message to the listener. send writes bytes exactly as given, so callers supply the
 * length header themselves. close sets the closing flag before closing the streams, so the
 * receiver's resulting read failure is not reported as a dropped connection.
 */
package com.bradetec.mtstorage.replication.ftchannel.socket;

import com.bradetec.mtstorage.replication.ftchannel.ChannelConstants;
import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.PermanentException;
import com.bradetec.mtstorage.replication.util.BitUtil;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.HashMap;

public class ActiveChannel implements IActiveChannel, ChannelConstants
{

    /**
     * Manual test: the 10-byte message carries the length 6 at offset 0, matching the 4-byte
     * header the receiver reads, followed by six body bytes, the last set to 11. It is sent five
     * times, one second apart.
     */
    public static void main(String[] args) throws Exception 
    {
       HashMap connection = new HashMap();
       connection.put("HOST", args[0]);
       connection.put("PORT", new Integer(args[1]));

       HashMap[] connAddr = new HashMap[1];
       connAddr[0] = connection;

       ActiveChannel pch = new  ActiveChannel();
       pch.open(connAddr,null,new TestListener(),false,false, true);
       byte msg[] = new byte[10];
       msg[9] = 11;
       BitUtil.putInt(msg, 0, 6);
       for(int i = 0; i < 5; i++)
       {
           Thread.sleep(1000);    
           pch.send(msg,0,10);
       }
       Thread.sleep(1000000000L);
    }

    
    private IChannelListener    m_listener;
    private Socket              m_socket;
    private InputStream         m_input;
    private OutputStream        m_output;
    /**
     * Volatile because close sets it while the receiver thread reads it.
     */
    private volatile boolean    m_closing = false;
    /**
     * Set only after the receiver has started; send and closeSocket both check it.
     */
    private boolean             m_open = false;
    private boolean             m_alwaysRetry;
    
    public void doNotReportFailure() {}
    
    /**
     * Wraps a socket that is already connected, as handed over by the socket PassiveChannel.
     */
    synchronized void open(Socket socket, HashMap parameters, 
                           IChannelListener listener, 
                           boolean alwaysRetry, boolean isPrimary) throws IOException
    {
        m_alwaysRetry = alwaysRetry;
        m_socket = socket;
        m_listener = listener;
        init();
    }

    /**
     * Only the first address map is used. Resolution, bind and service failures are rethrown as
     * they are when alwaysRetry is set, and otherwise wrapped in PermanentException; any other
     * IOException, such as a refused connection, propagates unchanged either way.
     */
    public synchronized void open(HashMap[] connOptions, HashMap parameters, 
                                  IChannelListener listener, boolean alwaysRetry, boolean isPrimary, boolean reportFailure) throws IOException, PermanentException
    {
        m_alwaysRetry = alwaysRetry;
        m_listener = listener;
        HashMap connectionAddress = connOptions[0];
        String host = (String)connectionAddress.get("HOST");
        int port = ((Integer)connectionAddress.get("PORT")).intValue();
        
        // connect
        try
        {
            m_socket = new Socket(host, port);
        }
        catch(BindException e)
        {
            if (m_alwaysRetry)
                throw e;
            else
                throw new PermanentException(e);
        }
        catch(MalformedURLException e)
        {
            if (m_alwaysRetry)
                throw e;
            else
                throw new PermanentException(e);
        }
        catch(UnknownHostException e)
        {
            if (m_alwaysRetry)
                throw e;
            else
                throw new PermanentException(e);
        }
        catch(UnknownServiceException e)
        {
            if (m_alwaysRetry)
                throw e;
            else
                throw new PermanentException(e);
        }
        init();
    }

    /**
     * The receiver starts before m_open is set, but both open methods and send are synchronized,
     * so no send can run before init finishes.
     */
    private void init() throws IOException
    {
        // get streams
        m_input = m_socket.getInputStream();
        m_output = m_socket.getOutputStream();
    
        // setup receiver
        receive(m_input);
        
        m_open = true;
    }

    /**
     * Synchronized so writes from several threads are not interleaved; the bytes get no header or
     * other framing added here.
     */
    public synchronized void send(byte[] data, int start, int len) throws IOException
    {
        if(!m_open || m_closing)
            throw new IOException("The connection is down");
        m_output.write(data, start, len);
    }
    
    /**
     * The flag is set first so that the receiver, whose blocking read fails once the socket
     * closes, skips connectionDropped.
     */
    public void close(boolean alwaysRetry)
    {
        m_closing = true;
        closeSocket(m_socket, m_input, m_output);
    }
    
    private void closeSocket(Socket recivingSocket, InputStream input, OutputStream output)
    {
        // A channel that never opened has nothing to close.
        if (!m_open)
            return;
        try
        {
            if(output != null)
                output.close();
            if(input != null)
                input.close();
            if(recivingSocket != null)
                recivingSocket.close();
        }
        catch(Exception e)
        {
            Tracer.TRACE(e); 
        }
        finally
        {
            output = null;
            input = null;
            recivingSocket = null;
        }
    }
    
    private void receive(final InputStream input)
    {
        Thread receiver = new Thread("PSE Replication Data Receiver")
        {
            public void run()
            {
                byte[] messageLengthBuf = new byte[4];
                try
                {
                    // The flag is checked only between messages; a read that is blocking ends when
                    // the socket is closed.
                    while(!m_closing)
                    {
                        // read the message length
                        read(input, messageLengthBuf, 0, messageLengthBuf.length);
                        int messageLength = BitUtil.getInt(messageLengthBuf,0);
                        // A negative length is rejected, while zero is allowed and delivers an
                        // empty array.
                        if (messageLength < 0)
                            throw new IOException("Channel receiver read an invalid message length: " + messageLength);
                        
                        // read the message
                        byte[] msgBuffer = readMessage(input, messageLength);
                        
                        // pass the message to listener
                        if (m_listener != null)
                            m_listener.messageReceived(msgBuffer);
                    }
                    // orderly exit
                }
                catch(IOException e)
                {
                    Tracer.TRACE(e); 
                    // Any read or framing error closes the socket; the listener hears of it only
                    // if the channel was not being closed on purpose.
                    closeSocket(m_socket, m_input, m_output);
                    if(!m_closing && m_listener != null)
                        m_listener.connectionDropped(e.toString());
                }
            }
        };
        // A daemon thread, so it does not keep the JVM running.
        receiver.setDaemon(true);
        receiver.start();
    }
    
    // the buffer grows as the message data arrives
    private byte[] readMessage(InputStream input, int length) throws IOException
    {
        byte[] buffer = new byte[Math.min(length, 65536)];
        int numberOfBytesRead = 0;
        while (numberOfBytesRead < length)
        {
            if (numberOfBytesRead == buffer.length)
            {
                // Doubling as a long keeps a buffer above Integer.MAX_VALUE/2 from overflowing
                // before the cap.
                byte[] larger = new byte[(int)Math.min((long)length, 2L * buffer.length)];
                System.arraycopy(buffer, 0, larger, 0, numberOfBytesRead);
                buffer = larger;
            }
            int n = input.read(buffer, numberOfBytesRead, buffer.length - numberOfBytesRead);
            // End of stream in the middle of a message becomes an IOException, which the receiver
            // treats as a dropped connection.
            if (n == -1)
                throw new IOException("Channel receiver failed to read");
            numberOfBytesRead += n;
        }
        return buffer;
    }

    /**
     * Loops because a stream read may return fewer bytes than requested; it fills exactly
     * numberOfBytes bytes or throws on end of stream.
     */
    private void read(InputStream input, byte[] buffer, int offset, int numberOfBytes) throws IOException
    {
        int numberOfBytesRead = 0;
        while (numberOfBytesRead < numberOfBytes)
        {
            int n = input.read(buffer, offset + numberOfBytesRead, numberOfBytes - numberOfBytesRead);
            if (n == -1)
                throw new IOException("Channel receiver failed to read");
            numberOfBytesRead += n;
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
