package com.bradetec.mx.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue: items are added at the tail and taken with remove(0) from the head.
 * Not synchronized; callers lock the queue itself, which they also use to wait for new items.
 */
public class FIFO
    extends LinkedList
{
    /**
     * Starts empty; ordering, and any locking and waiting, are left to callers.
     */
    public FIFO()
    {
        super();
    }
}
