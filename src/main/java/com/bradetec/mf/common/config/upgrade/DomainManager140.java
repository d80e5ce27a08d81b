/*
 * Configures VersionedDomainManager for the 14.0 upgrade by overriding the two version getters,
 * returning release version "110" and product version "14.0"; everything else is inherited.
 */
package com.bradetec.mf.common.config.upgrade;

public class DomainManager140 extends VersionedDomainManager
    implements IMigrationProcess, IVersionedDomainManagerUpgrade
{
    private static final String DM_UPGRADED_RELEASE_VERSION = "110"; //14.0
    private static final String DM_PRODUCT_VERSION = "14.0";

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
