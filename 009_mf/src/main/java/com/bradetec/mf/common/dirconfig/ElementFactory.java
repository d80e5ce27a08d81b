/*
 * Static helpers that build directory elements, either directly through Element constructors or by
 * parsing an XML string. The import methods parse the string twice with a Validator: first a
 * validating pass with no directory service, then a pass over a fresh reader with a content
 * handler for the requested element name, from which the result is read. Any parse failure reaches
 * the caller as InvalidXMLException. importElementFromXML narrows the list from
 * importElementsFromXML to a single type.
 */
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.xml.Validator;

/**
 * A Factory that produces IDirectory elements for common configuration tasks
 *
 *
 */
public final class ElementFactory
{
    private String  m_binaryObjectDirectory = null;

    /**
     * Creates an element for the directory service
     */
    public static IDirElement createElement( String name, String namespace, String type )
    {
        return new com.bradetec.mf.common.config.impl.Element(
                                                                name,
                                                                namespace,
                                                                type
                                                            );
    }


    /**
     * Creates an element for the directory service
     */
    public static IDirElement createElement( String name, String namespace, String type, boolean isPrivate )
    {
        return new com.bradetec.mf.common.config.impl.Element(
                                                                name,
                                                                namespace,
                                                                type,
                                                                isPrivate
                                                            );
    }
    
    /**
     * Creates an instance element for the directory service
     */
    public static IDirElement createInstanceElement( String name, String namespace, String type, String version )
    {
        // The fourth argument is a version string, which selects a different Element constructor
        // from the boolean isPrivate overload.
        return new com.bradetec.mf.common.config.impl.Element(
                                                                name,
                                                                namespace,
                                                                type,
                                                                version
                                                            );
    }


    /**
     * Method importFromXML
     *
     *
     * @param xmlString
     * @param elementName
     *
     * @return
     *
     * @throws InvalidXMLException
     *
     */
    public static IDirElement importFromXML(
        String xmlString,
        String elementName )
        throws InvalidXMLException
    {
        // Null or empty input is rejected before any parser is created.
        if ( xmlString==null||xmlString.length()==0 ) {
            throw new InvalidXMLException( "XML file can't be empty" );
        }

        java.io.Reader xmlReader = new java.io.StringReader( xmlString );

        Validator v = new Validator( xmlReader );

        //initialize parser
        v.createSAXParser();

        v.setDirectoryService( null );

        v.setValidation( true );

        // The handler for elementName is only set after the first pass, so the returned element
        // comes from the second pass.
        try {

            //xml parse
            v.parseData();

            // The first parse consumed the original StringReader, so parsing again needs a new
            // reader over the same string.
            v.resetXMLData( new java.io.StringReader( xmlString ) );
            v.setContentHandler( elementName );

            v.parseData();
        } catch ( Exception e ) {
            // Only the message of whatever failed is passed into the InvalidXMLException.
            throw new InvalidXMLException( e.getMessage() );
        }

        v.getContentHandler().getElement();

        return v.getContentHandler().getElement();
    }


    /**
     * Method importElementsFromXML
     *
     *
     * @param xmlString
     * @param elementName
     *
     * @return
     *
     * @throws InvalidXMLException
     *
     */
    public static IDirElement[] importElementsFromXML(
        String xmlString,
        String elementName )
        throws InvalidXMLException
    {
        if ( xmlString==null||xmlString.length()==0 ) {
            throw new InvalidXMLException( "XML file can't be empty" );
        }

        java.io.Reader xmlReader = new java.io.StringReader( xmlString );

        Validator v = new Validator( xmlReader );

        // Set before createSAXParser. This is the only setup step that differs from importFromXML,
        // and the results are read with getElements rather than getElement.
        v.setKeepElements( true );

        //initialize parser
        v.createSAXParser();

        v.setDirectoryService( null );

        v.setValidation( true );

        try {

            //xml parse
            v.parseData();

            v.resetXMLData( new java.io.StringReader( xmlString ) );

            v.setContentHandler( elementName );

            v.parseData();
        } catch ( Exception e ) {
            throw new InvalidXMLException( e.getMessage() );
        }
        return v.getContentHandler().getElements();
    }


    /**
     * Method importElementFromXML
     *
     *
     * @param xmlString
     * @param elementName
     * @param elementType
     *
     * @return
     *
     * @throws InvalidXMLException
     *
     */
    public static IDirElement importElementFromXML(
        String xmlString,
        String elementName,
        String elementType )
        throws InvalidXMLException
    {
        // Empty or invalid XML throws the same InvalidXMLException as importElementsFromXML.
        IDirElement[] elements = importElementsFromXML( xmlString, elementName );

        // Returns the first element whose identity type matches elementType by case-sensitive
        // equals. The result is null when none match or when elementType is null.
        for ( int i = 0; i < elements.length; i++ ) {
            if ( elements[ i ].getIdentity().getType().equals( elementType ) ) {
                return elements[ i ];
            }
        }

        return null;
    }

}
