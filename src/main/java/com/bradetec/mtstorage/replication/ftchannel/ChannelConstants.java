/*
 * Declares six string constants whose values equal their own names, plus a default host constant
 * set to "localhost".
 */
package com.bradetec.mtstorage.replication.ftchannel;

public interface ChannelConstants {
	public static final String HOST 	= "HOST";
	public static final String MY_HOST  = "MY_HOST";
	public static final String PORT 	= "PORT";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String ADDR 	= "ADDR";
	public static final String WEIGHT	= "WEIGHT";

	public static final String DFLT_HOST = "localhost" ;
}
