package com.bradetec.mf.common.runtime;

/**
 * The state of a container launched by an activation daemon: 0 unknown, 1 inactive (not
 * running, may be activated), 2 deactivated (stopped by the daemon), 3 active (running).
 */
public interface IChildContainerState extends IState, Comparable
{
    /** The text of each child container state. */
    public static final String[] STATE_TEXT =
    {
        "Unknown",
        "Inactive",
        "Deactivated",
        "Active"
    };

    /**
     * @return the time of the last change.
     */
    public long getTimeStamp();

    /**
     * @return the exit code of the last run (see IContainerExitCodes), or null.
     */
    public Integer getExitCode();

    /**
     * @return the last lines the container wrote.
     */
    public String[] getLogTail();
}
