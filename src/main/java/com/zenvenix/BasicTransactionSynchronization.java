/*
 * Transaction synchronization whose begin, before-completion and after-completion callbacks all do
 * nothing, so subclasses can override just the ones they need.
 */
package com.zenvenix;

public class BasicTransactionSynchronization
    implements TransactionSynchronization
{
    /**
     * @see com.zenvenix.TransactionSynchronization#afterBegin
     */

    public void afterBegin()
    {
    }
    
    /**
     * @see com.zenvenix.TransactionSynchronization#beforeCompletion
     */

    public void beforeCompletion()
    {
    }

    /**
     * @see com.zenvenix.TransactionSynchronization#afterCompletion
     */

    public void afterCompletion(boolean committed)
    {
    }
}
