package com.bradetec.mf.common;

/**
 * This interface provides a way to return a valid XML representation of data managed by its implementers.
 */
public interface IXMLFragment {
    /**
     * Returns the XML representation of the object.
     * @return the XML representation of the object
     */
    String toXMLFragment();
}
