package com.bradetec.mf.gui;

/**
 * The <CODE>Version</CODE> class contains information relavent to 
 * the current build of the product
 *
 */
public final class Version
{
    static final short MAJOR_VERSION = 7;
    static final byte  MINOR_VERSION = 6;
    /**
     * getBuildNumber() renders this as a decimal string, so getVersionText() yields "Release 7.6
     * Build Number 328".
     */
    static final int BUILD_NUMBER   = 328;

    static final String PRODUCT_NAME = "Sonic Management Environment";
    /**
     * Not final, unlike the numeric fields; getVersion() and getVersionText() both read the
     * current value.
     */
    static       String RELEASE_NAME = "7.6";

    /**
     * Main method of the class. Outputs version information
     * @param args the arguments to this program
     */
    public static void main( String[] args ) 
    {
        // Prints one KEY=value line per field, so a script can parse each value by its key.
        System.out.println("MAJOR_VERSION="+MAJOR_VERSION);
        System.out.println("MINOR_VERSION="+MINOR_VERSION);
        System.out.println("BUILD_NUMBER="+BUILD_NUMBER);
    }

    /**
     * Get the Version
     * @return the version string
     */
    public static String getVersionText ()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Release ").append(RELEASE_NAME).append(" Build Number ").append(getBuildNumber());
        return sb.toString();
    }

    /**
     * Get the product name
     * @return the product name
     */
    public static String getProductName ()
    {
        return PRODUCT_NAME;
    }

    /**
     * Get the version release
     * @return the version release  e.g. 7.6
     */
    public static String getVersion ()
    {
        return RELEASE_NAME;
    }

    /**
     * Get the build number
     * @return the build number
     */
    public static String getBuildNumber ()
    {
        return Integer.toString(BUILD_NUMBER);
    }

}
