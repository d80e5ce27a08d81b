package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBasicElement;

/**
 * Implemented by a directory service that takes the elements of an XML import one by one: a new
 * element whole, an element already stored as its delta.
 */
public interface IDSImport
{
    /**
     * This is declared to throw any Exception, so callers must handle checked failures of every
     * kind.
     */
    public void importedElement(IBasicElement element) throws Exception;
}
