/*
 * Defines the contract the manager uses for either side's link to its peer, plus a helper that
 * turns role-keyed connection configurations into per-link parameter maps. Loading the class also
 * turns off BB tracing unless one of its two properties is already set.
 */
package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.replication.ftchannel.ChannelConstants;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;

import java.io.IOException;
import java.util.HashMap;

abstract class PeerConnection implements ChannelConstants 
{

    static
	{
	    // if BB trace properties are undefined, disable BB tracing
	    if (System.getProperty("bb.io.trace") ==null && System.getProperty("bb.logger.device")==null)
	        System.setProperty("bb.logger.device","null");
	}
    
    /**
     * connHandler receives connected() or connectFailed() for the attempt; in PrimaryConnection,
     * alwaysRetry decides whether an open failure is reported as retryable.
     */
    abstract void open(HashMap[ ] connsConfigs, HashMap commParameters, 
            IChannelListener channelListener, BlackbirdCommunicationManager.ConnectionHandler connHandler, boolean alwaysRetry) throws InterruptedException; 
    abstract void send(byte[] data, int offset, int length) throws IOException;
    abstract void close( boolean startThread);
    abstract boolean isConnected();
    abstract void doNotReportFailure();
    
     /**
     * Add the following properties:<br>
     * <li>HOST, MY_HOST</li>
     *<li>PROTOCOL</li>
     *<li>WEIGHT</li>
     *<li>PORT</li> 
     *<br> depending on which party's connection parameters are wanted and on this party's role
     * @param connsConfigs
     * @param primaryConnParameters
     * @param thisPrimary
     * @return the filtered connection parameters
     */
    static HashMap[ ] filterConnectionParameters(HashMap[ ] connsConfigs, boolean primaryConnParameters, boolean thisPrimary) 
    {   
        // Each input map yields one output map at the same index; role picks whose address and
        // port fill HOST and PORT, and myRole picks whose address fills MY_HOST. Example:
        // primaryConnParameters false with thisPrimary true gives HOST from BACKUP_ADDR, PORT from
        // BACKUP_PORT and MY_HOST from PRIMARY_ADDR.
        HashMap[ ] filteredList = new HashMap[connsConfigs.length];
        
        for (int i=0; i < connsConfigs.length; i++) 
        {
            HashMap filtered = new HashMap();
            String role = primaryConnParameters ? "PRIMARY_" : "BACKUP_";
            String myRole = thisPrimary ? "PRIMARY_" : "BACKUP_";
            String host = (String)connsConfigs[i].get(role + "ADDR");
            String myHost = (String)connsConfigs[i].get(myRole + "ADDR");
            // A missing address falls back to localhost; PROTOCOL, WEIGHT and PORT are copied as
            // found, so they may be null.
            if (host == null) 
            	host = "localhost";
            if (myHost == null) 
            	myHost = "localhost";
            filtered.put("HOST",host);
            filtered.put("MY_HOST", myHost);
            filtered.put("PROTOCOL", connsConfigs[i].get("PROTOCOL"));
            filtered.put("WEIGHT", connsConfigs[i].get("WEIGHT"));
            filtered.put("PORT", connsConfigs[i].get(role + "PORT"));
            filteredList[i] = filtered;     
        }
        return filteredList;
    }

}
