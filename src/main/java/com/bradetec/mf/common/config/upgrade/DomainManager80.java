/*
 * Upgrades the domain's directory-service configuration to release "105". upgrade stores the
 * environment in m_upgradeEnv, removes the old MQ and MF validator library elements and their 8.0
 * trigger jars, then creates any missing hierarchical type elements under
 * /mx/hierarchicalTypes/105/. Unlike the "104" step there is no schema-view change or reconnect,
 * and preConnectUpgrade does nothing.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

public class DomainManager80 implements IMigrationProcess, IVersionedDomainManagerUpgrade
{

	UpgradeEnv		m_upgradeEnv		= null;

	public String getUpgradedReleaseVersion()
	{
		return "105";
	}

	public void preConnectUpgrade(UpgradeEnv env) throws Exception
	{

	}

	public String upgrade(UpgradeEnv env) throws Exception
	{

		m_upgradeEnv = env;

		fixMFLibrary();
		initHierarchicalTypes();

		return null; // null means success
	}

	private void fixMFLibrary() throws DirectoryServiceException, ReadOnlyException
	{
		// Delete the old MF / MQ validator trigger functions and their jars if they exist.
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/validators/MQ_100_8.0", null);
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/validators/MF_100_3.1", null);

		IDirElement fsElement = m_upgradeEnv.dsFileSystem.getFSElement("/System/DS/Validators/MQ/8.0/MQtriggers.jar",
				true);
		// A jar absent from the file system is skipped; otherwise its blob is detached via the
		// delta from doneUpdate before the element is deleted.
		if (fsElement != null)
		{
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement) fsElement.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/DS/Validators/MQ/8.0/MQtriggers.jar");
		}
		IDirElement mfFsElement = m_upgradeEnv.dsFileSystem.getFSElement("/System/DS/Validators/MF/8.0/MFtriggers.jar",
				true);
		if (mfFsElement != null)
		{
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement) mfFsElement.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/DS/Validators/MF/8.0/MFtriggers.jar");
		}

	}

	private static String	HIERARCHICAL_DIRECTORY_81	= "/mx/hierarchicalTypes/105/";
	/**
	 * Each entry is the directory prefix plus a type name, e.g.
	 * /mx/hierarchicalTypes/105/MQ_CLUSTER; the prefix must be declared first so it is already set
	 * when this array is built.
	 */
	private static String[]	HIERARCHICAL_TYPES_81		=
														{HIERARCHICAL_DIRECTORY_81 + "MQ_BROKER",
				HIERARCHICAL_DIRECTORY_81 + "MQ_BACKUPBROKER", HIERARCHICAL_DIRECTORY_81 + "MF_DIRECTORY_SERVICE",
				HIERARCHICAL_DIRECTORY_81 + "MF_BACKUP_DIRECTORY_SERVICE",
				HIERARCHICAL_DIRECTORY_81 + "MF_AUTHENTICATION_DOMAIN",
				HIERARCHICAL_DIRECTORY_81 + "MQ_AUTHORIZATION_POLICY", HIERARCHICAL_DIRECTORY_81 + "MQ_CLUSTER",
				HIERARCHICAL_DIRECTORY_81 + "MQ_WS_PROTOCOL"};

	private void initHierarchicalTypes() throws DirectoryServiceException
	{
		try
		{
			// Failure here is ignored so the per-type loop still runs; existing type elements are
			// kept and only missing ones are created with version "105".
			m_upgradeEnv.dsAdmin.createDirectory(HIERARCHICAL_DIRECTORY_81);
		}
		catch (DirectoryServiceException e)
		{
			// ignore
		}

		for (int i = 0; i < HIERARCHICAL_TYPES_81.length; i++)
		{
			IDirElement el = m_upgradeEnv.dsAdmin.getElement(HIERARCHICAL_TYPES_81[i], false);
			if (el == null)
			{
				el = ElementFactory.createElement(HIERARCHICAL_TYPES_81[i],
						"HIERARCHICAL_TYPE", getUpgradedReleaseVersion());
				m_upgradeEnv.dsAdmin.setElement(el, null);
			}
		}
	}

}
