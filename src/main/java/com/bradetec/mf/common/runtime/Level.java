package com.bradetec.mf.common.runtime;

/**
 * The severity levels of log messages and notifications, as used by logMessage and
 * createNotification: 1 severe, 2 warning, 3 info, 4 config (configuration changes) and up to 7
 * for trace output.
 */
public final class Level
{
    /** The text of each level, indexed by the level. */
    public static final String[] LEVEL_TEXT =
    {
        "unknown",
        "severe",
        "warning",
        "info",
        "config",
        "verbose",
        "debug",
        "trace"
    };

    /**
     * A private constructor: Level only holds constants and cannot be instantiated from outside.
     */
    private Level()
    {
    }
}
