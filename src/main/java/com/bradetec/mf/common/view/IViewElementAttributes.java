package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.ReadOnlyException;

import java.util.HashMap;

/**
 * The meta attributes (string name/value pairs) of a folder or a link of the view. Only the names
 * defined for folders or for links can be set.
 */
public interface IViewElementAttributes
{
    /**
     * @return a map of each defined attribute name that has a value to its value
     */
    public HashMap getAttributes();

    public String getAttribute(String name);

    /**
     * Values are strings only; setMetaAttributes in the name space rejects any other value type
     * before this is called.
     */
    public void setAttribute(String name, String value) throws ViewException, ReadOnlyException;
}
