package com.bradetec.mf.framework.agent;

import java.lang.reflect.InvocationTargetException;

import javax.management.RuntimeErrorException;

/**
 * Maps what a reflective call on the container's MBean server threw to what the management
 * client is sent: the exception the server (or the MBean) raised, an Error wrapped as the JMX
 * RuntimeErrorException.
 */
final class ExceptionMapper
{
    private ExceptionMapper()
    {
    }

    /**
     * Always throws. The checked and runtime exceptions of the call pass through unchanged.
     */
    static void throwMappedException(Throwable t)
        throws Exception
    {
        // Unwraps nested InvocationTargetExceptions down to the innermost one with a target.
        while (t instanceof InvocationTargetException && ((InvocationTargetException)t).getTargetException() != null)
        {
            t = ((InvocationTargetException)t).getTargetException();
        }
        if (t instanceof Exception)
        {
            throw (Exception)t;
        }
        if (t instanceof Error)
        {
            throw new RuntimeErrorException((Error)t, t.toString());
        }
        // A Throwable that is neither Exception nor Error keeps only its text.
        throw new Exception(t.toString());
    }
}
