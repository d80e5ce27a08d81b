package com.bradetec.mf.framework.agent.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.framework.agent.ContainerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher's files: installed from an expanded container archive (pack200 files unpacked,
 * Windows files left out, the setup script tailored to this JVM), the Directory Service jar built
 * from the archive's map, a container set up from its INI properties, and the local shutdown
 * request.
 */
public class LauncherFilesTest
{
    /**
     * Each test gets its own fresh folder, which JUnit removes after the test, so files from one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private static void write(File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    /**
     * Decodes with the platform charset, as write encodes with it, so text round-trips unchanged.
     * The int cast limits this to files under 2 GB.
     */
    private static String read(File file) throws Exception
    {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] b = new byte[(int)f.length()];
        f.readFully(b);
        f.close();
        return new String(b);
    }

    /**
     * Each entry's content is its own name, so every entry is non-empty and distinct.
     */
    private static void jar(File file, String[] entries) throws Exception
    {
        file.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i++)
        {
            out.putNextEntry(new JarEntry(entries[i]));
            out.write(entries[i].getBytes());
            out.closeEntry();
        }
        out.close();
    }

    /**
     * Directory entries are skipped and names sorted, so a jar compares by its file list alone,
     * whatever the entry order.
     */
    private static ArrayList entries(File file) throws Exception
    {
        JarFile jar = new JarFile(file);
        ArrayList names = new ArrayList();
        for (Enumeration e = jar.entries(); e.hasMoreElements();)
        {
            JarEntry entry = (JarEntry)e.nextElement();
            if (!entry.isDirectory())
            {
                names.add(entry.getName());
            }
        }
        jar.close();
        Collections.sort(names);
        return names;
    }

    @Test
    public void installsLauncherFilesAndBuildsTheDirectoryJar() throws Exception
    {
        File car = m_tmp.newFolder("home", "car");
        File home = car.getParentFile();
        // The Implementation-Version, 10.0, is the version the installer returns and the name of
        // the Launcher/10.0 directory it fills.
        write(new File(car, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nImplementation-Version: 10.0\n");
        jar(new File(car, "lib/mf.jar"), new String[] { "a/b/C.class", "a/b/net/D.class", "a/b/notes.txt", "x/E.class" });
        File plain = new File(car, "lib/res.jar");
        jar(plain, new String[] { "r/data.properties" });
        // The map points lib/res.jar at this pack200 file, so the installed res.jar must come out
        // unpacked, holding r/data.properties again.
        FileOutputStream packed = new FileOutputStream(new File(car, "lib/res.jar.pack"));
        Pack200.newPacker().pack(new JarFile(plain), packed);
        packed.close();
        write(new File(car, "launch/setup.sh"), "# uses $JRE$\nJAVA=\"$JRE$\"\n");
        write(new File(car, "launch/container_templates/launchcontainer.sh"), "cd \"$WORKING_DIRECTORY$\"\n");
        // Mapped like the others, yet the assertion expects no winservice directory in the
        // install.
        write(new File(car, "winservice/svc.bat"), "rem\n");
        write(new File(car, "launch/maps/car_to_launcher_map"),
              "container_setup/setup.sh=launch/setup.sh\ncontainer_templates=launch/container_templates\n"
              + "lib/res.jar=lib/res.jar.pack\nlib/mf.jar=lib/mf.jar\nwinservice/svc.bat=winservice/svc.bat\n");
        // Of mf.jar only a/b/C.class is expected: a/b/net/ is excluded, and neither notes.txt nor
        // x/E.class is taken.
        write(new File(car, "launch/maps/car_to_mfdirectory_map"),
              "lib/mf.jar: a/b/*\nexclude: a/b/net/\nlib/res.jar.pack: r/xdata.properties\n");

        assertEquals("10.0", new LauncherFilesInstaller().installLauncherFiles(car, home));
        File launcher = new File(home, "Launcher/10.0");
        assertEquals("[r/data.properties]", entries(new File(launcher, "lib/res.jar")).toString());
        assertTrue(new File(launcher, "container_templates/launchcontainer.sh").exists());
        assertFalse(new File(launcher, "winservice").exists());
        // Only the quoted $JRE$ becomes JAVA_EXEC. The token on the comment line stays as written.
        assertEquals("# uses $JRE$\nJAVA=\"" + ContainerSetup.JAVA_EXEC + "\"\n", read(new File(launcher, "container_setup/setup.sh")));

        File mfDirectory = new File(launcher, "lib/MFdirectory.jar");
        LauncherJARBuilder.createMFdirectoryJAR(car, mfDirectory);
        assertEquals("[a/b/C.class, r/data.properties]", entries(mfDirectory).toString());
    }

    @Test
    public void copiesTheSubdirectoriesOfAMappedDirectory() throws Exception
    {
        File car = m_tmp.newFolder("home", "car");
        write(new File(car, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nImplementation-Version: 10.0\n");
        write(new File(car, "launch/setup/setup.sh"), "JAVA=$JRE$\n");
        write(new File(car, "launch/setup/sub/t.sh"), "x\n");
        // A map entry naming a directory copies it whole, sub/t.sh included.
        write(new File(car, "launch/maps/car_to_launcher_map"), "container_setup=launch/setup\n");
        assertEquals("10.0", new LauncherFilesInstaller().installLauncherFiles(car, car.getParentFile()));
        assertTrue(new File(car.getParentFile(), "Launcher/10.0/container_setup/sub/t.sh").exists());
    }

    @Test
    public void takesTheHighestLauncherVersion() throws Exception
    {
        m_tmp.newFolder("home", "Launcher", "9.0");
        m_tmp.newFolder("home", "Launcher", "10.0");
        // A plain string comparison would rank "9.0" above "10.0", so this expects versions
        // ordered by number.
        assertEquals("10.0", new LauncherDriver(m_tmp.getRoot().getPath() + "/home").getLauncherVersion());
    }

    @Test
    public void setsUpAContainerFromItsINIProperties() throws Exception
    {
        File launcher = m_tmp.newFolder("home", "Launcher", "10.0");
        write(new File(launcher, "container_templates/launchcontainer.sh"),
              "# $JRE$ starts it\ncd \"$WORKING_DIRECTORY$\" && \"$JRE$\" -Dx=$DOMAIN_NAME$ $UNKNOWN$\n");
        // Points container directories into the temp folder. It is cleared in finally so later
        // tests see no leftover property.
        System.setProperty("bradetec.mf.containers_directory", new File(m_tmp.getRoot(), "Containers").getPath());
        try
        {
            Properties props = new Properties();
            props.setProperty("DOMAIN_NAME", "Domain1");
            props.setProperty("CONTAINER_PATH", "/Containers/ct1");
            props.setProperty("connection.ConnectionURLs", "tcp://localhost:2506");
            File wd = ContainerSetup.setupContainer(launcher.getPath(), props, null);
            // The working directory is named DOMAIN_NAME, a dot, and the last segment of
            // CONTAINER_PATH: Domain1 and /Containers/ct1 give Domain1.ct1.
            assertEquals(new File(m_tmp.getRoot(), "Containers/Domain1.ct1"), wd);
            // container.ini holds exactly the properties given, no more and no fewer.
            assertEquals(props, ContainerSetup.readINIBootFile(new File(wd, "container.ini"), null));
            File script = new File(wd, "launchcontainer.sh");
            // In the container template every $JRE$ is replaced, even in the comment.
            // $WORKING_DIRECTORY$ and $DOMAIN_NAME$ are filled in, and an unknown token is left as
            // it stands.
            assertEquals("# " + ContainerSetup.JAVA_EXEC + " starts it\ncd \"" + wd.getPath() + "\" && \""
                         + ContainerSetup.JAVA_EXEC + "\" -Dx=Domain1 $UNKNOWN$\n", read(script));
            assertTrue(script.canExecute());
            LauncherContainerDriver driver = (LauncherContainerDriver)new LauncherDriver(m_tmp.getRoot().getPath() + "/home").getContainer(wd.getPath());
            assertEquals("Domain1.ct1", driver.m_fullContainerName);
            try
            {
                // The same properties name the same directory, so a second setup must fail rather
                // than overwrite it.
                ContainerSetup.setupContainer(launcher.getPath(), props, null);
                fail("a container was set up twice");
            }
            catch (Exception expected)
            {
                assertTrue(expected.getMessage().endsWith("already exists"));
            }
        }
        finally
        {
            System.clearProperty("bradetec.mf.containers_directory");
        }
    }

    @Test
    public void asksTheLocalContainerToShutDownOnlyWhenItRuns() throws Exception
    {
        File wd = m_tmp.newFolder("wd");
        // With false as second argument and no start_timestamp yet, no request is made and no
        // shutdown file is written.
        assertFalse(LauncherContainerDriver.shutdownLocalContainer(wd, false, true));
        assertFalse(new File(wd, "shutdown_sonic_container").exists());
        write(new File(wd, "start_timestamp"), "1765555555555\n");
        assertTrue(LauncherContainerDriver.shutdownLocalContainer(wd, true, false));
        String nl = System.getProperty("line.separator");
        // The request holds the start_timestamp value, then the third argument, each ending with
        // the platform line separator.
        assertEquals("1765555555555" + nl + "false" + nl, read(new File(wd, "shutdown_sonic_container")));
    }
}
