package com.bradetec.mf.framework.directory.storage.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;

/**
 * The file system storage of the directory service on a temporary host directory: elements and
 * folders kept across a reopen, transactions undone by rollback and by the journal at reopen,
 * packed folders, blobs.
 */
public class FSStorageTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private String m_host;

    @Before
    public void setUp() {
        m_host = m_folder.getRoot().getPath();
    }

    private static IDirElement element(String name, String value) throws Exception {
        IDirElement el = ElementFactory.createElement(name, "TYPE", "1.0");
        el.getAttributes().setStringAttribute("VALUE", value);
        return el;
    }

    private static String value(IDirElement el) {
        return (String) el.getAttributes().getAttribute("VALUE");
    }

    private static EntityName n(String name) throws Exception {
        return new EntityName(name);
    }

    @Test
    public void elementStoredReadAfterReopenUpdatedListedDeleted() throws Exception {
        // The store lives under Domain1/data in the host folder; the journal beside it is
        // Domain1/data.tr.
        FSStorage storage = new FSStorage(m_host, "Domain1", "data", "secret", true);
        storage.startTransaction();
        storage.createDirectory(n("/a"));
        storage.setElement(n("/a/e1"), element("/a/e1", "one"));
        storage.commitTransaction();
        storage.close();

        // Reopened: only committed work is expected here.
        storage = new FSStorage(m_host, "Domain1", "data", "secret", true);
        assertEquals("one", value(storage.getElement(n("/a/e1"))));
        assertEquals("/a", storage.listDirectories(n("/"))[0].getName());
        IIdentity[] all = storage.listAll(n("/a"));
        assertEquals(1, all.length);
        assertEquals("/a/e1", all[0].getName());

        // Calls made outside startTransaction take effect at once, as the reads right after them
        // show.
        storage.setElement(n("/a/e1"), element("/a/e1", "two"));
        assertEquals("two", value(storage.getElement(n("/a/e1"))));

        assertEquals("/a/e1", storage.deleteElement(n("/a/e1")).getName());
        assertNull(storage.getElement(n("/a/e1")));
        assertEquals(0, storage.listElements(n("/a")).length);
        storage.deleteDirectory(n("/a"));
        assertFalse(storage.directoryExists(n("/a")));
        storage.close();
    }

    /**
     * Only the last call may throw. The earlier ones must succeed, or the expected exception would
     * hide a different failure.
     */
    @Test(expected = ParentDirDoesNotExistException.class)
    public void elementNeedsItsFolderUnlessThePathIsCreated() throws Exception {
        FSStorage storage = new FSStorage(m_host, "Domain1", false);
        // With the true flag, the missing parents /x and /x/y are created. Without it, as below, a
        // missing /z is an error.
        storage.setElement(n("/x/y/e"), element("/x/y/e", "v"), true);
        assertTrue(storage.directoryExists(n("/x/y")));
        storage.setElement(n("/z/e"), element("/z/e", "v"));
    }

    @Test
    public void rolledBackTransactionLeavesNothing() throws Exception {
        FSStorage storage = new FSStorage(m_host, "Domain1", false);
        storage.createDirectory(n("/a"));
        storage.setElement(n("/a/kept"), element("/a/kept", "old"));

        storage.startTransaction();
        storage.createDirectory(n("/b"));
        storage.setElement(n("/b/e"), element("/b/e", "new"));
        storage.setElement(n("/a/kept"), element("/a/kept", "changed"));
        // The same element is changed twice and then deleted in one transaction. Rollback must
        // return it to its value before the transaction, not to an in-between one.
        storage.setElement(n("/a/kept"), element("/a/kept", "changed again"));
        storage.setBlob(n("/a/blob"), new byte[] {1, 2, 3});
        storage.deleteElement(n("/a/kept"));
        storage.rollbackTransaction();

        assertFalse(storage.directoryExists(n("/b")));
        assertEquals("old", value(storage.getElement(n("/a/kept"))));
        assertNull(storage.getBlob(n("/a/blob")));
        // One entry: the rolled back blob leaves only the element that was there before.
        assertEquals(1, storage.listAll(n("/a")).length);
        storage.close();
    }

    @Test
    public void unfinishedTransactionIsUndoneAtReopen() throws Exception {
        FSStorage storage = new FSStorage(m_host, "Domain1", true);
        // Stored outside any transaction, so it counts as committed before the one that is left
        // open.
        storage.setElement(n("/e"), element("/e", "committed"), true);
        storage.startTransaction();
        storage.setElement(n("/e"), element("/e", "uncommitted"));
        storage.createDirectory(n("/d"));
        // the process ends here: no commit, no close

        FSStorage reopened = new FSStorage(m_host, "Domain1", true);
        assertEquals("committed", value(reopened.getElement(n("/e"))));
        assertFalse(reopened.directoryExists(n("/d")));
        // After the reopen undoes the open transaction, the journal is left empty.
        assertEquals(0, new File(m_host, "Domain1/data.tr").length());
        reopened.close();
    }

    @Test
    public void packedFolderElementsShareFilesAndStaySeparate() throws Exception {
        FSStorage storage = new FSStorage(m_host, "Domain1", false);
        storage.createDirectory(n("/_MFUsers"));
        IDirElement[] users = new IDirElement[40];
        for (int i = 0; i < users.length; i++) {
            users[i] = element("/_MFUsers/user" + i, "u" + i);
        }
        storage.setElements(users, false);
        // 40 elements are stored in fewer than 40 files, because /_MFUsers elements are packed
        // together.
        assertTrue(new File(m_host, "Domain1/data/_MFUsers").list().length < users.length);
        assertEquals(users.length, storage.listElements(n("/_MFUsers")).length);

        storage.deleteElement(n("/_MFUsers/user7"));
        assertNull(storage.getElement(n("/_MFUsers/user7")));
        // Deleting user7 must leave the elements that share its file readable.
        assertEquals("u8", value(storage.getElement(n("/_MFUsers/user8"))));
        assertEquals(users.length - 1, storage.getAllElements(n("/_MFUsers")).length);
        storage.close();
    }

    @Test
    public void blobChunksAppendedReadBackAndCopied() throws Exception {
        FSStorage storage = new FSStorage(m_host, "Domain1", false);
        // The last argument is the offset where the chunk starts. 3 is the length of the first
        // chunk, so the blob is 1..5. Reading offset 2, length 2 gives {3, 4}.
        storage.appendBlob(n("/blobs/b1"), new byte[] {1, 2, 3}, 0);
        storage.appendBlob(n("/blobs/b1"), new byte[] {4, 5}, 3);
        assertEquals(5, storage.getBlobSize(n("/blobs/b1")));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, storage.getBlob(n("/blobs/b1")));
        assertArrayEquals(new byte[] {3, 4}, storage.getBlob(n("/blobs/b1"), 2, 2));

        storage.copyBlob(n("/blobs/b1"), n("/blobs/b2"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, storage.getBlob(n("/blobs/b2")));
        storage.deleteBlob(n("/blobs/b1"));
        assertNull(storage.getBlob(n("/blobs/b1")));
        storage.close();
    }
}
