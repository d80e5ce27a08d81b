package com.bradetec.sdf;

/**
 * Keeps the diagnostics providers of the JVM and runs diagnostics instructions against them.
 */
public interface IDiagnosticsManager
{
    /**
     * Sets the container name; the interface puts no rule on null or on repeated calls.
     */
    public void setContainerName(String containerName);

    /**
     * Sets the container to call when a shutdown is requested through the working directory.
     */
    public void setShutdownInterface(IShutdown shutdown);

    /**
     * Runs instructions, one per line or separated by ';', each of the form
     * <code>subsystem operation [doiID=instance] [name=value ...]</code>; an empty instruction
     * lists the registered subsystems.
     * @return the output of the instructions
     */
    public String executeDiagnosticsInstructions(String instructions);
}
