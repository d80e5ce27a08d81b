package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IValidationElementChange;

/**
 * One change of a write, as the validators and triggers see it: the new element (create), the
 * delta (update) or the deleted element (delete), and the element as it was before.
 */
final class ModificationItem implements IValidationElementChange
{
    private int m_changeType;
    private IBasicElement m_modification;
    private IElement m_beforeImage;

    /**
     * @param changeType 0 create, 1 update, 2 delete
     */
    ModificationItem(int changeType, IBasicElement modification, IElement beforeImage)
    {
        m_changeType = changeType;
        m_modification = modification;
        m_beforeImage = beforeImage;
    }

    public int getChangeType()
    {
        return m_changeType;
    }

    /**
     * Returns the same object as getModification.
     */
    public IBasicElement getElement()
    {
        return m_modification;
    }

    IBasicElement getModification()
    {
        return m_modification;
    }

    public IElement getBeforeImage()
    {
        return m_beforeImage;
    }

    IElementIdentity getModificationID()
    {
        // The identity of the new element for a create, of the delta for an update, of the deleted
        // element for a delete.
        return m_modification.getIdentity();
    }

    public boolean skipValidation()
    {
        // Always false, so every change built here goes through validation.
        return false;
    }
}
