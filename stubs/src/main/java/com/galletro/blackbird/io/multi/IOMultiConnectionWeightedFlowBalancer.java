// Stand-in for the network library's weighted flow balancer (com.galletro.blackbird.io.multi.IOMultiConnectionWeightedFlowBalancer):
// all packets go over the available connection of the highest weight, the first of equal ones.
package com.galletro.blackbird.io.multi;

public final class IOMultiConnectionWeightedFlowBalancer implements IIOMultiConnectionFlowBalancer
{
  private IOMultiConnectionWeightedFlowBalancer()
  {
  }

  public static IIOMultiConnectionFlowBalancer create()
  {
    return new IOMultiConnectionWeightedFlowBalancer();
  }

  public int select(int[] weights, boolean[] available)
  {
    int best = -1;
    for (int i = 0; i < weights.length; i++) {
      if (available[i] && (best == -1 || weights[i] > weights[best]))
        best = i;
    }
    return best;
  }
}
