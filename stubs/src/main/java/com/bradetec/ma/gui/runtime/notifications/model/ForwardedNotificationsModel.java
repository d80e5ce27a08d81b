// Stand-in for com.bradetec.ma.gui.runtime.notifications.model.ForwardedNotificationsModel of the
// management console: the notifications a collections monitor forwards for a collection.
package com.bradetec.ma.gui.runtime.notifications.model;

import com.bradetec.mf.jmx.client.IRemoteMBeanServer;

import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A tree of the forwarded notification kinds: one node per notification class, its types below.
 */
public class ForwardedNotificationsModel extends DefaultTreeModel
{
    private IRemoteMBeanServer m_server;
    private ObjectName m_monitor;
    private String m_collection;

    public ForwardedNotificationsModel(IRemoteMBeanServer server, ObjectName monitor, MBeanNotificationInfo[] infos,
                                       String collection)
    {
        super(new DefaultMutableTreeNode(collection));
        m_server = server;
        m_monitor = monitor;
        m_collection = collection;
        refreshTree(infos);
    }

    public void refreshTree(MBeanNotificationInfo[] infos)
    {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot();
        root.removeAllChildren();
        for (int i = 0; infos != null && i < infos.length; i++)
        {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(infos[i].getName());
            String[] types = infos[i].getNotifTypes();
            for (int j = 0; types != null && j < types.length; j++)
            {
                node.add(new DefaultMutableTreeNode(types[j]));
            }
            root.add(node);
        }
        reload();
    }
}
