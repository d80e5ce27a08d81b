// Stand-in for com.bradetec.ma.gui.domain.StateChangeListener of the management console: hears of
// state changes in the domain.
package com.bradetec.ma.gui.domain;

import java.util.EventListener;

public interface StateChangeListener extends EventListener
{
    public void domainStateChanged(StateChangeEvent event);
}
