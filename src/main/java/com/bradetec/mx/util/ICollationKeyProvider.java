package com.bradetec.mx.util;

import java.text.CollationKey;

/**
 * Gives the key by which Sorter orders an object.
 */
public interface ICollationKeyProvider
{
    /**
     * Keys compared with one another should come from the same Collator.
     */
    public CollationKey getCollationKey(Object o);
}
