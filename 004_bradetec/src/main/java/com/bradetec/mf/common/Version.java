package com.bradetec.mf.common;

/**
 * Maintains version information about the product.
 */

public final class Version {

	/**
	 * The update values for the product
	 */
	static final short MAJOR_VERSION = 14;
	/**
	 * Stored as a byte but widened to short by getMinorVersion; values above 127 do not fit.
	 */
	static final byte MINOR_VERSION = 1;
	static final byte POINT_VERSION = 0;
	/**
	 * getBuildNumber casts this to short, so values above 32767 would wrap.
	 */
	static final int BUILD_NUMBER = 12;
	/**
	 * Printed by main unless it equals the all-zero placeholder.
	 */
	static final String REVISION_NUMBER = "0f70d9d2202fab7651ad862420f2d749ef7b794d";
	static final String PRODUCT_NAME = "Sonic Management";
// DO NOT REMOVE COMMENT TAG from RELEASE_NAME
	static String RELEASE_NAME = "14.1.0";// JCVALTAG("product_release")

	/**
	 * Array of internal product version numbers. 
	 *  	0 = Major version 
	 *  	1 = Minor version
	 *  	2 = Point version
	 *  	3 = Build Number
	 */
	public static final Short[] VERSION_INFO = { new Short( MAJOR_VERSION ), new Short( MINOR_VERSION ),
									 			 new Short( POINT_VERSION ), new Short( (short) BUILD_NUMBER )};

	/**
	 * Prints minor and point together, so this build shows "MINOR_VERSION=1.0".
	 */
	public static void main( String args[] )
	{
		System.out.println( "MAJOR_VERSION=" + MAJOR_VERSION );
	    System.out.println( "MINOR_VERSION=" + MINOR_VERSION + "." + POINT_VERSION );
		System.out.println( "BUILD_NUMBER=" + BUILD_NUMBER );
	      if (!REVISION_NUMBER.equals("00000000-0000-0000-0000-000000000000"))
	          System.out.println("REVISION=" + REVISION_NUMBER);
	}	
	
	/**
	 * 
	 * @return String describing product version.
	 */
	public static String getVersionText () {
		// With the current values this gives "Release 14.1.0 Build Number 12".
		return new StringBuilder ().append ( "Release " ).append ( RELEASE_NAME ).append ( " Build Number " )
				.append ( BUILD_NUMBER ).toString ();
	}
	
	/**
	 * 
	 * @return product name
	 */
	public static String getProductName () {
		return PRODUCT_NAME;
	}
	
	/**
	 * 
	 * @return major version number
	 */
	public static short getMajorVersion () {
		return MAJOR_VERSION;
	}
	
	/**
	 * 
	 * @return minor version number
	 */
	public static short getMinorVersion () {
		return MINOR_VERSION;
	}
	
	/**
	 * 
	 * @return point version number
	 */
	public static short getPointVersion () {
		return POINT_VERSION;
	}
	
	/**
	 * 
	 * @return build number
	 */
	public static short getBuildNumber () {
		// The narrowing cast is silent, so a build number over 32767 would come back negative.
		return BUILD_NUMBER;
	}
	
	/**
	 * 
	 * @return revision number
	 */
	public static String getRevisionNumber () {
		return REVISION_NUMBER;
	}
	
	/**
	 * 
	 * @return release name
	 */
	public static String getReleaseName () {
		return RELEASE_NAME;
	}
}
