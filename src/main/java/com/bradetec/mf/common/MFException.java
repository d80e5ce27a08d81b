/*
 * Defines a checked exception that keeps its own message and an optional linked exception, and
 * writes both through a custom serialized form. Linked exceptions other than MFException are
 * stored wrapped in MFProxyException and unwrapped again when read back, so callers see the
 * exception they set.
 */
package com.bradetec.mf.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class MFException extends Exception implements Serializable
{
	private static final long serialVersionUID = 8192287077613976467L;
	private static final short m_serialVersion = 0;
    
    private String m_message;
    private Exception m_linkedException;

    public MFException()
    {
    }
	
    public MFException(String message)
    {
        m_message = message;
    }

    public MFException(String message, Throwable cause)
    {
        super(message, cause);
        m_message = message;
    }
    
    /**
     * Returns the stored field rather than the superclass message, so the no-argument constructor
     * yields null.
     */
    public String getMessage()
    {
        return m_message;
    }

    public Exception getLinkedException()
    {
        if( m_linkedException == null )
        {
            return null;
        }
        
        if( m_linkedException instanceof MFProxyException )
        {
            return ((MFProxyException)m_linkedException).getActualException();
        }

        return m_linkedException;
    }
    

    public void setLinkedException( Exception ex )
    {
        if( ex == null )
        {
            return;
        }
        
        if( ex instanceof MFException )
        {
            m_linkedException = (MFException)ex;
        }
        else
        {
            m_linkedException = new MFProxyException( ex );
        }
    }
    
    /**
     * Writes a field count, then name and value pairs; readObject relies on this layout, so any
     * new field must raise the count.
     */
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        out.writeInt( 3 );
        out.writeUTF( "serialVersion" ); out.writeObject( new Short( MFException.m_serialVersion ));
        out.writeUTF( "message" ); out.writeObject( m_message );
        out.writeUTF( "linked" ); out.writeObject( m_linkedException );
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        
        int numFields = in.readInt();
        HashMap map = new HashMap( numFields );

        for( int i = 0; i < numFields; i++ )
        {
            map.put( in.readUTF(), in.readObject() );
        }
        
        // Version 0 and any unknown version restore the same fields; a value of the wrong type is
        // ignored and leaves that field null.
        switch( ((Short)map.get("serialVersion")).shortValue() )
        {
        case 0:
        default:
            
            try { m_message = (String)map.get("message"); } catch( Exception ex ){}
            try { m_linkedException = (Exception)map.get("linked"); } catch( Exception ex ){}
        }
    }

}
