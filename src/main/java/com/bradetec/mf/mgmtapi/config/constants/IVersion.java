package com.bradetec.mf.mgmtapi.config.constants;

/*
 * Central location of version info.
 */
public interface IVersion 
{	
	/*
	 * Versioning
	 */
	public static final String DS_C_VERSION = "107";
	/**
	 * Versions are strings, so code comparing them must not read them as numbers.
	 */
	public static final String DS_P_VERSION = "10.0";
}
