/*
 * Dispatching is serialised on the ConfigServer's monitor, so each change passes through the
 * module chain in turn. The first module to reject a change stops the chain.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.INameChangeHandler;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mx.config.ConfigChange;
import com.bradetec.mx.config.ConfigServiceException;

/**
 * Passes received element changes and naming notifications through the dispatcher modules
 * and forwards a change to the config server only if every module accepts it.
 */
class ConfigChangeDispatcher implements IElementChangeHandler, INameChangeHandler {

    protected ConfigServer m_cs;

    protected DispatcherModule[] m_modules = null;

    public ConfigChangeDispatcher(ConfigServer cs) {
        m_cs = cs;

        // The order matters: a change rejected by the empty check never reaches the cache or
        // reference modules.
        m_modules = new DispatcherModule[3];
        m_modules[0] = new CheckForEmptyDispatcherModule(m_cs);
        m_modules[1] = new CacheDispatcherModule(m_cs);
        m_modules[2] = new ReferenceDispatcherModule(m_cs);
    }

    /**
     * The array is used as given; with an empty array bPassed stays false, and no change is ever
     * sent.
     */
    public ConfigChangeDispatcher(ConfigServer cs, DispatcherModule[] modules) {
        m_cs = cs;

        m_modules = modules;
    }

    protected void dispatch(ConfigChange configChange) {
        // The monitor is re-entrant, so the handlers below can call this while already holding it.
        synchronized (m_cs) {
            boolean bPassed = false;
            for (int i = 0; i < m_modules.length; i++) {
                bPassed = m_modules[i].processConfigChange(configChange);
                if (!bPassed)
                    break;
            }

            // bPassed is true only when every module accepted the change.
            if (bPassed) {
                m_cs.sendConfigChange(configChange);
            }
        }
    }

    public void handleElementChange(IElementChange change) {
        synchronized (m_cs) {
            dispatch(new ConfigChange(change, null));
        }
    }

    public void onNamingNotification(INamingNotification chan) {
        synchronized (m_cs) {
            // A ConfigServiceException from building or dispatching the change is caught and
            // dropped, so it does not reach the notifier.
            try {
                dispatch(new ConfigChange(chan, null));
            } catch (ConfigServiceException ex) {
            }
        }
    }
}
