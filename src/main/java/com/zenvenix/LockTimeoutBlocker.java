package com.zenvenix;

import java.io.Serializable;

/**
 *  Information that identifies which application, on which host, using which
 *  process ID is holding a lock that blocks another transaction from getting
 *  its lock.
 */

public final class LockTimeoutBlocker implements Serializable {
    /**
     * These are recorded as given and never validated.
     */
    private String applicationName;
    private String hostName;
    private int PID;

    public LockTimeoutBlocker(String applicationName, String hostName, int PID) {
	this.applicationName = applicationName;
	this.hostName = hostName;
	this.PID = PID;
    }

    public String getApplicationName() {
	return applicationName;
    }

    public String getHostName() {
	return hostName;
    }

    public int getPID() {
	return PID;
    }
}
