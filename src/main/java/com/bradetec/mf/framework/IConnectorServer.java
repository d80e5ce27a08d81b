package com.bradetec.mf.framework;

/**
 * The timeouts and state of the connection of a container to the management broker.
 */
public interface IConnectorServer
{
    /**
     * Each getter returns what the setter of the same name below last set.
     */
    public long getConnectTimeout();

    public long getSocketConnectTimeout();

    public long getRequestTimeout();

    public void setConnectTimeout(long timeout);

    public void setSocketConnectTimeout(long timeout);

    public void setRequestTimeout(long timeout);

    public boolean isConnected();
}
