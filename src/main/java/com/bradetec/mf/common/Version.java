/*
 * Holds the release's version numbers and product name as compile-time constants and exposes them
 * through static getters. The release name is built once, when the class loads, from the major,
 * minor and point numbers. VERSION_INFO packs the same numbers as boxed shorts. main prints the
 * numeric fields to standard output.
 */
package com.bradetec.mf.common;

public final class Version {
    
    static final short MAJOR_VERSION = 10;
    static final byte MINOR_VERSION = 0;
    static final byte POINT_VERSION = 0;
    
    static final int BUILD_NUMBER = 108;
    static final int REVISION_NUMBER = 6474; 
    
    static final String PRODUCT_NAME = "Sonic Management 2015";
    
    /**
     * Joins major, minor and point with dots, so 10, 0 and 0 give "10.0.0". The field is not
     * final, so any reassignment also changes what getVersionText and getReleaseName return.
     */
    static String RELEASE_NAME = MAJOR_VERSION + "." + MINOR_VERSION + "." + POINT_VERSION;
    
    /**
     * The order is major, minor, point, build. The build number is cast to short, which wraps any
     * value above 32767.
     */
    public static final Short[] VERSION_INFO = new Short[] {
        new Short(MAJOR_VERSION),   //"major" version
        new Short(MINOR_VERSION),   //"minor" version
        new Short(POINT_VERSION),    //"point" version
        new Short((short) BUILD_NUMBER)         //"build" number
    };
    
    public static void main(String[] args) {
        System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
        // The left-to-right concatenation keeps the char as text, so this prints
        // "MINOR_VERSION=0.0".
        System.out.println("MINOR_VERSION=" + MINOR_VERSION + '.' + POINT_VERSION);
        System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
        System.out.println("REVISION=" + REVISION_NUMBER);
    }

    public static String getVersionText() {
        // With the current values this yields "Release 10.0.0 Build Number 108".
        return "Release " + RELEASE_NAME + " Build Number " + BUILD_NUMBER;
    }
  
    public static String getProductName() {
      return PRODUCT_NAME;
    }
    
    public static short getMajorVersion() {   // Major revision
        return MAJOR_VERSION;
    }
    
    public static short getMinorVersion() {   // Minor revision
        return MINOR_VERSION;
    } 
 
    public static short getPointVersion() {   // Point revision
    return POINT_VERSION;
    }
 
    public static short getBuildNumber() {    // Build number
        return (short)BUILD_NUMBER;
    }
  
    public static int getRevisionNumber() {   // Revision number
    return REVISION_NUMBER;
    }
  
    public static String getReleaseName() {   // String representation of the version back
    return RELEASE_NAME;
  }
  
}
