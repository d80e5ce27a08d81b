package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.IRemoteCallResult;

import java.io.Serializable;

/**
 * Implementation of the basic <tt>IRemoteCallResult</tt> interface.
 */
public class RemoteCallResult implements IRemoteCallResult, Serializable
{
    private static final long serialVersionUID = 0L;

    /**
     * Whether the call completed
     */
    protected boolean m_successful;

    /**
     * The error message, or the output the call reports
     */
    protected String m_output;

    /**
     * output may be null; toString then prints only the status.
     */
    public RemoteCallResult( boolean successfulCompletion, String output )
    {
        m_successful = successfulCompletion;
        m_output = output;
    }

    public boolean isSuccessful()
    {
        return m_successful;
    }

    public String getOutput()
    {
        return m_output;
    }

    public String toString()
    {
        // Gives "successful" when output is null, or "failed: " followed by the output text.
        return (m_successful ? "successful" : "failed") + (m_output == null ? "" : ": " + m_output);
    }
}
