// Stand-in for the network library's multi-connection settings (com.galletro.blackbird.io.multi.IOMultiConnection):
// how a multi-connection writes over its underlying connections.
package com.galletro.blackbird.io.multi;

public final class IOMultiConnection
{
  private IOMultiConnection()
  {
  }

  public static final class Parameters
  {
    private final int writeAttempts;
    private final int writeRetryDelay;

    private Parameters(int writeAttempts, int writeRetryDelay)
    {
      this.writeAttempts = writeAttempts < 1 ? 1 : writeAttempts;
      this.writeRetryDelay = writeRetryDelay < 0 ? 0 : writeRetryDelay;
    }

    /**
     * @param writeAttempts how many underlying connections a packet is tried on before the write
     * fails (at least 1)
     * @param writeRetryDelay milliseconds to wait before trying the next connection
     */
    public static Parameters create(int writeAttempts, int writeRetryDelay)
    {
      return new Parameters(writeAttempts, writeRetryDelay);
    }

    public final int getWriteAttempts()
    {
      return writeAttempts;
    }

    public final int getWriteRetryDelay()
    {
      return writeRetryDelay;
    }

    public Object clone()
    {
      return create(writeAttempts, writeRetryDelay);
    }

    public final String toString()
    {
      return "[writeAttempts=" + writeAttempts + " writeRetryDelay=" + writeRetryDelay + "]";
    }
  }
}
