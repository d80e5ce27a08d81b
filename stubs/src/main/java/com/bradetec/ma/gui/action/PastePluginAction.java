// Stand-in for com.bradetec.ma.gui.action.PastePluginAction of the management console: pastes a
// copy of the copied configuration, under a name not yet taken.
package com.bradetec.ma.gui.action;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.mx.config.IConfigServer;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

/**
 * The copy goes into the folder of the node pasted on (or the node itself when it is a folder
 * node), named by getNameFormat: "Copy of NAME", then "Copy (2) of NAME" and so on.
 */
public class PastePluginAction extends BasicPluginAction
{
    private static IConfigPlugin s_clipboard;

    public PastePluginAction(IConfigPlugin plugin)
    {
        super(plugin, "edit.paste");
    }

    public static void setClipboard(IConfigPlugin plugin)
    {
        s_clipboard = plugin;
    }

    public static IConfigPlugin getClipboard()
    {
        return s_clipboard;
    }

    /**
     * The pattern of copy names ({0} the name, {1} the number of the try); with numbered true the
     * first try is numbered too.
     */
    public static String getNameFormat(boolean numbered, IConfigPlugin plugin)
    {
        return numbered ? "Copy ({1}) of {0}" : "Copy of {0}";
    }

    /** The first path in the folder, named by the format, that does not exist yet. */
    public static String getValidPath(IConfigServer server, String folder, String name, String format)
    {
        String base = folder.endsWith("/") ? folder : folder + "/";
        String path = base + MessageFormat.format(format, new Object[] { name, Integer.valueOf(1) });
        for (int i = 2; server.pathExists(path); i++)
        {
            path = base + MessageFormat.format("Copy ({1}) of {0}", new Object[] { name, Integer.valueOf(i) });
        }
        return path;
    }

    public boolean isEnabled()
    {
        return s_clipboard != null;
    }

    public void actionPerformed(ActionEvent event)
    {
        IConfigPlugin source = s_clipboard;
        IConfigPlugin target = (IConfigPlugin)getPlugin();
        if (source == null)
        {
            return;
        }
        try
        {
            IConfigServer server = target.getPluginContext().getConfigContext().getConfigServer();
            String folder = target.getPluginPath();
            folder = folder.substring(0, Math.max(folder.lastIndexOf('/'), 1));
            String path = getValidPath(server, folder, source.getPluginName(), getNameFormat(false, source));
            source.copyPlugin(server, path, null);
            target.getPluginContext().getWorkspace().goToConfiguration(path, true);
        }
        catch (Exception e)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Cannot paste '" + source.getPluginPath() + "'.", e, true);
        }
    }
}
