package com.bradetec.mf.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Represents an exception that has been serialized along a path, but has not been 
 * unserialized back to the original class. Therefore the original exception
 * class does not exist on this path.
 */
public class MFProxyRuntimeException extends MFRuntimeException
{
	/**
	 * Same value as MFProxyException; serialization goes through the custom writeObject and
	 * readObject below.
	 */
	private static final long serialVersionUID = 8192287077613976467L;
	//the meaning of this attribute will be dependent on the implementation
	//and will be different depending on the unserialized version of the object
	private static final short m_serialVersion = 0;
	// provide access to the actual exception...
	private String m_actualClass;
	/**
	 * Never assigned by the constructor, so on the originating side it is filled only by
	 * readObject; toString then shows the class name alone.
	 */
	private String m_actualMessage;
	/**
	 * Captured at construction so the trace is still available after serialization drops the
	 * cause.
	 */
	private String m_actualTrace;
		 
	/**
	 * Package friendly constructor, only exponsure should be in the MFRuntimeException 
	 * so the correct message and cause are set.
	 */
	MFProxyRuntimeException(Exception actualException)
	{
		// The wrapped exception becomes the cause, so the methods below defer to it while it is
		// present.
		super(actualException.getMessage(), actualException);
		m_actualClass = actualException.getClass().getName();
		// Throws NullPointerException if actualException is null, since getMessage is called
		// first.
		m_actualTrace = getActualStackTrace(actualException);
	}

	/**
	 * @return Returns the actual Exception that was wrapped by the MFProxyRuntimeException.
	 */
	public final Exception getActualException()
	{
		// After deserialization the cause may be absent; the proxy then stands in for the
		// exception it wraps.
		if (super.getCause() != null)
			return (Exception) super.getCause();
		return this;
	}

	/**
	 *  Prints the real Exception class name, if a message exists 
	 *  then prints colon + blank, then the real message.
	 */
	public String toString()
	{
		// Without a cause, output has the form "Class: message", or only the class name when no
		// message is known.
		if (super.getCause() != null)
			return super.getCause().toString();
		// Return the real Exception information.
		else 
			return (m_actualMessage != null) ? m_actualClass+": "+m_actualMessage : m_actualClass;
	}
	/**
	 * Prints the real Exceptions stack trace in String form to the Exception
	 * @param s the PrintStream to use for output
	 */
	public void printStackTrace(PrintStream s)
	{
		// The recorded trace is printed as one string; the proxy's own frames are never shown.
		if (super.getCause() != null)
			super.getCause().printStackTrace(s);
		else
			s.println(m_actualTrace);
	}
	/**
	 * Prints the real Exceptions stack trace in String form to the Exception
	 * @param s the PrintWriter to use for output
	 */
	public void printStackTrace(PrintWriter s)
	{
		if (super.getCause() != null)
			super.getCause().printStackTrace(s);
		else
			s.println(m_actualTrace);
	}

	// force the stack trace of the proxied Exception to be reported properly.
	private String getActualStackTrace( Exception e )
	{
		byte data[];
		// Closing a ByteArrayOutputStream has no effect, so the ignored IOException cannot happen
		// in practice.
		ByteArrayOutputStream out = new ByteArrayOutputStream(); // packed array
		PrintWriter           writer = new PrintWriter( out, true /*autoFlush*/ );
		// autoFlush is on, but it flushes only on println; every frame printStackTrace writes ends
		// with println, so the buffer holds the whole trace before toByteArray.
		e.printStackTrace( writer );// fill out with data
		data = out.toByteArray();   // get the byte[] array for the stack trace
		try { out.close(); } catch ( IOException ignore ) { }
		// Decoded with the platform default charset, the same one PrintWriter used to encode it.
		return new String( data );
	}

	// we have serializable requirements, for this class
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		// The count must equal the number of name/value pairs below; readObject reads exactly that
		// many.
		stream.writeInt( 4 );
		stream.writeUTF( "serialVersion" );
		stream.writeObject( new Short(m_serialVersion) );
		stream.writeUTF( "actualClass" );
		stream.writeObject( m_actualClass );
		stream.writeUTF( "actualMessage" );
		stream.writeObject( m_actualMessage );
		stream.writeUTF( "actualTrace" );
		stream.writeObject( m_actualTrace );
	}
	
	// we have serialization version data, so we need to take these
	// consideration into account when re-hydrating this object.
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		int numValues;
		HashMap map;
	
		// Fields are read as named pairs so that later versions can add fields without breaking
		// this reader.
		numValues = stream.readInt();
		map = new HashMap( numValues );
		for( int n = 0; n < numValues; n += 1 )
			map.put( stream.readUTF(), stream.readObject() );
		// A missing serialVersion entry causes a NullPointerException here.
		switch (((Short)map.get("serialVersion")).shortValue())
		{
			// Unknown newer versions fall through to the version 0 layout and read only the fields
			// it knows.
			default:
			case 0:
			{
				// A value of an unexpected type is ignored and the field stays null rather than
				// failing the whole read.
				try { m_actualClass = (String)map.get("actualClass"); } catch(Exception ignore) {}
				try { m_actualMessage = (String)map.get("actualMessage"); } catch(Exception ignore) {}
				try { m_actualTrace = (String)map.get("actualTrace"); } catch(Exception ignore) {}
			}
		}
	}			
}
