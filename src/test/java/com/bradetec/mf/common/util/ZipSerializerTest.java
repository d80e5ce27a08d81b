package com.bradetec.mf.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ZipSerializer zips a folder to a file and expands it again (what its main does), and zips a
 * folder in memory and expands it under another root name.
 */
public class ZipSerializerTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void zipsAndExpandsAFolder() throws Exception
    {
        File src = m_tmp.newFolder("src");
        // This folder has no files, to check that an empty directory survives the round trip.
        new File(src, "conf/empty").mkdirs();
        write(new File(src, "conf/a.xml"), "<a/>");
        write(new File(src, "top.txt"), "top");

        File zip = new File(m_tmp.getRoot(), "state.zip");
        new ZipSerializer(src).zipDir(zip);
        File dest = new File(m_tmp.getRoot(), "dest");
        // The zip and the destination are passed in, and the entries land under dest.
        new ZipSerializer(new File(".")).expandZip(zip, dest);
        assertEquals("<a/>", read(new File(dest, "conf/a.xml")));
        assertEquals("top", read(new File(dest, "top.txt")));
        assertTrue(new File(dest, "conf/empty").isDirectory());

        // Only the conf subfolder is zipped, in memory. Expanding under "newF" replaces that root
        // name, so conf/a.xml arrives as newF/a.xml.
        byte[] bytes = new ZipSerializer(src).zipFileOrDir("conf");
        File root = m_tmp.newFolder("root");
        new ZipSerializer(root).expandZipFromBytes(bytes, "newF");
        assertEquals("<a/>", read(new File(root, "newF/a.xml")));
    }

    @Test
    public void unlockingAfterAFailedLockLeavesTheHoldersLockFile() throws Exception
    {
        // as a second container finding the cache of a running one locked
        String path = new File(m_tmp.getRoot(), "cache.lock").getAbsolutePath();
        LockFile holder = new LockFile(path);
        assertTrue(holder.lock());
        LockFile other = new LockFile(path);
        // A second LockFile on the same path cannot lock while the holder has it.
        assertFalse(other.lock());
        // Unlocking a lock that was never obtained must leave the holder's file. The file still
        // exists and a third lock still fails.
        other.unlock();
        assertTrue(new File(path).exists());
        assertFalse(new LockFile(path).lock());
        holder.unlock();
    }

    private static void write(File file, String text) throws Exception
    {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
