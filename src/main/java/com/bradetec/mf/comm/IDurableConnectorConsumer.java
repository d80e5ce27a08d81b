package com.bradetec.mf.comm;

import progress.message.jclient.api.ITopicConnectionFactory;

/**
 * Callback contract between a durable connector and the component it serves; the connector drives
 * the onReconnect, onDisconnect and onFailure calls and reads tracing, factory and listener
 * settings from here.
 */
public interface IDurableConnectorConsumer {
    /**
    * Returns the trace mask value
    * @return bit mask level of tracing
    */
    public int getTraceMask();
    
    /**
     * Factory the connector uses to open its topic connection; it comes from the consumer, so each
     * consumer decides which broker settings apply.
     */
    public ITopicConnectionFactory getConnectionFactory();
    /**
     * @return Returns the connectionListener.
     */
    public IConnectionListener getConnectionListener();
    /**
     * Logs a message with the given trace level
     * @param msg message to be logged
     * @param traceLevel level at which to log message in tracing system
     */
    public void logMessage(String msg, int traceLevel);
    
        
    /**
     * Logs a message with given tracelevel, using the supplied Throwable
     * @param msg message to be logged
     * @param t throwable to be logged
     * @param traceLevel level at which to log message in tracing system
     */
    public void logMessage(String msg, Throwable t, int traceLevel);
    
    /*
     * DCON provides this a new host name for the given connection, 
     * before the DCON reestablishes it's connection to that host.
     * 
     * The consumer class has a connectionListener that it can use to
     * check if it can be invoked on a new address.
     */
    public void onReconnect(String hostAndPort);
    
    /*
     * DCON calls this when it disconnects, after all it's consumers
     * have cleaned up.
     */
    public void onDisconnect();
    
    /*
     * DCON calls this if something happened that it wasn't able to 
     * handle.
     */
    public void onFailure(Exception ex);   
}
