package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.io.StringReader;
import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses the XML representation of a config bean document into a config
 * bean, or extracts only its identity or version information.
 */
public class ConfigBeanDocument
{
    /** Debug flag. */
    public static final boolean DEBUG = false;



    // Constructors ============================================================

    /** Private constructor for static methods. */
    private ConfigBeanDocument()
    {}



    // Public static methods ===================================================

    /**
     * Parses the specified configuration bean document and returns
     * a config bean instance that represents the document.
     * <p>
     * This is equivalent to calling <code>parse(filepath, server, false)</code>.
     * 
     * @param filepath the file path of the configuration document.
     * @param server the configuration server to use for type loading.
     * 
     * @return A config bean from parsing the configuration document.
     * 
     * @throws ConfigServiceException Parsing the configuration document
     *                                failed for some reason.
     */
    public static IConfigBean parse(String filepath, IConfigServer server)
        throws ConfigServiceException
    {
        // delegate to the other parse method
        return parse(filepath, server, false);
    }

    /**
     * Parses the specified configuration bean document and returns
     * a config bean instance that represents the document.
     * 
     * @param filepath the file path of the configuration document.
     * @param server the configuration server to use for type loading.
     * @param replaceConfigBean if true, use the server's existing config bean object 
     *  with the same name as a namespace.  Any previous contents will be lost.
     * 
     * @return A config bean from parsing the configuration document.
     * 
     * @throws ConfigServiceException Parsing the configuration document
     *                                failed for some reason.
     */
    public static IConfigBean parse(String filepath, IConfigServer server, boolean replaceConfigBean)
        throws ConfigServiceException
    {
        try {
            // Create default handler
            Handler handler = new Handler(server, replaceConfigBean);
    
            // Create parser
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            // Entity resolution of external general and parameter entities is turned off, so the
            // document cannot pull in content from other files or URLs.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
            // Only the full Handler is also registered as a lexical handler, because it alone
            // needs CDATA events for annotations.
            parser.setContentHandler(handler);

            // use the lexical handler to catch CDATA sections
            parser.setProperty("http://xml.org/sax/properties/lexical-handler",
                               handler);

            // Parse the configuration document
            boolean IS_URI = filepath.startsWith("file:");
            // A bare path is turned into a file: URI, because parse(String) expects a system
            // identifier. For example, "conf/a.xml" becomes "file:conf/a.xml".
            if (!IS_URI) {
                filepath = "file:" + filepath;
            }
            // Parsing runs to the end of the document. m_bean is only valid if the root element
            // was seen.
            parser.parse(filepath);

            // Return the resulting bean
            return handler.m_bean;
        }
        catch (SAXException e) {
            // A SAXException that wraps another exception, such as one from validation or type
            // loading, is unwrapped so the real cause is reported.
            Exception ex = e.getException();
            if (ex != null) {
                throw new ConfigServiceException(
                    "cbd-parse-failed", new Object[] { filepath }, ex);
            }
            throw new ConfigServiceException(
                "cbd-parse-failed", new Object[] { filepath }, e);
        }
        catch (Exception e) {
            // All other failures, such as I/O errors or a missing parser class, are reported under
            // the same key.
            throw new ConfigServiceException(
                "cbd-parse-failed", new Object[] { filepath }, e);
        }

    } // parse(String, IConfigServer, boolean): IConfigBean

