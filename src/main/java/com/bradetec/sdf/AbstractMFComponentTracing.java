package com.bradetec.sdf;

import java.util.HashMap;

/**
 * Diagnostics subsystem that exposes the trace mask of a framework component: "updateTraceLevel"
 * with integerTraceLevel=&lt;mask&gt; sets it, "showTraceLevel" shows it. Subclasses pass the new
 * mask on to their component.
 */
public abstract class AbstractMFComponentTracing extends AbstractDiagnosticsProvider
{
    /**
     * dumpState and listDiagnosticsInstances are not listed, so the manager rejects them as
     * unknown operations for this subsystem.
     */
    private static final String[] OPERATIONS = { "describe", "showTraceLevel", "updateTraceLevel" };

    private String m_traceMaskValues;
    private int m_traceMask;

    /**
     * @param traceMaskValues the trace bits of the component, as "bit=meaning,bit=meaning,..."
     */
    protected AbstractMFComponentTracing(String subsystemName, String traceMaskValues)
    {
        super(subsystemName);
        m_traceMaskValues = traceMaskValues;
    }

    /**
     * Synchronized together with getCurrentMask, so a reader on another thread sees the latest
     * mask.
     */
    public synchronized void setTraceMask(Integer traceMask)
    {
        m_traceMask = traceMask.intValue();
    }

    public synchronized Integer getCurrentMask()
    {
        return new Integer(m_traceMask);
    }

    public String describe()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Use this subsystem to set the trace mask of \"").append(m_subsystemName).append("\".").append(NEWLINE);
        sb.append("Trace mask bits:").append(NEWLINE);
        // Example: "1=a,,2=b" lists "1=a" and "2=b" on separate lines; empty pieces are skipped.
        String[] values = m_traceMaskValues == null ? new String[0] : m_traceMaskValues.split(",");
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].trim().length() > 0)
                sb.append("  ").append(values[i].trim()).append(NEWLINE);
        }
        sb.append("Example: ").append(m_subsystemName).append(" updateTraceLevel integerTraceLevel=1");
        return sb.toString();
    }

    public String[] getOperations()
    {
        return OPERATIONS;
    }

    public HashMap describeParameters(String operationName)
    {
        HashMap parameters = new HashMap();
        // describe and showTraceLevel take no parameters and get an empty map; any other name gets
        // null.
        if (operationName.equals("updateTraceLevel"))
            parameters.put("integerTraceLevel", "bits: " + m_traceMaskValues);
        else if (!operationName.equals("describe") && !operationName.equals("showTraceLevel"))
            return null;
        return parameters;
    }

    public void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
    {
        buffer.append("Trace level for \"").append(m_subsystemName).append("\" is ").append(getCurrentMask());
    }

    public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
    {
        String traceLevel = (String)parameters.get("integerTraceLevel");
        // A missing integerTraceLevel resets the mask to 0.
        if (traceLevel == null)
            traceLevel = "0";
        try
        {
            // Decimal only. " 12 " sets 12. "0x1" or "1.5" fails to parse and leaves the mask
            // unchanged.
            setTraceMask(new Integer(Integer.parseInt(traceLevel.trim())));
            buffer.append("Trace level for \"").append(m_subsystemName).append("\" set to ").append(getCurrentMask());
        }
        catch (NumberFormatException e)
        {
            buffer.append("Invalid integerTraceLevel \"").append(traceLevel).append("\" for \"").append(m_subsystemName).append('"');
        }
    }
}
