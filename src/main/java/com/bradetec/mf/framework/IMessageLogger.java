package com.bradetec.mf.framework;

/**
 * A destination of the container's log: every message the container logs is handed, formatted, to
 * each registered logger.
 */
public interface IMessageLogger
{
    /**
     * Called once for each logged message, with the text already formatted.
     */
    public void logMessage(String message);
}
