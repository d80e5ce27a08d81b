// Stand-in for the network library's ioctl failure (com.galletro.blackbird.sys.ESysIoctlException):
// an unknown operation or a value of the wrong type.
package com.galletro.blackbird.sys;

public class ESysIoctlException extends ESysException
{
  public ESysIoctlException(String message)
  {
    super(message);
  }
}
