/*
 * Backs a backup agent manager in the configuration tree. createInstance makes a folder named
 * after the given instance with " (Backup)" appended, then a _Default bean inside that folder. The
 * plugin links to its primary agent manager through reference attributes. getPropSheetDialog loads
 * this element, reads its primary reference and caches it; createModel writes that cached primary
 * into each model's bean, and the prop sheet reads it back through getPrimaryBean. Deleting first
 * strips the backup reference from the primary and stores it, then deletes this bean.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.DeletePluginAction;
import com.bradetec.ma.gui.config.ComponentPlugin;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class BackupAgentManagerPlugin extends ComponentPlugin {

    public static final String NAME_POSTFIX = " (Backup)";
    
    public static final IConfigPath REFERENCES = ConfigFactory.createConfigPath(
            "CONFIG_ELEMENT_REFERENCES");

    /**
     * Both references sit under REFERENCES. This element holds the primary reference, while the
     * backup reference lives on the primary bean, which is why deletePlugin removes it there.
     */
    public static final IConfigPath REF_PRIMARY_AGENT_MANAGER = ConfigFactory.createConfigPath(
            REFERENCES).append("PRIMARY_AM_CONFIG_ELEMENT_REF");
    public static final IConfigPath REF_BACKUP_AGENT_MANAGER = ConfigFactory.createConfigPath(
            REFERENCES).append("BACKUP_AM_CONFIG_ELEMENT_REF");
    
    /**
     * Cached by getPropSheetDialog and written into each new model by buildModelInternalDefaults
     * when set; it stays null until a prop sheet has been opened.
     */
    private IConfigBean m_primaryBean = null;
    /**
     * Never reassigned in this class, so getDBType always returns External.
     */
    private String m_dbType = "External";
    
    /**
     * Kept so getPropSheetDialog can reach the config server through the connection info.
     */
    private IPluginContext context = null;
    
    public BackupAgentManagerPlugin (IPluginContext context, String _pluginType, Map _typeAttributes) {
        super(context, _pluginType, _typeAttributes);
        this.context = context;
    }

    protected JComponent[] getSystemMenuItems() {
        ArrayList menuItemsList = new ArrayList();
        menuItemsList.add(new JBasicMenuItem(new DeletePluginAction(this)));
        return (JComponent[])menuItemsList.toArray(new JComponent[0]);
    }
    
    public JComponent[] getPluginMenuItems() {
        return new JComponent[] {
                new JBasicMenuItem(new GoToPrimaryAgentManagerAction(this, this))
                };
    }
    
    /**
     * Builds the backup folder name from a path. A path ending in _Default loses its last segment
     * before the postfix is added, so /Agents/AM1/_Default becomes /Agents/AM1 (Backup); a path
     * without that ending, such as /Agents/AM1, just gets the postfix and gives the same result.
     */
    private String makeBackupPath(String primaryPath) {
        StringBuffer sb = new StringBuffer();
        //
        // strip the trailing _Default element from the path
        //
        if (primaryPath.endsWith("_Default")) {
            sb.append(primaryPath.substring(0, primaryPath.lastIndexOf('/')));            
        }
        else {
            sb.append(primaryPath); 
        }
        
        sb.append(NAME_POSTFIX);
        return sb.toString();
    }
    
    public IConfigBean createInstance(IConfigPrototype prototype, IConfigBean instance) throws ConfigServiceException {
        IConfigServer server = prototype.getConfigServer();
        String backupAgentManagerName = makeBackupPath(instance.getName());
        // The prototype's meta attributes are reused with TEMPLATE_TYPE set to instance before the
        // folder is created.
        HashMap attributes = prototype.getMetaAttributes();
        attributes.put("TEMPLATE_TYPE", "instance");
        server.createFolder(backupAgentManagerName, attributes, true);
        // The returned bean lives at the new folder plus /_Default, the same segment that
        // makeBackupPath strips from a path.
        String backupPluginPath =  backupAgentManagerName + "/" + "_Default";
        return ConfigHelper.createInstanceBean(prototype, backupPluginPath);
    }

    protected JComponent getEditCutMenuItem() {
        return null;
    }

    protected JComponent getEditCopyMenuItem() {
        return null;
    }

    protected JComponent getEditPasteMenuItem() {
        return null;
    }

    protected JComponent getEditPasteSpecialMenuItem() {
        return null;
    }
    
    /**
     * return property sheet dialog 
     */
    public JPropSheetDialog getPropSheetDialog() {
        // Get primary agent manager bean if not already done
        try {
            // Only queries the server while no primary is cached; once a non-null primary is
            // stored, later dialogs reuse it.
            if (getPrimaryBean() == null) {
                IConfigServer server = context.getConnectionInfo().getConfigServer();
                IConfigBean thisBean = (IConfigBean)server.loadConfigElement(_getPluginPath());
                IConfigBean primaryAgentManagerBean = (IConfigBean)thisBean.getAttribute(BackupAgentManagerPlugin.REF_PRIMARY_AGENT_MANAGER);
                setPrimaryBean(primaryAgentManagerBean);
            }
        } catch (ConfigServiceException e) {
            e.printStackTrace();
        }
        // The primary must be cached before this sheet's initForm runs, because initForm reads the
        // poll thread counts from it.
        return new BackupAgentManagerPropSheet(MgmtConsole.getMgmtConsole(), getModelMetaData());
    }
    
    public boolean expand() {
        return false;
    }

    /**
     * Menu action that opens, in the workspace, the primary agent manager referenced by this
     * plugin's model data.
     */
    public static class GoToPrimaryAgentManagerAction extends BasicPluginAction {
        private final BackupAgentManagerPlugin backupPlugin;

        public GoToPrimaryAgentManagerAction(BackupAgentManagerPlugin backupPlugin, IPlugin plugin) {
            super(plugin, "backupAgentManager.gotoprimary");
            this.backupPlugin = backupPlugin;
        }

        public void actionPerformed(ActionEvent e) {
            // Deferred to the Swing event thread, so the primary reference is read when the
            // runnable runs rather than when the action fires.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ConfigBeanModel model = (ConfigBeanModel) getPlugin().getModel();
                    IConfigBean dataBean = (IConfigBean) model.getData();
                    IConfigBean primaryAgentManagerBean = (IConfigBean) dataBean.getAttribute(BackupAgentManagerPlugin.REF_PRIMARY_AGENT_MANAGER);
                    
                    IPluginContext context = getPlugin().getPluginContext();
                    // The primary bean's name serves as the configuration path to open.
                    String path = primaryAgentManagerBean.getName();   
                    context.getWorkspace().goToConfiguration(path, true);
                }
            });
        }

        /**
         * Enabled only for a loaded instance: a missing model, a missing data bean, or a data bean
         * that is a prototype each disable the action.
         */
        public boolean isEnabled() {
            ConfigBeanModel model = (ConfigBeanModel) getPlugin().getModel();
            if (model == null)
                return false;

            IConfigBean dataBean = (IConfigBean) model.getData();
            if (null == dataBean)
                return false;
            
            if (dataBean instanceof IConfigPrototype)
                return false;
            
            return true;
        }
    }

    /**
     * Every model built here gets the cached primary written into it when one is cached; a model
     * created before getPropSheetDialog keeps the reference it was loaded with.
     */
    public Object createModel(IConfigServer configServer, boolean refreshPlugin) {
        ConfigBeanModel model = (ConfigBeanModel) super.createModel(configServer, refreshPlugin);
        IConfigBean dataBean = (IConfigBean) model.getData();
        // Runs after super.createModel, so a cached primary replaces whatever reference the loaded
        // bean carried.
        buildModelInternalDefaults(dataBean);
        return model;
    }
    
    protected void buildModelInternalDefaults(IConfigBean dataBean) {
        try {
            if (m_primaryBean != null) {
                dataBean.setAttribute(REF_PRIMARY_AGENT_MANAGER, m_primaryBean);
            }
        }
        catch (Exception ex) {
            // Failures are reported through notifyMessage rather than thrown, so createModel still
            // returns the model.
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to create broker SSL defaults.", ex, true);
        }
    }
    
    public void copyPlugin(IConfigServer configServer, String newPath, Object oConfigObject) throws Exception {
        super.copyPlugin(configServer, newPath, oConfigObject);
    }

   public void renamePlugin(IConfigServer configServer, String newPath) throws Exception {
        String oldPath = getPluginPath();
        
        // Paths are compared after trimming, so "/A/AM" and "/A/AM " count as the same and the
        // rename is refused; the rename call itself gets the untrimmed values.
        if (oldPath.trim().equals(newPath.trim())) {
            throw new Exception("Can't rename - new path is same as old path");
        }
        
        configServer.rename(getPluginPath(), newPath );
    }
    
   public void onRenamed(String newPath) {
       super.onRenamed(newPath);
       
       try{
           // After the base handling, the primary bean referenced by the model, if there is one,
           // is refreshed; any exception is only printed.
           ConfigBeanModel model = (ConfigBeanModel) getModel();
           IConfigBean dataBean = (IConfigBean) model.getData();
           IConfigBean backupSSLConfigBean = null;
           if ((backupSSLConfigBean = (IConfigBean)dataBean.getAttribute(REF_PRIMARY_AGENT_MANAGER)) != null){
               backupSSLConfigBean.refresh();
           }
       }
       catch (Exception ex){
           ex.printStackTrace();
       }
   }

    public void deletePlugin(IConfigServer configServer) throws Exception {
        // Loads the stored element rather than using the model, so the primary reference comes
        // from what the server holds.
        IConfigBean backupAmBean = (IConfigBean)configServer.loadConfigElement(_getPluginPath());
        // Get Primary Agent Manager Config Bean
        IConfigBean primaryAmBean = (IConfigBean)backupAmBean.getAttribute(REF_PRIMARY_AGENT_MANAGER);
        // Now we can remove the backup agent manager reference
        primaryAmBean.removeAttribute(REF_BACKUP_AGENT_MANAGER);
        // The primary is stored without its backup reference before the backup bean is deleted, so
        // it does not keep pointing at the removed element.
        configServer.storeConfigElement(primaryAmBean);

        String pluginName = backupAmBean.getName();
        // Deletion goes through the connection's config server utility by bean name, not through
        // the configServer argument.
        getPluginContext().getConnectionInfo().getConfigServerUtility().deleteBean(pluginName);
    }

    public String getDBType() {
        return m_dbType;
    }

    /**
     * Setting null makes the next getPropSheetDialog load the primary again.
     */
    protected void setPrimaryBean(IConfigBean bean) {
        m_primaryBean = bean;
    }

    public IConfigBean getPrimaryBean() {
        return m_primaryBean;
    }
}
