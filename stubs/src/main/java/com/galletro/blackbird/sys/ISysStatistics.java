// Stand-in for the network library's statistics interface (com.galletro.blackbird.sys.ISysStatistics):
// statistics that can be dumped to the trace at an interval.
package com.galletro.blackbird.sys;

public interface ISysStatistics
{
  void startDump(int intervalSeconds);

  void stopDump();
}
