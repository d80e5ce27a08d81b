package com.bradetec.mf.common.config.upgrade;

/**
 * The upgrade of configurations from one release version to the next, registered in the
 * UpgradeRegistry under the release version it upgrades from. For each configuration type it
 * upgrades, an implementation has a public method "upgrade" + type, such as
 * String upgradeMF_CONTAINER(IDirElement element, UpgradeEnv env), returning a message for the
 * user or null.
 */
public interface IVersionedConfigUpgrade
{
    /**
     * @return the release version the configurations have after this upgrade
     */
    public String getUpgradedReleaseVersion();
}
