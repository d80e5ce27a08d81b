// Stand-in for com.bradetec.ma.gui.config.ComponentChooserDialog of the management console: picks
// configurations from the domain's folders.
package com.bradetec.ma.gui.config;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFilter;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mx.config.IConfigServer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree of the domain's folders and configurations, as far as the filter lets them show (it is
 * asked with the parent's description and the item's: _FOLDER_NAME or _ELEMENT_IDENTITY, TYPE and
 * the meta attributes). On OK the model, a HashMap, holds each chosen configuration's path with
 * its type.
 */
public class ComponentChooserDialog extends JPropSheetDialog
{
    private IPluginContext m_context;
    private IConfigServer m_server;
    private IPluginFilter m_filter;
    private boolean m_multiple;
    protected JTree m_tree;
    private Action m_okAction;

    public ComponentChooserDialog(JMAFrame parent, String name, IPluginContext context, IConfigServer server,
                                  IPluginFilter filter, boolean multiple)
    {
        super(parent, name, HashMap.class);
        init(context, server, filter, multiple);
    }

    public ComponentChooserDialog(JMADialog parent, String name, IPluginContext context, IConfigServer server,
                                  IPluginFilter filter, boolean multiple)
    {
        super(parent, name);
        init(context, server, filter, multiple);
    }

    private void init(IPluginContext context, IConfigServer server, IPluginFilter filter, boolean multiple)
    {
        m_context = context;
        m_server = server;
        m_filter = filter;
        m_multiple = multiple;
    }

    public IPluginFilter getFilter()
    {
        return m_filter;
    }

    protected void initUI() throws Exception
    {
        HashMap rootItem = new HashMap();
        rootItem.put("_FOLDER_NAME", "/");
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Item(rootItem));
        fill(root, rootItem);
        m_tree = new JTree(new DefaultTreeModel(root));
        m_tree.getSelectionModel().setSelectionMode(m_multiple ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
                                                               : TreeSelectionModel.SINGLE_TREE_SELECTION);
        for (int row = 0; row < m_tree.getRowCount(); row++)
        {
            m_tree.expandRow(row);
        }
        ExtendedJScrollPane scroll = new ExtendedJScrollPane(m_tree);
        scroll.setPreferredSize(new Dimension(360, 300));
        getContentPane().add(scroll, BorderLayout.CENTER);
    }

    /** Reloads the tree (after the filter changed). */
    protected void reload()
    {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)m_tree.getModel().getRoot();
        root.removeAllChildren();
        fill(root, ((Item)root.getUserObject()).m_map);
        ((DefaultTreeModel)m_tree.getModel()).reload();
    }

    private void fill(DefaultMutableTreeNode parent, Map parentItem)
    {
        String folder = (String)parentItem.get("_FOLDER_NAME");
        List items;
        try
        {
            items = new ArrayList(m_server.list(folder));
        }
        catch (Exception e)
        {
            return;
        }
        List nodes = new ArrayList();
        for (Iterator i = items.iterator(); i.hasNext(); )
        {
            HashMap item = new HashMap((Map)i.next());
            if (m_filter != null && !m_filter.isPluginVisible(parentItem, item))
            {
                continue;
            }
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Item(item));
            if (item.get("_FOLDER_NAME") != null)
            {
                fill(node, item);
            }
            nodes.add(node);
        }
        Collections.sort(nodes, new java.util.Comparator()
        {
            public int compare(Object a, Object b)
            {
                return a.toString().compareTo(b.toString());
            }
        });
        for (int i = 0; i < nodes.size(); i++)
        {
            parent.add((DefaultMutableTreeNode)nodes.get(i));
        }
    }

    /** One folder or configuration of the tree. */
    static class Item
    {
        Map m_map;

        Item(Map map)
        {
            m_map = map;
        }

        String getPath()
        {
            Object folder = m_map.get("_FOLDER_NAME");
            return (folder != null) ? folder.toString() : ((IElementIdentity)m_map.get("_ELEMENT_IDENTITY")).getName();
        }

        String getType()
        {
            Object type = m_map.get("TYPE");
            if (type == null && m_map.get("_ELEMENT_IDENTITY") != null)
            {
                type = ((IElementIdentity)m_map.get("_ELEMENT_IDENTITY")).getType();
            }
            return (type == null) ? null : type.toString();
        }

        public String toString()
        {
            String path = getPath();
            return path.equals("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public Action getDefaultOKAction()
    {
        if (m_okAction == null)
        {
            final Action close = super.getDefaultOKAction();
            m_okAction = new BasicGuiAction("dialog.ok", close)
            {
                public void actionPerformed(ActionEvent event)
                {
                    Map chosen = (Map)getModel();
                    chosen.clear();
                    TreePath[] paths = m_tree.getSelectionPaths();
                    for (int i = 0; paths != null && i < paths.length; i++)
                    {
                        Item item = (Item)((DefaultMutableTreeNode)paths[i].getLastPathComponent()).getUserObject();
                        if (item.m_map.get("_ELEMENT_IDENTITY") != null)
                        {
                            chosen.put(item.getPath(), item.getType());
                        }
                    }
                    super.actionPerformed(event);
                }
            };
        }
        return m_okAction;
    }
}
