package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysListHead;

/**
 * Wrapper class to make sanity checks.
 */
class EvsListHead extends SysListHead  {

    /**
     * Constructor
     */
    EvsListHead() {
	// List heads use the same configuration as their elements.
	super(EvsConfig.getConfig());
    }

    /**
     * Factory method
     * 
     * @return	New instance
     */
    static EvsListHead create() {
	return new EvsListHead();
    }
}
