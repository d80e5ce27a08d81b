// Stand-in for com.bradetec.ma.gui.domain.StateChangeEvent of the management console: the new
// state of a container or component of the domain.
package com.bradetec.ma.gui.domain;

import com.bradetec.mf.common.runtime.IState;

import java.util.EventObject;

public class StateChangeEvent extends EventObject
{
    private IState m_state;

    public StateChangeEvent(Object source, IState state)
    {
        super(source);
        m_state = state;
    }

    public IState getState()
    {
        return m_state;
    }
}
