package com.bradetec.mf.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;

/**
* The "proxy runtime exception" replaces any runtime exception that is thrown from a Metadata 
* Repository or other remote service.
*/

public class MFProxyRuntimeException extends MFRuntimeException
{

	/**
	 * Written as the "serialVersion" entry; readObject switches on it.
	 */
	static private final short m_serialVersion = 0;
	
	/**
	 * Same serialVersionUID value as MFProxyException.
	 */
	static final private long serialVersionUID = 8192287077613976467L;
	
/** Construct the new <code>MFProxyRuntimeException</code>.
 * 
 * @param actualException	The original Metadata Repository exception.
 */
MFProxyRuntimeException(Exception actualException)
{
    // The cause drives toString and printStackTrace until the object is serialized, because the
    // cause is not written by writeObject.
    super(actualException.getMessage(), actualException);
    
    // Plain strings, so they can be restored without the original exception class on the receiving
    // side.
    this.m_actualClass = actualException.getClass().getName();
    // Rendered eagerly while the original throwable is still available.
    this.m_actualTrace = getActualStackTrace(actualException);
}

/** Returns the actual Exception thrown from the remote Metadata Repository
 * 
 * @undocumented
 */
public final Exception getActualException()
{
    // Returns this proxy when no cause is present, for example after deserialization.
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
    // A live cause is preferred over the stored strings.
    if (super.getCause() != null)
        return super.getCause().toString();
    
    // Falls back to the stored class name, e.g. "java.lang.IllegalStateException".
    String actual = m_actualClass;
    
    // A message is appended after ": " only when it is non-null.
    if (m_actualMessage != null)
        actual += ": " + m_actualMessage;
        
    // This can be null if the class name was not restored.
    return actual;
}

/** Prints the stack trace of the Exception thrown across a remote interface
* @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
*/
public void printStackTrace(PrintStream s)
{
    // Without a cause the stored trace text is printed instead.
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
     // Same fallback as the PrintStream overload.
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
	// The in-memory buffer holds the rendered trace.
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// Autoflush makes sure the println output lands in the buffer before it is read.
	PrintWriter writer = new PrintWriter(out, true);
	
	// Includes the nested causes of e.
	e.printStackTrace(writer);
	
	// The bytes are copied out before closing.
	byte[] data = out.toByteArray();
	
	// IOException is checked, so it must be caught.
	try
	{
		// Closing has no effect on a ByteArrayOutputStream; a failure is ignored.
		out.close();
	}
	catch (IOException io)
	{
	}
	
    // Uses the platform default charset, the same one used when writing.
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
	// The count of 4 written above must match these four key/value pairs.
	stream.writeObject(new Short(m_serialVersion));
	// Key-tagged entries let readObject look values up by name.
	stream.writeUTF("actualClass");
	// The key must match the lookup in readObject.
	stream.writeObject(m_actualClass);
	// May be null.
	stream.writeUTF("actualMessage");
	// The message entry.
	stream.writeObject(m_actualMessage);
	// The trace key.
	stream.writeUTF("actualTrace");
	// The only stack information that survives serialization.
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
	// Pair count as written by writeObject.
	int numValues = stream.readInt();
	// create new HashMap with capacity of known number of custom values
	HashMap map = new HashMap(numValues);
	
	// Reads every pair, so the stream position stays aligned.
	for (int i = 0; i < numValues; ++i)
	{
		// Keys must be read with readUTF to match writeUTF.
		Object key = stream.readUTF();
		// The value is null if null was written.
		Object value = stream.readObject();
		// A later duplicate key overwrites an earlier one.
		map.put(key,value);
	}
	
	// get serialization version of source data
	Short serialVersion = (Short)map.get("serialVersion");
	// process data based on version
	switch (serialVersion.shortValue())
	{
		// Version 0 and anything newer share these lookups.
		case 0:
		// Unknown versions use the version-0 handling.
		default:
			// all serializable variables added in this version
			// or became serializable at this version
			
            try
            {
                // The field stays null if the entry is missing or is not a String.
                m_actualClass = (String)map.get("actualClass");
            }
            catch (Exception e)
            {
                // ignore values that cannot be restored
            }
            
			// Each field is restored independently.
			try
			{
				// The message is kept only if it is a String.
				m_actualMessage = (String)map.get("actualMessage");
			}
			catch (Exception e)
			{
				// ignore values that cannot be restored
			}
			
			// The trace is restored last.
			try
			{
				// This is the text used by printStackTrace when there is no cause.
				m_actualTrace = (String)map.get("actualTrace");
			}
			catch (Exception e)
			{
				// ignore values that cannot be restored
			}
	}
}
}
