package com.bradetec.ma.mgmtapi.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.TxnConfigServerUtility;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeDocument;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A management bean over a config bean of a type read from its schema: typed getters and setters,
 * defaults, the errors for unset or mistyped attributes, and a list sub bean.
 */
public class MgmtBeanBaseTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * DS_C_VERSION "105" matches the schema's version='105' and the version passed to createBean.
     */
    public static class BrokerBean extends MgmtBeanBase
    {
        public static final String DS_C_VERSION = "105";

        public BrokerBean(MgmtBeanFactory factory)
        {
            super(factory);
        }
    }

    /**
     * PORT has a default of 2506, SECURE is optional with no default, and HOSTS is a list of HOST
     * elements.
     */
    private static final String SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='urn:test' targetNamespace='urn:test'\n" +
        "           elementFormDefault='qualified' version='105'>\n" +
        "  <xs:element name='config-bean' abstract='true' type='xs:anyType'/>\n" +
        "  <xs:complexType name='HostList'><xs:sequence>\n" +
        "    <xs:element name='HOST' type='xs:string' maxOccurs='unbounded'/>\n" +
        "  </xs:sequence></xs:complexType>\n" +
        "  <xs:complexType name='BrokerType'><xs:all>\n" +
        "    <xs:element name='BROKER_NAME' type='xs:string'/>\n" +
        "    <xs:element name='PORT' type='xs:int' default='2506'/>\n" +
        "    <xs:element name='SECURE' type='xs:boolean' minOccurs='0'/>\n" +
        "    <xs:element name='HOSTS' type='HostList' minOccurs='0'/>\n" +
        "  </xs:all></xs:complexType>\n" +
        "  <xs:element name='MF_TEST_BROKER' type='BrokerType' substitutionGroup='config-bean'/>\n" +
        "</xs:schema>\n";

    @Test
    public void beanReadsAndWritesItsConfigBean() throws Exception
    {
        File xsd = m_tmp.newFile("Broker.xsd");
        FileWriter w = new FileWriter(xsd);
        w.write(SCHEMA);
        w.close();
        final ConfigServer server = new ConfigServer();
        ConfigTypeDocument.parse("urn:test", xsd.getPath(), server, null);
        MgmtBeanFactory factory = new MgmtBeanFactory();
        // The instance initializer points the utility at the server the schema was parsed into, so
        // the factory knows MF_TEST_BROKER.
        factory.connect(new TxnConfigServerUtility() { { m_configServer = server; } });

        BrokerBean bean = new BrokerBean(factory);
        bean.createBean("/Brokers/b1", "MF_TEST_BROKER", "105", "1.0", false);
        // PORT was never set, so 2506 comes from the schema default, as the metadata check
        // confirms.
        assertEquals(2506, bean.getIntegerAttribute("PORT"));
        assertTrue(bean.getAttributeMetaData("PORT").isFromConfigType());
        bean.setStringAttribute("BROKER_NAME", "b1");
        assertEquals("b1", bean.getStringAttribute("BROKER_NAME"));
        try
        {
            // Unset and without a default, SECURE cannot be read and throws rather than returning
            // null.
            bean.getBooleanAttribute("SECURE");
            fail("an unset optional attribute was read");
        }
        catch (AttributeNotFoundException e)
        {
            // expected
        }
        try
        {
            // A getter of the wrong type also throws AttributeNotFoundException, not a type error.
            bean.getStringAttribute("PORT");
            fail("an int attribute was read as a string");
        }
        catch (AttributeNotFoundException e)
        {
            // expected
        }
        try
        {
            bean.setIntegerAttribute("BROKER_NAME", 3);
            fail("an int was stored in a string attribute");
        }
        catch (MgmtException e)
        {
            // The cause of the failed store is carried as the linked exception.
            assertTrue(e.getLinkedException() != null);
        }

        // The first list is built and stored on the bean; the second reads the stored list back.
        MgmtListBase hosts = new MgmtListBase(bean, "HOSTS", true);
        hosts.add("h1");
        hosts.add("h2");
        bean.setAttribute("HOSTS", (IMgmtBase)hosts);
        MgmtListBase stored = new MgmtListBase(bean, "HOSTS", false);
        assertEquals(2, stored.getCount());
        stored.delete(0);
        // After deleting index 0, "h2" sits at HOSTS.0 in the config bean, so the delete reaches
        // the config bean and the list closes up.
        assertEquals("h2", bean.getConfigBean().getAttribute(ConfigFactory.createConfigPath("HOSTS.0")));
    }
}
