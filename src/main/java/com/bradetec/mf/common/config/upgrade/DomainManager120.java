/*
 * Configures VersionedDomainManager for the 12.0 upgrade by overriding the two version getters,
 * returning release version "109" and product version "12.0"; everything else is inherited.
 */
package com.bradetec.mf.common.config.upgrade;

public class DomainManager120 extends VersionedDomainManager 
    implements IMigrationProcess, IVersionedDomainManagerUpgrade
{
    private static final String DM_UPGRADED_RELEASE_VERSION = "109"; //12.0
    private static final String DM_PRODUCT_VERSION = "12.0";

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
