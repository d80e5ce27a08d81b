package com.bradetec.sdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The diagnostics manager of the JVM. State dumps and traces go to files in the working directory,
 * named after the container and the subsystem. Once a shutdown interface is set, a daemon thread
 * watches the working directory for the shutdown request file written by the launcher (the start
 * timestamp of the container on its first line) and hands the request on.
 */
final class DiagnosticsManager implements IDiagnosticsManager, IDiagnosticsConstants
{
    /**
     * A relative path, so the file is looked for in the working directory of the JVM.
     */
    static final String SHUTDOWN_REQUEST_FILE = "shutdown_sonic_container";
    private static final long SHUTDOWN_POLL_MILLIS = 2000;

    /**
     * Created lazily under the class lock in getManager; there is one instance per loaded class.
     */
    private static DiagnosticsManager m_manager;

    /**
     * Sorted by subsystem name, so listings come out alphabetical. A provider registered under an
     * existing name replaces the earlier one.
     */
    private TreeMap m_providers = new TreeMap();
    private String m_containerName;
    private IShutdown m_shutdown;
    private Thread m_shutdownWatcher;

    private DiagnosticsManager()
    {
    }

    static synchronized DiagnosticsManager getManager()
    {
        if (m_manager == null)
            m_manager = new DiagnosticsManager();
        return m_manager;
    }

    /**
     * The context holds only the name. File names are built at each use, so a container name set
     * later still applies.
     */
    synchronized IDiagnosticsContext register(AbstractDiagnosticsProvider provider)
    {
        m_providers.put(provider.getSubsystemName(), provider);
        return new Context(provider.getSubsystemName());
    }

    public synchronized void setContainerName(String containerName)
    {
        m_containerName = containerName;
    }

    public synchronized void setShutdownInterface(IShutdown shutdown)
    {
        m_shutdown = shutdown;
        // Only the first call starts the watcher; later calls just replace the interface it reads.
        if (m_shutdownWatcher == null)
        {
            m_shutdownWatcher = new Thread("Diagnostics shutdown watcher")
            {
                public void run()
                {
                    watchShutdownRequests();
                }
            };
            // A daemon thread, so the watcher never keeps the JVM running.
            m_shutdownWatcher.setDaemon(true);
            m_shutdownWatcher.start();
        }
    }

    private void watchShutdownRequests()
    {
        File requestFile = new File(SHUTDOWN_REQUEST_FILE);
        while (true)
        {
            try
            {
                // Sleeping first means a request is seen up to 2000 ms after the file appears. An
                // interrupt ends the watcher.
                Thread.sleep(SHUTDOWN_POLL_MILLIS);
            }
            catch (InterruptedException e)
            {
                return;
            }
            if (!requestFile.exists())
                continue;
            String callerID = null;
            try
            {
                BufferedReader reader = new BufferedReader(new FileReader(requestFile));
                try
                {
                    callerID = reader.readLine();
                }
                finally
                {
                    reader.close();
                }
            }
            catch (IOException e)
            {
                // An unreadable file is left in place and retried on the next poll.
                continue;
            }
            // Deleted before the callback, so each request file is acted on once.
            requestFile.delete();
            IShutdown shutdown;
            synchronized (this)
            {
                // Read under the manager lock, so a replacement set by setShutdownInterface is
                // seen.
                shutdown = m_shutdown;
            }
            try
            {
                // An empty file, or a first line that is not a decimal long, is dropped; the file
                // has already been removed.
                if (callerID != null && shutdown != null)
                    shutdown.shutdownCallback(Long.parseLong(callerID.trim()));
            }
            catch (NumberFormatException e)
            {
                // not a request of the launcher
            }
        }
    }

    public String executeDiagnosticsInstructions(String instructions)
    {
        StringBuffer buffer = new StringBuffer();
        // Instructions are separated by ';' or line breaks. Example: "a describe; b" runs two
        // instructions. Blank input lists the subsystems instead.
        StringTokenizer lines = new StringTokenizer(instructions == null ? "" : instructions, ";\r\n");
        boolean any = false;
        while (lines.hasMoreTokens())
        {
            String line = lines.nextToken().trim();
            if (line.length() == 0)
                continue;
            if (any)
                buffer.append(NEWLINE);
            any = true;
            execute(line, buffer);
        }
        if (!any)
            listSubsystems(buffer);
        return buffer.toString();
    }

