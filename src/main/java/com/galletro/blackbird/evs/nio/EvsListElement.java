package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysListElement;

/**
 * Wrapper class to make sanity checks.
 */
abstract class EvsListElement extends SysListElement {

    /**
     * Constructor
     */
    EvsListElement() {
	// Every list element is built with the shared EVS configuration.
	super(EvsConfig.getConfig());
    }
}
