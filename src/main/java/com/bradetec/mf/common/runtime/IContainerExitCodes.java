package com.bradetec.mf.common.runtime;

/**
 * The exit codes of a container process, as passed to its shutdown and reported to the
 * activation daemon that launched it.
 */
public interface IContainerExitCodes
{
    /** The text of each exit code, indexed by the code. */
    public static final String[] EXIT_CODE_TEXTS =
    {
        "Normal shutdown",                                      // 0
        "Failure",                                              // 1
        "Invalid arguments",                                    // 2
        "Shutdown requested",                                   // 3
        "Configuration cache error",                            // 4
        "Component already running in the domain",              // 5
        "Global component aborted",                             // 6
        "Configuration cache failure",                          // 7
        "Configuration error, cache to be rebuilt",             // 8
        "Communications failure",                               // 9
        "Native library directory missing",                     // 10
        "Fault tolerant peers both unreplicated",               // 11
        "Out of memory, restart",                               // 12
        "Container already running elsewhere or cache locked",  // 13
        "Container initiated restart",                          // 14
        "Launch failure"                                        // 15
    };
}
