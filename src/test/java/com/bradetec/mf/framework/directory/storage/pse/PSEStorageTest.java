package com.bradetec.mf.framework.directory.storage.pse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * The object store storage of the directory service on a temporary host directory: elements and
 * folders kept across a reopen, a rolled back transaction, blob chunks, collections.
 */
public class PSEStorageTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private String m_host;

    @Before
    public void setUp() throws Exception {
        m_host = m_folder.getRoot().getPath();
        // The domain folder has to exist before PSEStorage opens it.
        new File(m_host, "Domain1").mkdir();
    }

    private PSEStorage open() throws Exception {
        return new PSEStorage(m_host, "Domain1", "data", "secret", null);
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
        PSEStorage storage = open();
        storage.startTransaction();
        storage.createDirectory(n("/a"));
        storage.setElement(n("/a/e1"), element("/a/e1", "one"));
        // The blob is kept under the same name as the element.
        storage.setBlob(n("/a/e1"), new byte[] {7, 8});
        storage.commitTransaction();
        storage.close();

        storage = open();
        assertEquals("one", value(storage.getElement(n("/a/e1"))));
        assertEquals("/a", storage.listDirectories(n("/"))[0].getName());
        IIdentity[] all = storage.listAll(n("/a"));
        assertEquals(1, all.length);
        assertEquals("/a/e1", all[0].getName());

        // an update replaces the element and keeps its blob
        storage.startTransaction();
        storage.setElement(n("/a/e1"), element("/a/e1", "two"));
        storage.commitTransaction();
        assertEquals("two", value(storage.getElement(n("/a/e1"))));
        assertArrayEquals(new byte[] {7, 8}, storage.getBlob(n("/a/e1")));

        storage.startTransaction();
        // The element and its folder go in one transaction; the folder is empty once the element
        // is deleted.
        assertEquals("/a/e1", storage.deleteElement(n("/a/e1")).getName());
        storage.deleteDirectory(n("/a"));
        storage.commitTransaction();
        assertNull(storage.getElement(n("/a/e1")));
        assertFalse(storage.directoryExists(n("/a")));
        storage.close();
    }

    @Test
    public void failedOverwriteInASharedStorageKeepsTheOldElement() throws Exception {
        PSEStorage storage = open();
        storage.startTransaction();
        storage.createDirectory(n("/a"));
        storage.setElement(n("/a/e1"), element("/a/e1", "one"));
        storage.commitTransaction();
        // A second handle on the same store as the first.
        PSEStorage shared = new PSEStorage(storage);
        IDirElement notStorable = (IDirElement) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { IDirElement.class }, (proxy, method, args) -> null);
        try {
            shared.setElement(n("/a/e1"), notStorable);
            org.junit.Assert.fail("an element of another kind was stored");
        } catch (com.bradetec.mf.framework.directory.storage.StorageException expected) {
        }
        assertEquals("one", value(shared.getElement(n("/a/e1"))));
        shared.close();
        storage.close();
    }

    @Test
    public void rolledBackTransactionLeavesNothing() throws Exception {
        PSEStorage storage = open();
        storage.startTransaction();
        storage.createDirectory(n("/b"));
        storage.setElement(n("/b/e"), element("/b/e", "new"));
        // The blob appended inside the transaction is undone along with the element and the
        // folder.
        storage.appendBlob(n("/b/e"), new byte[] {1}, 0);
        storage.rollbackTransaction();

        assertFalse(storage.directoryExists(n("/b")));
        assertNull(storage.getElement(n("/b/e")));
        assertNull(storage.getBlob(n("/b/e")));
        storage.close();
    }

    @Test
    public void blobChunksAppendedReadBackAndCopied() throws Exception {
        PSEStorage storage = open();
        // Here changes are made between startTransaction and commitTransaction, unlike the direct
        // calls in the file system tests.
        storage.startTransaction();
        storage.appendBlob(n("/blobs/b1"), new byte[] {1, 2, 3}, 0);
        storage.appendBlob(n("/blobs/b1"), new byte[] {4, 5}, 3);
        // Copied before the commit, so b2 is checked only after the reopen.
        storage.copyBlob(n("/blobs/b1"), n("/blobs/b2"));
        storage.commitTransaction();
        storage.close();

        storage = open();
        assertEquals(5, storage.getBlobSize(n("/blobs/b1")));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, storage.getBlob(n("/blobs/b1"), 0, 5));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, storage.getBlob(n("/blobs/b2"), 0, 5));
        // The file from blobToFile holds the same five bytes.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(storage.blobToFile(n("/blobs/b1")).toPath()));

        storage.startTransaction();
        storage.deleteBlob(n("/blobs/b1"));
        storage.commitTransaction();
        assertNull(storage.getBlob(n("/blobs/b1")));
        storage.close();
    }

    @Test
    public void collectionItemsKeptAcrossReopen() throws Exception {
        PSEStorage storage = open();
        storage.startTransaction();
        storage.createCollectionIfNotCreated("subscribers");
        storage.addToCollection("subscribers", "c1");
        storage.addToCollection("subscribers", "c2");
        // A duplicate add: the collection keeps c1 once, as the two items asserted below show.
        storage.addToCollection("subscribers", "c1");
        storage.commitTransaction();
        storage.close();

        storage = open();
        storage.startTransaction();
        // On an existing collection this keeps the stored items.
        storage.createCollectionIfNotCreated("subscribers");
        storage.commitTransaction();
        String[] items = storage.collectionToStringArray("subscribers");
        // Sorted because the item order is not asserted.
        Arrays.sort(items);
        assertArrayEquals(new String[] {"c1", "c2"}, items);
        storage.startTransaction();
        storage.removeFromCollection("subscribers", "c1");
        storage.commitTransaction();
        assertArrayEquals(new String[] {"c2"}, storage.collectionToStringArray("subscribers"));
        storage.close();
    }
}
