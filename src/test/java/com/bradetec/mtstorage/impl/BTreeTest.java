package com.bradetec.mtstorage.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.mtstorage.AbstractBTreeIterator;
import com.bradetec.mtstorage.IBTreeManager;
import com.bradetec.mtstorage.IStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * B-trees of a storage: keys spread over many pages by splits, found, deleted and found again after
 * the storage is reopened.
 */
public class BTreeTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * The offset gives every key seven digits, from key1000000 to key1019999, so byte order
     * matches numeric order.
     */
    private static byte[] key(int i) {
        return ("key" + (1000000 + i)).getBytes();
    }

    /**
     * The 8-byte value of i; gets read it back into an 8-byte buffer.
     */
    private static byte[] value(int i) {
        byte[] value = new byte[8];
        BitUtil.putLong(value, 0, i);
        return value;
    }

    private static IStorage open(File dir, boolean create) throws Exception {
        IStorage storage = new Storage();
        storage.open(dir.getPath(), create, new HashMap());
        return storage;
    }

    @Test
    public void uniqueTreeAcrossSplitsDeletesAndReopen() throws Exception {
        File dir = new File(m_folder.getRoot(), "db");
        // 20000 keys put in a shuffled order, so the tree splits across many pages. Seed 7 makes
        // every run put them in the same order.
        int count = 20000;
        ArrayList order = new ArrayList();
        for (int i = 0; i < count; i++)
            order.add(new Integer(i));
        Collections.shuffle(order, new Random(7));

        IStorage storage = open(dir, true);
        IBTreeManager trees = storage.getBTreeManager();
        Long tr = storage.begin();
        long tree = trees.createBTree(tr, true, "t");
        for (int i = 0; i < count; i++) {
            int k = ((Integer)order.get(i)).intValue();
            // In a unique tree, put returns null for a key that wasn't there.
            assertNull(trees.put(tr, tree, key(k), value(k), "t", true));
        }
        // a second put replaces the value and returns the old one
        assertArrayEquals(value(5), trees.put(tr, tree, key(5), value(5), "t", true));
        storage.commit(tr);

        tr = storage.begin();
        for (int i = 0; i < count; i++)
            assertArrayEquals("key " + i, value(i), trees.get(tr, tree, key(i), new byte[8], "t"));
        assertEquals(count, countEntries(trees, tr, tree, false));
        // Removes i = 0, 3, ..., 19998. That is (20000 + 2) / 3 = 6667 keys, which leaves 13333.
        for (int i = 0; i < count; i += 3)
            assertArrayEquals(value(i), trees.remove(tr, tree, key(i), "t"));
        storage.commit(tr);
        storage.close();

        storage = open(dir, false);
        trees = storage.getBTreeManager();
        tr = storage.begin();
        for (int i = 0; i < count; i++)
            assertEquals("key " + i, i % 3 != 0, trees.containsKey(tr, tree, key(i), "t"));
        assertEquals(count - (count + 2) / 3, countEntries(trees, tr, tree, true));
        // key(0) was removed, so the first key is key(1). 19999 % 3 == 1, so key(19999) is kept.
        assertArrayEquals(key(1), trees.getFirstKey(tr, tree, "t"));
        assertArrayEquals(key(count - 1), trees.getLastKey(tr, tree, "t"));
        storage.commit(tr);
        storage.close();
    }

    @Test
    public void manyValuesOfOneKeyMoveToASecondaryTree() throws Exception {
        File dir = new File(m_folder.getRoot(), "db");
        // Twenty times the values one entry holds, so the values of key 1 and key 2 can't stay in
        // a single entry.
        int values = BTreeKeyBuffer.MAX_VALUES_IN_ENTRY * 20;
        IStorage storage = open(dir, true);
        IBTreeManager trees = storage.getBTreeManager();
        Long tr = storage.begin();
        long tree = trees.createBTree(tr, false, "m");
        // Values are put in descending order; iteration must still give them ascending.
        for (int v = values - 1; v >= 0; v--) {
            trees.put(tr, tree, key(1), value(v), "m", true);
            trees.put(tr, tree, key(2), value(v), "m", true);
        }
        trees.put(tr, tree, key(3), value(9), "m", true);
        storage.commit(tr);

        tr = storage.begin();
        // Removes the even values of key 1 only.
        for (int v = 0; v < values; v += 2)
            trees.remove(tr, tree, key(1), value(v), "m", true);
        storage.commit(tr);
        storage.close();

        storage = open(dir, false);
        trees = storage.getBTreeManager();
        tr = storage.begin();
        for (int v = 0; v < values; v++) {
            assertEquals("value " + v, v % 2 == 1, trees.contains(tr, tree, key(1), value(v), "m"));
            assertTrue(trees.contains(tr, tree, key(2), value(v), "m"));
        }
        // the entries come in key order, and the values of one key in value order
        AbstractBTreeIterator iterator = AbstractBTreeIterator.createIterator(tree, false);
        int expected = 1;
        // Expected sequence: values / 2 odd values of key 1, then all values of key 2 in order,
        // then key 3 with value 9. expected steps up at the two boundaries.
        for (int i = 0; i < values / 2 + values + 1; i++) {
            trees.advance(tr, iterator, "m");
            assertFalse(iterator.getAfterLast());
            if (i == values / 2 || i == values / 2 + values)
                expected++;
            int v = i < values / 2 ? 2 * i + 1 : (i < values / 2 + values ? i - values / 2 : 9);
            assertArrayEquals("entry " + i, key(expected), iterator.getCurrentKey());
            assertArrayEquals("entry " + i, value(v), iterator.getCurrentValue());
        }
        trees.advance(tr, iterator, "m");
        assertTrue(iterator.getAfterLast());
        storage.commit(tr);
        storage.close();
    }

    @Test
    public void snapshotKeepsAnEntryDeletedByAnOpenTransaction() throws Exception {
        IStorage storage = open(new File(m_folder.getRoot(), "db"), true);
        IBTreeManager trees = storage.getBTreeManager();
        Long tr = storage.begin();
        long tree = trees.createBTree(tr, true, "s");
        for (int i = 0; i < 10; i++)
            trees.put(tr, tree, key(i), value(i), "s", true);
        storage.commit(tr);

        // This removal stays uncommitted until after the snapshot has been checked.
        Long open = storage.begin();
        trees.remove(open, tree, key(1), "s");
        Long snapshot = storage.createSnapshot();
        // another entry deleted and put back after the snapshot
        tr = storage.begin();
        trees.remove(tr, tree, key(2), "s");
        trees.put(tr, tree, key(2), value(2), "s", true);
        storage.commit(tr);
        // The snapshot still sees key 1, whose removal was open when it was taken. It also sees
        // key 2, whose removal came after it.
        assertTrue(trees.containsKey(snapshot, tree, key(1), "s"));
        assertTrue(trees.containsKey(snapshot, tree, key(2), "s"));
        storage.commit(open);
        storage.deleteSnapshot(snapshot);
        storage.close();
    }

    /**
     * Counts the entries of a tree named "t" only. Each key must compare as -2 to the next one
     * going forward and as 2 going in reverse, so equal or out-of-order keys fail.
     */
    private static int countEntries(IBTreeManager trees, Long tr, long tree, boolean reverse) throws Exception {
        AbstractBTreeIterator iterator = AbstractBTreeIterator.createIterator(tree, reverse);
        int count = 0;
        byte[] previous = null;
        while (true) {
            trees.advance(tr, iterator, "t");
            if (iterator.getAfterLast())
                return count;
            if (previous != null)
                assertEquals(reverse ? 2 : -2, BTreeKeyBuffer.compareKeys(previous, iterator.getCurrentKey()));
            previous = iterator.getCurrentKey();
            count++;
        }
    }
}
