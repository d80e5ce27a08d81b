package com.bradetec.mf.interceptor.actional.soniclog;

import com.actional.lg.interceptor.sdk.ILogEntry;
import com.actional.lg.interceptor.sdk.LogEntryFactory;
import com.actional.lg.interceptor.sdk.UplinkConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Forwards Sonic log events to the Actional interceptor as log entries.
 */
public final class SonicLogInterceptor
{

	public static final String MAX_MSG_SIZE_ATTR = "com.galletro.actional.interceptor.soniclog.maxMsgSize";
    public static final String DISABLE_LOG_OUTPUT_ATTR = "com.galletro.actional.interceptor.soniclog.disableLogOutput";

    /** 
     * Set by updateLoggingProperty.
     * Maximum size, in characters, of a SonicLog event.
     * If the event is larger than this size, it will be truncated before being sent to Actional.
     * If this field has the value -1, then the maximum size
     * is unlimited (this is the default).
     */
    private static int MAX_MSG_SIZE_VALUE = -1;

    /**
     * Set by updateLoggingProperty.
     * Should log output be disabled once an entry has been delivered to a live uplink?
     */
    private static boolean DISABLE_LOG_OUTPUT_VALUE = false;


    private SonicLogInterceptor() {};
    
    /**
     * Updates one of the interceptor's logging properties.
     * @param name property name
     * @param value property value
     */
    public static void updateLoggingProperty(String name, Object value)
    {
    	if(MAX_MSG_SIZE_ATTR.equals(name))
    	{
    		if(value == null)
    		{
    			MAX_MSG_SIZE_VALUE = -1;
    		}
    		else
    		{
    			// A non-null value must be an Integer, or the cast throws ClassCastException and
    			// the limit stays as it was.
    			Integer intValue = (Integer)value;
    			MAX_MSG_SIZE_VALUE = intValue.intValue();
    		}
    	}
    	else if(DISABLE_LOG_OUTPUT_ATTR.equals(name))
    	{
    		if(value == null)
    		{
    			DISABLE_LOG_OUTPUT_VALUE = false;
    		}
    		else
    		{
    			// A non-null value must be a Boolean; null restores the default of false.
    			Boolean boolValue = (Boolean)value;
    			DISABLE_LOG_OUTPUT_VALUE = boolValue.booleanValue();
    		}
    	}
    }

    /**
     * Records a log event as an Actional log entry.
     * @return true if log output should be disabled
     */
    public static boolean beforeLogMessage(String category, String message, int level)
    {
       boolean disableLogOutput = false;

       ILogEntry entry = LogEntryFactory.beginLogEntry();
       // No entry to fill means nothing is recorded and normal log output goes ahead.
       if (entry == null)
       {
          return false;
       }

       SonicLoggingEvent e = new SonicLoggingEvent(category, message, level);
       String className = e.getClassName();
       // ignore Apache logs
       if (className.startsWith("org.apache.log4j"))
       {
       	return false;
       }

       // check size of message.
       // Truncate it if necessary here.
       String msgArg = e.getMessage();
       // A limit of zero or below, including the -1 default, disables truncation. With a limit of
       // 10, a 25-character message keeps its first 10 characters plus "...", giving 13 in all, so
       // the sent text can exceed the limit by three.
       if(MAX_MSG_SIZE_VALUE > 0 && msgArg.length() > MAX_MSG_SIZE_VALUE)
       {
    	   // Add ellipsis to message.
           msgArg = msgArg.substring(0, MAX_MSG_SIZE_VALUE).concat("...");
       }
       entry.setLogMessage(msgArg);
       entry.setLoggerName(e.getComponentId());
       entry.setLogLevel(e.getLevel());
       // use class name and method name
       entry.setLogClassName(className);
       entry.setLogMethodName(e.getMethodName());
       entry.setLogThreadID(e.getThreadId());
       entry.setLogThreadName(e.getThreadName());
       entry.setLogTime(e.getTimestamp());

       boolean success = entry.end();
       // Output is suppressed only when the option is on, the entry was delivered and the current
       // uplink reports itself alive; any one failing keeps normal log output.
       if (DISABLE_LOG_OUTPUT_VALUE && success && UplinkConfig.getCurrent().getAlive())
          disableLogOutput = true;

       return disableLogOutput;
    }


    /**
     * Renders the full stack trace, including causes, as the platform default charset would print
     * it.
     */
    public static String throwableToString(Throwable th)
    {
    	ByteArrayOutputStream bstream = new ByteArrayOutputStream();
    	PrintStream pstream = new PrintStream(bstream);
    	th.printStackTrace(pstream);
    	return bstream.toString();
    }

}
