package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * A plug-in that validates changes of elements of some types and runs triggers on them.
 */
public interface IValidator
{
    /**
     * @return the release version of the element types the validator handles
     */
    public String getReleaseVersion();

    /**
     * The element types whose changes this validator is given.
     */
    public String[] getElementTypesValidated();

    /**
     * Throwing any Exception rejects the changes passed in.
     */
    public void validate(IValidationDSContext dsContext, IValidationElementChange[] changes) throws Exception;

    /**
     * onCreate, onUpdate and onDelete run inside the transaction; IPostCommitTrigger adds calls
     * after the commit.
     */
    public void onCreate(ITriggerDSContext dsContext, IDirElement[] afterImages) throws DirectoryServiceException;

    public void onUpdate(ITriggerDSContext dsContext, IDirElement[] beforeImages, IDeltaElement[] afterImages)
        throws DirectoryServiceException;

    public void onDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages) throws DirectoryServiceException;
}
