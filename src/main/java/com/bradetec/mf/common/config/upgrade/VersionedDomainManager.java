package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * The domain manager upgrade step of a release that only needs the common work: the
 * hierarchical type elements of the release are created under
 * /mx/hierarchicalTypes/<release version>/. A subclass names the release.
 */
public abstract class VersionedDomainManager implements IMigrationProcess, IVersionedDomainManagerUpgrade
{
    /**
     * Each release gets its own directory under this path, so the type elements of different
     * releases never collide.
     */
    private static final String HIERARCHICAL_TYPES_DIRECTORY = "/mx/hierarchicalTypes/";

    private static final String[] HIERARCHICAL_TYPES =
    {
        "MQ_BROKER",
        "MQ_BACKUPBROKER",
        "MF_DIRECTORY_SERVICE",
        "MF_BACKUP_DIRECTORY_SERVICE",
        "MF_AUTHENTICATION_DOMAIN",
        "MQ_AUTHORIZATION_POLICY",
        "MQ_CLUSTER",
        "MQ_WS_PROTOCOL"
    };

    UpgradeEnv m_upgradeEnv = null;

    public abstract String getUpgradedReleaseVersion();

    /**
     * @return the product version of the release, such as "10.0"
     */
    public abstract String getProductVersion();

    public void preConnectUpgrade(UpgradeEnv env) throws Exception
    {
        // nothing to do before the directory service is opened
    }

    public String upgrade(UpgradeEnv env) throws Exception
    {
        // This must be assigned first, because initHierarchicalTypes reaches the directory service
        // through it.
        m_upgradeEnv = env;
        initHierarchicalTypes();
        return null; // null means success
    }

    private void initHierarchicalTypes() throws DirectoryServiceException
    {
        // For release "7.5" this is "/mx/hierarchicalTypes/7.5/", and the elements go to paths
        // such as "/mx/hierarchicalTypes/7.5/MQ_BROKER".
        String directory = HIERARCHICAL_TYPES_DIRECTORY + getUpgradedReleaseVersion() + "/";
        try
        {
            m_upgradeEnv.dsAdmin.createDirectory(directory);
        }
        catch (DirectoryServiceException e)
        {
            // the directory exists already
        }

        for (int i = 0; i < HIERARCHICAL_TYPES.length; i++)
        {
            // Elements that already exist are left as they are, so running the step again only
            // adds the missing types. An exception from the directory service ends both the loop
            // and the method.
            IDirElement el = m_upgradeEnv.dsAdmin.getElement(directory + HIERARCHICAL_TYPES[i], false);
            if (el == null)
            {
                el = ElementFactory.createElement(directory + HIERARCHICAL_TYPES[i], "HIERARCHICAL_TYPE",
                                                  getUpgradedReleaseVersion());
                m_upgradeEnv.dsAdmin.setElement(el, null);
            }
        }
    }
}
