package modelobjects.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class provides a simple XML-generating abstraction, where 
 * to make a new element, you simply provide the name and an optional 
 * map of attribute/value pairs.  <em>The attribute values should be 
 * pure Strings.</em>
 * <p> 
 * There is also an ability to add special "namespace attributes" to
 * elements.  Here, the attribute names must follow the standard rules 
 * for namespace definitions:  they must be "xmlns" or start with 
 * "xmlns:".  Examples of this are "xmlns:xyz" and "xmlns".
 *
 */
public abstract class XmlWritable
{
    private static final char TAG_OPEN = '<';
    private static final char TAG_CLOSE = '>';
    private static final char FORWARD_SLASH = '/';
    private static final char DOUBLE_QUOTE = '"';
    private static final char SPACE = ' ';
    private static final char EQUALS = '=';

    private String elementName;
    private String pcdataContent;
    /**
     * Never null right after construction, but setAttributes may replace it with null. writeAsXML
     * copes with that, while getAttribute and setAttribute would throw.
     */
    private Map attributes;
    /**
     * Created lazily by the first addNamespaceAttribute call and stays null until then.
     */
    private List namespaceAttributes;
    private boolean allowsIndent;

    public XmlWritable( String elementName )
    {
        this( elementName, true );
    }

    public XmlWritable( String elementName, boolean allowsIndent ) 
    {
        this.elementName = elementName;
        this.allowsIndent = allowsIndent;
        this.attributes = new HashMap();
    }

    /**
     * Gets the element name for this element.
     */
    public String getElementName()
    {
        return elementName;
    }

    /**
     * Sets the element name for this element.
     */
    public void setElementName( String elementName )
    {
        this.elementName = elementName;
    }

    /**
     * Gets the attribute Map for this element.  The values of the map
     * should be Strings.
     */
    public Map getAttributes()
    {
        return attributes;
    }

    /**
     * Retrieves an attribute for the given name.
     * @param attributeName the name of the attribute to retrieve.
     * @return the attribute with the given name.
     */
    public Object getAttribute( String attributeName )
    {
        return attributes.get( attributeName );
    }

    /**
     * Sets the attribute Map for this element.  The values of the map
     * should be Strings.
     */
    public void setAttributes( Map attributes )
    {
        this.attributes = attributes;
    }

    /**
     * Sets an attribute for the given name.
     * @param attributeName the name of the attribute to set.
     * @param attributeValue the value of the attribute to set.
     */
    public void setAttribute( String attributeName, Object attributeValue )
    {
        this.attributes.put( attributeName, attributeValue );
    }

    /**
     * Gets the namespace attribute List for this element.
     */
    public List getNamespaceAttributes()
    {
        return namespaceAttributes;
    }

    /**
     * Adds an new namespace attribute.
     * @param attributeName the namespace attribute name;  must be "xmlns" or start with "xmlns:".
     * @param attributeValue the namespace attribute value.
     */
    public void addNamespaceAttribute( String attributeName, String attributeValue )
    {
        // The list is created before the name check, so an invalid name still leaves an empty list
        // behind.
        if (namespaceAttributes == null)
        {
            namespaceAttributes = new ArrayList();
        }

        // Accepts exactly "xmlns" or a name starting with "xmlns:". A name like "xmlnsfoo" is
        // rejected.
        if (! (attributeName.equals( "xmlns" ) || attributeName.startsWith( "xmlns:" )))
        {
            throw new IllegalArgumentException( "namespace attribute names must start with 'xmlns'" );
        }

        NamespaceAttribute namespaceAttr = new NamespaceAttribute( attributeName, attributeValue );

        namespaceAttributes.add( namespaceAttr );
    }

    public String getPCDataContent()
    {
        return pcdataContent;
    }

    public void setPCDataContent( String pcdataContent )
    {
        this.pcdataContent = pcdataContent;
    }

    /**
     * Implementations of this methods need to return a List of
     * XmlWritable child nodes.  The List can also be empty.
     */
    public abstract List getChildren();

    public boolean getAllowsIndent()
    {
        return allowsIndent;
    }

    public void setAllowsIndent( boolean allowsIndent )
    {
        this.allowsIndent = allowsIndent;
    }

    /**
     * Little utility method for easy wrapping in CDATA tag.
     */
    public static String makeCDataTag( String s )
    {
        StringBuffer str = new StringBuffer();

        str.append( "<![CDATA[" );
        // The text is inserted unchanged. Content that itself contains "]]>" would end the CDATA
        // section early.
        str.append( s );
        str.append( "]]>" );

        return str.toString();
    }

    /**
     * Writes this object as an XML output, using a default 
     * indent size of 2 spaces and starting at zero levels.
     */
    public void writeAsXML( PrintWriter out )
    {
        // The top-level call adds a final newline and a flush. The two-argument overload does
        // neither.
        writeAsXML( out, "  ", 0 );
        out.println();
        out.flush();
    }

    public void writeAsXML( PrintWriter out, String indentString )
    {
        writeAsXML( out, indentString, 0 );
    }

