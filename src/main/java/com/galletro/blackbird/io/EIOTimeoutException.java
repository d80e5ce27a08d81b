package com.galletro.blackbird.io;

/**
 * Encapsulates the condition where an IO connection operation such as read,
 * accept, etc times out.
 */
public class EIOTimeoutException extends EIOException
{
  public EIOTimeoutException(String message)
  {
    super(message);
  }
}
