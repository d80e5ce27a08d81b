package com.bradetec.mx.config.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeDocument;
import com.bradetec.mx.config.impl.ConfigTypeImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bean and bean properties generators, reading a config type from a directory service opened
 * from its ds.xml boot file.
 */
public class GenerateToolsTest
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
        "    <xs:element name='ALERTS' type='AlertsType' minOccurs='0'/>\n" +
        "    <xs:element name='LISTENERS' type='ListenersType' minOccurs='0'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:complexType name='ListenersType'><xs:choice><xs:element name='entry' type='ListenerType' minOccurs='0' maxOccurs='unbounded'/></xs:choice></xs:complexType>\n" +
        "  <xs:complexType name='ListenerType'><xs:all><xs:element name='ALERTS' type='AlertsType' minOccurs='0'/></xs:all></xs:complexType>\n" +
        "  <xs:complexType name='AlertsType'><xs:choice><xs:element name='entry' type='xs:string' minOccurs='0' maxOccurs='unbounded'/></xs:choice></xs:complexType>\n" +
        "  <xs:element name='MF_TEST_BROKER' type='BrokerType' substitutionGroup='config-bean'/>\n" +
        "</xs:schema>\n";

    private File m_dsXml;

    private File write(File file, String content) throws Exception
    {
        FileWriter w = new FileWriter(file);
        w.write(content);
        w.close();
        return file;
    }

    private static String read(File file) throws Exception
    {
        byte[] bytes = new byte[(int)file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(bytes);
        in.close();
        return new String(bytes, "UTF-8");
    }

    /** A domain holding the MF_TEST_BROKER type, and its ds.xml. */
    @Before
    public void createDomain() throws Exception
    {
        File hostDir = m_tmp.newFolder("dshost");
        IDirElement dsBoot = ElementFactory.createElement("/directoryService/ds", "MF_DIRECTORY_SERVICE", "105");
        IAttributeSet attrs = dsBoot.getAttributes();
        attrs.setStringAttribute("DOMAIN_NAME", "Domain1");
        attrs.setStringAttribute("HOST_DIRECTORY", hostDir.getPath());
        attrs.createAttributeSet("FILE_SYSTEM_STORAGE");
        m_dsXml = write(new File(m_tmp.getRoot(), "ds.xml"), ElementBuilder.exportElement(dsBoot, "Domain1"));

        File xsd = write(new File(m_tmp.getRoot(), "Broker.xsd"), SCHEMA);
        Hashtable env = new Hashtable();
        env.put("HOST_DIRECTORY_ATTRIBUTE", hostDir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Domain1");
        for (Iterator i = ConfigTypeDocument.parse("urn:test", xsd.getPath(), new ConfigServer(), null).iterator(); i.hasNext(); )
        {
            ConfigTypeImpl type = (ConfigTypeImpl)i.next();
            ds.createDirectory("/mx");
            ds.createDirectory("/mx/configTypes");
            ds.createDirectory(type.getDSDirectory());
            ds.setElement(type.doneUpdate(), null);
        }
        ds.close();
    }

    @Test
    public void generatesBeanSourcesFromTheConfigType() throws Exception
    {
        File out = m_tmp.newFolder("out");
        new File(out, "gen/impl").mkdirs();
        new File(out, "impl").mkdirs();
        new File(out, "constants").mkdirs();
        GenerateBean generator = new GenerateBean(new String[] {
            "-url", m_dsXml.getPath(), "-password", "", "-domain", "Domain1", "-type", "MF_TEST_BROKER",
            "-cVersion", "105", "-pVersion", "1.0", "-name", "TestBroker", "-package", "com.example.config",
            "-impl", "true", "-output", out.getPath() });
        generator.generate();
        generator.disconnect();

        String bean = read(new File(out, "gen/impl/AbstractTestBrokerBean.java"));
        assertTrue(bean, bean.indexOf("public int getPort() throws MgmtException") != -1);
        assertTrue(bean, bean.indexOf("public void setBrokerName(String value) throws MgmtException") != -1);
        String constants = read(new File(out, "constants/ITestBrokerConstants.java"));
        assertTrue(constants, constants.indexOf("public static final String DS_C_VERSION = \"105\";") != -1);
        // AlertsType, used by the bean and by ListenerType, is nested once
        String iBean = read(new File(out, "ITestBrokerBean.java"));
        assertTrue(iBean, iBean.indexOf("interface IAlertsType ") != -1);
        assertTrue(iBean, iBean.indexOf("interface IAlertsType ") == iBean.lastIndexOf("interface IAlertsType "));
        assertTrue(new File(out, "impl/TestBrokerBean.java").exists());
    }

    @Test
    public void generatesAPropertyKeyPerAttribute() throws Exception
    {
        File out = m_tmp.newFolder("props");
        GenerateBeanProperties generator = new GenerateBeanProperties(new String[] {
            "-url", m_dsXml.getPath(), "-password", "", "-type", "MF_TEST_BROKER", "-cVersion", "105",
            "-tooltip", "true", "-output", out.getPath() });
        generator.disconnect();

        String props = read(new File(out, "MF_TEST_BROKER.properties"));
        assertTrue(props, props.indexOf("PORT = ") != -1);
        assertTrue(props, props.indexOf("BROKER_NAME.tooltip = ") != -1);
    }

    /** Merging with no file yet generates one; merging again keeps its keys, empty values and all. */
    @Test
    public void mergingKeepsKeysWithEmptyValues() throws Exception
    {
        File out = m_tmp.newFolder("merged");
        String[] args = { "-url", m_dsXml.getPath(), "-password", "", "-type", "MF_TEST_BROKER", "-cVersion", "105",
                          "-merge", "true", "-output", out.getPath() };
        new GenerateBeanProperties(args).disconnect();
        new GenerateBeanProperties(args).disconnect();

        String props = read(new File(out, "MF_TEST_BROKER.properties"));
        assertTrue(props, props.indexOf("PORT = ") != -1);
    }

    /** A type that fails to load, here at a version the domain lacks, leaves the file to merge as it was. */
    @Test
    public void failedTypeLeavesTheFileToMerge() throws Exception
    {
        File out = m_tmp.newFolder("kept");
        File file = write(new File(out, "MF_TEST_BROKER.properties"), "PORT = The listening port\n");
        try
        {
            new GenerateBeanProperties(new String[] { "-url", m_dsXml.getPath(), "-password", "", "-type", "MF_TEST_BROKER",
                                                      "-merge", "true", "-output", out.getPath() });
            fail("a type missing at the default version was generated");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Failed to load config type MF_TEST_BROKER 100") != -1);
        }
        assertEquals("PORT = The listening port\n", read(file));
    }
}
