// Stand-in for the network library's trace (com.galletro.blackbird.sys.SysTrace): messages of a
// level up to the configured one go to standard output; levels of 5 and more also turn on debug.
package com.galletro.blackbird.sys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public final class SysTrace
{
  public boolean debug;
  private int    level;
  private String prefix = "";

  private SysTrace()
  {
  }

  public static SysTrace create(Properties properties, String key)
  {
    SysTrace trace = new SysTrace();
    trace.updateLevelFromProperty(properties, key);
    return trace;
  }

  /**
   * Takes the level from the property when it is set.
   */
  public final void updateLevelFromProperty(Properties properties, String key)
  {
    String value = SysConfig.getConfigValue(properties, key);
    if (value != null) {
      try {
        setLevel(Integer.parseInt(value.trim()));
      } catch (NumberFormatException e) {
        // not a level; keep the current one
      }
    }
  }

  public final void setLevel(int level)
  {
    this.level = level;
    this.debug = level >= 5;
  }

  public final int getLevel()
  {
    return level;
  }

  public final void setPrefix(String prefix)
  {
    this.prefix = prefix == null ? "" : prefix;
  }

  public final void out(String message, int messageLevel)
  {
    if (messageLevel <= level)
      System.out.print(stamp() + message);
  }

  public final void outln(String message, int messageLevel)
  {
    if (messageLevel <= level)
      System.out.println(stamp() + message);
  }

  public final void debugln(String message)
  {
    if (debug)
      System.out.println(stamp() + message);
  }

  private String stamp()
  {
    return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [" + prefix + "] ";
  }
}
