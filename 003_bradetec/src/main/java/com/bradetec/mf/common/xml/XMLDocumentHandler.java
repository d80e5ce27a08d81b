/*
 * Builds directory configuration elements from an XML document through SAX callbacks. Each start
 * tag is dispatched on its local name, and the object it creates is pushed on the `elements`
 * stack, so that nested tags attach to whatever is on top; the matching end tags pop them again.
 * At the end of each ConfigElement the finished element becomes the "last parsed element". It is
 * kept in a list if requested, and it is imported into the directory service if one is set. String
 * values are held pending in `m_stringElements` until CDATA text or the next tag commits them. The
 * setters must be called before parsing.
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

public class XMLDocumentHandler extends DefaultHandler
implements ContentHandler, LexicalHandler{

	/**
	 * Holds the objects being built. An IDirElement sits at the bottom, with attribute sets,
	 * lists, set types or NamedCollection placeholders above it; startDocument creates the stack
	 * fresh.
	 */
	protected Stack elements = null;
	/**
	 * Set by a ConfigElement start tag so that the next AttributeSet maps to the element's own
	 * root attribute set rather than creating a nested one.
	 */
	protected boolean topAttributeSet = false;
	protected IDirectoryAdminService m_directoryService = null;
	protected Locator m_locator = null;
	protected String m_strDomain = null;
	protected IDirElement m_dirElement = null;

	/**
	 * Filled only while m_keepElements is true; never cleared, so it accumulates across parses.
	 */
	protected ArrayList m_elements = new ArrayList();

	/**
	 * Collects text between startCDATA and endCDATA only; the buffer is reset after each CDATA
	 * section.
	 */
	protected StringBuffer m_contentCDATA = new StringBuffer();
	protected boolean m_isCData = false;

	/**
	 * Holds at most one pending string attribute or list item; size 1 means a value is still open
	 * to CDATA content.
	 */
	protected ArrayList m_stringElements = new ArrayList(1);
	
	boolean m_keepElements = false;

	public void setDirectoryService(IDirectoryAdminService dirService){
		m_directoryService = dirService;
	}

	public void setDomainName(String domainName) {
		m_strDomain = domainName;
	}
	
	/**
	 * 
	 * @param keepElements if true then all created elements stored in array and can be retrieved by getElements()
	 */
	public void setKeepElements(boolean keepElements){
		m_keepElements = keepElements;
	}
	
	/**
	 * @return last parsed element
	 */
	public IDirElement getElement(){
		return m_dirElement;
	}
	/**
	 * @return all parsed elements
	 * don't forget to use setKeepElements(true) before use getElements, by default elements are not accessiable !
	 */
	public IDirElement[] getElements(){
		// The array is sized exactly, so toArray fills it in place.
		IDirElement[] dirElements = new IDirElement[m_elements.size()];
		m_elements.toArray(dirElements);
		return dirElements;
	}

	//overides ContentHandler methods
	public void setDocumentLocator(Locator locator) {
		m_locator = locator;
	}

	public void startDocument()throws SAXException{
		elements = new Stack();
	}

	/**
	 * Character data outside CDATA, such as indentation whitespace, is dropped, so string values
	 * come either from CDATA or from the "value" attribute.
	 */
	public void characters(char[] ch, int start, int length) {
		if(m_isCData){
			m_contentCDATA.append(ch,start,length);
		}
		
	}

	public void startElement(String uri,
							 String localName,
							 String qualifiedName,
							 Attributes attributes)throws SAXException {
		// Any builder exception is wrapped with the locator so that the parser reports the
		// document position.
		try{
			// The import aborts when the Domain name differs from the one given to setDomainName;
			// with no domain set, no check is made.
			if(localName.equals("Domain"))
				checkDomain(attributes.getValue("name"));
			
			if(localName.equals("Directory")){
				createDirectory(attributes);
			}

			// ConfigElement only arms topAttributeSet; its ElementID child creates the element
			// itself.
			if (localName.equals("ConfigElement")){
				topAttributeSet = true;
			}else{
				// A new tag means no CDATA followed the pending string attribute, so it is
				// committed with its "value" attribute.
				if(m_stringElements.size() == 1)
					addStringAttribute(null);

				if(localName.equals("ElementID")){
					createElement(attributes);
				}else if(localName.equals("AttributeSet")){
					createAttributeSet(attributes);
				}else if(localName.equals("AttributeList")){
					createAttributeList(attributes);
				}else if(localName.equals("AttributeSetType")){
					createAttributeSetType(attributes);
				}else if(localName.equals("AttributeName")){
					createAttributeName(attributes);
				}else if(localName.equals("Attribute")){
					createAttribute(attributes);
				}else if(localName.equals("ListItem")){
					createListItem(attributes);
				}
			}
		}catch(Exception _err){
			throw new SAXParseException(_err.getMessage(),m_locator,_err);
		}
	}

	public void endElement(String uri,
						   String localName,
						   String qualifiedName)throws SAXException {
		
		// The same commit happens at a closing tag; for example, `<Attribute type="string"
		// value="a"/>` is stored as "a" at its own end tag.
		if(m_stringElements.size() == 1)
			addStringAttribute(null);

		// Each of these end tags pops the object its start tag, or its AttributeName child,
		// pushed. Attribute and ListItem push nothing, so they pop nothing.
		if (localName.equals("AttributeSet")){
			elements.pop();
		}else if (localName.equals("AttributeList")){
			elements.pop();
		}else if (localName.equals("AttributeSetType")){
			elements.pop();
		}else if(localName.equals("ConfigElement")){
			// Once all nested sets and lists are popped, the element pushed by ElementID is on top
			// again.
			m_dirElement = (IDirElement)elements.peek();
			if(m_keepElements){ 
				m_elements.add(m_dirElement);
			}

			// Each element is imported as soon as its ConfigElement closes, not at endDocument.
			if(m_directoryService != null )
				addElementToDS(m_dirElement);

			elements.pop();
		}
	}
	
	public void startCDATA() throws SAXException {
		m_isCData = true;
		
	}

	public void endCDATA() throws SAXException {
		m_isCData = false;
		String encodedStr = m_contentCDATA.toString();
		// Reverses the escaping of XMLStringWriter.createCDATA, turning the `_MF_` markers back
		// into CDATA delimiters, and commits the text as the pending string's value; with nothing
		// pending, addStringAttribute throws.
		addStringAttribute(XMLStringWriter.replaceAll(XMLStringWriter.replaceAll(encodedStr,"<![_MF_CDATA[","<![CDATA["),"]_MF_]>","]]>"));
		m_contentCDATA.setLength(0);
		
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

	public void endDocument()throws SAXException{
	}

	private void addElementToDS(IDirElement element) throws SAXException{
		// The directory service must also implement IDSImport; a failing cast or import drops all
		// parser state through cleanup before rethrowing.
		try{
			((IDSImport)m_directoryService).importedElement(element.doneUpdate());
		}catch(Exception _err){
			cleanup();
			throw new SAXParseException(_err.getMessage(),m_locator,_err);
		}
	}

	/**
	 * A Directory element is accepted only when a directory service was set.
	 */
	private void createDirectory(Attributes attributes)throws SAXException{
		if(m_directoryService == null)
			throw new SAXException("Directory element can't be specified.");

		String dirName = attributes.getValue("name");

		try{
			// Missing parent directories are created first, then the directory itself; an existing
			// directory is left alone.
			if(!checkDirectoryExistance(dirName)){
				buildParentDirectories(dirName);
				m_directoryService.createDirectory(dirName);
			}
		}catch(Exception err){
			throw new SAXException(err.getMessage(),err);
		}
	}

	private void buildParentDirectories(String dirName)
	throws DirectoryServiceException,
		   VersionOutofSyncException,
		   ConfigException
	{
		// If the components of "/a/b/c" are a, b and c, the loop checks and creates "/a" and then
		// "/a/b", while the caller creates "/a/b/c".
		EntityName name = new EntityName(dirName);
		String[] dirs = name.getNameComponents();
		String dir = "";
		if(dirs.length == 0) return;

		for(int i=0;i <dirs.length - 1;i++){
			dir += "/" + dirs[i];
			if(!checkDirectoryExistance(dir))
				m_directoryService.createDirectory(dir);
		}
	}

	private boolean checkDirectoryExistance(String name)
	throws DirectoryServiceException,
		   VersionOutofSyncException
	{
		boolean exists = false;
		// A name held by an element rather than a directory is an error, not an existing
		// directory.
		IIdentity id =  m_directoryService.getIdentity(name);
		if(id instanceof IElementIdentity)
			throw new DirectoryServiceException("Can't create directory, domain contain element with same name");

		if(id != null)
			exists = true;

		return exists;
	}

	private void createElement(Attributes attributes){

			IDirElement element = null;
			// The new element becomes the bottom of the stack for this ConfigElement.
			element = ElementFactory.createElement(attributes.getValue("name"),
												   attributes.getValue("type"),
												   attributes.getValue("releaseVersion"));

		elements.push(element);

	}

	private void createAttributeSet(Attributes attributes)
	throws AttributeSetTypeException,
		   ReadOnlyException,
		   ConfigException
	{
		IAttributeSet attrSet = null;
		// The first AttributeSet after ConfigElement is the element's own root set, fetched rather
		// than created.
		if (topAttributeSet){
			attrSet = ((IDirElement)elements.peek()).getAttributes();
			topAttributeSet = false;
		}else{
			Object _obj = elements.peek();
			// A nested set needs a name that arrives later in an AttributeName child, so the
			// start-tag attributes are kept in a placeholder; createNamedCollection creates the
			// real set.
			if(_obj instanceof IAttributeSet){
				NamedCollection _namedSet = new NamedCollection(NamedCollection.COLLECTION_ATTRIBUTESET);
				_namedSet.setAttributes(attributes);
				elements.push(_namedSet);
			}else if(_obj instanceof IAttributeList){
				IAttributeSetType attrType = null;
				String _attrType = attributes.getValue("type");
				if(_attrType != null)
					attrType = getAttributeSetType(_attrType);

				attrSet = ((IAttributeList)_obj).addNewAttributeSetItem(attrType);
			}else if(_obj instanceof NamedCollection){
				cleanup();
				throw new ConfigException("Parent element must have a name, which specified as 'name' attribute of AttributeName element.");
			}
		}

		if(attrSet != null)
			elements.push(attrSet);
	}

	private void createAttributeList(Attributes attributes)
	throws AttributeSetTypeException,
		   ReadOnlyException,
		   ConfigException
	{
		IAttributeList attrList = null;

		Object _obj = elements.peek();
		// A named list inside a set is deferred through a placeholder in the same way as a nested
		// set.
		if(_obj instanceof IAttributeSet){
			NamedCollection _namedList = new NamedCollection(NamedCollection.COLLECTION_ATTRIBUTELIST);
			_namedList.setAttributes(attributes);
			elements.push(_namedList);
		}else if(_obj instanceof IAttributeList){
				// Under a list, an unnamed list item is appended and pushed.
				attrList = ((IAttributeList)_obj).addNewAttributeListItem();
		}else if(_obj instanceof NamedCollection){
			cleanup();
			throw new ConfigException("Parent element must have a name, which specified as 'name' attribute of AttributeName element.");
		}

		if(attrList != null){
			elements.push(attrList);
		}
	}

	private void createAttributeSetType(Attributes attributes)
	throws ReadOnlyException,
		   ConfigException,
		   AttributeSetTypeException
	{
		IAttributeSetType attrSetType = null;

		if(((Object)elements.peek()) instanceof NamedCollection){
			cleanup();
			throw new ConfigException("Parent element must have a name, which specified as 'name' attribute of AttributeName element.");
		}

		String typeName = attributes.getValue("name");
		// The type is looked up, or created, on the object on top, which must be an
		// ITypeCollection.
		attrSetType = getAttributeSetType(typeName);

		if(attrSetType != null)
			elements.push(attrSetType);
	}

	private IAttributeSetType getAttributeSetType(String typeName)
	throws AttributeSetTypeException,
		   ReadOnlyException,
		   ConfigException
	{
		IAttributeSetType attrSetType = null;
		// An existing type of the same name is reused, so repeated names share one type instead of
		// creating duplicates.
		ITypeCollection types = (ITypeCollection)elements.peek();
		attrSetType = types.getAttributeSetType(typeName);
		if(attrSetType == null)
			attrSetType = types.createAttributeSetType(typeName);

		return attrSetType;
	}


	private void createAttribute(Attributes attributes)
	throws AttributeSetTypeException,
		   ReadOnlyException,
		   ConfigException
	{
		if(((Object)elements.peek()) instanceof NamedCollection){
			cleanup();
			throw new ConfigException("Parent element must have a name, which specified as 'name' attribute of AttributeName element.");
		}

		String attrName = attributes.getValue("name");
		String attrValue = attributes.getValue("value");
		String attrType = attributes.getValue("type");
		IAttributeSet attrSet = (IAttributeSet)elements.peek();

		// Type names compare case-insensitively, and an unknown type is silently ignored. A
		// missing value defaults to 0, false, an empty string, reference or bytes, or the given
		// date string.
		if(attrType.equalsIgnoreCase("integer")){
			attrSet.setIntegerAttribute(attrName,
										new Integer(attrValue == null ? "0" : attrValue));
		}else if(attrType.equalsIgnoreCase("long")){
			attrSet.setLongAttribute(attrName,
									 new Long(attrValue == null ? "0" : attrValue));
		}else if(attrType.equalsIgnoreCase("boolean")){
			attrSet.setBooleanAttribute(attrName,
									    new Boolean(attrValue == null ? "false" : attrValue));
		}else if(attrType.equalsIgnoreCase("bigdecimal")){
			attrSet.setDecimalAttribute(attrName,
									    new BigDecimal(attrValue == null ? "0" : attrValue));
		}else if(attrType.equalsIgnoreCase("string")){
			// Strings are not set yet: they are queued so that a following CDATA section can
			// replace the "value" attribute.
			String _value;
			if(attrValue == null)
				_value = "";
			else
				_value = attrValue;

			m_stringElements.add(new StringAttributeInfo(attrName,
														  _value,
														  attrSet));
		}else if(attrType.equalsIgnoreCase("reference")){
		  	attrSet.setReferenceAttribute(attrName,
		  								  new Reference(attrValue == null ? "" : attrValue));
		}else if(attrType.equalsIgnoreCase("bytes")){
			attrSet.setBytesAttribute(attrName,
									  ByteStringConverter.getBytesFromString(attrValue == null ? "" : attrValue));
		}else if(attrType.equalsIgnoreCase("date")){
			attrSet.setDateAttribute(attrName,
									 new Date(attrValue == null ? "January 1, 1970" : attrValue));
		}
	}

	private void createListItem(Attributes attributes)
	throws ReadOnlyException, ConfigException
	{
		if(((Object)elements.peek()) instanceof NamedCollection){
			cleanup();
			throw new ConfigException("Parent element must have a name, which specified as 'name' attribute of AttributeName element.");
		}

		String attrValue = attributes.getValue("value");
		String attrType = attributes.getValue("type");
		IAttributeList attrList = (IAttributeList)elements.peek();

		if(attrType.equalsIgnoreCase("integer")){
			attrList.addIntegerItem(new Integer(attrValue == null ? "0" : attrValue));
		}else if(attrType.equalsIgnoreCase("long")){
			attrList.addLongItem(new Long(attrValue == null ? "0" : attrValue));
		}else if(attrType.equalsIgnoreCase("boolean")){
			attrList.addBooleanItem(new Boolean(attrValue == null ? "false" : attrValue));
		}else if(attrType.equalsIgnoreCase("bigdecimal")){
			attrList.addDecimalItem(new BigDecimal(attrValue == null ? "0" : attrValue));
		}else if(attrType.equalsIgnoreCase("string")){
			String _value;
			if(attrValue == null)
				_value = "";
			else
				_value = attrValue;

			// List items have no name; addStringAttribute appends them to the list.
			m_stringElements.add(new StringAttributeInfo("",
														  _value,
														  attrList));
		}else if(attrType.equalsIgnoreCase("reference")){
			attrList.addReferenceItem(new Reference(attrValue == null ? "" : attrValue));
		}else if(attrType.equalsIgnoreCase("bytes")){
			attrList.addBytesItem(ByteStringConverter.getBytesFromString(attrValue == null ? "" : attrValue));
		}else if(attrType.equalsIgnoreCase("date")){
			attrList.addDateItem(new Date(attrValue == null ? "January 1, 1970" : attrValue));
		}
	}

	private void createNewListItem(Object o,Attributes attributes){
	}

	private void createDeletedListItem(Object o,Attributes attributes){
	}

	private void createAttributeName(Attributes attributes)
	throws ReadOnlyException,
		   AttributeSetTypeException,
		   ConfigException
	{
		// AttributeName either names a pending placeholder or adds an attribute name to the set
		// type on top.
		Object obj = elements.peek();

		if(obj instanceof NamedCollection){
			// The placeholder is popped and replaced by the real collection, so the later
			// AttributeSet or AttributeList end tag pops the real one.
			NamedCollection namedSet = (NamedCollection)elements.pop();
			String _namedSetName = attributes.getValue("name");
			createNamedCollection(_namedSetName,namedSet);
		}else if(obj instanceof IAttributeSetType){
			String _namedTypeName = attributes.getValue("name");
			((IAttributeSetType)obj).addAttributeName(_namedTypeName);
		}
	}

	private void createNamedCollection(String attrName,NamedCollection collection)
	throws AttributeSetTypeException,
		   ReadOnlyException,
		   ConfigException
	{
		// After the pop, the parent set is on top.
		Object obj = elements.peek();

		if(collection.getType() == NamedCollection.COLLECTION_ATTRIBUTELIST){
			IAttributeList list = ((IAttributeSet)obj).createAttributeList(attrName);
			elements.push(list);
		}else{
			IAttributeSetType attrType = null;
			// The "type" comes from the attributes saved from the AttributeSet start tag.
			String _attrType = collection.getValue("type");
			if(_attrType != null )
				attrType = getAttributeSetType(_attrType);

			IAttributeSet set = ((IAttributeSet)obj).createAttributeSet(attrName,attrType);
			elements.push(set);
		}
	}

	private void checkDomain(String domainName)
	throws InvalidXMLException
	{
		if(m_strDomain == null) return;

		if(!domainName.equals(m_strDomain))
			throw new InvalidXMLException("Can't import data from different domain");
	}

	private void addStringAttribute(String str)
	throws SAXException
	{
		// CDATA with no pending string attribute is rejected.
		if(m_stringElements.size() == 0)
			throw new SAXException("(#PCDATA) can be entered for 'string' type only.");

		StringAttributeInfo stringAttrInfo = (StringAttributeInfo)m_stringElements.get(0);
		Object obj = stringAttrInfo.getParent();

		// A null argument means the value is committed from the "value" attribute; otherwise the
		// argument is the CDATA text.
		if(str == null)
			str = stringAttrInfo.getValue();

		try{
			if(obj instanceof IAttributeSet)
				((IAttributeSet)obj).setStringAttribute(stringAttrInfo.getName(),str);
			else if(obj instanceof IAttributeList)
				((IAttributeList)obj).addStringItem(str);
		}catch(Exception err){
			throw new SAXException(err);
		}

		// Clearing ensures that the pending value is committed only once.
		m_stringElements.clear();
	}

	private void cleanup(){
		// Stack and service are discarded; startDocument recreates the stack, but the directory
		// service must be set again before the handler is reused.
		elements.removeAllElements();
		elements = null;
		if(m_directoryService != null)
			m_directoryService = null;

		m_dirElement = null;
		m_locator = null;
	}

	/**
	 * Remembers a string attribute's name, its fallback value and the set or list it belongs to
	 * until addStringAttribute commits it.
	 */
	class StringAttributeInfo{
		private String m_attrName = null;
		private String m_attrValue = null;
		private Object m_attrParent = null;

		StringAttributeInfo(String name,String value,Object parent){
			m_attrName = name;
			m_attrValue = value;
			m_attrParent = parent;
		}

		protected String getName(){
			return m_attrName;
		}

		protected String getValue(){
			return m_attrValue;
		}

		protected Object getParent(){
			return m_attrParent;
		}
	}

	/**
	 * A placeholder for an AttributeSet or AttributeList nested in a set, holding its start-tag
	 * attributes until AttributeName supplies the name.
	 */
	class NamedCollection{
		final static int COLLECTION_ATTRIBUTESET = 1;
		final static int COLLECTION_ATTRIBUTELIST = 0;

		private HashMap m_attrs = null;
		private int m_collectionType;

		NamedCollection(int collectionType){
			m_collectionType = collectionType;
		}

		private void setAttributes(Attributes attrs){
			// SAX only guarantees an Attributes object during the startElement call, so its values
			// are copied into a map.
			m_attrs = new HashMap(attrs.getLength());
			for(int i=0;i<attrs.getLength();i++){
				m_attrs.put(attrs.getLocalName(i),attrs.getValue(i));
			}
		}

		private String getValue(String name){
			return (String)m_attrs.get(name);
		}

		private int getType(){
			return m_collectionType;
		}
	}

}
