package com.bradetec.buildtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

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
        assertTrue(new File(dir, "sub/a.jar.pack").length() > 0);

        Pack200Task repack = task(dir, "sub/a.jar");
        repack.setRepack(true);
        repack.execute();
        JarFile repacked = new JarFile(jar);
        assertEquals(7, repacked.getEntry("p/data.txt").getSize());
        repacked.close();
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
}
