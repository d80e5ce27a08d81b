package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.IRemoteExecResult;

import java.io.Serializable;

/**
 * Implementation of <tt>IRemoteExecResult</tt>: the result of a process run by ExecUtility, with
 * its exit code and what it wrote to standard output and standard error.
 */
public final class RemoteExecResult
    extends RemoteCallResult
    implements IRemoteExecResult, Serializable
{
    private static final long serialVersionUID = 0L;

    private int m_exitCode;
    private byte[] m_stdOutput;
    private byte[] m_stdError;

    /**
     * @param successfulCompletion whether the process could be run
     * @param output               the failure trace, or the trace of I/O errors while running
     * @param exitCode             the exit code of the process
     * @param stdOutput            what the process wrote to standard output, or null
     * @param stdError             what the process wrote to standard error, or null
     */
    public RemoteExecResult( boolean successfulCompletion, String output, int exitCode,
                             byte[] stdOutput, byte[] stdError )
    {
        // isSuccessful() only tells whether the process could be run. Its outcome is in
        // getExitCode().
        super( successfulCompletion, output );
        m_exitCode = exitCode;
        m_stdOutput = stdOutput;
        m_stdError = stdError;
    }

    public int getExitCode()
    {
        return m_exitCode;
    }

    public byte[] getProcessStdOutput()
    {
        // Returns the stored array itself, so changes made by the caller show in this result.
        return m_stdOutput;
    }

    public byte[] getProcessStdError()
    {
        return m_stdError;
    }
}
