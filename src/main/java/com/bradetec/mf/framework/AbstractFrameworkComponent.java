package com.bradetec.mf.framework;

import com.bradetec.mf.common.AbstractComponent;
import com.bradetec.mf.common.IComponentContext;

/**
 * The base of the framework's own components (AGENT, DIRECTORY SERVICE, the managers, monitors
 * and daemons). The container recognises them by this class (ContainerUtil.isFrameworkComponent)
 * and gives them an IFrameworkComponentContext; m_context, m_state and m_traceMask come from
 * AbstractComponent.
 */
public abstract class AbstractFrameworkComponent extends AbstractComponent implements IFrameworkComponent
{
    /** m_context, as the framework context it is. */
    protected IFrameworkComponentContext m_frameworkContext;

    /** The container hosting the component. */
    protected IContainer m_container;

    /**
     * Runs once per component when the container hands it its context; the fields below stay null
     * until then.
     */
    public void init(IComponentContext context)
    {
        // The base init goes first so that the fields from AbstractComponent are set before this
        // class reads the context.
        super.init(context);
        // Throws ClassCastException if the context passed is not an IFrameworkComponentContext.
        m_frameworkContext = (IFrameworkComponentContext)context;
        // Read once here, so m_container keeps the container given at init.
        m_container = m_frameworkContext.getContainer();
    }
}
