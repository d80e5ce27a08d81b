package com.bradetec.buildtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.java.util.jar.Pack200;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Pack200 Ant task packs the jars of a folder, repacks a jar in place, and stops at an
 * included file that is not a jar.
 */
public class Pack200TaskTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Each task gets a fresh, initialised Ant project, the folder to scan and exactly one include
     * pattern.
     */
    private Pack200Task task(File dir, String include)
    {
        Project project = new Project();
        project.init();
        Pack200Task task = new Pack200Task();
        task.setProject(project);
        task.setDir(dir);
        task.createInclude().setName(include);
        return task;
    }

    @Test
    public void packsAndRepacksTheJarsOfAFolder() throws Exception
    {
        File dir = m_tmp.newFolder("jars");
        File jar = new File(dir, "sub/a.jar");
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("p/data.txt"));
        out.write("payload".getBytes());
        out.close();

        task(dir, "**/*.jar").execute();
        // Packing writes a.jar.pack next to the jar, in the same subfolder.
        assertTrue(new File(dir, "sub/a.jar.pack").length() > 0);

        Pack200Task repack = task(dir, "sub/a.jar");
        repack.setRepack(true);
        repack.execute();
        JarFile repacked = new JarFile(jar);
        // 7 is the length of "payload", so the repacked jar still holds the entry unchanged.
        assertEquals(7, repacked.getEntry("p/data.txt").getSize());
        repacked.close();
        // The folder holds only "sub", and sub holds only a.jar and a.jar.pack, so repacking in
        // place left no extra file.
        assertEquals(2, dir.listFiles()[0].list().length);

        try
        {
            task(dir, "**/*").execute();
            fail("a .pack file was taken for a jar");
        }
        catch (BuildException expected)
        {
            assertTrue(expected.getMessage().startsWith("File sub/a.jar.pack must"));
        }
    }

    @Test
    public void gzipsThePackOnce() throws Exception
    {
        File dir = m_tmp.newFolder("gz");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "a.jar")));
        out.putNextEntry(new JarEntry("p/data.txt"));
        out.write("payload".getBytes());
        out.close();

        // The first run writes a plain .pack, and the second run, with gzip on, must add a .gz
        // without replacing it.
        task(dir, "*.jar").execute();
        Pack200Task gzip = task(dir, "*.jar");
        gzip.setGZIPOutput(true);
        gzip.execute();
        byte[] pack = Files.readAllBytes(new File(dir, "a.jar.pack").toPath());
        // The plain .pack from the first run must still begin with these four bytes.
        assertEquals("cafed00d", String.format("%02x%02x%02x%02x", pack[0], pack[1], pack[2], pack[3]));
        GZIPInputStream gz = new GZIPInputStream(new FileInputStream(new File(dir, "a.jar.pack.gz")));
        assertTrue(Arrays.equals(pack, gz.readAllBytes()));
        gz.close();

        File jar = new File(dir, "b.jar");
        out = new JarOutputStream(new FileOutputStream(jar));
        // Unpacking the .gz back into a jar must give the same 7-byte entry.
        Pack200.newUnpacker().unpack(new FileInputStream(new File(dir, "a.jar.pack.gz")), out);
        out.close();
        JarFile unpacked = new JarFile(jar);
        assertEquals(7, unpacked.getEntry("p/data.txt").getSize());
        unpacked.close();
    }
}
