/*
 * Writes console text through one lazily created PrintWriter over System.out, encoded with the
 * charset named by the outputEncoding system property when set and supported, else the platform
 * default. Every method first runs init under a private lock, then writes while holding the
 * monitor of the System.out stream.
 */
package com.bradetec.mx.util;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Class to provide common PrintStream usage for console output
 * for platforms where proper processing of the output apperance
 * (such as character encoding) is required.
 *
 */

public class OStream
{
    private static final Object lock = new Object();

    private static PrintStream delegate = null;
    private static PrintWriter out = null;

    public static void println(String string)
    {
        synchronized (lock)
        {
            init();
        }
        // Locking the underlying stream serializes these writes with any other code that
        // synchronizes on the same stream.
        synchronized (delegate)
        {
            out.println(string);
        }
    }

    public static void println()
    {
        synchronized (lock)
        {
            init();
        }
        synchronized (delegate)
        {
            out.println();
        }
    }

    public static void print(String string)
    {
        synchronized (lock)
        {
            init();
        }
        synchronized (delegate)
        {
            // The writer flushes automatically on println only, so printed text can stay buffered
            // until println or flush is called.
            out.print(string);
        }
    }

    public static void print(char[] chars)
    {
        synchronized (lock)
        {
            init();
        }
        synchronized (delegate)
        {
            out.print(chars);
        }
    }

    public static void flush()
    {
        synchronized (lock)
        {
            init();
        }
        synchronized (delegate)
        {
            out.flush();
        }
    }

    public static void printStackTrace(Throwable e)
    {
        synchronized (lock)
        {
            init();
        }
        synchronized (delegate)
        {
            e.printStackTrace(out);
        }
    }


    /**
     * Builds the writer once: after out is set, later changes to System.out or to the property are
     * ignored, and an unsupported encoding name falls back to the default-charset writer.
     */
    private static void init()
    {
        if (out == null)
        {
            delegate = System.out;

            String aValue = System.getProperty("outputEncoding");
            if (aValue != null)
            {
                try
                {
                    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(delegate, aValue)), true);
                }
                catch (UnsupportedEncodingException e)
                {
                    out = null;
                }
            }

            if (out == null)
            {
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(delegate)), true);
            }
        }
    }
}
