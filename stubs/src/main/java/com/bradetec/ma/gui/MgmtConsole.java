// Stand-in for com.bradetec.ma.gui.MgmtConsole of the management console: the console's main
// window, holding one workspace window per domain connection, and its message and confirmation
// dialogs.
package com.bradetec.ma.gui;

import com.bradetec.ma.gui.domain.ConnectionInfo;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.plugin.IConfigPluginFactory;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IRuntimePluginFactory;
import com.bradetec.ma.plugin.PluginLibrary;
import com.bradetec.mf.common.IDirectoryAdminService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The console loads the plugin factories named in the system property "ma.plugins" (class names
 * separated by ','; by default the framework's configuration and runtime root factories) and
 * connects to domains: a ds.xml boot file opens a domain's directory service locally.
 *
 * Start: MgmtConsole [-domain NAME] -url DS_BOOT_FILE_OR_URLS [-user USER] [-password PASSWORD]
 *
 * Message levels: 3 warning, 4 error, anything else information. Every message is also printed.
 */
public class MgmtConsole extends JMAFrame
{
    public static final String DEFAULT_PLUGINS =
        "com.bradetec.mf.gui.config.MFPluginFactory,com.bradetec.mf.gui.runtime.MFPluginFactory";

    private static MgmtConsole s_console;

    private PluginLibrary m_library = new PluginLibrary();
    private JTabbedPane m_workspaces = new JTabbedPane();
    private JLabel m_status = new JLabel(" ");

    public MgmtConsole()
    {
        super("Management Console");
        s_console = this;
        loadPlugins(System.getProperty("ma.plugins", DEFAULT_PLUGINS));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(m_workspaces, BorderLayout.CENTER);
        getContentPane().add(m_status, BorderLayout.SOUTH);
        setJMenuBar(createMenuBar());
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setSize(900, 600);
    }

    /** The console, made on first use; null where no display can be had. */
    public static synchronized MgmtConsole getMgmtConsole()
    {
        if (s_console == null && !GraphicsEnvironment.isHeadless())
        {
            new MgmtConsole();
        }
        return s_console;
    }

    public PluginLibrary getLibrary()
    {
        return m_library;
    }

    private void loadPlugins(String classNames)
    {
        StringTokenizer st = new StringTokenizer(classNames, ",");
        while (st.hasMoreTokens())
        {
            String name = st.nextToken().trim();
            try
            {
                Object factory = Class.forName(name).getDeclaredConstructor().newInstance();
                if (factory instanceof IConfigPluginFactory)
                {
                    m_library.addConfigPluginFactory((IConfigPluginFactory)factory);
                }
                else if (factory instanceof IRuntimePluginFactory)
                {
                    m_library.addRuntimePluginFactory((IRuntimePluginFactory)factory);
                }
            }
            catch (Exception e)
            {
                notifyMessage(4, "Cannot load the plugin factory " + name + ".", e, false);
            }
        }
    }

    private JMenuBar createMenuBar()
    {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(new AbstractAction("Connect...")
        {
            public void actionPerformed(ActionEvent event)
            {
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle("Directory Service Boot File");
                if (chooser.showOpenDialog(MgmtConsole.this) == JFileChooser.APPROVE_OPTION)
                {
                    String domain = JOptionPane.showInputDialog(MgmtConsole.this, "Domain", "Domain1");
                    try
                    {
                        connect(domain, chooser.getSelectedFile().getPath(), null, "");
                    }
                    catch (Exception e)
                    {
                        notifyMessage(4, "Cannot connect.", e, true);
                    }
                }
            }
        });
        file.addSeparator();
        file.add(new AbstractAction("Exit")
        {
            public void actionPerformed(ActionEvent event)
            {
                System.exit(0);
            }
        });
        JMenu tools = new JMenu("Tools");
        tools.add(new AbstractAction("Type Manager...")
        {
            public void actionPerformed(ActionEvent event)
            {
                showTypeManager();
            }
        });
        bar.add(file);
        bar.add(tools);
        return bar;
    }

    /** Connects to a domain and shows it in a new workspace window. */
    public WorkspaceWindow connect(String domain, String url, String user, String password) throws Exception
    {
        ConnectionInfo connection = new ConnectionInfo(domain, url, user, password);
        WorkspaceWindow window = new WorkspaceWindow(this, connection, m_library);
        m_workspaces.addTab(domain + " (" + url + ")", window.getComponent());
        m_workspaces.putClientProperty(window.getComponent(), window);
        m_workspaces.setSelectedComponent(window.getComponent());
        return window;
    }

    public WorkspaceWindow getSelectedWorkspaceWindow()
    {
        Component selected = m_workspaces.getSelectedComponent();
        return (selected == null) ? null : (WorkspaceWindow)m_workspaces.getClientProperty(selected);
    }

    /**
     * Opens the plugin's property sheet on its model; when closed with OK the plugin reloads its
     * model. Returns the sheet (null when the plugin has none).
     */
    public JPropSheetDialog showProperties(IPlugin plugin)
    {
        JPropSheetDialog dialog = plugin.getPropSheetDialog();
        if (dialog == null)
        {
            return null;
        }
        try
        {
            dialog.editInstance(plugin, plugin.getModel(), false);
            dialog.setVisible(true);
            if (dialog.getCloseCommand() == 0)
            {
                plugin.refresh();
            }
        }
        catch (Exception e)
        {
            notifyMessage(4, "Cannot open the properties of '" + plugin.getPluginPath() + "'.", e, true);
        }
        return dialog;
    }

    /** Opens the type manager on the selected workspace window's directory service. */
    public void showTypeManager()
    {
        WorkspaceWindow window = getSelectedWorkspaceWindow();
        if (window == null)
        {
            notifyMessage(3, "Connect to a domain first.", null, true);
            return;
        }
        IDirectoryAdminService ds = (IDirectoryAdminService)window.getContext().getConnectionInfo().getDirectoryService();
        new JTypeManagerDialog(this, ds).setVisible(true);
    }

    public void notifyMessage(int level, String message, boolean showDialog)
    {
        notifyMessage(level, message, null, showDialog);
    }

    public void notifyMessage(int level, String message, Throwable cause, boolean showDialog)
    {
        print(level, message, cause);
        m_status.setText(message);
        if (showDialog)
        {
            String text = (cause == null || cause.getMessage() == null) ? message : message + "\n" + cause.getMessage();
            int type = (level == 4) ? JOptionPane.ERROR_MESSAGE
                     : (level == 3) ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
            JOptionPane.showMessageDialog(this, text, getTitle(), type);
        }
    }

    private static void print(int level, String message, Throwable cause)
    {
        String kind = (level == 4) ? "ERROR" : (level == 3) ? "WARNING" : "INFO";
        System.err.println("[console " + kind + "] " + message + (cause == null ? "" : ": " + cause));
    }

    /** Shows a message on the console, or prints it where there is none. */
    public static void displayMessage(int level, String message, Throwable cause, boolean showDialog)
    {
        MgmtConsole console = getMgmtConsole();
        if (console != null)
        {
            console.notifyMessage(level, message, cause, showDialog);
        }
        else
        {
            print(level, message, cause);
        }
    }

    public int showConfirmDialog(String message, String title, int messageType, int optionType)
    {
        return showConfirmDialog(this, message, title, messageType, optionType);
    }

    public int showConfirmDialog(Component parent, String message, String title, int messageType, int optionType)
    {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
    }

    public static void main(String[] args) throws Exception
    {
        String domain = "Domain1";
        String url = null;
        String user = null;
        String password = "";
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if (args[i].equals("-domain"))
            {
                domain = args[i + 1];
            }
            else if (args[i].equals("-url"))
            {
                url = args[i + 1];
            }
            else if (args[i].equals("-user"))
            {
                user = args[i + 1];
            }
            else if (args[i].equals("-password"))
            {
                password = args[i + 1];
            }
        }
        final String fDomain = domain, fUrl = url, fUser = user, fPassword = password;
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                MgmtConsole console = getMgmtConsole();
                console.setVisible(true);
                if (fUrl != null)
                {
                    try
                    {
                        console.connect(fDomain, fUrl, fUser, fPassword);
                    }
                    catch (Exception e)
                    {
                        console.notifyMessage(4, "Cannot connect to " + fUrl + ".", e, true);
                    }
                }
            }
        });
    }
}
