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
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * Base component that keeps the lifecycle state as a short used as an index into
 * IComponentState.STATE_TEXT: 0 uninitialized, 1 initialized, 3 online. The start time is 0
 * whenever the component is not running.
 */
public abstract class AbstractComponent implements IComponent {
	
	/** the state of this component */
	protected short							m_state = 0; // uninitialized
	/** the time of the last start */
	protected long							m_startTime = 0;
	
	/** the context through which this component operates */
	protected IComponentContext				m_context;

    /** the trace mask of this component */
    public int                              m_traceMask = 0;
    
	// cache of last state notification to allow suppression of duplicates
	private	INotification					m_lastStateNotification = null;
	
	private static final String 			DEFAULT_TRACE_MASK_VALUES = 
                                                "1=verbose,2=set attributes,4=operation invoked,8=notification sent";
	
	/** Name of the metrics-enable property */
    private static final String ENABLE_METRICS_ATTR = "ENABLE_METRICS";


    
    /**
     * @see com.bradetec.mf.common.IComponent#init(com.bradetec.mf.common.IComponentContext)
     */
    public void init(IComponentContext context) {
        m_context = context;
        m_state = 1; // initialized
    }

    /**
     * @see com.bradetec.mf.common.IComponent#start()
     */
    public synchronized void start() {
        // The state change and its notification happen before the start time is set, so a listener
        // reacting to "online" may still read an uptime of 0.
        setState((short) 3); // online
        m_startTime = System.currentTimeMillis();
    }
    
    
    /**
     * @see com.bradetec.mf.common.IComponent#stop()
     */
    public synchronized void stop() {
        setState((short) 1); // initialized
        m_startTime = 0L;
    }
    

    /**
     * @see com.bradetec.mf.common.IComponent#destroy()
     */
    public void destroy() {
        // destroy() assigns the field directly and bypasses setState, so no notification is sent
        // and the duplicate cache is kept.
        m_state = 0; // uninitialized
        m_context = null;
    }


    /**
     * @see com.bradetec.mf.common.IComponent#getState()
     */
    public Short getState() {
        return new Short(m_state);
    }
    
    
    /**
     * @see com.bradetec.mf.common.IComponent#getStateString()
     */
    public String getStateString() {
        // m_state indexes STATE_TEXT directly, so any state value set here must be a valid index
        // into that array.
        return IComponentState.STATE_TEXT[m_state];
    }


    /**
     * @see com.bradetec.mf.common.IComponent#getUptime()
     */
    public Long getUptime() {
        // A start time of 0 means not running. Uptime is therefore 0 both before the first start
        // and after stop().
        long uptime =
            (m_startTime == 0) ? 0 : System.currentTimeMillis() - m_startTime;
        return new Long(uptime);
    }
    
    
    /**
     * @see com.bradetec.mf.common.IComponent#enableMetrics(IMetricIdentity[])
     */
    public void
    enableMetrics(IMetricIdentity[] metricIDs) {
        // default is no metrics is enabled
    }
    

    /**
     * @see com.bradetec.mf.common.IComponent#disableMetrics(IMetricIdentity[])
     */
    public void
    disableMetrics(IMetricIdentity[] metricIDs) {
        // default is no metrics is enabled
    }
    

    /**
     * @see com.bradetec.mf.common.IComponent#getInstanceMetricNames(IMetricIdentity)
     */
    public String[]
    getInstanceMetricNames(IMetricIdentity metricID) {
        // default is no metrics is enabled
        return null;
    }
    
    
    /**
     * @see com.bradetec.mf.common.IComponent#getManagementInfo()
     */
    public IManagementInfo[] getManagementInfo() {
        return new IManagementInfo[0];
    }




