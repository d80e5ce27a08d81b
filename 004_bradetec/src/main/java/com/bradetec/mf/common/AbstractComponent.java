package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * Base component that keeps lifecycle state, uptime and trace mask, and sends state notifications
 * through the context given to init. Most handlers are empty so that subclasses override only what
 * they need.
 */
public abstract class AbstractComponent implements IComponent
{
    /**
     * Index into IComponentState.STATE_TEXT; the code uses 0 after destroy, 1 after init or stop
     * and 3 while started.
     */
    protected short m_state = 0;
    protected long m_startTime = 0;
    protected IComponentContext m_context;
    /**
     * Negative values are clamped to zero by setTraceMask.
     */
    public int m_traceMask = 0;
    /**
     * Last state notification sent, kept so a repeated stop notification with the same event name
     * can be suppressed.
     */
    private INotification m_lastStateNotification = null;
    /**
     * Each entry is bit=meaning, so a mask of 5 turns on verbose and operation invoked.
     */
    private static final String DEFAULT_TRACE_MASK_VALUES = "1=verbose,2=set attributes,4=operation invoked,8=notification sent";
    private static final String ENABLE_METRICS_ATTR = "ENABLE_METRICS";

    /**
     * @see com.bradetec.mf.common.IComponent#init(com.bradetec.mf.common.IComponentContext)
     */
    public void init(IComponentContext context)
    {
        m_context = context;
        // State is set directly rather than through setState, so init sends no notification;
        // m_context may not be ready to send one yet.
        m_state = 1;
    }
    /**
     * @see com.bradetec.mf.common.IComponent#start()
     */
    public synchronized void start()
    {
        // setState goes first so that notification listeners see the new state before the start
        // time is recorded.
        setState((short) 3);
        m_startTime = System.currentTimeMillis();
    }
    /**
     * @see com.bradetec.mf.common.IComponent#stop()
     */
    public synchronized void stop()
    {
        setState((short) 1);
        // Zero start time makes getUptime report 0 while stopped.
        m_startTime = 0;
    }
    /**
     * @see com.bradetec.mf.common.IComponent#destroy()
     */
    public void destroy()
    {
        // No notification is sent here, and m_context becomes null, so setState, validateOnline or
        // any notification after destroy would throw NullPointerException.
        m_state = 0;
        m_context = null;
    }
    /**
     * @see com.bradetec.mf.common.IComponent#getState()
     */
    public Short getState()
    {
        return new Short(m_state);
    }
    /**
     * @see com.bradetec.mf.common.IComponent#getStateString()
     */
    public String getStateString()
    {
        // Throws ArrayIndexOutOfBoundsException if m_state has been set outside the range of
        // STATE_TEXT.
        return IComponentState.STATE_TEXT[m_state];
    }
    /**
     * @see com.bradetec.mf.common.IComponent#getUptime()
     */
    public Long getUptime()
    {
        // Example: started at 1000 ms and read at 4500 ms gives an uptime of 3500 ms; a zero start
        // time means not started.
        long uptime = (m_startTime == 0) ? 0 : (System.currentTimeMillis() - m_startTime);
        return new Long(uptime);
    }
    /**
     * @see com.bradetec.mf.common.IComponent#enableMetrics(IMetricIdentity[])
     */
    public void enableMetrics(IMetricIdentity[] metrics)
    {
    }
    
    /**
     * @see com.bradetec.mf.common.IComponent#disableMetrics(IMetricIdentity[])
     */
    public void disableMetrics(IMetricIdentity[] metrics)
    {
    }
    
