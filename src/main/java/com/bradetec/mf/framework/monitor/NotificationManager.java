package com.bradetec.mf.framework.monitor;

import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.framework.util.NotificationForwarder;
import com.bradetec.mf.jmx.client.MFNotification;
import com.bradetec.mx.util.IEmptyArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/* package */ final class NotificationManager implements INotificationHandler 
{

    /*
	 * HashMap of:
	 *   key - Notification source identity (String)
	 *   value - HashMap of:
	 *      key - Notification type (String)
	 *      value - HashSet of INotificationHandler 
	 */
	private HashMap m_idMap = new HashMap();

    private IFrameworkComponentContext m_context;
    /**
     * Default renewal interval in milliseconds (30 seconds). It is pushed to the context on every
     * subscribe call, not only when the setter runs.
     */
    private long m_notificationSubscriptionRenewalInterval = 30000L;
    private boolean m_debug = false;
    
    private static final String[] EMPTY_STRING_ARRAY = IEmptyArray.EMPTY_STRING_ARRAY;
    
	NotificationManager(IFrameworkComponentContext context) 
	{
        m_context = context;
	}
    
    /**
     * Null passed to unsubscribe means every known source, so the context drops this handler for
     * all sources before the map is emptied.
     */
    void cleanup() 
    {
        unsubscribe(null);
		m_idMap.clear();
    }

	/**
	 * Adds the handler for each type under one source. The context is told to subscribe only when
	 * at least one type gained a handler it did not already have.
	 */
	void addNotificationHandler(String notificationSource, String[] notificationTypes, INotificationHandler handler)
	{
		boolean subscribe = false;
		synchronized (m_idMap)
		{
			HashMap notificationTypeMap = (HashMap)m_idMap.get(notificationSource);
			if (notificationTypeMap == null)
			{
				notificationTypeMap = new HashMap();
				m_idMap.put(notificationSource, notificationTypeMap);
			}
			
			// A type seen for the first time gets its own handler set, so each source maps only to
			// types that have at least one handler.
			for (int i = 0; i < notificationTypes.length; i++)
			{
				HashSet handlerSet = (HashSet)notificationTypeMap.get(notificationTypes[i]);
				if (handlerSet == null)
				{
					handlerSet = new HashSet();
					notificationTypeMap.put(notificationTypes[i], handlerSet);
				}
				
				if (!handlerSet.contains(handler))
				{
					handlerSet.add(handler);
					subscribe = true;
				}
			}
		}
        
        // defer calling subscribe until the map has been fully updated
        // otherwise another thread could handle notification before map is up to date
        if (subscribe)
        {
            subscribe(new String[] { notificationSource }); 
        }		
	}
	
	/**
	 * The context is unsubscribed only when the source's last type loses its last handler.
	 * Removing one type of several keeps the subscription.
	 */
	synchronized void removeNotificationHandler(String notificationSource, String[] notificationTypes, INotificationHandler handler)
	{
		boolean unsubscribe = false;
        
        synchronized (m_idMap)
        {
	        HashMap notificationTypeMap = (HashMap)m_idMap.get(notificationSource);
	        
		    if (notificationTypeMap == null)
		    {
		        return;
		    }
		    
		    for (int i = 0; i < notificationTypes.length; i++)
		    {
			    HashSet handlerSet = (HashSet)notificationTypeMap.get(notificationTypes[i]);
			    
			    // An unregistered type ends the removal, and later types in the array are left as
			    // they are.
			    if (handlerSet == null)
			    {
			        return;
			    }
			    
			    handlerSet.remove(handler);
			    
			    if (handlerSet.isEmpty())
			    {
				    notificationTypeMap.remove(notificationTypes[i]);
				    
				    if (notificationTypeMap.isEmpty())
				    {
						m_idMap.remove(notificationSource);
	                    unsubscribe = true;
				    }
			    }
    		}
        }

        // defer calling unsubscribe until the map has been fully updated
        // otherwise another thread could handle notification before map is up to date
        if (unsubscribe)
        {
            unsubscribe(new String[] { notificationSource }); 
        }		
    }
	
	/**
	 * Null means every source in the map. Each source is re-registered with its full current type
	 * list.
	 */
	void subscribe(String[] notificationSources)
	{
		if (notificationSources == null)
		{
			notificationSources = getAllNotificationSources();
		}

		// so user can adjust the time between re-subscriptions
		m_context.setNotificationSubscriptionRenewalInterval(new Long(m_notificationSubscriptionRenewalInterval));		

		for (int i = 0; i < notificationSources.length; i++)
		{
			HashMap notificationTypeMap = (HashMap)m_idMap.get(notificationSources[i]);
			
			String[] notificationTypes = 
				(notificationTypeMap == null) ?
						EMPTY_STRING_ARRAY :
						(String[])
						(notificationTypeMap.keySet().toArray(EMPTY_STRING_ARRAY));

			// A source with no remaining types is removed from the context rather than registered
			// with an empty type list.
			if (notificationTypes.length == 0)
			{
				m_context.removeNotificationHandler(notificationSources[i], this);
			}
			else
			{
				m_context.addNotificationHandler(notificationSources[i], this, notificationTypes);
			}
		}
	}
	
	void unsubscribe(String[] notificationSources)
	{
		if (notificationSources == null)
		{
			notificationSources = getAllNotificationSources();
		}
		
		for (int i = 0; i < notificationSources.length; i++)
		{
			m_context.removeNotificationHandler(notificationSources[i], this);
		}
	}
	
	/**
	 * Returns a snapshot array, so callers can loop while the map changes.
	 */
	private String[] getAllNotificationSources() 
	{
		String[] sources = (String[])
			(m_idMap.keySet().toArray(EMPTY_STRING_ARRAY));
		return sources;
	}

	synchronized void setNotificationSubscriptionRenewalInterval(long notificationSubscriptionRenewalInterval) 
	{
		m_notificationSubscriptionRenewalInterval = notificationSubscriptionRenewalInterval;
		
		m_context.setNotificationSubscriptionRenewalInterval(new Long(notificationSubscriptionRenewalInterval));
	}

	@Override
	public void handleNotification(INotification notification) 
	{
	    if (m_debug)
	    {
	        m_context.logMessage("Notification [" + notification.getType() + "] received from " + notification.getSourceIdentity().getCanonicalName(), 7);        
	    }
			    
		Object[] handlers = null;
		synchronized (m_idMap)
		{
		// first find the map from the notification source id
		HashMap notificationTypeMap = (HashMap)m_idMap.get(notification.getSourceIdentity().getCanonicalName());
		// Notifications from sources with no registered handlers are dropped.
		if (notificationTypeMap == null)
		{
			return;
		}
		
		// find the list for the notification type
		HashSet handlerSet = (HashSet)notificationTypeMap.get(notification.getType());
        
        // if it's null, maybe the type should be wild carded
        // e.g. sonicMF.* will match everything 
        // TODO: optimize this later. shouldn't have to search keySet every time
        if (handlerSet == null)
        {
            String notificationType = notification.getType();
            Set keys = notificationTypeMap.keySet();
            for(Iterator it=keys.iterator(); it.hasNext(); )
            {
                String key = (String)it.next();
                // A key ending in "*" matches by prefix: everything before "*" is compared. For
                // example, key "sonicMF.*" gives index 8 and prefix "sonicMF.". It matches any
                // type whose first 8 characters are "sonicMF.". Only the first matching key found
                // in the set's iteration order is used.
                if (key.endsWith("*"))
                {
                    int index = key.indexOf("*");
                    String typeSubstring = key.substring(0, index);
                    // Skips types too short to be cut at index, which avoids an out-of-range
                    // substring.
                    if (notificationType.length() < index)
                    {
                        continue;
                    }
                    String notificationTypeSubstring = notificationType.substring(0, index);        
                    if (typeSubstring.equals(notificationTypeSubstring))
                    {
                        handlerSet = (HashSet)notificationTypeMap.get(key);
                        break;
                    }
                }
            }
        }
        
		if (handlerSet == null)
		{
			return;
		}
		
		// call the handlers
		// the handlers are copied while holding the lock of the map that is used
		// to add/remove handlers, so concurrent changes can't disturb the loop


			// The handlers are copied to an array so they are called without holding the map's
			// lock. A handler that adds or removes handlers during the loop does not affect this
			// pass.
			handlers=handlerSet.toArray();
		}

		for (int i = 0; i < handlers.length; i++)
		{
			// if the notification handler is a notification forwarder and the
			// notification is an MFNotification, then we pass a clone of the notification
			// so that the source notification won't be stripped when it goes to multiple forwarders
			if ((handlers[i] instanceof NotificationForwarder) && (notification instanceof MFNotification))
			{
				// Each forwarder gets its own copy, so one forwarder's changes to the notification
				// are not seen by the next handler.
				INotification clonedNotification = new MFNotification((MFNotification)notification);
				((INotificationHandler)handlers[i]).handleNotification(clonedNotification);
			}
			else
			{
				((INotificationHandler)handlers[i]).handleNotification(notification);
			}
		}
	}

    void setDebug(boolean debug) 
    {
        m_debug = debug;
    }
}
