package com.bradetec.mf.common.runtime;

/**
 * The result of a process run for a remote caller.
 */
public interface IRemoteExecResult extends IRemoteCallResult
{
    /**
     * @return the exit code of the process.
     */
    public int getExitCode();

    /**
     * @return what the process wrote to its standard output, or null.
     */
    public byte[] getProcessStdOutput();

    /**
     * @return what the process wrote to its standard error, or null.
     */
    public byte[] getProcessStdError();
}
