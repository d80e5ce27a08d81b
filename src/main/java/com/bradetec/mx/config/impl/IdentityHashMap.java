package com.bradetec.mx.config.impl;

/**
 * Map keyed by object identity (==), not by equals(); the attribute maps and lists keep their child
 * references in it, since equal references held at two places must both be tracked.
 */
public class IdentityHashMap extends java.util.IdentityHashMap
{
    public IdentityHashMap()
    {
        // Adds no behaviour; default capacity of the base class applies.
        super();
    }
}
