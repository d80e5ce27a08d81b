// Stand-in for the broker's management API (com.bradetec.mq.mgmtapi.runtime.IBrokerProxy), part of the
// broker host and not built here: the runtime proxy of a broker component, with the one member its
// callers use (velnora.VelnoRaView listens to a component's notifications through it).
package com.bradetec.mq.mgmtapi.runtime;

import javax.management.NotificationFilter;
import javax.management.NotificationListener;

public interface IBrokerProxy
{
    /**
     * Registers a listener for the notifications of the component the proxy was made for; only
     * the notifications that pass the filter reach it, each with the given handback.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback);
}
