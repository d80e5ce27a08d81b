// Stand-in for the events of a multi-network connection (com.galletro.blackbird.io.evs.IOMultiNetworkConnectionEvents),
// as given to the connection's IIOConnectionEventHandler with their data.
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.io.IOConnectionEvents;

public final class IOMultiNetworkConnectionEvents
{
  /** An underlying connection could not be established; data ConnectionConnectFailEventData. */
  public static final int CONNECTION_CONNECT_FAIL = IOConnectionEvents.MULTI_NETWORK_CONNECTION_EVENTS_START;
  /** An underlying connection was established; data ConnectionUpEventData. */
  public static final int CONNECTION_UP = IOConnectionEvents.MULTI_NETWORK_CONNECTION_EVENTS_START + 1;
  /** An underlying connection was lost; data ConnectionDownEventData. */
  public static final int CONNECTION_DOWN = IOConnectionEvents.MULTI_NETWORK_CONNECTION_EVENTS_START + 2;

  private IOMultiNetworkConnectionEvents()
  {
  }

  public static final class ConnectionConnectFailEventData
  {
    public final String    descriptor;
    public final Exception cause;

    ConnectionConnectFailEventData(String descriptor, Exception cause)
    {
      this.descriptor = descriptor;
      this.cause = cause;
    }
  }

  public static final class ConnectionUpEventData
  {
    public final String descriptor;

    ConnectionUpEventData(String descriptor)
    {
      this.descriptor = descriptor;
    }
  }

  public static final class ConnectionDownEventData
  {
    public final String    descriptor;
    public final Exception cause;

    ConnectionDownEventData(String descriptor, Exception cause)
    {
      this.descriptor = descriptor;
      this.cause = cause;
    }
  }
}
