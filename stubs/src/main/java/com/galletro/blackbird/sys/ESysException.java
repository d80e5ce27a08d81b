// Stand-in for the network library's base checked exception (com.galletro.blackbird.sys.ESysException).
package com.galletro.blackbird.sys;

public class ESysException extends Exception
{
  public ESysException(String message)
  {
    super(message);
  }

  public ESysException(Throwable cause)
  {
    super(cause == null ? null : cause.toString(), cause);
  }
}
