/*
 * A configuration plugin for an activation daemon, whose settings hold a CONTAINERS map of
 * container entries, each carrying a container reference and retry settings. The plugin supplies a
 * property sheet, a table pane that lists the container entries, and add, edit, remove and go-to
 * actions for those entries. The add, edit and remove actions defer their work with
 * SwingUtilities.invokeLater. Each then opens its own transacted config server connection, reloads
 * the plugin's bean, changes the CONTAINERS map, and commits, rolls back or reports the exception
 * through the console. After a commit the action refreshes the plugin.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.GoToConfigurationAction;
import com.bradetec.ma.gui.config.ComponentPlugin;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.ConfigBeanTableCellRenderer;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.ConfigBeanTableContentPane;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ITableContentPane;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServerFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public class ActivationDaemonPlugin extends ComponentPlugin {

  /**
   * These are top-level attribute paths in the daemon bean; the entry paths below extend each of
   * them by one component.
   */
  public static final IConfigPath    CONTAINERS       = ConfigFactory.createConfigPath("CONTAINERS");
  public static final IConfigPath    SCHEDULES        = ConfigFactory.createConfigPath("SCHEDULES");

  /**
   * The path "CONTAINERS" plus "container" gives the attribute description used to type every
   * container entry. Its last component, "container", names each new map created in
   * AddContainerAction.
   */
  public static final IConfigPath    CONTAINERS_CONTAINER = ConfigFactory.createConfigPath(CONTAINERS).append("container");
  public static final IConfigPath    SCHEDULES_SCHEDULE = ConfigFactory.createConfigPath(SCHEDULES).append("schedule");

  /**
   * These are attribute names relative to a single container entry; RETRY_TIMES, RETRY_INTERVAL
   * and CONTAINER_REF back the three table columns.
   */
  public static final IConfigPath    RETRY_INTERVAL   = ConfigFactory.createConfigPath("RETRY_INTERVAL_SECONDS");
  public static final IConfigPath    RETRY_TIMES      = ConfigFactory.createConfigPath("RETRY_TIMES");
  public static final IConfigPath    CONTAINER_REF    = ConfigFactory.createConfigPath("CONTAINER_REF");
  public static final IConfigPath    SCHEDULE_ACTION_TYPE = ConfigFactory.createConfigPath("ACTION_TYPE");
  public static final IConfigPath    SCHEDULE_OCCURS_TYPE = ConfigFactory.createConfigPath("OCCURS_TYPE");
  public static final IConfigPath    SCHEDULE_OCCURS_VALUE = ConfigFactory.createConfigPath("OCCURS_VALUE");
  public static final IConfigPath    ARCHIVE_NAME     = ConfigFactory.createConfigPath("ARCHIVE_NAME");
  public static final IConfigPath    CLASSPATH        = ConfigFactory.createConfigPath("CLASSPATH");

  
  /**
   * The constructor is package-private; instances are created by
   * ActivationDaemonPluginFactory.newInstance.
   */
  ActivationDaemonPlugin(IPluginContext pc, String name, Map env) {
    super(pc, name, env);
  }
  
  /**
   * Each call builds a new sheet over the plugin's model metadata, owned by the console singleton.
   */
  public JPropSheetDialog getPropSheetDialog() {
    return new ActivationDaemonPropSheet(MgmtConsole.getMgmtConsole(), getModelMetaData());
  } 
  
  public boolean expand() {
    return false;
  }

  public IContentPane createPluginContentPane() {
    return new ActivationDaemonContentPane(this, this);
  }
  
  /**
   * The plugin-level menu offers only the add action, because adding needs no selected row.
   */
  public JComponent[] getPluginMenuItems() {
      JComponent[] menuItems = new JComponent[1];
      menuItems[0] = new JBasicMenuItem(new AddContainerAction(this, this));
      return menuItems;
  }
  
  /**
   * The owner argument is not stored; the action reaches the config through the plugin that is
   * passed to the superclass.
   */
  public static class AddContainerAction extends BasicPluginAction {
      
      public AddContainerAction(ActivationDaemonPlugin owner, IConfigPlugin plugin) {
          super(plugin, "ActivationDaemonPlugin.add");
      }

      public void actionPerformed(ActionEvent e) {
          SwingUtilities.invokeLater(new Runnable() {
              
              public void run() {
                  try { 
                      // Each run opens a new transacted connection, and nothing it changes is kept
                      // until commit is called.
                      IConfigServer configServer = ConfigServerFactory.connectTransactedConfigServer(
                          getContext().getConnectionInfo().getDirectoryService());
                      // load instance's configuration
                      IConfigBean oldConfigBean = (IConfigBean)configServer.loadConfigElement(getPlugin().getPluginPath());            
                      // The description of a container entry comes from the loaded bean's type and
                      // is used to type the new model.
                      IAttributeDescription ad = oldConfigBean.getConfigType().getAttributeDescription(CONTAINERS_CONTAINER);
                      IAttributeMap containers = (IAttributeMap)oldConfigBean.getAttribute(CONTAINERS);
                      // This creates an empty map named "container" under the containers map; it
                      // is stored under a key only if the dialog is confirmed.
                      IAttributeMap newContainer = containers.createAttributeMap(CONTAINERS_CONTAINER.getLastComponent());
                      // A fresh GUID becomes the model's view name, and that name is later used as
                      // the entry's key in the containers map.
                      ConfigBeanModel model = new ConfigBeanModel(newContainer, ad, ConfigFactory.createGUID());
                      // The entry editor is a schedule property sheet that shares this action's
                      // config server, so its edits join the same transaction.
                      JPropSheetDialog dlg = new ActivationSchedulePropSheet(MgmtConsole.getMgmtConsole(), configServer, model.getType());
                      dlg.editInstance(getPlugin(), model, true);
                      dlg.setVisible(true);

                      // A close command of 0 commits; any other value rolls back and discards the
                      // new map.
                      if (dlg.getCloseCommand() == 0) {
                          // The new data is put into the containers map under the GUID view name
                          // before the commit.
                          containers.setAttribute(model.getViewName(), model.getData());
                          configServer.commit();
                          getPlugin().refresh();
                      } else {
                          configServer.rollback();
                      }
                  } catch (Exception ex) {
                      MgmtConsole.displayMessage(4, "Error in AddContainerAction.", ex, true);
                  }
              }
          });
      }
  }
  
  /**
   * This action serves both as a menu item and as the pane's default action; it uses the content
   * pane to find the selected row.
   */
  static class EditContainerAction extends BasicPluginAction {
     
      ITableContentPane m_contentPane = null;
      
      EditContainerAction(ActivationDaemonPlugin owner, IPlugin plugin, ITableContentPane contentPane) {
          super(plugin, "ActivationDaemonPlugin.properties");
          m_contentPane = contentPane;
      }

      public void actionPerformed(ActionEvent e) {
          SwingUtilities.invokeLater(new Runnable() {
              
              public void run() { 
                  try {
                      IConfigServer configServer = ConfigServerFactory.connectTransactedConfigServer(
                          getContext().getConnectionInfo().getDirectoryService());
                      IConfigBean oldConfigBean = (IConfigBean)configServer.loadConfigElement(getPlugin().getPluginPath());            
                      IModelTableModel tableModel = (IModelTableModel)m_contentPane.getTable().getModel();
                      // The selected table row is mapped to its row model, and that model's view
                      // name is the entry's key in the containers map.
                      ConfigBeanModel selectedRowModel  = (ConfigBeanModel)tableModel.getRowModel(((ConfigBeanTableContentPane)m_contentPane).getTable().getSelectedRow());
                      IAttributeMap containers = (IAttributeMap)oldConfigBean.getAttribute(CONTAINERS);
                      // The entry is read again from the bean loaded on this connection, so the
                      // dialog edits the map that belongs to the current transaction and not the
                      // table's model.
                      IAttributeMap selectedRow = (IAttributeMap)containers.getAttribute(selectedRowModel.getViewName());
                      ConfigBeanModel model = new ConfigBeanModel(selectedRow, selectedRow.getAttributeDescription(), selectedRowModel.getViewName());
                      JPropSheetDialog dlg = new ActivationSchedulePropSheet(MgmtConsole.getMgmtConsole(), configServer, model.getType());
                      // The action passes false here, where AddContainerAction passes true for a
                      // newly created entry.
                      dlg.editInstance(getPlugin(), model, false);  
                      dlg.setVisible(true);
          
                      // Nothing is put back into the map before the commit; the commit relies on
                      // the dialog having changed the map that the model wraps.
                      if (dlg.getCloseCommand() == 0) {
                          configServer.commit();
                          getPlugin().refresh();
                      } else {
                          configServer.rollback();
                      }
                  } catch (Exception ex) {
                      MgmtConsole.displayMessage(4, "Error in ActivationEditAction.", ex, true);
                  }
              }
          });
      }
  }
  
  static class RemoveContainerAction extends BasicPluginAction {
      
      ITableContentPane m_contentPane = null;
      
      RemoveContainerAction(ActivationDaemonPlugin owner, IPlugin plugin, ITableContentPane contentPane) {
          super(plugin, "ActivationDaemonPlugin.remove");
          m_contentPane = contentPane;
      }
      
      public void actionPerformed(ActionEvent e)        {
          SwingUtilities.invokeLater(new Runnable() {
              
              public void run()        {
                  MgmtConsole mc = MgmtConsole.getMgmtConsole();
                  int response = mc.showConfirmDialog("Are you sure you want to remove this container?", "Remove Container", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
                  
                  // The action connects and removes only after a YES answer; any other response
                  // leaves the config untouched.
                  if (response == JOptionPane.YES_OPTION ) {
                      try {
                          IConfigServer configServer = ConfigServerFactory.connectTransactedConfigServer(
                              getContext().getConnectionInfo().getDirectoryService());
                          // The selection comes from the pane's selected item, not from a row
                          // index as in the edit action.
                          ConfigBeanModel selectedModel = (ConfigBeanModel)m_contentPane.getSelectedItem();
                          // remove the selected container from the configuration
                          IConfigBean oldConfigBean = (IConfigBean)configServer.loadConfigElement(getPlugin().getPluginPath());            
                          IAttributeMap containers = (IAttributeMap)oldConfigBean.getAttribute(CONTAINERS);
                          containers.removeAttribute(selectedModel.getViewName());
                          // Unlike add and edit, this action stores the whole bean explicitly
                          // before it commits.
                          configServer.storeConfigElement( oldConfigBean );
                          configServer.commit();
                          getPlugin().refresh();
                      } catch (Exception ex) {
                          MgmtConsole.displayMessage(4, "Error in RemoveContainerAction.", ex, true);
                      }
                  }
              }
          });
      }
  }
  
  /**
   * A table of the daemon's container entries; owner is kept so that the actions it creates can
   * receive the plugin instance.
   */
  static class ActivationDaemonContentPane extends ConfigBeanTableContentPane {

      private final ActivationDaemonPlugin owner;
      
      public ActivationDaemonContentPane(ActivationDaemonPlugin owner, IPlugin plugin) {
          super(plugin);
          this.owner = owner;
      }
  
      /**
       * Each call builds a new set of three columns bound to CONTAINER_REF, RETRY_TIMES and
       * RETRY_INTERVAL, with widths 50, 25 and 25.
       */
      public TableColumn[] getColumns() {
          TableColumn[] tc = new TableColumn[] {
                  // $JL-I18N$
                  new ConfigBeanTableColumn(0, CONTAINER_REF, "Container", Number.class, 50),
                  // $JL-I18N$
                  new ConfigBeanTableColumn(1, RETRY_TIMES, "Number of Retries", Number.class, 25),
                  // $JL-I18N$
                  new ConfigBeanTableColumn(2, RETRY_INTERVAL, "Retry interval", Number.class, 25),
          };
  
          // first column gets the config bean renderer
          ConfigBeanTableCellRenderer inRenderer =
              new ConfigBeanTableCellRenderer(getPlugin());
          // Index 0 is the CONTAINER_REF column.
          tc[0].setCellRenderer(inRenderer);
  
          return tc;
      }
  
      /**
       * The rows come from a model over the CONTAINERS map, typed by the container entry
       * description. Its view name is the last component of the one-part CONTAINERS path, which is
       * "CONTAINERS" itself.
       */
      protected ConfigBeanModel getRowModel(IPlugin plugin) {
          ConfigBeanModel configBeanModelTotal = (ConfigBeanModel)((IConfigPlugin)plugin).getModel();

          // get the containers attribute map first...
          IAttributeMap containers = (IAttributeMap)(configBeanModelTotal.getData().getAttribute(CONTAINERS)); 
          IAttributeDescription ad = configBeanModelTotal.getType().getAttributeDescription(CONTAINERS_CONTAINER);
          return new ConfigBeanModel(containers, ad, CONTAINERS.getLastComponent());
      }
  
      /**
       * For 4 the menu offers remove, for 5 go-to-container and for 6 edit, each as a single item;
       * every other count yields null.
       */
      public JComponent[] getMenuItems(int selectedRowCount) {
          IConfigPlugin plugin = (IConfigPlugin)getPlugin();
          JComponent[] menuItems = null;
          switch (selectedRowCount) {
              case 4:
                  menuItems = new JComponent[1];
                  menuItems[0] = new JBasicMenuItem(new RemoveContainerAction(owner, plugin, this));
                  return menuItems;
              case 5:
                  menuItems = new JComponent[1];
                  menuItems[0] = new JBasicMenuItem(new GoToConfigurationAction(plugin, new GoToContainerAction(this, plugin, this)));
                  return menuItems;
              case 6:
                  menuItems = new JComponent[1];
                  menuItems[0] = new JBasicMenuItem(new EditContainerAction(owner, plugin, this));
                  return menuItems;
              default:
                  return null;
          }
      }
      

      /**
       * A new edit action is built on each call, bound to this pane for the row lookup.
       */
      public BasicAction getDefaultAction()        {
          return new EditContainerAction(owner, getPlugin(), this);
      }
  
      /**
       * Enabled only when the selected row references a container config; it then opens that
       * config in the workspace. At the call site shown, pane and m_contentPane are the same
       * object.
       */
      static class GoToContainerAction extends BasicPluginAction {
          ITableContentPane m_contentPane = null;
          private final ActivationDaemonContentPane pane;
          
          public GoToContainerAction(ActivationDaemonContentPane pane, IPlugin plugin, ITableContentPane contentPane) {
              super(plugin, null);
              this.pane = pane;
              m_contentPane = contentPane;
          }
  
          /**
           * Any exception while resolving the path, and a null path, both disable the action;
           * otherwise the superclass decides.
           */
          public boolean isEnabled() {
              String path = null;
              try {
                  path = getContainerPath();
              } catch (Exception e) {
                  return false; // we do not care about the exception
              } 
              if (path == null) {
                  return false; // container is not set
              } else {
                  return super.isEnabled();
              }
          }
  
          public void actionPerformed(ActionEvent e) {
              try {
                  // The path is resolved again here, because the selection may have changed since
                  // isEnabled was called.
                  String path = getContainerPath();
                  getContext().getWorkspace().goToConfiguration(path, true);
              } catch (Exception ex) {
                  MgmtConsole.displayMessage(4, "Error getting to the configuration.", ex, true);
              }
          }
  
          /**
           * Reads the row index from pane and the table model from m_contentPane, then takes the
           * CONTAINER_REF attribute of that row's data, keyed by the path's string form, as a
           * config bean.
           */
          private String getContainerPath() throws Exception {
              IConfigBean containerConfig = null;
              int row = -1;

              row = pane.getTable().getSelectedRow();
              IModelTableModel tableModel = (IModelTableModel)m_contentPane.getTable().getModel();
              ConfigBeanModel selectedRowModel  = (ConfigBeanModel)tableModel.getRowModel(row);
              containerConfig = (IConfigBean)(selectedRowModel.getData().getAttribute(CONTAINER_REF.toString()));
  
              // An unset reference gives null; otherwise the referenced bean's name serves as the
              // configuration path.
              return containerConfig == null ? null : containerConfig.getName();
          }
      }
  }
}
