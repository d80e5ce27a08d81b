package com.bradetec.mf.common.dirconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.xml.ElementBuilder;

import org.junit.Test;

/**
 * An element exported as XML (ElementBuilder) and imported back by ElementFactory keeps its
 * identity and its attributes; a document that breaks the configuration schema is refused.
 */
public class ElementFactoryXMLTest
{
    @Test
    public void exportsAndImportsAnElement() throws Exception
    {
        IDirElement element = ElementFactory.createElement("/containers/c1", "MF_CONTAINER", "105");
        IAttributeSet attrs = element.getAttributes();
        attrs.setIntegerAttribute("PORT", new Integer(2506));
        // These characters must be escaped in XML, and the import has to return them unchanged.
        attrs.setStringAttribute("NAME", "a <b> & \"c\"");
        attrs.setBooleanAttribute("ENABLED", Boolean.TRUE);
        attrs.setReferenceAttribute("CONFIG_REF", new Reference("/domain/domain"));
        // Negative and larger byte values check that the byte encoding round-trips exactly.
        attrs.setBytesAttribute("KEY", new byte[] {1, -1, 16});
        IAttributeSet connection = attrs.createAttributeSet("CONNECTION");
        connection.setStringAttribute("URL", "tcp://localhost:2506");
        IAttributeList hosts = attrs.createAttributeList("HOSTS");
        hosts.addStringItem("h1");
        // Items of different types in one list; each must keep its type (String, Long) on import.
        hosts.addLongItem(new Long(7));

        String xml = ElementBuilder.exportElement(element, "Domain1");
        IDirElement imported = ElementFactory.importFromXML(xml, null);

        assertEquals("/containers/c1", imported.getIdentity().getName());
        assertEquals("MF_CONTAINER", imported.getIdentity().getType());
        // The release version comes back as the same string it was created with.
        assertEquals("105", imported.getIdentity().getReleaseVersion());
        IAttributeSet in = imported.getAttributes();
        assertEquals(new Integer(2506), in.getAttribute("PORT"));
        assertEquals("a <b> & \"c\"", in.getAttribute("NAME"));
        assertEquals(Boolean.TRUE, in.getAttribute("ENABLED"));
        assertEquals("/domain/domain", ((Reference)in.getAttribute("CONFIG_REF")).getElementName());
        assertArrayEquals(new byte[] {1, -1, 16}, (byte[])in.getAttribute("KEY"));
        assertEquals("tcp://localhost:2506", ((IAttributeSet)in.getAttribute("CONNECTION")).getAttribute("URL"));
        IAttributeList inHosts = (IAttributeList)in.getAttribute("HOSTS");
        assertEquals(2, inHosts.getCount());
        assertEquals("h1", inHosts.getItem(0));
        assertEquals(new Long(7), inHosts.getItem(1));
    }

    @Test
    public void refusesADocumentTheSchemaRejects() throws Exception
    {
        IDirElement element = ElementFactory.createElement("/e", "T", "100");
        element.getAttributes().setIntegerAttribute("A", new Integer(1));
        String xml = ElementBuilder.exportElement(element, "Domain1");
        try
        {
            // The export writes the attribute type as type="integer". Replacing it with a type the
            // schema does not define must make the import throw InvalidXMLException naming that
            // type.
            ElementFactory.importFromXML(xml.replace("type=\"integer\"", "type=\"float\""), null);
            fail("an attribute of an unknown type was imported");
        }
        catch (InvalidXMLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("float") != -1);
        }
    }
}
