package com.bradetec.mf.common.config.upgrade;

/**
 * Signals service instances of type OrchestrationServiceType, XMLServiceType or
 * BPELServiceType, which cannot be upgraded to 14.0.
 */
public class OSrvrXSrvrException extends Exception
{
    /**
     * The message is fixed, so callers cannot say which service instance blocked the upgrade.
     */
    public OSrvrXSrvrException()
    {
        super ("Service instances of type OrchestrationServiceType, XMLServiceType and BPELServiceType cannot be upgraded to 14.0. "+
                "The ESB containers and MF containers that contain them will not be upgraded to 14.0");
    }
}
