package com.bradetec.mf.comm;

import com.bradetec.mf.common.MFException;

/**
 * Thrown when a connector cannot establish its connection within the connect timeout.
 */
public class ConnectTimeoutException extends MFException
{
    /**
     * ConnectorClient.connect throws this when a positive timeout passes unconnected.
     */
    public ConnectTimeoutException(String message)
    {
        super(message);
    }
}
