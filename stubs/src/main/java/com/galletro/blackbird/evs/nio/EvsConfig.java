// Stand-in for the event service's configuration (com.galletro.blackbird.evs.nio.EvsConfig): the
// package configuration shared by the event service objects.
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysConfig;

abstract class EvsConfig extends SysConfig
{
    private static PackageConfig config;

    static synchronized PackageConfig getConfig()
    {
	if (config == null)
	    config = PackageConfig.create("com.galletro.blackbird.evs.nio");
	return config;
    }
}
