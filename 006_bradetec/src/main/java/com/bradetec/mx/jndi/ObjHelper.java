/*
 * Turns objects into Java-serialized byte arrays and back, and builds a JNDI Reference from a
 * configuration element's attributes, reporting every failure as a NamingException.
 * convertElementToRef reads the class name, the factory class and location, and an optional list
 * of address sets. Any exception it meets goes through throwNamingException, which picks the
 * NamingException subtype and decides whether to keep the original exception as root cause.
 */
package com.bradetec.mx.jndi;

import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.BinaryRefAddr;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
  * Utility/Helper class
  */
public final class ObjHelper 
{
	/**
	 * The private constructor stops instances from being made, since every member is static.
	 */
	private ObjHelper()  {	}
	
	/**
	 * deserializes a JavaObject object
	 * 
	 * @param data 
	 * 
	 * @return deserialized object.
	 */
	public static Object deserializeObject(byte[] data) throws NamingException 
	{
	    try {
		    ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		    ObjectInputStream objStream = new ObjectInputStream(inputStream);
		    try {
		    		// Reads one object from the start of the array; a class that cannot be loaded
		    		// becomes a NamingException with the ClassNotFoundException as root cause.
		    		return objStream.readObject();
		    } catch (ClassNotFoundException e) {
		        NamingException ne = new NamingException();
                ne.setRootCause(e);
                throw ne;
		    } finally {
	        	// Runs after the object is returned or the exception is built, so an IOException
	        	// thrown by close is also wrapped by the outer catch.
	        	objStream.close();
		    }
	    } catch (IOException e) {
			NamingException ne = new NamingException();
			ne.setRootCause(e);
			throw ne;
		}
	}
	
	/**
	 * serializes an object to a bytestream
	 * 
	 * @param object object to serialize
	 * 
	 * @return byte array of serialized data.
	 */
	public static byte[] serializeObject(Object object) 
			throws NamingException 
	{
	    try {
		    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		    ObjectOutputStream objStream = new ObjectOutputStream(byteArray);
			objStream.writeObject(object);
			// Closing before toByteArray flushes the object stream's buffered data into byteArray,
			// so the returned array holds the whole object.
			objStream.close();
			
			byte [] objectBytes = byteArray.toByteArray(); 
			return objectBytes;
	    } catch (IOException e) {
			NamingException ne = new NamingException();
			ne.setRootCause(e);
			throw ne;
	    }
	}
	
    /**
     * Converts an element to a reference object
     * 
     * @param element Element to convert
     * @param rootCause if <true>, sets the root cause of the thrown naming exception.
     * 
     * @return Converted Reference object.
     */
	public static Reference convertElementToRef( IElement element, boolean rootCause ) throws NamingException
	{
		try
		{
			IAttributeSet attrSet = element.getAttributes();
			
			String classname = (String) attrSet.getAttribute("classname");
			// A missing classname ends the conversion with NameNotFoundException, which the catch
			// below rethrows unchanged because it is already a NamingException.
			if( classname == null)
			{
				throw new NameNotFoundException(classname);
			}
			
			String factoryClassname = (String) attrSet.getAttribute("factoryclassname");
			String factoryLocation = (String) attrSet.getAttribute("factorylocation");
	        
	        Reference ref = new Reference(classname, factoryClassname, factoryLocation);

	        IAttributeList refAttrList = (IAttributeList) attrSet.getAttribute("RefAdresses");
	        
	        if (refAttrList != null) 
	        {
		        // Each list item is an attribute set whose entries become addresses: a set
		        // {host="a", key=byte[]} adds one StringRefAddr and one BinaryRefAddr, in the
		        // HashMap's iteration order.
		        for (int j = 0; j < refAttrList.getCount(); j++)
		        {
					IAttributeSet attrset = (IAttributeSet) refAttrList.getItem(j);
					HashMap attrMap = attrset.getAttributes();
					Iterator attributeNamesIter = attrMap.keySet().iterator();
					while (attributeNamesIter.hasNext()) 
					{
						String nameStr = (String) attributeNamesIter.next();
						Object attrValue = attrMap.get(nameStr);
						if (attrValue instanceof String) 
						{
							ref.add(new StringRefAddr(nameStr, (String) attrValue));
						}
						else 
						{
							// Any value that is not a String is cast to byte[], so a value of
							// another type raises ClassCastException, which the catch turns into a
							// NamingException.
							ref.add(new BinaryRefAddr(nameStr, (byte[]) attrValue));
						}
					}
		        }
	        }
	        return ref;
		}
		catch (Exception e)
		{
			throwNamingException(e, rootCause);
			
		}
		// throwNamingException never returns normally, but Java still needs a return after the
		// catch.
		return null;
	}
	
	
	/**
	 * Always throws. An existing NamingException is rethrown as it is, and the rootCause flag is
	 * ignored for it. An MFSecurityException becomes NoPermissionException with no root cause. A
	 * DirectoryDoesNotExistException becomes NameNotFoundException, and anything else becomes a
	 * plain NamingException; both carry the original message and, when rootCause is true, the
	 * original exception.
	 */
	public static void throwNamingException( Exception e, boolean rootCause ) throws NamingException
	{
	    NamingException ne = null;
        
        if (e instanceof NamingException) 
        {
			throw (NamingException) e;
        }
        else if (e instanceof MFSecurityException )
        {
            throw new NoPermissionException("Not authorized");
        }
        else 
        {
			ne = new NamingException(e.getMessage());
			if (e instanceof DirectoryDoesNotExistException) {
				ne = new NameNotFoundException(e.getMessage());
			}
		}
		
		if (ne == null) 
		{
		    ne = new NamingException(e.getMessage());
		}
		
		if (rootCause) 
        {
		    ne.setRootCause(e);
        }
			
		throw ne;
	}
	
	
}
