// Stand-in for the network library's flow balancer interface (com.galletro.blackbird.io.multi.IIOMultiConnectionFlowBalancer):
// picks the underlying connection a multi-connection writes on.
package com.galletro.blackbird.io.multi;

public interface IIOMultiConnectionFlowBalancer
{
  /**
   * @param weights the weight of each connection
   * @param available which connections can take packets now
   * @return the index of the connection to write on, or -1 when none is available
   */
  int select(int[] weights, boolean[] available);
}
