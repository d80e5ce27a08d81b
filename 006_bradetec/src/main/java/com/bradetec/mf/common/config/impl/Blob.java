package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Blob implements IBlob, Serializable
{	private static final long serialVersionUID = 0L;

//	Increment version number whenever new data fields are added.
    private static final int SERIALIZATION_VERSION = 3;
	private static final String IS_LOGICAL_NAME_ATTR = "IS_LOGICAL_NAME";
    
    IDirElement			m_element;
	byte				m_blob[];
	transient IChunkedBlobStreamer m_streamer;
	transient InputStream m_blobStream;
	boolean m_logical = false;		// by default, blobs are actual names
	
	private void writeObject(ObjectOutputStream out) 
		throws IOException 
	{
        // The logical flag is copied into the element's system attributes before the element is
        // written, because m_logical itself is not written and readObject recovers it from there.
        out.writeInt( SERIALIZATION_VERSION );
        try 
        {
        	this.storeLogicalFlag();
        } 
        catch ( Exception e ) 
        {
            // Any failure marking the flag becomes an IOException so the serialization contract
            // holds; the message assumes m_element is not null.
            throw new IOException ( "Unable to serialize logical flag for blob " + m_element.getIdentity().getName() + ": " + e.toString() );
        }

        out.writeObject ( m_element );
		out.writeObject ( m_blob );
	}	
	
	private void storeLogicalFlag() throws Exception
	{
		markBlobState ( (Element)m_element, m_logical, IS_LOGICAL_NAME_ATTR );
	}

	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException 
	{
        int version = in.readInt();
        
        if ( version == SERIALIZATION_VERSION ) 
        {
            m_element = (IDirElement) in.readObject();
            m_blob = (byte[]) in.readObject();
            // Must run after m_element is read, since the flag is taken from the element's system
            // attributes; absent attributes mean false.
            m_logical = this.retrieveLogicalFlag();
		} 
        else 
        {
            throw new IOException( "Serialization version mismatch. Serialized object version: " + version + " class version: " + SERIALIZATION_VERSION );
        }
	}
	
	private boolean retrieveLogicalFlag()
	{
		boolean ret = false;
		
		IAttributeSet sysAtts = (IAttributeSet) this.m_element.getAttributes().getAttribute( "_MF_SYSTEM_ATTRIBUTES" );
		if ( sysAtts != null ) 
		{
			Boolean isLogicalName = (Boolean) sysAtts.getAttribute ( IS_LOGICAL_NAME_ATTR );
			if ( isLogicalName != null ) // we may not have the logical attribute setup
			{
				ret = isLogicalName.booleanValue();
			}
		}
		
		return ret;
	}

	/**
	 * This method makes a copy of the current blob using the new Element.  The new element is
	 * assumed to either have the same parent/name or that the ID will just be overwritten.  
	 * The usage is to use clone() on one of the elements and then this method on the blob stored
	 * within the element that was originally cloned.
	 * 
	 * @param element The element new element
	 * @return Blob The new blob
	 */
	public Blob replaceElement( IDirElement element )
	{
		// The streamer and logical flag carry over; an InputStream given to the stream constructor
		// does not.
		return new Blob( element, this.m_blob, this.m_streamer, this.m_logical );
	}
	
	/**
	 * Tries to take a look at the jar file and determine if
	 * * an existing manifest attribute called SONIC_EXPAND_IN_CACHE is
	 * present.  If it is, use this as the definitive answer.
	 * * otherwise, if the Jar file contains an entry called "meta-inf/sonic.xml"
	 * then return true.
	 * 
	 * @param f
	 * @return boolean
	 */		
	public static boolean isExpandableFile( File f )
	{
		// Any error opening or reading the jar, including a non-jar file, yields false.
		boolean ret = false;
		if(f.exists())
		{
			try
			{
				JarFile jf = new JarFile(f);
				Manifest m = jf.getManifest();

				// Check the manifest to see if the package wants to be expanded in the cache

				if(m != null)
				{
					Attributes atr = m.getMainAttributes();
					String pref = atr.getValue("SONIC_EXPAND_IN_CACHE");

					if(pref != null)
					{
						// A manifest value wins outright; only the exact text "true" counts,
						// anything else gives false without scanning entries.
						jf.close();
						return pref.equals("true");
					}

				}

				Enumeration e = jf.entries();

				while(e.hasMoreElements())
				{
					JarEntry je = (JarEntry)e.nextElement();
					String jeName = je.getName();
					// Entry names are compared case-insensitively.
					if(jeName.toLowerCase().equals("meta-inf/sonic.xml"))
					{
						jf.close();
						return true;
					}
				}
				if(jf != null)
				{
					jf.close();
				}
			}
			catch(Throwable t)
			{
				ret = false;
			}
		}

		return ret;
	}
	
	public static boolean isIncompleteBlob(IDirElement fileEl)
	{
		Object sysAtts = fileEl.getAttributes().getAttribute( "_MF_SYSTEM_ATTRIBUTES" ) ;
		Integer state = null;
		if(sysAtts != null)
			state = (Integer) ((IAttributeSet)sysAtts).getAttribute( "LARGE_FILE_STATE" );
		// Null system attributes or a missing state both mean the blob is not incomplete.
		return (state != null && state.equals(IBlob.INCOMPLETE));
	}
	/**
	 * 
	 * This is a utility function that is used to add a blob state
	 * to the system attributes of a given element.  The value is stored as an
	 * Integer, String or Boolean attribute depending on its type.
	 * 
	 * @param element The element to influence
	 * @param obj The state to store
	 * @param attName Attribute name to use for the state
	 */
	public static void markBlobState(Element element, Object obj, String attName) throws Exception
	{
		boolean wasReadOnly = element.isReadOnly();
		// Element and both attribute sets are unlocked so the write is accepted, then all three
		// are reset to the element's prior state; an exception in between leaves them unlocked.
		element.setReadOnly(false);
		
		IAttributeSet attSet = element.getAttributes();
		Object sysSet = attSet.getAttribute( "_MF_SYSTEM_ATTRIBUTES" );
		
		((AttributeSet)attSet).setReadOnly( false );
		
		if ( sysSet == null )
		{
			sysSet = attSet.createAttributeSet( "_MF_SYSTEM_ATTRIBUTES" );
		}
		
		((AttributeSet)sysSet).setReadOnly(false);
		// Other value types are silently not stored.
		if(obj instanceof Integer)
		{
			((IAttributeSet)sysSet).setIntegerAttribute(attName, (Integer)obj);
		}
		else if(obj instanceof String)
		{
			((IAttributeSet)sysSet).setStringAttribute(attName, (String)obj);
		}
		else if(obj instanceof Boolean)
		{
			((IAttributeSet)sysSet).setBooleanAttribute(attName, (Boolean)obj);
		}
		
		element.setReadOnly(wasReadOnly);
		((AttributeSet)attSet).setReadOnly( wasReadOnly );
		((AttributeSet)sysSet).setReadOnly(wasReadOnly);
	}
	
	public static Object getBlobState(Element el,  String attName)
	{
		IAttributeSet attSet = el.getAttributes();
		if(attSet == null)
		{
			return null;
		}
		
		Object sysSet = attSet.getAttribute( "_MF_SYSTEM_ATTRIBUTES" );
		if(sysSet == null)
		{
			return null;
		}

		return ((IAttributeSet)sysSet).getAttribute(attName);
	}

	public Blob( IDirElement el, byte blob[], IChunkedBlobStreamer streamer)
	{
		this.m_element = el;
		this.m_blob = blob;
		this.m_streamer = streamer;
	}

	public Blob( IDirElement el, byte blob[])
	{
		this.m_element = el;
		this.m_blob = blob;
		this.m_streamer = null;
	}
	/**
	 * No byte array is kept here, so getBlobBytes returns null and getBlobStream returns this
	 * stream as is.
	 */
	public Blob( IDirElement el, InputStream blobStream)
	{
		this.m_element = el;
		this.m_streamer = null;
		this.m_blobStream = blobStream;
	}

	/* package */ Blob (IDirElement el, byte blob[], IChunkedBlobStreamer streamer, boolean logical)
	{
		this( el, blob, streamer);
		this.m_logical = logical;
	}

	public IDirElement getElement ()
	{
		return this.m_element;
	}
	
	public void setLogical( boolean isLogical )
	{
		this.m_logical = isLogical;
	}

	public boolean isLogicalName()
	{
		return this.m_logical;
	}

	/**
	 * A stream given at construction takes priority and is returned as the same object each call,
	 * so it can be read only once.
	 */
	public InputStream getBlobStream ()
	{
		if (m_blobStream != null)
			return m_blobStream;
		if (this.m_blob == null)
			return null;
		return new BlobInputStream (this.m_blob);		
	}

	public  byte[] getBlobBytes ()
	{
		if (this.m_blob == null)
			return null;
		return this.m_blob;
	}		
	class BlobInputStream extends InputStream 
	{
		int m_chunkIndex = 0;
		int m_pos = 0;
		int m_count;
		byte []m_buf;

		BlobInputStream  (byte []buffer)
		{
			m_buf = buffer;
			m_count = m_buf.length;
		}
		public int available ()
		{
			return m_count - m_pos;
		}

		public int read ()
		{
			nextChunkIfNeeded();
			if (eof())
				return -1;
			return m_buf[m_pos++] & 0xFF;
		}
		
		// Fetches the next chunk from the streamer once the current chunk is fully read
		private void nextChunkIfNeeded()
		{
			try
			{
				// Chunks are assumed to be exactly 1000000 bytes; the next one is fetched only
				// when the position hits that mark, so the offset is chunk index times 1000000,
				// e.g. chunk 2 starts at 2000000. A shorter current chunk ends the stream.
				if (m_streamer != null && m_pos == 1000000)
				{
					///// Try to read the next chunk
					m_chunkIndex++;
					IBlob nextBlob;
					if ( Blob.this.m_logical )
					{
						nextBlob = m_streamer.getFSBlob(m_element.getIdentity().getName(), false, m_chunkIndex* m_pos);
					}
					else
					{
						nextBlob = m_streamer.getBlob(m_element.getIdentity().getName(), false, m_chunkIndex* m_pos);
					}
					m_buf = nextBlob.getBlobBytes();
					m_pos = 0;
					m_count = m_buf.length;
				}
			}
			catch(Exception e)
			{
				// Fetch failures surface as an unchecked Error because read() here declares no
				// IOException.
				throw new Error(e.toString());
			}
		}

		public  int read (byte []buf, int off, int len) throws IOException
		{
			nextChunkIfNeeded();
			if (eof())
				return -1;
			// Reads never cross a chunk boundary; a request larger than what remains returns only
			// the rest of the current chunk.
			int toRead = Math.min (len, this.available());
			System.arraycopy (m_buf, m_pos, buf, off, toRead);
			m_pos += toRead;
			return toRead;				
		}

		private boolean eof ()
		{
			return (m_buf == null || m_pos == m_count);
		}

	}// end class BlobInputStream	
}
