package com.bradetec.mf.comm;

import java.util.Map;

/**
 * A client end of the management communications layer.
 */
public interface IConnectorClient
{
    /**
     * Connects to the broker described by the given properties.
     *
     * @param properties The connection properties (URLs, user, password ...).
     * @param timeout    How long to try, in milliseconds.
     */
    public void connect(Map properties, long timeout) throws Exception;
}
