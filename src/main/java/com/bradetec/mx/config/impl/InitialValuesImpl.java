package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.IInitialValues;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.dom.DeferredTextImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class is used to wrap an XML file containing the initial values for a specified type.  Two constructors
 * are available - one allows the class to create the XML file from a supplied type and version and the second
 * allows an existing XML file to be loaded.  When loading an existing initial values file the type and version
 * must be specified in a special format in the file - thus:
 * <pre>
 * <?xml version="1.0">
 * <initialValues type="..." version="...">
 * </pre>
 * For Example
 * <pre>
 * <?xml version="1.0">
 * <initialValues type="com.acme.MyType" version="1.0">
 * </pre>
 */
public class InitialValuesImpl implements IInitialValues
{
    /**
     * Discriminators returned by getAttributeTypeFromNode and switched on in _apply; only their
     * distinctness matters.
     */
    static private final int TYPE_MAP   = 0;
    static private final int TYPE_LIST  = 1;
    static private final int TYPE_VALUE = 2;

    /**
     * The root element name must be this for a loaded file to carry its type and version in the
     * attributes below.
     */
    private static final String DOCUMENT_ELEMENT_NAME = "initialValues";
    private static final String TYPE_ATTR_NAME        = "type";
    private static final String VERSION_ATTR_NAME     = "version";

    /**
     * Null until a file is loaded or saveAs is called; isNew and save rely on that.
     */
    private File             m_file     = null;
    private Document         m_document = null;
    private IConfigServer    m_server   = null;

