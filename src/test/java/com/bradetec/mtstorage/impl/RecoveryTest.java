package com.bradetec.mtstorage.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.mtstorage.IBTreeManager;
import com.bradetec.mtstorage.IStorage;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A process writing a storage dies after its commit reached the log but before any data page was
 * written, with a second transaction still open: opening the storage again redoes the committed
 * transaction from the log and undoes the open one.
 */
public class RecoveryTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Run in a separate process: commits 2000 keys and an object, starts another transaction that
     * changes both, and halts.
     */
    public static class Writer {
        public static void main(String[] args) throws Exception {
            IStorage storage = new Storage();
            HashMap parameters = new HashMap();
            parameters.put(Storage.ASYNC_PAGE_WRITING_PARAMETER, Boolean.FALSE);
            storage.open(args[0], true, parameters);
            IBTreeManager trees = storage.getBTreeManager();
            Long tr = storage.begin();
            long tree = trees.createBTree(tr, true, "t");
            long object = storage.allocate(tr, 0, (byte)0x66, 9);
            storage.update(tr, object, "committed".getBytes(), 0, 9);
            for (int i = 0; i < 2000; i++)
                trees.put(tr, tree, key(i), new byte[] {(byte)i}, "t", true);
            storage.commit(tr);

            Long open = storage.begin();
            storage.update(open, object, "in flight".getBytes(), 0, 9);
            for (int i = 0; i < 500; i++)
                trees.remove(open, tree, key(i), "t");
            for (int i = 2000; i < 2500; i++)
                trees.put(open, tree, key(i), new byte[] {1}, "t", true);
            System.out.println(tree + " " + object);
            System.out.flush();
            Runtime.getRuntime().halt(0);
        }
    }

    private static byte[] key(int i) {
        return ("key" + (100000 + i)).getBytes();
    }

    @Test
    public void committedWorkIsRedoneAndOpenWorkUndone() throws Exception {
        File dir = new File(m_folder.getRoot(), "db");
        Process writer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Writer.class.getName(), dir.getPath())
            .redirectErrorStream(true).start();
        String output = new String(writer.getInputStream().readAllBytes()).trim();
        assertEquals(output, 0, writer.waitFor());
        String[] ids = output.split(" ");
        long tree = Long.parseLong(ids[0]);
        long object = Long.parseLong(ids[1]);
        assertEquals("data pages were written before the crash", Page.PAGE_LENGTH, new File(dir, "data").length());

        IStorage storage = new Storage();
        storage.open(dir.getPath(), false, new HashMap());
        IBTreeManager trees = storage.getBTreeManager();
        Long tr = storage.begin();
        byte[] content = new byte[9];
        storage.get(tr, object, content, 0);
        assertEquals("committed", new String(content));
        for (int i = 0; i < 2000; i++)
            assertTrue("key " + i, trees.containsKey(tr, tree, key(i), "t"));
        for (int i = 2000; i < 2500; i++)
            assertFalse("key " + i, trees.containsKey(tr, tree, key(i), "t"));
        storage.commit(tr);
        storage.close();
    }

    @Test
    public void undoneCreateInABufferWithPendingBlobDeletesGoesAtReorg() throws Exception {
        DataPage page = new DataPage();
        page.setPageNum(5);
        page.createBuffer(true, null);
        ObjectsBuffer buffer = (ObjectsBuffer)page.m_contentBuffer;
        CreateNote create = new CreateNote();
        create.initNote(Dbkey.createDbkey(5, (byte)0), (short)10, 0x66, true, true, 10);
        buffer.redo(create);
        create.initNote(Dbkey.createDbkey(5, (byte)1), (short)10, 0x66, true, true, 10);
        buffer.redo(create);
        DeleteBlobNote deleteBlob = new DeleteBlobNote();
        deleteBlob.initNote(Dbkey.createDbkey(5, (byte)0));
        buffer.redo(deleteBlob);

        buffer.undo(create);
        assertNull(buffer.getObjectFragment((byte)1));
        buffer.doReorg();
        assertFalse(buffer.hasUsedSlots());
    }
}
