package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.MFException;

/**
 * The locks a fault tolerant directory service leases to the containers; the primary passes a
 * lease it grants on to its partner.
 */
public interface IFaultTolerantDS
{
    /**
     * @param leaseDuration seconds; a negative value is a lease replicated from the partner
     * @return whether the lease was granted
     */
    public Boolean leaseLock(String lockName, String key, Integer leaseDuration) throws MFException;

    /**
     * Ends the lease held on lockName under key, the same pair that was given to leaseLock.
     */
    public void releaseLock(String lockName, String key) throws MFException;
}