    /**
     * @see com.bradetec.mf.common.IComponent#getInstanceMetricNames(IMetricIdentity)
     */
    public String[] getInstanceMetricNames(IMetricIdentity baseMetric)
    {
        // Null means no instance metrics; subclasses with instance metrics override this.
        return null;
    }
    /**
     * @see com.bradetec.mf.common.IComponent#getManagementInfo()
     */
    public IManagementInfo[] getManagementInfo()
    {
        return new IManagementInfo[0];
    }
    /**
     * Filters the management info object and returns the set of MBeanAttributeInfo objects
     * for the component
     * @return array of MBeanAttributeInfo objects
     * @see com.bradetec.mf.common.IComponent#getAttributeInfos()
     */
    public MBeanAttributeInfo[] getAttributeInfos()
    {
        IManagementInfo[] mgmtInfos = getManagementInfo();
        // Null is returned both when there is no info and when nothing matches, never an empty
        // array.
        if (mgmtInfos != null && mgmtInfos.length != 0)
        {
            ArrayList infos = new ArrayList();
            for (int i = 0; i < mgmtInfos.length; i++)
            {
                if (mgmtInfos[i] instanceof MBeanAttributeInfo)
                {
                    infos.add(mgmtInfos[i]);
                }
            }
            if (infos.isEmpty())
            {
                return null;
            }
            else
            {
                // The empty typed array only sets the runtime type of the result; toArray
                // allocates a new array of the right size.
                return (MBeanAttributeInfo[])infos.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);                
            }
        }
        return null;
    }
    /**
     * Filters the management info object and returns the set of MBeanOperationInfo objects
     * for the component
     * @return array of MBeanOperationInfo objects
     * @see com.bradetec.mf.common.IComponent#getOperationInfos()
     */
    public MBeanOperationInfo[] getOperationInfos()
    {
        IManagementInfo[] mgmtInfos = getManagementInfo();
        if (mgmtInfos != null && mgmtInfos.length != 0)
        {
            ArrayList infos = new ArrayList();
            for (int i = 0; i < mgmtInfos.length; i++)
            {
                if (mgmtInfos[i] instanceof MBeanOperationInfo)
                {
                    infos.add(mgmtInfos[i]);
                }
            }
            if (infos.isEmpty())
            {
                return null;
            }
            else
            {
                return (MBeanOperationInfo[])infos.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);                
            }
        }
        return null;
    }
    /**
     * Filters the management info object and returns the set of MBeanNotificationInfo objects
     * for the component
     * @return array of MBeanNotificationInfo objects
     * @see com.bradetec.mf.common.IComponent#getNotificationInfos()
     */
    public MBeanNotificationInfo[] getNotificationInfos()
    {
        IManagementInfo[] mgmtInfos = getManagementInfo();
        if (mgmtInfos != null && mgmtInfos.length != 0)
        {
            ArrayList infos = new ArrayList();
            for (int i = 0; i < mgmtInfos.length; i++)
            {
                if (mgmtInfos[i] instanceof MBeanNotificationInfo)
                {
                    infos.add(mgmtInfos[i]);
                }
            }
            if (infos.isEmpty())
            {
                return null;
            }
            else
            {
                return (MBeanNotificationInfo[])infos.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);                
            }
        }
        return null;
    }
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.IComponent#getTraceMask()
     */
    public Integer getTraceMask()
    {
        return new Integer(m_traceMask);
    }
    /**
     * @see com.bradetec.mf.common.IComponent#setTraceMask(Integer)
     */
    public void setTraceMask(Integer mask)
    {
        // Throws NullPointerException on a null mask.
        m_traceMask = mask.intValue();
        if (m_traceMask < 0)
        {
            m_traceMask = 0;
        }
    }
    /**
     * @see com.bradetec.mf.common.IComponent#getTraceMaskValues()
     */
    public String getTraceMaskValues()
    {
        return DEFAULT_TRACE_MASK_VALUES;
    }
    /**
     * @see com.bradetec.mf.common.IComponent#handleElementChange(IElementChange)
     */
    public synchronized void handleElementChange(IElementChange elementChange)
    {
    }
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.IComponent#handleFSNamingNotification(INamingNotification)
     */
    public void handleFSNamingNotification(INamingNotification notification)
    {
    }
    /**
     * @see com.bradetec.mf.common.IComponent#handleFileChange(IFSElementChange)
     */
    public void handleFileChange(IFSElementChange change)
    {
    }
    /**
     * Sets the state and sends a state change notification
     * @param state the new state
     */
    protected void setState(short state)
    {
        // Only a real change updates the state and notifies, so calling start twice sends one
        // notification.
        if (m_state != state)
        {
            m_state = state;
            switch (state)
            {
                case 1:
                {
                    // Going to state 1 checks for duplicates, so a repeated stop with the same
                    // event name as the last notification is not sent again.
                    sendStateNotification(state, 3, (short) 0, true);
                    break;
                }
                case 3:
                {
                    // Going to state 3 always notifies, even if the last notification had the same
                    // event name.
                    sendStateNotification(state, 3, (short) 0, false);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }
    /**
     * Sends a state notification unconditionally
     * @param state the state value
     * @param severityLevel the severity level
     * @param logType the type
     */
    protected void sendStateNotification(int state, int severityLevel, short logType)
    {
        sendStateNotification(state, severityLevel, logType, false);
    }

    /**
     * Sends a state notification, optionally checking for duplicates
     * @param state the state
     * @param severityLevel the severity level
     * @param logType the type
     * @param checkLastNotification check for duplicates before sending
     */
    private void sendStateNotification(int state, int severityLevel, short logType, boolean checkLastNotification)
    {
        // A notification is sent when checking is off, when nothing was sent before, or when the
        // last event name differs from the new state's text.
        if (!checkLastNotification || m_lastStateNotification == null || !m_lastStateNotification.getEventName().equals(IComponentState.STATE_TEXT[state]))
        {
            // Requires m_context to be set; this fails after destroy or before init.
            INotification notification = m_context.createNotification((short) 0, INotification.SUBCATEGORY_TEXT[0], IComponentState.STATE_TEXT[state], severityLevel);
            notification.setLogType(logType);
            m_context.sendNotification(notification);
            // Recorded even when sent unconditionally, so the next checked send compares against
            // it.
            m_lastStateNotification = notification;
        }
    }

    /**
     * Determines if the metric type matches the metric pattern
     * @param metricType the metric type
     * @param metricPattern the metric pattern to compare to
     * @return was it a match or not
     */
    protected boolean matchesMetricPattern(String metricType, String metricPattern)
    {
        // Null or empty arguments are rejected instead of being treated as no match.
        if (metricType == null || metricPattern == null || metricType.length() < 1 || metricPattern.length() < 1)
        {
            throw new IllegalArgumentException();
        }
        if (metricType.equals(metricPattern))
        {
            return true;
        }
        // A lone asterisk matches every metric type.
        if (metricPattern.equals("*"))
        {
            return true;
        }
        if (metricPattern.endsWith("*"))
        {
            // The prefix drops the last two characters, so "a.b.*" gives "a.b" and matches
            // "a.b.c".
            String prefix = metricPattern.substring(0, metricPattern.length() - 2);
            if (metricType.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the state is ONLINE
     * @throws IllegalStateException if state is not ONLINE
     */
    protected void validateOnline()
    {
        // Only state 3 counts as online.
        if (m_state != 3)
        {
            throw new IllegalStateException(m_context.getComponentName().getComponentName() + " is not online");
        }
    }
}
