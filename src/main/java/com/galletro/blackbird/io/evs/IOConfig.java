/*
 * Lazily creates and caches the package configuration on the first getConfig call; flushConfig
 * drops the cache so the next call rebuilds it.
 */
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.sys.SysConfig;

public abstract class IOConfig extends SysConfig
{
  private static PackageConfig config;
  
  public static final String PACKAGE_NAME = "COM.PROGRESS.BLACKBIRD.IO.EVS";
  
  static PackageConfig getConfig()
  {
    if (config == null)
      config = PackageConfig.create(PACKAGE_NAME);
    
    return config;
  }
  
  public static void flushConfig()
  {
    config = null;
  }
}
