package com.zenvenix;

//
// Returns the version information of this product.
//

public final class Version {

    //
    // Version numbers for the current release.
    //

    final static short MAJOR_VERSION = 8;
    final static byte  MINOR_VERSION = 6;
    final static byte  POINT_VERSION = 0;
    final static int   BUILD_NUMBER = 299;

    //
    // Product name
    //
    final static String PRODUCT_NAME  = "PSE";

    //
    // Release name as a string, usable in messages.
    //

    static String RELEASE_NAME = "8.6.0";

    /**
     * Prints the numeric parts one per line, in the form name=value.
     */
    public static void main(String[] args)
    {
        System.out.println("MAJOR_VERSION="+MAJOR_VERSION);
        System.out.println("MINOR_VERSION="+MINOR_VERSION);
        System.out.println("POINT_VERSION="+POINT_VERSION);
        System.out.println("BUILD_NUMBER="+BUILD_NUMBER);
    }

    //
    // Return the full version string, including the release name and the
    // build number.
    //
    public static String getVersionText()
    {
        // Combines the release name and build number into one display string.
        return "Release " + RELEASE_NAME + " Build Number " + BUILD_NUMBER;
    }

    //
    // Return the product name
    //
    public static String getProductName()
    {
        return PRODUCT_NAME;
    }

    //
    // Return the major version number
    //
    public static short getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    //
    // Return the minor version number
    //
    public static short getMinorVersion()
    {
        // The minor and point values are bytes widened to short.
        return MINOR_VERSION;
    }

    //
    // Return the point version number
    //
    public static short getPointVersion()
    {
        return POINT_VERSION;
    }

    //
    // Return the build number
    //
    public static short getBuildNumber()
    {
        // The build number is stored as int and cast to short, so values above 32767 would wrap.
        return ((short) BUILD_NUMBER);
    }

    //
    // Returns the release name as a string (shown in the full version string),
    // usable in error messages.
    //
    public static String getReleaseName()
    {
        return RELEASE_NAME;
    }

}
