// Stand-in for com.bradetec.ma.gui.runtime.AbstractRuntimePlugin of the management console: the
// base of the nodes of the runtime tree.
package com.bradetec.ma.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.PropertiesAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IRuntimePlugin;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;

import java.util.Map;

import javax.management.ObjectName;
import javax.swing.JComponent;

/**
 * A runtime node: a runtime object named by its canonical name (given, or taken from the state
 * it was made with, attribute STATE). Its operations are invoked through the connection's MBean
 * server on the object of that name.
 */
public abstract class AbstractRuntimePlugin extends AbstractGUIPlugin implements IRuntimePlugin
{
    public AbstractRuntimePlugin(IPluginContext context, String name, Map attributes)
    {
        super(context, name, attributes);
        if (m_path == null && getState() != null && getState().getRuntimeIdentity() != null)
        {
            m_path = getState().getRuntimeIdentity().getCanonicalName();
            setUserObject(m_path);
        }
    }

    /** The runtime state the node shows, or null. */
    public IState getState()
    {
        return getAttributes().getState();
    }

    /** The MBean name of the runtime object. */
    public ObjectName getRuntimeName()
    {
        try
        {
            return new ObjectName(getPluginPath());
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("not a runtime name: " + getPluginPath());
        }
    }

    protected IRemoteMBeanServer getMBeanServer()
    {
        IRemoteMBeanServer server = getPluginContext().getRuntimeContext().getMBeanServer();
        if (server == null)
        {
            throw new IllegalStateException("no management connection");
        }
        return server;
    }

    /** Invokes the operation on the runtime object; failures are shown and give null. */
    public Object invokeAction(String action, Object[] parameters, String[] signature)
    {
        try
        {
            return getMBeanServer().invoke(getRuntimeName(), action, parameters, signature);
        }
        catch (Exception e)
        {
            MgmtConsole.displayMessage(4, "Failed to perform action '" + action + "'", e, true);
            return null;
        }
    }

    /** As invokeAction; the component type matters to collections only. */
    public Object invokeAction(String action, Object[] parameters, String[] signature, int componentType)
    {
        return invokeAction(action, parameters, signature);
    }

    public JComponent[] getMenuItems(int menuType)
    {
        switch (menuType)
        {
            case MENU_ACTIONS:
                return getPluginMenuItems();
            case MENU_PROPERTIES:
                return (getPropSheetDialog() == null) ? null
                    : new JComponent[] { new JBasicMenuItem(new PropertiesAction(this)) };
            default:
                return null;
        }
    }

    /** Called when the node's runtime object changed. */
    public void onUpdated()
    {
        refresh();
    }
}
