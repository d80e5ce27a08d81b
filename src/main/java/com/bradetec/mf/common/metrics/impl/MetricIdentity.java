package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IMetricIdentity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;

/**
 * Metric identity composed of the hierarchical components of a metric's name.
 */
public final class MetricIdentity implements IMetricIdentity {
	
	static final long serialVersionUID = 619761350679132533L;	

	private static final short m_serialVersion = 0;
	private String[] m_nameComponents;
	private long m_hash;
	private static final short ID_HASH_FIELD = 0;
	private static final short ID_NAME_FIELD = 1;

	public MetricIdentity(String [] nameComponents)
	{
		// The array is stored as given, not copied, so changing the caller's array changes this
		// identity.
		this.m_nameComponents = nameComponents;
	}

    /**
     * @return An array of strings, each representing a single name component of the metric's absolute name.
     */
    public String[] getNameComponents()
	{
		return m_nameComponents;
	}
	
    /**
     * @return The identity (unique name) of a metric.<br>
     * The identity is represented by the concatenation of all components of the 
     * metric's hierarchy.
     * <p>
     * <b>NOTE:</b> Do not call this method just to send metric data as
     * String data to an MBean container.
     */
    public String getName()
    {
        // Components are joined with dots without escaping, so {"a.b"} and {"a","b"} give the same
        // name; use getAbsoluteName for a form that the string factory can split back.
        StringBuffer buf = new StringBuffer();
        for( int i = 0; i < m_nameComponents.length; i++)
        {
            if( i > 0 )
            {
                buf.append('.');
            }
            buf.append(m_nameComponents[i]);
        }
        return buf.toString();
    }
    
    /**
     * @return The dot-joined name, where dot and percent characters inside the name components are escaped with a percent (%) character.
     * <p>
     * <b>NOTE:</b> Do not call this method just to send metric data as String data to an MBean container.
     */
    public String getAbsoluteName()
    {
        StringBuffer buf = new StringBuffer();
        for( int i = 0; i < m_nameComponents.length; i++)
        {
            if( i > 0 )
            {
                buf.append('.');
            }
            StringTokenizer tokens = new StringTokenizer( m_nameComponents[i], ".%", true );
            while( tokens.hasMoreTokens() )
            {
                String token = tokens.nextToken();
                if (token.equals(".") || token.equals("%"))
                {
                    // Each "." or "%" inside a component gets a "%" before it, e.g. {"a.b","c"}
                    // becomes "a%.b.c", which MetricsFactory.createMetricIdentity(String) splits
                    // back into the same components.
                    buf.append('%');
                }
                buf.append(token);
            }
        }
        return buf.toString();
    }

	public long getHash() {
		return  m_hash;
	}

	public void setHash(long hash) {
		m_hash = hash;
	}
    
    /**
     * Equality compares components only; the hash field plays no part.
     */
    public boolean equals(Object o)
    {
      			
        if(!(o instanceof IMetricIdentity))
        {
            return false;
        }
        String [] refIds = ((IMetricIdentity) o).getNameComponents();
        if( refIds.length != m_nameComponents.length )
        {
            return false;
        }
        for( int k = 0; k < refIds.length; k++ )
        {
            if( !m_nameComponents[k].equals(refIds[k]))
            {
                return false;
            }
        }
        return true;
    }
    
    public boolean equalsHash(MetricIdentity metricIdentity)
	{
		return metricIdentity.getHash() == m_hash;
	}
	
    public boolean isInstanceOf(IMetricIdentity refId)
    {
        String [] refIds = refId.getNameComponents();
        
        // A reference with more components than this identity can never match.
        if( refIds.length > m_nameComponents.length )
        {
            return false;
        }
        
        for( int k = 0; k < refIds.length; k++ )
        {
            // A "*" is a wildcard only in the last component of the reference and never in its
            // first; elsewhere it must match literally. Components of this identity beyond the
            // reference's length are ignored, so {"a","b","c"} is an instance of {"a","b"}.
            if( k > 0 && k==(refIds.length-1) && (refIds[k].indexOf('*') > -1))
            {
                return isPatternMatch(m_nameComponents[k],refIds[k]);
            }
            if( !m_nameComponents[k].equals(refIds[k]))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean isPatternMatch( String name, String pattern )
    {
        if( pattern.length() == 0 )
        {
            return false;
        }

        // check for embedded wild cards
        StringTokenizer tokenizer = new StringTokenizer(pattern,"*");
        // A pattern made only of "*" characters has no tokens and matches anything.
        if( tokenizer.countTokens() == 0 )
        {
            // answer is true if we get pattern = *
            return true;
        }
        boolean containsBegin = pattern.startsWith("*");
        boolean containsEnd = pattern.endsWith("*");
        boolean firstTime = true;
        while( tokenizer.hasMoreTokens() )
        {
            String token = tokenizer.nextToken();
            if( firstTime && !containsBegin )
            {
                // name must start with the first token
                if( name.startsWith(token) )
                {
                    name = name.substring(token.length());
                }
				else
                {
                    return false;
                }                
                firstTime = false;
            }
            else 
            {
                // Tokens after the first are matched at their first occurrence, scanning left to
                // right; e.g. "a*c" against "abc" consumes "a", then finds "c" leaving "". The
                // final token of a pattern not ending with "*" is matched at its last occurrence.
                int pos = ( !containsEnd && !tokenizer.hasMoreTokens() ) ? name.lastIndexOf(token) : name.indexOf(token);
                if( pos  >= 0 )
                {
                    name = name.substring(pos+token.length());
                }
                else
                {
                    return false;
                }
			}
		}
        // Leftover name text only matches when the pattern ends with "*"; "a*b" does not match
        // "abx".
        if( name.length() == 0 )
        {
            return true;
        }
        else
        {
            return containsEnd;
        }
    }
    
    public int hashCode()
    {
        // Based on getName, consistent with equals since equal components give equal names.
        return getName().hashCode();
    }
 
    public String toString()
    {
        return getName();
    }
    
 	// -- custom serialization definition --

	/**
	 * Special writeObject method used in implementing custom serialization
	 * capability.
	 * 
	 * @param out The stream used in writing a serialized object.
	 * @throws java.io.IOException Indicates a problem writing to the stream.
	 */
	private void writeObject( ObjectOutputStream out ) throws IOException
	{
		// write number of fields, then serial version and each field
		out.writeShort(2);	// number of fields
		out.writeShort(m_serialVersion);

		out.writeShort(ID_HASH_FIELD);
		// The hash is written even when zero, unlike in MetricInfo.
		out.writeLong(m_hash);
		
		out.writeShort(ID_NAME_FIELD);
		out.writeObject(m_nameComponents);
	}
	
	/**
	 * Special readObject method used in implementing custom serialization
	 * capability.
	 * 
	 * @param in The stream from which to read a serialized object.
	 * @throws java.io.IOException Indicates a problem reading from the stream.
	 */
	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
	{
		// serialized from earlier versions may not have the new fields, just
		// use a default value instead.

		short numFields = in.readShort();	// number of fields saved
		short serialVersion = in.readShort();	// version (not used yet)
		for( int k = 0; k < numFields; k++ )
		{
			short fieldId = in.readShort();
			switch( serialVersion )
			{
				default:
				// every version is handled as default
				if( fieldId == ID_HASH_FIELD )
				{
					m_hash = in.readLong();	
				}
				else if( fieldId == ID_NAME_FIELD )
				{
					m_nameComponents = (String []) in.readObject();
				}
			}
		}
	}
}
