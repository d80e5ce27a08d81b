// Stand-in for the network library's control interface (com.galletro.blackbird.sys.ISysIoctl):
// named operations on an object, as IONetworkConnection passes them to its network port.
package com.galletro.blackbird.sys;

public interface ISysIoctl
{
  Object ioctl(String operation, Object value) throws ESysException;
}
