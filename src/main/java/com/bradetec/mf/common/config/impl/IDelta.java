package com.bradetec.mf.common.config.impl;

import java.io.Serializable;

/**
 * Marks the deltas of elements, attribute sets and attribute lists.
 */
public interface IDelta extends Serializable
{
}
