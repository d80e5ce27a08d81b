package com.zenvenix.imp.mtsonic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The B-tree operations that StorageObject.main runs, on a database in a temporary folder.
 */
public class StorageObjectTest {

    private static final long TIMEOUT = 10000;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void btreeValuesCommitAndRemove() throws Exception {
        StorageObject st = new StorageObject();
        st.init(null, null, null, null);
        HashMap params = new HashMap();
        // Locking level 2 is the only creation parameter given.
        params.put("BTREE_LOCKING_LEVEL", Integer.valueOf(2));
        st.createDatabase(new File(m_folder.getRoot(), "btree_test").getPath(), params);

        Long trans = st.begin(7);
        long tree = st.createBTree(trans, false, TIMEOUT, "pathInfo");
        // One single-byte key holds all three values. The tree keeps several values per key, and
        // contains checks the key and value pair.
        byte[] key = new byte[1];
        for (int i = 1; i <= 3; i++)
            st.put(trans, tree, key, value(i), TIMEOUT, "pathInfo");
        st.commit(trans);
        // Locks are released after each commit so the next transaction on this tree can take them.
        st.releaseAllLocks(trans, false);

        trans = st.begin(7);
        // Removing value 2 must leave values 1 and 3 under the same key.
        st.remove(trans, tree, key, value(2), TIMEOUT, "pathInfo");
        st.commit(trans);
        st.releaseAllLocks(trans, false);

        trans = st.begin(7);
        assertTrue(st.contains(trans, tree, key, value(1), TIMEOUT, "pathInfo"));
        assertFalse(st.contains(trans, tree, key, value(2), TIMEOUT, "pathInfo"));
        assertTrue(st.contains(trans, tree, key, value(3), TIMEOUT, "pathInfo"));
        assertArrayEquals(key, st.getFirstKey(trans, tree, TIMEOUT, "pathInfo"));
        st.commit(trans);
        st.releaseAllLocks(trans, false);
        st.closeDatabase();
    }

    /**
     * An 8-byte value that differs only in its first byte. i must fit in a byte.
     */
    private static byte[] value(int i) {
        byte[] value = new byte[8];
        value[0] = (byte) i;
        return value;
    }
}
