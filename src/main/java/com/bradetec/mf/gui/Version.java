/*
 * Holds the fixed product name, release name and build number, and returns them as strings; main
 * prints the major version, minor version and build number to standard output.
 */
package com.bradetec.mf.gui;

public final class Version {
    static final short MAJOR_VERSION = 3;
    static final byte MINOR_VERSION = 0;
    static final int BUILD_NUMBER = 328;
    static final String PRODUCT_NAME = "Sonic Management Environment";
    /**
     * Unlike the other fields, RELEASE_NAME is not final; both getVersion and getVersionText read
     * its current value.
     */
    static String RELEASE_NAME = "3.0";

    
    public static void main( String args[] )  {
        System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
        System.out.println("MINOR_VERSION=" + MINOR_VERSION);
        System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
    }
   
    
    /**
     * Joins the release name and build number, for example "Release 3.0 Build Number 328".
     */
    public static String getVersionText() {						
        StringBuffer buf = new StringBuffer(128); 
        buf.append("Release ").append(RELEASE_NAME).append(" ");
        buf.append("Build Number ").append(BUILD_NUMBER);
        return buf.toString();
    }
    
    
    public static String getProductName() {
        return PRODUCT_NAME;
    }
    
    
    public static String getVersion() {
        return RELEASE_NAME;
    }
    
    
    /**
     * Converts the int to text, so 328 becomes "328".
     */
    public static String getBuildNumber() {
        return Integer.toString(BUILD_NUMBER);
    }
    
}
