package com.bradetec.mf.common;

/** 
 * The version for Sonic Management.
 */
public final class
Version 
{
	/** The M&C major version */
	static final short			MAJOR_VERSION = 14;
	/** The M&C minor version */
	static final byte			MINOR_VERSION = 1;
	/** The M&C point version */
	static final byte			POINT_VERSION = 0;
	/** The M&C build number */
	static final int			BUILD_NUMBER = 52;
	/** The M&C source revision number */
    static final String			REVISION_NUMBER = "917949238a2ca5b775b18aa749ba9b6838192d2f";
    /** The name of the M&C product */
    static final String			PRODUCT_NAME = "Sonic Management";
    /** The M&C release name */
    static String 		RELEASE_NAME = "14.1.0";

	
	/** version information */
	public static final Short[] VERSION_INFO = new Short[] { 
		new Short(Version.getMajorVersion()),
		new Short(Version.getMinorVersion()),
		new Short(Version.getPointVersion()),
		new Short(Version.getBuildNumber())
		};
	

    /**
    *  Get the major version of the product.
    * 
    *  @return major version of the product
    */
   public static short getMajorVersion()
   {
       return MAJOR_VERSION;
   }


    /**
    * Get the minor version of the product.
    * 
    * @return minor version of the product
    */
   public static short getMinorVersion()
   {
       return MINOR_VERSION;
   }


   /**
   * Get the point version of the product.
   * 
   * @return point version of the product
   */
    public static short getPointVersion()
    {
        return POINT_VERSION;
    }


    /**
    * Get the build number of the product.
    * 
    * @return build number of the product
    */
    public static short getBuildNumber()
    {
       // BUILD_NUMBER is an int narrowed to short. Values above 32767 wrap and appear negative in
       // VERSION_INFO.
       return (short)BUILD_NUMBER;
    }

   
    /**
    *  Get the source revision number of the product.
    * 
    *  @return revision number of the product
    */
   public static String getRevisionNumber()
   {
       return REVISION_NUMBER;
   }

   
	/**
	 * Get the product name
	 */
	public static String
	getProductName()
	{
		return PRODUCT_NAME;
	}


    /**
     * RELEASE_NAME is not final, unlike the other version fields, so this returns whatever value
     * it holds at call time.
     */
    public static String getReleaseName() 
    {
    	return RELEASE_NAME;
    }

	/** Get the version as a formatted string */
	public static String
	getVersionText()
	{
		// Formats as "Release <release name> Build Number <build>", for example "Release 14.1.0
		// Build Number 52".
		return "Release " + getReleaseName() + " Build Number " + getBuildNumber();
	}


	/**
	 * Prints the version properties
	 */
	public static void
	main(String[] args)
	{
		System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
   		// Minor and point versions print together as "minor.point", for example "1.0".
   		System.out.println("MINOR_VERSION=" + MINOR_VERSION + "." + POINT_VERSION);
        System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);

        // The revision is printed only when it differs from the all-zero placeholder value.
        if (!REVISION_NUMBER.equals("00000000-0000-0000-0000-000000000000"))
        	System.out.println("REVISION=" + REVISION_NUMBER);
	}
}
