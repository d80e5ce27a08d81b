package com.bradetec.mtstorage.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mtstorage.IBTreeManager;
import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.replication.TestCreateStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The storage engine's programs: creating and displaying a storage, listing its log, the log
 * write timing test, grouped log writes, snapshots of modified objects and the buffered file.
 */
public class StorageJobsTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Captures what the job prints. System.out is restored in finally even when the job throws.
     * Output from any other thread printing meanwhile is captured too.
     */
    private static String output(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void testCreateStorageCreatesThenDisplays() throws Exception {
        final String db = new File(m_folder.getRoot(), "db").getPath();
        String created = output(new Job() {
            public void run() throws Exception {
                TestCreateStorage.main(new String[] {db, "create"});
            }
        });
        // The create run must start by reporting root 1.
        assertTrue(created, created.startsWith("Create root 1"));
        String shown = output(new Job() {
            public void run() throws Exception {
                TestCreateStorage.main(new String[] {db, "display"});
            }
        });
        // \R matches any line break, so the count holds on every platform. 200 lines are expected,
        // the last ending in value 199.
        String[] lines = shown.trim().split("\\R");
        assertEquals(200, lines.length);
        assertTrue(lines[199], lines[199].endsWith(" value 199"));
    }

    @Test
    public void logScrollerListsTheNotesOfAStorage() throws Exception {
        final File db = new File(m_folder.getRoot(), "db");
        IStorage storage = new Storage();
        storage.open(db.getPath(), true, new HashMap());
        IBTreeManager trees = storage.getBTreeManager();
        Long tr = storage.begin();
        long tree = trees.createBTree(tr, true, "t");
        trees.put(tr, tree, "k".getBytes(), new byte[8], "t", true);
        storage.commit(tr);
        storage.close();

        // An array, so the anonymous job can set the flag.
        final boolean[] ended = new boolean[1];
        String notes = output(new Job() {
            public void run() throws Exception {
                try {
                    LogScrollerUtility.main(new String[] {db.getPath()});
                } catch (RuntimeException e) {
                    // the listing runs until the reader fails past the last note
                    ended[0] = true;
                }
            }
        });
        // The listing must have ended through the RuntimeException.
        assertTrue(ended[0]);
        assertTrue(notes, notes.contains("Page 1 com.bradetec.mtstorage.impl.BTreeInsertNote page 1"));
        assertTrue(notes, notes.indexOf("TransactionEndNote") > notes.indexOf("BTreeInsertNote"));
    }

    @Test
    public void logTestWritesItsLogFiles() throws Exception {
        final File dir = m_folder.newFolder("logs");
        String report = output(new Job() {
            public void run() throws Exception {
                // Two log files are expected in dir. Each is 4096000 / 8192 * 8192 = 500 * 8192 =
                // 4096000 bytes, a whole number of 8192-byte blocks.
                LogTest.main(new String[] {"false", dir.getPath(), "2", "8192", "rw", "8"});
            }
        });
        assertTrue(report, report.contains("2 files"));
        assertEquals(2, dir.listFiles().length);
        assertEquals(4096000 / 8192 * 8192, new File(dir, "log1").length());
    }

    @Test
    public void requestsWaitingTogetherAreWrittenAsOneGroup() throws Exception {
        // Four threads post at once, and exactly one set must come back holding all four. The
        // thread given the set notifies and removes the others.
        final LogWriteGroup group = new LogWriteGroup(300);
        final ArrayList sets = new ArrayList();
        Thread[] requestors = new Thread[4];
        for (int i = 0; i < requestors.length; i++) {
            requestors[i] = new Thread() {
                public void run() {
                    try {
                        HashSet set = group.postRequest();
                        if (set != null) {
                            synchronized (sets) {
                                sets.add(set);
                            }
                            group.notifyAndRemoveFromGroup(set);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
            requestors[i].start();
        }
        for (int i = 0; i < requestors.length; i++)
            requestors[i].join(5000);
        assertEquals(1, sets.size());
        assertEquals(requestors.length, ((HashSet)sets.get(0)).size());
    }

    @Test
    public void snapshotsKeepTheirObjectVersions() throws Exception {
        String report = output(new Job() {
            public void run() throws Exception {
                SnapshotManager.main(new String[0]);
            }
        });
        // The last line SnapshotManager prints.
        assertTrue(report.trim().endsWith("CREATED SNAPSHOT 999900"));
    }

    @Test
    public void bufferedFileReadsBackWhatWasWrittenOver() throws Exception {
        File file = new File(m_folder.getRoot(), "buffered");
        BufferedRandomAccessFile buffered = new BufferedRandomAccessFile(file, "rw", 10);
        // Six writes of 5 bytes each: bytes 0..29 filled with 0 to 5.
        for (int i = 0; i < 6; i++)
            buffered.write(new byte[] {(byte)i, (byte)i, (byte)i, (byte)i, (byte)i});
        // Overwrites bytes 5..9 with 9s. The length stays 30.
        buffered.seek(5);
        buffered.write(new byte[] {9, 9, 9, 9, 9});
        assertEquals(30, buffered.length());
        byte[] back = new byte[5];
        buffered.seek(5);
        buffered.read(back);
        assertArrayEquals(new byte[] {9, 9, 9, 9, 9}, back);
        // After the sync the read must still see 0s, then 9s, then the 2s of the third write.
        buffered.sync(false);
        back = new byte[15];
        buffered.seek(0);
        buffered.read(back);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 9, 9, 9, 9, 9, 2, 2, 2, 2, 2}, back);
        buffered.close();
        assertEquals(30, file.length());
    }

    @Test
    public void bufferedFileTakesLongWritesAndReadsUnflushedBytes() throws Exception {
        File file = new File(m_folder.getRoot(), "buffered");
        BufferedRandomAccessFile buffered = new BufferedRandomAccessFile(file, "rw", 10);
        // Writes of 8, 6, 12 and 4 bytes, 30 in all, read back before close.
        buffered.write(new byte[] {1, 1, 1, 1, 1, 1, 1, 1});
        buffered.write(new byte[] {2, 2, 2, 2, 2, 2});
        buffered.write(new byte[] {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3});
        buffered.write(new byte[] {4, 4, 4, 4});
        byte[] back = new byte[30];
        buffered.seek(0);
        buffered.read(back);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2,
                                      3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4}, back);
        buffered.close();
        assertEquals(30, file.length());
    }
}
