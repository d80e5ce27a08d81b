/*
 * Holds the release's version numbers and product name as constants and exposes them through
 * static getters, a combined text form and a Short array, while main prints the numbers to
 * standard output.
 */
package com.bradetec.mf.common;

/**
 * Version of the Sonic MF release.
 *
 */
public final class Version
{
    static final short MAJOR_VERSION = 8;

    static final byte MINOR_VERSION = 5;
    
    static final byte POINT_VERSION = 1;

    static final int BUILD_NUMBER = 224;

    static final String PRODUCT_NAME = "Sonic Management";
    
    /**
     * Built once when the class loads by string concatenation, giving "8.5.1"; the build number is
     * not part of it.
     */
    static String RELEASE_NAME = MAJOR_VERSION + "." + MINOR_VERSION + "." + POINT_VERSION;


    /**
     * Ordered major, minor, point, then build; the int build number is cast to short to fit.
     */
    public static final Short VERSION_INFO[] = { 
		new Short(MAJOR_VERSION),
		new Short(MINOR_VERSION),
		new Short(POINT_VERSION),
		new Short((short)BUILD_NUMBER)
    		};
     
    
	public static void main(String[] args)
	{
		System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
		// Prints minor and point together, as "MINOR_VERSION=5.1".
		System.out.println("MINOR_VERSION=" + MINOR_VERSION+"."+POINT_VERSION);
		System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
	}



	public static String getVersionText()
	{
		// Yields "Release 8.5.1 Build Number 224".
		return "Release "+ RELEASE_NAME+ " Build Number " + BUILD_NUMBER;
	}

	public static String getProductName()
	{
		return PRODUCT_NAME;
	}

	public static short getMajorVersion()
	{
		return MAJOR_VERSION;
	}

	public static short getMinorVersion()
	{
		return MINOR_VERSION;
	}
	
	public static short getPointVersion()
	{
		return POINT_VERSION;
	}


	public static short getBuildNumber()
	{
		return BUILD_NUMBER;
	}
	
	public static String getReleaseName()
	{
		return RELEASE_NAME ; 
	}
}