    /**
     * Parses the specified configuration bean document and returns
     * the version
     * 
     * @param filepath the file path of the configuration document.
     * 
     * @return the config bean 'version' attribute value of the parsed document.  
     * 
     * @throws ConfigServiceException Parsing the configuration document
     *                                failed for some reason.
     */
    public static String parseVersion(String filepath)
        throws ConfigServiceException
    {
        try {
            // Create default handler
            VersionHandler handler = new VersionHandler();
    
                   // Create parser
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
            parser.setContentHandler(handler);

            // Parse the configuration document
            boolean IS_URI = filepath.startsWith("file:");
            if (!IS_URI) {
                filepath = "file:" + filepath;
            }
            // VersionHandler records the version only from the root element, but the whole
            // document is still read.
            parser.parse(filepath);

            // Return the resulting version
            return handler.m_version;
        }
        catch (SAXException e) {
            Exception ex = e.getException();
            if (ex != null) {
                throw new ConfigServiceException(
                    "cbd-parse-version-failed", new Object[] { filepath }, ex);
            }
            throw new ConfigServiceException(
                "cbd-parse-version-failed", new Object[] { filepath }, e);
        }
        catch (Exception e) {
            throw new ConfigServiceException(
                "cbd-parse-identity-failed", new Object[] { filepath }, e);
        }

    } // parseVersion(String): String

    
    /**
     * parses given file for version information along with the element type name
     * and, through the name attribute, the object name in the config store
     * 
     * @param filepath name of file to parse
     * 
     * @return result of version, type and name parsing
     * @throws ConfigServiceException if something fails
     */
    public static ConfigBeanIdentity parseIdentity(String filepath)
        throws ConfigServiceException
    {
        try {
            // Create default handler
            IdentityHandler handler = new IdentityHandler();
    
            // Create parser
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
            parser.setContentHandler(handler);

            // Parse the configuration document
            boolean IS_URI = filepath.startsWith("file:");
            if (!IS_URI) {
                filepath = "file:" + filepath;
            }
            // The identity fields are read from the root element. The type name is the root's
            // local name.
            parser.parse(filepath);

            // Return the resulting identity
            return new ConfigBeanIdentity(handler.m_name, handler.m_typeName,
                handler.m_version, handler.m_productVersion);
        }
        catch (SAXException e) {
            Exception ex = e.getException();
            if (ex != null) {
                throw new ConfigServiceException(
                    "cbd-parse-identity-failed", new Object[] { filepath }, ex);
            }
            throw new ConfigServiceException(
                "cbd-parse-identity-failed", new Object[] { filepath }, e);
        }
        catch (Exception e) {
            throw new ConfigServiceException(
                "cbd-parse-identity-failed", new Object[] { filepath }, e);
        }

    } // parseIdentity(String): ConfigBeanIdentity

    
    /**
     * Parses the content of a configuration bean document and returns its
     * identity (name, type, version and product version).
     * 
     * @param content
     *            content to parse
     * @return result of version, type, and name parsing
     * @throws ConfigServiceException
     *             if something fails
     */
    public static ConfigBeanIdentity parseIdentityContent( String content )
        throws ConfigServiceException 
    {
        try {
            // Create default handler
            IdentityHandler handler = new IdentityHandler();
    
            // Create parser
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
            parser.setContentHandler(handler);

            // Parse the configuration document
            StringReader reader = new StringReader( content );
            // In-memory content has no system identifier, so location text in error messages may
            // show null for it.
            parser.parse( new InputSource( reader ) );

            // Return the resulting identity
            return new ConfigBeanIdentity( handler.m_name, handler.m_typeName,
                handler.m_version, handler.m_productVersion );
        }
        catch (SAXException e) {
            Exception ex = e.getException();
            if (ex != null) {
                throw new ConfigServiceException(
                    "cbd-parse-identity-content-failed", ex);
            }
            throw new ConfigServiceException(
                "cbd-parse-identity-content-failed", e);
        }
        catch (Exception e) {
            throw new ConfigServiceException(
                "cbd-parse-identity-content-failed", e);
        }

    } // parseIdentityContent(String): ConfigBeanIdentity
    
    /**
     * Parses the content of a configuration bean document and builds a config
     * bean from the content.
     * <p>
     * This is equivalent to calling <code>parseContent(content, server, false)</code>.
     * 
     * @param content The content to parse.
     * @param server the configuration server to use for type loading.
     * 
     * @return A config bean generated from the contents.
     * 
     * @throws ConfigServiceException Parsing the configuration document
     *                                or type loading failed for some reason.
     */
    public static IConfigBean parseContent(String content, IConfigServer server)
        throws ConfigServiceException        
    {
        // delegate to the other parseContent method
        return parseContent(content, server, false);
    }