    private void listSubsystems(StringBuffer buffer)
    {
        buffer.append("Diagnostics subsystems:");
        synchronized (this)
        {
            Iterator names = m_providers.keySet().iterator();
            while (names.hasNext())
                buffer.append(NEWLINE).append("  ").append(names.next());
        }
    }

    private void execute(String instruction, StringBuffer buffer)
    {
        StringTokenizer words = new StringTokenizer(instruction);
        // The caller skips blank lines, so at least one token exists here.
        String subsystem = words.nextToken();
        AbstractDiagnosticsProvider provider;
        synchronized (this)
        {
            provider = (AbstractDiagnosticsProvider)m_providers.get(subsystem);
        }
        if (provider == null)
        {
            buffer.append("Unknown diagnostics subsystem \"").append(subsystem).append("\". ");
            listSubsystems(buffer);
            return;
        }
        if (!words.hasMoreTokens())
        {
            buffer.append("Operations of \"").append(subsystem).append("\": ").append(Arrays.asList(provider.getOperations()));
            return;
        }
        String operation = words.nextToken();
        HashMap parameters = new HashMap();
        while (words.hasMoreTokens())
        {
            String word = words.nextToken();
            int eq = word.indexOf('=');
            // eq > 0 needs a name before '='. "=x" and "flag" are stored whole with an empty
            // value. "doiID=7" maps doiID to "7", and a repeated name keeps its last value.
            if (eq > 0)
                parameters.put(word.substring(0, eq), word.substring(eq + 1));
            else
                parameters.put(word, "");
        }
        // Checked after parsing, so only operations the provider lists reach it.
        if (!Arrays.asList(provider.getOperations()).contains(operation))
        {
            buffer.append("Unknown operation \"").append(operation).append("\" of \"").append(subsystem).append("\"; operations: ")
                .append(Arrays.asList(provider.getOperations()));
            return;
        }

        if (operation.equals("describe"))
        {
            describe(provider, buffer);
            return;
        }
        if (operation.equals("listDiagnosticsInstances"))
        {
            buffer.append("Instances of \"").append(subsystem).append("\": ").append(Arrays.asList(provider.getDOInstances()));
            return;
        }

        String[] instances;
        // An explicit doiID runs the operation on that instance alone. Otherwise it runs on every
        // instance, or once with the subsystem name when there are none.
        String doiID = (String)parameters.get("doiID");
        if (doiID != null)
            instances = new String[] { doiID };
        else if (provider.getDOInstances().length > 0)
            instances = provider.getDOInstances();
        else
            instances = new String[] { subsystem };
        for (int i = 0; i < instances.length; i++)
        {
            if (i > 0)
                buffer.append(NEWLINE);
            // Other listed names fall through to a message rather than a provider call.
            if (operation.equals("dumpState"))
                provider.appendStateDump(instances[i], parameters, buffer);
            else if (operation.equals("showTraceLevel"))
                provider.showTraceLevel(instances[i], parameters, buffer);
            else if (operation.equals("updateTraceLevel"))
                provider.updateTraceLevel(instances[i], parameters, buffer);
            else
                buffer.append("Operation \"").append(operation).append("\" is not run by the diagnostics manager");
        }
    }

    private void describe(AbstractDiagnosticsProvider provider, StringBuffer buffer)
    {
        buffer.append(provider.describe()).append(NEWLINE).append("Operations:");
        String[] operations = provider.getOperations();
        for (int i = 0; i < operations.length; i++)
        {
            buffer.append(NEWLINE).append("  ").append(operations[i]);
            HashMap parameters = provider.describeParameters(operations[i]);
            if (parameters == null)
                continue;
            // Copied into a TreeMap so parameters print sorted by name; the keys must be mutually
            // comparable.
            Iterator names = new TreeMap(parameters).entrySet().iterator();
            while (names.hasNext())
            {
                java.util.Map.Entry entry = (java.util.Map.Entry)names.next();
                buffer.append(NEWLINE).append("    ").append(entry.getKey()).append(": ").append(entry.getValue());
            }
        }
    }

