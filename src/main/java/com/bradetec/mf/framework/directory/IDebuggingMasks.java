package com.bradetec.mf.framework.directory;

/**
 * The trace mask bits of the directory service (the DS component lists them with its trace
 * mask values).
 */
public interface IDebuggingMasks
{
    /**
     * Each value is a single bit, so masks combine with | and are tested with &.
     */
    public static final int TRACE_STARTUP = 16;
    public static final int TRACE_UPDATES = 32;
    public static final int TRACE_PASS = 64;
    public static final int TRACE_CONTAINER_ACCESS = 128;
    public static final int TRACE_NOTIFICATIONS = 256;
    public static final int TRACE_VALIDATION = 512;
    public static final int TRACE_ALL_ACCESS = 1024;
    public static final int TRACE_FAULT_DETECTION = 2048;
}
