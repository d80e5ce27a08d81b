/*
 * Connects over a JMS-based JMX connector to a running domain's directory service and writes the
 * XML export of one directory to a file or to standard output. Command-line flags override the
 * field defaults, and the constructor does all of the work. If exporting the path as a directory
 * throws, the path is exported as a single element instead. main prints any failure along with the
 * usage text.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Hashtable;

import javax.management.ObjectName;

public class DSDumper
{
	private static final String DEFAULT_URL = "localhost";
	private static final String DEFAULT_USER = "Administrator";
	private static final String DEFAULT_PASSWORD = "Administrator";
	private static final String DEFAULT_DOMAIN = "Domain1";
	private static final String DEFAULT_DIRECTORY = "/";
	
	private String m_url = DEFAULT_URL;
	private String m_user = DEFAULT_USER;
	private String m_password = DEFAULT_PASSWORD;
	private String m_domain = DEFAULT_DOMAIN;
	private String m_directory = DEFAULT_DIRECTORY;
	private String m_file = null;
	
	/**
	 * Every step runs in the constructor: parse flags, echo settings with the password masked,
	 * connect, export, write.
	 */
	public DSDumper( String[] args ) throws Exception
	{
		parseArgs(args);
    	
		System.out.println("Dump the contents of a DS directory:");
    	System.out.println("    Broker URL  = " + m_url);
    	System.out.println("    User        = " + m_user);
    	System.out.println("    Password    = ********");
    	System.out.println("    Domain      = " + m_domain);
    	System.out.println("    Directory   = " + m_directory);
    	System.out.println("    Output File = " + (m_file == null ? "System.out" : m_file));

		// establish a jmx connection
    	JMSConnectorClient client = new JMSConnectorClient();
    	Hashtable env = new Hashtable();
    	env.put( "ConnectionURLs", m_url );
		env.put( "DefaultUser", m_user );
		env.put( "DefaultPassword", m_password );
    	client.connect( new JMSConnectorAddress(env) );
    	// The MBean name is built from the domain: the default domain gives "Domain1.DIRECTORY
    	// SERVICE:ID=DIRECTORY SERVICE".
    	DirectoryServiceProxy directoryProxy =
			   new DirectoryServiceProxy ( client, 
										   new ObjectName(m_domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE"));

		// dump contents of directory
		String contents = null;
		try
		{
			contents = directoryProxy.exportDirectoryToXML(m_directory);
		}
		catch( Exception e )
		{
			// Any failure exporting the path as a directory leads to a second try that exports it
			// as a single element.
			contents = directoryProxy.exportElementToXML(m_directory);
		}
		
		// write contents of directory or element
		Writer out = null;
		if (m_file != null) {
			out = new FileWriter(m_file);
		} else {
			// Closing this PrintWriter below also closes System.out; main then only exits.
			out = new PrintWriter(System.out);
		}
		
		out.write(contents);
		out.flush();
		out.close();
	}
	
    /**
     * Each flag takes the following argument as its value, and a later repeat of a flag overrides
     * an earlier one. An unknown flag throws, and so does a flag given last with no value (args[i]
     * goes out of range); main reports both with the usage text.
     */
    private void parseArgs( String[] args ) throws Exception
    {
        for ( int i = 0; i < args.length; i++ )
        {
			if ( args[i].equals("-url") )
			{
				i++;
				m_url = args[i];
			}
			else if ( args[i].equals("-user") )
			{
				i++;
				m_user = args[i];
			}
			else if ( args[i].equals("-password") )
			{
				i++;
				m_password = args[i];
			}
			else if ( args[i].equals("-domain") )
			{
				i++;
				m_domain = args[i];
			}
			else if ( args[i].equals("-directory") )
			{
				i++;
				m_directory = args[i];
			}
			else if ( args[i].equals("-file") )
			{
				i++;
				m_file = args[i];
			}
			else
			{
				throw new Exception( "Invalid argument " + args[i] );
			}
        }
    }
    
    private static void printUsage()
    {
        System.out.println( "com.bradetec.mx.config.tools.admin.DSDumper " );
		System.out.println( "    [-url url]             (Default = " + DEFAULT_URL + ")" );
		System.out.println( "    [-user user]           (Default = " + DEFAULT_USER + ")" );
		System.out.println( "    [-password password]   (Default = " + DEFAULT_PASSWORD + ")" );
		System.out.println( "    [-domain domain]       (Default = " + DEFAULT_DOMAIN + ")" );
		System.out.println( "    [-directory directory] (Default = " + DEFAULT_DIRECTORY + ")" );
		System.out.println( "    [-file filename]       (Default = System.out)" );
    }
    
    public static void main( String[] args )
    {        
        try
        {
            new DSDumper( args );
        }
        catch( Exception e )
        {			
			System.out.println( e.toString() );
            printUsage();
        }

		// Both the success path and the failure path end here with status 0; a failure shows only
		// in the printed text.
		System.exit(0);
    }
}
