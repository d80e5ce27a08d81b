/*
 * Store error whose message says that the named iterator type, or an unnamed iterator, is stale
 * and unusable.
 */
package com.zenvenix;

public class StaleIteratorException extends ObjectStoreException
{
   public StaleIteratorException(String iterType)
   {
        super("The "+iterType+" iterator is stale and can no longer be used");
   }

   public StaleIteratorException()
   {
        super("The iterator is stale and can no longer be used");
   }

}
