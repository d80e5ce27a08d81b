// Stand-in for the network library's intrusive list element (com.galletro.blackbird.sys.SysListElement):
// an element sits on at most one circular list whose head (SysListHead) is itself an element;
// getNext and getPrevious give null at the ends.
package com.galletro.blackbird.sys;

public abstract class SysListElement
{
  SysListElement next;
  SysListElement previous;
  SysListHead    list;

  protected SysListElement(SysConfig.PackageConfig config)
  {
  }

  public SysListElement getNext()
  {
    return (list == null || next == list) ? null : next;
  }

  public SysListElement getPrevious()
  {
    return (list == null || previous == list) ? null : previous;
  }

  /**
   * Unlinks the element from its list; an element on no list is left alone.
   */
  public void remove()
  {
    if (list == null || list == this)
      return;
    previous.next = next;
    next.previous = previous;
    list.size--;
    next = previous = null;
    list = null;
  }

  /**
   * Puts element in front of this one, taking it off any list it is on.
   */
  public void insertBefore(SysListElement element)
  {
    if (list == null)
      throw new IllegalStateException("element is not on a list");
    element.remove();
    element.list = list;
    element.next = this;
    element.previous = previous;
    previous.next = element;
    previous = element;
    list.size++;
  }
}
