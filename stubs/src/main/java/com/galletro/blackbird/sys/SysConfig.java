// Stand-in for the network library's configuration access (com.galletro.blackbird.sys.SysConfig):
// settings are system properties ("bb.*"); a package configuration carries the "checked" flag
// (bb.checked) that turns on the library's internal consistency checks.
package com.galletro.blackbird.sys;

import java.util.Properties;

public abstract class SysConfig
{
  public static class PackageConfig
  {
    private final String  name;
    private final boolean checked;

    private PackageConfig(String name)
    {
      this.name = name;
      this.checked = getConfigValue(getProperties(), "bb.checked", 0.0) != 0.0;
    }

    public static PackageConfig create(String name)
    {
      return new PackageConfig(name);
    }

    public final String getName()
    {
      return name;
    }

    public final boolean isChecked()
    {
      return checked;
    }
  }

  public static Properties getProperties()
  {
    return System.getProperties();
  }

  public static String getConfigValue(Properties properties, String key)
  {
    return properties == null ? null : properties.getProperty(key);
  }

  /**
   * @return the numeric value of the key, or defaultValue when it is missing or not a number
   */
  public static double getConfigValue(Properties properties, String key, double defaultValue)
  {
    String value = getConfigValue(properties, key);
    if (value == null)
      return defaultValue;
    try {
      return Double.parseDouble(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
