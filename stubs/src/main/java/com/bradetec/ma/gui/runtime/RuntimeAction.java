// Stand-in for com.bradetec.ma.gui.runtime.RuntimeAction of the management console: invokes an
// operation of a runtime node, asking first when it has a question.
package com.bradetec.ma.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IRuntimePlugin;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class RuntimeAction extends BasicPluginAction
{
    protected IRuntimePlugin m_plugin;
    protected String m_operation;
    private String m_question;
    private int m_componentType = -1;

    public RuntimeAction(IRuntimePlugin plugin, String key, String operation)
    {
        this(plugin, key, operation, null);
    }

    public RuntimeAction(IRuntimePlugin plugin, String key, String operation, String question)
    {
        super(plugin, key);
        m_plugin = plugin;
        m_operation = operation;
        m_question = question;
    }

    /** An operation on the members of a collection of the given component type. */
    public RuntimeAction(IRuntimePlugin plugin, String key, String operation, String question, int componentType)
    {
        this(plugin, key, operation, question);
        m_componentType = componentType;
    }

    public void actionPerformed(ActionEvent event)
    {
        if (m_question != null
            && MgmtConsole.getMgmtConsole().showConfirmDialog(m_question, (String)getValue(NAME),
                   JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        {
            return;
        }
        invokeAction();
    }

    protected Object invokeAction()
    {
        return invokeAction(new Object[0], new String[0]);
    }

    protected Object invokeAction(Object[] parameters, String[] signature)
    {
        if (m_componentType >= 0 && m_plugin instanceof AbstractRuntimePlugin)
        {
            return ((AbstractRuntimePlugin)m_plugin).invokeAction(m_operation, parameters, signature, m_componentType);
        }
        return m_plugin.invokeAction(m_operation, parameters, signature);
    }
}
