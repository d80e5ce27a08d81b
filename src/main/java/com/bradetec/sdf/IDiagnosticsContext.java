package com.bradetec.sdf;

import java.io.IOException;

/**
 * What a registered diagnostics provider gets from the diagnostics manager: files to dump its
 * state and to trace into, and history rings.
 */
public interface IDiagnosticsContext
{
    /**
     * @return a writer on a new state file of the provider
     */
    public IStateWriter getStateWriter() throws IOException;

    /**
     * @return the tracer on the provider's trace file, appending to it
     */
    public ITracer getTracer() throws IOException;

    /**
     * @param items the objects of the ring, reused in turn
     */
    public IDiagnosticsHistoryTracker createHistoryTrackerObject(String name, Object[] items);
}
