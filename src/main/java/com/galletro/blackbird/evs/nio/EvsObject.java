package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysObject;

/**
 * Wrapper class to all EVS objects for miscellaneous work
 *
 */

abstract class EvsObject extends SysObject {
    
    /**
     * Constructor
     */
    EvsObject() {
	super(EvsConfig.getConfig());
	setDefaultTracePrefix();
	// Both properties are applied in order, so a level set by bb.evs.nio.trace overrides one from
	// bb.evs.trace.
	trace.updateLevelFromProperty(SysConfig.getProperties(), 
	    "bb.evs.trace");	// class specific trace level
	trace.updateLevelFromProperty(SysConfig.getProperties(),
	    "bb.evs.nio.trace");	// class specific trace level
    }

    /**
     * Constructor
     * 
     * @param	threaded
     *		The thread safe flag
     */
    EvsObject(boolean threaded) {
	// The flag is set after the base constructor has run, so anything done during construction
	// sees the default value.
	this();
	this.threaded = threaded;
    }
}
