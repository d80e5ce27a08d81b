// Stand-in for the base of the network library's objects (com.galletro.blackbird.sys.SysObject):
// the trace, the thread-safety flag and the consistency-check flag of the package configuration.
package com.galletro.blackbird.sys;

public abstract class SysObject
{
  protected SysTrace trace;
  protected boolean  threaded;
  protected boolean  checked;

  protected SysObject(SysConfig.PackageConfig config)
  {
    checked = config != null && config.isChecked();
    trace = SysTrace.create(SysConfig.getProperties(), "bb.trace");
  }

  protected final void setDefaultTracePrefix()
  {
    String name = getClass().getName();
    trace.setPrefix(name.substring(name.lastIndexOf('.') + 1) + "@" + Integer.toHexString(System.identityHashCode(this)));
  }
}
