package com.bradetec.sdf;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Base of a diagnostics subsystem. Once registered, its operations can be run through
 * IDiagnosticsManager.executeDiagnosticsInstructions: "dumpState", "describe", "showTraceLevel",
 * "updateTraceLevel" and "listDiagnosticsInstances", as far as getOperations() names them.
 * Operations that work on diagnosed object instances get the instance id (doiID); a subsystem
 * without instances gets its own name.
 */
public abstract class AbstractDiagnosticsProvider implements IDiagnosticsConstants
{
    protected String m_subsystemName;
    protected IDiagnosticsContext m_diagnosticsContext;
    protected ITracer m_tracer;

    protected AbstractDiagnosticsProvider(String subsystemName)
    {
        m_subsystemName = subsystemName;
    }

    /**
     * Registers this subsystem with the diagnostics manager of the JVM, replacing one registered
     * under the same name.
     */
    public IDiagnosticsContext register()
    {
        // Calling this again registers again and replaces the stored context.
        m_diagnosticsContext = DiagnosticsManager.getManager().register(this);
        return m_diagnosticsContext;
    }

    public String getSubsystemName()
    {
        return m_subsystemName;
    }

    public abstract String describe();

    /**
     * @return the names of the operations this subsystem supports
     */
    public abstract String[] getOperations();

    /**
     * @return parameter names mapped to their descriptions, or null for an unknown operation
     */
    public abstract HashMap describeParameters(String operationName);

    /**
     * @return the ids of the diagnosed object instances; none by default
     */
    public String[] getDOInstances()
    {
        // An empty result makes the manager run instance operations once, passing the subsystem
        // name as doiID.
        return new String[0];
    }

    /**
     * Default replies for subsystems without a trace level or state; they report into the buffer
     * instead of failing.
     */
    public void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
    {
        buffer.append("\"").append(m_subsystemName).append("\" has no trace level");
    }

    public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
    {
        buffer.append("\"").append(m_subsystemName).append("\" has no trace level");
    }

    public void appendStateDump(String doiID, HashMap parameters, StringBuffer buffer)
    {
        buffer.append("\"").append(m_subsystemName).append("\" has no state to dump");
    }

    /**
     * @param paramDescriptor operation names mapped to their parameter descriptions
     * @return the operation names, sorted
     */
    public static String[] toOpnameArray(HashMap paramDescriptor)
    {
        // All keys must be Strings, or toArray throws ArrayStoreException. Example: keys {"b","a"}
        // give ["a","b"].
        String[] names = (String[])paramDescriptor.keySet().toArray(new String[paramDescriptor.size()]);
        Arrays.sort(names);
        return names;
    }
}
