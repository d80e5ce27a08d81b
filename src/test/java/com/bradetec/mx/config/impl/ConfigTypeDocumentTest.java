package com.bradetec.mx.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.util.ConfigHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A config type read from its schema the way the type import does it (one type per config-bean
 * element, an attribute description per element of its all group, defaults and occurrences as
 * properties, nested lists described by their item), and a config bean of that type: defaults,
 * required attributes and value types come from the type.
 */
public class ConfigTypeDocumentTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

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

    private Collection parse(ConfigServer server) throws Exception
    {
        File xsd = new File(m_tmp.getRoot(), "Broker.xsd");
        FileWriter w = new FileWriter(xsd);
        w.write(SCHEMA);
        w.close();
        return ConfigTypeDocument.parse("urn:test", xsd.getPath(), server, null);
    }

    @Test
    public void readsConfigTypeFromSchema() throws Exception
    {
        ConfigServer server = new ConfigServer();
        Collection types = parse(server);
        assertEquals(1, types.size());
        IConfigType type = (IConfigType)types.iterator().next();
        assertEquals("MF_TEST_BROKER", type.getName());
        assertEquals("105", type.getVersion());
        assertEquals(IAttributeMap.class, type.getType());
        assertEquals(new HashSet(Arrays.asList(new String[] { "BROKER_NAME", "PORT", "SECURE", "HOSTS" })),
                     type.getAttributeDescriptionNames());

        IAttributeDescription port = type.getAttributeDescription("PORT");
        assertEquals(Integer.class, port.getType());
        assertEquals(new Integer(2506), port.getProperty("mx.config.default"));
        assertEquals(new Long(1), port.getProperty("mx.config.minOccurs"));
        assertEquals(new Long(0), type.getAttributeDescription("SECURE").getProperty("mx.config.minOccurs"));
        assertEquals(Boolean.class, type.getAttributeDescription("SECURE").getType());
        assertNull(type.getAttributeDescription("SECURE").getProperty("mx.config.default"));

        IAttributeDescription hosts = type.getAttributeDescription("HOSTS");
        assertEquals(IAttributeList.class, hosts.getType());
        IAttributeDescription host = hosts.getAttributeDescription("HOST");
        assertEquals(String.class, host.getType());
        assertEquals(IAttributeDescription.LENGTH_UNBOUNDED, host.getProperty("mx.config.maxOccurs"));

        // values are checked against the description
        assertEquals(new Integer(2600), port.validate("2600"));
        try
        {
            port.validate("not a number");
            fail("a non-numeric port was accepted");
        }
        catch (ConfigServiceException e)
        {
            // expected
        }

        // the same schema imported again gives no second type
        assertTrue(parse(server).isEmpty());
    }

    @Test
    public void configBeanFollowsItsType() throws Exception
    {
        ConfigServer server = new ConfigServer();
        parse(server);
        IConfigBean bean = server.createConfigBean("/Brokers/b1", "MF_TEST_BROKER", "105", false);

        // a required attribute left unset takes the type's default
        assertEquals(new Integer(2506), bean.getAttribute("PORT"));
        assertTrue(bean.getAttributeMetaData("PORT").isFromConfigType());
        try
        {
            bean.validateComplete();
            fail("a bean without its required BROKER_NAME passed");
        }
        catch (ConfigAttributeException e)
        {
            // expected
        }

        bean.setAttribute("BROKER_NAME", "b1");
        bean.setAttribute("PORT", new Integer(2600));
        assertTrue(bean.getAttributeMetaData("PORT").isFromConfigBean());
        try
        {
            bean.setAttribute("PORT", "abc");
            fail("a string was stored in an int attribute");
        }
        catch (ConfigAttributeException e)
        {
            // expected
        }
        try
        {
            bean.setAttribute("NOT_DEFINED", "x");
            fail("an attribute the type does not define was stored");
        }
        catch (ConfigAttributeException e)
        {
            // expected
        }

        IAttributeList hosts = bean.createAttributeList("HOSTS");
        hosts.add("h1");
        hosts.add("h2");
        bean.setAttribute("HOSTS", hosts);
        assertEquals("h2", bean.getAttribute(ConfigFactory.createConfigPath("HOSTS.1")));
        bean.validateComplete();
        assertTrue(bean.toXML().indexOf("<HOST>h2</HOST>") >= 0);

        bean.removeAttribute("PORT");
        assertEquals(new Integer(2506), bean.getAttribute("PORT"));
    }

    /** Cloning a list leaves the items of the source list with their parent. */
    @Test
    public void cloneKeepsSourceItemsParented() throws Exception
    {
        AttributeListImpl list = new AttributeListImpl(new ConfigServer());
        list.add(new AttributeListImpl(list.m_configServer));
        list.clone();
        assertTrue(((AttributeListImpl)list.get(0)).getParent() == list);
    }

    /** Cloning a description map leaves the descriptions of the source map with their owner. */
    @Test
    public void cloneKeepsSourceDescriptionsOwned() throws Exception
    {
        ConfigTypeImpl type = new ConfigTypeImpl("", "1", new ConfigServer());
        type.getAttributeDescriptions().setOwner(type);
        type.setAttributeDescription("A", new AttributeDescriptionImpl(type.m_configServer));
        type.getAttributeDescriptions().clone();
        assertTrue(((AttributeDescriptionImpl)type.getAttributeDescription("A")).m_owner == type);
    }

    /** Descriptions set as a batch are owned by the map's type, like those set one by one. */
    @Test
    public void batchSetDescriptionsAreOwned() throws Exception
    {
        ConfigTypeImpl type = new ConfigTypeImpl("", "1", new ConfigServer());
        type.getAttributeDescriptions().setOwner(type);
        AttributeDescriptionMapImpl batch = new AttributeDescriptionMapImpl(type.m_configServer);
        batch.put("A", new AttributeDescriptionImpl(type.m_configServer));
        type.getAttributeDescriptions().setAttributeDescriptions(batch);
        assertTrue(((AttributeDescriptionImpl)type.getAttributeDescription("A")).m_owner == type);
    }

    /** Getting or removing descriptions by name passes over a name the map does not hold. */
    @Test
    public void batchGetAndRemoveSkipAbsentNames() throws Exception
    {
        ConfigTypeImpl type = new ConfigTypeImpl("", "1", new ConfigServer());
        type.setAttributeDescription("A", new AttributeDescriptionImpl(type.m_configServer));
        HashSet names = new HashSet(Arrays.asList(new String[] { "A", "B" }));
        assertEquals(1, type.getAttributeDescriptions().getAttributeDescriptions(names).size());
        assertEquals(1, type.getAttributeDescriptions().removeAttributeDescriptions(names).size());
        assertTrue(type.getAttributeDescriptions().isEmpty());
    }

    /** A list is not equal to a longer list that starts with the same items. */
    @Test
    public void listIsNotEqualToALongerList() throws Exception
    {
        AttributeListImpl shorter = new AttributeListImpl(new ConfigServer());
        shorter.add("h1");
        AttributeListImpl longer = new AttributeListImpl(shorter.m_configServer);
        longer.add("h1");
        longer.add("h2");
        assertFalse(ConfigHelper.isEqual(shorter, longer));
        assertFalse(ConfigHelper.isEqual(longer, shorter));
    }

    /** A value matching every pattern of a type derived in two steps is valid. */
    @Test
    public void valueMatchingThePatternsIsValid() throws Exception
    {
        File xsd = new File(m_tmp.getRoot(), "Code.xsd");
        FileWriter w = new FileWriter(xsd);
        w.write(SCHEMA.replace("<xs:element name='PORT'", "<xs:element name='CODE' type='Code'/><xs:element name='PORT'")
            .replace("<xs:complexType name='HostList'", "<xs:simpleType name='Word'><xs:restriction base='xs:string'><xs:pattern value='[a-z]+'/>"
                + "</xs:restriction></xs:simpleType><xs:simpleType name='Code'><xs:restriction base='Word'><xs:pattern value='a+'/>"
                + "</xs:restriction></xs:simpleType><xs:complexType name='HostList'"));
        w.close();
        IConfigType type = (IConfigType)ConfigTypeDocument.parse("urn:test", xsd.getPath(), new ConfigServer(), null).iterator().next();
        assertEquals("aa", type.getAttributeDescription("CODE").validate("aa"));
    }

    /** A date is written with three millisecond digits, as xs:dateTime reads the fraction back. */
    @Test
    public void dateIsWrittenWithItsMilliseconds() throws Exception
    {
        assertEquals("1970-01-01T00:00:00.006Z", Util.toString(new Date(6)));
    }
}
