package com.bradetec.mf.framework.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The AGENT's command line: reads commands from the container's standard input and runs the
 * matching AGENT operation (see the CommandLine attribute).
 */
final class AgentCLI
{
    private static final String PROMPT = "> ";

    /** command name -> AGENT method, built by init */
    private static TreeMap s_commands;
    private static Agent s_agent;
    private static PrintStream s_out;
    private static Thread s_reader;
    /**
     * True while the prompt is on screen and no input has been read since; guarded by the AgentCLI
     * class lock.
     */
    private static boolean s_promptShown = false;

    private AgentCLI()
    {
    }

    /**
     * getMethod throws NoSuchMethodException if any Agent signature no longer matches, so init
     * fails before any command can run.
     */
    static synchronized void init(Agent agent) throws NoSuchMethodException
    {
        TreeMap commands = new TreeMap();
        commands.put("shutdown", Agent.class.getMethod("shutdown", new Class[0]));
        commands.put("restart", Agent.class.getMethod("restart", new Class[0]));
        commands.put("start", Agent.class.getMethod("startComponent", new Class[] { String.class }));
        commands.put("stop", Agent.class.getMethod("stopComponent", new Class[] { String.class }));
        commands.put("reload", Agent.class.getMethod("reloadComponent", new Class[] { String.class }));
        commands.put("state", Agent.class.getMethod("getContainerState", new Class[0]));
        s_commands = commands;
        s_agent = agent;
        OutputStream out = Agent.m_stdout;
        // The Agent's stream is used as it is when it is already a PrintStream; otherwise it is
        // wrapped with auto-flush on.
        s_out = (out instanceof PrintStream) ? (PrintStream)out : new PrintStream(out, true);
    }

    /**
     * Starts reading commands on a thread of its own (once).
     */
    static synchronized void readParseExecute()
    {
        // After cancelReadParseExecute, s_reader is null again, so a new reader can start while
        // the old thread is still blocked in readLine.
        if (s_reader != null)
        {
            return;
        }
        s_reader = new Thread("AGENT - CLI")
        {
            public void run()
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                // The loop ends once s_reader is cleared or replaced, so at most one reader acts
                // on commands.
                while (s_reader == this)
                {
                    redoPrompt();
                    String line;
                    try
                    {
                        line = in.readLine();
                    }
                    catch (IOException e)
                    {
                        line = null;
                    }
                    synchronized (AgentCLI.class)
                    {
                        // readLine consumed the user's newline, so the prompt is gone and the next
                        // pass prints it again.
                        s_promptShown = false;
                    }
                    // A line read after cancellation is dropped rather than executed.
                    if (line == null || s_reader != this)
                    {
                        break;
                    }
                    execute(line.trim());
                }
            }
        };
        // Daemon, so a thread blocked on System.in never keeps the JVM alive.
        s_reader.setDaemon(true);
        s_reader.start();
    }

    static synchronized void cancelReadParseExecute()
    {
        s_reader = null;
        crAfterPrompt();
    }

    static synchronized void redoPrompt()
    {
        // The prompt is printed at most once until input or crAfterPrompt clears the flag, so
        // repeated calls from other output never stack prompts.
        if (s_reader != null && s_out != null && !s_promptShown)
        {
            s_out.print(PROMPT);
            s_out.flush();
            s_promptShown = true;
        }
    }

    static synchronized void crAfterPrompt()
    {
        if (s_promptShown && s_out != null)
        {
            s_out.println();
            s_promptShown = false;
        }
    }

    private static void execute(String line)
    {
        if (line.length() == 0)
        {
            return;
        }
        StringTokenizer st = new StringTokenizer(line);
        // Command words match case-insensitively against the lower-case keys.
        String command = st.nextToken().toLowerCase();
        Method method = (Method)s_commands.get(command);
        // Any unknown word prints the commands in TreeMap order, with <ID> after each one that
        // takes an argument.
        if (method == null)
        {
            StringBuffer help = new StringBuffer("Commands:");
            for (Iterator it = s_commands.keySet().iterator(); it.hasNext(); )
            {
                String name = (String)it.next();
                help.append(' ').append(name);
                if (((Method)s_commands.get(name)).getParameterTypes().length > 0)
                {
                    help.append(" <ID>");
                }
            }
            s_out.println(help.toString());
            return;
        }
        Object[] args = new Object[method.getParameterTypes().length];
        if (args.length > 0)
        {
            if (!st.hasMoreTokens())
            {
                s_out.println(command + ": a component ID is needed");
                return;
            }
            // The ID is everything after the first space, so it may contain spaces. Example:
            // "start  a b" passes "a b".
            args[0] = line.substring(line.indexOf(' ') + 1).trim();
        }
        try
        {
            Object result = method.invoke(s_agent, args);
            if (result != null)
            {
                s_out.println(result);
            }
        }
        catch (InvocationTargetException e)
        {
            // Reports the exception thrown inside the Agent method, not the reflective wrapper.
            s_out.println(command + " failed: " + e.getTargetException());
        }
        catch (Exception e)
        {
            s_out.println(command + " failed: " + e);
        }
    }
}