    /**
     * @return the start of the file names of a subsystem: container and subsystem names, with any
     * character unfit for a file name replaced
     */
    private synchronized String baseFileName(String subsystem)
    {
        // Example: container "c 1" and subsystem "x/y" give "c_1.x_y".
        String name = (m_containerName != null ? m_containerName + "." : "") + subsystem;
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        return sb.toString();
    }

    private class Context implements IDiagnosticsContext
    {
        private String m_subsystem;

        Context(String subsystem)
        {
            m_subsystem = subsystem;
        }

        public IStateWriter getStateWriter() throws IOException
        {
            // The millisecond timestamp gives each dump its own file name.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
            return new FileWriterBase(new File(baseFileName(m_subsystem) + "." + stamp + ".dump"), false);
        }

        public ITracer getTracer() throws IOException
        {
            // One trace file per subsystem, appended to across runs.
            return new FileWriterBase(new File(baseFileName(m_subsystem) + ".trace"), true);
        }

        public IDiagnosticsHistoryTracker createHistoryTrackerObject(String name, Object[] items)
        {
            return new HistoryTracker(name, items);
        }
    }

    /**
     * A state file (written anew) or a trace file (appended to, one time-stamped line per trace).
     */
    private static class FileWriterBase implements IStateWriter, ITracer
    {
        private File m_file;
        private PrintWriter m_writer;

        FileWriterBase(File file, boolean append) throws IOException
        {
            // Made absolute so error messages and getFilePath show the full location.
            m_file = file.getAbsoluteFile();
            m_writer = new PrintWriter(new FileWriter(m_file, append));
        }

        public synchronized void write(String text) throws IOException
        {
            if (m_writer == null)
                throw new IOException("State file " + m_file + " is closed");
            m_writer.print(text);
            // PrintWriter does not throw on I/O errors; checkError is the only way to detect them.
            if (m_writer.checkError())
                throw new IOException("Failed to write " + m_file);
        }

        public synchronized void trace(String message, boolean withStackTrace) throws IOException
        {
            StringBuffer sb = new StringBuffer();
            sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()));
            sb.append(" [").append(Thread.currentThread().getName()).append("] ").append(message).append(NEWLINE);
            if (withStackTrace)
            {
                StackTraceElement[] stack = new Throwable().getStackTrace();
                // Starts at 1 to leave out the frame of this method itself.
                for (int i = 1; i < stack.length; i++)
                    sb.append("\tat ").append(stack[i]).append(NEWLINE);
            }
            write(sb.toString());
            // Flushed after every line, so trace output reaches the file even if the process stops
            // afterwards.
            m_writer.flush();
        }

        public synchronized void close()
        {
            if (m_writer != null)
            {
                m_writer.close();
                // null marks the writer closed. A later write throws, and a second close does
                // nothing.
                m_writer = null;
            }
        }

        public String getFilePath()
        {
            return m_file.getPath();
        }
    }

    /**
     * A ring over the supplied items, which must be non-empty. getHistoryItem hands out the slots
     * in turn, and appendHistory prints them oldest first.
     */
    private static class HistoryTracker implements IDiagnosticsHistoryTracker
    {
        private String m_name;
        private Object[] m_items;
        private int m_next;
        private long m_count;

        HistoryTracker(String name, Object[] items)
        {
            m_name = name;
            m_items = items;
        }

        public synchronized Object getHistoryItem()
        {
            Object item = m_items[m_next];
            m_next = (m_next + 1) % m_items.length;
            m_count++;
            return item;
        }

        public synchronized void appendHistory(StringBuffer buffer)
        {
            buffer.append(m_name).append(" (").append(m_count).append(" items)").append(NEWLINE);
            int n = (int)Math.min(m_count, m_items.length);
            // Example: with 3 slots and 5 items taken, m_next is 2, so slots 2, 0 and 1 print.
            // Before the ring wraps, printing starts at slot 0.
            int start = m_count > m_items.length ? m_next : 0;
            for (int i = 0; i < n; i++)
                buffer.append("  ").append(m_items[(start + i) % m_items.length]).append(NEWLINE);
        }
    }
}
