/*
 * Checked exception for the file-system classes; an optional linked cause is kept in its own field
 * and read with getLinkedException, not getCause.
 */
package com.bradetec.mx.config.util;

public class SonicFSException extends Exception 
{
    private Throwable m_linked;
    
    public SonicFSException(String message)
    {
        super(message);
        
    }
    
    public SonicFSException(String message, Throwable linked)
    {
        super(message);
        m_linked = linked;
    }
    
    public Throwable getLinkedException()
    {
    	return m_linked;
    }

}
