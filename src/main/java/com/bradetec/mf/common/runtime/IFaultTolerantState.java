package com.bradetec.mf.common.runtime;

/**
 * The fault tolerance states of a fault tolerant service (container, directory service, agent
 * manager): 0 not fault tolerant, 1 waiting (initial state of a fault tolerant service), 2 active,
 * 3 standby.
 */
public interface IFaultTolerantState
{
    /** The states, in order. */
    public static final short[] STATE_VALUES = { 0, 1, 2, 3 };

    /** The text of each state. */
    public static final String[] STATE_TEXT =
    {
        "Not fault tolerant",
        "Waiting",
        "Active",
        "Standby"
    };
}
