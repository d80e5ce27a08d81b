package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.AttributeName;

/**
 * A configuration element: an identity and a tree of attributes.
 */
public interface IElement extends IBasicElement
{
    /**
     * @return the top level attribute set
     */
    public IAttributeSet getAttributes();

    public Object getAttribute(AttributeName attributeName);

    /**
     * True once doneUpdate has been called on the element.
     */
    public boolean isReadOnly();

    public boolean isDirty();

    /**
     * Ends an update: the element becomes read-only.
     *
     * @return the element itself if it is new, else the delta of the changes, or null if
     *         doneUpdate was already called
     */
    public IBasicElement doneUpdate() throws ReadOnlyException;

    /**
     * Returns a copy that can be changed, unlike a read-only original.
     */
    public IElement createWritableClone();

    public IElement createClone();

    /**
     * @return the name of the archive of a blob element, or null
     */
    public String getArchiveName();

    /**
     * A flag for leaving the attributes out when the element is written.
     */
    public void dontWriteAttributes(boolean dont);
}
