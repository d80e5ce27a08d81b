// Stand-in for the network library's statistics base (com.galletro.blackbird.sys.SysStatistics):
// startDump resets the figures with init() and has a daemon thread call dump() at the interval.
package com.galletro.blackbird.sys;

public abstract class SysStatistics implements ISysStatistics
{
  private Thread dumper;

  protected abstract void init();

  protected abstract void dump();

  public synchronized void startDump(final int intervalSeconds)
  {
    if (dumper != null || intervalSeconds <= 0)
      return;
    init();
    dumper = new Thread("statistics dump") {
      public void run()
      {
        while (true) {
          try {
            Thread.sleep(intervalSeconds * 1000L);
          } catch (InterruptedException e) {
            return;
          }
          synchronized (SysStatistics.this) {
            if (dumper != this)
              return;
          }
          dump();
        }
      }
    };
    dumper.setDaemon(true);
    dumper.start();
  }

  public synchronized void stopDump()
  {
    if (dumper != null) {
      dumper.interrupt();
      dumper = null;
    }
  }
}