    /**
     * Creates an IInitialValues instance from a type and version.  Upon saving the underlying XML file
     * will contain the specified type and version.<p>
     *
     * Note that this method does verify that the type and version are known to the DS
     *
     * @param type type name
     * @param version type version
     * @param server config server instance
     * @throws IllegalArgumentException If type is <code>null</code> or empty or if version is <code>null</code> or empty
     * @throws ParserConfigurationException if there is a problem creating the empty XML document
     */
    public InitialValuesImpl(String type, String version, IConfigServer server) throws IllegalArgumentException, ParserConfigurationException
    {
        // Whitespace-only strings are rejected too, matching getType and getVersion, which treat
        // them as absent.
        if ( type == null || type.trim().length() == 0 )
        {
            throw( new IllegalArgumentException( "Type is not defined" ) );
        }
        if ( version == null || version.trim().length() == 0 )
        {
            throw( new IllegalArgumentException( "Version is not defined" ) );
        }

        // Must be assigned before confirmType, which calls the server.
        m_server = server;

        // confirm that the type and version are known
        try
        {
            confirmType( type, version );
        }
        catch (Exception e)
        {
            // Any lookup failure, including an unknown type or version, surfaces to callers as an
            // IllegalArgumentException with the same message.
            throw new IllegalArgumentException( e.getMessage() );
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        m_document = builder.getDOMImplementation().createDocument( "www.bradetec.com", DOCUMENT_ELEMENT_NAME, null );
        m_document.getDocumentElement().setAttribute( TYPE_ATTR_NAME   , type );
        m_document.getDocumentElement().setAttribute( VERSION_ATTR_NAME, version );

    }

    /**
     * Creates an IInitialValues instance from an existing XML file
     * Note that the type and version information must be within the same format as shown at the top of this document
     *
     * @param file initial values file to load
     * @param server config server instance
     * @throws Exception in any error cases
     */
    public InitialValuesImpl( File file, IConfigServer server ) throws Exception
    {
        m_file = file;
        // The bytes are decoded with the platform default charset, so a file in another encoding
        // may parse wrongly or fail.
        m_document = getDocument( new String( readFile( m_file.toString() ) ) );

        // Must be set before confirmType at the end of this constructor.
        m_server = server;

        if ( getType() == null )
        {
            throw( new Exception( "Type information missing from '" + file + "'" ) );
        }

        if ( getVersion() == null )
        {
            throw( new Exception( "Version information missing from '" + file + "'" ) );
        }

        // confirm that the type and version are known
        confirmType( getType(), getVersion() );
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#getType()
     */
    public String getType()
    {
        String type = m_document.getDocumentElement().getAttribute( TYPE_ATTR_NAME );

        // An absent attribute yields an empty string from getAttribute, so blank or missing both
        // map to null here; the value is returned trimmed.
        return( ( type != null && type.trim().length() > 0 ) ? type.trim() : null );
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#getVersion()
     */
    public String getVersion()
    {
        String version = m_document.getDocumentElement().getAttribute( VERSION_ATTR_NAME );

        return( ( version != null && version.trim().length() > 0 ) ? version.trim() : null );
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#isNew()
     */
    public boolean isNew()
    {
        return( ( m_file == null ) );
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#pathIterator()
     */
    public Iterator pathIterator()
    {
        // @todo implement pathIterator
        return( null );
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#get(com.bradetec.mx.config.IConfigPath)
     */
    public Object get(final IConfigPath path)
    {
        Element element = m_document.getDocumentElement();

        // Each path component names one child element level below the root; the first missing
        // level ends the lookup with null.
        for ( int i = 0; i < path.size(); i++ )
        {
            element = getChildElement( element, path.getComponent( i ) );
            if ( element == null )
            {
                return( null );
            }
        }

        // Null is also returned when the element exists but is not a single text node, such as a
        // map element.
        return( getValueFromNode( element ) );
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#set(com.bradetec.mx.config.IConfigPath, java.lang.Object)
     */
    public void set(final IConfigPath path, final Object value)
    {
        Element element = m_document.getDocumentElement();

        // Missing intermediate elements are created, so set can build a whole branch in one call.
        for ( int i = 0; i < path.size(); i++ )
        {
            String name = path.getComponent( i );
            Element child = getChildElement( element, name );
            if ( child == null )
            {
                child = m_document.createElement( name );
                element.appendChild( child );
            }
            element = child;
        }

        // The text passed to createTextNode is replaced at once by the value; value must not be
        // null. Existing text children are removed first, so setting an existing leaf replaces
        // its value.
        NodeList existing = element.getChildNodes();
        for ( int i = existing.getLength() - 1; i >= 0; i-- )
        {
            if ( existing.item( i ) instanceof Text )
            {
                element.removeChild( existing.item( i ) );
            }
        }
        Text textNode = m_document.createTextNode( path.getLastComponent() );
        textNode.setNodeValue( value.toString() );
        element.appendChild( textNode );
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#remove(com.bradetec.mx.config.IConfigPath)
     */
    public Object remove(final IConfigPath path)
    {
        Element element = m_document.getDocumentElement();

        for ( int i = 0; i < path.size(); i++ )
        {
            element = getChildElement( element, path.getComponent( i ) );
            if ( element == null )
            {
                return( null );
            }
        }

        // Captured before detaching; for a non-leaf element this is null.
        String value = getValueFromNode( element );

        Node parent = element.getParentNode();
        if ( parent != null )
        {
            parent.removeChild( element );

            // drop the parser's remaining text nodes from the parent
            NodeList list = parent.getChildNodes();
            // Iterates backwards because removing a child shifts the later indexes of the live
            // NodeList.
            for ( int i = list.getLength() - 1; i >= 0; i-- )
            {
                Node child = list.item( i );
                // Only parser-created text nodes are dropped; text added by set is not a
                // DeferredTextImpl and stays.
                if ( child instanceof DeferredTextImpl)
                {
                    parent.removeChild( child );
                }
            }
            // A parent left empty is pruned as well, one level only; the root element is always
            // kept.
            if ( ! parent.hasChildNodes() && parent != m_document.getDocumentElement() && parent.getParentNode() != null )
            {
                parent.getParentNode().removeChild( parent );
            }
        }

        return( value );
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#validate()
     */
    public void validate() throws ConfigServiceException
    {
        // @todo validateTypeData
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#save()
     */
    public void save() throws Exception
    {
        // A document built from type and version has no file yet, so the target must come from
        // saveAs first.
        if ( isNew() )
        {
            throw( new Exception( "File is new - use saveAs to specify file name" ) );
        }

        saveAs( m_file );
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#saveAs(java.io.File)
     */
    public void saveAs(File file) throws Exception
    {
        // The target becomes the current file, so later save calls write here and isNew turns
        // false.
        m_file = file;

        writeFile( m_file, this.toString() );
    }

    /*
     * @see com.bradetec.mx.config.IInitialValues#toString()
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // The XML declaration and line breaks are written by hand; the output does not come from a
        // DOM serializer.
        buffer.append( "<?xml version=\"1.0\" ?>" ).append( "\r\n" );

        toString( buffer, 0, m_document.getDocumentElement() );

        return( buffer.toString() );
    }

    /**
     * Checks that the specified type/version exists in the DS
     *
     * @param type Type to check
     * @param version version to check
     * @throws Exception if the type could not be loaded from the DS
     */
    private void confirmType( String type, String version ) throws Exception
    {
        try
        {
            // Only the checked ConfigServiceException is reworded; other exceptions propagate
            // unchanged.
            m_server.loadConfigType( type, version );
        }
        catch (ConfigServiceException e)
        {
            throw( new Exception( "ConfigType '" + type + "' v" + version + " is not in the DS" ) );
        }
    }

    private Element getChildElement( Element element, String name )
    {
        NodeList list = element.getChildNodes();
        for ( int i = 0; i < list.getLength(); i++ )
        {
            Node child = list.item( i );
            // The first child with a matching name wins. The cast assumes only elements can match,
            // which holds because text and comment nodes have names starting with '#'.
            if ( child.getNodeName().equals( name ) )
            {
                return( ( Element )child );
            }
        }

        return( null );
    }

    /**
     * Recursive pretty printer, four spaces per level. A leaf is written on one line without its
     * attributes; other elements list their attributes, then their element children, then the
     * closing tag. Markup characters in text and attribute values are escaped.
     */
    private void toString( StringBuffer buffer, int level, Element element )
    {
        buffer.append( pad( level ) ).append( "<" ).append( element.getNodeName() );

        String value = getValueFromNode( element );
        if ( value != null )
        {
            buffer.append( ">" ).append( escape( value ) ).append( "</" ).append( element.getNodeName() ).append( ">" ).append( "\r\n" );
        }
        else
        {
            NamedNodeMap attributes = element.getAttributes();
            if ( attributes != null && attributes.getLength() > 0 )
            {
                    for ( int i = 0; i < attributes.getLength(); i++)
                    {
                        Attr attribute = (Attr)attributes.item( i );
                        buffer.append( " " );
                        buffer.append( attribute.getName() ).append( "=" ).append( '"' ).append( escape( attribute.getValue() ) ).append( '"' );
                    }
            }
            buffer.append( ">" ).append( "\r\n" );

            NodeList list = element.getChildNodes();
            for ( int i = 0; i < list.getLength(); i++ )
            {
                if ( list.item( i ) instanceof Element )
                {
                    toString( buffer, level + 1, ( Element )list.item( i ) );
                }
            }

            buffer.append( pad( level ) ).append( "</" ).append( element.getNodeName() ).append( ">" ).append( "\r\n" );
        }
    }

    private static String escape( String text )
    {
        StringBuffer buffer = new StringBuffer();
        for ( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch ( c )
            {
                case '&':  buffer.append( "&amp;" );  break;
                case '<':  buffer.append( "&lt;" );   break;
                case '>':  buffer.append( "&gt;" );   break;
                case '"':  buffer.append( "&quot;" ); break;
                case '\'': buffer.append( "&apos;" ); break;
                default:   buffer.append( c );
            }
        }

        return( buffer.toString() );
    }

    private String pad( int level )
    {
        StringBuffer buffer = new StringBuffer();
        for ( int i = 0; i < level; i++)
        {
            buffer.append( "    " );
        }

        return( buffer.toString() );
    }

    /**
     * Parses the whole string; only the root element is used by callers.
     */
    protected static Element getDocumentElement( final String xml ) throws Exception
    {
        return( getDocument( xml ).getDocumentElement() );
    }

    //
    // Utility methods
    //

    /**
     * Reads the contents of a file the returns it as a byte array
     *
     * @param fileName full file name of file to read
     * @return file contents as byte array
     * @throws Exception if the file does not exist or there is an error reading it
     */
    protected static byte[] readFile( final String fileName ) throws Exception
    {
        File file = new File( fileName );

        FileInputStream input = null;
        try
        {
            if ( ! file.exists() )
            {
                throw( new Exception( "File '" + file + "' does not exist" ) );
            }
            input = new FileInputStream( file );

            // available() is taken as the full file length and a single read is assumed to fill
            // the array, so a short read leaves trailing zero bytes.
            byte[] bytes = new byte[ input.available() ];
            input.read( bytes );

            return( bytes );
        }
        finally
        {
            if ( input != null )
            {
                input.close();
            }
        }
    }

    /**
     * Creates a new File and Writes the contents of the specified String to that file
     *
     * @param file file to write
     * @param data contents to write to file
     * @throws Exception if an error occurs
     */
    protected static void writeFile( final File file, final String data ) throws Exception
    {
        // Missing parent directories are created first; the result of mkdirs is not checked, so a
        // failure shows up as a FileWriter exception.
        File parent = file.getParentFile();
        if ( parent != null )
        {
            parent.mkdirs();
        }

        FileWriter writer = null;

        try
        {
            // Overwrites any existing file and uses the platform default charset.
            writer = new FileWriter( file );
            writer.write( data );
            writer.flush();
        }
        finally
        {
            if ( writer != null )
            {
                writer.close();
            }
        }
    }

    /**
     * Attaches the contents of the specified initial values file to the type information
     * contained in the file.  Note that there must be type information contained in the
     * initial values file.<br>
     *
     * This method will load a type from the DS (with the specified version) and then associates it
     * with the specified initial values contained within the file.
     *
     * @param server config server instance
     * @param ivFileName file containing initial values for a type
     * @return type in DS associated with the initial values configuration.
     * @throws Exception if any error occurs
     */
    public static final IConfigType attach( final IConfigServer server, final String ivFileName ) throws Exception
    {
        String xml = new String( readFile( ivFileName ) );

        Element documentElement  = getDocumentElement( xml );
        // getAttribute returns an empty string, not null, for a missing attribute, so these null
        // checks never fire for an absent type or version.
        String  type    = documentElement.getAttribute( TYPE_ATTR_NAME);
        String  version = documentElement.getAttribute( VERSION_ATTR_NAME);
        if ( type == null )
        {
            throw( new Exception( "Type information missing from '" + ivFileName + "'" ) );
        }
        if ( version == null )
        {
            throw( new Exception( "Version information missing from '" + ivFileName + "'" ) );
        }

        // ConfigTypeImpl is assumed below; the raw file text, not a re-serialized form, is what
        // gets attached.
        IConfigType ct = server.loadConfigType( type, version );
        if ( ct == null )
        {
            throw( new Exception( "Type '" + type + "' v" + version + " not found in DS" ) );
        }

        ( ( ConfigTypeImpl )ct ).setInitialValues( xml );

        return( ct );
    }

    /**
     * Attaches the contents of the specified initial values file to the type information
     * contained in the file.  The type must already be loaded
     *
     * @param ct config type instance
     * @param ivFileName file containing initial values for a type
     * @return type in DS associated with the initial values configuration.
     * @throws Exception if any error occurs
     */
    public static final IConfigType attach( final IConfigType ct, final String ivFileName ) throws Exception
    {
        String xml = new String( readFile( ivFileName ) );

        Element documentElement  = getDocumentElement( xml );
        String  type    = documentElement.getAttribute( TYPE_ATTR_NAME);
        String  version = documentElement.getAttribute( VERSION_ATTR_NAME);
        if ( type == null )
        {
            throw( new Exception( "Type information missing from '" + ivFileName + "'" ) );
        }
        if ( version == null )
        {
            throw( new Exception( "Version information missing from '" + ivFileName + "'" ) );
        }

        // The file's type and version are read only for this message; they are never compared with
        // ct.
        if ( ct == null )
        {
            throw( new Exception( "Type '" + type + "' v" + version + " not found in DS" ) );
        }

        ( ( ConfigTypeImpl )ct ).setInitialValues( xml );

        return( ct );
    }

    /**
     * Applies the specified initial values to the specified config bean
     *
     * @see #attach(IConfigServer, String)
     * @param configBean bean to be updated
     * @param intialValuesXML initial values in XML format
     * @throws ConfigServiceException if any error occurs
     */
    public static final void apply( IConfigBean configBean, String intialValuesXML ) throws ConfigServiceException
    {
        try
        {
            // Only element children of the root are applied; whitespace text between them is
            // skipped.
            NodeList nodes = getDocumentElement( intialValuesXML ).getChildNodes();

            for ( int i = 0; i < nodes.getLength(); i++)
            {
                if ( nodes.item( i ) instanceof Element )
                {
                    _apply( configBean, ( Element )nodes.item( i ) );
                }
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("apply", e);
        }
    }


    private static void _apply( IAttributeMap attributeMap, Element element ) throws ConfigServiceException
    {
        try
        {
            String  elementName = element.getNodeName();
            Object  value;

            // determine whether the node is an atttribute (simple), a map or list
            int type = getAttributeTypeFromNode( element );

            switch( type )
            {
                case TYPE_MAP:
                    // An existing nested map is reused so values merge into it; otherwise one is
                    // created and read back so the instance held by the parent is the one filled.
                    IAttributeMap innerMap = (IAttributeMap)attributeMap.getAttribute( elementName );
                    if ( innerMap == null )
                    {
                        attributeMap.setAttribute( elementName, attributeMap.createAttributeMap( elementName ) );
                        innerMap = (IAttributeMap)attributeMap.getAttribute( elementName );
                    }

                    NodeList nodes = element.getChildNodes();
                    for ( int i = 0; i < nodes.getLength(); i++)
                    {
                        if ( nodes.item( i ) instanceof Element )
                        {
                            _apply( innerMap, ( Element )nodes.item( i ) );
                        }
                    }
                    break;

                case TYPE_LIST:
                    // @todo create support for multi-valued attributes
                    throw( new Exception( "AttributeList not supported!" ) );

                case TYPE_VALUE:
                    // The text goes through the attribute's description validation first, so an
                    // unknown name or bad value fails here.
                    value = attributeMap.getAttributeDescription().getAttributeDescription( elementName ).validate( getValueFromNode( element ) );

                    // if it is a config reference - then do something with it
                    // @todo do something with a config reference
                    if ( value instanceof ConfigReference )
                    {
                        ConfigReference ref = (ConfigReference)value;
                        System.out.println( "Config Reference Attribute " + ref.getElementName() );
                    }

                    attributeMap.setAttribute( elementName, value );
                    break;
            }           
        }
        catch (Exception e)
        {
        	// Every failure, including the unsupported list case, is wrapped with the same fixed
        	// message.
        	throw new ConfigServiceException("test",e);
        }
    }

    private static int getAttributeTypeFromNode( Element element ) throws Exception
    {
        // first check if there is a type attribute
        String type = element.getAttribute( "type" );
        // An explicit type attribute takes precedence over structure; any value other than map or
        // list is rejected.
        if ( type != null && type.trim().length() > 0 )
        {
            if ( type.equals( "map" ) ) return( TYPE_MAP  );
            if ( type.equals( "list") ) return( TYPE_LIST );

            // if none of these throw a Exception
            throw( new Exception( "Not a supported type '" + type + "'" ) );
        }

        // if type not provided then based on structure of children
        // 1. no child nodes -> TYPE_MAP
        // 2. a single text child node -> TYPE_VALUE
        // 3. anything else -> TYPE_MAP
        NodeList nodes = element.getChildNodes();
        if ( nodes == null || nodes.getLength() == 0 )
        {
            return( TYPE_MAP );
        }

        // Only a single text child counts as a value; an empty element or one with element
        // children is treated as a map.
        if ( nodes.getLength() == 1 && nodes.item( 0 ) instanceof Text )
        {
            return( TYPE_VALUE );
        }

        return( TYPE_MAP );
    }

    private static String getValueFromNode( Element element )
    {
        NodeList nodes   = element.getChildNodes();

        // Whitespace-only formatting around child elements makes more than one node, so only a
        // pure text child yields a value, trimmed.
        if (  nodes != null && nodes.getLength() == 1 && nodes.item( 0 ) instanceof Text )
        {
            return ( ( Text )nodes.item( 0 ) ).getNodeValue().trim();
        }
        else
        {
            return( null );
        }
    }

    private static DocumentBuilderFactory getFactory()
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        // Both setValidating and the SAX validation feature are turned off.
        factory.setValidating( false );
        factory.setNamespaceAware( true );

        factory.setAttribute( "http://xml.org/sax/features/validation", Boolean.FALSE );

        // do not resolve external entities or external DTDs
        factory.setAttribute( "http://xml.org/sax/features/external-general-entities", Boolean.FALSE );
        factory.setAttribute( "http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE );
        factory.setAttribute( "http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE );

        return( factory );
    }

    /**
     * Creates a document from an XML String
     *
     * @param xml XML String
     * @return Document instance
     * @throws Exception on any error levels
     *
     */
    public static Document getDocument( String xml ) throws Exception
    {
        DocumentBuilder builder = getFactory().newDocumentBuilder();

        // Warnings are thrown as well, so any parser diagnostic aborts the parse rather than being
        // logged.
        builder.setErrorHandler(new ErrorHandler()
        {
            public void warning(SAXParseException exception) throws SAXException
            {
                throw( exception );
            }

            public void error(SAXParseException exception) throws SAXException
            {
                throw( exception );
            }

            public void fatalError(SAXParseException exception) throws SAXException
            {
                throw( exception );
            }
        } );

        return( builder.parse( new InputSource( new StringReader( xml ) ) ) );
    }

    /**
     * Dotted paths used only by main below.
     */
    private static final IConfigPath TEST1_ATTR = ConfigFactory.createConfigPath( "MONITORING.STATUS_POLL_INTERVAL" );
    private static final IConfigPath TEST2_ATTR = ConfigFactory.createConfigPath( "COMPONENTS.entry0.CONFIG_REF" );
    private static final IConfigPath TEST3_ATTR = ConfigFactory.createConfigPath( "DOMAIN_NAME" );
    private static final IConfigPath TEST4_ATTR = ConfigFactory.createConfigPath( "COMPONENTS.entry0.DEPLOYMENT_PARAMETERS.aUniqueKey.value" );


    public static void main(String[] args)
    {
        ConfigServerUtility csu = null;

        try
        {
            csu = new ConfigServerUtility();

            // Connection settings are fixed here; "<password>" is passed as given.
            csu.connect( "Domain1", "localhost", "Administrator", "<password>", true );

            IInitialValues iv = new InitialValuesImpl( new File("C:\\SonicMQ62\\MQ6.2\\schema\\mf\\Container.iv"), csu.getConfigServer() );

            System.out.println( iv.toString() );

            System.out.println( TEST1_ATTR + " = " + iv.get( TEST1_ATTR ) );
            System.out.println( TEST2_ATTR + " = " + iv.get( TEST2_ATTR ) );

            // Removes before set so set builds fresh elements.
            iv.remove( TEST1_ATTR );
            iv.remove( TEST3_ATTR );
            iv.set( TEST1_ATTR, "23232" );
            iv.set( TEST4_ATTR, "this is a test" );
            System.out.println( TEST4_ATTR + " = " + iv.get( TEST4_ATTR ) );
            System.out.println( iv );

            iv.saveAs( new File( "C:\\SonicMQ62\\MQ6.2\\schema\\mf\\Test.iv" ) );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if ( csu != null )
            {
                try
                {
                    csu.disconnect();
                }
                catch (ConfigServiceException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
