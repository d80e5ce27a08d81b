/*
 * Holds the product's fixed version numbers and release name, and exposes them through static
 * getters, a boxed Short array and a printable text line.
 */
package com.bradetec.mf.common;

/**
 * Version numbers of the product.
 **/
public final class Version
{
	static final short MAJOR_VERSION = 7;
	static final byte  MINOR_VERSION = 5;
	static final byte  POINT_VERSION = 2;
	static final int   BUILD_NUMBER = 139;
	static final String PRODUCT_NAME = "Sonic Management";
	static String	RELEASE_NAME = "7.5.2";
	/**
	 * Widens each part to Short so all four share one array type; the build number 139 is cast
	 * explicitly because it is declared as an int.
	 */
	public static final Short[] VERSION_INFO = new Short[]{
		new Short (MAJOR_VERSION), 
		new Short (MINOR_VERSION), 
		new Short (POINT_VERSION), 
		new Short ((short)BUILD_NUMBER)
		};

	public static void main( String[] params )
	{
		System.out.println( "MAJOR_VERSION=" + MAJOR_VERSION );
		System.out.println( "MINOR_VERSION=" + MINOR_VERSION + "." + POINT_VERSION );
		System.out.println( "BUILD_NUMBER=" + BUILD_NUMBER );			
	}
	
	/**
	 * With the values here this yields "Release 7.5.2 Build Number 139".
	 */
	public static String getVersionText()
    {
        return "Release " + RELEASE_NAME + " Build Number "+ BUILD_NUMBER;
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
        return RELEASE_NAME;
    }
}
