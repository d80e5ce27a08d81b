package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.query.AttributeName;

/**
 * A context with which attribute change handlers are registered by attribute name.
 */
public interface IChangeRegistration
{
    /**
     * Handlers are keyed by attribute name; unregistering needs only the name, not the handler.
     */
    public void registerAttributeChangeHandler(AttributeName name, IAttributeChangeHandler handler);

    public void unregisterAttributeChangeHandler(AttributeName name);
}
