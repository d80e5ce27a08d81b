// Stand-in for the network library's counter (com.galletro.blackbird.sys.SysAtomicInteger): an int
// whose changes are atomic when it is created threaded.
package com.galletro.blackbird.sys;

public final class SysAtomicInteger
{
  public volatile int value;
  private final boolean threaded;

  private SysAtomicInteger(boolean threaded, int value)
  {
    this.threaded = threaded;
    this.value = value;
  }

  public static SysAtomicInteger create(boolean threaded, int value)
  {
    return new SysAtomicInteger(threaded, value);
  }

  public final int increment()
  {
    if (threaded) {
      synchronized (this) {
        return ++value;
      }
    }
    return ++value;
  }

  public final int decrement()
  {
    if (threaded) {
      synchronized (this) {
        return --value;
      }
    }
    return --value;
  }
}
