/*
 * A SAX content and lexical handler that rebuilds directory elements from an XML export of the
 * kind DirectoryBuilder writes. Parse events drive a stack. ElementID pushes a new element, and
 * AttributeSet, AttributeList and AttributeSetType push the containers they create or reach;
 * matching end tags pop them, so the stack top is where the next Attribute or ListItem writes. A
 * string value is held as pending until CDATA text, the next tag or an end tag settles it. When
 * ConfigElement ends, the finished element is stored, optionally kept in a list, and imported if a
 * service is set. Directory tags create directories in that service, and failures are rethrown as
 * SAX exceptions.
 */
package com.bradetec.mf.common.xml;

import com.bradetec.mf.common.IDSImport;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.ITypeCollection;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * This class helps in importing elements, attribute sets, attribute, etc... 
 * from a given XML and if specified then its valid contents are recreated
 * in Messages Flow Domain.  
 */

public class XMLDocumentHandler 
	extends DefaultHandler
	implements ContentHandler,
		LexicalHandler {
	
	/**
	 * Holds objects under construction: the element at the bottom, then attribute sets, lists, set
	 * types, or a NamedCollection waiting for its name. startDocument creates it, so no element
	 * may arrive before that.
	 */
	protected Stack elements = null;
	/**
	 * Set by ConfigElement so the next AttributeSet binds to the element's own top-level attribute
	 * set. It is cleared as soon as that happens.
	 */
	protected boolean topAttributeSet = false;
    protected IDirectoryAdminService m_directoryService = null;
    protected Locator m_locator = null;
    protected String  m_strDomain = null;
    /**
     * Replaced each time a ConfigElement closes, so getElement returns only the most recent
     * element.
     */
    protected IDirElement m_dirElement = null;
    /**
     * Filled only when setKeepElements(true) was called before parsing.
     */
    protected ArrayList m_elements = new ArrayList();

    /**
     * Gathers text only between startCDATA and endCDATA; characters outside CDATA are discarded.
     */
    protected StringBuffer m_contentCDATA = new StringBuffer();
    protected boolean m_isCData = false;
    /**
     * Holds at most one pending string attribute or list item. addStringAttribute consumes entry 0
     * and then clears the list.
     */
    protected ArrayList m_stringElements = new ArrayList(1);
    
    boolean m_keepElements = false;
    

    
    public XMLDocumentHandler() {
    }

    public void setDirectoryService (IDirectoryAdminService directoryService) {
        m_directoryService = directoryService;
    }
    

    
    /**
     * Left null, checkDomain accepts any Domain name. Otherwise the name must match exactly,
     * including case.
     */
    public void setDomainName (String name) {
        m_strDomain = name;
    }
    
    
    public void setKeepElements (boolean keep) {
        m_keepElements = keep;
    }
    
    public IDirElement getElement() {
        return m_dirElement;
    }
    
    public IDirElement[] getElements() {
        // Copies the kept elements in the order their ConfigElement tags closed; the array is
        // empty unless keeping was enabled.
        IDirElement [] elements = new IDirElement [m_elements.size()];
        m_elements.toArray (elements);
        return elements;
    }
    
    //---------------------------------------------------------------------
    // ContentHandler methods
    //---------------------------------------------------------------------
    
    
    public void setDocumentLocator (Locator locator) {
        // Attached to the SAXParseException thrown here, so errors report a position in the input.
        m_locator = locator;
    }
    
    
    public void startDocument() throws SAXException  {
        elements = new Stack();
	}

	
    public void characters(char[] ch, int start, int length) 
    {
        if (m_isCData) {
            m_contentCDATA.append (ch, start, length);
        }
    }

    
	public void startElement(String uri, String localpart, String rawname,
							 Attributes attributes) throws SAXException {
        try {
            
            //  MF file can contain only one Domain, we check if we create data for the right one
            if (localpart.equals("Domain")) {
                // Domain and Directory are handled before the dispatch below and do not flush a
                // pending string value.
                checkDomain (attributes.getValue("name"));
            }


            if (localpart.equals ("Directory")) {           
                createDirectory(attributes);
            }
            
            // ConfigElement only arms topAttributeSet; every other tag first settles any string
            // value that is still pending.
            if (localpart.equals ("ConfigElement")) {
                topAttributeSet = true;
            }
            else {
                // if we previously have a string element,  that means we didn't get a text value and will handle the
                // creation of that value first.
                handleLastElement();
                // Each create method below either pushes what it builds or writes into the current
                // stack top.
                if (localpart.equals ("ElementID")) {
                    createElement (attributes);
                }
                else if (localpart.equals ("AttributeSet")) {
                    createAttributeSet(attributes);
                }
                else if (localpart.equals ("AttributeList")) {
                    createAttributeList(attributes);
                }
                else if (localpart.equals ("AttributeSetType")) {
                    createAttributeSetType (attributes);
                }
                else if (localpart.equals ("AttributeName")) {
                    createAttributeName(attributes);
                }
                else if (localpart.equals ("Attribute")) {
                    createAttribute(attributes);
                }
                else if (localpart.equals("ListItem")) {
                    createListItem (attributes);
                }
            }
        }
        catch (Exception e) {
            // Config, directory and number-format failures from the create methods are all
            // rethrown with the locator, which ends the parse.
            throw new SAXParseException(e.getMessage(), m_locator, e);
        }

	}
	

	/*
	 * SAX 2.0.2 Methods (ContentHandler)
	 */
	public void endElement(String uri, String localpart, String rawname) 
		throws SAXException  {
        // if we previously have a string element,  that means we didn't get a text value and will handle the
        // creation of that value first.
        handleLastElement();
            
		// By here handleLastElement has stored any string that got no CDATA. For example,
		// <Attribute type="string" name="a" value="v"/> stores "v"; without a value attribute it
		// stores "". Each pop matches a push made by the start tag, including a set whose
		// NamedCollection was swapped for the real set by AttributeName.
		if (localpart.equals("AttributeSet")) {
			elements.pop();
		}
		
		else if (localpart.equals("AttributeList")) {
			elements.pop();
		}
		
		else if (localpart.equals("AttributeSetType")) {
			elements.pop();
		}
		else if (localpart.equals ("ConfigElement")) {
            // The element pushed by ElementID is read and kept or imported while it is still on
            // the stack, and only then popped.
            m_dirElement = (IDirElement)elements.peek();
            if (m_keepElements)
                m_elements.add(m_dirElement);
            if (m_directoryService != null) {
                addElementToDS (m_dirElement);
            }
			elements.pop();
		}			
	}	
	
    private void handleLastElement() throws SAXException {
        // A single pending entry means the string never received CDATA text, so the value from its
        // tag is used.
        if (m_stringElements.size() == 1) {
            addStringAttribute (null);
        }
    }
    
    
	public void endDocument() 
        throws SAXException {
	}


    public void startCDATA() throws SAXException {
        m_isCData = true;
    }
	
    
    public void endCDATA() throws SAXException {
        m_isCData = false;
        // These two replacements turn the escaped CDATA markers found in the text back into real
        // ones. The result becomes the pending string's value; with nothing pending,
        // addStringAttribute throws, so CDATA is only valid inside a string Attribute or ListItem.
        String tmp = XMLStringWriter.replaceAll (m_contentCDATA.toString(), "<![_MF_CDATA[", "<![CDATA[");
        String data = XMLStringWriter.replaceAll (tmp, "]_MF_]>", "]]>");
        
        addStringAttribute (data);
        m_contentCDATA.setLength (0);
    }
        

    public void comment(char[] ch, int start, int length) throws SAXException {
    }
    
    
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
    }
    
    public void endDTD() throws SAXException {
    }

    public void startEntity(String name) throws SAXException {
    }
    
    public void endEntity(String name) throws SAXException {
    }

    
    
	// Private methods
    private void addElementToDS (IDirElement dirElement) throws SAXException {
        // The service must also implement IDSImport, and it receives whatever doneUpdate returns.
        // On failure the stack and service are dropped before the rethrow, so this handler imports
        // nothing further.
        try {
            ((IDSImport)m_directoryService).importedElement(dirElement.doneUpdate());
        }
        catch (Exception e) {
            cleanup();
            throw new SAXParseException (e.getMessage(), m_locator, e);
        }
    }

       private void createDirectory(Attributes attributes) throws SAXException {
    	// Directory tags need a service. An existing directory is left unchanged; otherwise any
    	// missing parents are created top-down before the directory itself. Any error, including
    	// an element already holding the name, becomes a SAXException.
    	if(m_directoryService == null)
    		throw new SAXException("Directory element can't be specified.");
    	
        String      dirName = attributes.getValue ("name");
        try {
        	if(!checkDirectoryExistance(dirName)) {
        		buildParentDirectories(dirName);
        		m_directoryService.createDirectory(dirName);
        	}
        }
        catch (Exception ex) {
        	throw new SAXException(ex.getMessage(),ex);
        }
    }
    
    /**
     * Construct parent directories of dirName if they are not already there
     * @param dirName
     */
    private void buildParentDirectories(String dirName) throws DirectoryServiceException, VersionOutofSyncException, ConfigException {
    	
    	EntityName name = new EntityName(dirName);
    	String[] parentsList = name.getNameComponents();
    	
    	String fullName = "";
    	// With components a, b and c, the loop checks and, if needed, creates "/a" and then
    	// "/a/b". It stops before the last component, which createDirectory makes itself.
    	if(parentsList.length == 0) return;
    	
    	for(int i = 0; i < parentsList.length - 1;i++) {
    		fullName = fullName + '/' + parentsList[i];
    		if(!checkDirectoryExistance(fullName))
    			m_directoryService.createDirectory(fullName);
    	}
    }

	/**
	 * @param fullName
	 * @return true if fullName is a directory node and false otherwise
	 */
	private boolean checkDirectoryExistance(String fullName)
		throws DirectoryServiceException, VersionOutofSyncException {

		boolean exist = false;

		// A null identity means the name is free. A non-null identity that is not an element
		// counts as an existing directory.
		IIdentity identity = m_directoryService.getIdentity(fullName);
		if(identity instanceof IElementIdentity)
			throw new DirectoryServiceException("Can't create directory, domain contain element with same name");
		if(identity != null) exist = true;
		return exist;
	}

    private void createElement (Attributes attributes) {
        String          name            = attributes.getValue ("name");
        String          type            = attributes.getValue ("type");
        String releaseVersion = attributes.getValue("releaseVersion");

        // The new element stays at the bottom of the stack until its ConfigElement ends. Each of
        // the three tag attributes may be null if it is missing.
        IDirElement configElement = ElementFactory.createElement (name, type, releaseVersion);         
        elements.push(configElement);
    }


    private void createAttributeSet(Attributes attributes) throws AttributeSetTypeException, ReadOnlyException, ConfigException  {
        IAttributeSet     attrSet = null; 
        
        // The first AttributeSet after ConfigElement reuses the element's own attribute set, so
        // nothing new is created here.
        if (topAttributeSet) {
            attrSet = ((IDirElement)elements.peek()).getAttributes(); 
            topAttributeSet = false;
        }
        else {
            Object parent = elements.peek();
            
            // A set nested inside a set needs the name from a following AttributeName, so a
            // placeholder of type 1 is pushed. It keeps this tag's attributes, such as type, until
            // then.
            if (parent instanceof IAttributeSet) {
                // we should create a named collection object first and 
                // set the attribute set type which may follow
                NamedCollection attrs = new NamedCollection (1);
                attrs.setAttributes(attributes);
                elements.push(attrs);
            }
            else if (parent instanceof IAttributeList) {
                // Inside a list the new set is an unnamed item appended to that list. If a type is
                // given, getAttributeSetType looks it up on the list itself, since the list is
                // still the stack top.
                IAttributeSetType   setType         = null;
                String              type            = attributes.getValue ("type");
                
                if (type != null)
                    setType = getAttributeSetType(type);
                attrSet = ((IAttributeList)parent).addNewAttributeSetItem(setType);
            }
            else if (parent instanceof NamedCollection) {
                // we can't specify type for the inner collection.
                cleanup();
                throw new ConfigException ("Parent element must have a name, which specified as 'name' attribute of AttributeName element.");
            }
        }
        // Only sets obtained directly are pushed here. In the named case the placeholder is
        // already on the stack, and AttributeName later replaces it.
        if (attrSet != null) {
            elements.push(attrSet);
        }
    }
    
    
    /**
     * Follows the same pattern as createAttributeSet: a list inside a set waits for its name
     * behind a type 0 placeholder, while a list inside a list is appended directly as an item.
     */
    private void createAttributeList(Attributes attributes) throws AttributeSetTypeException, ReadOnlyException, ConfigException {
        IAttributeList    attrList = null; 

        Object parent = elements.peek();
        
        if (parent instanceof IAttributeSet) {
            // we should create a named collection object first and set the attribute set type which may follow
            NamedCollection attrs = new NamedCollection (0);
            attrs.setAttributes(attributes);
            elements.push(attrs);
        }
        else if (parent instanceof IAttributeList) {
            attrList = ((IAttributeList)parent).addNewAttributeListItem();
        }
        else if (parent instanceof NamedCollection) {
            // we can't specify type for the inner collection.
            cleanup();
            throw new ConfigException ("Parent element must have a name, which specified as 'name' attribute of AttributeName element.");
        }
        if (attrList != null) {
            elements.push(attrList);
        }
    }



    
    

    /**
     * A set type must come after the AttributeName of its collection, so no placeholder may be on
     * top. The type is found or created, then pushed so that following AttributeName tags add
     * attribute names to it.
     */
    private void createAttributeSetType (Attributes attributes) throws ReadOnlyException, ConfigException, AttributeSetTypeException {
        // we already have name specified in the AttributeName element.
        checkIsNamedCollectionAndCleanup();        
        IAttributeSetType attrSetType = getAttributeSetType (attributes.getValue("name"));
        if (attrSetType != null) { 
            elements.push(attrSetType);
        }
    }


    private IAttributeSetType getAttributeSetType (String type) throws AttributeSetTypeException, ReadOnlyException, ConfigException {
        // Reuses an existing type with this name or creates one. The stack top must be an
        // ITypeCollection.
        ITypeCollection  parent = (ITypeCollection)elements.peek();
        
        IAttributeSetType attrSetType = parent.getAttributeSetType(type);
        if (attrSetType == null) {
            attrSetType = parent.createAttributeSetType(type);
        }
        return attrSetType;
    }

    
    /**
     * Type names match without regard to case, and a type that is not listed is ignored. A value
     * attribute left out falls back to a default, for example 0 for integer and false for boolean.
     */
    private void createAttribute(Attributes attributes) throws AttributeSetTypeException, ReadOnlyException, ConfigException {
        checkIsNamedCollectionAndCleanup();
        
        String                  name = attributes.getValue ("name");
        String                  value = attributes.getValue ("value");
        String                  type = attributes.getValue ("type");
        
        // The stack top must be an attribute set at this point.
        IAttributeSet   parent = (IAttributeSet)elements.peek();
        
        if (type.equalsIgnoreCase ("integer")) {
            parent.setIntegerAttribute (name, new Integer(value == null ? "0" : value));
        }
        else if (type.equalsIgnoreCase ("long")) {
            parent.setLongAttribute (name, new Long (value == null ? "0" : value));
        }
        else if (type.equalsIgnoreCase ("boolean")) {
            parent.setBooleanAttribute (name, new Boolean (value == null ? "false" : value));
        }
        else if (type.equalsIgnoreCase ("bigdecimal")) {
            parent.setDecimalAttribute (name, new BigDecimal (value == null ? "0" : value));
        }
        else if (type.equalsIgnoreCase ("string")) {
            // would come as a xml text.
            String strValue = value == null ? "" : value;
            // The string is not stored yet. The value attribute here is only a fallback, used when
            // no CDATA text arrives before the next tag or this end tag.
            m_stringElements.add (new StringAttributeInfo(name, strValue, parent));
        }
        else if (type.equalsIgnoreCase ("reference")) {
            parent.setReferenceAttribute (name, new Reference (value == null ? "" : value));
        }
        else if (type.equalsIgnoreCase ("bytes")) {
            byte[] bytes = ByteStringConverter.getBytesFromString (value == null ? "" : value);
            parent.setBytesAttribute (name, bytes);
        }
        else if (type.equalsIgnoreCase ("date")) {
            parent.setDateAttribute (name, new Date (value == null ? "January 1, 1970" : value));
        }
        
    }

    
    /**
     * Works like createAttribute but appends items to the list on the stack top, in document
     * order.
     */
    private void createListItem(Attributes attributes) throws ReadOnlyException, ConfigException {
        checkIsNamedCollectionAndCleanup();
        
        String      value = attributes.getValue ("value");
        String      type = attributes.getValue ("type");
        
        IAttributeList  parent = (IAttributeList)elements.peek();

        if (type.equalsIgnoreCase ("integer")) {
            parent.addIntegerItem (new Integer (value == null ? "0" : value));
        }
        else if (type.equalsIgnoreCase ("long")) {
            parent.addLongItem (new Long (value == null ? "0" : value));
        }
        else if (type.equalsIgnoreCase ("boolean")) {
            parent.addBooleanItem (new Boolean (value == null ? "false" : value));
        }
        else if (type.equalsIgnoreCase ("bigdecimal")) {
            parent.addDecimalItem (new BigDecimal (value == null ? "0" : value));
        }
        else if (type.equalsIgnoreCase ("string")) {
            // would come as a xml text.
            String strValue = value == null ? "" : value;
            // A list item has no name, so the name is left empty; addStringAttribute does not use
            // it for lists.
            m_stringElements.add (new StringAttributeInfo("", strValue, parent));
        }
        else if (type.equalsIgnoreCase ("reference")) {
            parent.addReferenceItem (new Reference (value == null ? "" : value));
        }
        else if (type.equalsIgnoreCase ("bytes")) {
            byte[] bytes = ByteStringConverter.getBytesFromString(value == null ? "" : value);
            parent.addBytesItem (bytes);
        }
        else if (type.equalsIgnoreCase ("date")) {
            parent.addDateItem (new Date (value == null ? "January 1, 1970" : value));
        }
    }

    // a named collection on top of the stack is still waiting for its AttributeName
    private void checkIsNamedCollectionAndCleanup() throws ConfigException {
        // A placeholder on top means its AttributeName has not arrived, so a value cannot be
        // placed yet.
        if (elements.peek() instanceof NamedCollection) {
            cleanup();
            throw new ConfigException ("Parent element must have a name, which specified as 'name' attribute of AttributeName element.");
        }
    }

    private void createNewListItem(Object parent, Attributes attributes) {
    }
    
    
    private void createDeletedListItem(Object parent, Attributes attributes) {
    }
        
    
    
    // when we create an attribute and list we keep name, type object in the stack
    private void createAttributeName(Attributes attributes) throws ReadOnlyException, AttributeSetTypeException, ConfigException {
        // With a placeholder on top, the name completes it: the placeholder is popped, and the
        // real list or set is created under the set now on top and pushed. On a set type the name
        // is added to that type. In any other position the tag is ignored.
        Object parent = elements.peek();
        if (parent instanceof NamedCollection) {
            NamedCollection attrs = (NamedCollection)elements.pop();
            createNamedCollection (attributes.getValue ("name"), attrs);
        }
        else if (parent instanceof IAttributeSetType) {           
            ((IAttributeSetType)parent).addAttributeName (attributes.getValue("name"));
        }
    }
    
    
    // creates the named attribute list (type 0) or attribute set under the current attribute set
    private void createNamedCollection (String name, NamedCollection attrs) throws AttributeSetTypeException, ReadOnlyException, ConfigException {
        // For example, <AttributeSet type="T"> inside a set followed by <AttributeName name="n">
        // creates set n of type T. T is found or created on the parent set, which is the stack top
        // again once the placeholder is popped.
        Object parent = elements.peek();
        
        if (attrs.getType() == 0) {
            IAttributeList attrList = ((IAttributeSet)parent).createAttributeList(name);
            elements.push (attrList );
        }
        else {
            IAttributeSetType   setType = null;
            String      type = attrs.getValue("type");
            if (type != null) {
                setType = getAttributeSetType (type);
            }
            IAttributeSet attrSet = ((IAttributeSet)parent).createAttributeSet (name, setType);
            elements.push (attrSet);
        }
    }


    private void checkDomain (String domainName) throws InvalidXMLException {
        //check if no domain name was entered, we create the data to whatever domain is the directory service connected to
        if  (m_strDomain == null) return;
        
        // Only an exact, case-sensitive match passes.
        if (! domainName.equals(m_strDomain)) {
            throw new InvalidXMLException ("Can't import data from different domain");
        }
    }
    
    
    /**
     * Stores the first pending entry: a set gets a named string attribute, and a list gets a new
     * item. Text passed in from CDATA takes priority over the tag's value attribute. When nothing
     * is pending this throws, which is how text in any other place is rejected.
     */
    private void addStringAttribute (String valueParam) throws SAXException {
        String value = valueParam;
        
        if (m_stringElements.size() == 0) {
            throw new SAXException ("(#PCDATA) can be entered for 'string' type only.");
        }
        StringAttributeInfo attrInfo = (StringAttributeInfo)m_stringElements.get(0);
        Object parent = attrInfo.getParent();
        if (value  == null) {
            value = attrInfo.getValue();
        }
        try {
            if (parent instanceof IAttributeSet) {
                ((IAttributeSet)parent).setStringAttribute (attrInfo.getName(), value);
            }
            else if (parent instanceof IAttributeList) {
                ((IAttributeList)parent).addStringItem (value);
            }
        }
        catch (Exception ex) {
            throw new SAXException (ex);
        }
        // The pending entry is cleared only after it is stored, so a failed store leaves it in
        // place.
        m_stringElements.clear();
    }

	/**
	 * Releases the parsing state after a failure.
	 */
	private void cleanup() {
		// Drops the stack, service, last element and locator. startDocument rebuilds the stack,
		// but the service must be set again before any further import.
		elements.removeAllElements();
		elements = null;
        if (m_directoryService != null) {
            m_directoryService = null;
        }
        m_dirElement = null;
        m_locator = null;
	}

    /**
     * Placeholder for a nested list (type 0) or set (type 1) until AttributeName supplies its
     * name. It keeps the opening tag's attributes by local name, so the set's type can be read
     * later.
     */
    class NamedCollection {
        private HashMap m_attrs = null;
        private int     m_collectionType;
        
        NamedCollection (int type) {
            m_collectionType = type;
        }
        
        private void setAttributes(Attributes attrs) {
            m_attrs = new HashMap (attrs.getLength());
            for (int i = 0; i < attrs.getLength(); ++i) {
                m_attrs.put (attrs.getLocalName (i), attrs.getValue(i));
            }
        }
        
        private String getValue(String attrName) {
            return (String)m_attrs.get(attrName);
        }
        
        private int getType() {
            return m_collectionType;
        }
    }
    
    /**
     * A pending string value: its name (empty for list items), the fallback value from the tag,
     * and the set or list it belongs to.
     */
    class StringAttributeInfo {
        private String m_attrName = null;
        private String m_attrValue = null;
        private Object m_attrParent = null;
        
        StringAttributeInfo (String name, String value, Object parent) {
            m_attrName = name;
            m_attrValue = value;
            m_attrParent = parent;
        }
        
        
        protected String getName() {
            return m_attrName;
        }
        
        protected String getValue() {
            return m_attrValue;
        }
        
        protected Object getParent() {
            return m_attrParent;
        }
    }
    
}
