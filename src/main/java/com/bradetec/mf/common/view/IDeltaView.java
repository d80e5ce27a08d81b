package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.IBasicElement;

/**
 * The changes made to a view, sent with every directory service write so that the service can
 * check the view it was made against and apply the naming changes.
 */
public interface IDeltaView
{
    /**
     * @return the delta element of the view, holding the storage version the view was read at
     */
    public IBasicElement getElement();

    /**
     * The three arrays list element names by kind of change; together they make up the naming
     * changes applied with the write.
     */
    public String[] getDeleteElements();

    public String[] getNewElements();

    public String[] getAttributeModifiedElements();
}
