/*
 * Static helpers for configuration values: reporting a serialization version mismatch, rough
 * memory-size estimates for values and containers, checking whether a value is a simple type,
 * computing the delta between an old and a new value, string prefix matching, and equality of
 * atomic values. estimateHashMapSize and estimateArrayListSize call estimateSize on each member,
 * and estimateSize hands attribute containers to their own estimateSize methods. createDelta and
 * atomicAndEqual pick a branch by exact class name, so a subclass of a listed type falls through
 * to the final Error. The class holds only constants, and every method is static.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.Reference;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public final class Util
{
    /**
     * These are rough byte estimates used only by the estimate methods; OBJECT_SIZE is the base
     * charge per object, and several value types reuse it unchanged.
     */
    static final int  OBJECT_SIZE = 16;
    static final int  ARRAY_SIZE = OBJECT_SIZE;
    static final int  BIGDECIMAL_SIZE_ESTIMATE = 120;
    static final int  BOOLEAN_SIZE = OBJECT_SIZE;
    static final int  LONG_SIZE = OBJECT_SIZE;
    static final int  INTEGER_SIZE = OBJECT_SIZE;
    static final int  DATE_SIZE = 24;
    static final int  ELEMENT_NODE_SIZE = 64;

    /**
     * Always throws; eversion is the version read from the stream and nversion is the class's
     * current version, and both appear in the message.
     */
    static void throwSerialVersionMismatch(int eversion, int nversion) throws IOException
    {
        throw new IOException("Serialization version mismatch. Serialized object version: " + eversion + " class version: " + nversion);
    }
    /**
     * The estimate is the map's base cost plus 2 per entry plus the estimate of every key and
     * value; for example, a map of "ab" to an Integer gives 16 + 2 + (16 + 4) + 16 = 54.
     */
    static int estimateHashMapSize(HashMap h)
    {
        if (h == null)
        {
            return 0;
        }
        int total;

        total = OBJECT_SIZE + (h.size()*2);
        int count = h.size();
        Iterator iter = h.keySet().iterator();
        // The loop runs size() times over the key iterator, and each value is fetched by looking
        // up its key.
        for(int i =0; i < count; i++)
        {
            Object o = iter.next();
            total += estimateSize(o);
            o = h.get(o);
            total += estimateSize(o);
        }
        return total;
    }

    static int estimateArrayListSize(ArrayList a)
    {
        if (a == null)
        {
            return 0;
        }
        int total;
        // This uses the same scheme as maps: 16 plus 2 per element plus each element's estimate,
        // with null elements adding 0; a list holding a 3-byte array and a null gives 16 + 4 + 19
        // = 39.
        total = OBJECT_SIZE + a.size()*2;
        for(int i =0; i < a.size(); i++)
        {
            Object o = a.get(i);
            total += estimateSize(o);

        }
        return total;
    }

    /**
     * @param candidate Object to validate
     * @return true, if the object is a "simple" object, otherwise false.
     * This includes Integer, String, and byte[]
     */
    public static boolean validSimpleValue(Object candidate)
    {
        // A null value is accepted as simple.
        if (null == candidate)
        {
            return true;
        }

        // The check compares exact class names, so subclasses such as java.sql.Timestamp are
        // rejected even though they extend Date; "[B" is the JVM class name for byte[].
        String oname = candidate.getClass().getName();
        if (oname.equals("java.lang.String"))
        {
            return true;
        }
        if (oname.equals("java.lang.Integer"))
        {
            return true;
        }
        if (oname.equals("java.lang.Boolean"))
        {
            return true;
        }
        if (oname.equals("com.bradetec.mf.common.config.Reference"))
        {
            return true;
        }
        if (oname.equals("[B"))
        {
            return true;
        }
        if (oname.equals("java.lang.Long"))
        {
            return true;
        }
        if (oname.equals("java.math.BigDecimal"))
        {
            return true;
        }
        if (oname.equals("java.util.Date"))
        {
            return true;
        }
        return false;
    }

    /**
     * Unlike validSimpleValue, this uses instanceof, so subclasses match; any type not listed
     * throws an Error, so a new value type must be added here before it can be stored.
     */
    static int estimateSize(Object o)
    {
        if (o == null)
        {
            return 0;
        }
        if (o instanceof String)
        {
            // A string costs the base object plus 2 bytes per char; "abc" gives 16 + 6 = 22.
            return(OBJECT_SIZE + (((String)o).length()<<1));
        }
        if (o instanceof Integer)
        {
            return INTEGER_SIZE;
        }
        if (o instanceof Long)
        {
            return LONG_SIZE;
        }
        if (o instanceof BigDecimal)
        {
            return BIGDECIMAL_SIZE_ESTIMATE; // just using a guess here...
        }
        if (o instanceof Date)
        {
            return DATE_SIZE;
        }
        if (o instanceof Boolean)
        {
            return BOOLEAN_SIZE;
        }
        if (o instanceof byte[])
        {
            return ARRAY_SIZE + ((byte[])o).length;            
        }
        if (o instanceof AttributeSet)
        {
            return((AttributeSet)o).estimateSize();
        }
        if (o instanceof AttributeList)
        {
            return((AttributeList)o).estimateSize();
        }
        if (o instanceof AttributeSetType)
        {
            return((AttributeSetType)o).estimateSize();
        }

        if (o instanceof DeltaAttributeSet)
        {
            return((DeltaAttributeSet)o).estimateSize();
        }

        if (o instanceof DeltaAttributeList)
        {
            return((DeltaAttributeList)o).estimateSize();
        }

        // A reference is charged the base object plus the estimate of its element-name string.
        if (o instanceof Reference)
        {
            return OBJECT_SIZE + estimateSize(((Reference)o).getElementName());
        }

        throw new Error(" Unknown type " + o.getClass().getName());
    }

    /**
     * Returns null when the values are equal and otherwise returns two, so the delta is the new
     * value; both arguments must be non-null because getClass is called on each. When the classes
     * differ, two is returned without any comparison.
     */
    static Object createDelta(Object one, Object type1, Object two, Object type2)
    {
        String oname = one.getClass().getName();
        if (!oname.equals(two.getClass().getName()))
        {
            return two;
        }

        if (oname.equals("java.lang.String"))
        {
            if (one.equals(two))
            {
                return null;
            }

            return two;
        }

        // Sets and lists delegate to their own createDelta; type1 and type2 are used only for
        // AttributeSet.
        if (oname.equals("com.bradetec.mf.common.config.impl.AttributeSet"))
        {
            return(((AttributeSet)one).createDelta((AttributeSetType)type1,(AttributeSet)two,(AttributeSetType)type2));
        }

        if (oname.equals("java.lang.Integer"))
        {
            if (((Integer)one).equals((Integer)two))
            {
                return null;
            }

            return two;
        }

        if (oname.equals("java.lang.Boolean"))
        {
            if (((Boolean)one).equals((Boolean)two))
            {
                return null;
            }

            return two;
        }

        // Arrays are compared byte by byte because array equals tests identity; a length
        // difference returns two at once.
        if (oname.equals("[B"))
        {
            byte[] one_array = (byte[])one;
            byte[] two_array = (byte[])two;
            if (one_array.length == two_array.length)
            {
                for(int i =0; i < one_array.length; i++)
                {
                    if (one_array[i] != two_array[i])
                    {
                        return two;
                    }
                }
                return null;
            }
            return two;
        }

        if (oname.equals("com.bradetec.mf.common.config.impl.AttributeList"))
        {
            return(((AttributeList)one).createDelta((AttributeList)two));
        }

        if (oname.equals("java.lang.Long"))
        {
            if (((Long)one).equals((Long)two))
            {
                return null;
            }

            return two;
        }
        
        if (oname.equals("java.math.BigDecimal"))
        {
            if (((BigDecimal)one).equals((BigDecimal)two))
            {
                return null;
            }

            return two;
        }
        // References count as equal when their element names are equal, whatever else they hold.
        if (oname.equals("com.bradetec.mf.common.config.Reference"))
        {
            if (((Reference)one).getElementName().equals(((Reference)two).getElementName()))
            {
                return null;
            }

            return two;
        }
        if (oname.equals("java.util.Date"))
        {
            if (((Date)one).equals((Date)two))
            {
                return null;
            }

            return two;
        }


        throw new Error(" Unknown type " + oname);


    }

    
    /**
     * @param ignoreCase - use true if want case insensitive comparison
     * @param o1 - the object for null checking first, and then cast as a String.
     * @param o2 - the object for null checking first, and then cast as a String.
     * @return true if object is first and second are both not null, 
     * and the first starts with the second, otherwise returns false.
     */
    public static boolean startsWith(boolean ignoreCase, Object o1, Object o2)
    {
    	// A null or non-String operand yields false rather than throwing.
    	if (o1 == null || o2 == null)
    	{
    		return false;    		
    	}
    	if (o1 instanceof String && o2 instanceof String)
    	{
    		String s1 = (String)o1;
    		String s2 = (String)o2;
    		// regionMatches compares s2's full length from offset 0 and returns false when s2 is
    		// longer than s1; ("Queue.A", "queue") gives true only when ignoreCase is true.
    		return s1.regionMatches(ignoreCase, 0, s2, 0, s2.length());
    	}
    	return false;
    }
    
    /**
     * This follows createDelta's type dispatch but returns a boolean, with true where createDelta
     * would return null; both arguments must be non-null, and values of different classes are
     * never equal.
     */
    public static boolean atomicAndEqual(Object one, Object two)
    {
        String oname = one.getClass().getName();
        if (!oname.equals(two.getClass().getName()))
        {
            return false;
        }

        if (oname.equals("java.lang.String"))
        {
            if (one.equals(two))
            {
                return true;
            }

            return false;
        }

        // Containers are not atomic, so an AttributeSet, and likewise an AttributeList, is always
        // reported unequal, even against an identical one.
        if (oname.equals("com.bradetec.mf.common.config.impl.AttributeSet"))
        {
            return false;
        }

        if (oname.equals("java.lang.Integer"))
        {
            if (((Integer)one).equals((Integer)two))
            {
                return true;
            }

            return false;
        }

        if (oname.equals("java.lang.Boolean"))
        {
            if (((Boolean)one).equals((Boolean)two))
            {
                return true;
            }

            return false;
        }

        if (oname.equals("[B"))
        {
            byte[] one_array = (byte[])one;
            byte[] two_array = (byte[])two;
            if (one_array.length == two_array.length)
            {
                for(int i =0; i < one_array.length; i++)
                {
                    if (one_array[i] != two_array[i])
                    {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        if (oname.equals("com.bradetec.mf.common.config.impl.AttributeList"))
        {
            return false;
        }

        if (oname.equals("java.lang.Long"))
        {
            if (((Long)one).equals((Long)two))
            {
                return true;
            }

            return false;
        }
        
        // BigDecimal.equals takes scale into account, so 1.0 and 1.00 are unequal here, and
        // createDelta treats them as a change.
        if (oname.equals("java.math.BigDecimal"))
        {
            if (((BigDecimal)one).equals(((BigDecimal) two)))
            {
                return true;
            }

            return false;
        }

        if (oname.equals("com.bradetec.mf.common.config.Reference"))
        {
            if (((Reference)one).getElementName().equals(((Reference)two).getElementName()))
            {
                return true;
            }

            return false;
        }
        if (oname.equals("java.util.Date"))
        {
            if (((Date)one).equals((Date)two))
            {
                return true;
            }

            return false;
        }
        
        // Reaching this point means the class is not one of the supported value types.
        throw new Error(" Unknown type " + oname);

    }

}
