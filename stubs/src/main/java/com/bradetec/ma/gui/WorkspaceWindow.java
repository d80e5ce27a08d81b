// Stand-in for com.bradetec.ma.gui.WorkspaceWindow of the management console: one connection's
// window: the configuration tree of the domain (and, for a running domain, its containers at
// runtime) beside the selected node's content pane.
package com.bradetec.ma.gui;

import com.bradetec.ma.gui.domain.ConnectionInfo;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.plugin.IConfigContext;
import com.bradetec.ma.plugin.IConfigPluginFactory;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IRuntimeContext;
import com.bradetec.ma.plugin.IRuntimePlugin;
import com.bradetec.ma.plugin.IRuntimePluginFactory;
import com.bradetec.ma.plugin.PluginAttributes;
import com.bradetec.ma.plugin.PluginLibrary;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigServer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.management.ObjectName;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The tree lists the folders and configurations of the domain (names starting with '_' and the
 * type store /mx are left out). A configuration whose type has a plugin factory in the library is
 * a node made by that factory; any other is a plain node. Selecting a node shows its content
 * pane; the right button gives its menu; a double click opens its property sheet. Connected to a
 * running domain, a "Manage" tab beside the configurations ("Configure") shows each configured
 * container at runtime (the state its agent gives) with its components.
 */
public class WorkspaceWindow
{
    private MgmtConsole m_console;
    private ConnectionInfo m_connection;
    private PluginLibrary m_library;
    private PluginContext m_context = new PluginContext();
    private DefaultMutableTreeNode m_root;
    private DefaultTreeModel m_treeModel;
    private JTree m_tree;
    private JPanel m_content = new JPanel(new BorderLayout());
    private JSplitPane m_split;
    private HashMap m_trackedDialogs = new HashMap();
    private DefaultMutableTreeNode m_runtimeRoot;
    private DefaultTreeModel m_runtimeModel;
    private ArrayList m_containers = new ArrayList();

