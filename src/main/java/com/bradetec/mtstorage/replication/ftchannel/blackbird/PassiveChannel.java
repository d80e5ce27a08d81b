/*
 * Listens for one incoming replication connection over a multi-connection network transport whose
 * endpoints come from one or more address maps. open must run before accept: it turns each map
 * into a URL string with its own connection parameters, and records the map indices ordered by
 * descending weight. accept keeps trying to create the server connection, retrying once a second
 * while binding fails with a specific address error. It then polls for an incoming connection
 * until one arrives or interruptAccept sets the flag, and hands that connection, the URLs and the
 * weight order to a new ActiveChannel. AcceptLock lets interruptAccept block until that polling
 * loop has exited.
 */
package com.bradetec.mtstorage.replication.ftchannel.blackbird;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOTimeoutException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.evs.IOMultiNetworkConnection;
import com.galletro.blackbird.io.evs.IONetworkConnection;
import com.galletro.blackbird.io.multi.IOMultiConnectionWeightedFlowBalancer;
import com.galletro.blackbird.pdu.PDUPacketMultiConnectionPacketManager;
import com.galletro.blackbird.pdu.PDUPacketNetworkConnectionPingPacketManager;
import com.galletro.blackbird.pdu.PDUPacketSerializer;
import com.bradetec.mtstorage.replication.ftchannel.ChannelConstants;
import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.IPassiveChannel;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PassiveChannel implements IPassiveChannel, ChannelConstants
{

    /**
     * Manual test entry: builds one TCP address map of weight 1 from the host and port arguments,
     * opens as backup with no storage parameters, accepts with a printing listener and then sleeps
     * to keep the process alive.
     */
    public static void main(String[] args) throws Exception 
    {
       HashMap connection = new HashMap();
       connection.put("HOST", args[0]);
       connection.put("PORT", new Integer(args[1]));
       connection.put("PROTOCOL", "tcp");
       connection.put("WEIGHT", new Integer(1));

       HashMap[] connAddr = new HashMap[1];
       connAddr[0] = connection;

       PassiveChannel pch = new PassiveChannel();
       pch.open(connAddr,null,false,false, true);

       pch.accept(new TestListener());
       Thread.sleep(1000000000L);
    }


    private String[]                                m_urls = null;
    private IONetworkConnection.Parameters[]        m_urlConnectionParameters = null;
    private IIOConnection                           m_serverConnection = null;
    /**
     * Volatile because interruptAccept sets it from another thread while accept polls it; accept
     * resets it to false once it has reacted.
     */
    private volatile boolean                        m_interruptAccept = false;
    private boolean                                 m_alwaysRetry = false;
    private boolean                                 m_connOpen = false;
    private HashMap                                 m_parameters = null;
    private boolean                                 m_isPrimary;
    private boolean                                 m_reportConnFailuers = true;
    /**
     * Indices into the connOptions passed to open, highest weight first, computed once by open and
     * passed on to the accepted channel.
     */
    private int[]                                   m_connectionsByWeights;
    private AcceptLock                              m_acceptLock = new AcceptLock();

    /**
     * For each map, builds a URL without a local interface address, plus connection parameters
     * that ActiveChannel derives from the same parameters map; the URL and parameter arrays share
     * indices. An empty connOptions gives empty arrays.
     */
    public void open(HashMap[] connOptions, HashMap parameters, 
                     boolean alwaysRetry, boolean isPrimary, boolean reportConnFailuers) throws IOException
    {
        m_reportConnFailuers = reportConnFailuers;
        m_isPrimary = isPrimary;
        m_parameters    = parameters;
        m_alwaysRetry   = alwaysRetry;        
        m_urls = new String[connOptions.length];
        m_urlConnectionParameters = new IONetworkConnection.Parameters[connOptions.length];
        for(int i = 0; i < m_urls.length; i++)
        {
            m_urls[i] = mapToURL(connOptions[i], parameters, isPrimary, false);
            m_urlConnectionParameters[i] = ActiveChannel.createUrlConnectionParameters(parameters);
            // URLs may carry SSL store passwords, so they are masked before tracing.
            Tracer.TRACE("PassiveChannel Accept on replication connection " +  maskPasswords(m_urls[i]));
        }
        m_connectionsByWeights = sortByWeight(connOptions);
    }

    public void doNotReportFailure()
    {
        m_reportConnFailuers=false;
    }
    

    /**
     * Sets the flag, then blocks until the accept polling loop has exited; if no loop is running,
     * it returns at once. If the bind retry phase is running instead, the flag is seen on the next
     * failed bind.
     */
    public void interruptAccept() 
    {
        m_interruptAccept = true;
        
        // wait until a running accept loop has exited
        m_acceptLock.waitForOutOfAccept();   
    }

    /**
     * Returns an open channel for the first incoming connection. Transport errors surface as a
     * plain IOException carrying only the message, and an interrupt during polling surfaces as
     * InterruptedIOException.
     */
    public IActiveChannel accept(IChannelListener listener) throws IOException
    {
    	boolean firstTime = true;
    	try {
			// Created before the transport because the transport factory receives it as an
			// argument.
			ActiveChannel channel = new ActiveChannel();

			while (true) {
				try {
					m_serverConnection = IOMultiNetworkConnection.create(false,
							m_urls, true, m_urlConnectionParameters,
							PDUPacketSerializer.create(),
							PDUPacketNetworkConnectionPingPacketManager.create(),
							channel, PDUPacketMultiConnectionPacketManager
									.create(),
							IOMultiConnectionWeightedFlowBalancer.create(),

							ActiveChannel.createParameters(m_parameters));
					// Prints only when an earlier bind warning was shown, since only that warning
					// sets firstTime to false.
					if (m_reportConnFailuers && !firstTime) {
						System.out
								.println("...PSE replication: Binding succeded");
						firstTime = false;
					}
					break;
				} catch (EIOException ioe) {
					// An interrupt during the bind retry phase rethrows the transport error, which
					// the outer catch turns into an IOException rather than
					// InterruptedIOException.
					if (m_interruptAccept)
						throw ioe;

					// the local address cannot be bound yet, keep retrying
					if (ioe.toString().indexOf(
							"Cannot assign requested address: bind") != -1) {
						// The warning is printed at most once per accept call, listing every
						// masked URL separated by spaces.
						if (firstTime && m_reportConnFailuers) {
							String addresses = "";
							for (int i = 0; i < m_urls.length; i++) {
								addresses += maskPasswords(m_urls[i]);
								addresses += " ";
							}
							System.out
									.println("PSE replication warning: Cannot bind to urls "
											+ addresses
											+ ", retrying..."
									);
							firstTime = false;
						}
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}

					} else {
						throw ioe;
					}
				}
			}

			IIOConnection ioConn = null;
			// Marks the server connection as created so close will close it.
			m_connOpen = true;

			// Entering the loop is recorded before the flag is first checked, so an
			// interruptAccept arriving after this point waits for outOfLoop.
			m_acceptLock.inLoop();
			while (ioConn == null && !m_interruptAccept) {
				try {
					// The timeout argument bounds each wait so the interrupt flag is rechecked
					// between attempts; timeouts are ignored.
					ioConn = m_serverConnection.accept(1000);
					Tracer.TRACE("PassiveChannel Accepted!");
				} catch (EIOTimeoutException to) {
				}
			}
			// Waiters are released before channel.open runs, so interruptAccept never blocks on
			// opening the channel.
			m_acceptLock.outOfLoop();

			// The flag is reset so this object can accept again; the server connection stays open
			// until close is called.
			if (m_interruptAccept) {
				// If accepted after all close connection and throw interrupted
				if (ioConn != null)
					ioConn.close();
				m_interruptAccept = false;
				throw new InterruptedIOException();
			}

			channel.open(ioConn, m_urls, m_connectionsByWeights, m_parameters,
					listener, m_alwaysRetry, m_isPrimary, m_reportConnFailuers);

			return channel;
		} catch (EIOException e) {
			if (m_reportConnFailuers) {
				e.printStackTrace();
			}
			throw new IOException(e.getMessage());
		} finally {
			// Runs on every exit, including failures before the loop, so a waiting interruptAccept
			// is always released; calling outOfLoop twice is harmless.
			m_acceptLock.outOfLoop();
		}
    }

    // Nothing to do in our case
    public void accepted()
    {
    }

    public void close()
    {
    	// Returns at once if accept never created the server connection or close already
    	// succeeded; if closing throws, the flag stays true and a later close tries again.
    	if (m_connOpen == false) {
    		return;
    	}
        try
        {
            m_serverConnection.close();
            m_connOpen = false;
        }
        catch(Exception e)
        {
            Tracer.TRACE(e);
        }
    }

    // hides password values before a URL is written out
    private static String maskPasswords(String url)
    {
        return url.replaceAll("(?i)(Password=)[^&]*", "$1****");
    }

    /**
     * Example: weights [2, 5, 2] give [1, 2, 0], so among equal weights the later index comes
     * first.
     */
    static int[] sortByWeight(HashMap[] connMaps)
    {
        int[] connectionWeights = getWeights(connMaps);
        
        return orderByWeight(connectionWeights);
    }
    
    private static int[] getWeights(HashMap[] connMaps)
    {
        int[] result = new int[connMaps.length];

        for(int i = 0; i < connMaps.length; i++)
        {
            // A missing WEIGHT entry throws NullPointerException, and a non-Integer value throws
            // ClassCastException.
            result[i] = ((Integer)connMaps[i].get("WEIGHT")).intValue();        
        }
        
        return result;
    }
    
    // returns the indices ordered by descending weight
    private static int[] orderByWeight(int[] weights)
    {
        ArrayList byWeights = new ArrayList();
        for(int i = 0; i < weights.length; i++)
        {
            // Size before this element; if it has not changed after the scan, no entry had a
            // weight less than or equal to this one, so it is appended.
            int insertedCount = byWeights.size();
            for(int j = 0; j < byWeights.size(); j++)
            {
                WeightedIndex wIndex = (WeightedIndex)(byWeights.get(j));
                // Using <= places a new element ahead of earlier ones of the same weight.
                if (wIndex.weight <= weights[i])
                {
                    byWeights.add(j, new WeightedIndex(weights[i],i));
                    break;
                }
            }
            if (insertedCount == byWeights.size())
            {
                byWeights.add(new WeightedIndex(weights[i], i));
            }
        }
        
        int[] result = new int[weights.length];
        for(int i = 0; i < weights.length; i++)
        {
            result[i] = ((WeightedIndex)(byWeights.get(i))).index;
        }
        
        return result;
    }
    
    private static class WeightedIndex
    {
        int weight;
        int index;
        
        WeightedIndex(int w, int i)
        {
            weight = w;
            index = i;
        }
    }
    
    static String mapToURL(HashMap connMap, HashMap storageParameters, boolean isPrimary, boolean setLocalAddress)
    {
        String protocol = 
            (storageParameters != null) ?
                         (String)connMap.get("PROTOCOL") :
            "TCP";
        int weight = ((Integer)connMap.get("WEIGHT")).intValue();
        String host = (String)connMap.get("HOST");
        String myHost = (String)connMap.get("MY_HOST");
        // A bare IPv6 address is bracketed so the port separator stays unambiguous; already
        // bracketed hosts and hostnames are left as they are.
        if(!host.startsWith("[") && host.contains(":")) 
        	host = "[" + host + "]";
        String port = ((Integer)connMap.get("PORT")).toString();
        String url = protocol + "://" + host + ":" + port + "&weight=" + weight;
        if (setLocalAddress) {
        	url += ("&localifaddr=" + myHost);
        }
        
        if (storageParameters != null)
        {
            // SSL options are appended only for protocol "ssl", in any case, each prefixed with an
            // ampersand.
            if(protocol.equalsIgnoreCase("ssl"))
            {
                // for SSL connection, append SSL parameters
                HashMap sslParamsMap = (HashMap)storageParameters.get("REPLICATION_SSL");
                ArrayList sslParamList = getSSLParameters(sslParamsMap, isPrimary);
                for (int i=0; i<sslParamList.size(); i++)
                {
                    url += "&" + (String)sslParamList.get(i);
                }
            }
        }
        return url;
    }

    /**
     * Returns key=value strings with needClientAuth=true always first; isPrimary picks either the
     * PRIMARY_ or the BACKUP_ store file and password keys. String options that are null or empty
     * are skipped, and timeouts are added whenever they are present.
     */
    private static ArrayList getSSLParameters(HashMap sslParameters, boolean isPrimary)
    {
    	ArrayList sslList = new ArrayList();
        
        // always need client authentication 
        sslList.add("needClientAuth=true");
        
        if (sslParameters == null)
            return sslList; // all replication SSL parameters are optional
        
        String cipherSuite = (String)sslParameters.get("CIPHER_SUITE");
        if (cipherSuite != null && cipherSuite.length() > 0)
            sslList.add("cipherSuites=" + cipherSuite);
        
        Integer handshakeTimeout = (Integer)sslParameters.get("HANDSHAKE_TIMEOUT");
        if (handshakeTimeout != null)
            sslList.add("handshakeTimeout=" + handshakeTimeout);

        Integer closeTimeout = (Integer)sslParameters.get("CLOSE_TIMEOUT");
        if (closeTimeout != null)
            sslList.add("closeTimeout=" + closeTimeout);
        
        String keyStoreFileAtt = isPrimary ? "PRIMARY_KEY_STORE_FILE" : 
            "BACKUP_KEY_STORE_FILE";
        String keyStoreFile = (String)sslParameters.get(keyStoreFileAtt);
        if (keyStoreFile != null && keyStoreFile.length() > 0)
            sslList.add("keyStoreFilename=" + keyStoreFile);
        
        String trustStoreFileAtt = isPrimary ? "PRIMARY_TRUST_STORE_FILE" : 
            "BACKUP_TRUST_STORE_FILE";
        String trustStoreFile = (String)sslParameters.get(trustStoreFileAtt);
        if (trustStoreFile != null && trustStoreFile.length() > 0)
            sslList.add("trustStoreFilename=" + trustStoreFile);

        String keyStorePasswordAtt = isPrimary ? "PRIMARY_KEY_STORE_PASSWORD" : 
            "BACKUP_KEY_STORE_PASSWORD";
        String keyStorePassword = (String)sslParameters.get(keyStorePasswordAtt);
        if (keyStorePassword != null && keyStorePassword.length() > 0)
            sslList.add("keyStorePassword=" + keyStorePassword);
        
        String trustStorePasswordAtt = isPrimary ? "PRIMARY_TRUST_STORE_PASSWORD" : 
            "BACKUP_TRUST_STORE_PASSWORD";
        String trustStorePassword = (String)sslParameters.get(trustStorePasswordAtt);
        if (trustStorePassword != null && trustStorePassword.length() > 0)
            sslList.add("trustStorePassword=" + trustStorePassword);     

        return sslList;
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

    /**
     * Monitor that records whether accept is inside its polling loop and lets interruptAccept wait
     * for it to leave.
     */
    private class AcceptLock
    {
        volatile boolean m_inAcceptLock = false;
        
        synchronized void inLoop()
        {
            m_inAcceptLock = true;
        }
        
        synchronized void outOfLoop()
        {
            m_inAcceptLock = false;
            // Wakes every thread blocked in waitForOutOfAccept.
            notifyAll();
        }

        synchronized void waitForOutOfAccept()
        {
            // Rechecks the flag after each wakeup, so a spurious wakeup does not end the wait.
            while(m_inAcceptLock) 
            {
                try 
                {
                    // An interrupt ends the wait early, and the thread's interrupt status is not
                    // restored.
                    wait();
                } catch (InterruptedException e) 
                {
                    // interrupted: stop waiting
                    return;   
                }
            }
        }
    }

}
