// Stand-in for the network library's event port interface (com.galletro.blackbird.evs.IEvsPort): a
// source of events that is hot while an operation is posted on it.
package com.galletro.blackbird.evs;

public interface IEvsPort
{
  boolean isHot();

  boolean isThreaded();

  int getType();
}
