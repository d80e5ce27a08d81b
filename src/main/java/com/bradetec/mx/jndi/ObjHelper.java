/*
 * Serializes objects to byte arrays and back, and builds a JNDI Reference from a configuration
 * element's attributes, reporting failures as NamingException. The two serialization methods wrap
 * IO and class-loading errors with the original kept as root cause. convertElementToRef reads
 * classname, factoryclassname, factorylocation and an optional RefAdresses list, and hands any
 * exception it catches to throwNamingException, which picks the NamingException subtype.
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
 * JNDI Object helper -- does serialization and converts element to JNDI ref
 */
public final class ObjHelper
{
	/**
	 * Private so the all-static helper cannot be instantiated.
	 */
	private ObjHelper () {
		// never called
	}
	
	public static Object deserializeObject( byte [] objectData ) throws NamingException
	{
		try  {
			ByteArrayInputStream bais = new ByteArrayInputStream( objectData );
			ObjectInputStream ois = new ObjectInputStream( bais );
			try  {
				return ois.readObject();
			}  
			catch  ( ClassNotFoundException ex )  {
				// Raised when the stream names a class that cannot be loaded; the wrapper has no
				// message, only the root cause.
				NamingException namingEx = new NamingException();
				namingEx.setRootCause( ex) ;
				throw namingEx;
			}
			finally  {
		        // Runs after both the return and the throw above; an IOException from close
		        // reaches the outer catch and is wrapped there instead.
		        ois.close(); 
			}
 		}  
		catch  ( IOException ex )  {
			NamingException namingEx = new NamingException();
			namingEx.setRootCause( ex) ;
			throw namingEx;
		}
	}
	
    public static byte [] serializeObject ( Object o ) throws NamingException
    {
        try  {
            ByteArrayOutputStream data = new ByteArrayOutputStream ();
            ObjectOutputStream ois = new ObjectOutputStream ( data ); 
            ois.writeObject(o); 
            // Closing first flushes the stream's buffered block data, so toByteArray returns the
            // complete serialized form.
            ois.close();
            return data.toByteArray () ; 
        } 
        catch ( IOException ex )  {
            NamingException namingEx = new NamingException();
            namingEx.setRootCause( ex) ;
            throw namingEx;
        }
    }
    
    
	/**
	 * Converts a ConfigElement to a JNDI Reference.
	 * 
	 * @param elmnt A ConfigElement object.
	 * @param verboseTracing Flag that decides whether the root should be provided for NamingException(s).
	 * 
	 * @return Reference representing a JNDI reference.
	 * 
	 * @throws NamingException
	 */
    public static Reference convertElementToRef (IElement elmnt, boolean verboseTracing) 
                throws NamingException
    {
        try {
            IAttributeSet objectAttributes = elmnt.getAttributes();
            String classname = (String)objectAttributes.getAttribute("classname");
            if  (classname == null)  {
                // The NameNotFoundException is caught below and rethrown unchanged by
                // throwNamingException, because it already is a NamingException.
                throw new NameNotFoundException(classname);
            }
            String factoryclassname = (String)objectAttributes.getAttribute("factoryclassname");
            String factorylocation = (String)objectAttributes.getAttribute("factorylocation");
            // The factory class name and location may be null when those attributes are absent.
            Reference obj = new Reference(classname, factoryclassname, factorylocation);
            // The key is looked up exactly as spelled, so the configuration must use the same
            // spelling.
            IAttributeList refAddresses = (IAttributeList)objectAttributes.getAttribute("RefAdresses");
            if  (refAddresses != null)  {
                for  (int j= 0; j < refAddresses.getCount(); ++j)  {
                    IAttributeSet refAdrAS = (IAttributeSet)refAddresses.getItem(j);
                    // Each entry becomes one RefAddr whose type is the key, added in the map's
                    // iteration order.
                    HashMap attrs = refAdrAS.getAttributes();
                    for  (Iterator i = attrs.keySet().iterator(); i.hasNext(); )  {
                        String type = (String)i.next();
                        Object val = attrs.get(type);
                        // A String value gives a StringRefAddr; anything else is cast to byte[],
                        // and a value of another type throws ClassCastException, which ends up as
                        // a plain NamingException.
                        if  (val instanceof String)  {
                            obj.add(new StringRefAddr(type, (String)val));
                        }
                        else  {
                            obj.add(new BinaryRefAddr(type, (byte[])val));                        
                        }
                    }
                }
            }
            return obj;
        }
        catch  (Exception ex)  {
            throwNamingException(ex, verboseTracing);
        }
        // Not reached at run time, since throwNamingException always throws.
        return null;
    }
    
    
	/**
	 * Throws the correct type of NamingException.
	 * 
	 * @param exception the 'root' exception caught.
	 * @param isVerbose Flag that decides whether the root should be provided for NamingException.
	 * 
	 * @throws NamingException
	 */
    public static void throwNamingException(Exception exception, boolean isVerbose) throws NamingException {
        // Existing NamingExceptions pass through as they are, whatever isVerbose says.
        if  (exception instanceof NamingException)  {
            throw (NamingException) exception;
        }
        // Security failures get a fixed message and never carry the root cause, even in verbose
        // mode.
        if  (exception instanceof MFSecurityException) { 
        	throw new NoPermissionException("Not authorized");
        }
        NamingException namingException = new NamingException(exception.getMessage());
        // A missing directory is reported as a missing name, keeping the original message.
        if  ( exception instanceof DirectoryDoesNotExistException ) {
            namingException = new NameNotFoundException(exception.getMessage());
        }
        if  (namingException == null)  {
            namingException = new NamingException(exception.getMessage());
        }
		// The root cause is attached only when isVerbose is true; otherwise the caller sees just
		// the message.
		if  (isVerbose) {
			namingException.setRootCause(exception);
		}
        throw namingException;    	
    }
}
