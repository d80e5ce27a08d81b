/*
 * Backup directory-service bean stored as a "_Default" element inside the given base folder.
 * Loading and creating both append that name, so callers pass the folder path, and creation also
 * makes the folder element.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IBackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractBackupDirectoryServiceBean;

public class BackupDirectoryServiceBean extends AbstractBackupDirectoryServiceBean implements IBackupDirectoryServiceBean
{

    public BackupDirectoryServiceBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * Binds the generated directory-service reference wrapper to IDsReferencesType.
     */
    public static class DsReferencesType extends AbstractDsReferencesType implements IDsReferencesType {

        public DsReferencesType(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }
    }

    /**
     * "/x/Backup" loads "/x/Backup/_Default".
     */
    public void loadBean(String base, String envelope) throws MgmtException {

        super.loadBean(base + "/" + "_Default", envelope);

    }

    /**
     * The element is created under "base/_Default" before createFolderElement runs.
     */
    public void createBean(String base, String envelope, String cVersion, String pVersion, boolean resetRank)
            throws MgmtException {

        super.createBean(base + "/" + "_Default", envelope,
                cVersion, pVersion, resetRank);
        createFolderElement();
    }
}
