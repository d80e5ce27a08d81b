package com.bradetec.sdf;

/**
 * Constants shared by the diagnostics providers.
 */
public interface IDiagnosticsConstants
{
    /** Line separator of the platform, used in descriptions, dumps and traces. */
    public static final String NEWLINE = System.getProperty("line.separator");
}
