package com.bradetec.mf.common.xml;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ITypeCollection;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Writes one element as a ConfigElement of the XML document that XMLDocumentHandler reads back:
 * its ElementID, then its attribute set with the attribute set types, attributes, attribute sets
 * and lists it holds.
 */
public class ElementBuilder {

    private IElement               m_element = null;
    private XMLStringWriter        m_xmlWriter = null;
    private IDirectoryAdminService m_dirService = null;

    /**
     * @param element the element to write
     * @param xmlWriter the document the element is added to
     */
    public ElementBuilder (IElement element, XMLStringWriter xmlWriter) {
        m_element = element;
        m_xmlWriter = xmlWriter;
    }

    /**
     * Exports an element alone as a document of the given domain, as ElementFactory.importFromXML
     * reads it.
     */
    public static String exportElement (IElement element, String domainName) throws DirectoryServiceException {
        XMLStringWriter writer = new XMLStringWriter();
        writer.setProcInstruction("1.0", "UTF-8");

        HashMap attrPair = new HashMap();
        attrPair.put ("xmlns", "http://www.bradetec.com/mf");
        attrPair.put ("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // The schema location pairs the namespace with the schema file, separated by a space.
        attrPair.put ("xsi:schemaLocation", "http://www.bradetec.com/mf " + Validator.SCHEMA_FILE);
        attrPair.put ("name", domainName);
        writer.startElement ("Domain", attrPair, false);

        ElementBuilder builder = new ElementBuilder (element, writer);
        // Writes the whole ConfigElement, so it must run after Domain is started and before Domain
        // is ended.
        builder.init();

        writer.endElement ("Domain");
        return writer.getXMLString().toString();
    }

    /**
     * The service the element was read from (kept for the directory export).
     */
    public void setDirectoryService (IDirectoryAdminService dirService) {
        m_dirService = dirService;
    }

    /**
     * Writes the element.
     */
    public void init () throws DirectoryServiceException {
        // Every setTabCounter in this class is paired with a resetTabCounter once its element is
        // closed.
        m_xmlWriter.setTabCounter();
        m_xmlWriter.startElement ("ConfigElement", null, false);

        IElementIdentity id = m_element.getIdentity();
        HashMap attrPair = new HashMap();
        attrPair.put ("name", id.getName());
        attrPair.put ("type", id.getType());
        // releaseVersion is written only when the identity has one.
        if (id.getReleaseVersion() != null) {
            attrPair.put ("releaseVersion", id.getReleaseVersion());
        }
        m_xmlWriter.setTabCounter();
        // An element started with true is closed by endElement(null), as for every attribute-only
        // element here.
        m_xmlWriter.startElement ("ElementID", attrPair, true);
        m_xmlWriter.endElement (null);
        m_xmlWriter.resetTabCounter();

        // The element's own set is unnamed; starting with no declared types makes each type appear
        // at its outermost use.
        writeAttributeSet (null, m_element.getAttributes(), new HashSet());

        m_xmlWriter.endElement ("ConfigElement");
        m_xmlWriter.resetTabCounter();
    }

    // writes a set, named when it is an attribute of a set, unnamed when it is the element's own
    // set or a list item
    private void writeAttributeSet (String name, IAttributeSet set, Set declaredTypes) {
        m_xmlWriter.setTabCounter();
        HashMap attrPair = null;
        String typeName = set.getTypeName();
        // A null or empty type name writes no type attribute.
        if (typeName != null && typeName.length() > 0) {
            attrPair = new HashMap();
            attrPair.put ("type", typeName);
        }
        m_xmlWriter.startElement ("AttributeSet", attrPair, false);
        if (name != null) {
            writeAttributeName (name);
        }
        // Types are declared before the content of the set, and nested sets get the enlarged set
        // so they do not declare the same types again.
        Set types = writeAttributeSetTypes (set, declaredTypes);

        HashMap attributes = set.getAttributes();
        // HashMap keys come in no particular order, so attribute order in the output is not
        // insertion order.
        for (Iterator iter = attributes.keySet().iterator(); iter.hasNext(); ) {
            String attrName = (String)iter.next();
            Object value = attributes.get (attrName);
            if (value instanceof IAttributeSet) {
                writeAttributeSet (attrName, (IAttributeSet)value, types);
            }
            else if (value instanceof IAttributeList) {
                writeAttributeList (attrName, (IAttributeList)value, types);
            }
            else {
                writeValue ("Attribute", attrName, value);
            }
        }
        m_xmlWriter.endElement ("AttributeSet");
        m_xmlWriter.resetTabCounter();
    }

    private void writeAttributeList (String name, IAttributeList list, Set declaredTypes) {
        m_xmlWriter.setTabCounter();
        m_xmlWriter.startElement ("AttributeList", null, false);
        if (name != null) {
            writeAttributeName (name);
        }
        Set types = writeAttributeSetTypes (list, declaredTypes);

        // Items are written in index order, so their positions survive the export.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItem(i);
            if (item instanceof IAttributeSet) {
                writeAttributeSet (null, (IAttributeSet)item, types);
            }
            else if (item instanceof IAttributeList) {
                writeAttributeList (null, (IAttributeList)item, types);
            }
            else {
                // List items carry no name.
                writeValue ("ListItem", null, item);
            }
        }
        m_xmlWriter.endElement ("AttributeList");
        m_xmlWriter.resetTabCounter();
    }

