/*
 * Provides static helpers for a configuration layer: checking attribute names and values against
 * attribute descriptions before they are stored, converting dates between Date, an int[8] form and
 * text, turning spaces into %20 and back, checking element and folder names, packing optional
 * meta-attributes into one TOOL_ATTRIBUTES entry and unpacking them, and printing a transaction's
 * actions. validateAttributeValue is the main path: it resolves the child description, normalizes
 * or copies the value, wraps lists, maps and references into implementation types, then checks the
 * result against the description. The date conversions share one GMT calendar and are synchronized
 * on the class. Class references used in type comparisons are loaded on first use and cached in
 * static fields.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.MessageFormatter;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.xerces.impl.dv.util.HexBin;

public class Util {

	/**
	 * Key of the single entry that holds optional meta-attributes as "name=value" pairs separated
	 * by ';'. splitToolMetaAttributes removes and expands it, and combineToolMetaAttributes builds
	 * it.
	 */
	private static final String MA_TOOL_ATTRIBUTES = "TOOL_ATTRIBUTES";

    public static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";
    /**
     * Compared against the value's class name as a string, so decimal values of this type are
     * recognized without linking to the class; such values are rebuilt as BigDecimal from their
     * toString text.
     */
    private static final String XDECIMAL = "org.apache.xerces.impl.dv.xs.DecimalDV$XDecimal";
    public static final String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

    /**
     * Mutable calendar shared by convertToDate and convertFromDate; both are static synchronized,
     * so calls on the class are serialized and one call cannot see another's fields.
     */
    private static final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    //
    // High level configuration utilities
    //

	///////////////////////////////////////////////////////////////////////////////////////////
	// ATTRIBUTE NAMES AND VALUES
	//
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	public static Object validateAttributeName( Object name )
		throws com.bradetec.mx.config.ConfigServiceException {
		// Only String names pass, and the same object is returned. Anything else, including null,
		// raises ClassCastException whose message holds the value's text and class name, or "null"
		// and "na" for null.
		if( ! ( name instanceof String ) ) {
            String nameStr = name == null ? "null" : name.toString();
            String clsNameStr = name == null ? "na" : name.getClass().getName();

			throw new ClassCastException(
                "Invalid Attribute Name [" + nameStr + ", " + clsNameStr + "]" );

		}
		return name;
	}
	
	public static Object validateAttributeValue( IConfigPath elementPath,
										   Object value,
                                           IConfigServer server,
										   IAttributeDescription attrDesc )
		throws com.bradetec.mx.config.ConfigAttributeException {
        
		// Delegates with doClone set to true; that flag only reaches the AttributeMapImpl
		// constructor used for IAttributeSet values.
		Object valueClone = validateAttributeValue(elementPath, value, server, attrDesc, true);

        return valueClone;
   }

	public static Object validateAttributeValue( IConfigPath elementPath,
										   Object value,
                                           IConfigServer server,
										   IAttributeDescription attrDesc,
                                           boolean doClone )
		throws com.bradetec.mx.config.ConfigAttributeException {

        // if the attribute description is null or we're validating the 
        // _MF_SYSTEM_ATTRIBUTES folder then any attribute in _MF_SYSTEM_DIR is allowed
		IAttributeDescription desc = null;
        // A child description is resolved only when a description is given and the path's last
        // component is not "_MF_SYSTEM_ATTRIBUTES". Otherwise desc stays null, and the
        // fixed-value, map/list identity and validate checks further down are all skipped.
        if( attrDesc != null && !elementPath.getLastComponent().equals("_MF_SYSTEM_ATTRIBUTES"))  {
		    Class listClass = attributeListClass==null  ? (attributeListClass=loadClass("com.bradetec.mx.config.IAttributeList")) : attributeListClass;
            // For list types and for maps carrying the "mx.config.unenumMap" property, one child
            // description describes every entry, so it is taken from the child set rather than
            // looked up by the path's last component.
            if(  ( attrDesc.getType() == listClass ) || (attrDesc.getProperty("mx.config.unenumMap") != null) ) {
                // the type description should be uniform, so just select the first one.
                Set typeNames = attrDesc.getAttributeDescriptionNames();
                // An empty child set is an error. More than one child only prints a warning to
                // stderr, and the first name returned by the set's iterator is used, so which
                // child wins depends on the set's iteration order.
                if( typeNames.size() < 1 ) {
                    throw new ConfigAttributeException( elementPath, 
                        "config-attr-desc-invalid",
                        new ConfigTypeException("no-entry-in-list-desc") );
                } else if ( typeNames.size() > 1 ) {
						System.err.println( MessageFormatter.formatMessage(
                                "com.bradetec.mx.config.ConfigTypeErrors",
								"multi-entry-in-list-desc",
								new Object[] {
									elementPath.toString()
								} ) );
                } 

                String name = (String)typeNames.iterator().next();
                desc = attrDesc.getAttributeDescription( name );

            } else {
    
                // For other types, the child description is looked up under the path's last
                // component; a name the description does not declare is rejected before the value
                // is even looked at.
                desc = attrDesc.getAttributeDescription( elementPath.getLastComponent() );
                if( desc == null ) {
                    throw new ConfigAttributeException( elementPath, "config-attr-not-defined" );
                }
            }
        }

		// The null check comes after description resolution, so an undeclared name is reported
		// ahead of a null value.
		if( value == null  ) {
			throw new com.bradetec.mx.config.ConfigAttributeException( elementPath, 
													"config-attr-val-is-null" );
        }

		// if we have a primitive wrapper object, just accept it.
		if( value instanceof Boolean ) {
			// okay.
		}
		else if( value instanceof Integer ) {
			// okay.
		}
		else if( value instanceof Long ) {
			// okay.
		}
		else if( value instanceof BigDecimal ) {
			// okay.
		}
		else if( (value.getClass().getName()).equals(XDECIMAL) ) {
			value = new BigDecimal(value.toString());
		}
		else if( value instanceof String ) {
			// okay.
		}
		// if we have a Date, ensure we clone it. Keep as a date object.
		else if( value instanceof Date ) {
			// The Date is copied so later changes by the caller do not alter the stored value; the
			// byte[] branch below copies for the same reason.
			value = ((Date) value).clone();
		}
		else if( (value.getClass()).equals( byteArrayClass == null ? (byteArrayClass=loadClass("[B")) : byteArrayClass ) ) {
			value = ((byte[]) value).clone();
		}
		else if( (value.getClass()).equals( intArrayClass == null ? (intArrayClass=loadClass("[I")) : intArrayClass ) ) {
			// An int[] is read as the eight-slot date form and stored as a Date. An array shorter
			// than eight raises ClassCastException from convertToDate.
			value = convertToDate( (int[]) value );
		}
		else if( value instanceof IAttributeList ) {
			// Lists and attribute sets from the common layer are wrapped in implementation objects
			// bound to desc, which may be null. The cast requires server to be a ConfigServer
			// instance.
			value = new AttributeListImpl( (IAttributeList)value, desc, (ConfigServer)server);
		}
		else if( value instanceof IAttributeSet ) {
			value = new AttributeMapImpl( (IAttributeSet)value, desc, (ConfigServer)server, doClone);
		}
		else if( value instanceof IConfigElement )  {
			value = new ConfigReference( (IConfigElement)value );
            // no need to clone.
		}
		else if( value instanceof IAttributeMap ) {
				// Values that already are this layer's map or list types are cloned, not
				// rewrapped. The identity check further down then requires the clone's description
				// to be the very object resolved above.
				value = ((IAttributeMap)value).clone();
        }
		else if( value instanceof com.bradetec.mx.config.IAttributeList ) {
				value = ((com.bradetec.mx.config.IAttributeList)value).clone();
        }
		else if( value instanceof Reference ) {
				// Rebuilt from the element name with the DELETED: and /NO_STORAGE: prefixes
				// stripped, so stored references never carry those markers.
				value = new ConfigReference( filterReferenceStrings(((Reference)value).getElementName()),server );
            // no need to clone
        }
        // no need to clone -- deleted attributes have no value.
        else if( ! (value instanceof AttributeMapImpl.RemovedAttribute) ) {
			throw new ConfigAttributeException(elementPath, "config-attr-val-invalid-type",
				new Object[] { value, value.getClass().getName() });
		}
	    // The checks after resolution run only when a description was found and the value is not a
	    // removed-attribute marker.
	    if ((desc!=null) && (!value.getClass().equals(removedAttributeClass==null ? (removedAttributeClass=loadClass("com.bradetec.mx.config.impl.AttributeMapImpl$RemovedAttribute")) : removedAttributeClass))) {
	        Object fixedValue = desc.getProperty("mx.config.fixed");
	        // A "mx.config.fixed" property pins the value. areEqual needs the fixed value to be an
	        // instance of the value's class, so Integer 5 against a fixed Long 5 is a mismatch and
	        // throws.
	        if ((fixedValue!=null) && (!areEqual(value,fixedValue))) {
					throw new ConfigAttributeException( elementPath, 
										"config-attr-val-no-match-fixed",
										new Object[] {
											value,
											fixedValue
										} );
	        }
			if( value instanceof IAttributeMap ) {
				// The casts rely on maps and lists having come out of the branches above as
				// implementation objects. Matching is by reference: a description that is equal
				// but not the same instance still fails.
				AttributeMapImpl map = (AttributeMapImpl)value;
				if( map.m_attrDescription != desc ) { // pointer match
					throw new com.bradetec.mx.config.ConfigAttributeException( elementPath,
						"config-attr-val-incorrect-map-type" );
				}
			}
			else if( value instanceof com.bradetec.mx.config.IAttributeList ) {
				AttributeListImpl list = (AttributeListImpl)value;
				if( list.m_attrDescription != desc ) { // pointer match
					throw new com.bradetec.mx.config.ConfigAttributeException( elementPath,
						"config-attr-val-incorrect-list-type" );
				}
			}
			else {
				// Scalar values are checked by the description itself. Type and service failures
				// are wrapped with the path and the value. An attribute exception is tagged with
				// the path and rethrown as is.
				try {
					desc.validate( value );
				}
				catch( ConfigTypeException e ) {
					throw new com.bradetec.mx.config.ConfigAttributeException( elementPath, 
													"config-attr-val-failed-validation",
													new Object[] { value },
													e );
				}
				catch( ConfigAttributeException e ) {
					e.setAttributeName( elementPath );
					throw e;
				}
				catch( ConfigServiceException e ) {
					throw new com.bradetec.mx.config.ConfigAttributeException( elementPath, 
													"config-attr-val-failed-validation",
													new Object[] { value },
													e );
				}
			}
		}
        // The returned object may differ from the argument (copied, converted or wrapped), so
        // callers must store the return value rather than the original.
        return value;
     }

 	public static Object validateAttributeDescriptionName( Object name ) throws ConfigServiceException {
 		return validateAttributeName( name );
    }

	/**
	 * Only descriptions are accepted, and each is cast to AttributeDescriptionImpl and cloned.
	 * Anything else, including null, raises ClassCastException.
	 */
	public static Object validateAttributeDescriptionValue( Object value ) throws ConfigServiceException {
        if ( value instanceof IAttributeDescription ) {
            return ((AttributeDescriptionImpl)value).clone();
        }

        throw new java.lang.ClassCastException( "Invalid Attribute Description Value" );
    }


    /**
     * Strips at most two prefixes, in this order. "DELETED:/NO_STORAGE:/a" becomes "/a", but
     * "/NO_STORAGE:DELETED:x" becomes only "DELETED:x" because the DELETED: test has already run.
     * A null name raises NullPointerException.
     */
    public static String filterReferenceStrings(String name) {
        final String DELETED_REFERENCE = "DELETED:";
        if (name.startsWith(DELETED_REFERENCE))
            name = name.substring(DELETED_REFERENCE.length());
        final String VIEW_REFERENCE = "/NO_STORAGE:";
        if (name.startsWith(VIEW_REFERENCE))
            name = name.substring(VIEW_REFERENCE.length());
        return name;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // URL Parsing Utilities
    /////////////////////////////////////////////////////////////////////////////////////////// 

    public static String url2Name( String urlString )  
    {
        // Only "%20" is decoded; other escapes stay as they are, so "a%20b%2Fc" becomes "a b%2Fc".
        StringBuffer buff = new StringBuffer();
        int start = 0;
        int pos = -1;
        while(( pos = urlString.indexOf( "%20", start )) != -1 ) {
            buff.append( urlString.substring( start, pos )).append( " " );
            // Moves past the three escape characters, so text after the escape is copied on the
            // next pass or by the final append.
            start = pos + 3; // skip %20. 
        }
        buff.append( urlString.substring( start ) );
        return buff.toString();
    }
    
    public static String name2Url( String name )
    {
        StringBuffer buff = new StringBuffer( name );
        int index = 0;
        while( index < buff.length()) 
        {
            if( buff.charAt( index ) == ' ' ) 
            {
                // One space becomes three characters. Adding 2 here plus the increment below puts
                // index just past "%20", so "a b" becomes "a%20b" without rescanning the inserted
                // text.
                buff.replace( index, index+1, "%20" );   
                index += 2; // account for %20 
            }
            index++;
        }
        return buff.toString();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    // Conversion between DATE object and special int[8]
    /////////////////////////////////////////////////////////////////////////////////////////// 

	/**
	 * Converts the int[8] representation of a date into a Date object.
	 */
	public static synchronized Date convertToDate( int[] dateValues ) {
		// Needs at least eight slots, although the eighth (the zone marker) is never read here.
		if( dateValues.length < 8 ) {
			throw new ClassCastException( "Invalid Attribute Value: " + 
				dateValues.getClass().getName() );
		}
		// Clearing first keeps fields from the previous use of the shared calendar out of this
		// result.
		calendar.clear();
		calendar.set( 
			dateValues[0], // year
			dateValues[1] - 1, // month is 0-11 with January being 0. We use 1-12
			dateValues[2], // day of month
			dateValues[3], // hour of day			
			dateValues[4], // minute			
			dateValues[5]  // second			
		);
		// Milliseconds are added rather than set, so values of 1000 or more carry into the
		// seconds: 1500 gives one extra second and 500 ms. The calendar is lenient by default, so
		// out-of-range fields set above also roll over instead of failing.
		calendar.add( Calendar.MILLISECOND, dateValues[6] ); // millisecond
		// force any existing timezone to GMT
		calendar.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
		return calendar.getTime();
	}
	
	/**
	 * Converts a Date object into an int[8] representation of a date.
	 */
	public static synchronized int[] convertFromDate( Date date ) {
		// Fills [year, month 1-12, day, hour 0-23, minute, second, millisecond, 'Z'] as read in
		// GMT. This matches what convertToDate reads, apart from slot 7, which convertToDate
		// ignores.
		int[] result = new int[8];
		calendar.setTime( date );
		result[0] = calendar.get( Calendar.YEAR );
		result[1] = 1+calendar.get( Calendar.MONTH );
		result[2] = calendar.get( Calendar.DAY_OF_MONTH );
		result[3] = calendar.get( Calendar.HOUR_OF_DAY );
		result[4] = calendar.get( Calendar.MINUTE );
		result[5] = calendar.get( Calendar.SECOND );
		result[6] = calendar.get( Calendar.MILLISECOND );
		// GMT marker
		result[7] = 'Z';
		return result;
	}
    
	/**
	 * Returns false when either side is null, even when both are. b must be an instance of a's
	 * class, so the result can depend on argument order. Byte arrays are compared by content,
	 * references by element name, and everything else by equals.
	 */
	public static boolean areEqual(Object a, Object b) 
	{
		if ((a==null) || (b==null)) return false;
		if (!(a.getClass().isInstance(b))) return false;
		if (a instanceof byte[])
		{
			return Arrays.equals((byte[])a,(byte[])b);
		}
		else if (a instanceof Reference)
		{
			return ((Reference)a).getElementName().equals(((Reference)b).getElementName());
		}
		return (a.equals(b));
	}

    /**
     * Byte arrays become hexadecimal text and references become their element name with spaces
     * written as %20. Any other object, or null, is appended as is, so null yields "null".
     */
    public static String toString(Object obj) 
    {
        StringBuffer buff = new StringBuffer();

        if (obj instanceof byte[]) return HexBin.encode((byte[])obj);
        if (obj instanceof Date) {
            int[] dInt = Util.convertFromDate((Date)obj);
            // The default-locale formatter only pads the numbers, and grouping is turned off so a
            // year never gets a separator.
            NumberFormat format = java.text.NumberFormat.getInstance();
        	// Year is padded to 4 digits, milliseconds to 3 and the other fields to 2, so 5 ms
        	// prints as ".005" and 123 ms as ".123", followed by the 'Z' marker.
        	format.setMinimumIntegerDigits(4);
            format.setGroupingUsed(false);
            buff.append(format.format(dInt[0])).append('-');
            format.setMinimumIntegerDigits(2);
            buff.append(format.format(dInt[1])).append('-');
            buff.append(format.format(dInt[2])).append('T');
            buff.append(format.format(dInt[3])).append(':');
            buff.append(format.format(dInt[4])).append(':');
            buff.append(format.format(dInt[5])).append('.');
            format.setMinimumIntegerDigits(3);
            buff.append(format.format(dInt[6])).append((char)dInt[7]);
        }
        else if (obj instanceof Reference) {
            buff.append(Util.name2Url(((Reference)obj).getElementName()));
        }
        else buff.append(obj);

        return buff.toString();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Element and Folder Name Validation
    //
    // Configuration names must be well-formed.
	///////////////////////////////////////////////////////////////////////////////////////////

	public static void validateConfigBeanName( String name ) throws ConfigServiceException {
		// Bean names must be absolute, starting with '/', before the general rules apply. An empty
		// string fails here on charAt(0) before validateConfigName's empty check, and null fails
		// with NullPointerException.
		if( name.charAt( 0 ) != '/' ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-not-abs",
					new Object[] { name } ); 
		}
		Util.validateConfigName( name );
	}

	public static void validateConfigTypeName( String name ) throws ConfigServiceException {
		Util.validateConfigName( name );
	}

	/**
	 * Rejects in this order: null, empty, a leading '$', and anywhere in the name a backslash,
	 * "::", ".*.", ".#.", '<', '>' or '&'. '$' is only refused at the start, so "a$b" passes.
	 */
	public static void validateConfigName( String name ) throws ConfigServiceException {
		if( name == null ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-is-null",
					new Object[] { name } ); 
		}
		if( name.length() == 0 ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-is-empty",
					new Object[] { name } ); 
		}
		// names must not start with '$'
		if( name.indexOf( "$" ) == 0 ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-contains-$",
					new Object[] { name } ); 
		}
		// do not allow backslash characters
		if( name.indexOf( "\\" ) >= 0 ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-contains-\\",
					new Object[] { name } ); 
		}
		if( name.indexOf( "::" ) >= 0 ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-contains-::",
					new Object[] { name } ); 
		}
		// do not allow dot-escape characters in path segment name
		if( name.indexOf( ".*." ) >= 0 ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-contains-.*.",
					new Object[] { name } ); 
		}
		// do not allow dot-escape characters in path segment name
		if( name.indexOf( ".#." ) >= 0 ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-contains-.#.",
					new Object[] { name } ); 
		}
		// do not allow xml start angle bracket in path segment name
		if( name.indexOf( '<' ) >= 0 ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-contains-<",
					new Object[] { name } ); 
		}
		// do not allow xml end angle bracket in path segment name
		if( name.indexOf( '>' ) >= 0 ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-contains->",
					new Object[] { name } ); 
		}
		if( name.indexOf( '&' ) >= 0 ) {
			throw new com.bradetec.mx.config.ConfigServiceException( "config-bean-name-contains-&",
					new Object[] { name } ); 
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// METAATTRIBUTES
	///////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Determines if the value is the default value for the attribute
     * given its type and name.
     */
    public static boolean isDefaultValue( String attrName, 
                                          Object value, 
                                          IAttributeDescription desc
                                           ) 
    {
        Object defVal;

        // A null value or a null description never counts as a default.
        if ((value == null) || (desc == null)) {
            return false;
        }

        IAttributeDescription attrDesc = null;

		Class listClass = attributeListClass == null ? 
			(attributeListClass = loadClass("com.bradetec.mx.config.IAttributeList")) : attributeListClass;                
        // Picks the child description the same way validateAttributeValue does, but only when
        // exactly one child exists; zero or several children give false instead of an error.
        if(  ( desc.getType() == listClass) || (desc.getProperty("mx.config.unenumMap") != null) )
        {
            // the type description should be uniform, so just select the first one.
            Set typeNames = desc.getAttributeDescriptionNames();
            if (typeNames.size() == 1) {
                String name = (String)typeNames.iterator().next();
                attrDesc = desc.getAttributeDescription(name);            
                if ((attrDesc != null) && 
                       ((defVal = attrDesc.getProperty("mx.config.default")) != null)) {
                    // Plain equals is used here, not areEqual, so a byte[] default matches only
                    // the same array instance.
                    return defVal.equals(value);
                }
            }
        }
        else {
            attrDesc = desc.getAttributeDescription( attrName );
            if ((attrDesc != null) && 
                   ((defVal = attrDesc.getProperty("mx.config.default")) != null)) {
                return defVal.equals(value);
            }
        }

        return false;
    }
	

	/**
	 * Builds a BasicElementPrinter for the element and writes its toString output to stderr.
	 */
	public static void printBasicElement( IBasicElement element ) {
		BasicElementPrinter printer = new BasicElementPrinter( element );
        System.err.println( printer );
	}
    

    /**
        <pre>
        <b>Name:</b>
           <code>Util.mapToHashMap</code>
   
        <b>Description:</b><br />
           Convert any instance of java.util.Map to java.util.HashMap
        <b>Syntax:</b>

        <pre><code>     <b>mapToHashMap</b>( 
                <b>IN</b>    map    Map );</code>
        </pre>

        <b>Parameters:</b><br />
        
            <i>map</i>        Instance of any java.util.Map

        <b>Returns:</b><br />
            HashMap instance with the given map

        <b>Exceptions:</b><br />
        </pre>
     */
    public static final HashMap mapToHashMap( Map map )
    {
		// A HashMap is returned as the same instance, so changes to the result reach the caller's
		// map. Any other map is copied into a new HashMap.
		if( map == null ) {
			return null;
		}
		else if( map instanceof HashMap ) {
			return (HashMap) map;
		}
		else {
			return new HashMap( map );
		}

	}
    
    /**
        <pre>
        <b>Name:</b>
           <code>Util.splitToolMetaAttributes</code>
   
        <b>Description:</b><br />
           The routine is used to perform TOOL_ATTRIBUTES separation/
           parsing. The routine removes TOOL_ATTRIBUTES map entry from
           the given attributes map and adds each attribute listed in
           TOOL_ATTRIBUTES (separated by ";") to the original
           attributues map. 

           Note:
               1) If there is not TOOL_ATTRIBUTES entry in the map, the
                  map is returned untouched.
               2) All tool attributes are stored as values associated with
                  string keys. 
        <b>Syntax:</b>

        <pre><code>     <b>splitToolMetaAttributes</b>( 
                <b>IN</b>    attributes    HashMap );</code>
        </pre>

        <b>Parameters:</b><br />
        
            <i>attributes</i>        HashMap of attributes that containt TOOL_ATTRIBUTES
            
        <b>Returns:</b><br />
            HashMap without TOOL_ATTRIBUTES attribute but containing tool attributes
            (from the TOOL_ATTRIBUTES parts plus previously listed)

        <b>Exceptions:</b><br />
            ConfigServiceException,
                           if splitting of tool attributes fails.
        </pre>
     */
    public static HashMap splitToolMetaAttributes( HashMap attributes) throws ConfigServiceException {
        // The argument is changed in place, and since it is already a HashMap, the same instance
        // comes back.
        return mapToHashMap(splitToolMetaAttributes((Map) attributes));
    }
    
    /**
        <pre>
        <b>Name:</b>
           <code>Util.splitToolMetaAttributes</code>
   
        <b>Description:</b><br />
           See {@link Util#splitToolMetaAttributes(HashMap) }
        </pre>
     */
    public static Map splitToolMetaAttributes( Map attributes) throws ConfigServiceException {
    	// A null map gives null. Otherwise the given map is changed in place and returned.
    	if (attributes == null) return null;
    	try {
		    // Removing the packed entry first means it never reappears in the result. A value that
		    // is not a String raises ClassCastException, which the catch below reports as
		    // "cs-list-failed".
		    String toolAttribsStr = (String) attributes.remove( MA_TOOL_ATTRIBUTES );
		    if( toolAttribsStr == null ) {
		        return attributes;
		    }
		    // Each token is split at its first '=', so values may contain '='. Tokens without '='
		    // are dropped, and empty tokens between ";;" are never returned by the tokenizer. Keys
		    // already in the map keep their value. With an existing key a, "a=1;b=x=y;c" leaves a
		    // unchanged, adds b as "x=y" and ignores c.
		    StringTokenizer st = new StringTokenizer( toolAttribsStr, ";", false );
		    while( st.hasMoreTokens() ) {
		        String attrPair = st.nextToken();
		        int pos;
		        if( (pos = attrPair.indexOf('=')) != -1 ) {
		            String attrName = attrPair.substring( 0, pos );
		            String attrVal= attrPair.substring( pos+1 );
		            if( ! attributes.containsKey( attrName )) {
		                attributes.put( attrName, attrVal );
		            }
		        }
		    }
		    return attributes;
		} catch (Exception e) {
			throw new ConfigServiceException("cs-list-failed",e);
		}
	}

    /**
        <pre>
        <b>Name:</b>
           <code>Util.combineToolMetaAttributes</code>
   
        <b>Description:</b><br />
           Multiple optional meta-attributes (like history or dimensions) are managed as 
           a separate attribute TOOL_ATTRIBUTES with value that for reach optional 
           meta-attribute consists of 'name=value' pair and those pairs are separated 
           with semicolon. For example:
    
                TOOL_ATTRIBUTES=_SOURCE_ELEMENT=/SonicFS/default;_SOURCE_ELEMENT_VERSION=1.1
    
           This method returns a copy of the entry set for the required attributes 
           (like timestamps) and then one single attribute that captures all optional 
           meta-attributes.
    
        <b>Syntax:</b>

        <pre><code>     <b>combineToolMetaAttributes</b>( 
                <b>IN</b>    map    HashMap );</code>
        </pre>

        <b>Parameters:</b><br />
        
            <i>map</i>            Map with attributes to combine 

        <b>Returns:</b><br />
            Map with combined attributes

        <b>Exceptions:</b><br />
        </pre>
     */
    public static HashMap combineToolMetaAttributes( HashMap map )
    {
    	// The cast holds because the Map overload returns a new HashMap, or null for a null
    	// argument.
    	return (HashMap)combineToolMetaAttributes((Map) map);
    }

    /**
        <pre>
        <b>Name:</b>
           <code>Util.combineToolMetaAttributes</code>
   
        <b>Description:</b><br />
           See {@link Util#combineToolMetaAttributes(HashMap) }
        </pre>
     */
    public static Map combineToolMetaAttributes( Map map )
    {
    	if (map == null) return null;
    	// Builds a new map; the input is only read, never modified.
    	HashMap result = new HashMap(map.size()); 
    	Iterator iter = map.keySet().iterator();
    	StringBuffer buffer = new StringBuffer();
    	while (iter.hasNext()) {
    	    String key = (String) iter.next();
    	    // These three keys are copied through unchanged. Every other key, including an
    	    // existing TOOL_ATTRIBUTES, is folded into the packed string. Keys must be Strings or
    	    // the cast throws.
    	    if (key.equals("_ELEMENT_IDENTITY") || key.equals("_FOLDER_NAME") || key.equals("_IS_COMPLEX")) {
	    	    result.put(key,map.get(key));
	    	    continue;
    	    }
    	    
    	    Object obj = map.get(key);
    	    if (buffer.length()>0) {
    	        buffer.append(';');
    	    }
    	    
    	    // Values are written through string concatenation with no escaping. Splitting the
    	    // result back with splitToolMetaAttributes gives the same keys and values only when no
    	    // value contains ';' and no key contains '='. Pair order follows the map's key
    	    // iteration order.
    	    buffer.append(key).append("=").append(obj);
    	}
   	    // The packed entry is always present, as an empty string when only the three kept keys
   	    // were in the input.
   	    result.put(MA_TOOL_ATTRIBUTES,buffer.toString());
		return result;
    }
 
	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	// DSTransaction to string representation
	//
	/////////////////////////////////////////////////////////////////////////////////////////////	

	public static String txnToString(IDSTransaction txn) {
		// Requires the DSTransaction implementation. Each recognized action becomes one
		// CRLF-terminated line, actions of other types add nothing, and the first matching
		// instanceof test decides the label.
		ArrayList actions = ((DSTransaction)txn).getActions();
		StringBuffer sb = new StringBuffer();
		DSTransaction.Action action = null;
		for (int i=0; i<actions.size(); i++) {
		    action = (DSTransaction.Action)actions.get(i);
		    if (action instanceof DSTransaction.AttachBlob) {
		    	DSTransaction.AttachBlob casted = (DSTransaction.AttachBlob)action;
		    	sb.append("AttachBlob: element="+casted.m_element.getIdentity().getName()+":"+casted.m_element.getIdentity().getVersion());
		    	sb.append("\r\n");
		    	continue;
		    }
		    if (action instanceof DSTransaction.CreateElement) {
		    	DSTransaction.CreateElement casted = (DSTransaction.CreateElement)action;
		    	sb.append("CreateElement: element="+casted.m_element.getIdentity().getName()+":"+casted.m_element.getIdentity().getVersion());
		    	sb.append("\r\n");
		    	continue;
		    }
		    if (action instanceof DSTransaction.CreateElements) {
		    	DSTransaction.CreateElements casted = (DSTransaction.CreateElements)action;
		    	sb.append("CreateElements: ");
		    	// Every element of a multi-element create goes on the same line, each as "
		    	// element=name:version".
		    	IDirElement [] elements = casted.m_elements;
		    	for (int i1=0; i1<elements.length; i1++)
		    	sb.append(" element="+elements[i1].getIdentity().getName()+":"+elements[i1].getIdentity().getVersion());
		    	sb.append("\r\n");
		    	continue;
		    }
		    if (action instanceof DSTransaction.CreateFolder) {
		    	DSTransaction.CreateFolder casted = (DSTransaction.CreateFolder)action;
		    	sb.append("CreateFolder: folder="+casted.m_folderName+" existingOk = "+casted.m_existingOk);
		    	sb.append("\r\n");
		    	continue;
		    }
		    if (action instanceof DSTransaction.DeleteElement) {
		    	DSTransaction.DeleteElement casted = (DSTransaction.DeleteElement)action;
		    	sb.append("DeleteElement: element="+casted.m_elementName);
		    	sb.append("\r\n");
		    	continue;
		    }
		    if (action instanceof DSTransaction.DeleteFolder) {
		    	DSTransaction.DeleteFolder casted = (DSTransaction.DeleteFolder)action;
		    	sb.append("DeleteFolder: folder="+casted.m_folderName);
		    	sb.append("\r\n");
		    	continue;
		    }
		    if (action instanceof DSTransaction.DetachBlob) {
		    	DSTransaction.DetachBlob casted = (DSTransaction.DetachBlob)action;
		    	sb.append("DetachBlob: element="+casted.m_delta.getIdentity().getName()+":"+casted.m_delta.getIdentity().getVersion());
		    	sb.append("\r\n");
		    	continue;
		    }
		    if (action instanceof DSTransaction.Rename) {
		    	DSTransaction.Rename casted = (DSTransaction.Rename)action;
		    	sb.append("Rename: oldName="+casted.m_oldName+" newName = "+casted.m_newName);
		    	sb.append("\r\n");
		    	continue;
		    }
		    if (action instanceof DSTransaction.SetAttributes) {
		    	DSTransaction.SetAttributes casted = (DSTransaction.SetAttributes)action;
		    	// The attributes object is printed through its own toString.
		    	sb.append("SetAttributes: name="+casted.m_name+" : "+casted.m_attributes);
		    	sb.append("\r\n");
		    	continue;
		    }
		    if (action instanceof DSTransaction.SubclassElement) {
		    	DSTransaction.SubclassElement casted = (DSTransaction.SubclassElement)action;
		    	sb.append("SubclassElement: newElementPath="+casted.m_newElementPath);
		    	sb.append("\r\n");
		    	continue;
		    }
		    if (action instanceof DSTransaction.UpdateElement) {
		    	DSTransaction.UpdateElement casted = (DSTransaction.UpdateElement)action;
		    	sb.append("UpdateElement: element="+casted.m_element.getIdentity().getName()+":"+casted.m_element.getIdentity().getVersion());
		    	sb.append("\r\n");
		    	continue;
		    }
		}
		return sb.toString();
	}

	/**
	 * Wraps the directory element together with the server in the implementation class; the
	 * element is not copied or validated here.
	 */
	public static IConfigElement createConfigElement( IDirElement element, ConfigServer server )   throws ConfigServiceException {
		return new ConfigElementImpl( element, server );
	}

    // lazily loaded class references used in type comparisons
    static Class byteArrayClass = null;
    static Class intArrayClass = null;
    static Class attributeListClass = null;
    static Class removedAttributeClass = null;

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError with the original as its
     * cause, so callers need not declare it.
     */
    static Class loadClass(String className) 
    {
	   try { return Class.forName(className); }
	   catch (ClassNotFoundException x) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);}
    }

}
