/*
 * Integer constants naming upgrade kinds; zero means no upgrade.
 */
package com.zenvenix.imp;

public abstract class Upgrade {
  public static final int NO_UPGRADE = 0;
  public static final int STRING_HASH = 1;
  public static final int RELEASE_6 = 2;

}
