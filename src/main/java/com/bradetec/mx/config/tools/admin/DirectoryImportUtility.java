/*
 * Command-line tool that loads directory-service data from a location. After parseArgs applies any
 * flags over the defaults, it connects and calls the inherited importBeanPath on the input
 * location, then repairDanglingBeanReferences. It always disconnects in a finally block, with
 * disconnect errors suppressed.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mx.config.ConfigServerUtility;

public class DirectoryImportUtility extends ConfigServerUtility {
    private static final String DEFAULT_URL = "localhost";
    private static final String DEFAULT_USER = "Administrator";
    private static final String DEFAULT_PASSWORD = "Administrator";
    private static final String DEFAULT_DOMAIN = "Domain1";
    private static final String DEFAULT_INPUT = "c:/temp";
    private String m_url = DEFAULT_URL;
    private String m_user = DEFAULT_USER;
    private String m_password = DEFAULT_PASSWORD;
    private String m_domain = DEFAULT_DOMAIN;
    private String m_input = DEFAULT_INPUT;
    
    public DirectoryImportUtility(String[] args) {
        try {
            parseArgs(args);
            connect(m_domain,m_url,m_user,m_password,true);
            // The repair step runs only after the import returns normally; if connect or import
            // throws, the error is printed and the repair is skipped.
            importBeanPath(m_input,true);
            repairDanglingBeanReferences();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {disconnect();} catch (Exception e) {}
        }
    }
    
    /**
     * Each flag reads the following argument as its value, and unrecognised arguments are ignored.
     * A trailing flag with no value throws into the constructor's catch.
     */
    private void parseArgs(String[] args)  throws Exception {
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
            else if (args[i].equals("-input")) {
                m_input = args[++i];
            }
        }
    }
    
    private static void printUsage() {
        System.out.println("com.bradetec.mx.config.tools.admin.DirectoryImportUtility ");
        System.out.println("    [-url brokerUrl]       (Default = " + DEFAULT_URL + ")");
        System.out.println("    [-user userName]       (Default = " + DEFAULT_USER + ")");
        System.out.println("    [-password password]   (Default = " + DEFAULT_PASSWORD + ")");
        System.out.println("    [-domain domainName]   (Default = " + DEFAULT_DOMAIN + ")");
        System.out.println("    [-input location]      (Default = " + DEFAULT_INPUT + ")");
    }
       
     /**
     * @param args the command line arguments
     */
    public static void main (String[] args)  {
        // Exits with status 0 whether or not the import succeeded.
        new DirectoryImportUtility(args);
        System.exit(0);
    }
}
