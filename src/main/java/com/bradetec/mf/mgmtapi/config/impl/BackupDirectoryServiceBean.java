/*
 * Adapts the generated backup directory service bean so that its configuration sits in a _Default
 * subfolder of the folder the caller names, both when loading and when creating. It also generates
 * the boot file by delegating to the bean factory.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IBackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractBackupDirectoryServiceBean;

public class BackupDirectoryServiceBean extends AbstractBackupDirectoryServiceBean
    implements IBackupDirectoryServiceBean
{
    public BackupDirectoryServiceBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }
    
    public static class DsReferencesType extends AbstractBackupDirectoryServiceBean.AbstractDsReferencesType
		implements IBackupDirectoryServiceBean.IDsReferencesType
	{	    	    
		public DsReferencesType(IMgmtBase owner, String propertyName, boolean createEmptyElementFlag)
			throws MgmtException
		{
			super(owner, propertyName, createEmptyElementFlag);
		}			
	}    
    public void loadBean(String folderName, String simpleName) throws MgmtException
    {
        // Folder F becomes F/_Default, matching where createBean stores the bean.
        super.loadBean(folderName + "/" + "_Default", simpleName);
    }    
    
    public void createBean(
                String folderName, 
                String simpleName, 
                String description, 
                String title, 
                boolean isUnderMgmtConfig) throws MgmtException
    {
        super.createBean(folderName + "/" + "_Default", simpleName, description, title, isUnderMgmtConfig);
        // Called only after the base createBean has returned.
        createFolderElement();
    }    
    
    public String generateBootFile() throws MgmtException
    {
        try
        {
            return this.getMgmtBeanFactory().exportDSBootConfiguration(this);
        }
        catch(Exception e)
        {
            // Any failure from the export is wrapped into a MgmtException, keeping the original
            // cause.
            throw new MgmtException("Failed to generate boot file", e);
        }                
    }    
}