    private void writeAsXML( PrintWriter out, String indentString,
            int indentLevel )
    {
        List nsAttrs = getNamespaceAttributes();
        Map attributes = getAttributes();
        List children = getChildren();
        String elemName = getElementName();

        boolean hasChildren = ((children != null) && (! children.isEmpty()));
        boolean hasPCData = ((pcdataContent != null) && (pcdataContent.length() > 0));

        if (hasChildren)
        {
            // An element with children begins on a new line, so its opening tag sits on its own
            // indented line.
            out.println();
        }
        
        // The running line length drives writeAttr's decision to wrap. It starts as the indent
        // width plus the tag name and its '<'.
        int lineLength = startNewLine( out, indentString, indentLevel ); 

        lineLength += (elemName.length() + 1);

        out.print( TAG_OPEN );
        out.print( elemName );

        // Namespace definition attributes first
        if (nsAttrs != null)
        {
            int n = nsAttrs.size();

            for (int i = 0; i < n; i++)
            {
                NamespaceAttribute nsa = (NamespaceAttribute) nsAttrs.get( i );
                String attrName = nsa.getName();
                String attrValue = nsa.getValue();
                lineLength = writeAttr( out, indentString, indentLevel, attrName,
                        attrValue, lineLength );
            }
        }

        // Regular attributes
        if (attributes != null)
        {
            Iterator attrs = attributes.entrySet().iterator();
            Map.Entry attr;

            while (attrs.hasNext())
            {
                attr = (Map.Entry) attrs.next();

                String attrName = attr.getKey().toString();
                // Both the key and the value are converted with toString, so a null key or value
                // throws here. Values are escaped for XML when written.
                String attrValue = attr.getValue().toString();
                lineLength = writeAttr( out, indentString, indentLevel, attrName,
                        attrValue, lineLength );
            }
        }

        // Simple case
        if (! (hasChildren || hasPCData))
        {
            // With no children and no text the element closes itself, as in <name/>.
            out.print( FORWARD_SLASH );
            out.print( TAG_CLOSE );
        }
        // Otherwise, output children
        else
        {
            out.print( TAG_CLOSE );

            if (hasChildren)
            {
                Iterator childIterator = children.iterator();
                XmlWritable child;

                while (childIterator.hasNext())
                {
                    child = (XmlWritable) childIterator.next();
                    child.writeAsXML( out, indentString, indentLevel + 1 );
                }
            }
            else if (hasPCData)
            {
                // PCDATA is printed only when there are no children. If both are present the text
                // is dropped.
                out.print( pcdataContent );
            }

            if (allowsIndent)
            {
                if (hasChildren)
                {
                    // The closing tag goes on its own line only when indentation is on and there
                    // are children. Text content closes on the same line.
                    startNewLine( out, indentString, indentLevel );
                }
            }

            out.print( TAG_OPEN );
            out.print( FORWARD_SLASH );
            out.print( elemName );
            out.print( TAG_CLOSE );
        }
    }

    private int writeAttr( PrintWriter out, String indentString, int indentLevel,
            String attrName, String attrValue, int lineLength )
    {
        attrValue = escapeAttrValue( attrValue );

        // Wraps once adding this attribute would reach 75 characters. A wrapped attribute is
        // indented three levels deeper than its element.
        if ((lineLength + attrName.length() + attrValue.length() ) >= 75)
        {
            startNewLine( out, indentString, indentLevel + 3 );
            // Reset to the width of the new indent. It is recomputed here because startNewLine
            // returns 0 when indenting is off.
            lineLength = (indentString.length() * (indentLevel + 3));
        }
        else
        {
            // Space between each attr
            out.print( SPACE );
        }

        // Four extra chars:  space, eq, quote, quote
        lineLength += (attrName.length() + attrValue.length() + 4);

        out.print( attrName );
        out.print( EQUALS );
        out.print( DOUBLE_QUOTE );
        out.print( attrValue );
        out.print( DOUBLE_QUOTE );

        return lineLength;
    }

    private static String escapeAttrValue( String value )
    {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt( i );

            switch (c)
            {
                case '&': str.append( "&amp;" ); break;
                case '<': str.append( "&lt;" ); break;
                case '"': str.append( "&quot;" ); break;
                default: str.append( c );
            }
        }

        return str.toString();
    }

    /**
     * Returns the number of indent characters written, so callers can track the line length.
     */
    protected int startNewLine( PrintWriter out, String indentString, int indentLevel )
    {
        out.println();

        if (allowsIndent)
        {
            for (int i = 0; i < indentLevel; i++)
            {
                out.print( indentString );
            }

            return (indentString.length() * indentLevel);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Makes a childless element holding the given text content.
     * @param xmlTag the element name
     * @param pcData the text content
     * @param useCDataWrapper whether to wrap the content in a CDATA section
     * @return the new element
     */
    public static XmlWritable makePCDataElement( String xmlTag,
            String pcData, boolean useCDataWrapper )
    {
        // This and makeEmptyContentElement use anonymous subclasses that always report no
        // children, so the output is only ever text or a self-closing tag.
        XmlWritable result = new XmlWritable( xmlTag )
            {
                public List getChildren()
                {
                    return Collections.EMPTY_LIST;
                }
            };

        // A null pcData becomes literally "<![CDATA[null]]>" when the CDATA wrapper is used.
        String content = useCDataWrapper ? makeCDataTag( pcData ) : pcData;

        result.setPCDataContent( content );

        return result;
    }

    /**
     * Makes an element with no children and no content.
     * @param xmlTag the element name
     * @return the new element
     */
    public static XmlWritable makeEmptyContentElement( String xmlTag )
    {
        XmlWritable result = new XmlWritable( xmlTag )
            {
                public List getChildren()
                {
                    return Collections.EMPTY_LIST;
                }
            };

        return result;
    }

    /**
     * Class to hold information about namespace attributes which hang off of elements. 
     */
    public static class NamespaceAttribute
    {
        private String name;
        private String value; 

        public NamespaceAttribute( String name, String value )
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name; 
        }

        public String getValue()
        {
            return value;
        }
    }
}
