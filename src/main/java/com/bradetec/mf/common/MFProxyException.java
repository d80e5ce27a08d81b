package com.bradetec.mf.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;

/**
* The "proxy exception" replaces any that is thrown from a Metadata 
* Repository or other remote service.
*/
public class MFProxyException extends MFException
{

	/**
	 * Written into the stream as the "serialVersion" entry. readObject switches on it, so a future
	 * format change must bump it and add a case.
	 */
	static private final short m_serialVersion = 0;
	
	/**
	 * Must stay fixed for serialized instances to remain readable by other peers.
	 */
	static final private long serialVersionUID = 8192287077613976467L;
	
	/** Construct the new <code>MFProxyException</code>.
	 * 
	 * @param actualException	The original Metadata Repository exception.
	 */
	MFProxyException(Exception actualException)
	{
		// Keeps the original as the cause. While the cause is present, toString and
		// printStackTrace delegate to it instead of the captured strings.
		super(actualException.getMessage(), actualException);
		
		// Captured as plain strings so they survive serialization even when the original exception
		// class is not loadable on the receiving side. writeObject never writes the cause itself.
		this.m_actualClass = actualException.getClass().getName();
		// Rendered now, while the original throwable and its trace are still available.
		this.m_actualTrace = getActualStackTrace(actualException);
	}

/**
 * Returns the actual Exception, or this exception if there is no cause.
 * @return Exception
 *	
 * @undocumented 
 */
	public final Exception getActualException()
	{
		// After deserialization the cause is not restored by the custom writeObject, so this then
		// returns the proxy itself.
		if (super.getCause() != null)
			return (Exception) super.getCause();
		else
			return this;
	}
	/** Returns a printable String which ALWAYS contains the actual 
	 * Exception class name followed by its message, if any.
	 * @see java.lang.Throwable#toString()
	 */
	public String toString()
	{
		// A live cause gives the most accurate text; the stored strings are the fallback after
		// crossing a remote boundary.
		if (super.getCause() != null)
			return super.getCause().toString();
		
		// Class name alone when there is no message, e.g. "java.io.IOException".
		String actual = m_actualClass;
		
		// Appends the message only when one was set, giving "Class: message".
		if (m_actualMessage != null)
			actual += ": " + m_actualMessage;
			
		// This can be null if the class name could not be restored when reading.
		return actual;
	}
	
	/** Prints the stack trace of the Exception thrown across a remote interface
	 * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
	 */
	public void printStackTrace(PrintStream s)
	{
		// Without a cause only the pre-rendered trace text is printed, not a live stack.
		if (super.getCause() != null)
			super.getCause().printStackTrace(s);
		else
			s.println(m_actualTrace);
	}
	
    /** Prints the stack trace of the Exception thrown across a remote interface
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    public void printStackTrace(PrintWriter s)
    {
		// Same fallback rule as the PrintStream overload.
		if (super.getCause() != null)
			super.getCause().printStackTrace(s);
		else
        	s.println(m_actualTrace);
    }

	/** Extract the stack trace from the original Metadata Repository exception
	 * into a String. 
	 * @param e	The original exception
	 * @return	The String representation of the exception stack trace.
	 */
	private String getActualStackTrace(Exception e)
	{
		// The trace is rendered into memory, so no external stream is involved.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so the println calls inside printStackTrace reach the buffer before
		// toByteArray is read.
		PrintWriter writer = new PrintWriter(out, true);
		
		// Writes the full trace, including any nested causes of e.
		e.printStackTrace(writer);
		
		// Taken before close; closing a ByteArrayOutputStream does not discard its content anyway.
		byte[] data = out.toByteArray();
		
		// close on this stream has no effect, but IOException is checked and must be caught.
		try
		{
			// Any failure here is ignored because the data is already copied.
			out.close();
		}
		catch (IOException io)
		{
		}
		
		// Decoded with the platform default charset, the same one PrintWriter used to encode it.
		return new String(data);
	}
	// exception class name of the proxied exception 
	private String m_actualClass;
	// message of the proxied exception
	private String m_actualMessage;
	// stack trace of the proxied exception
	private String m_actualTrace;

	/** Override method called whenever this class is serialized
	 * @param stream	The ObjectOutputStream used for serialization
	 * @throws IOException	If an error occurs while writing to the stream
	 * 
	 * @see java.io.Serializable
	 */
	private void writeObject(ObjectOutputStream stream)
				throws IOException
	{
		// write the number of values we want to serialize
		stream.writeInt(4);
		
		// explicitly serialize each value as UTF key then object
		stream.writeUTF("serialVersion");
		// The count written first (4) must equal the number of key/value pairs written below, or
		// readObject will misread the stream.
		stream.writeObject(new Short(m_serialVersion));
		// Entries are key-tagged, so a reader matches them by name and their order is not
		// significant.
		stream.writeUTF("actualClass");
		// The actual class name; readObject restores it by the "actualClass" key.
		stream.writeObject(m_actualClass);
		// The message entry may be null; writeObject accepts null values.
		stream.writeUTF("actualMessage");
		// A null message is read back as null.
		stream.writeObject(m_actualMessage);
		// The key "actualTrace" must match the lookup in readObject.
		stream.writeUTF("actualTrace");
		// The trace string is the only stack information that crosses the wire.
		stream.writeObject(m_actualTrace);
	}

	/** Override method called whenever this class is reconstituted
	 * @param stream	The ObjectInputStream used for reading
	 * @throws IOException If an error occurs while reading from the stream
	 * @throws ClassNotFoundException	If an unknown class was encountered
	 * 
	 * @see java.io.Serializable
	 */
	private void readObject(ObjectInputStream stream)
				throws IOException, ClassNotFoundException
	{
		// The number of key/value pairs that follow, as written by writeObject.
		int numValues = stream.readInt();
		// create new HashMap with capacity of known number of custom values
		HashMap map = new HashMap(numValues);
		
		// Every pair is read, even unknown keys, so that the stream position stays aligned for any
		// data that follows.
		for (int i = 0; i < numValues; ++i)
		{
			// Keys were written with writeUTF and must be read with readUTF.
			Object key = stream.readUTF();
			// Values go through readObject, so a null written on the other side comes back as
			// null.
			Object value = stream.readObject();
			// A duplicate key keeps the last value.
			map.put(key,value);
		}
		
		// get serialization version of source data
		Short serialVersion = (Short)map.get("serialVersion");
		// process data based on version
		switch (serialVersion.shortValue())
		{
			// Version 0 and any newer version are read with the same key lookups; keys a newer
			// writer added are simply ignored.
			case 0:
			// Unknown versions fall through to the version-0 handling.
			default:
				// all serializable variables added in this version
				// or became serializable at this version
				
                try
                {
                    // A missing key yields null; a value that is not a String makes the cast fail
                    // and leaves the field null.
                    m_actualClass = (String)map.get("actualClass");
                }
                catch (Exception e)
                {
                    // ignore values that cannot be restored
                }
                
				// Each field is restored independently, so one bad value does not block the
				// others.
				try
				{
					// The message is kept only if it is a String; otherwise the field stays null.
					m_actualMessage = (String)map.get("actualMessage");
				}
				catch (Exception e)
				{
					// ignore values that cannot be restored
				}

				
				// Without a restored trace, printStackTrace prints "null".
				try
				{
					// This is the text that printStackTrace emits when there is no cause.
					m_actualTrace = (String)map.get("actualTrace");
				}
				catch (Exception e)
				{
					// ignore values that cannot be restored
				}

				
		}
	}

	
}
