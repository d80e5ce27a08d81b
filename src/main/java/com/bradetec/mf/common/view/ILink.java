package com.bradetec.mf.common.view;

import java.util.HashMap;

/**
 * A named entry of a folder that points to a storage object. A complex link stands for a whole
 * storage directory (a complex configuration) and keeps its meta attributes as a map.
 */
public interface ILink extends IViewElement
{
    public String getLinkedObjectName();

    public boolean isComplex();

    /**
     * Link builds a new map on every call, so edits to it take effect only through
     * setComplexAttributes.
     */
    public HashMap getComplexAttributes();

    public void setComplexAttributes(HashMap attributes) throws ViewException;
}
