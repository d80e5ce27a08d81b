/*
 * Returns a pseudo-random int after reseeding the shared generator from the current time.
 */
package com.zenvenix.util;

import java.util.Random;

public class HashPersistent
{
  private static Random hashCodeGenerator = new Random ();

  public static int getNextHashCode()
  {
    hashCodeGenerator.setSeed (System.currentTimeMillis());
    return hashCodeGenerator.nextInt ();
  }
}
