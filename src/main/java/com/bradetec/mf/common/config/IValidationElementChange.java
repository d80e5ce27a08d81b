package com.bradetec.mf.common.config;

/**
 * A change of an element handed to a validator.
 */
public interface IValidationElementChange
{
    /**
     * @return 0 element created, 1 element modified, 2 element deleted
     */
    public int getChangeType();

    /**
     * @return the new element (created) or the delta (modified)
     */
    public IBasicElement getElement();

    /**
     * @return the element before the change, or null for a new element
     */
    public IElement getBeforeImage();

    /**
     * @return true if the validator should not check this change
     */
    public boolean skipValidation();
}
