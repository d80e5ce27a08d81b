/*
 * Change synchronization whose create, destroy and update callbacks do nothing, on top of the
 * inherited empty transaction callbacks, so subclasses override only the hooks they need.
 */
package com.zenvenix;

public class BasicChangeSynchronization 
    extends BasicTransactionSynchronization 
    implements ChangeSynchronization 
{

    /**
     * @see com.zenvenix.ChangeSynchronization#afterCreated
     */
    public void afterCreated(Object x) 
    {
    }

    /**
     * @see com.zenvenix.ChangeSynchronization#beforeDestroyed
     */
    public void beforeDestroyed(Object x) 
    {
    }

    /**
     * @see com.zenvenix.ChangeSynchronization#afterUpdated
     */
    public void afterUpdated(Object x) 
    {
    }
}
