package com.bradetec.mf.framework.directory;

/**
 * Logging and tracing used inside the directory service and its storage. The trace methods
 * print only when the given mask bit is set in the current trace mask (see IDebuggingMasks).
 */
public interface ILogger extends com.bradetec.mf.common.ILogger
{
    public void trace(int mask, String message);

    /**
     * Same mask rule as the other trace method; the throwable is reported along with the message.
     */
    public void trace(int mask, String message, Throwable throwable);
}
