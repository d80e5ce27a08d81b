/*
 * Records where an attribute came from: a prototype, a config type, or a config bean. The three
 * origins have shared, ready-made instances. A second constructor maps metadata from the common
 * config layer onto two of them. The isFrom methods and toString compare the stored origin code.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.IAttributeMetaData;

public class AttributeMetaData 
    implements IAttributeMetaData
{
    /**
     * Origin codes stored in m_attributeOrigin; each is tested by exactly one isFrom method.
     */
    public final static int IS_FROM_PROTOTYPE  = 0;
    public final static int IS_FROM_CONFIG_TYPE = 1;
    public final static int IS_FROM_CONFIG_BEAN = 2;


    /**
     * Shared instances, one per origin code, so callers need not build new objects for the plain
     * origins.
     */
    public final static AttributeMetaData s_isFromPrototype =
        new AttributeMetaData( IS_FROM_PROTOTYPE );

    public final static AttributeMetaData s_isFromConfigType = 
        new AttributeMetaData( IS_FROM_CONFIG_TYPE );

    public final static AttributeMetaData s_isFromConfigBean = 
        new AttributeMetaData( IS_FROM_CONFIG_BEAN );
    
    
    protected int m_attributeOrigin;    
    protected String m_attributeName;
    protected Object m_attributeValue;
    
    
    /**
     * Constructor for cached Meta data instances
     * @param attributeOrigin
     * @throws IllegalArgumentException
     */
    protected AttributeMetaData( int attributeOrigin)
        throws IllegalArgumentException
    {
        m_attributeOrigin = attributeOrigin;       
    }


    protected AttributeMetaData( com.bradetec.mf.common.config.IAttributeMetaData md )
    {        
        // Template metadata maps to the prototype origin and everything else to the config-bean
        // origin, so this path never yields the config-type origin.
        m_attributeOrigin =  md.isFromTemplate() ? IS_FROM_PROTOTYPE : IS_FROM_CONFIG_BEAN ;
    }
    
    public boolean isFromPrototype()
    {
    	return m_attributeOrigin == IS_FROM_PROTOTYPE;
    }

    public boolean isFromConfigType()
    {
    	return m_attributeOrigin == IS_FROM_CONFIG_TYPE;
    }
    
    public boolean isFromConfigBean()
    {
    	return m_attributeOrigin == IS_FROM_CONFIG_BEAN;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {       
        switch( m_attributeOrigin )
        {
            case IS_FROM_PROTOTYPE: return "is from config prototype";
            case IS_FROM_CONFIG_TYPE: return "is from config type";
            case IS_FROM_CONFIG_BEAN: return "is from config bean";
            default:
                // Reached only for an origin code other than the three constants.
                return "is from unknown"; 
        }
    }

}
