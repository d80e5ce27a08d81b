// Stand-in for the network library's intrusive list head (com.galletro.blackbird.sys.SysListHead):
// getNext gives the first element, getPrevious the last, null when the list is empty.
package com.galletro.blackbird.sys;

public class SysListHead extends SysListElement
{
  int size;

  protected SysListHead(SysConfig.PackageConfig config)
  {
    super(config);
    list = this;
    next = this;
    previous = this;
  }

  public static SysListHead create(SysConfig.PackageConfig config)
  {
    return new SysListHead(config);
  }

  /**
   * Adds element at the end, taking it off any list it is on.
   */
  public final void append(SysListElement element)
  {
    insertBefore(element);
  }

  public final int getListSize()
  {
    return size;
  }
}
