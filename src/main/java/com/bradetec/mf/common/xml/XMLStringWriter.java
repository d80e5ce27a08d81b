/*
 * Builds indented XML text in a single StringBuffer. Callers write a processing instruction, pair
 * startElement and endElement calls, and raise or lower `m_tabCounter` to set the indent.
 * getXMLString returns the buffer. createCDATA escapes nested CDATA delimiters so that
 * XMLDocumentHandler.endCDATA can restore them.
 */
package com.bradetec.mf.common.xml;

import java.util.HashMap;
import java.util.Iterator;

public class XMLStringWriter{
	private static final String NEWLINE = System.getProperty("line.separator");
	int m_tabCounter = 0;
	StringBuffer m_strBuffer = null;
	static String TAB = "  ";
	public XMLStringWriter(){
		super();
		m_strBuffer = new StringBuffer();
	}
	
	protected StringBuffer getXMLString(){
		return m_strBuffer;
	}
	
	protected void setTabCounter(){
		m_tabCounter++;
	}
	
	protected void resetTabCounter(){
		m_tabCounter--;
	}
	
	protected void setProcInstruction(String version,String encoding){
		m_strBuffer.append("<?xml version=");
		m_strBuffer.append("\"" + version + "\"");
		m_strBuffer.append(" encoding=\"" + encoding + "\"?>");
	}
	
	/**
	 * Attribute values are written unescaped, in HashMap iteration order. With isEmptyTag, the tag
	 * is left open for endElement(null) to close.
	 */
	protected void startElement(String element, HashMap attrs,boolean isEmptyTag){
		m_strBuffer.append(NEWLINE);
		addTabs();
		m_strBuffer.append("<" + element);
		if(attrs == null){
			if(!isEmptyTag){
				m_strBuffer.append(">");
			}
		}else{
			Iterator iterator = attrs.keySet().iterator();
			while(iterator.hasNext()){
				String attrName = (String)iterator.next();
				m_strBuffer.append(" ");
				m_strBuffer.append(attrName + "=" + "\"" + attrs.get(attrName) + "\""	);
			}	
			if(!isEmptyTag)
				m_strBuffer.append(">");
		}
	}
	
	/**
	 * Null closes an empty tag on the same line with " />"; otherwise the closing tag goes on a
	 * new, indented line.
	 */
	protected void endElement(String element){
		if(element == null)
			m_strBuffer.append(" />");
		else{
			m_strBuffer.append(NEWLINE);
			addTabs();
			m_strBuffer.append("</" + element + ">");
		}
	}
			
	protected boolean isMarkup(String str){
		boolean markupFound = false;
		// Any of <, &, ' or " counts as markup, so the text cannot be written as plain character
		// data.
		if(str.indexOf("<")!= -1 || str.indexOf("&") != -1){
			markupFound = true;
		}else if(str.indexOf("'")!= -1 || str.indexOf("\"" ) != -1){
			markupFound = true;
		}
		
		return markupFound;
	}
	
	protected void createCDATA(String data){
		m_strBuffer.append("<![CDATA[");
		// For example, "a]]>b" becomes "a]_MF_]>b", so the enclosing section does not end early.
		String encodedStr = replaceAll(data, "<![CDATA[", "<![_MF_CDATA[");
		encodedStr = replaceAll(encodedStr, "]]>", "]_MF_]>");
		m_strBuffer.append(encodedStr);
		m_strBuffer.append("]]>");
	}
	
	private void addTabs(){
		for(int i =0;i<m_tabCounter;i++)
			m_strBuffer.append(TAB);
	}
	
	static String replaceAll(String str,
				             String pattern,
						     String replace) {
	    int s = 0;
	    int e = 0;
	    StringBuffer result = new StringBuffer(pattern.length());
	    
	    // Matches are replaced left to right without overlap; for example, replacing "aa" in "aaa"
	    // with "b" gives "ba".
	    while ((e = str.indexOf(pattern, s)) >= 0) {
	        result.append(str.substring(s, e));
	        result.append(replace);
	        s = e + pattern.length();
	    }
	    result.append(str.substring(s));
	    return result.toString();
	}
}
