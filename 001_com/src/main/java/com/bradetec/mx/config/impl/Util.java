/*
 * Static helpers for the configuration layer: checking attribute names and values against
 * attribute descriptions before storage, converting between eight-slot int timestamps and GMT
 * Dates, escaping spaces in element names, rendering values and transactions as text, and
 * validating bean and type names. validateAttributeValue is the central path. It finds the member
 * description from the parent description, turns a raw value (often from the mf layer) into its mx
 * form or a copy, and then checks it against a fixed value, the description identity of a map or
 * list, or the description's validator. convertToDate and convertFromDate share one calendar per
 * thread, and toString relies on convertFromDate for dates. splitToolMetaAttributes unpacks the
 * TOOL_ATTRIBUTES string into separate entries, and combineToolMetaAttributes packs entries back
 * into it.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.MessageFormatter;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.xerces.impl.dv.util.HexBin;

public class Util
{
    /**
     * Map key under which tool meta attributes travel as one "key=value;key=value" string; split
     * reads and removes it, combine writes it.
     */
    private static final String MA_TOOL_ATTRIBUTES = "TOOL_ATTRIBUTES";
    
    public static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    /**
     * Matched by exact class name rather than instanceof, so no compile-time reference to this
     * nested Xerces class is needed; such a value becomes a BigDecimal built from its toString.
     */
    private static final String XDECIMAL = "org.apache.xerces.impl.dv.xs.DecimalDV$XDecimal";
    
    public static final String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";
    
    /**
     * Only a String passes and is returned unchanged. Null or any other type raises an unchecked
     * ClassCastException naming the value and its class ("null" and "na" when the argument is
     * null), not the declared ConfigServiceException.
     */
    public static Object validateAttributeName(
            Object attributeName) throws ConfigServiceException
    {
        if (!(attributeName instanceof String))
        {
            String name = (attributeName == null) ? "null" : attributeName.toString();
            String type = (attributeName == null) ? "na" : attributeName.getClass().getName();
            throw new ClassCastException("Invalid Attribute Name [" + name + ", " + type + "]");
        }
        return attributeName;
    }
    
    /**
     * Same as the five-argument form with filterDefaults true; that flag only matters when a raw
     * attribute set is turned into an AttributeMapImpl.
     */
    public static Object validateAttributeValue(IConfigPath attributeName, 
            Object attributeValue, IConfigServer configServer, 
            IAttributeDescription parentAttrDesc) throws ConfigAttributeException
    {
        return Util.validateAttributeValue(attributeName, attributeValue, configServer, parentAttrDesc, true);
    }
    
    /**
     * Returns the value to store, which may be a different object from the argument: a clone, a
     * converted mx collection, a ConfigReference or a BigDecimal. Any failure (undefined
     * attribute, null or unsupported value, fixed-value mismatch, wrong map or list description,
     * failed validator) is raised as ConfigAttributeException carrying attributeName.
     */
    public static Object validateAttributeValue(IConfigPath attributeName, 
            Object attributeValue, IConfigServer configServer, 
            IAttributeDescription parentAttrDesc, 
            boolean filterDefaults) 
        throws ConfigAttributeException
    {
        IAttributeDescription attrDesc = null;
        Object tmp = null;
        
    	// With no parent description, or for the _MF_SYSTEM_ATTRIBUTES entry, attrDesc stays null,
    	// so the value is converted but every description check below is skipped.
    	if((parentAttrDesc != null)
            && !attributeName.getLastComponent().equals("_MF_SYSTEM_ATTRIBUTES")) {
    		// try to get a description associated with this attribute map
    		// only if NOT _MF_SYSTEM_ATTRIBUTES
	        if (parentAttrDesc.getType() != IAttributeList.class 
	              && parentAttrDesc.getProperty("mx.config.unenumMap") == null)
	        {
	            // An enumerated map needs a description for each member, looked up by the last
	            // path component; an unknown name fails with config-attr-not-defined.
	            attrDesc = 
	                parentAttrDesc.getAttributeDescription(attributeName.getLastComponent());
	            if (attrDesc == null)
	            {
	                throw new ConfigAttributeException(attributeName, 
	                        "config-attr-not-defined");
	            }
	        } 
	        else
	        {
                // Lists and unenumerated maps describe all their members with a single entry
                // description, so the attribute's own name plays no part in the lookup.
                Set names = parentAttrDesc.getAttributeDescriptionNames();
                
                // An empty description set leaves nothing to validate against, so it is an error
                // rather than a silent skip.
                if (names.size() < 1)
                {
                    throw new ConfigAttributeException(attributeName, 
                            "config-attr-desc-invalid", 
                            new ConfigTypeException("no-entry-in-list-desc"));
                }
                // More than one entry is only a warning on standard error; processing goes on with
                // whichever name the set's iterator yields first.
                if (names.size() > 1)
                {
                    System.err.println(MessageFormatter.formatMessage(
                        "com.bradetec.mx.config.ConfigTypeErrors", 
                        "multi-entry-in-list-desc", 
                        new Object[] { attributeName.toString() }));

                }
                
                String entryDescName = (String)names.iterator().next();
                attrDesc = parentAttrDesc.getAttributeDescription(entryDescName);
            }
        }
            
	    // convert simple type to pure jdk
       if (attributeValue == null)
       {
            // Null is refused even without a description. The branches that follow accept Boolean,
            // Integer, Long, BigDecimal and String as they are, turn Xerces decimals and int[]
            // timestamps into BigDecimal and Date, copy Date, byte[], mx maps and lists, wrap mf
            // lists, mf sets, config elements and mf references in their mx forms, and reject
            // every other type except the removal marker.
            throw new ConfigAttributeException(attributeName, 
                    "config-attr-val-is-null");
       } 
       else if ((attributeValue instanceof Boolean)
                 || (attributeValue instanceof Integer)
                 || (attributeValue instanceof Long)
                 || (attributeValue instanceof BigDecimal))
       {
            // Boolean, Integer, Long, BigDecimal accepted "as is"
       } 
       else if (attributeValue.getClass().getName().equals(XDECIMAL))
       {
            // convert XSDecimal to jdk BigDecimal
            attributeValue = new BigDecimal(attributeValue.toString());
       }
       else if (attributeValue instanceof String)
       {
            // String supported "as is"
       }        
       else if (attributeValue instanceof Date)
       {
            // clone Date
            attributeValue = ((Date) attributeValue).clone();
       }
       else if (attributeValue.getClass().equals(byte[].class))
       {
            // clone byte array
            attributeValue = ((byte[]) attributeValue).clone();
       }
       else if (attributeValue.getClass().equals(int[].class))
       {
            // convert int array to Date object
            attributeValue = convertToDate((int[]) attributeValue);
       }
       else if (attributeValue instanceof com.bradetec.mf.common.config.IAttributeList)
       {
            // Convert com.bradetec.mf.common.config.IAttributeList to 
            // com.bradetec.mx.config.IAttributeList and
            // clone value
            attributeValue = new AttributeListImpl((com.bradetec.mf.common.config.IAttributeList) attributeValue,
                                     attrDesc, 
                                     (ConfigServer) configServer);
       }
       else if (attributeValue instanceof IAttributeSet)
       {
            // Convert com.bradetec.mf.common.config.IAttributeSet to 
            // com.bradetec.mx.config.IAttributeMap and
            // clone value
        
           attributeValue = new AttributeMapImpl((IAttributeSet) attributeValue, attrDesc, 
                                (ConfigServer) configServer, filterDefaults);
       }
       else if (attributeValue instanceof IConfigElement)
       {
            // Convert IConfigElement to ConfigReference.
            attributeValue = new ConfigReference((IConfigElement) attributeValue);
       }
       else if (attributeValue instanceof IAttributeMap)
       {
            // clone map
            attributeValue = ((IAttributeMap) attributeValue).clone();
       }
       else if (attributeValue instanceof IAttributeList)
       {
            // clone list
            attributeValue = ((IAttributeList) attributeValue).clone();
       }
       else if (attributeValue instanceof Reference)
       {
            // filter out things like DELETED: and /NO_STORAGE:
            attributeValue = new ConfigReference(
                    filterReferenceStrings(((Reference)attributeValue).getElementName()), configServer);
       }
       else if (!(attributeValue instanceof AttributeMapImpl.RemovedAttribute))
       {
            // We will not accept the type: something unknown 
            throw new ConfigAttributeException( attributeName, 
                 "config-attr-val-invalid-type",
                 new Object[]{ attributeValue, attributeValue.getClass().getName() });
       }

       // Type description exists
       if (attrDesc != null)
       {
           // The removal marker is tested by exact class and skips every check below, so a removal
           // is never stopped by a fixed value or a validator.
           if (!attributeValue.getClass().equals(AttributeMapImpl.RemovedAttribute.class))
           {
               // If a fixed value is not null then validate check to see if it is equal
               if ((tmp = attrDesc.getProperty("mx.config.fixed")) != null)
               {
                   // areEqual is called with the new value first, so the fixed value must be an
                   // instance of the value's class; byte arrays compare by content and references
                   // by element name.
                   if (!areEqual(attributeValue, tmp))
                   {
                       throw new ConfigAttributeException( attributeName, 
                                   "config-attr-val-no-match-fixed",
                                   new Object[]{ attributeValue, tmp });
                   }
               }
           
               // Maps and lists are not passed to the validator; each must have been built from
               // this very description object (reference identity), and the casts require the
               // AttributeMapImpl and AttributeListImpl implementations.
               if (attributeValue instanceof IAttributeMap)
               {
                   // check that the map was built from this description
                   if (((AttributeMapImpl) attributeValue).m_attrDescription != attrDesc)
                   {
                       throw new ConfigAttributeException( attributeName, 
                                   "config-attr-val-incorrect-map-type");
                   }
               }
               else if (attributeValue instanceof IAttributeList)
               {
                   // check that the list was built from this description
                   if (((AttributeListImpl) attributeValue).m_attrDescription != 
                           attrDesc)
                   {
                       throw new ConfigAttributeException( attributeName, 
                                  "config-attr-val-incorrect-list-type");
                   }
               }
               else
               {
                   // check value
                   try
                   {
                       // Scalar values are checked by the description itself; each of its three
                       // exception types is re-raised so that the error names this attribute's
                       // path.
                       attrDesc.validate(attributeValue);
                   }
                   catch (ConfigTypeException e)
                   {
                       throw new ConfigAttributeException(attributeName, 
                               "config-attr-val-failed-validation", 
                               new Object[] { attributeValue }, e);
                   } 
                   catch (ConfigAttributeException e)
                   {
                       // The exception is already of the right type, so only its attribute name is
                       // replaced with the full path before it is rethrown.
                       e.setAttributeName(attributeName);
                       throw e;
                   }
                   catch (ConfigServiceException e)
                   {
                       throw new ConfigAttributeException(attributeName, 
                               "config-attr-val-failed-validation", 
                               new Object[] { attributeValue }, e);
                   }
               }
           }
       }
       return attributeValue;
    }
    
    
    /**
     * Description names follow the same rule as attribute names: a String, or an unchecked
     * ClassCastException.
     */
    public static Object validateAttributeDescriptionName(
            Object descriptionName) throws ConfigServiceException
    {
        return validateAttributeName(descriptionName);
    }
    
    /**
     * Returns a clone, so the caller never shares the stored description; the cast means any
     * IAttributeDescription other than AttributeDescriptionImpl fails with ClassCastException.
     */
    public static Object validateAttributeDescriptionValue(
            Object descriptionValue) throws ConfigServiceException
    {
        if (!(descriptionValue instanceof IAttributeDescription))
        {
            throw new ClassCastException("Invalid Attribute Description Value");
        }
        return ((AttributeDescriptionImpl) descriptionValue).clone();
    }    
    
    /** 
     * Remove strings from a reference attribute that are not part 
     * of a config element name.
     */
    public static String filterReferenceStrings(String elementPath)
    {
        // strip the DELETED: prefix
        if (elementPath.startsWith("DELETED:"))
        {
            // Each prefix is removed at most once and in this order: "DELETED:/NO_STORAGE:/a"
            // becomes "/NO_STORAGE:/a" and then "/a", whereas "/NO_STORAGE:DELETED:x" only loses
            // its first prefix and gives "DELETED:x".
            elementPath = elementPath.substring("DELETED:".length());
        }
        // strip the /NO_STORAGE: prefix
        if (elementPath.startsWith("/NO_STORAGE:"))
        {
            elementPath = elementPath.substring("/NO_STORAGE:".length());
        }
        return elementPath;
    }
    
    
    /**
     * Convert a encoded url format name to proper name by substituting:
     *  %20 for spaces.
     */
    public static String url2Name(String elementURL)
    {
        // Only "%20" is decoded; other percent escapes stay as they are.
        StringBuffer buffer = new StringBuffer();
        
        int index = 0;
        for (;;)
        {
            // Copies the text between matches and puts a space in place of each match, so
            // "my%20big%20folder" becomes "my big folder".
            int newIndex = elementURL.indexOf("%20", index);
            if (newIndex == -1)
            {
                buffer.append(elementURL.substring(index));
                break;
            }
            buffer.append(elementURL.substring(index, newIndex));
            buffer.append(" ");
            // Moves past the three characters of "%20" so that the next search starts after the
            // match.
            index = newIndex + 3;
        }
        
        return buffer.toString();
    }
    
    public static String name2Url(String name)
    {
        // Edits a copy in place; the buffer grows by two characters for each space while the loop
        // walks it.
        StringBuffer buffer = new StringBuffer(name);
        
        int index = 0;
        for (;;)
        {
            if (index >= buffer.length()) break;
            if (buffer.charAt(index) == ' ')
            {
                // The extra 2 plus the increment below move the index past all three inserted
                // characters: for "a b" the space at 1 becomes "%20" and the index lands on 4, the
                // 'b'. A name that already holds a literal "%20" does not come back unchanged
                // through url2Name.
                buffer.replace(index, index + 1, "%20");
                index+=2;
            }
            index++;
        }
        
        return buffer.toString();
    }
    
    /**
     * GregorianCalendar is mutable, so each thread gets its own instance, shared by both date
     * converters and fixed to GMT so that array fields are read and written in GMT.
     */
    private static final ThreadLocal<GregorianCalendar> CALENDER_THREAD_LOCAL = 
    	new ThreadLocal<GregorianCalendar>() {
		    protected GregorianCalendar initialValue() {
		      return new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		    }
  	};

    public static Date convertToDate(int[] dateTime)
    {
        // Layout is year, month 1 to 12, day, hour 0 to 23, minute, second, millisecond and a zone
        // character; fewer than eight slots raises ClassCastException, and the zone slot is not
        // read here.
        if (dateTime.length < 8) 
        {
            throw new ClassCastException( "Invalid Attribute Value: " + dateTime.getClass().getName());
        }
        GregorianCalendar calendar = CALENDER_THREAD_LOCAL.get();
        // Clearing drops fields left by this thread's earlier use; without it the MILLISECOND
        // field, which set() does not touch, could carry over before the add below.
        calendar.clear();
        // note that we convert Jan to 0 -> dateTime[1]-1
        calendar.set(dateTime[0], 
                dateTime[1]-1,
                dateTime[2],
                dateTime[3],
                dateTime[4],
                dateTime[5]);
        // Milliseconds are added rather than set, so 1500 rolls over into one extra second plus
        // 500 ms.
        calendar.add(GregorianCalendar.MILLISECOND, dateTime[6]);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));    		
    	return calendar.getTime();
    }

    /**
     * Always returns eight slots in the layout convertToDate reads, with the calendar's 0-based
     * month shifted to 1 to 12.
     */
    public static int[] convertFromDate(java.util.Date date)
    {
        int[] dateTime = new int[8];
        GregorianCalendar calendar = CALENDER_THREAD_LOCAL.get();
        calendar.setTime(date);
        dateTime[0] = calendar.get(GregorianCalendar.YEAR);
        // note that calendar months start at zero, where jan=0
        // so we have to add 1.
        dateTime[1] = calendar.get(GregorianCalendar.MONTH) + 1; 
        dateTime[2] = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        
        dateTime[3] = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        dateTime[4] = calendar.get(GregorianCalendar.MINUTE);
        dateTime[5] = calendar.get(GregorianCalendar.SECOND);
        dateTime[6] = calendar.get(GregorianCalendar.MILLISECOND);
        // The zone slot always holds the character code of 'Z', because the shared calendar works
        // in GMT.
        dateTime[7] = 'Z';
        return dateTime;
    }
    
    /**
     * Returns false when either side is null, even when both are. The check is not symmetric:
     * attribute2 must be an instance of attribute1's class, so a subclass value passes only as the
     * second argument.
     */
    static public boolean areEqual(Object attribute1, Object attribute2) 
    {
        if (attribute1 == null || attribute2 == null) return false;
        if (!attribute1.getClass().isInstance(attribute2)) return false; 
        if (attribute1 instanceof byte[])
        {
            return Arrays.equals(( byte[] ) attribute1,  (byte[]) attribute2);
        }
        if (attribute1 instanceof Reference)
        {
            return ((Reference) attribute1).getElementName().
            equals(((Reference) attribute2).getElementName());
        }
        // Every other type falls back to its own equals.
        return attribute1.equals(attribute2);
    }


	/**
	 * Byte arrays render as hex and Dates as GMT text; References give their element name with
	 * spaces as "%20"; anything else uses StringBuffer's append, which writes "null" for null.
	 */
	public static String toString(Object value) 
	{
		StringBuffer buffer = new StringBuffer();

        if (value instanceof byte[])
        {
            return HexBin.encode(( byte[] ) value );
        }
        
        if (value instanceof Date)
        {
            // render as yyyy-MM-ddTHH:mm:ss.SSS followed by the timezone character
            int[] date = convertFromDate((Date)value);
            // The same formatter is reused with a changing minimum width; grouping is off so that
            // a year such as 12345 prints without a separator, and year 5 pads to "0005".
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMinimumIntegerDigits(4);
            formatter.setGroupingUsed(false);
            buffer.append(formatter.format(date[0]));
            buffer.append('-');
            formatter.setMinimumIntegerDigits(2);
            buffer.append(formatter.format(date[1]));
            buffer.append('-');
            buffer.append(formatter.format(date[2]));
            buffer.append('T');
            buffer.append(formatter.format(date[3]));
            buffer.append(':');
            buffer.append(formatter.format(date[4]));
            buffer.append(':');
            buffer.append(formatter.format(date[5]));
            buffer.append('.');
            // Milliseconds use a three-digit minimum, so 6 ms renders as "006" and 123 ms as "123".
            formatter.setMinimumIntegerDigits(3);
            buffer.append(formatter.format(date[6]));
            // The zone slot is turned back into its character, always 'Z' as convertFromDate fills
            // it.
            buffer.append(( char ) date[7]); // Timezone
        }
        else if (value instanceof Reference)
        {
            buffer.append(name2Url(((Reference)value).getElementName()));
        }
        else
        {
            buffer.append(value);
        }
        return buffer.toString();
	}
	
	/**
	 * Null and empty names skip the leading-slash test and are then rejected by
	 * validateConfigName; any other name must start with '/'.
	 */
	public static void validateConfigBeanName(String name)
        throws ConfigServiceException
	{
		if(name != null && name.length() > 0 && name.charAt(0) != '/')
		{
		    throw new ConfigServiceException("config-bean-name-not-abs", new Object[] {name});
		}
		
		validateConfigName(name);
	}
	
	public static void validateConfigTypeName(String name)
        throws ConfigServiceException
    {
		validateConfigName(name);
    }
	
    /**
     * Checks run in order and the first failure throws. '$' is refused only as the first
     * character, so "/a$b" passes while "$a" fails; the other markers are refused anywhere in the
     * name.
     */
    public static void validateConfigName(String name)
            throws ConfigServiceException
    {
        String error = null;
        
        if (name == null)
        {
        	throw new ConfigServiceException("config-bean-name-is-null", 
        			new Object[] { name });
        }
        if (name.length() == 0)
        {
        	throw new ConfigServiceException("config-bean-name-is-empty", 
        			new Object[] { name });            
        }
        if (name.indexOf("$") == 0) // only check first character
        {
        	throw new ConfigServiceException("config-bean-name-contains-$", 
        			new Object[] { name });
        }
        if (name.indexOf("\\") >= 0)
        {
        	throw new ConfigServiceException("config-bean-name-contains-\\", 
        			new Object[] { name });
        }
        if (name.indexOf("::") >= 0)
        {
        	throw new ConfigServiceException("config-bean-name-contains-::", 
        			new Object[] { name });
        }
        if (name.indexOf(".*.") >= 0)
        {
        	throw new ConfigServiceException("config-bean-name-contains-.*.", 
        			new Object[] { name });
        }
        if (name.indexOf(".#.") >= 0)
        {
        	throw new ConfigServiceException("config-bean-name-contains-.#.", 
        			new Object[] { name });
        }
        if (name.indexOf("<") >= 0)
        {
        	throw new ConfigServiceException("config-bean-name-contains-<", 
        			new Object[] { name });
        }
        if (name.indexOf(">") >= 0)
        {
        	throw new ConfigServiceException("config-bean-name-contains->", 
        			new Object[] { name });
        }
        if (name.indexOf("&") >= 0)
        {
        	throw new ConfigServiceException("config-bean-name-contains-&", 
        			new Object[] { name });            
        }                
    }
    
    /**
     * Examines whether the given attribute has the same value as the value
     * defined by the attribute's description.
     * 
     * @param attributeName - the name of the attribute
     * @param attributeValue - the value of the attribute
     * @param parentAttrDesc - the parent (not the property attr desc) 
     * @return whether or not the attribute is using a default value defined in its descriptor
     */
    public static boolean isDefaultValue(String attributeName, 
    		Object attributeValue, 
    		IAttributeDescription parentAttrDesc) 
    {
    	// Uses the same description lookup as validateAttributeValue but never throws: a missing
    	// description, a missing default or a list description without exactly one entry all give
    	// false.
    	if (attributeValue == null || parentAttrDesc==null) 
    	{
    		return false;
    	}
        IAttributeDescription attrDesc = null;
        Object tmp = null;
        
        if (parentAttrDesc.getType() != IAttributeList.class
                && parentAttrDesc.getProperty("mx.config.unenumMap") == null)
        {
            attrDesc = parentAttrDesc.getAttributeDescription(attributeName);
            if (attrDesc!=null)
            {        
	            tmp = attrDesc.getProperty("mx.config.default");
	            if (tmp != null)
	            {
	                // Compared with the default's own equals, not areEqual, so a byte array
	                // default matches only the identical array object.
	                return (tmp.equals(attributeValue));
	            }
            }
        }
        else
        {
        	Set names = parentAttrDesc.getAttributeDescriptionNames();
        	// Unlike validateAttributeValue, a set with several entries is not resolved to its
        	// first name; the result is simply false.
        	if (names.size()==1)
        	{
	            String entryDescName = (String)names.iterator().next();
	            attrDesc = parentAttrDesc.getAttributeDescription(entryDescName);
	            if (attrDesc!=null)
	            {	            
		            tmp = attrDesc.getProperty("mx.config.default");
		            if (tmp != null)
		            {
		                return (tmp.equals(attributeValue));
		            }
	            }
            }
        }
        return false;
    }
    
    /**
     * Null stays null, and a HashMap comes back as the same object, so later changes reach the
     * caller's map; only other Map types are copied.
     */
    public static final HashMap mapToHashMap(Map m)
    {
        if(m == null)
        {
            return null;
        }        
        if(m instanceof HashMap)
        {
            return (HashMap)m;
        }        
        return new HashMap(m);    
    }    
    
    /**
     * Works on the caller's map itself, which is returned when it is already a HashMap.
     */
    public static HashMap splitToolMetaAttributes(HashMap in)
        throws ConfigServiceException
    {
        return mapToHashMap(splitToolMetaAttributes((Map)in));
    }

    /**
     * Changes and returns the given map: TOOL_ATTRIBUTES is removed and each "key=value" token is
     * added unless the key already exists, so explicit entries win. With "x=1;y=2" and an existing
     * y of 5, x gets "1" and y stays 5.
     */
    public static Map splitToolMetaAttributes(Map in)
        throws ConfigServiceException
    {
        if(in == null)
        {
            return null;
        }
        try
        {
            // A non-String value under the key fails this cast and is wrapped below as
            // cs-list-failed.
            String ma = (String) in.remove(MA_TOOL_ATTRIBUTES);

            if (ma == null)
            {
                return in;
            }
    
            StringTokenizer st = new StringTokenizer(ma, ";", false);
    
            while (st.hasMoreTokens())
            {
                String item = st.nextToken();
                // Splits on the first '=' only, so "a=b=c" yields key "a" and value "b=c"; tokens
                // without '=' are dropped.
                int index = item.indexOf('=');

                if (index == -1)
                {
                    continue;
                }

                String key = item.substring(0, index);
                String value = item.substring(index+1);                
                if(!in.containsKey(key))
                {
                    in.put(key, value); 
                }
            }
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("cs-list-failed", e);
        }
        
        return in;
    }
    

    /**
     * The cast holds because the Map form returns a new HashMap for any non-null input, and null
     * otherwise.
     */
    public static HashMap combineToolMetaAttributes(HashMap in)
    {
        return (HashMap)combineToolMetaAttributes((Map)in);
    }
    
    /**
     * Builds a new map and leaves the input unchanged. The three identity, folder and complex keys
     * are copied as they are; every other entry is folded into one TOOL_ATTRIBUTES string, which
     * is present even when empty.
     */
    public static Map combineToolMetaAttributes(Map in)
    {
        if(in == null)
        {
            return null;
        }
        
        HashMap res = new HashMap(in.size());
        Iterator i = in.keySet().iterator();
        StringBuffer sb = new StringBuffer();
            
        while (i.hasNext())
        {
             // Keys must be Strings. Pair order follows the input's key iteration, and a key
             // holding '=' or a value holding ';' does not split back apart the same way.
             String key   = (String) i.next();
             if(key.equals("_ELEMENT_IDENTITY") || key.equals("_FOLDER_NAME") || key.equals("_IS_COMPLEX"))
             {
                 res.put(key, in.get(key));
             }
             else
             {
                 Object value = in.get(key);
                 
                 // Separators go only between pairs, so {a=1, b=2} gives "a=1;b=2" in iteration
                 // order.
                 if (sb.length() > 0) {
                     sb.append(';');
                 }
                 
                 sb.append(key).append("=").append(value);            
             }
        }
            
        res.put(MA_TOOL_ATTRIBUTES, sb.toString());
        return res;
    }
    
    /**
     * Returns a human readable rendering of the supplied transaction 
     */ 
    static public String txnToString(IDSTransaction txn)
    {
        // Requires the DSTransaction implementation. Each recognised action adds one line ending
        // in CRLF; an action of any other class adds nothing.
        ArrayList actions = ((DSTransaction)txn).getActions();
        
        StringBuffer buffer = new StringBuffer();
        
        for (int i = 0; i < actions.size(); i++)
        {
            DSTransaction.Action action = (DSTransaction.Action) actions.get(i);
            
            if (action instanceof DSTransaction.AttachBlob)
            {
                DSTransaction.AttachBlob attachBlob = (DSTransaction.AttachBlob)action;
                buffer.append("AttachBlob: element=" + attachBlob.m_element.getIdentity().getName() + ":" + attachBlob.m_element.getIdentity().getVersion());
                buffer.append("\r\n");
            }
            else if (action instanceof DSTransaction.CreateElement)
            {
                DSTransaction.CreateElement createElement = (DSTransaction.CreateElement)action;
                buffer.append("CreateElement: element=" + createElement.m_element.getIdentity().getName() + ":" + createElement.m_element.getIdentity().getVersion());
                buffer.append("\r\n");
            }
            else if (action instanceof DSTransaction.CreateElements)
            {
                DSTransaction.CreateElements createElements = (DSTransaction.CreateElements)action;
                buffer.append("CreateElements: ");
                // All elements of a batch create go on one line, each as name:version.
                IDirElement[] elements = createElements.m_elements;
                for (int j = 0; j < elements.length; j++)
                {
                    buffer.append(" element=" + elements[j].getIdentity().getName() + ":" + elements[j].getIdentity().getVersion());
                }
                buffer.append("\r\n");
            }            
            else if (action instanceof DSTransaction.CreateFolder)
            {
                DSTransaction.CreateFolder createFolder = (DSTransaction.CreateFolder)action;
                buffer.append("CreateFolder: folder=" + createFolder.m_folderName + " existingOk = " + createFolder.m_existingOk);
                buffer.append("\r\n");
            }
            else if (action instanceof DSTransaction.DeleteElement)
            {
                DSTransaction.DeleteElement deleteElement = (DSTransaction.DeleteElement)action;
                buffer.append("DeleteElement: element=" + deleteElement.m_elementName);
                buffer.append("\r\n");
            }
            else if (action instanceof DSTransaction.DeleteFolder)
            {
                DSTransaction.DeleteFolder deleteFolder = (DSTransaction.DeleteFolder)action;
                buffer.append("DeleteFolder: folder=" + deleteFolder.m_folderName);
                buffer.append("\r\n");
            }
            else if (action instanceof DSTransaction.DetachBlob)
            {
                DSTransaction.DetachBlob detachBlob = (DSTransaction.DetachBlob)action;
                buffer.append("DetachBlob: element=" + detachBlob.m_delta.getIdentity().getName() + ":" + detachBlob.m_delta.getIdentity().getVersion());
                buffer.append("\r\n");
            }
            else if (action instanceof DSTransaction.Rename)
            {
                DSTransaction.Rename rename = (DSTransaction.Rename)action;
                buffer.append("Rename: oldName=" + rename.m_oldName + " newName = " + rename.m_newName);
                buffer.append("\r\n");
            }
            else if (action instanceof DSTransaction.SetAttributes)
            {
                DSTransaction.SetAttributes setAttributes = (DSTransaction.SetAttributes)action;
                buffer.append("SetAttributes: name=" + setAttributes.m_name + " : " + setAttributes.m_attributes);
                buffer.append("\r\n");
            }
            else if (action instanceof DSTransaction.SubclassElement)
            {
                DSTransaction.SubclassElement subclassElement = (DSTransaction.SubclassElement)action;
                buffer.append("SubclassElement: newElementPath=" + subclassElement.m_newElementPath);
                buffer.append("\r\n");
            }
            else if (action instanceof DSTransaction.UpdateElement)
            {
                DSTransaction.UpdateElement updateElement = (DSTransaction.UpdateElement)action;
                buffer.append("UpdateElement: element=" + updateElement.m_element.getIdentity().getName() + ":" + updateElement.m_element.getIdentity().getVersion());
                buffer.append("\r\n");
            } 
        }
        
        return buffer.toString();
    }
    
    
    /**
     * Utility to create a ConfigElementImpl from a directory element. 
     */
    public static IConfigElement createConfigElement(IDirElement dirElement, ConfigServer configServer) 
    throws ConfigServiceException
    {
    	// Wraps the directory element in a ConfigElementImpl tied to the given server; any
    	// constructor failure reaches the caller as ConfigServiceException.
    	return new ConfigElementImpl(dirElement, configServer);
    }
    
    /**
     * Prints a rendering of a BasicElement to standard error.
     * 
     * @param element -- the Element to print
     */
    public static void printBasicElement(IBasicElement element)
    {
        // The printed text is whatever BasicElementPrinter's toString produces for the element.
        System.err.println(new BasicElementPrinter(element));
    }
}
