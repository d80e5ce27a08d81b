package com.bradetec.mf.eclipse;

import static org.junit.Assert.assertEquals;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AddToDS registers the Eclipse handler in a domain (here opened from a ds.xml) and the handler
 * serves the workspace's projects under /workspace: their files, their linked folders and the
 * projects linked into the workspace from elsewhere.
 */
public class AddToDSTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File m_hostDir;
    private File m_dsXml;
    private File m_workspace;

    private File write(File file, String content) throws Exception
    {
        // Parent folders are created first, so nested paths such as proj/.project can be written.
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(content);
        w.close();
        return file;
    }

    @Before
    public void createDomain() throws Exception
    {
        m_hostDir = m_tmp.newFolder("dshost");
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        IAttributeSet attrs = dsBoot.getAttributes();
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("HOST_DIRECTORY", m_hostDir.getPath());
        // An empty FILE_SYSTEM_STORAGE set is included. The exported ds.xml is what AddToDS opens
        // through -url.
        attrs.createAttributeSet("FILE_SYSTEM_STORAGE");
        m_dsXml = write(new File(m_tmp.getRoot(), "ds.xml"), ElementBuilder.exportElement(dsBoot, "Domain1"));
        m_workspace = m_tmp.newFolder("ws");
    }

    private void addToDS() throws Exception
    {
        // The jar holds only the text "jar"; only its path is passed as -importFile.
        File jar = write(new File(m_tmp.getRoot(), "EclipseHandler.jar"), "jar");
        // The constructor alone does the whole registration; the tests check its result in the
        // stored domain.
        new AddToDS(new String[] {"-url", m_dsXml.getPath(), "-user", "Administrator", "-password", "", "-domain", "Domain1",
                                  "-importFile", jar.getPath(), "-eclipseWorkspace", m_workspace.getPath()});
    }

    private static String names(IDirectoryService ds, String folder) throws Exception
    {
        // Folders get a trailing slash to tell them from elements. The TreeSet sorts the names, so
        // an expected string such as "[/workspace/proj/.project, /workspace/proj/a.txt,
        // /workspace/proj/lnk/]" does not depend on listing order.
        HashMap[] entries = ds.listFSAll(folder);
        TreeSet names = new TreeSet();
        for (int i = 0; i < entries.length; i++)
        {
            Object folderName = entries[i].get("_FOLDER_NAME");
            names.add(folderName != null ? folderName + "/" : ((IElementIdentity)entries[i].get("_ELEMENT_IDENTITY")).getName());
        }
        return names.toString();
    }

    private IDirectoryService openDS() throws Exception
    {
        Hashtable env = new Hashtable();
        // A new service opened on the same host directory sees what AddToDS stored; callers close
        // it in finally.
        env.put("HOST_DIRECTORY_ATTRIBUTE", m_hostDir.getPath());
        return new DirectoryServiceFactory(env).createDirectoryService("Domain1");
    }

    @Test
    public void projectFilesAndLinkedFolderStandInTheDS() throws Exception
    {
        File ext = m_tmp.newFolder("ext");
        write(new File(ext, "b.txt"), "world");
        write(new File(m_workspace, "proj/a.txt"), "hello");
        // The .project file declares a linked resource lnk whose location is the ext folder
        // outside the workspace.
        write(new File(m_workspace, "proj/.project"),
              "<projectDescription><name>proj</name><linkedResources><link><name>lnk</name><type>2</type>"
              + "<location>" + ext.getPath() + "</location></link></linkedResources></projectDescription>");
        addToDS();

        IDirectoryService ds = openDS();
        try
        {
            // The linked folder appears as lnk/ beside the project's own files, and b.txt from ext
            // is listed beneath it.
            assertEquals("[/workspace/proj/.project, /workspace/proj/a.txt, /workspace/proj/lnk/]", names(ds, "/workspace/proj"));
            assertEquals("[/workspace/proj/lnk/b.txt]", names(ds, "/workspace/proj/lnk"));
            assertEquals("hello", new String(ds.getFSBlob("/workspace/proj/a.txt", false).getBlobBytes()));
        }
        finally
        {
            ds.close();
        }
    }

    /**
     * A project linked into the workspace is found through its .location metadata file, whose
     * complete chunk counts and a chunk cut short before it (a write that never ended) does not.
     */
    @Test
    public void linkedProjectFoundThroughItsLocationFile() throws Exception
    {
        // These are the begin and end markers around each chunk of the .location file.
        byte[] begin = {-128, 127, -126, 125, -124, 123, -122, 121, -120, 119, -118, 117, -116, 115, -114, 113};
        byte[] end = {-127, 126, -125, 124, -123, 122, -121, 120, -119, 118, -117, 116, -115, 114, -113, 112};
        File project = m_tmp.newFolder("elsewhere");
        write(new File(project, "sub/c.txt"), "c");
        File location = new File(m_workspace, ".metadata/.plugins/org.eclipse.core.resources/.projects/lp/.location");
        location.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(location));
        // The first chunk has no end marker before the next begin marker, so it is the cut-short
        // chunk and its URI must be ignored.
        out.write(begin);
        out.writeUTF("URI//file:/nowhere/");
        out.write(begin);
        // The second chunk is complete: begin marker, the project's URI, end marker. writeUTF
        // prefixes each string with its two-byte length.
        out.writeUTF("URI//" + project.toURI());
        out.write(end);
        out.close();
        addToDS();

        IDirectoryService ds = openDS();
        try
        {
            // lp is found only through the .location file, since the workspace itself holds just
            // .metadata, which is not listed.
            assertEquals("[/workspace/lp/]", names(ds, "/workspace"));
            assertEquals("[/workspace/lp/sub/c.txt]", names(ds, "/workspace/lp/sub"));
        }
        finally
        {
            ds.close();
        }
    }
}
