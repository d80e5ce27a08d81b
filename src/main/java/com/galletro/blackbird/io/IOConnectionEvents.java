/*
 * Reserves integer event-code ranges: 0 to 99 for IIOConnection events, then blocks starting at
 * 100, 200 and 300.
 */
package com.galletro.blackbird.io;

public final class IOConnectionEvents
{
  /** 0 to 99 reserved for IIOConnection events */
  public static final int MULTI_CONNECTION_EVENTS_START         = 100;
  public static final int NETWORK_CONNECTION_EVENTS_START       = 200;
  public static final int MULTI_NETWORK_CONNECTION_EVENTS_START = 300;
        
}
