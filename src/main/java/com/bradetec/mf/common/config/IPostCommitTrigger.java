package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * A validator whose triggers also run after the transaction is committed.
 */
public interface IPostCommitTrigger extends IValidator
{
    /**
     * Runs after the commit, unlike onCreate, so these calls are not part of the firing
     * transaction.
     */
    public void afterCreate(ITriggerDSContext dsContext, IDirElement[] afterImages) throws DirectoryServiceException;

    public void afterUpdate(ITriggerDSContext dsContext, IDirElement[] beforeImages, IDeltaElement[] afterImages)
        throws DirectoryServiceException;

    public void afterDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages) throws DirectoryServiceException;
}
