package com.bradetec.mf.common.config.upgrade;

/**
 * The upgrade of the domain manager (its directory service storage) from one release version to
 * the next, registered in the UpgradeRegistry under the release version it upgrades from.
 */
public interface IVersionedDomainManagerUpgrade
{
    /**
     * @return the release version the domain has after this upgrade
     */
    public String getUpgradedReleaseVersion();

    /**
     * Work done on the storage before the upgraded directory service is opened.
     */
    public void preConnectUpgrade(UpgradeEnv env) throws Exception;

    /**
     * Upgrades the domain on the opened directory service (env.dsAdmin, env.dsFileSystem).
     * @return a message for the user, or null on success
     */
    public String upgrade(UpgradeEnv env) throws Exception;
}
