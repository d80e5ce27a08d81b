package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IElement;

/**
 * An element as the directory service stores it: besides its attributes it can be a template
 * that other elements subclass, or an element subclassed from a template.
 */
public interface IDirElement extends IElement {

    /**
     * @return true if this element is a template (other elements may be subclassed from it)
     */
    public boolean isTemplate();

    /**
     * @return the name of the template this element is subclassed from, or null
     */
    public String getSuperElementName();

    /**
     * @return the names of the elements subclassed from this template
     */
    public String[] getSubclassedList();
}
