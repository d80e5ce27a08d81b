package com.bradetec.mf.mgmtapi.config.constants;

/**
 * contract specifying configuration constants for 
 * storing Container Collection Element data.
 */
public interface IContainerCollectionConstants extends IVersion
{
    public static final String DS_TYPE = "MF_CONTAINER_COLLECTION";

	public static final String CONTAINERS_ATTR = "CONTAINERS";
	public static final String ENTRY_ATTR = "entry";
	public static final String CONTAINER_RUNTIME_ID_ATTR = "CONTAINER_RUNTIME_ID";
	public static final String CONFIG_REF_ATTR = "CONFIG_REF";

}
