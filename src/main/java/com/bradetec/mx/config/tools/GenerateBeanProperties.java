/*
 * Generates one properties skeleton per configuration type read from a config server, with one key
 * per attribute and optionally a matching ".tooltip" key. The constructor does all the work in a
 * fixed order: it parses the arguments, connects through the inherited connect, writes each type,
 * then drops the merge data. Each file is <output>/<type>.properties. Nested map and list
 * attributes recurse into dotted keys. In merge mode, values from the existing file are reloaded
 * and written back under the same keys instead of empty values. The writer and the loaded files
 * are kept in fields shared by the generation methods.
 */
package com.bradetec.mx.config.tools;

import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class GenerateBeanProperties extends ConfigServerUtility 
{
	private static final String DEFAULT_URL 	   = "localhost";
	private static final String DEFAULT_USER	   = "Administrator";
	private static final String DEFAULT_PASSWORD   = "Administrator";
	private static final String DEFAULT_DOMAIN	   = "Domain1";
	private static final String DEFAULT_CVERSION   = "100";
	
	private ArrayList m_argList = new ArrayList();
	
	private String m_url = DEFAULT_URL;
	private String m_user = DEFAULT_USER;
	private String m_password = DEFAULT_PASSWORD;
	private String m_domain = DEFAULT_DOMAIN;
	private String m_cVersion = DEFAULT_CVERSION;
	/**
	 * Directory that receives the generated files; parseArgs rejects a run that leaves it null.
	 */
	private String m_output = null;
	private boolean m_merge = false;
	/**
	 * Raw -type value, which may hold several comma-separated names; parseArgs requires it.
	 */
	private String m_type = null;
	private boolean m_tooltip = false;
	
	/**
	 * Writer for the file being generated now, reopened for each type and reached by generateKey
	 * and mergePropertyValue through println.
	 */
	private PrintWriter m_propWriter;
	/**
	 * Existing property files keyed by type name, filled only in merge mode and only for files
	 * that exist.
	 */
	private HashMap m_mergeProperties = new HashMap();
	
	/**
	 * Any parse failure prints usage and is rethrown before connecting, including a flag given as
	 * the last argument with no value after it.
	 */
	public GenerateBeanProperties(String[] args) 
		throws Exception
	{
		try
		{
			parseArgs(args);
		} 
		catch (Exception e)
		{
			printUsage();
			throw e;
		}

		connect(m_domain, m_url, m_user, m_password, false);

		generate();
		
		cleanup();
	}
	
	private void generate()
		throws Exception
	{	
		// A value such as "TypeA,,TypeB" gives two names, because empty tokens are dropped, and so
		// two files.
		String[] types = split(m_type, ",");
		
        for (int i = 0;  i < types.length; i++) 
        {
        	generateFile(types[i]);
        }
	}
	
	private void generateFile(String typeName)
		throws Exception
	{
		// When merging, the existing file for this type is read only if it exists; a missing file
		// leaves this type generated with empty values.
		if (m_merge && new File(m_output+File.separator+typeName+".properties").exists())
		{
			loadProperties(typeName);
		}
		
		// A missing type throws here, before the output file is opened, so its existing file is
		// left untouched.
		IConfigType type = getConfigServer().loadConfigType(typeName, m_cVersion);
        if (type == null)
        {
        	throw new Exception("Failed to load config type "+typeName+" "+m_cVersion);
        }
		
		// The writer is opened only after loadProperties has read this same path and the type has
		// loaded, because FileWriter truncates the file.
		String fileName = m_output+File.separator+typeName+".properties";
		m_propWriter = new PrintWriter(new FileWriter(fileName));
		
		Set<String> attrs = type.getAttributeDescriptionNames();
		
		for (String attrName : attrs)
        {
            IAttributeDescription attributeDescription = type.getAttributeDescription(attrName);
            
            // Map and list attributes get a key of their own and then recurse; for example, a map
            // "conn" holding "host" gives keys "conn" and "conn.host".
            if (attributeDescription.getType() == IAttributeMap.class
                || attributeDescription.getType() == IAttributeList.class)
            {
                // An existing key whose old file had no tooltip entry gets no tooltip line at all,
                // even with -tooltip true.
                if (isMerged() && containsKey(typeName, attrName))
                {
                    mergePropertyValue(attrName, getProperty(typeName, attrName));
                    if (m_tooltip && containsKey(typeName, attrName+".tooltip"))
                    {
                        mergePropertyValue(attrName+".tooltip", getProperty(typeName, attrName+".tooltip"));
                    }
                }
                else
                {
                    println(m_propWriter, 0, attrName+" = ");
                    if (m_tooltip) 
                        println(m_propWriter, 0, attrName+".tooltip = ");
                }
                generateKey(attributeDescription, attrName, typeName);
            }
            else 
            {
                if (isMerged() && containsKey(typeName, attrName))
                {
                    mergePropertyValue(attrName, getProperty(typeName, attrName));
                    if (m_tooltip && containsKey(typeName, attrName+".tooltip"))
                    {
                        mergePropertyValue(attrName+".tooltip", getProperty(typeName, attrName+".tooltip"));
                    }
                }
                else
                {
                    println(m_propWriter, 0, attrName+" = ");
                    if (m_tooltip) 
                        println(m_propWriter, 0, attrName+".tooltip = ");
                }
            }
        }
		
		// The writer is closed only on normal completion; an exception thrown while walking
		// attributes leaves it open.
		if (m_propWriter != null)
        {
			m_propWriter.flush();
			m_propWriter.close();
        }
	}
	
	/**
	 * Walks child descriptions with the same rules as generateFile, prefixing every key with
	 * keyParent and a dot, so nesting depth sets the number of dotted parts.
	 */
	private void generateKey(IAttributeDescription attrDesc, String keyParent, String typeName)
    {
        Set<String> attrs = attrDesc.getAttributeDescriptionNames();

        for (String attrName : attrs)
        {
            IAttributeDescription attributeDescription = attrDesc.getAttributeDescription(attrName);
            
            if (attributeDescription.getType() == IAttributeMap.class
                || attributeDescription.getType() == IAttributeList.class)
            { 
                if (isMerged() && containsKey(typeName, keyParent+"."+attrName))
                {
                    mergePropertyValue(keyParent+"."+attrName, 
                                       getProperty(typeName, keyParent+"."+attrName));
                    if (m_tooltip && containsKey(typeName, keyParent+"."+attrName+".tooltip"))
                    {
                        mergePropertyValue(keyParent+"."+attrName+".tooltip", 
                                           getProperty(typeName, keyParent+"."+attrName+".tooltip"));
                    }
                }
                else
                {
                    println(m_propWriter, 0, keyParent+"."+attrName+" = ");
                    if (m_tooltip) 
                        println(m_propWriter, 0, keyParent+"."+attrName+".tooltip = ");
                }
                generateKey(attributeDescription, keyParent+"."+attrName, typeName);
            }
            else 
            {
                
                if (isMerged() && containsKey(typeName, keyParent+"."+attrName))
                {
                    mergePropertyValue(keyParent+"."+attrName, 
                                       getProperty(typeName, keyParent+"."+attrName));
                    if (m_tooltip && containsKey(typeName, keyParent+"."+attrName+".tooltip"))
                    {
                        mergePropertyValue(keyParent+"."+attrName+".tooltip", 
                                           getProperty(typeName, keyParent+"."+attrName+".tooltip"));
                    }
                }
                else
                {
                    println(m_propWriter, 0, keyParent+"."+attrName+" = ");
                    if (m_tooltip) 
                        println(m_propWriter, 0, keyParent+"."+attrName+".tooltip = ");
                }
            }
        }
	}
	
	private void parseArgs(String[] args)
		throws Exception
	{
	    for (int i = 0; i < args.length; i++)
	    {
	    	// Blank arguments are skipped, so empty strings from a script do not count as
	    	// unsupported flags.
	    	if (args[i].trim().length() == 0) continue;
	    	
	        if (args[i].equals("-url"))
	        {
	            // Each flag consumes the next argument as its value.
	            m_url = args[++i];
	        }
	        else if (args[i].equals("-user"))
	        {
	        	m_user = args[++i];
	        }
	        else if (args[i].equals("-password"))
	        {
	        	m_password = args[++i];
	        }
	        else if (args[i].equals("-domain"))
	        {
	            m_domain = args[++i];
	        }
	        else if (args[i].equals("-output"))
	        {
	        	m_output = args[++i];
	        }
	        else if (args[i].equals("-type"))
	        {
	        	m_type = args[++i];
	        }
	        else if (args[i].equals("-cVersion"))
	        {
	        	m_cVersion = args[++i];
	        }
	        else if (args[i].equals("-merge"))
	        {
	        	// Only "true", in any letter case, enables merging; any other value turns it off.
	        	m_merge = new Boolean(args[++i]).booleanValue();
	        }
	        else if (args[i].equals("-tooltip"))
	        {
	        	m_tooltip = new Boolean(args[++i]).booleanValue();
	        }
	        else 
	        {
	        	throw new Exception("Unsupported argument "+args[i]);
	        }
	    }
	    
	    if (m_output == null)
	    	throw new Exception("'output' is not specified");
	    
	    if (m_type == null)
	    	throw new Exception("'type' is not specified");
	}
	
	private void loadProperties(String typeName)
		throws Exception
	{	
		String fileName = m_output+File.separator+typeName+".properties";
		
		Properties mergeProperties = new Properties();
		FileInputStream fin = new FileInputStream(new File(fileName));
		mergeProperties.load(fin);
		fin.close();
		
		// Stored under the type name, which containsKey and getProperty use to find it.
		m_mergeProperties.put(typeName, mergeProperties);
	}
	
	/**
	 * Returns false when no file was loaded for this type, which makes generation fall back to
	 * empty key lines.
	 */
	private boolean containsKey(String typeName, String key)
	{
		boolean hasKey = false;
		Properties properties = (Properties)m_mergeProperties.get(typeName);
		if (properties != null)
		{
			hasKey = properties.containsKey(key);
		}
		
		return hasKey;
	}
	
	private String getProperty(String typeName, String key)
	{
		String property = null;
		Properties properties = (Properties)m_mergeProperties.get(typeName);
		if (properties != null)
		{
			property = properties.getProperty(key);
		}
		return property;
	}
	
	private void mergePropertyValue(String key, String value)
	{
		// A null value writes nothing, not even the key.
		if (value == null) return;
		
		String tmp = value;
		
		// Each backslash followed by '=' has its backslash doubled, and the same is done for ':';
		// for example, a\=b becomes a\\=b.
		tmp = replaceAll(tmp, "\\=", "\\\\=");
		tmp = replaceAll(tmp, "\\:", "\\\\:");
		
		// StringTokenizer drops empty tokens, so blank lines inside a value are lost, and an empty
		// value gives no lines, so its key line is written with an empty value.
		String[] lines = split(tmp, "\n");
		
		// Zero or one line gives a single "key = value" line.
		if (lines.length <= 1)
		{
			println(m_propWriter, 0, key+" = "+(lines.length == 1 ? lines[0] : ""));
		}
		else
		{
			// multi-line values are written as continuation lines aligned after "key = "
			for (int i = 0;  i < lines.length; i++) 
	        {
				// With key "x" and value "a\nb\nc", the lines written are "x = a \n\", "    b \n\"
				// and "    c", where the indent is 1+3 = 4; the trailing backslash continues the
				// value and the escaped \n restores each line break on reload.
				if (i == lines.length-1)
				{
					println(m_propWriter, key.length()+3, lines[i]);
				}
				else if (i == 0)
				{
					println(m_propWriter, 0, key+" = "+lines[i]+" \\n\\");
				}
				else
				{
					println(m_propWriter, key.length()+3, lines[i]+" \\n\\");
				}
	        }
		}
	}
	
    /**
     * Indent is a count of spaces written before the text; with zero, the text starts in the first
     * column.
     */
    private void println(PrintWriter writer, int indent, String text)
    {  
        for (int i = 0; i < indent; i++)
        {
        	writer.print(" ");
        }
        
        writer.println(text);
    }
    
    private boolean isMerged()
    {
    	// The map size counts files loaded for any type, so containsKey is still what limits a
    	// merge to the current type.
    	return m_merge && m_mergeProperties.size() > 0;
    }
    
    private void cleanup()
    {
    	if (m_mergeProperties.size() > 0)
    	{
    		m_mergeProperties.clear();
    	}
    	// The map is nulled, so cleanup must stay the last step; a later generate would fail on
    	// it.
    	m_mergeProperties = null;
    }

    private void printUsage()
    {
        System.out.println("com.bradetec.mf.gui.config.tools.GenerateBeanProperties");
        System.out.println("    [-url <DS URL>]                                (Default = "+DEFAULT_URL+")");
        System.out.println("    [-user <DS user name>]                         (Default = "+DEFAULT_USER+")");
        System.out.println("    [-password <DS password>]                      (Default = "+DEFAULT_PASSWORD+")");
        System.out.println("    [-domain <DS domain>]                          (Default = "+DEFAULT_DOMAIN+")");
        System.out.println("    [-cVersion <config version>]                   (Default = "+DEFAULT_CVERSION+")");
        System.out.println("    [-merge <merge keys if javadoc file exists>]   (Default = false");
        System.out.println("    [-tooltip, <generate key for tooltip>]         (Default = false)");
        System.out.println("    [-output <path to the javadoc file>]           (Default = None)");
        System.out.println("    [-type <config type name, or comma-separated types list>]  (Default = None)");
    }
    
    private String[] split(String text, String sep)
    {
    	// Every character of sep is its own delimiter, and runs of delimiters yield no empty
    	// tokens.
    	StringTokenizer tokenizer = new StringTokenizer(text, sep);
    	
    	ArrayList tokens = new ArrayList();
    	while (tokenizer.hasMoreTokens())
    	{
    		tokens.add(tokenizer.nextToken());
    	}
    	
    	return (String[])tokens.toArray(new String[tokens.size()]);
    }
    
    private String replaceAll(String text, String from, String to)
    {
		int i = 0;
		StringBuffer buffer = new StringBuffer();
		
		do 
		{
			// Scans from i for the next match, copies the text before it plus the replacement, and
			// resumes after the match.
			int j = text.indexOf(from, i);
			
			if (j == -1) 
			{
				buffer.append(text.substring(i));				
				// Setting i to -1 after the tail is copied is what ends the loop.
				i = j;
			} 
			else 
			{
				buffer.append(text.substring(i, j));
				buffer.append(to);
				i = j + from.length();
			}
		} while (i != -1);
		
		return buffer.toString();
    }
	
	public static void main(String[] args)
	{
		try 
		{
			GenerateBeanProperties generator = new GenerateBeanProperties(args);
			// Disconnect runs only when generation succeeded.
			generator.disconnect();
		}
		catch (Exception ex)
		{
			Exception e = ex;

			System.out.println(e.getMessage());
			// Prints each linked exception message down the chain while the current one is a
			// ConfigServiceException.
			while (e != null && e instanceof ConfigServiceException)
			{
				e = ((ConfigServiceException) e).getLinkedException();
				if (e != null) System.out.println(e.getMessage());
			}
			// The exit status is -1 on any failure and 0 on success.
			System.exit(-1);
		}
		
		System.exit(0);
	}
}
