package com.bradetec.mx.config.tools.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mx.config.ConfigServerFactory;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeDocument;
import com.bradetec.mx.config.impl.ConfigTypeImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The admin tools on a directory service opened from a ds.xml boot file: seeds made by the storage
 * hints and back reference seeders imported by the config command line, and the export and import
 * utilities.
 */
public class ConfigAdminToolsTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private static final String SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='urn:test' targetNamespace='urn:test'\n" +
        "           elementFormDefault='qualified' version='105'>\n" +
        "  <xs:element name='config-bean' abstract='true' type='xs:anyType'/>\n" +
        "  <xs:complexType name='BrokerType'><xs:all>\n" +
        "    <xs:element name='BROKER_NAME' type='xs:string'/>\n" +
        "    <xs:element name='PORT' type='xs:int' default='2506'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:element name='MF_TEST_BROKER' type='BrokerType' substitutionGroup='config-bean'/>\n" +
        "</xs:schema>\n";

    private File m_hostDir;
    private File m_dsXml;

    /**
     * Parent folders are created so that nested names such as "import/Brokers/b2.xml" can be
     * written.
     */
    private File write(String name, String content) throws Exception
    {
        File file = new File(m_tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(content);
        w.close();
        return file;
    }

    /**
     * Each call opens a new directory service on the same host directory; the caller closes it.
     */
    private IDirectoryService openDS() throws Exception
    {
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", m_hostDir.getPath());
        return new DirectoryServiceFactory(env).createDirectoryService("Domain1");
    }

    /** A domain with the MF_TEST_BROKER type and the broker /Brokers/b1, and its ds.xml. */
    @Before
    public void createDomain() throws Exception
    {
        m_hostDir = m_tmp.newFolder("dshost");
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        IAttributeSet attrs = dsBoot.getAttributes();
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("HOST_DIRECTORY", m_hostDir.getPath());
        attrs.createAttributeSet("FILE_SYSTEM_STORAGE");
        m_dsXml = write("ds.xml", ElementBuilder.exportElement(dsBoot, "Domain1"));

        File xsd = write("Broker.xsd", SCHEMA);
        IDirectoryService ds = openDS();
        for (Iterator i = ConfigTypeDocument.parse("urn:test", xsd.getPath(), new ConfigServer(), null).iterator(); i.hasNext(); )
        {
            ConfigTypeImpl type = (ConfigTypeImpl)i.next();
            ds.createDirectory("/mx");
            ds.createDirectory("/mx/configTypes");
            ds.createDirectory(type.getDSDirectory());
            ds.setElement(type.doneUpdate(), null);
        }
        ds.close();

        // PORT 2507 differs from the type default 2506, so the stored value is the bean's own.
        File bean = write("b1.xml", "<MF_TEST_BROKER xmlns='urn:test' name='/Brokers/b1' version='105' productVersion='1.0'>"
                                    + "<BROKER_NAME>b1</BROKER_NAME><PORT>2507</PORT></MF_TEST_BROKER>");
        ConfigServerUtility csu = new ConfigServerUtility();
        csu.connect("Domain1", m_dsXml.getPath(), "Administrator", "", false);
        csu.importBean(bean.getPath(), false);
        csu.disconnect();
    }

    /** Runs a main in its own JVM (the tools end with System.exit); its temporary files go to tmpDir. */
    private static String runMain(String mainClass, String[] args, String input, File tmpDir) throws Exception
    {
        // Five fixed entries come before the tool's arguments: java, the tmpdir property, -cp, the
        // class path and the main class.
        String[] command = new String[args.length + 5];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Djava.io.tmpdir=" + tmpDir.getPath() + File.separator;
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = mainClass;
        System.arraycopy(args, 0, command, 5, args.length);
        // The working directory is tmpDir, so relative paths such as "Broker.xsd" and the written
        // .seed files resolve there. Merging stderr shows error messages in the returned text. It
        // also leaves no second pipe unread.
        Process p = new ProcessBuilder(command).directory(tmpDir).redirectErrorStream(true).start();
        OutputStream stdin = p.getOutputStream();
        if (input != null)
        {
            stdin.write(input.getBytes());
        }
        // Closed even without input, so a tool reading stdin sees end of input instead of waiting.
        stdin.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buffer = new byte[4096];
        // Output is drained before waitFor; a child blocked on a full pipe would otherwise never
        // exit.
        for (int n; (n = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, n);
        }
        p.waitFor();
        return out.toString();
    }

    private String[] listBrokers() throws Exception
    {
        ConfigServerUtility csu = new ConfigServerUtility();
        csu.connect("Domain1", m_dsXml.getPath(), "Administrator", "", false);
        try
        {
            String[] names = csu.listConfigElements("/Brokers");
            // Sorted so that array comparisons do not depend on the listing order.
            Arrays.sort(names);
            return names;
        }
        finally
        {
            csu.disconnect();
        }
    }

    @Test
    public void seedsMadeBySeedersGoInThroughTheCommandLine() throws Exception
    {
        // One hint per line: the type, a flag, and the directory read back as HINT_DIRECTORY
        // ("/brokers").
        File hints = write("hints.lst", "MF_TEST_BROKER false /brokers\n");
        File backRefs = write("backrefs.lst", "MF_TEST_BROKER\n");
        // Without a ds.xml argument, a seeder writes a seed file named after its list file into
        // the working directory: hints.lst gives hints.seed.
        String out = runMain(StorageHintsSeeder.class.getName(), new String[] { hints.getPath() }, null, m_tmp.getRoot());
        assertTrue(out, out.indexOf("Successfully generated Config Types to " + m_tmp.getRoot() + "/hints.seed") != -1);
        out = runMain(BackReferenceSeeder.class.getName(), new String[] { backRefs.getPath() }, null, m_tmp.getRoot());
        assertTrue(out, out.indexOf("Successfully generated Config Types to " + m_tmp.getRoot() + "/backrefs.seed") != -1);

        // The connect line is url,user,password,domain, with "" as the empty password. Both seeds
        // load before b1 is listed and then deleted.
        out = runMain(ConfigCommandLine.class.getName(), new String[0],
                      "connect " + m_dsXml.getPath() + ",Administrator,\"\",Domain1\n" +
                      "seed-ds " + m_tmp.getRoot() + "/hints.seed\nseed-ds " + m_tmp.getRoot() + "/backrefs.seed\n" +
                      "list /Brokers\ndelete-bean /Brokers/b1\nexit\n", m_tmp.getRoot());
        assertTrue(out, out.indexOf("Connected to Configuration Server for domain Domain1") != -1);
        // list prints each element indented by four spaces.
        assertTrue(out, out.indexOf("    /Brokers/b1") != -1);
        // Only b1 existed, so deleting it leaves /Brokers empty.
        assertEquals(0, listBrokers().length);

        IDirectoryService ds = openDS();
        try
        {
            // Storage hints are kept in /_MFSchema/storage_hints as a HINTS set with one entry per
            // type name.
            IAttributeSet hint = (IAttributeSet)((IAttributeSet)ds.getElement("/_MFSchema/storage_hints", false)
                .getAttributes().getAttribute("HINTS")).getAttribute("MF_TEST_BROKER");
            assertEquals("/brokers", hint.getAttribute("HINT_DIRECTORY"));
            assertArrayEquals(new String[] { "MF_TEST_BROKER" }, ds.getBackReferenceTypes());
        }
        finally
        {
            ds.close();
        }
    }

    @Test
    public void exportedBeansImportUnderNewNames() throws Exception
    {
        File exportDir = m_tmp.newFolder("export");
        // The constructor runs the export. Element paths become files below the output folder:
        // /Brokers/b1 becomes Brokers/b1.xml.
        new DirectoryExportUtility(new String[] { "-url", m_dsXml.getPath(), "-password", "", "-source", "/", "-output", exportDir.getPath() });
        File exported = new File(exportDir, "Brokers/b1.xml");
        assertTrue(exported.exists());

        byte[] bytes = new byte[(int)exported.length()];
        FileInputStream in = new FileInputStream(exported);
        in.read(bytes);
        in.close();
        // The name inside the file is changed to /Brokers/b2. The file path under import mirrors
        // it.
        write("import/Brokers/b2.xml", new String(bytes, "UTF-8").replace("/Brokers/b1", "/Brokers/b2"));
        new DirectoryImportUtility(new String[] { "-url", m_dsXml.getPath(), "-password", "", "-input", new File(m_tmp.getRoot(), "import").getPath() });

        // The import adds b2 next to b1 rather than replacing it.
        assertArrayEquals(new String[] { "/Brokers/b1", "/Brokers/b2" }, listBrokers());
    }

    /**
     * The three seeders given the ds.xml write into that domain, and the domain takes logical names
     * afterwards.
     */
    @Test
    public void seedersWriteIntoTheDomainOfABootFile() throws Exception
    {
        // Pairs of main class and list file, stepped through two at a time. "Broker.xsd" is
        // relative and resolves in the child's working directory.
        String[] runs = { ConfigTypesSeeder.class.getName(), write("types.lst", "Broker.xsd urn:test\n").getPath(),
                          StorageHintsSeeder.class.getName(), write("hints.lst", "MF_TEST_BROKER false /brokers\n").getPath(),
                          BackReferenceSeeder.class.getName(), write("backrefs.lst", "MF_TEST_BROKER\n").getPath() };
        for (int i = 0; i < runs.length; i += 2)
        {
            // Given the ds.xml as a second argument, a seeder writes straight into that domain
            // instead of producing a seed file.
            String out = runMain(runs[i], new String[] { runs[i + 1], m_dsXml.getPath() }, null, m_tmp.getRoot());
            assertTrue(out, out.indexOf("Successfully seeded directory store") != -1);
        }

        IDirectoryService ds = openDS();
        try
        {
            // A seeded type is stored under /mx/configTypes/<version>/<name>.
            assertEquals("MAConfigBeanTypeType", ds.getElement("/mx/configTypes/105/MF_TEST_BROKER", false).getIdentity().getType());
            assertArrayEquals(new String[] { "MF_TEST_BROKER" }, ds.getBackReferenceTypes());
        }
        finally
        {
            ds.close();
        }
        // PORT is left out; the type default covers it, so the import is accepted.
        File bean = write("b2.xml", "<MF_TEST_BROKER xmlns='urn:test' name='/Brokers/b2' version='105' productVersion='1.0'>"
                                    + "<BROKER_NAME>b2</BROKER_NAME></MF_TEST_BROKER>");
        ConfigServerUtility csu = new ConfigServerUtility();
        csu.connect("Domain1", m_dsXml.getPath(), "Administrator", "", false);
        csu.importBean(bean.getPath(), false);
        csu.disconnect();
        assertTrue(Arrays.asList(listBrokers()).contains("/Brokers/b2"));
    }

    /** A seeder given the ds.xml keeps what another seeder stored in /_MFSchema of that domain. */
    @Test
    public void seederKeepsTheSchemaElementsOfABootFileDomain() throws Exception
    {
        // Back references are seeded first. The storage hints that follow are also stored in
        // /_MFSchema, and must not drop them.
        runMain(BackReferenceSeeder.class.getName(), new String[] { write("backrefs.lst", "MF_TEST_BROKER\n").getPath(), m_dsXml.getPath() }, null, m_tmp.getRoot());
        String out = runMain(StorageHintsSeeder.class.getName(), new String[] { write("hints.lst", "MF_TEST_BROKER false /brokers\n").getPath(), m_dsXml.getPath() }, null, m_tmp.getRoot());
        assertTrue(out, out.indexOf("Successfully seeded directory store") != -1);
        IDirectoryService ds = openDS();
        try
        {
            assertArrayEquals(new String[] { "MF_TEST_BROKER" }, ds.getBackReferenceTypes());
        }
        finally
        {
            ds.close();
        }
    }

    /** import-type with override replaces the stored type: ConfigServer deletes and stores it in one change. */
    @Test
    public void importTypeReplacesTheStoredType() throws Exception
    {
        IDirectoryService ds = openDS();
        // The creation timestamp shows replacement: a stored element that was only updated would
        // keep it.
        long created = ds.getElement("/mx/configTypes/105/MF_TEST_BROKER", false).getIdentity().getCreationTimestamp();
        ds.close();

        ConfigServerUtility csu = new ConfigServerUtility();
        csu.connect("Domain1", m_dsXml.getPath(), "Administrator", "", false);
        // true asks for the stored type to be overridden; one entry comes back per imported type.
        assertEquals(1, csu.importType(new File(m_tmp.getRoot(), "Broker.xsd").getPath(), "urn:test", true).length);
        csu.disconnect();

        ds = openDS();
        try
        {
            assertTrue(ds.getElement("/mx/configTypes/105/MF_TEST_BROKER", false).getIdentity().getCreationTimestamp() > created);
        }
        finally
        {
            ds.close();
        }
    }

    /** A transaction that changes plain config elements stores every change on commit. */
    @Test
    public void transactionCommitsChangesOfPlainElements() throws Exception
    {
        IDirectoryService ds = openDS();
        try
        {
            // The transacted server keeps changes until commit.
            ConfigServer txn = (ConfigServer)ConfigServerFactory.connectTransactedConfigServer((IDirectoryFileSystemService)ds);
            txn.createPath("/plain", false);
            for (int i = 1; i <= 2; i++)
            {
                IConfigElement element = txn.createConfigElement("/plain/e" + i);
                element.setAttribute("VALUE", "one");
                txn.storeConfigElement(element);
            }
            txn.commit();
            // These loaded elements are changed without a further store call; the second commit
            // must still write them.
            txn.loadConfigElement("/plain/e1").setAttribute("VALUE", "two");
            txn.loadConfigElement("/plain/e2").setAttribute("VALUE", "two");
            txn.commit();

            // A separate non-transacted server reads what the commits stored.
            ConfigServer reader = (ConfigServer)ConfigServerFactory.connectConfigServer((IDirectoryFileSystemService)ds, false);
            assertEquals("two", reader.loadConfigElement("/plain/e1").getAttribute("VALUE"));
            assertEquals("two", reader.loadConfigElement("/plain/e2").getAttribute("VALUE"));
        }
        finally
        {
            ds.close();
        }
    }

    /** Renaming an element leaves a loaded sibling whose name merely begins with the same characters. */
    @Test
    public void renameLeavesLoadedSiblingsAlone() throws Exception
    {
        IDirectoryService ds = openDS();
        try
        {
            ConfigServer txn = (ConfigServer)ConfigServerFactory.connectTransactedConfigServer((IDirectoryFileSystemService)ds);
            txn.createPath("/plain", false);
            // "/plain/ab" begins with "/plain/a". Matching the old name as a bare string prefix
            // would turn it into "/plain/cb", which is checked for below.
            txn.storeConfigElement(txn.createConfigElement("/plain/a"));
            txn.storeConfigElement(txn.createConfigElement("/plain/ab"));
            txn.commit();

            ConfigServer server = (ConfigServer)ConfigServerFactory.connectConfigServer((IDirectoryFileSystemService)ds, true);
            IConfigElement sibling = server.loadConfigElement("/plain/ab");
            server.rename("/plain/a", "/plain/c");
            assertEquals("/plain/ab", sibling.getName());
            assertNull(server.loadConfigElement("/plain/cb"));
        }
        finally
        {
            ds.close();
        }
    }

    /** A bean exported to a file keeps the non-Latin characters of its values. */
    @Test
    public void exportedBeanFileKeepsNonLatinText() throws Exception
    {
        File bean = new File(m_tmp.getRoot(), "b3.xml");
        java.nio.file.Files.write(bean.toPath(), ("<MF_TEST_BROKER xmlns='urn:test' name='/Brokers/b3' version='105' productVersion='1.0'>"
                                  + "<BROKER_NAME>b\u4e2d</BROKER_NAME></MF_TEST_BROKER>").getBytes("UTF-8"));
        ConfigServerUtility csu = new ConfigServerUtility();
        csu.connect("Domain1", m_dsXml.getPath(), "Administrator", "", false);
        csu.importBean(bean.getPath(), false);
        // exportBean is given the path without an extension; the file appears with ".xml" added.
        File file = new File(m_tmp.getRoot(), "out/b3");
        csu.exportBean("/Brokers/b3", file.getPath());
        csu.disconnect();
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(file.getPath() + ".xml").toPath());
        assertTrue(new String(bytes, "UTF-8").contains("b\u4e2d"));
    }
}
