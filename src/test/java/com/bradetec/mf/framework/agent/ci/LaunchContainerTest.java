package com.bradetec.mf.framework.agent.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher as users start it: its argument checks, and the launch script it writes for the
 * container that hosts the Directory Service (read from the DS boot file's local storage): the
 * container's main class and arguments, the bradetec.mf properties and the classpath.
 */
public class LaunchContainerTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private int m_exitCode;

    private String launch(File workingDir, String[] args) throws Exception
    {
        String[] command = new String[5 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Dbradetec.mf.skipEC2Checks=true";
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = LaunchContainer.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        Process p = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
        {
            out.write(b, 0, n);
        }
        m_exitCode = p.waitFor();
        return out.toString();
    }

    @Test
    public void checksItsArguments() throws Exception
    {
        assertTrue(launch(m_tmp.getRoot(), new String[0]).contains("Usage: <java> [-Dbradetec.home=<home>] [-Dbradetec.mf.password=<password>]"));
        assertEquals(2, m_exitCode);
        launch(m_tmp.getRoot(), new String[] { "a.xml", "ds.xml", "x" });
        assertEquals(2, m_exitCode);
        assertTrue(launch(m_tmp.getRoot(), new String[] { "missing.xml" }).contains("missing.xml\" does not exist"));
        assertEquals(15, m_exitCode);
    }

    @Test
    public void writesTheLaunchScriptOfTheContainerHostingTheDirectoryService() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        ds.createFolder("/Containers");
        IDirElement container = ElementFactory.createElement("/Containers/ct1", "MF_CONTAINER", "105");
        IAttributeSet attrs = container.getAttributes();
        attrs.setStringAttribute("CONTAINER_NAME", "ct1");
        attrs.setStringAttribute("CLASSPATH", "/opt/extra.jar");
        attrs.createAttributeSet("CACHE").setStringAttribute("CACHE_DIRECTORY", "ct1.cache");
        attrs.createAttributeSet("SYSTEM_PROPERTIES").setStringAttribute("my.prop", "v1");
        ds.createFSElement(container);
        String bootXML = ElementBuilder.exportElement((IDirElement)ds.getFSElement("/Containers/ct1", false), "Domain1");
        ds.close();
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        dsBoot.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        dsBoot.getAttributes().setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        dsBoot.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        File wd = m_tmp.newFolder("wd");
        FileWriter w = new FileWriter(new File(wd, "ct1.xml"));
        w.write(bootXML);
        w.close();
        w = new FileWriter(new File(wd, "ds.xml"));
        w.write(ElementBuilder.exportElement(dsBoot, "Domain1"));
        w.close();

        String output = launch(wd, new String[] { "ct1.xml", "ds.xml" });
        assertEquals(output, 0, m_exitCode);
        RandomAccessFile f = new RandomAccessFile(new File(wd, "ct1.xml.sh"), "r");
        byte[] b = new byte[(int)f.length()];
        f.readFully(b);
        f.close();
        String[] lines = new String(b).split("\n");
        assertEquals("cd \"" + wd.getPath() + "\"", lines[1]);
        String command = lines[3];
        assertTrue(command, command.startsWith("\"" + System.getProperty("java.home") + "/bin/java\" \"-Dbradetec.mf.id=Domain1.ct1\""));
        assertTrue(command, command.contains(" \"-Dbradetec.mf.skipEC2Checks=true\" "));
        assertTrue(command, command.contains(" \"-Dmy.prop=v1\" "));
        assertTrue(command, command.contains(" \"-Dbradetec.mf.containerClasspath=/opt/extra.jar\" \"-cp\" \"/opt/extra.jar:"));
        assertTrue(command, command.matches(".* \"com.bradetec.mf.framework.agent.ci.Agent\" \"" + wd.getPath()
                                            + "/ct1.cache\" \"Domain1.ct1\" \"[^\"]+\" $"));
        assertFalse(command, command.contains("sonicsw"));
    }
}
