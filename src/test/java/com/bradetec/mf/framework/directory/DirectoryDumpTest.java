package com.bradetec.mf.framework.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DirectoryDump, run as its main is, on the storage of a domain: the elements to an XML file and
 * the blobs to a folder.
 */
public class DirectoryDumpTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void dumpsElementsAndBlobs() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        ds.createDirectory("/test");
        ds.setElement(ElementFactory.createElement("/test/e1", "T", "105").doneUpdate(), null);
        ds.setElement(ElementFactory.createElement("/test/b1", "T", "105").doneUpdate(), null);
        // Only b1 gets a blob; e1 stays without one.
        ds.attachBlob(ds.getElement("/test/b1", true).doneUpdate(), "blob bytes".getBytes(), null);
        // Closed so the dump in the child JVM can open the same host directory.
        ds.close();

        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        IAttributeSet attrs = dsBoot.getAttributes();
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        attrs.createAttributeSet("FILE_SYSTEM_STORAGE");
        File dsXml = new File(m_tmp.getRoot(), "ds.xml");
        FileWriter w = new FileWriter(dsXml);
        w.write(ElementBuilder.exportElement(dsBoot, "Domain1"));
        w.close();
        File files = m_tmp.newFolder("files");
        File out = new File(m_tmp.getRoot(), "out.xml");

        Process p = new ProcessBuilder(new String[] {new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), DirectoryDump.class.getName(), dsXml.getPath(), out.getPath(),
            "-files", files.getPath()}).redirectErrorStream(true).start();
        // Output is read before waitFor, so a full pipe cannot block the child; it is the message
        // if the exit code is not 0.
        String printed = new String(p.getInputStream().readAllBytes());
        assertEquals(printed, 0, p.waitFor());

        String xml = new String(Files.readAllBytes(out.toPath()));
        assertTrue(xml, xml.indexOf("name=\"/test/e1\"") > 0 && xml.indexOf("name=\"/test/b1\"") > 0);
        // A blob lands at <files>/<domain>_files/<element path>.
        assertEquals("blob bytes", new String(Files.readAllBytes(new File(files, "Domain1_files/test/b1").toPath())));
        // an element without a blob leaves no file
        assertEquals("[b1]", java.util.Arrays.asList(new File(files, "Domain1_files/test").list()).toString());
    }
}
