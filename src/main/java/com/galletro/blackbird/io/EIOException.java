package com.galletro.blackbird.io;

import com.galletro.blackbird.sys.ESysException;

/**
 * Base class for exceptions encapsulating errors detected in the IO package.
 */
public class EIOException extends ESysException
{
  public EIOException(Throwable cause)
  {
    // Wraps a lower-level cause so that callers only have to handle the IO package's base
    // exception type.
    super(cause);
  }
  
  public EIOException(String message)
  {
    super(message);
  }
}