    /**
     * Parses the content of a configuration bean document and builds a config
     * bean from the content.
     * 
     * @param content the content to parse
     * @param server the configuration server to use for type loading.
     * @param replaceObject the existing config object to use (if any) - note that if the 
     *  bean was already opened previously, this may result in the contents of this bean
     *  getting erased. if a config bean with that name can't be found, one will be created.
     *  The bean's contents will be completely overwritten if it is to be returned.
     *  
     * @return a config bean generated from the contents
     *  
     * @throws ConfigServiceException Parsing the configuration document
     *                                or type loading failed for some reason.
     */
    public static IConfigBean parseContent(String content, IConfigServer server, 
                    boolean replaceObject)
        throws ConfigServiceException        
    {
        try {
            // Create default handler
            Handler handler = new Handler(server, replaceObject);
    
                   // Create parser
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
            parser.setContentHandler(handler);

            // use the lexical handler to catch CDATA sections
            parser.setProperty("http://xml.org/sax/properties/lexical-handler",
                               handler);

            // Parse the configuration document
            StringReader reader = new StringReader(content);
            // The lexical handler is registered above, so CDATA start and end events reach
            // the handler and annotations are applied.
            parser.parse(new InputSource(reader));

            // Return the resulting bean
            return handler.m_bean;
        }
        catch (SAXException e) {
            Exception ex = e.getException();
            if (ex != null) {
                throw new ConfigServiceException(
                    "cbd-parse-content-failed", ex);
            }
            throw new ConfigServiceException(
                "cbd-parse-content-failed", e);
        }
        catch (Exception e) {
            throw new ConfigServiceException(
                "cbd-parse-content-failed", e);
        }

    } // parseContent(String, IConfigServer, boolean)
    
    // Inner classes ===========================================================

