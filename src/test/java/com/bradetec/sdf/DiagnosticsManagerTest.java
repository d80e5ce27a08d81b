package com.bradetec.sdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

/**
 * Diagnostics instructions as a container passes them on: trace levels of a component, a state
 * dump to a file with a history ring, and the launcher's shutdown request file.
 */
public class DiagnosticsManagerTest {

    /**
     * A component with two named trace bits, 1 and 2. It records the mask the manager pushes into
     * it.
     */
    private static class Component extends AbstractMFComponentTracing {
        Integer m_pushed;

        Component() {
            super("test.component", "1=api,2=storage");
        }

        public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer) {
            super.updateTraceLevel(doiID, parameters, buffer);
            // The mask is read after super so that it holds the level the instruction set.
            m_pushed = getCurrentMask();
        }
    }

    private static class Dumper extends AbstractDiagnosticsProvider {
        IDiagnosticsHistoryTracker m_history;

        Dumper() {
            super("test.dumper");
        }

        public String describe() {
            return "dumps its history";
        }

        public String[] getOperations() {
            return new String[] {"describe", "dumpState"};
        }

        public HashMap describeParameters(String operationName) {
            return new HashMap();
        }

        /**
         * The writer is closed on both the failure and the success path. The path is reported only
         * after a successful write. On failure the result starts with "failed:" and carries no
         * path.
         */
        public void appendStateDump(String doiID, HashMap parameters, StringBuffer buffer) {
            IStateWriter writer = null;
            try {
                writer = m_diagnosticsContext.getStateWriter();
                StringBuffer history = new StringBuffer();
                m_history.appendHistory(history);
                writer.write(history.toString());
            } catch (Exception e) {
                buffer.append("failed: " + e);
                return;
            } finally {
                if (writer != null)
                    writer.close();
            }
            buffer.append("written to ").append(writer.getFilePath());
        }
    }

    @Test
    public void traceLevelOfAComponentIsShownAndUpdated() {
        Component component = new Component();
        // With the mask set to 2, showTraceLevel reports a text ending in " is 2".
        component.setTraceMask(new Integer(2));
        component.register();
        IDiagnosticsManager manager = DiagnosticsManagerAccess.createManager();

        assertTrue(manager.executeDiagnosticsInstructions("test.component showTraceLevel").endsWith(" is 2"));
        manager.executeDiagnosticsInstructions("test.component updateTraceLevel integerTraceLevel=3");
        assertEquals(new Integer(3), component.m_pushed);
        // An empty instruction lists the registered providers.
        assertTrue(manager.executeDiagnosticsInstructions("").contains("test.component"));
        // Component offers no dumpState, so the manager refuses the operation.
        assertTrue(manager.executeDiagnosticsInstructions("test.component dumpState").startsWith("Unknown operation"));
    }

    @Test
    public void stateDumpHoldsTheLatestHistoryItems() throws Exception {
        Dumper dumper = new Dumper();
        // The ring has three buffers. Each getHistoryItem call hands out the next buffer to reuse.
        // Five calls here plus three below make 8 items, and only the last three (items 6, 7, 8)
        // remain.
        dumper.m_history = dumper.register().createHistoryTrackerObject("requests", new StringBuffer[] {
            new StringBuffer(), new StringBuffer(), new StringBuffer()});
        for (int i = 1; i <= 5; i++)
            ((StringBuffer)dumper.m_history.getHistoryItem()).setLength(0);
        for (int i = 0; i < 3; i++)
            ((StringBuffer)dumper.m_history.getHistoryItem()).append("item ").append(i + 6);

        String result = DiagnosticsManagerAccess.createManager().executeDiagnosticsInstructions("test.dumper dumpState");
        assertTrue(result, result.startsWith("written to "));
        File dump = new File(result.substring("written to ".length()));
        try {
            String content = new String(Files.readAllBytes(dump.toPath()));
            // The header counts every item ever taken (8). The body lists the kept ones oldest
            // first.
            assertTrue(content, content.startsWith("requests (8 items)"));
            assertTrue(content, content.indexOf("item 6") < content.indexOf("item 8"));
        } finally {
            dump.delete();
        }
    }

    @Test
    public void shutdownRequestOfTheLauncherReachesTheContainer() throws Exception {
        // An array, so the anonymous class can store the caller id.
        final long[] called = new long[1];
        IDiagnosticsManager manager = DiagnosticsManagerAccess.createManager();
        manager.setShutdownInterface(new IShutdown() {
            public synchronized void shutdownCallback(long callerID) {
                called[0] = callerID;
                notifyAll();
            }
        });
        File request = new File(DiagnosticsManager.SHUTDOWN_REQUEST_FILE);
        FileWriter writer = new FileWriter(request);
        // The first line is the caller id that the assertion below expects to reach
        // shutdownCallback.
        writer.write("123456789\nfalse\n");
        writer.close();
        // The request file is picked up asynchronously. The test polls every 100 ms for up to 8
        // seconds.
        long end = System.currentTimeMillis() + 8000;
        while (called[0] == 0 && System.currentTimeMillis() < end)
            Thread.sleep(100);
        // The file is deleted before the assertions so a failing run leaves no request behind for
        // the next one.
        request.delete();
        assertEquals(123456789L, called[0]);
        assertFalse(request.exists());
    }
}
