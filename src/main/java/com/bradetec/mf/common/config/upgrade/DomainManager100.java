/*
 * Configures VersionedDomainManager for the 10.0 upgrade by overriding the two version getters,
 * returning release version "108" and product version "10.0"; everything else is inherited.
 */
package com.bradetec.mf.common.config.upgrade;

public class DomainManager100 extends VersionedDomainManager
    implements IMigrationProcess, IVersionedDomainManagerUpgrade
{
    private static final String DM_UPGRADED_RELEASE_VERSION = "108"; //10.0
    private static final String DM_PRODUCT_VERSION = "10.0";

    @Override
    public String getUpgradedReleaseVersion()
    {
        return DM_UPGRADED_RELEASE_VERSION;
    }
    
    @Override
    public String getProductVersion()
    {
        return DM_PRODUCT_VERSION;
    }
}
