/*
 * Reads XML files named on the command line and imports each one into a remote directory service
 * through a JMX proxy. The constructor does all the work in a fixed order. parseArgs fills the
 * connection fields and the file list, createConnectorClient opens a JMS connector with them, and
 * the proxy is bound to an object name built from the domain. importFiles then passes each file's
 * text from readFile to the proxy, and the connector is disconnected in a finally block whether or
 * not any step fails.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.ObjectName;

public class DSImporter {
    private static final String OBJNAME = ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE" ;
    private static final String DEFAULT_URL = "localhost";
    private static final String DEFAULT_USER = "Administrator";
    private static final String DEFAULT_PASSWORD = "Administrator";
    private static final String DEFAULT_DOMAIN = "Domain1";
    private String m_url = DEFAULT_URL;
    private String m_user = DEFAULT_USER;
    private String m_password = DEFAULT_PASSWORD;
    private String m_domain = DEFAULT_DOMAIN;
    /**
     * Holds file paths from every -importFiles argument in command-line order; a repeated flag
     * appends to the list rather than replacing it.
     */
    private Vector m_files = new Vector();
    private DirectoryServiceProxy m_dsProxy = null;
    private JMSConnectorClient m_connector = null;
    
    public DSImporter(String[] args) {
        try {
            parseArgs(args);
            m_connector = createConnectorClient();
            // With the default domain the object name becomes "Domain1.DIRECTORY
            // SERVICE:ID=DIRECTORY SERVICE". A domain that makes this an invalid ObjectName throws
            // here, and the catch below prints the error.
            m_dsProxy = new DirectoryServiceProxy(m_connector,new ObjectName(m_domain + OBJNAME));
            importFiles();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (m_connector != null) { m_connector.disconnect(); }
        }
    }
    
    private JMSConnectorClient createConnectorClient() throws Exception {
        Hashtable  jmsProperties = new  Hashtable();
        jmsProperties.put("ConnectionURLs", m_url );
        jmsProperties.put("DefaultUser", m_user );
        jmsProperties.put("DefaultPassword", m_password );
        
        JMSConnectorAddress address =new  JMSConnectorAddress(jmsProperties );
        // The field is assigned before connect is attempted, so the constructor's finally block
        // sees it and calls disconnect even when connect throws.
        m_connector = new JMSConnectorClient(  );
        m_connector.connect(address );
        return m_connector;
    }
    
    private void importFiles() {
        // One try block encloses the whole loop, so the first file that fails to read or import
        // ends the run and later files are not imported. Only a warning is printed, and control
        // returns to the constructor.
        try {
            for (int i = 0; i < m_files.size(); i++) {
                String importString = readFile((String)m_files.get(i));
                m_dsProxy.importFromXML(importString);
            }
        } catch (Exception e) {
            System.out.println("Warning: Failed to import file: " + e.getMessage());
        }
    }
    
    public String readFile(String fileName) throws Exception {
        BufferedReader in = null;
        StringWriter out = null;
        
        try {
            in = new BufferedReader(new FileReader(fileName));
            out = new StringWriter();
            
            char[] cbuf = new char[1024];
            // Copies the file in chunks of up to 1024 characters until read returns -1, so a file
            // of any length works, and an empty file yields "".
            int n = in.read(cbuf, 0, 1024);
            while (n != -1) {
                out.write(cbuf, 0, n);
                n = in.read(cbuf, 0, 1024);
            }
            String buffer = out.toString();
            return buffer;
            
        } catch(Exception e) {
            throw new Exception("Error reading file:" + fileName + e.getMessage());
        } finally {
            try { in.close(); out.close(); } catch (Exception e) {}
        }
    }  
    
    private void parseArgs(String[] args)  throws Exception {
        // Each recognised flag consumes the next argument as its value, and unrecognised arguments
        // are ignored. A flag given last with no value throws an index exception, which the
        // constructor catches and prints.
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("-url")) {
                m_url = args[++i];
            }
            else if (args[i].equals("-user")) {
                m_user = args[++i];
            }
            else if (args[i].equals("-password")) {
                m_password = args[++i];
            }
            else if (args[i].equals("-domain")) {
                m_domain = args[++i];
            }
            else if (args[i].equals("-importFiles")) {
                // Splits the value on commas, so "-importFiles a.xml,b.xml" adds two paths.
                // Adjacent commas produce no empty entry.
                StringTokenizer st = new StringTokenizer(args[++i],",");
                while (st.hasMoreTokens()) {
                    String file = st.nextToken();
                    m_files.add(file);
                }
            }
        }
    }
    
    private static void printUsage() {
        System.out.println("com.bradetec.mx.config.tools.admin.DSImporter ");
        System.out.println("    [-url brokerUrl]       (Default = " + DEFAULT_URL + ")");
        System.out.println("    [-user userName]       (Default = " + DEFAULT_USER + ")");
        System.out.println("    [-password password]   (Default = " + DEFAULT_PASSWORD + ")");
        System.out.println("    [-domain domainName]   (Default = " + DEFAULT_DOMAIN + ")");
        System.out.println("    [-importFiles filename1,filename2] ");
    }
       
     /**
     * @param args the command line arguments
     */
    public static void main (String[] args)  {
        // The process exits with status 0 even when the constructor caught and printed an error.
        new DSImporter(args);
        System.exit(0);
    }
}
