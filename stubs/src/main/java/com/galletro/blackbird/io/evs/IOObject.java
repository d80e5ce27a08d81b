// Stand-in for the base of the network connection objects (com.galletro.blackbird.io.evs.IOObject):
// the package configuration and the "bb.io.trace" trace level.
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysObject;

public abstract class IOObject extends SysObject
{
  protected IOObject()
  {
    super(IOConfig.getConfig());
    setDefaultTracePrefix();
    trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.io.trace");
  }

  protected IOObject(boolean threaded)
  {
    this();
    this.threaded = threaded;
  }
}
