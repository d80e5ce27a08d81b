package com.bradetec.mf.common;

/**
 * A log interface for messages
 * 
 */

public interface ILogger 
{
    /**
     * Log a message @ requested errorLevel, i.e. INFO, WARNING, ERROR
     *
     * @param category - essentially the name or logical component whose message is
     *  being posted. Free-form text, typically the name of the component (MFMgr)
     *  or agent (ManagementProxy)
     * @param cause - the cause of any exception (if any) type Throwable
     * @param errorLevel - logging level
     *  <ul>
     *  <li/>SEVERE (0) Error Exception causing exit
     *  <li/>INFO (1) Informational message. (default)
     *  <li/>DEBUG (2) Lower than informational message. 
     *  <li/>TRACE (3) All messages
     *  </ul>
     */
    public void logMessage(String category, Throwable cause, int errorLevel);

    /**
     * Log a message @ requested errorLevel, i.e. INFO, WARNING, ERROR
     *
     * @param errorText Text of the message typically a free-form warning
     * @param errorLevel - logging level
     *  <ul>
     *  <li/>SEVERE (0) Error Exception causing exit
     *  <li/>INFO (1) Informational message. (default)
     *  <li/>DEBUG (2) Lower than informational message. 
     *  <li/>TRACE (3) All messages
     *  </ul>
     */
    public void logMessage(String errorText, int errorLevel);

}