    /**
     * The <code>Handler</code> implements a default handler for parsing
     * config bean documents.
     */
    public static class Handler
        extends DefaultHandler
        implements LexicalHandler
    {

        // Protected members =======================================

        ConfigBeanImpl m_bean = null;

        /**
         * This flag separates the bean's root element from its nested attribute elements, because
         * only the root carries name and version.
         */
        private boolean m_startedRootElement = false;

        /**
         * This stack holds the bean and the open maps and lists, and its top is the object that
         * receives the next completed value.
         */
        Stack m_parentConfigObjects = new Stack();

        /**
         * This stack holds the descriptions parallel to the element nesting, with the config type
         * at the bottom.
         */
        Stack m_configObjectDescs = new Stack();

        /**
         * The buffer is non-null only while a leaf attribute element is open.
         */
        StringBuffer m_characterContent = null;

        IConfigServer m_configServer = null;

        IConfigType m_configType = null;

        Locator m_locator = null;
        
        /**
         * When this is set, an existing bean with the document's name is reused and cleared
         * instead of a new one being built.
         */
        boolean m_replaceConfigBean = false;
        
        /**
         * This key is the property under which an unenumerated map entry's name is held between
         * startElement and endElement.
         */
        private static final String UNENUM_NAME = 
            "com.bradetec.mx.config.impl.ConfigBeanDocument.unenumName";
            
        /**
         * This flag is true between TOOL_ANNOTATION start and end, and it routes CDATA text to the
         * bean's annotation.
         */
        private boolean isAnnotation = false; 
        // Constructors ============================================================

        /**
         * Config server required to be able to load config types for
         * interpreting the documents.
         * 
         * @param configServer The config server used to interpret the
         *                     configuration document.
         */
        public Handler(IConfigServer configServer)
        {
            m_configServer = configServer;
        } // <init>(IConfigServer)
        
        /**
         * @param configServer The config server used to interpret the
         *                     configuration document.
         * @param replaceBeanWithSameName replace an existing config bean that corresponds 
         *  with this document
         */
        public Handler(IConfigServer configServer, boolean replaceBeanWithSameName)
        {
            m_configServer = configServer;
            m_replaceConfigBean = replaceBeanWithSameName;
        } 
        

        // Public methods ==========================================================

        /**
         * Receive an object for locating the origin of SAX document events.
         * 
         * @param locator An object that can return the location of any
         *                SAX document event.
         */
        public void setDocumentLocator(Locator locator)
        {
            m_locator = locator;

        } // setDocumentLocator(Locator)

        /**
         * Start element.
         * 
         * @param uri The element's Namespace URI, or the empty string if
         *            the element has no Namespace URI or if Namespace
         *            processing is not being performed.
         * @param localName The element's local name (without prefix), or
         *                  the empty string if Namespace processing is not
         *                  being performed.
         * @param qName The element's qualified (prefixed) name, or the empty
         *              string if qualified names are not available.
         * @param attributes The specified or defaulted attributes.
         * 
         * @exception org.xml.sax.SAXException Thrown by the handler to signal
         *                                     an error.
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException
        {
            // Get name and version information from top-most element
            if (!m_startedRootElement) {
                // Only the first element is the bean itself. Every later element is handled as an
                // attribute in the else branch.
                m_startedRootElement = true;
                String name = null;
                String version = null;
                String productVersion = null;
                int max = attributes.getLength();
                for (int i = 0; i < max; ++i) {
                    if (attributes.getLocalName(i).equals("name")) {
                        // The name attribute is stored in URL-encoded form and is decoded here
                        // before it is used as the bean name.
                        name = Util.url2Name( attributes.getValue(i) );
                    }
                    else if (attributes.getLocalName(i).equals("version")) {
                        version = attributes.getValue(i);
                    }
                    else if (attributes.getLocalName(i).equals("productVersion")) {
                        productVersion = attributes.getValue(i);
                    }
                }

                // Need name for configuration document
                if (name == null) {
                    throw new SAXException("Error in configuration document '" + 
                        m_locator.getSystemId() + "' " +
                        "at line number '" + m_locator.getLineNumber() + "' " +
                        "column number '" + m_locator.getColumnNumber() + "' " +
                        ": config bean element '" + localName + "' " +
                        "has no 'name' attribute defined.");
                }

                // Need version for configuration document
                if (version == null) {
                    // (NOTE: We may want to have default versions create if
                    //       we want to loosen the reins on this.)
                    throw new SAXException("Error in configuration document '" + 
                        m_locator.getSystemId() + "' " +
                        "at line number '" + m_locator.getLineNumber() + "' " +
                        "column number '" + m_locator.getColumnNumber() + "' " +
                        ": config bean element '" + localName + "' " +
                        "has no 'version' attribute defined.");
                }

                // A type already set on the handler must match the root element's name. Otherwise
                // the type is loaded from the server by element name and version.
                if (m_configType != null) {
                    // Configuration type should match element name
                    if (!m_configType.getName().equals(localName)) {
                        throw new SAXException("Error in configuration document '" + 
                            m_locator.getSystemId() + "' " +
                            "at line number '" + m_locator.getLineNumber() + "' " +
                            "column number '" + m_locator.getColumnNumber() + "' " +
                            ": configuration type '" + localName + "' " +
                            "does not match " + m_configType.getName() + ".");
                    }    
                }
                else {
					// Configuration type must already have been defined
	
					// Load the configuration type        
					try {
						// A null result and a ConfigServiceException are both reported as a
						// missing type. The original exception is not kept.
						m_configType = m_configServer.loadConfigType(localName, version);
						if (m_configType == null) {
							throw new SAXException("Error in configuration document '" + 
								m_locator.getSystemId() + "' " +
								"at line number '" + m_locator.getLineNumber() + "' " +
								"column number '" + m_locator.getColumnNumber() + "' " +
								": configuration type '" + localName + "' " +
								"does not exist in config server.");
						}
					}
					catch (ConfigServiceException e) {
						throw new SAXException("Error in configuration document '" + 
							m_locator.getSystemId() + "' " +
							"at line number '" + m_locator.getLineNumber() + "' " +
							"column number '" + m_locator.getColumnNumber() + "' " +
							": configuration type '" + localName + "' " +
							"does not exist in config server.");
					}	
                }

                // Configuration object
                m_configObjectDescs.push(m_configType);    

				try 
				{  
					// if we have an existing bean and we're supposed to reuse them
					// we'll either get it and clear it or create a new 
					try 
					{
						// Loading is attempted only when replacement was requested. Any failure to
						// load simply falls through to creating a new bean.
						if( m_replaceConfigBean )
						{
							m_bean
								= (ConfigBeanImpl)m_configServer.loadConfigElement( name );
						}
					}
					catch( Exception e ) 
					{
						// no existing bean; a new one is created below
					}
					
					if( m_bean != null ) { 
						
						// The existing bean is emptied because the document fully redefines it.
						// Non-prototype beans get the type's initial values reapplied before the
						// children are added.
						m_bean.clear();
						// we may have to reload the default data
						if( !m_bean.isPrototypeInstance() 
						    && ((ConfigTypeImpl)m_configType).hasInitialValues() ) 
						{
							((ConfigTypeImpl)m_configType).applyInitialValuesTo( m_bean );
						}
					}
					else { // didn't have an existing bean so we want a new bean
					
						// The cast to ConfigServer assumes that the server passed in is that
						// implementation. A ClassCastException becomes a SAXException below.
						m_bean = new ConfigBeanImpl(name, localName, version, (ConfigServer)
                            m_configServer);
					}
					
					// The bean is the bottom of the parent-object stack, so first-level attributes
					// are added to it.
					m_parentConfigObjects.push(m_bean);
				}
				catch (Exception e) {
					throw new SAXException(e);
				}

            } // if top-most element
            else {

                // annotation?
                if ( localName.equals( "TOOL_ANNOTATION" ) ) 
                {
                    // Annotation elements push no description. endElement skips the stack work for
                    // them, so pushes and pops stay balanced.
                    this.isAnnotation = true;     
                }
                else{
                         
                // Look up attribute description
                IAttributeDescription parentAttrDesc = (IAttributeDescription)
					m_configObjectDescs.peek();
                if (parentAttrDesc == null) {
                    throw new SAXException("Configuration bean document parser encountered an internal error while parsing configuration document '" + 
                        m_locator.getSystemId() + "' " +
                        "at line number '" + m_locator.getLineNumber() + "' " +
                        "column number '" + m_locator.getColumnNumber() + "' " +
                        ": An attribute description for the parent of the element '"
                        + localName + "' does not exist.");
                }
                // An element name that is not defined by the parent's description is rejected. The
                // document must follow the loaded type.
                IAttributeDescription currAttrDesc = parentAttrDesc.getAttributeDescription(localName);
                if (currAttrDesc == null) {
                    throw new SAXException("Configuration bean document parser encountered an internal error while parsing configuration document '" + 
                        m_locator.getSystemId() + "' " +
                        "at line number '" + m_locator.getLineNumber() + "' " +
                        "column number '" + m_locator.getColumnNumber() + "' " +
                        ": An attribute description for the element '"
                        + localName + "' does not exist.");
                }
                m_configObjectDescs.push(currAttrDesc);

                // If the parent is a special unenumerated map, make sure it has a 
                // name attribute and add it as a property to the description
                Object o = parentAttrDesc.getProperty( "mx.config.unenumMap" );
                if ( o!=null ) { 
                    
                    String srcName = null;
                    int max = attributes.getLength();
                    for (int i = 0; i < max; ++i) {
                        if (attributes.getLocalName(i).equals("name")) {
                            srcName = attributes.getValue(i);
                            break;
                        }
                    }
    
                    // Need name for configuration document
                    if (srcName == null) {
                        throw new SAXException("Error in configuration document '" + 
                            m_locator.getSystemId() + "' " +
                            "at line number '" + m_locator.getLineNumber() + "' " +
                            "column number '" + m_locator.getColumnNumber() + "' " +
                            ": element '" + localName + "' " +
                            "in unenumerated attribute map does not have 'name' attribute defined.");
                    }
                    try {
                    
                        ((AttributeDescriptionImpl)currAttrDesc).setProperty( UNENUM_NAME, srcName );
                    }
                    catch( ConfigServiceException e ) { 
                        throw new SAXException(e);
                    }
                } // unenum           
                // Configuration map (different handling from attributes)
                if (currAttrDesc.getType().equals(classIAttributeMap==null?(classIAttributeMap=classForName("com.bradetec.mx.config.IAttributeMap")):classIAttributeMap)) {
                    // Containers are pushed so that nested elements find them with peek in
                    // endElement. Leaf attributes push nothing onto this stack.
                    AttributeMapImpl currAttr = new AttributeMapImpl(currAttrDesc);
                    m_parentConfigObjects.push(currAttr);
                }
                // Configuration list (different handling from attributes)
                else if (currAttrDesc.getType().equals(classIAttributeList==null?(classIAttributeList=classForName("com.bradetec.mx.config.IAttributeList")):classIAttributeList)) {
                    AttributeListImpl currAttr = new AttributeListImpl(currAttrDesc);
                    m_parentConfigObjects.push(currAttr);
                }
                // Configuration attribute (both have same functionality)
                else {
                    // (NOTE: We don't need to do anything here except
                    //       record character content.)
                    m_characterContent = new StringBuffer();
                } 
                } // not annotation
            } // else not top-most element
        } // startElement(String,String,String,Attributes)

        /**
         * Receive notification of character data.
         * 
         * @param chars The characters from the XML document.
         * @param offset The start position in the <code>chars</code> array from
         *               which to read the characters.
         * @param length The number of characters to read from the array.
         * 
         * @exception org.xml.sax.SAXException Throw by the handler to signal
         *                                     an error.
         */
        public void characters(char[] chars, int offset, int length)
            throws SAXException
        {
            // CDATA text goes into a separate buffer, which is used only for annotations. It is
            // also appended to the character buffer when a leaf element is open.
            if ( m_isCData ) {
                m_contentCDATA.append(chars, offset, length );            
            }
            // Accumulate character content
            if (m_characterContent != null) {
                m_characterContent.append(chars, offset, length);
            }
        } // characters(char[],int,int)

        private boolean m_isCData = false;
        private StringBuffer m_contentCDATA = new StringBuffer();
        
        
        /**
         * Receiving these callbacks relies on the handler being registered as the lexical-handler
         * property, which only the full-bean parse methods do.
         */
        public void startCDATA() throws SAXException 
        {
            m_isCData = true;
        }
        
        public void endCDATA() throws SAXException 
        {
            // The CDATA buffer is emptied after each section, so annotation text is only the last
            // CDATA section seen inside TOOL_ANNOTATION.
            m_isCData = false;
            if( isAnnotation )  {
                // This requires the root element to have created m_bean already. Annotations can
                // only be nested inside the bean element.
                this.m_bean.setAnnotation( m_contentCDATA.toString() );
            }
            m_contentCDATA.setLength(0);   
        }

        
        public void comment(char[] ch, int start, int length) throws SAXException
        {
        }
        
        public void startDTD(String name, String publicId, String systemId)
            throws SAXException
        {
        }
        
        public void endDTD()
            throws SAXException
        {
        }
        
        public void startEntity(String name) throws SAXException
        {
        }
        
        public void endEntity(String name) throws SAXException
        {
        }

        /**
         * End element.
         * 
         * @param uri The element's Namespace URI, or the empty string if
         *            the element has no Namespace URI or if Namespace
         *            processing is not being performed.
         * @param localName The element's local name (without prefix), or
         *                  the empty string if Namespace processing is not
         *                  being performed.
         * @param qName The element's qualified (prefixed) name, or the empty
         *              string if qualified names are not available.
         * 
         * @exception org.xml.sax.SAXException Thrown by the handler to signal
         *                                     an error.
         */
        public void endElement(String uri, String localName, String qName)
            throws SAXException
        {
            // Configuration value
            
            Object value = null;
            
            if (localName.equals("TOOL_ANNOTATION") )
            {
                isAnnotation = false;     
            }
            else
            {
                IAttributeDescription currAttrDesc = (IAttributeDescription)
                    m_configObjectDescs.pop();
                // The map and list branches pop the object pushed by startElement. The order of
                // pushes in startElement and pops here has to stay matched, or a child value lands
                // in the wrong parent.
                if (currAttrDesc.getType().equals(classIAttributeMap==null?(classIAttributeMap=classForName("com.bradetec.mx.config.IAttributeMap")):classIAttributeMap)) 
                {
                      value = m_parentConfigObjects.pop();
                }
                else if (currAttrDesc.getType().equals(classIAttributeList==null?(classIAttributeList=classForName("com.bradetec.mx.config.IAttributeList")):classIAttributeList)) 
                {
                      value = m_parentConfigObjects.pop();
                } 
                else 
                {
                    // Plain attributes always get a fresh buffer in startElement, so the buffer is
                    // non-null here. It is reset to null afterwards so that characters() stops
                    // accumulating text outside a leaf element.
                    String charContent = m_characterContent.toString();
                    m_characterContent = null;
                    try 
                    {
                           // validate turns the raw text into the typed value. A rejected value
                           // becomes a SAXException, which stops the parse.
                           value = currAttrDesc.validate(charContent);
                    } 
                    catch ( ConfigServiceException e ) {
                        throw new SAXException(e);
                    }
                } 
                try
                {
                    // Add value to parent object
                    IAttributeDescription parentAttrDesc 
                        = (IAttributeDescription)m_configObjectDescs.peek();
                    if (parentAttrDesc.getType().equals(classIAttributeMap==null?(classIAttributeMap=classForName("com.bradetec.mx.config.IAttributeMap")):classIAttributeMap)) {
                        try {
                            IAttributeMap aam = (IAttributeMap)m_parentConfigObjects.peek();
                            // special case for unenumerated map
                            // remove the name property from the description and if found,
                            // use it as the key
                            String mapKey = (String)((AttributeDescriptionImpl)currAttrDesc).
                                removeProperty( UNENUM_NAME );
                            // A key is present only when the parent map carries the
                            // "mx.config.unenumMap" property. Every other map is keyed by the
                            // element's local name.
                            if ( mapKey != null ) { 
                                aam.setAttribute( mapKey, value );
                            }
                            else { 
                                aam.setAttribute( localName, value );
                            }
                        }
                        catch (ConfigServiceException e) {
                            throw new SAXException(e);
                        }
                    }
                    else if (parentAttrDesc.getType().equals(classIAttributeList==null?(classIAttributeList=classForName("com.bradetec.mx.config.IAttributeList")):classIAttributeList)) {
                        try {
                            IAttributeList aal = (IAttributeList)m_parentConfigObjects.peek();
                            aal.addAttribute(value);
                        }
                        catch (ConfigServiceException e) {
                            throw new SAXException(e);
                        }
                    }
                    else {
                        // Only map and list parents can hold children, so any other parent type
                        // means the description tree and the document disagree.
                        throw new SAXException("Configuration bean document parser encountered an internal error while parsing configuration document '" + 
                            m_locator.getSystemId() + "' " +
                            "at line number '" + m_locator.getLineNumber() + "' " +
                            "column number '" + m_locator.getColumnNumber() + "' " +
                            ": element '" + localName + "' " +
                            "has unknown parent element type.");
                    }
                }
                catch (EmptyStackException e) {
                    // (NOTE: we do nothing)
                }
    
            } // if not annotation 
        } // endElement(String,String,String)

    } // class Handler

  
    /**
     * <code>IdentityHandler</code> is a handler for config bean documents that 
     * ignores most of the document and only looks for version number info and the name of the
     * object that the document represents.
     */
    public static class IdentityHandler
        extends DefaultHandler
    {

        // Protected members =======================================
        
        private boolean m_startedRootElement = false;

        Locator m_locator = null;
        
        // the name of the container object (namespace) 
        String m_name = null;
        
        // the name of the actual config element type
        String m_typeName = null;
        
        // the version in the document
        String m_version = null;
        
        // the version of the software the document created for
        String m_productVersion = null;
        
        // Constructors ============================================================

        /**
         * Constructs a parser that simply extracts identity info from a document
         */
        public IdentityHandler()
        {

        } // <init>()
        
        // Public methods ==========================================================

        /**
         * Receive an object for locating the origin of SAX document events.
         * 
         * @param locator An object that can return the location of any
         *                SAX document event.
         */
        public void setDocumentLocator(Locator locator)
        {
            m_locator = locator;

        } // setDocumentLocator(Locator)

        /**
         * Start element.
         * 
         * @param uri The element's Namespace URI, or the empty string if
         *            the element has no Namespace URI or if Namespace
         *            processing is not being performed.
         * @param localName The element's local name (without prefix), or
         *                  the empty string if Namespace processing is not
         *                  being performed.
         * @param qName The element's qualified (prefixed) name, or the empty
         *              string if qualified names are not available.
         * @param attributes The specified or defaulted attributes.
         * 
         * @exception org.xml.sax.SAXException Thrown by the handler to signal
         *                                     an error.
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException
        {
            // Get name and version information from top-most element
            if (!m_startedRootElement) {
                // Only the root is inspected. Later elements are ignored, but parsing continues.
                m_startedRootElement = true;
                
                m_typeName = localName;
                
                int max = attributes.getLength();
                for (int i = 0; i < max; ++i) {
                    if (attributes.getLocalName(i).equals("name")) {
                        // The name is decoded the same way as in Handler, so the identity name
                        // matches the bean name.
                        m_name = Util.url2Name( attributes.getValue(i) );
                    }
                    else if (attributes.getLocalName(i).equals("version")) {
                        m_version = attributes.getValue(i);
                    }
                    else if (attributes.getLocalName(i).equals("productVersion")) {
                        // productVersion is optional. It stays null if it is absent, unlike name
                        // and version.
                        m_productVersion = attributes.getValue(i);
                    }
                }

                // Need name for configuration document
                if (m_name == null) {
                    throw new SAXException("Error in configuration document '" + 
                        m_locator.getSystemId() + "' " +
                        "at line number '" + m_locator.getLineNumber() + "' " +
                        "column number '" + m_locator.getColumnNumber() + "' " +
                        ": config bean element '" + localName + "' " +
                        "has no 'name' attribute defined.");
                }

                // Need version for configuration document
                if (m_version == null) {
                    // (NOTE: We may want to have default versions create if
                    //       we want to loosen the reins on this.)
                    throw new SAXException("Error in configuration document '" + 
                        m_locator.getSystemId() + "' " +
                        "at line number '" + m_locator.getLineNumber() + "' " +
                        "column number '" + m_locator.getColumnNumber() + "' " +
                        ": config bean element '" + localName + "' " +
                        "has no 'version' attribute defined.");
                } 
            } // if top-most element
          
            // TODO: stop parsing now

        } // startElement(String,String,String,Attributes)


    } // class IdentityHandler
    
    
    /**
     * <code>VersionHandler</code> parses a document but only reads the
     * 'version' of the config document (from the version attribute of the
     * root object).
     */
    public static class VersionHandler
        extends DefaultHandler
    {

        // Protected members =======================================
        
        private boolean m_startedRootElement = false;

        Locator m_locator = null;
        
        // the version in the document
        String m_version = null;
        
        // Constructors ============================================================

        /**
         * Constructs a parser that simply extracts version info from a document
         */
        public VersionHandler()
        {

        } 
        
        // Public methods ==========================================================

        /**
         * Receive an object for locating the origin of SAX document events.
         * 
         * @param locator An object that can return the location of any
         *                SAX document event.
         */
        public void setDocumentLocator(Locator locator)
        {
            m_locator = locator;

        } // setDocumentLocator(Locator)

        /**
         * Start element.
         * 
         * @param uri The element's Namespace URI, or the empty string if
         *            the element has no Namespace URI or if Namespace
         *            processing is not being performed.
         * @param localName The element's local name (without prefix), or
         *                  the empty string if Namespace processing is not
         *                  being performed.
         * @param qName The element's qualified (prefixed) name, or the empty
         *              string if qualified names are not available.
         * @param attributes The specified or defaulted attributes.
         * 
         * @exception org.xml.sax.SAXException Thrown by the handler to signal
         *                                     an error.
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException
        {
            // Get name and version information from top-most element
            if (!m_startedRootElement) {
                m_startedRootElement = true;
                
                int max = attributes.getLength();
                for (int i = 0; i < max; ++i) {
                    // Only the version attribute matters here. A missing name is not an error for
                    // this handler.
                    if (attributes.getLocalName(i).equals("version")) {
                        m_version = attributes.getValue(i);
                    }
                }

                // Need version for configuration document
                if (m_version == null) {
                    // (NOTE: We may want to have default versions create if
                    //       we want to loosen the reins on this.)
                    throw new SAXException("Error in configuration document '" + 
                        m_locator.getSystemId() + "' " +
                        "at line number '" + m_locator.getLineNumber() + "' " +
                        "column number '" + m_locator.getColumnNumber() + "' " +
                        ": config bean element '" + localName + "' " +
                        "has no 'version' attribute defined.");
                } 
            } // if top-most element
          
            // TODO: stop parsing now

        } // startElement(String,String,String,Attributes)


    } // class VersionHandler

    /**
     * <code>ConfigBeanIdentity</code> is a tuple used to store the type, name,
     * and version of a config bean document.
     */
    public static class ConfigBeanIdentity
    {

        // Public members ========================================================

        public final String m_name;
        public final String m_typeName;
        public final String m_version;
        public final String m_productVersion;


        // Public methods ========================================================

        /**
         * Constructor for filling all state.
         * 
         * @param name
         * @param typeName
         * @param version
         * @param productVersion
         */
        public ConfigBeanIdentity(String name, String typeName, String version, 
            String productVersion)
        {
            m_name = name;
            m_typeName = typeName;
            m_version = version;
            m_productVersion = productVersion;
        } 
        
        /**
         * String representation of data.
         * 
         * @return string representation of data
         */
        public String toString()
        {
            // productVersion is left out of this text.
            return 
                new StringBuffer()
                    .append( "ConfigBeanIdentity { " ).append( m_name )
                    .append( " [" ).append( m_typeName ).append( "," )
                    .append( m_version ).append( "] }" ).toString();
        }
        
    } // class ConfigBeanIdentity     
    
    // helper routines
    
    
    // Lazily resolved class objects for the attribute map and list interfaces.
    static Class classIAttributeMap;
    /**
     * This field starts null and is filled on first use in the handler comparisons.
     */
    static Class classIAttributeList;

    static Class classForName( String s ) {
        try {
            return Class.forName(s);
        }
        catch( ClassNotFoundException e ) {
            // The checked lookup failure is rethrown as an Error with its cause, because the
            // callers in handler methods cannot declare ClassNotFoundException.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

} // class ConfigBeanDocument
