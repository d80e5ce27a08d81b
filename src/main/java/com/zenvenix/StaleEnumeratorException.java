/*
 * Stale-iterator error for enumerators; its message comes from StaleIteratorException.
 */
package com.zenvenix;

public class StaleEnumeratorException extends StaleIteratorException
{
   public StaleEnumeratorException(String enumeratorType)
   {
       super(enumeratorType);
   }
   public StaleEnumeratorException()
   {
       super();
   }
}
