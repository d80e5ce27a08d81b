package com.bradetec.mf.framework.directory.impl;

/**
 * An external authentication source did not answer in time (or is being closed).
 */
final class TimeoutException extends Exception
{
    /**
     * The message is fixed; no cause and no other text can be given.
     */
    TimeoutException()
    {
        super("The external authentication source did not answer in time.");
    }
}