    private void writeAttributeName (String name) {
        HashMap attrPair = new HashMap();
        attrPair.put ("name", name);
        m_xmlWriter.setTabCounter();
        m_xmlWriter.startElement ("AttributeName", attrPair, true);
        m_xmlWriter.endElement (null);
        m_xmlWriter.resetTabCounter();
    }

    // declares the set types of a collection that no enclosing collection declared yet; the
    // import creates each type before the sets that use it
    private Set writeAttributeSetTypes (ITypeCollection collection, Set declaredTypes) {
        // A copy, so types declared here count only for this collection's nested content; sibling
        // collections declare their own.
        Set types = new HashSet (declaredTypes);
        String[] typeNames = collection.getAllTypeNames();
        if (typeNames == null) {
            return types;
        }
        for (int i = 0; i < typeNames.length; i++) {
            // Skips a type an enclosing collection already declared, or a name repeated in this
            // array.
            if (!types.add (typeNames[i])) {
                continue;
            }
            IAttributeSetType type = collection.getAttributeSetType (typeNames[i]);
            HashMap attrPair = new HashMap();
            attrPair.put ("name", typeNames[i]);
            m_xmlWriter.setTabCounter();
            m_xmlWriter.startElement ("AttributeSetType", attrPair, false);
            // A type name with no type object is still declared, with no attribute names.
            String[] names = type == null ? new String[0] : type.getAttributeNames();
            for (int j = 0; j < names.length; j++) {
                writeAttributeName (names[j]);
            }
            m_xmlWriter.endElement ("AttributeSetType");
            m_xmlWriter.resetTabCounter();
        }
        return types;
    }

    // writes an Attribute (named) or a ListItem; values of other classes are left out
    private void writeValue (String tag, String name, Object value) {
        String type = null;
        String text = null;
        if (value instanceof Integer) {
            type = "integer";
        }
        else if (value instanceof Long) {
            type = "long";
        }
        else if (value instanceof Boolean) {
            type = "boolean";
        }
        else if (value instanceof BigDecimal) {
            type = "bigdecimal";
            text = ((BigDecimal)value).toString();
        }
        else if (value instanceof String) {
            type = "string";
        }
        else if (value instanceof Reference) {
            type = "reference";
            // A reference is written as the name of the element it points to.
            text = ((Reference)value).getElementName();
        }
        else if (value instanceof byte[]) {
            type = "bytes";
            text = ByteStringConverter.getStringFromBytes ((byte[])value);
        }
        else if (value instanceof Date) {
            type = "date";
            // the form the import parses back (new Date(String))
            text = ((Date)value).toGMTString();
        }
        if (type == null) {
            return;
        }
        if (text == null) {
            // Integer, Long, Boolean and String use their toString form, e.g. true as "true".
            text = value.toString();
        }

        HashMap attrPair = new HashMap();
        if (name != null) {
            attrPair.put ("name", name);
        }
        attrPair.put ("type", type);
        m_xmlWriter.setTabCounter();
        // Only strings with markup or line breaks go into CDATA; every other value goes into a
        // value attribute.
        if (type.equals ("string") && (m_xmlWriter.isMarkup (text) || hasLineBreak (text))) {
            // the text goes in a CDATA section, which the import reads as the value
            m_xmlWriter.startElement (tag, attrPair, false);
            m_xmlWriter.createCDATA (text);
            m_xmlWriter.endElement (tag);
        }
        else {
            attrPair.put ("value", text);
            m_xmlWriter.startElement (tag, attrPair, true);
            m_xmlWriter.endElement (null);
        }
        m_xmlWriter.resetTabCounter();
    }

    // an attribute value would have its line breaks and tabs read back as spaces
    private static boolean hasLineBreak (String text) {
        // A tab counts as well.
        return text.indexOf('\n') != -1 || text.indexOf('\r') != -1 || text.indexOf('\t') != -1;
    }
}
