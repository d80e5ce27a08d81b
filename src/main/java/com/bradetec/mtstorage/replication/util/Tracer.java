package com.bradetec.mtstorage.replication.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class used internally to the Replication API for performing
 * trace logging. Log output will be sent to <code>System.out</code>.
 */
public final class Tracer {
	
	/**
	 * SimpleDateFormat keeps mutable state, so every use is guarded by the lock in
	 * createLogMessage.
	 */
	private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    static {
	    // Two-digit year and 24-hour clock, in the default time zone.
	    SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
    }

    private static boolean VERBOSE_TRACE;
    private static boolean TRACE;
    private static final boolean PROP_TRACE;
    static {
        // check if the Java system property is set
        VERBOSE_TRACE =
            System.getProperty("_TEST_pse_replication_verbose_trace") != null;

        // Only presence matters; a value such as "false" still turns tracing on.
        TRACE =
            System.getProperty("_TEST_pse_replication_trace") != null;
        

        // Captured once at class load and final, so setTrace can never override either property.
        PROP_TRACE = (VERBOSE_TRACE || TRACE);

        // verbose tracing implies tracing
        if (VERBOSE_TRACE) {
            TRACE = true;
        }
    }
    
	/** Empty array of classes */
	private static final Class [] EMPTY_CLASS_ARRAY = new Class [0];
	
	/** Empty array of objects */
	private static final Object [] EMPTY_OBJECT_ARRAY = new Object [0];
	
	/** Platform-dependant newline string */
	private static final String NEWLINE = System.getProperty("line.separator");
	
	/**
	 * Set the tracing flags defines the verbose tracing flag. The
	 * verbose flag implies trace as well.
	 */
	public static void setTrace(boolean trace, boolean verbose_trace) {
		// always defer to values set in system properties
		if (PROP_TRACE) {
			// Even setTrace(false, false) is ignored while a property is set.
			return;
		}

		// Keeps the rule that verbose implies trace, as the static block does.
		TRACE = trace || verbose_trace;
		VERBOSE_TRACE = verbose_trace;
	}

    /**
     * Trace a <b>verbose</b> message.
     */
    public static void VERBOSE_TRACE(String message) {
        if (VERBOSE_TRACE) {
			System.out.println(createLogMessage(message));
        }
    }

    /**
     * Trace a message.
     */
    public static void TRACE(String message) {
        if (TRACE) {
			System.out.println(createLogMessage(message));
        }
    }

	/**
	 * Trace a stack trace out of an exception.
	 */
	public static void TRACE(Exception e) {
		// Stack traces need verbose tracing; plain tracing skips them.
		if (VERBOSE_TRACE) {
            System.out.println(createLogMessage(stackToString(e, "")));
		}
	}
	
    /**
     * Trace a stack trace out of an exception.
     */
    public static void TRACE(Throwable t) {
        if (VERBOSE_TRACE) {
            System.out.println(createLogMessage(stackToString(t, "")));
        }
    }
	
	/**
	 * Utility method for formatting tracing and logging messages. Messages 
	 * are prefixed with a timestamp and the name of the replication API.
	 * 
	 * @param message  The message to construct.
	 * @return A timestamped and prefixed trace or logging message.
	 */
	public static String createLogMessage(String message) {
		// Create detailed message (prefixed with timestamp)...

		StringBuffer timestampedMessage = new StringBuffer();
		timestampedMessage.append('[');
        synchronized (SIMPLE_DATE_FORMAT) {
            timestampedMessage.append(
                SIMPLE_DATE_FORMAT.format(
                    new Date(
                        System.currentTimeMillis())));
        }
		timestampedMessage.append("]");
		timestampedMessage.append(" Replicated Storage: "); 
		// Verbose messages get the same "(TRACE)" tag, after two spaces.
		timestampedMessage.append(" (TRACE) "); 
		timestampedMessage.append(message);

		// Return framed message for output...
			
		return timestampedMessage.toString();
	}	
	
	/**
	 * Utility method that returns a human readable form of the
	 * stack trace at the time this exception was constructed.
	 * @param exception  The exception from which extract the stack trace.
	 * @param message    The message to prepend to the stack.
	 * @return A human-readable dump of the stack trace for the exception.
	 */
	private static String stackToString(Throwable exception, String message) {
		StringBuffer buffer = null;

		// A null or empty message adds no leading line.
		if ((message != null) && (message.length() > 0)) {
			buffer = new StringBuffer(message);
			buffer.append(NEWLINE);
		}
		else {
			buffer = new StringBuffer();
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Auto-flush pushes each printed line into out before toByteArray; both sides use the
		// default charset, so decoding matches.
		PrintWriter writer = new PrintWriter(out, true);
		exception.printStackTrace(writer);
		byte[] data = out.toByteArray();
		try {
			out.close();
		}
		catch (IOException io) {
		}
		buffer.append(new String(data));
		return buffer.toString();
	}	
}
