package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.xml.Validator;

import java.io.StringReader;

/**
 * Factory methods for creating IDirElement instances.
 */
public final class ElementFactory {

    /**
     * Simple element factory.
     * @param type type
     * @param name name
     * @param elementClass elementClass
     * @return an instance of IDirElement
     */
    public static IDirElement createElement(String type, String name, String elementClass)
    {
        // A plain element with no version flag and no instance id.
        return new Element(type, name, elementClass);
    }
    
    /**
     * Element factory with a versioning flag.
     * @param type type
     * @param name name
     * @param elementClass elementClass
     * @param versioned versioning flag passed to the element
     * @return an instance of IDirElement
     */
    public static IDirElement createElement(String type, String name, String elementClass, boolean versioned)
    {
        // Same as createElement, with the versioning flag handed to the element.
        return new Element(type, name, elementClass, versioned);
    }

    /**
     * Instance element factory.
     * @param type type
     * @param name name
     * @param elementClass elementClass
     * @param instanceid instance id
     * @return an instance of IDirElement
     */
    public static IDirElement createInstanceElement(String type, String name, String elementClass, String instanceid)
    {
        // The element takes instanceid as its instance identifier.
        return new Element(type, name, elementClass, instanceid);
    }

    /**
     * Creates an element from an XML document.
     * @param xml the XML document
     * @param handlerName the content handler used for the conversion
     * @return an instance of IDirElement
     */
    public static IDirElement importFromXML(String xml, String handlerName) throws InvalidXMLException
    {
        // Null and empty input are turned away before any parser is built.
        if(xml == null || xml.length() == 0) {
                throw new InvalidXMLException("XML file can't be empty");   
            }
        
            StringReader reader = new StringReader(xml);

        // The first reader is used up by the validation pass, so a new one is made for the second
        // pass.
        Validator v = new Validator( reader );
        v.createSAXParser();
        // Parsing runs with no directory service attached.
        v.setDirectoryService(null);   
        
        // First run to do the actual validation.
        v.setValidation( true );
        try {
        // This pass only validates; no content handler is set yet, so any invalid XML fails before
        // conversion.
        v.parseData();

        // Pass two must read from a fresh reader because the first one is already at its end.
        v.resetXMLData( new StringReader( xml ) );

        // Second run to do the conversion.
        v.setContentHandler( handlerName );
        // The conversion pass builds the element through the named content handler.
        v.parseData(); }
        catch (Exception e) {
            // The parse exception is replaced, so only its message reaches the caller.
            throw new InvalidXMLException(e.getMessage()); }

        // Returns whatever the handler built; this code does not check it for null.
        IDirElement e = v.getContentHandler().getElement();

        return e;
    }

    /**
     * Imports all elements from an XML document.
     * @param xml the XML document
     * @param handlerName the content handler used for the conversion
     * @return the imported elements
     */
    public static IDirElement[] importElementsFromXML(String xml, String handlerName) throws InvalidXMLException
    {
        if( xml == null || xml.length() == 0 ) {
                throw new InvalidXMLException("XML file can't be empty"); }

        StringReader reader = new StringReader( xml );

        Validator v = new Validator( reader );
        // Must be set before parsing so the handler keeps every element, not only the last one.
        v.setKeepElements( true );
        v.createSAXParser();
        v.setDirectoryService( null );   
        
        // First run to do the actual validation.
        v.setValidation( true );
        try {
        v.parseData();

        v.resetXMLData( new StringReader( xml ) );

        // Second run to do the conversion.
        v.setContentHandler( handlerName );
        v.parseData(); }
        catch ( Exception e ) {
            throw new InvalidXMLException( e.getMessage() ); }

        IDirElement[] e = v.getContentHandler().getElements();

        return e;
    }

    /**
     * Version of this function that simply returns ONE element
     */
    public static IDirElement importElementFromXML(String xml, String handlerName, String storageType) throws InvalidXMLException
    {
        // All elements are parsed and validated even though only one is returned.
        IDirElement[] e = importElementsFromXML( xml, handlerName );

        // Return the first element of the requested type.
        for( int i = 0; i < e.length; i++ ) {
            // Throws NullPointerException if an element has no type.
            if( e[i].getIdentity().getType().equals( storageType ) ) {
                return e[i];
            }
        }

        // Null, not an exception, when no element of storageType is found.
        return null;
    }
}
