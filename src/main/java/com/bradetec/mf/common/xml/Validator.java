package com.bradetec.mf.common.xml;

import com.bradetec.mf.common.IDirectoryAdminService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML document of configuration elements. With validation on, a document that names the
 * configuration schema (xsi:schemaLocation ... MFConfigurationElements.xsd) is checked against it;
 * the schema is read from the class path, next to this class. Without a content handler a parse
 * only checks the document; with one (setContentHandler) the handler builds the elements, and
 * imports them into the directory service when one is set.
 */
public class Validator {

    static final String SCHEMA_FILE = "MFConfigurationElements.xsd";

    private static final String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

    private Reader                 m_xmlData = null;
    private XMLReader              m_parser = null;
    private boolean                m_validation = false;
    private boolean                m_keepElements = false;
    private IDirectoryAdminService m_directoryService = null;
    private XMLDocumentHandler     m_contentHandler = null;

    public Validator(Reader xmlData) {
        m_xmlData = xmlData;
    }

    /**
     * Creates the namespace aware SAX parser that parseData uses.
     * @throws IllegalStateException if no SAX parser can be made
     */
    public void createSAXParser() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            m_parser = factory.newSAXParser().getXMLReader();
        }
        catch (Exception e) {
            throw new IllegalStateException("Can't create the XML parser: " + e.getMessage(), e);
        }
    }

    public void setDirectoryService(IDirectoryAdminService directoryService) {
        m_directoryService = directoryService;
        if (m_contentHandler != null) {
            m_contentHandler.setDirectoryService(directoryService);
        }
    }

    public void setValidation(boolean validation) {
        m_validation = validation;
    }

    public void setKeepElements(boolean keep) {
        m_keepElements = keep;
        if (m_contentHandler != null) {
            m_contentHandler.setKeepElements(keep);
        }
    }

    /**
     * Sets the handler that builds the elements of the next parse.
     * @param handlerName the name of a subclass of XMLDocumentHandler, or null for XMLDocumentHandler
     */
    public void setContentHandler(String handlerName)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (handlerName == null) {
            m_contentHandler = new XMLDocumentHandler();
        }
        else {
            // The class needs an accessible no-argument constructor. A class that is not an
            // XMLDocumentHandler fails the cast with a ClassCastException, which is not among the
            // declared exceptions.
            m_contentHandler = (XMLDocumentHandler)Class.forName(handlerName).newInstance();
        }
        // Both settings are copied into the new handler, so setDirectoryService and
        // setKeepElements take effect whether they are called before or after this.
        m_contentHandler.setDirectoryService(m_directoryService);
        m_contentHandler.setKeepElements(m_keepElements);
    }

    public XMLDocumentHandler getContentHandler() {
        return m_contentHandler;
    }

    /**
     * Gives the document to read by the next parse (a reader is used up by a parse).
     */
    public void resetXMLData(Reader xmlData) {
        m_xmlData = xmlData;
    }

    /**
     * Parses the document.
     * @throws SAXException if the document is not well formed, not valid (validation on), or its
     *         content can't be made into elements
     */
    public void parseData() throws SAXException, IOException {
        if (m_parser == null) {
            createSAXParser();
        }
        // The features are set on every parse, so a parser kept from an earlier call follows the
        // current setValidation value.
        m_parser.setFeature("http://xml.org/sax/features/validation", m_validation);
        m_parser.setFeature("http://apache.org/xml/features/validation/schema", m_validation);
        // only a document that names a grammar is validated
        m_parser.setFeature("http://apache.org/xml/features/validation/dynamic", m_validation);
        m_parser.setEntityResolver(new SchemaResolver());
        m_parser.setErrorHandler(new StrictErrorHandler());

        if (m_contentHandler != null) {
            m_parser.setContentHandler(m_contentHandler);
            // The lexical-handler property is the standard SAX way to receive comments, CDATA and
            // DTD boundaries, so the object set here must implement LexicalHandler.
            m_parser.setProperty(LEXICAL_HANDLER_PROPERTY, m_contentHandler);
        }
        else {
            m_parser.setContentHandler(new DefaultHandler());
        }

        m_parser.parse(new InputSource(m_xmlData));
    }

    /**
     * Reads the configuration schema from the class path, whatever directory the document names.
     */
    static class SchemaResolver implements EntityResolver {
        public InputSource resolveEntity(String publicId, String systemId) {
            if (systemId == null || !systemId.endsWith(SCHEMA_FILE)) {
                return null;
            }
            // The name is resolved relative to this class's package, so the schema must sit beside
            // Validator.class on the class path.
            InputStream schema = Validator.class.getResourceAsStream(SCHEMA_FILE);
            if (schema == null) {
                // A missing resource returns null, so the parser falls back to the location the
                // document names.
                return null;
            }
            InputSource source = new InputSource(schema);
            // Keeping the document's system ID gives the schema a base for its relative references
            // and a name in error messages.
            source.setSystemId(systemId);
            return source;
        }
    }

    /**
     * Validation errors fail the parse; warnings are ignored.
     */
    static class StrictErrorHandler implements ErrorHandler {
        public void warning(SAXParseException e) {
        }

        public void error(SAXParseException e) throws SAXException {
            // Without an error handler, SAX ignores recoverable errors, and validity errors are
            // reported that way. Rethrowing here makes the first one fail the parse.
            throw e;
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    }
}