    /**
     * @see com.bradetec.mf.common.IComponent#getAttributeInfos()
     */
    public MBeanAttributeInfo[] getAttributeInfos() {
        // All three info getters return null, not an empty array, when nothing matches. Callers
        // must handle null.
        IManagementInfo[] mgmtInfos = getManagementInfo();
        if (mgmtInfos == null || mgmtInfos.length == 0) {
            return null;
        } else {
            List infos = new ArrayList();
            for (int i=0; i<mgmtInfos.length; i++) {
                if (mgmtInfos[i] instanceof MBeanAttributeInfo) {
                    infos.add(mgmtInfos[i]);
                }
            }
            if (infos.isEmpty()) {
                return null;
            } else {
                return (MBeanAttributeInfo[])infos.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);
            }
        }

    }


    /**
     * @see com.bradetec.mf.common.IComponent#getOperationInfos()
     */
    public MBeanOperationInfo[] getOperationInfos() {
        IManagementInfo[] mgmtInfos = getManagementInfo();
        if (mgmtInfos == null || mgmtInfos.length == 0) {
            return null;
        } else {
            List infos = new ArrayList();
            for (int i=0; i<mgmtInfos.length; i++) {
                if (mgmtInfos[i] instanceof MBeanOperationInfo) {
                    infos.add(mgmtInfos[i]);
                }
            }
            if (infos.isEmpty()) {
                return null;
            } else {
                return (MBeanOperationInfo[])infos.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
            }
        }
    }


    /**
     * @see com.bradetec.mf.common.IComponent#getNotificationInfos()
     */
    public MBeanNotificationInfo[] getNotificationInfos() {
        IManagementInfo[] mgmtInfos = getManagementInfo();
        if (mgmtInfos == null || mgmtInfos.length == 0) {
            return null;
        } else {
            List infos = new ArrayList();
            for (int i=0; i<mgmtInfos.length; i++) {
                if (mgmtInfos[i] instanceof MBeanNotificationInfo) {
                    infos.add(mgmtInfos[i]);
                }
            }
            if (infos.isEmpty()) {
                return null;
            } else {
                return (MBeanNotificationInfo[])infos.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
            }
        }
    }


    /**
     * @see com.bradetec.mf.common.IComponent#getTraceMask()
     */
    public Integer getTraceMask() {
        return new Integer(m_traceMask);
    }


    /**
     * @see com.bradetec.mf.common.IComponent#setTraceMask(java.lang.Integer)
     */
    public void setTraceMask(Integer traceMask) {
        // Negative masks are clamped to 0. A null Integer throws NullPointerException before the
        // clamp is reached.
        m_traceMask = traceMask.intValue();
        if (m_traceMask < 0) {
            m_traceMask = 0;
        }
    }
    
    
    /**
     * @see com.bradetec.mf.common.IComponent#getTraceMaskValues()
     */
    public String getTraceMaskValues() {
        return DEFAULT_TRACE_MASK_VALUES;
    }


    /**
     * @see com.bradetec.mf.common.IComponent#handleElementChange(IElementChange)
     */
    public synchronized void handleElementChange(IElementChange elementChange) {
    }

    
    /**
     * @see com.bradetec.mf.common.IComponent#handleFSNamingNotification(INamingNotification)
     */
    public void handleFSNamingNotification(INamingNotification namingNotification) {
    }

    
    /**
     * @see com.bradetec.mf.common.IComponent#handleFileChange(IFSElementChange)
     */
    public void handleFileChange(IFSElementChange fsChange) {
        // default is no action
    }


	/**
	 * Sets the current state. 
	 * 
	 * @param state One of the state constants in {@link IComponentState IComponentState}.
	 */
	protected void setState(short state) {
		// Setting the same state again sends nothing. Only states 1 and 3 produce a notification,
		// both with severity 3 and log type 0.
		if (m_state != state) {
			m_state = state;
			// only do state notification for key states
			switch (state) {
				case 1: // initialized
					// A return to initialized checks the last notification sent, so a repeated
					// "initialized" event is suppressed even when other states were passed through
					// in between.
					sendStateNotification(state, 3, (short) 0, true);
					break;
					
				case 3: // online
					sendStateNotification(state, 3, (short) 0);
					break;

				default:
					// do nothing
			}
		}
	}


	/**
	 * Sends a notification of the component's state change
	 */
	protected void sendStateNotification(int state, int severityLevel, short logType) {
		sendStateNotification(state, severityLevel, logType, false);
	}


	/**
	 * Sends a notification of the component's state change
	 */
	private void sendStateNotification( 
					int state, 
					int severityLevel, 
					short logType, 
					boolean checkLastNotification) {
	
		// check if state changed. keep this cheap by only comparing the event names
		if (checkLastNotification && 
				m_lastStateNotification != null &&
				m_lastStateNotification.getEventName().equals(
                    IComponentState.STATE_TEXT[state])) {
			
			return;
		}
      
		// This needs a live context, so a state change after destroy() would fail here, because
		// destroy() clears m_context.
		INotification notification = 
            m_context.createNotification(
                (short) 0,
                INotification.SUBCATEGORY_TEXT[0],
                IComponentState.STATE_TEXT[state],
                severityLevel);
		notification.setLogType(logType);
		
		m_context.sendNotification(notification);
		// This is recorded only after sending, so a send that throws leaves the previous
		// notification as the reference for suppression.
		m_lastStateNotification = notification;

	}	

	
    /**
     * Both arguments must be non-null and non-empty, otherwise IllegalArgumentException is thrown.
     * A pattern of "*" matches everything.
     */
    protected boolean 
    matchesMetricPattern(String metricType, String metricPattern) {
        
        if (metricType == null || metricPattern == null ||
                metricType.length() < 1 || metricPattern.length() < 1)
        {
            throw new IllegalArgumentException();       
        }
        
        // check for exact match
        if (metricType.equals(metricPattern)) {
            return true;
        }
        
        // check for match-all pattern
        if (metricPattern.equals("*")) {
            return true;
        }
        
        // check for wildcard pattern:  SMA_MEM_USED_*
        if (metricPattern.endsWith("*")) {
            // The prefix drops the last two characters, the "*" and the character before it. For
            // "SMA_MEM_USED_*" the prefix is "SMA_MEM_USED", so "SMA_MEM_USEDX" also matches. A
            // one-character pattern ending in "*" is caught earlier by the "*" check, so the
            // substring length never goes negative.
            String prefix = metricPattern.substring(
                    0, metricPattern.length() - 2);
            
            // check if metricType matches the prefix
            if (metricType.startsWith(prefix)) {
                return true;
            }
        }

        // no match
        return false;
    }    
	
	/**
	 * Checks if the component is online. If not
	 * throws exception.
	 */
	protected void validateOnline() {
		// The exception message reads the component name through the context, so calling this
		// after destroy() throws NullPointerException instead of IllegalStateException.
		if (m_state != 3) { // online
			throw new IllegalStateException(m_context.getComponentName().getComponentName() + " is not online");
		}
	}
	
}
