package com.zenvenix;

/**
 * This class handles changes to a server's replication state.
 * The default implementations print to standard output.
 */
public abstract class ReplicationStateHandler
{
    /** The server is active. */
    public static final short ACTIVE = 1;

    /** 
     * The server is active but still synchronizing.
     */
    public static final short SYNCHRONIZING_ACTIVE = 2;

    /**
     * The server is on standby.
     */
    public static final short STANDBY = 3;

    /**
     * The server is on standby and still synchronizing.
     */
    public static final short SYNCHRONIZING_STANDBY = 4;

    /**
     * The server is on standby and doing a deep synchronization.
     */
     public static final short DEEP_SYNCHRONIZING_STANDBY = 5;

    /**
     * The server is shut down.
     */
    public static final short SHUTDOWN = 6;
    
    /**
     * Called when the server's replication state changes.
     */
    public void newState(short state)
    {
    	System.out.println("New state " + stateToString(state));
    }

    /**
     * Called at shutdown time to pass the reason, as well as the potential exception that 
     * caused shutdown.
     */
    public void shutdownState(String reason, Exception cause)
    {
        // A null reason prints as "unknown". A null cause prints no stack trace.
        String reasonStr = reason != null ? reason : "unknown";
        System.out.println("Shutdown state. Cause: " + reasonStr);
        if (cause != null)
        	cause.printStackTrace();
    }

    /** Called to pass an informational replication message to the application. */
    public void newMessage(String msg, boolean warning)
    {
    	// A null message prints nothing. No space precedes the suffix, for example "Replication
    	// message: disk low(Warning)".
    	if (msg != null)
    	{
            System.out.println("Replication message: " + msg + (warning ? "(Warning)" : "(info)"));
    	}
    }

    /**
     * Returns a string description of the state
     */
    public static String stateToString(short state)
    {
    	// Any other value, including 0 or a negative one, maps to the unknown text.
    	switch(state)
    	{
    	case ACTIVE: return "ACTIVE";
    	case SYNCHRONIZING_ACTIVE: return "SYNCHRONIZING ACTIVE";
    	case STANDBY: return "STANDBY";
    	case SYNCHRONIZING_STANDBY: return "SYNCHRONIZING STANDBY";
    	case DEEP_SYNCHRONIZING_STANDBY: return "DEEP SYNCHRONIZING STANDBY";
    	case SHUTDOWN: return "SHUTDOWN";
    	default: return "UNKNOWN REPLICATION STATE";
    	}
    }
}
