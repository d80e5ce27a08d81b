package com.bradetec.mtstorage.replication;

public interface ICommunicationStatusHandler
{
    /**
     * true when a connection is established, false when it is lost.
     */
    public void connected(boolean isConnected);     // connection established or lost
    public void reportEvent(String eventMessage, boolean warning);
    public void reportException(String errorMessage, Exception e); // same as above, just a more specific report
    public void permanentCommFailure(Exception e);
}
