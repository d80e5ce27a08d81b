package com.bradetec.mf.common.config.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.agent.ContainerSetup;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The upgrade run on a properties file and a directory service opened from its ds.xml: the root
 * container's configuration is upgraded and its working area set up from the installation's
 * launcher; without a launcher it refuses to start.
 */
public class MigrateTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private String migrate(File props, File home) throws Exception
    {
        return migrate(props, home, null);
    }

    private String migrate(File props, File home, File dir) throws Exception
    {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process p = new ProcessBuilder(java, "-Dsonic.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"),
                                       Migrate.class.getName(), props.getPath()).directory(dir).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
        {
            out.write(b, 0, n);
        }
        p.waitFor();
        return out.toString();
    }

    @Test
    public void upgradesARootContainerAndSetsItUp() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        ds.createFolder("/Containers");
        IDirElement container = ElementFactory.createElement("/Containers/ct1", "MF_CONTAINER", "105");
        IAttributeSet attrs = container.getAttributes();
        attrs.setStringAttribute("CONTAINER_NAME", "ct1");
        attrs.createAttributeSet("CONNECTION").setStringAttribute("ConnectionURLs", "tcp://localhost:2506");
        ds.createFSElement(container);
        ds.close();
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        dsBoot.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        dsBoot.getAttributes().setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        dsBoot.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        File dsXml = new File(m_tmp.getRoot(), "ds.xml");
        FileWriter w = new FileWriter(dsXml);
        w.write(ElementBuilder.exportElement(dsBoot, "Domain1"));
        w.close();
        File props = new File(m_tmp.getRoot(), "upgrade.properties");
        w = new FileWriter(props);
        w.write("ds.url=" + dsXml.getPath() + "\nroot.list=/Containers/ct1\n");
        w.close();

        File home = m_tmp.newFolder("home");
        assertTrue(migrate(props, home).contains("could not find the container setup directories of the launcher"));

        File templates = new File(home, "Launcher/14.0.0.1/container_templates");
        templates.mkdirs();
        w = new FileWriter(new File(templates, "launchcontainer.sh"));
        w.write("cd \"$WORKING_DIRECTORY$\"\n");
        w.close();
        String output = migrate(props, home);
        assertTrue(output, output.contains("creating launch scripts and container working area for /Containers/ct1...done"));
        File wd = new File(home, "Containers/Domain1.ct1");
        Properties ini = ContainerSetup.readINIBootFile(new File(wd, "container.ini"), null);
        assertEquals("/Containers/ct1", ini.getProperty("CONTAINER_PATH"));
        assertEquals("tcp://localhost:2506", ini.getProperty("connection.ConnectionURLs"));
        assertTrue(new File(wd, "launchcontainer.sh").canExecute());
    }

    /** A template listed alone, with no container in root.list or upgrade.list, is upgraded too. */
    @Test
    public void upgradesATemplateListedAlone() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        ds.createFolder("/Containers");
        IDirElement container = ElementFactory.createElement("/Containers/ct1", "MF_CONTAINER", "105");
        container.getAttributes().setStringAttribute("CONTAINER_NAME", "ct1");
        ds.createFSElement(container);
        ds.close();
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        dsBoot.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        dsBoot.getAttributes().setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        dsBoot.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        File dsXml = new File(m_tmp.getRoot(), "ds.xml");
        FileWriter w = new FileWriter(dsXml);
        w.write(ElementBuilder.exportElement(dsBoot, "Domain1"));
        w.close();
        File props = new File(m_tmp.getRoot(), "upgrade.properties");
        w = new FileWriter(props);
        w.write("ds.url=" + dsXml.getPath() + "\ntemplate.list=/Containers/ct1\nct1.log.dir=/logs/ct1.log\nmigrate.debug=true\n");
        w.close();
        String output = migrate(props, m_tmp.newFolder("home"));
        assertTrue(output, output.contains("upgradeContainerPaths ct1 setting log dir to /logs/ct1.log"));
    }

    @Test
    public void archivesGiveASeedFileWithoutADebugSetting() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        ds.createFolder("/Containers");
        IDirElement container = ElementFactory.createElement("/Containers/ct1", "MF_CONTAINER", "105");
        container.getAttributes().setStringAttribute("CONTAINER_NAME", "ct1");
        container.getAttributes().createAttributeSet("CONNECTION").setStringAttribute("ConnectionURLs", "tcp://localhost:2506");
        ds.createFSElement(container);
        ds.close();
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        dsBoot.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        dsBoot.getAttributes().setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        dsBoot.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        File dsXml = new File(m_tmp.getRoot(), "ds.xml");
        FileWriter w = new FileWriter(dsXml);
        w.write(ElementBuilder.exportElement(dsBoot, "Domain1"));
        w.close();
        File props = new File(m_tmp.getRoot(), "upgrade.properties");
        w = new FileWriter(props);
        w.write("ds.url=" + dsXml.getPath() + "\nroot.list=/Containers/ct1\n");
        w.close();
        File home = m_tmp.newFolder("home");
        new File(home, "Launcher/14.0.0.1/container_templates").mkdirs();
        new File(home, "Archives").mkdirs();

        String output = migrate(props, home, m_tmp.getRoot());
        Properties seed = new Properties();
        FileInputStream in = new FileInputStream(new File(m_tmp.getRoot(), "seedimports.properties"));
        seed.load(in);
        in.close();
        assertEquals(output, "Domain1", seed.getProperty("ds.domain"));
    }
}
