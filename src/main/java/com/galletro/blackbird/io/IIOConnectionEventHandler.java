package com.galletro.blackbird.io;

/**
 * Interface implemented by the handler of an IO connection event. Connections 
 * can be configured to notify the client of an event via an asynchronous 
 * callback.
 */
public interface IIOConnectionEventHandler
{
  /**
   * Handle an IO connection event.
   * @param eventCode value indicating the type of the event.
   */
  public void handleEvent(int eventCode, Object eventData);
}