    public WorkspaceWindow(MgmtConsole console, ConnectionInfo connection, PluginLibrary library)
    {
        m_console = console;
        m_connection = connection;
        m_library = library;
        m_root = new DefaultMutableTreeNode(connection.getDomainName());
        m_treeModel = new DefaultTreeModel(m_root);
        m_tree = new JTree(m_treeModel);
        m_tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent event)
            {
                showContent(getSelectedPlugin());
            }
        });
        m_tree.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent event)
            {
                showMenu(event);
            }

            public void mouseReleased(MouseEvent event)
            {
                showMenu(event);
            }

            public void mouseClicked(MouseEvent event)
            {
                IPlugin plugin = getSelectedPlugin();
                if (event.getClickCount() == 2 && plugin != null && plugin.getPropSheetDialog() != null)
                {
                    m_console.showProperties(plugin);
                }
            }
        });
        m_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(m_tree), m_content);
        m_split.setDividerLocation(260);
        refresh();
        if (connection.getMBeanServer() != null)
        {
            m_runtimeRoot = new DefaultMutableTreeNode(connection.getDomainName());
            m_runtimeModel = new DefaultTreeModel(m_runtimeRoot);
            JTree runtimeTree = new JTree(m_runtimeModel);
            runtimeTree.addTreeSelectionListener(new TreeSelectionListener()
            {
                public void valueChanged(TreeSelectionEvent event)
                {
                    Object node = event.getPath().getLastPathComponent();
                    showContent((node instanceof IPlugin) ? (IPlugin)node : null);
                }
            });
            JTabbedPane trees = new JTabbedPane();
            trees.addTab("Configure", new JScrollPane(m_tree));
            trees.addTab("Manage", new JScrollPane(runtimeTree));
            m_split.setLeftComponent(trees);
            m_split.setDividerLocation(260);
            refreshRuntime();
        }
    }

    /** Builds the runtime tree anew: each configured container's state, as its agent gives it. */
    public void refreshRuntime()
    {
        m_runtimeRoot.removeAllChildren();
        IRuntimePluginFactory factory = m_library.getChildRuntimePluginFactory("MF_CONTAINER", null, null);
        for (int i = 0; factory != null && i < m_containers.size(); i++)
        {
            String path = (String)m_containers.get(i);
            try
            {
                Object name = m_connection.getConfigServer().loadConfigElement(path).getAttribute("CONTAINER_NAME");
                ObjectName agent = new ObjectName(m_connection.getDomainName() + '.' + name + ":ID=AGENT");
                HashMap attributes = new HashMap();
                attributes.put("STATE", m_connection.getMBeanServer().invoke(agent, "getContainerState", new Object[0], new String[0]));
                IRuntimePlugin plugin = (IRuntimePlugin)factory.createPlugin(m_context, null, null, attributes);
                plugin.expand();
                m_runtimeRoot.add((MutableTreeNode)plugin);
            }
            catch (Exception ex)
            {
                m_runtimeRoot.add(new DefaultMutableTreeNode(path + " (not reached)", false));
            }
        }
        m_runtimeModel.reload();
    }

    /** The context the plugins of this window get. */
    public IPluginContext getContext()
    {
        return m_context;
    }

    public Component getComponent()
    {
        return m_split;
    }

    public JTree getTree()
    {
        return m_tree;
    }

    /** Builds the tree anew from the config server. */
    public void refresh()
    {
        m_root.removeAllChildren();
        m_containers.clear();
        addChildren(m_root, "/");
        m_treeModel.reload();
    }

    private void addChildren(DefaultMutableTreeNode parent, String folder)
    {
        Set items;
        try
        {
            items = m_connection.getConfigServer().list(folder);
        }
        catch (ConfigServiceException e)
        {
            m_console.notifyMessage(4, "Cannot list '" + folder + "'.", e, false);
            return;
        }
        List sorted = new ArrayList(items);
        Collections.sort(sorted, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return pathOf((Map)a).compareTo(pathOf((Map)b));
            }
        });
        for (Iterator i = sorted.iterator(); i.hasNext(); )
        {
            Map item = (Map)i.next();
            String path = pathOf(item);
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.startsWith("_") || path.equals("/mx"))
            {
                continue;
            }
            boolean isFolder = item.get("_FOLDER_NAME") != null;
            DefaultMutableTreeNode node = createNode(path, item);
            parent.add(node);
            if (isFolder && node.getAllowsChildren() && !(node instanceof IPlugin))
            {
                addChildren(node, path);
            }
        }
    }

    private static String pathOf(Map item)
    {
        Object folder = item.get("_FOLDER_NAME");
        if (folder != null)
        {
            return folder.toString();
        }
        return ((IElementIdentity)item.get("_ELEMENT_IDENTITY")).getName();
    }

    /** A plugin node for a configuration of a known type, else a plain node named by the path. */
    private DefaultMutableTreeNode createNode(String path, Map item)
    {
        String type = (String)item.get("TYPE");
        String version = (String)item.get("CONFIG_VERSION");
        IElementIdentity identity = (IElementIdentity)item.get("_ELEMENT_IDENTITY");
        if (type == null && identity != null)
        {
            type = identity.getType();
        }
        if (version == null && identity != null)
        {
            version = identity.getReleaseVersion();
        }
        if ("MF_CONTAINER".equals(type))
        {
            m_containers.add(path);
        }
        IConfigPluginFactory factory = (type == null) ? null : m_library.getChildConfigPluginFactory(type, version, null);
        if (factory != null)
        {
            try
            {
                PluginAttributes attributes = new PluginAttributes(factory.getAttributes());
                attributes.putAll(item);
                IPlugin plugin = factory.newInstance(m_context, path, attributes);
                if (plugin instanceof DefaultMutableTreeNode)
                {
                    return (DefaultMutableTreeNode)plugin;
                }
            }
            catch (Exception e)
            {
                m_console.notifyMessage(4, "Cannot make the node of '" + path + "'.", e, false);
            }
        }
        return new DefaultMutableTreeNode(path.substring(path.lastIndexOf('/') + 1), item.get("_FOLDER_NAME") != null);
    }

    public IPlugin getSelectedPlugin()
    {
        TreePath selection = m_tree.getSelectionPath();
        Object node = (selection == null) ? null : selection.getLastPathComponent();
        return (node instanceof IPlugin) ? (IPlugin)node : null;
    }

    /** The node of the configuration at the path, or null. */
    public IPlugin getPlugin(String path)
    {
        for (Enumeration e = m_root.depthFirstEnumeration(); e.hasMoreElements(); )
        {
            Object node = e.nextElement();
            if (node instanceof IPlugin && ((IPlugin)node).getPluginPath().equals(path))
            {
                return (IPlugin)node;
            }
        }
        return null;
    }

    public IPlugin goToConfiguration(String path, boolean select)
    {
        return goToConfiguration(path, select, true);
    }

    /** Finds the node of the path (rebuilding the tree when it is not there), selecting it if asked. */
    public IPlugin goToConfiguration(String path, boolean select, boolean expand)
    {
        IPlugin plugin = getPlugin(path);
        if (plugin == null)
        {
            refresh();
            plugin = getPlugin(path);
        }
        if (plugin != null && select)
        {
            TreePath treePath = new TreePath(((DefaultMutableTreeNode)plugin).getPath());
            if (expand)
            {
                m_tree.expandPath(treePath.getParentPath());
            }
            m_tree.setSelectionPath(treePath);
            m_tree.scrollPathToVisible(treePath);
        }
        return plugin;
    }

    /** The runtime tree needs a running domain; a local directory service has none. */
    public void goToInstance(String path, String runtimeID, boolean select)
    {
        m_console.notifyMessage(3, "No runtime view of '" + path + "': the console is connected to "
                                + (m_connection.getMBeanServer() == null ? "a local directory service." : "the domain."),
                                null, true);
    }

    /** Takes a deleted configuration's node out of the tree. */
    public void removePlugin(IPlugin plugin)
    {
        if (plugin instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode)plugin).getParent() != null)
        {
            m_treeModel.removeNodeFromParent((DefaultMutableTreeNode)plugin);
            plugin.dispose();
        }
        showContent(getSelectedPlugin());
    }

    /** Shows the collection's node anew after its members changed. */
    public void updateCollectionState(String path)
    {
        IPlugin plugin = getPlugin(path);
        if (plugin instanceof TreeNode)
        {
            m_treeModel.nodeChanged((TreeNode)plugin);
        }
    }

    public void addTrackedDialog(String key, Object dialog)
    {
        m_trackedDialogs.put(key, dialog);
    }

    public Object getTrackedDialog(String key)
    {
        return m_trackedDialogs.get(key);
    }

    public void removeTrackedDialog(String key)
    {
        m_trackedDialogs.remove(key);
    }

    private void showContent(IPlugin plugin)
    {
        m_content.removeAll();
        IContentPane pane = (plugin == null) ? null : plugin.createPluginContentPane();
        if (pane instanceof Component)
        {
            pane.refresh();
            m_content.add((Component)pane, BorderLayout.CENTER);
        }
        else if (plugin != null)
        {
            m_content.add(new JLabel(plugin.getPluginPath()), BorderLayout.NORTH);
        }
        m_content.revalidate();
        m_content.repaint();
    }

    private void showMenu(MouseEvent event)
    {
        if (!event.isPopupTrigger())
        {
            return;
        }
        TreePath path = m_tree.getPathForLocation(event.getX(), event.getY());
        if (path == null)
        {
            return;
        }
        m_tree.setSelectionPath(path);
        IPlugin plugin = getSelectedPlugin();
        if (plugin == null)
        {
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        for (int type = IPlugin.MENU_NEW; type <= IPlugin.MENU_PROPERTIES; type++)
        {
            JComponent[] items = plugin.getMenuItems(type);
            if (items != null && items.length > 0 && popup.getComponentCount() > 0)
            {
                popup.addSeparator();
            }
            for (int i = 0; items != null && i < items.length; i++)
            {
                popup.add(items[i]);
            }
        }
        if (popup.getComponentCount() > 0)
        {
            popup.show(m_tree, event.getX(), event.getY());
        }
    }

    /** The plugins' view of this window's connection. */
    private class PluginContext implements IPluginContext
    {
        private IConfigContext m_config = new ConfigContext();
        private IRuntimeContext m_runtime = new RuntimeContext();

        public IConfigContext getConfigContext()
        {
            return m_config;
        }

        public IRuntimeContext getRuntimeContext()
        {
            return m_runtime;
        }

        public ConnectionInfo getConnectionInfo()
        {
            return m_connection;
        }

        public WorkspaceWindow getWorkspace()
        {
            return WorkspaceWindow.this;
        }

        public PluginLibrary getLibrary()
        {
            return m_library;
        }
    }

    private class ConfigContext implements IConfigContext
    {
        public IConfigServer getConfigServer()
        {
            return m_connection.getConfigServer();
        }

        public IConfigPluginFactory getPluginFactory(String type, String configVersion, String productVersion)
        {
            return m_library.getChildConfigPluginFactory(type, configVersion, productVersion);
        }
    }

    private class RuntimeContext implements IRuntimeContext
    {
        public IRemoteMBeanServer getMBeanServer()
        {
            return m_connection.getMBeanServer();
        }

        public IRuntimePluginFactory getPluginFactory(String type, String configVersion, String productVersion)
        {
            return m_library.getChildRuntimePluginFactory(type, configVersion, productVersion);
        }
    }
}
