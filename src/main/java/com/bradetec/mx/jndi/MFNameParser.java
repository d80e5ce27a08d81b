/*
 * Parses names into CompoundName objects using a left-to-right syntax with "/" as separator, so
 * "a/b/c" yields three components. getInstance hands out one shared parser, and every parse call
 * reuses the same static syntax Properties.
 */
package com.bradetec.mx.jndi;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public final class MFNameParser implements NameParser
{
	private static MFNameParser instance = null;
	
	private static final Properties PARSER_SYNTAX_PROPERTIES = new Properties();

    private static final String JNDI_SYNTAX_IGNORECASE = "false";
	private static final String JNDI_SYNTAX_TRIMBLANKS = "true";
	
	/**
	 * Initialize the parser for directory names.
	 *
	 */
	static {
        // Direction and separator decide how the string is split, so changing the separator
        // changes how every name from this parser is broken up.
        PARSER_SYNTAX_PROPERTIES.put("jndi.syntax.direction", "left_to_right");
        PARSER_SYNTAX_PROPERTIES.put("jndi.syntax.separator", "/");
        PARSER_SYNTAX_PROPERTIES.put(JNDI_SYNTAX_IGNORECASE, JNDI_SYNTAX_IGNORECASE);
        PARSER_SYNTAX_PROPERTIES.put(JNDI_SYNTAX_TRIMBLANKS, JNDI_SYNTAX_TRIMBLANKS);
    }

    /* (non-Javadoc)
     * @see javax.naming.NameParser#parse(java.lang.String)
     */
    public Name parse(String name) throws NamingException 
    {
		return new CompoundName(name, PARSER_SYNTAX_PROPERTIES);
    }

    public static final MFNameParser getInstance()
    {
    	// The instance is created on the first call and reused after that.
    	if (instance == null) {
			instance = new MFNameParser();
		}
		return instance;
    }
    
    /**
     * Returns the string represenation of the specified name.
     */
    public String convertToString(Name name) 
    {
        return name.toString();
    }

    
}
