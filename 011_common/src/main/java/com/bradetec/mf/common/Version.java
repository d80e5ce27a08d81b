/*
 * Holds the product's version numbers, product name and release name as static values, and hands
 * them out through static getters, a boxed Short array and a small console printout.
 */
package com.bradetec.mf.common;

public final class Version {

	static final short MAJOR_VERSION = 7;
	static final byte MINOR_VERSION = 6;
	static final byte POINT_VERSION = 2;
	static final int BUILD_NUMBER = 184;
	static final String PRODUCT_NAME = "Sonic Management";
	
	/**
	 * Unlike the other fields this is not final, so getVersionText and getReleaseName return
	 * whatever value it holds at the moment of the call.
	 */
	static String RELEASE_NAME = "7.6.2"; 

    /**
     * The order is major, minor, point, build; the build number is narrowed to short, which leaves
     * 184 unchanged.
     */
    public static final Short[] VERSION_INFO = { 
		new Short( (short) MAJOR_VERSION )  ,
		new Short( (short) MINOR_VERSION )  ,
		new Short( (short) POINT_VERSION ),
		new Short( (short) BUILD_NUMBER )
	};

	public static void main( String[] args) {
		System.out.println ("MAJOR_VERSION="+MAJOR_VERSION);
		System.out.println ("MINOR_VERSION="+MINOR_VERSION+"."+POINT_VERSION);
		System.out.println ("BUILD_NUMBER="+BUILD_NUMBER);
	}

    public static String getVersionText() {
        return "Release " + RELEASE_NAME + " Build Number " + BUILD_NUMBER;
    }
    
    public static String getProductName() {
        return PRODUCT_NAME;
    }
    
    public static short getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static short getMinorVersion() {
        return MINOR_VERSION;
    }

    public static short getPointVersion() {
        return POINT_VERSION;
    }
    
    public static short getBuildNumber() {
        return (short) BUILD_NUMBER;
    }

	/**
	 * @return String	Release name
	 */
	public static String getReleaseName() {
		return RELEASE_NAME;
	}

}
