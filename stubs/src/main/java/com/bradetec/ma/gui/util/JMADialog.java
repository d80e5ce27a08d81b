// Stand-in for com.bradetec.ma.gui.util.JMADialog of the management console: the console's modal
// dialog with a row of buttons.
package com.bradetec.ma.gui.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog named by a resource key. On first showing it calls maInitialize to build its
 * contents and adds a button for each of getButtonActions below them. The default OK action
 * closes it with close command 0, the default Cancel action (and the window's close box) with 1;
 * getCloseCommand tells which after setVisible(true) returns. Closing calls maCleanup.
 */
public class JMADialog extends JDialog
{
    public static final int CLOSE_OK = 0;
    public static final int CLOSE_CANCEL = 1;

    protected String m_name;
    private int m_closeCommand = CLOSE_CANCEL;
    private boolean m_initialized;
    private JPanel m_content = new JPanel(new BorderLayout());
    private JButtonPanel m_buttonPanel = new JButtonPanel(false, 5, 5, 5);
    private Action m_okAction;
    private Action m_cancelAction;

    public JMADialog(JMAFrame parent, String name)
    {
        super(parent, true);
        init(name);
    }

    public JMADialog(JMADialog parent, String name)
    {
        super(parent, true);
        init(name);
    }

    private void init(String name)
    {
        m_name = name;
        m_okAction = new BasicGuiAction("dialog.ok")
        {
            public void actionPerformed(ActionEvent event)
            {
                close(CLOSE_OK);
            }
        };
        m_cancelAction = new BasicGuiAction("dialog.cancel")
        {
            public void actionPerformed(ActionEvent event)
            {
                close(CLOSE_CANCEL);
            }
        };
        JPanel root = new JPanel(new BorderLayout());
        root.add(m_content, BorderLayout.CENTER);
        root.add(m_buttonPanel, BorderLayout.SOUTH);
        super.setContentPane(root);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent event)
            {
                close(CLOSE_CANCEL);
            }
        });
    }

    /** The dialog's contents panel (the buttons live below it). */
    public Container getContentPane()
    {
        return m_content;
    }

    /** Builds the dialog's contents; called once, before it is first shown. */
    protected void maInitialize()
    {
    }

    /** Releases what the dialog holds; called when it closes. */
    protected void maCleanup()
    {
    }

    protected String getDialogTitle()
    {
        return ResourceManager.getString(getClass(), "dialog." + m_name + ".title");
    }

    public Action[] getButtonActions()
    {
        return new Action[] { getDefaultOKAction(), getDefaultCancelAction() };
    }

    public Action getDefaultOKAction()
    {
        return m_okAction;
    }

    public Action getDefaultCancelAction()
    {
        return m_cancelAction;
    }

    public JPanel getButtonPanel()
    {
        return m_buttonPanel;
    }

    /** 0 when closed by OK, 1 when cancelled. */
    public int getCloseCommand()
    {
        return m_closeCommand;
    }

    /** Builds the dialog when it is not built yet; setVisible(true) does this by itself. */
    public void initialize()
    {
        if (m_initialized)
        {
            return;
        }
        m_initialized = true;
        setTitle(getDialogTitle());
        maInitialize();
        m_buttonPanel.addLeading();
        Action[] actions = getButtonActions();
        for (int i = 0; actions != null && i < actions.length; i++)
        {
            m_buttonPanel.addButton(actions[i]);
        }
        pack();
        java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setSize(Math.max(getWidth(), 420), Math.min(getHeight(), screen.height - 40));
        Window owner = getOwner();
        setLocationRelativeTo(owner);
    }

    public void setVisible(boolean visible)
    {
        if (visible)
        {
            initialize();
            m_closeCommand = CLOSE_CANCEL;
        }
        super.setVisible(visible);
    }

    /** Closes the dialog with the given close command. */
    public void close(int command)
    {
        m_closeCommand = command;
        super.setVisible(false);
        maCleanup();
        dispose();
    }
}
