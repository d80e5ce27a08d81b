package com.bradetec.sdf;

/**
 * Gives access to the diagnostics manager of the JVM.
 */
public final class DiagnosticsManagerAccess
{
    /**
     * Only static access is offered, so no instance is ever created.
     */
    private DiagnosticsManagerAccess()
    {
    }

    /**
     * @return the one diagnostics manager of the JVM, created on the first call
     */
    public static IDiagnosticsManager createManager()
    {
        return DiagnosticsManager.getManager();
    }
}
