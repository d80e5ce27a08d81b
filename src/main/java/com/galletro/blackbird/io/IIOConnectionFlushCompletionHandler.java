package com.galletro.blackbird.io;

/**
 * Callback notified when an asynchronous flush completes.
 */
public interface IIOConnectionFlushCompletionHandler
{
  /**
   * Receives the same context that was passed to the flush, so status and syncCompletion can be
   * read here.
   */
  public void handleCompletion(IIOConnection.AsyncFlushContext flushContext);
}
