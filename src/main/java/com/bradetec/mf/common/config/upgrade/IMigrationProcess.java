package com.bradetec.mf.common.config.upgrade;

import java.util.HashMap;

/**
 * Constants shared by the parts of the upgrade (migration) process.
 */
public interface IMigrationProcess
{
    public static final String FILESEPARATOR = System.getProperty("file.separator");

    /**
     * Computed once when the interface is loaded, from the platform line separator encoded in the
     * default charset; on Unix-like systems this is the single byte for "\n".
     */
    public static final byte[] NEWLINEBYTES = System.getProperty("line.separator").getBytes();

    /**
     * The product versions whose configurations the upgrade takes, each with the release version
     * its configurations carry: the versions the upgrade registry has steps for.
     */
    public static final HashMap SUPPORTED_PRODUCT_VERSIONS = new HashMap()
    {
        {
            put("7.5", "102");
            put("7.6", "103");
            put("8.0", "104");
        }
    };
}
