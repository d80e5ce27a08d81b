/*
 * Client-side proxy for a remote directory service. Nearly every public method puts its arguments
 * into an Object array, names the remote operation and a matching array of parameter class names,
 * and calls invoke on m_server against the MBean m_dsName. Most failures go through
 * handleException: a DirectoryServiceException is rethrown as is, a few typed exceptions per
 * method pass through, and anything else becomes a ProxyRuntimeException. Change and naming
 * notifications reach registered handlers through one JMX listener per notification type, created
 * on the first registration and removed once the matching handlers are gone. logicalToStorage and
 * storageToLogical read a lazily built LogicalStorageNameMapper, which a private naming handler
 * updates on renames and deletes, while blob streams are sent in chunks of at most 1,000,000 bytes
 * and the retry methods repeat a call for as long as each failure traces back to a timeout.
 */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IBlobSource;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IElementDeleteNotification;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.IFolderDeleteNotification;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INameChangeHandler;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mf.common.config.LogicalStorageNameMapper;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.security.IManagementSecurityConfigurator;
import com.bradetec.mf.common.security.InvalidManagementPermissionException;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mf.common.util.ZipUtils;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mx.util.IEmptyArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Implements the admin, file-system, chunked-blob, blob-source and management-security interfaces
 * by forwarding to one MBean, and passes itself as the third argument of every Blob it builds
 * locally.
 */
public final class DirectoryServiceProxy implements IDirectoryAdminService,
												IDirectoryFileSystemService,
												IChunkedBlobStreamer, 
                                                IBlobSource,
                                                IManagementSecurityConfigurator
{
	/**
	 * Connection for every remote call, listener registration and reflective logging or trace-mask
	 * lookup; its concrete class also decides isEnterpriseEnabled.
	 */
	private IRemoteMBeanServer			m_server;
	/**
	 * Name of the directory-service MBean; every invoke and listener call targets it, and
	 * getDomain derives its result from the domain part of this name.
	 */
	private ObjectName     						m_dsName;
	/**
	 * Lazily created listener for CONFIG_CHANGE_NOTIFICATION_TYPE; null means none is registered,
	 * and the create and destroy methods use that as their guard.
	 */
	private NotificationListener				m_changeNotificationListener;
    /**
     * Lazily created listener for CONFIG_FSCHANGE_NOTIFICATION_TYPE, guarded by null in the same
     * way as the configuration change listener.
     */
    private NotificationListener                m_FSChangeNotificationListener;
    /**
     * Single naming listener, serving both caller-registered name handlers and the naming cache's
     * own handler.
     */
    private NotificationListener                m_namingListener;

	/**
	 * Handlers that receive every non-FS element change whatever the element's name; the set is
	 * also the lock taken by the global register and unregister methods.
	 */
	private HashSet m_globalChangeHandlers = new HashSet();
    /**
     * Handlers that receive every FS element change; also the lock for the global FS register and
     * unregister methods.
     */
    private HashSet m_globalFSChangeHandlers = new HashSet();
    /**
     * Naming handlers, including the internal StorageLogicalMapHandler once the naming cache
     * exists; the set also serves as the lock guarding m_logicalStorageMap.
     */
    private HashSet m_nameChangeHandlers = new HashSet();

	/**
	 * Maps an element name to the HashSet of handlers for that name only; an entry is removed when
	 * its set empties, so an empty map means no per-name handlers exist.
	 */
	private HashMap m_elementChangeHandlers = new HashMap();
    /**
     * Maps an FS element path to its HashSet of handlers; emptied sets are removed, as in
     * m_elementChangeHandlers.
     */
    private HashMap m_FSElementChangeHandlers = new HashMap();

	/**
	 * Type string used both to filter the JMX subscription and to check each notification inside
	 * the listener.
	 */
	private static final String CONFIG_CHANGE_NOTIFICATION_TYPE = "configuration.storage.Change"; //$NON-NLS-1$
	/**
	 * Type string for file-system change notifications, used for the filter and the in-listener
	 * check.
	 */
	private static final String CONFIG_FSCHANGE_NOTIFICATION_TYPE = "configuration.storage.FSChange"; //$NON-NLS-1$
    /**
     * Type string for naming notifications, whose Elements attribute holds a list rather than an
     * array.
     */
    private static final String CONFIG_NAMING_NOTIFICATION_TYPE = "configuration.storage.Naming"; //$NON-NLS-1$

    /**
     * Logical-to-storage name cache; null until setupNamingCache first succeeds, and only read or
     * changed while m_nameChangeHandlers is held.
     */
    private LogicalStorageNameMapper m_logicalStorageMap = null;


	/**
	 * Only stores the connection and MBean name; nothing is contacted and no listener exists until
	 * a handler registers or a remote method runs.
	 */
	public DirectoryServiceProxy(IRemoteMBeanServer server, ObjectName dsName)
	{
		m_server = server;
		m_dsName = dsName;
	}

	/**
	 * Synchronized on this, so concurrent first registrations build and add a single listener;
	 * later calls return at once because the field is set.
	 */
	private synchronized void createChangeNotificationListener()
	{
		if (m_changeNotificationListener != null)
		{
			return;
		}

		m_changeNotificationListener = new NotificationListener()
		{
	    	public void handleNotification(Notification notification, Object handback)
	    	{
	    		// Repeats the filter's type test before the casts below.
	    		if (notification.getType().equals(CONFIG_CHANGE_NOTIFICATION_TYPE))
	    		{
	    			// The cast assumes the server sends an INotification whose attribute map
	    			// carries the changed elements under the key Elements as an IBasicElement
	    			// array.
	    			INotification mfNotification = (INotification) notification;
	    			IBasicElement[] elements = (IBasicElement[]) mfNotification.getAttributes().get("Elements"); //$NON-NLS-1$
	    			// Dispatch runs on the thread that delivers the notification and takes no
	    			// handler-set lock.
	    			handleElementChange(elements);
	    		}
	    	}
		};

		// Subscribes with a filter that lets through only this one notification type.
		addNotificationListener(CONFIG_CHANGE_NOTIFICATION_TYPE, m_changeNotificationListener);
	}

    /**
     * Same lazy, one-time creation as the configuration change listener, for
     * CONFIG_FSCHANGE_NOTIFICATION_TYPE; its notifications go to the FS handler sets.
     */
    private synchronized void createFSChangeNotificationListener()
    {
        if (m_FSChangeNotificationListener != null)
        {
            return;
        }

        m_FSChangeNotificationListener = new NotificationListener()
        {
            public void handleNotification(Notification notification, Object handback)
            {
                if (notification.getType().equals(CONFIG_FSCHANGE_NOTIFICATION_TYPE))
                {
                    INotification mfNotification = (INotification) notification;
                    // FS element arrays go through the same dispatch code as configuration
                    // changes, but against m_globalFSChangeHandlers and m_FSElementChangeHandlers.
                    IBasicElement[] elements = (IBasicElement[]) mfNotification.getAttributes().get("Elements"); //$NON-NLS-1$
                    handleFSElementChange(elements);
                }
            }
        };

        addNotificationListener(CONFIG_FSCHANGE_NOTIFICATION_TYPE, m_FSChangeNotificationListener);
    }

	/**
	 * Creates the single naming listener, needed both by callers of registerNameChangeHandler and
	 * by the naming cache, which registers its own handler.
	 */
	private synchronized void createNamingNotificationListener()
	{
		if (m_namingListener != null)
		{
			return;
		}

		m_namingListener = new NotificationListener()
		{
			public void handleNotification(Notification notification, Object handback)
			{
				if (notification.getType().equals(CONFIG_NAMING_NOTIFICATION_TYPE))
				{
					INotification mfNotification = (INotification) notification;
					// Naming notifications carry an ArrayList of INamingNotification objects under
					// Elements, unlike the element-change types, which carry an array.
					ArrayList notifications = (ArrayList) mfNotification.getAttributes().get("Elements"); //$NON-NLS-1$
					handleNamingChange(notifications);
				}
			}
		};

		addNotificationListener(CONFIG_NAMING_NOTIFICATION_TYPE, m_namingListener);
	}

    /**
     * Builds a NotificationFilterSupport with just one type enabled and adds the listener with a
     * null handback, so the listeners never look at their handback argument.
     */
    private void addNotificationListener(String notificationType, NotificationListener listener)
    {
        NotificationFilterSupport filter = new NotificationFilterSupport();
        filter.enableType(notificationType);
        // If the MBean is not registered the InstanceNotFoundException is absorbed, so this
        // returns normally and the caller keeps the listener it has stored.
        try {
            m_server.addNotificationListener(
                    m_dsName,
                    listener,
                    filter,
                    null);
        } catch (InstanceNotFoundException e) {
        }
    }

	/**
	 * Removes the configuration change listener from the MBean; a missing MBean or listener is
	 * ignored, and the field is cleared in every case.
	 */
	private synchronized void destroyChangeNotificationListener()
	{
		if (m_changeNotificationListener == null)
		{
			return;
		}

		try {
			m_server.removeNotificationListener(
					m_dsName,
					m_changeNotificationListener);
		} catch (InstanceNotFoundException e) {
		} catch (ListenerNotFoundException e) {
		}
		// Cleared even when removal failed, so the next registration builds and adds a fresh
		// listener.
		m_changeNotificationListener = null;
	}

    /**
     * Same as destroyChangeNotificationListener, for the file-system change listener. The field
     * is also cleared after removal.
     */
    private synchronized void destroyFSChangeNotificationListener()
    {
        // A null field means nothing is registered, so there is nothing to remove.
        if (m_FSChangeNotificationListener == null)
        {
            return;
        }

        try {
            m_server.removeNotificationListener(
                    m_dsName,
                    m_FSChangeNotificationListener);
        } catch (InstanceNotFoundException e) {
        } catch (ListenerNotFoundException e) {
        }
        // Cleared even when the server reported the instance or listener missing.
        m_FSChangeNotificationListener = null;
    }

	/**
	 * Same removal pattern for the naming listener, and the field is likewise cleared.
	 */
	private synchronized void destroyNameChangeNotificationListener()
	{
		// No naming listener means nothing to remove.
		if (m_namingListener == null)
		{
			return;
		}

		try {
			m_server.removeNotificationListener(
					m_dsName,
					m_namingListener);
		} catch (InstanceNotFoundException e) {
		} catch (ListenerNotFoundException e) {
		}
		// Cleared in every case, so a later name-handler registration creates a new listener.
		m_namingListener = null;
	}

	/**
	 * Adds a handler for all element changes and makes sure the shared listener exists; a HashSet
	 * ignores the same handler added twice. The lock order is the handler set first, then this
	 * inside createChangeNotificationListener.
	 */
	public void registerElementChangeHandler(IElementChangeHandler handler)
	{
		synchronized (m_globalChangeHandlers)
		{
			m_globalChangeHandlers.add(handler);
			createChangeNotificationListener();
		}
	}

	/**
	 * Registers a handler for one element name; the name must equal getIdentity().getName() of a
	 * changed element for the handler to be called.
	 */
	public void registerElementChangeHandler(String elementName, IElementChangeHandler handler)
	{
		HashSet handlers;

		synchronized (m_elementChangeHandlers)
		{
			handlers = (HashSet) m_elementChangeHandlers.get(elementName);

			// The first handler for this name gets a new set; later ones join the existing set,
			// and a handler already present is not added again.
			if (handlers == null)
			{
				handlers = new HashSet();
			}

			handlers.add(handler);
			// Putting the set back is needed when it was just created and harmless when it was
			// already mapped.
			m_elementChangeHandlers.put(elementName, handlers);
			// A per-name registration alone is enough to start the change listener.
			createChangeNotificationListener();
		}
	}

	/**
	 * Removes a global handler and drops the listener if no global or per-name handler remains;
	 * removing an unregistered handler changes nothing except running that check.
	 */
	public void unregisterElementChangeHandler(IElementChangeHandler handler)
	{
		synchronized (m_globalChangeHandlers)
		{
			m_globalChangeHandlers.remove(handler);

			// Takes this after the handler-set lock, the same order as registration, where
			// createChangeNotificationListener is synchronized on this.
			synchronized (this)
			{
				destroyChangeNotificationListenerCheckingHandlers();
			}
		}
	}

	/**
	 * Removes a handler for one element name; an unknown name returns at once without touching the
	 * listener.
	 */
	public void unregisterElementChangeHandler(String elementName, IElementChangeHandler handler)
	{
		HashSet handlers;

		synchronized (m_elementChangeHandlers)
		{
			handlers = (HashSet) m_elementChangeHandlers.get(elementName);

			if (handlers == null)
			{
				return;
			}

			handlers.remove(handler);

			// Dropping the emptied set keeps m_elementChangeHandlers.isEmpty() accurate for the
			// teardown check below.
			if (handlers.isEmpty())
			{
				m_elementChangeHandlers.remove(elementName);
			}
			else
			{
				m_elementChangeHandlers.put(elementName, handlers);
			}

			synchronized (this)
			{
				destroyChangeNotificationListenerCheckingHandlers();
			}
		}
	}

	/**
	 * Tears down the change listener only when both the global set and the per-name map are empty,
	 * so one remaining handler of either kind keeps notifications flowing; callers hold this.
	 */
	private void destroyChangeNotificationListenerCheckingHandlers()
	{
		if (m_globalChangeHandlers.isEmpty() &&
			m_elementChangeHandlers.isEmpty())
		{
			destroyChangeNotificationListener();
		}
	}

	/**
	 * Entry point used by the change listener; being public, it can also be called directly to run
	 * elements through the non-FS handler sets.
	 */
	public void handleElementChange(IBasicElement[] elements)
	{
        handleGenericEelementChange(m_globalChangeHandlers, m_elementChangeHandlers, elements);
	}

    /**
     * Entry point used by the FS listener; runs elements through the FS handler set and map.
     */
    public void handleFSElementChange(IBasicElement[] elements)
    {
        handleGenericEelementChange(m_globalFSChangeHandlers, m_FSElementChangeHandlers, elements);
    }

    /**
     * Walks the elements in order and, for each one to be reported, builds one ElementChange and
     * gives it to the union of the global handlers and the handlers registered under its name. The
     * parameters are whichever set and map the caller passes; their names do not choose FS or
     * non-FS.
     */
    private void handleGenericEelementChange(HashSet m_globalFSChangeHandlers, HashMap m_FSElementChangeHandlers, IBasicElement[] elements)
    {
        for (int i = 0; i < elements.length; i++)
        {
            // Plain elements are always reported and never marked as replacements; only an
            // IEnvelope can suppress the report or set the replacement flag.
            boolean reportChange = true;
            boolean replacement = false;
            final IBasicElement currentElement = elements[i];

            IBasicElement elementToReport = currentElement;

            if (currentElement instanceof IEnvelope)
            {
                final IEnvelope envelope = (IEnvelope) currentElement;

                // Any non-null DRE property suppresses the report for this element; the property's
                // value is not examined.
                reportChange = (envelope.getProperty("DRE") == null); //$NON-NLS-1$
                // Any non-null R property marks a replacement, which getChangeType reports as 3
                // unless the element is a delta or deleted.
                replacement = (envelope.getProperty("R") != null); //$NON-NLS-1$

                // Handlers receive the element inside the envelope, never the envelope, and the
                // per-name lookup uses that inner element's identity.
                elementToReport      = envelope.getEnvelopedElement();
            }

            if (reportChange)
            {
                final IElementChange elementChange = new ElementChange(
                        elementToReport,
                        replacement);

                // A shallow copy, so adding the per-name handlers below does not change the
                // registered global set.
                HashSet handlers = (HashSet) m_globalFSChangeHandlers.clone();

                // Example: if handler A is global and A and B are registered for this name, A and
                // B each get the change once, because the merged set holds A only once.
                String elementName = elementToReport.getIdentity().getName();

                HashSet elementHandlers;

                // Null when nobody registered for this name; findElementHandlersAndAdd then
                // notifies only the global handlers.
                elementHandlers = (HashSet) m_FSElementChangeHandlers.get(elementName);

                findElementHandlersAndAdd( elementChange, elementHandlers, handlers );
            }
        }
    }


    /**
     * Merges elementHandlers into handlers, which the caller must own, then calls
     * handleElementChange on each member; a handler that throws stops delivery to the rest and to
     * any later element of the same batch.
     */
    private static void findElementHandlersAndAdd(
        final IElementChange elementChange,
        final HashSet        elementHandlers,
        final HashSet        handlers
    )
    {
        if (elementHandlers != null)
        {
            for (Iterator iterator = elementHandlers.iterator(); iterator.hasNext();)
            {
                handlers.add(iterator.next());
            }
        }

        // Iteration follows HashSet order, so no handler is guaranteed to run before another.
        for (Iterator iterator = handlers.iterator(); iterator.hasNext();)
        {
            final IElementChangeHandler handler = (IElementChangeHandler) iterator.next();

            handler.handleElementChange(elementChange);
        }
    }



	/**
	 * Delivers each naming notification, in list order, to every registered naming handler,
	 * including the cache's StorageLogicalMapHandler once it is registered.
	 */
	public void handleNamingChange(ArrayList notifications)
	{
		for (int i = 0; i < notifications.size(); i++)
		{
			final INamingNotification currentNotification = (INamingNotification) notifications.get(i);

			// A fresh snapshot for each notification, so a handler added to the set during
			// dispatch is called from the next notification on.
			HashSet handlers = (HashSet) m_nameChangeHandlers.clone();

			for (Iterator iterator = handlers.iterator(); iterator.hasNext();)
			{
				final INameChangeHandler handler = (INameChangeHandler) iterator.next();

				handler.onNamingNotification(currentNotification);
			}
		}
	}





	/**
	 * Returns the MBean name's domain up to its first dot, e.g. a domain of Domain1.Mgmt gives
	 * Domain1; no remote call is made.
	 */
	public String getDomain()
	{
		try
		{
			StringTokenizer st = new StringTokenizer(m_dsName.getDomain(), "."); //$NON-NLS-1$
			// If the domain yields no token, nextToken throws NoSuchElementException, which ends
			// up wrapped in a ProxyRuntimeException below.
			return st.nextToken();
		}
		catch (Exception e)
		{
			Exception mappedException = mapException(e);
            checkIsManagementPermissionDeniedException(mappedException);
			throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getDomain failed: " + mappedException.toString()); //$NON-NLS-1$
		}
	}

    /**
     * Asks for the version until a call succeeds or fails for a reason other than a timeout, so it
     * may block for as long as the service keeps timing out.
     */
    public int retryGetDirectoryServiceVersion() throws DirectoryServiceException
    {
        Integer version = (Integer) invokeContinuously("getDirectoryServiceVersion", //$NON-NLS-1$
                                        IEmptyArray.EMPTY_OBJECT_ARRAY,
                                        IEmptyArray.EMPTY_STRING_ARRAY);

        // Unboxing assumes the server returns a non-null Integer.
        return version.intValue();
    }

    /**
     * True only when the connection is a JMSConnectorClient that reports enterprise mode; any
     * other IRemoteMBeanServer gives false without a remote call.
     */
    public boolean isEnterpriseEnabled()
    {
      return (m_server instanceof JMSConnectorClient) &&
             ((JMSConnectorClient)m_server).isEnterpriseEnabled();
    }

	/**
	 * Single attempt, unlike retryGetDirectoryServiceVersion; only mapException is applied, so
	 * every failure, even a DirectoryServiceException, becomes a ProxyRuntimeException.
	 */
	public int getDirectoryServiceVersion()
	{
		try
		{
			Integer version = (Integer) m_server.invoke(
											m_dsName,
											"getDirectoryServiceVersion", //$NON-NLS-1$
											IEmptyArray.EMPTY_OBJECT_ARRAY,
											IEmptyArray.EMPTY_STRING_ARRAY);

			return version.intValue();
		}
		catch (Exception e)
		{
			// The message uses the original exception's text, while the attached exception is the
			// unwrapped one.
			throw new ProxyRuntimeException(mapException(e),
                    "DirectoryServiceProxy.getDirectoryServiceVersion failed: " + e.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the release string in one call; like getDirectoryServiceVersion it maps but never
	 * rethrows, so every failure surfaces as a ProxyRuntimeException.
	 */
	public String getDirectoryServiceReleaseVersion()
	{
		try
		{
			return (String) m_server.invoke(
											m_dsName,
											"getDirectoryServiceReleaseVersion", //$NON-NLS-1$
											IEmptyArray.EMPTY_OBJECT_ARRAY,
											IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (Exception e)
		{
			throw new ProxyRuntimeException(mapException(e),
                    "DirectoryServiceProxy.getDirectoryServiceReleaseVersion failed: " + e.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Fetches the current view; a DirectoryServiceException or ConfigurePermissionDeniedException
	 * reaches the caller as itself, anything else is wrapped.
	 */
	public IView getView() throws DirectoryServiceException
	{
        try
        {
            return (IView) m_server.invoke(
                                            m_dsName,
                                            "getView", //$NON-NLS-1$
                                            IEmptyArray.EMPTY_OBJECT_ARRAY,
                                            IEmptyArray.EMPTY_STRING_ARRAY);
        }
        catch (Exception e)
        {
            // The pattern most methods below follow: unwrap via mapException, let handleException
            // throw a DirectoryServiceException, rethrow the few typed exceptions the method lets
            // through, and wrap the rest with the method name in the message.
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getView failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Parameter class names for setView and setViewGetToken; they must list the parameter types in
	 * the same order as the params array.
	 */
	private final static String[] SET_VIEW_SIGNATURE =
	{
		IDeltaView.class.getName()
	};

	/**
	 * Sends a delta view and returns the resulting view; a VersionOutofSyncException reaches the
	 * caller as itself rather than wrapped.
	 */
	public IView setView(IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
	{
	    try
	    {
	        Object params[] = new Object[] {view};

	        return (IView) m_server.invoke(
	                                        m_dsName,
	                                        "setView", //$NON-NLS-1$
	                                        params,
	                                        SET_VIEW_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setView failed: " + mappedException.toString()); //$NON-NLS-1$
	    }
	}

    /**
     * Same input and signature as setView, but the server's setViewGetToken returns an
     * INextVersionToken instead of the view.
     */
    public INextVersionToken setViewGetToken(IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            Object params[] = new Object[] {view};

            return (INextVersionToken) m_server.invoke(
                                            m_dsName,
                                            "setViewGetToken", //$NON-NLS-1$
                                            params,
                                            SET_VIEW_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setViewGetToken failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * String then Boolean, for an element name and forUpdate flag; getBlob reuses it for its own
	 * name and flag pair.
	 */
	private final static String[] GET_ELEMENT_SIGNATURE1 =
	{
		String.class.getName(),
		Boolean.class.getName()
	};

	/**
	 * Fetches one element by name; forUpdate is boxed as a Boolean to match
	 * GET_ELEMENT_SIGNATURE1.
	 */
	public IDirElement getElement(String elementName, boolean forUpdate) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {elementName, new Boolean(forUpdate)};

            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "getElement", //$NON-NLS-1$
                                            params,
                                            GET_ELEMENT_SIGNATURE1);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Long, String, IElementIdentity: the primitive callerBackupVersion is sent boxed as a Long.
     */
    private final static String[] GET_ELEMENT_IFUPDATED_SIGNATURE1 =
    {
        Long.class.getName(),
        String.class.getName(),
        IElementIdentity.class.getName()
    };

    /**
     * Retrying form of getElementIfUpdated: timeouts cause an immediate new call through
     * invokeContinuously, and any other failure ends the loop.
     */
    public IDirElement[] retryGetElementIfUpdated(long callerBackupVersion, String elementName, IElementIdentity id) throws DirectoryServiceException
    {
        return (IDirElement[])invokeContinuously(
                                        "getElementIfUpdated", //$NON-NLS-1$
                                        new Object[] {new Long(callerBackupVersion), elementName, id},
                                        GET_ELEMENT_IFUPDATED_SIGNATURE1);
    }

    /**
     * One-shot form; returns whatever IDirElement array the server sends for this backup version,
     * name and identity.
     */
    public IDirElement[] getElementIfUpdated(long callerBackupVersion, String elementName, IElementIdentity id) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {new Long(callerBackupVersion), elementName, id};

            return (IDirElement[]) m_server.invoke(
                                            m_dsName,
                                            "getElementIfUpdated", //$NON-NLS-1$
                                            params,
                                            GET_ELEMENT_IFUPDATED_SIGNATURE1);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getElementIfUpdated failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * Three-argument getElement signature; the extra Boolean carries getSubclassingDelta.
	 */
	private final static String[] GET_ELEMENT_SIGNATURE3 =
	{
		String.class.getName(),
		Boolean.class.getName(),
		Boolean.class.getName()
	};

    /**
     * Same remote getElement operation as the two-argument overload; only the signature and the
     * extra boxed getSubclassingDelta differ.
     */
    public IDirElement getElement(String elementName, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {elementName, new Boolean(forUpdate), new Boolean(getSubclassingDelta)};

            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "getElement", //$NON-NLS-1$
                                            params,
                                            GET_ELEMENT_SIGNATURE3);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * Query then Boolean, for the two-argument getElements.
	 */
	private final static String[] GET_ELEMENTS_SIGNATURE =
	{
		Query.class.getName(),
		Boolean.class.getName()
	};

	/**
	 * Runs a query remotely and returns the matching elements in one array.
	 */
	public IDirElement[] getElements(Query query, boolean forUpdate) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {query, new Boolean(forUpdate)};

            return (IDirElement[]) m_server.invoke(
                                            m_dsName,
                                            "getElements", //$NON-NLS-1$
                                            params,
                                            GET_ELEMENTS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getElements failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Query and two Booleans; the second Boolean carries getSubclassingDelta.
	 */
	private final static String[] GET_ELEMENTS1_SIGNATURE =
	{
		Query.class.getName(),
		Boolean.class.getName(),
		Boolean.class.getName()
	};

	/**
	 * Query overload that also passes getSubclassingDelta to the same remote getElements
	 * operation.
	 */
	public IDirElement[] getElements(Query query, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {query, new Boolean(forUpdate), new Boolean(getSubclassingDelta)};

            return (IDirElement[]) m_server.invoke(
                                            m_dsName,
                                            "getElements", //$NON-NLS-1$
                                            params,
                                            GET_ELEMENTS1_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getElements failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the logical path.
	 */
	private final static String[] LOGICAL_TO_STORAGE_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Translates a logical path to a storage name, answering from the local cache when it can and
	 * asking the server only on a miss.
	 */
	public String logicalToStorage(String logicalPath) throws DirectoryServiceException
	{
		try
		{
			// Locks the naming handler set, the same lock StorageLogicalMapHandler holds while
			// applying renames and deletes, so lookups and cache updates never run at the same
			// time.
			synchronized (m_nameChangeHandlers)
			{
				// On first use builds the cache from the server's full map and registers the
				// handler that keeps it current.
				setupNamingCache();

				String storageName = m_logicalStorageMap.logicalToStorage(logicalPath);

				// A null from the mapper counts as a miss; the server's answer is then recorded
				// with set and returned.
				if (storageName == null)
				{
					Object params[] = new Object[] {logicalPath};

					storageName = (String) m_server.invoke(
														m_dsName,
														"logicalToStorage", //$NON-NLS-1$
														params,
														LOGICAL_TO_STORAGE_SIGNATURE);
					// set takes the logical path first and the storage name second, the same order
					// storageToLogical uses.
					m_logicalStorageMap.set(logicalPath, storageName);
				}

				return storageName;
			}
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.logicalToStorage failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the storage name.
	 */
	private final static String[] STORAGE_TO_LOGICAL_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Reverse of logicalToStorage, with the same lock, cache set-up and miss handling.
	 */
	public String storageToLogical(String storageName) throws DirectoryServiceException
	{
		try
		{
			synchronized (m_nameChangeHandlers)
			{
				setupNamingCache();

				String logicalPath = m_logicalStorageMap.storageToLogical(storageName);

				if (logicalPath == null)
				{
					Object params[] = new Object[] {storageName};

					logicalPath = (String) m_server.invoke(
														m_dsName,
														"storageToLogical", //$NON-NLS-1$
														params,
														STORAGE_TO_LOGICAL_SIGNATURE);
					// set takes the logical path first, so the arguments are in reverse order to
					// this method's input.
					m_logicalStorageMap.set(logicalPath, storageName);
				}

				return logicalPath;
			}
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.storageToLogical failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * String, Boolean, Integer: name, forUpdate and offset for the three-argument getBlob.
	 */
	private final static String[] GET_PARTIAL_BLOB_SIGNATURE =
	{
		String.class.getName(),
		Boolean.class.getName(),
		Integer.class.getName()
	};

	/**
	 * Fetches an element's blob and rebuilds it as a local Blob through createBlob; a null reply
	 * stays null.
	 */
	public IBlob getBlob(String elementName, boolean forUpdate) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {elementName, new Boolean(forUpdate)};

            IBlob blob = (IBlob) m_server.invoke(
								                    m_dsName,
								                    "getBlob", //$NON-NLS-1$
								                    params,
                                                    GET_ELEMENT_SIGNATURE1);
            return createBlob(blob);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One Boolean, the backup state to set.
	 */
	private final static String[] SET_BACKUP_SIGNATURE =
    {
        Boolean.class.getName()
    };

	/**
	 * Switches the server's backup state; there is no separate permission check, so any failure
	 * that is not a DirectoryServiceException is wrapped.
	 */
	public void setBackupState(boolean setBackup) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {new Boolean(setBackup)};

			m_server.invoke(
											m_dsName,
											"setBackupState", //$NON-NLS-1$
											params,
											SET_BACKUP_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
			throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setBackupState failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * IDeltaDirElement then IDeltaView, for detachBlob.
     */
    private final static String[] DETACH_BLOB_SIGNATURE =
    {
        IDeltaDirElement.class.getName(),
        IDeltaView.class.getName()
    };

    /**
     * Sends the delta and view to the server's detachBlob operation; returns nothing.
     */
    public void detachBlob(IDeltaDirElement delta, IDeltaView view) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {delta, view};

            m_server.invoke(
                                            m_dsName,
                                            "detachBlob", //$NON-NLS-1$
                                            params,
                                            DETACH_BLOB_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.detachBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	private final static String[] GET_ELEMENT_SIGNATURE2 =
	{
		String.class.getName(),
		Boolean.class.getName(),
		Boolean.class.getName()
	};

	/**
	 * String then Boolean, folder name and forUpdate, shared by getAllElements and
	 * getAllElementsCompressed.
	 */
	private final static String[] GET_ALL_ELEMENTS_SIGNATURE1 =
	{
		String.class.getName(),
		Boolean.class.getName()
	};

	/**
	 * Returns every element of the named directory as one array in a single call.
	 */
	public IDirElement[] getAllElements(String dirName, boolean forUpdate) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {dirName, new Boolean(forUpdate)};

            return (IDirElement[]) m_server.invoke(
                                            m_dsName,
                                            "getAllElements", //$NON-NLS-1$
                                            params,
                                            GET_ALL_ELEMENTS_SIGNATURE1);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getAllElements failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Same request as getAllElements, but the server returns zipped bytes, which
     * ZipUtils.fromZippedBytes decodes back into IDirElement objects here.
     */
    public IDirElement[] getAllElementsCompressed(String dirName, boolean forUpdate) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {dirName, new Boolean(forUpdate)};

            byte[] input = (byte[]) m_server.invoke(
                                            m_dsName,
                                            "getAllElementsCompressed", //$NON-NLS-1$
                                            params,
                                            GET_ALL_ELEMENTS_SIGNATURE1);

            // A decoding failure is caught below and wrapped in the same way as a remote failure.
            return ZipUtils.fromZippedBytes(input);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getAllElementsCompressed failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

    private final static String[] GET_ALL_ELEMENTS_SIGNATURE2 =
	{
		String.class.getName(),
		Boolean.class.getName(),
		Boolean.class.getName()
    };

	/**
	 * IBasicElement then IDeltaView, for setElement.
	 */
	private final static String[] SET_ELEMENT_SIGNATURE =
	{
		IBasicElement.class.getName(),
		IDeltaView.class.getName()
	};

	/**
	 * Writes one element within the given delta view and returns the server's next-version token.
	 */
	public INextVersionToken setElement(IBasicElement element, IDeltaView view) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {element, view};

	        return (INextVersionToken) m_server.invoke(
	                                            m_dsName,
	                                            "setElement", //$NON-NLS-1$
	                                            params,
	                                            SET_ELEMENT_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Two Strings, element name and new release version.
	 */
	private final static String[] SET_ELEMENT_RELVERS_SIGNATURE =
	{
        String.class.getName(),
        String.class.getName()
	};

	/**
	 * Sets the release version string of the named element; returns nothing.
	 */
	public void setElementReleaseVersion(String elementName, String newVersion) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {elementName, newVersion};

            m_server.invoke(
                                            m_dsName,
                                            "setElementReleaseVersion", //$NON-NLS-1$
                                            params,
                                            SET_ELEMENT_RELVERS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setElementReleaseVersion failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Array parameters are given through the array classes' getName, in the same order as
	 * elements, deleteList and view.
	 */
	private final static String[] SET_ELEMENTS_SIGNATURE =
	{
		IBasicElement[].class.getName(),
		String[].class.getName(),
		IDeltaView.class.getName()
	};

	/**
	 * Writes several elements and deletes the names in deleteList in one call under a single view,
	 * returning the next-version token.
	 */
	public INextVersionToken setElements(IBasicElement[] elements, String[] deleteList, IDeltaView view) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {elements, deleteList, view};

            return (INextVersionToken) m_server.invoke(
                                            m_dsName,
                                            "setElements", //$NON-NLS-1$
                                            params,
                                            SET_ELEMENTS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setElements failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Two Strings, config type and logical path.
	 */
	private final static String[] UPGRADE56_SIGNATURE =
	{
		String.class.getName(),
		String.class.getName()
	};

	/**
	 * Calls the server's upgrade5to6 operation for the given type and logical path; returns
	 * nothing.
	 */
	public void upgrade5to6(String configType, String configLogicalPath) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {configType, configLogicalPath};

            m_server.invoke(
                                            m_dsName,
                                            "upgrade5to6", //$NON-NLS-1$
                                            params,
                                            UPGRADE56_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.upgrade5to6 failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Signature for the byte-array attachBlob; the stream overload uses APPEND_BLOB_SIGNATURE
	 * instead.
	 */
	private final static String[] ATTACH_BLOB_SIGNATURE =
	{
		IBasicElement.class.getName(),
		byte[].class.getName(),
		IDeltaView.class.getName()
	};

	/**
	 * Uploads a stream as the element's blob through repeated appendBlob calls, each carrying at
	 * most 1,000,000 bytes, its start offset, a last-chunk flag and the view. The caller keeps
	 * ownership of blobStream: it is read to the end but not closed here.
	 */
	public void attachBlob(IBasicElement element, InputStream blobStream, IDeltaView view) throws DirectoryServiceException
	{
		// Checked before any reading, so a missing stream fails as a DirectoryServiceException
		// instead of being wrapped.
		if (blobStream == null) {
		    throw new DirectoryServiceException("The blob stream object cannot be null."); //$NON-NLS-1$
		}

		try
		{
			// The buffer matches the chunk size, so the byte-at-a-time reads below mostly come
			// from memory.
			BufferedInputStream bStream = new BufferedInputStream(blobStream, 1000000);
			// Offset, within the whole blob, of the first byte of the next chunk.
			int src = 0;
			int readIn = 0;
			// Runs once more after a chunk that stopped exactly at the size limit, so a stream of
			// exactly 1,000,000 bytes goes as a full chunk marked not last, then an empty chunk at
			// offset 1,000,000 marked last.
			while (readIn != -1)
			{
				int chunkIndex = 0;
				ByteArrayOutputStream oStream = new ByteArrayOutputStream();
				// Fills at most 1,000,000 bytes; for 2,500,000 bytes the chunks are 1,000,000 at
				// 0, 1,000,000 at 1,000,000 and 500,000 at 2,000,000, and only the third is marked
				// last.
				while (chunkIndex < 1000000 && readIn != -1) 
				{
					// read returns -1 at end of stream, which ends this chunk and also stops the
					// outer loop after it is sent.
					readIn = bStream.read();
					if (readIn != -1)
					{	
						oStream.write(readIn);
						chunkIndex++;
				    }
				}
				oStream.close();
				byte[] blobPiece = oStream.toByteArray();
				// The last flag is true only when this chunk met end of stream; an empty stream
				// sends one empty chunk at offset 0 marked last.
				Object params[] = new Object[] {element, blobPiece, new Integer(src), new Boolean(readIn == -1), view};
				m_server.invoke(
											m_dsName,
											"appendBlob", //$NON-NLS-1$
											params,
											APPEND_BLOB_SIGNATURE);
				// Advances by the bytes actually sent, so the chunk offsets stay contiguous.
				src += blobPiece.length;
			}
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.attachBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Element, chunk, offset, last flag and view; being a static field, its place after attachBlob
	 * does not matter.
	 */
	private final static String[] APPEND_BLOB_SIGNATURE =
	{
		IBasicElement.class.getName(),
		byte[].class.getName(),
		Integer.class.getName(),
		Boolean.class.getName(),
		IDeltaView.class.getName()
	};

	/**
	 * Sends the whole array in one attachBlob call, with no chunking.
	 */
	public void attachBlob(IBasicElement element, byte[] blob, IDeltaView view) throws DirectoryServiceException
	{
		if (blob == null) {
		    throw new DirectoryServiceException("The blob object cannot be null."); //$NON-NLS-1$
		}

        try
        {
            Object params[] = new Object[] {element, blob, view};

            m_server.invoke(
                                            m_dsName,
                                            "attachBlob", //$NON-NLS-1$
                                            params,
                                            ATTACH_BLOB_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.attachBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * String then IDeltaView; unSubclassElement reuses it because its parameters have the same
	 * types.
	 */
	private final static String[] DELETE_ELEMENT_SIGNATURE =
	{
		String.class.getName(),
		IDeltaView.class.getName()
	};

	/**
	 * Deletes an element within a view and returns the identity the server reports; version
	 * conflicts and configure-permission denials reach the caller as themselves.
	 */
	public IElementIdentity deleteElement(String elementName, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
	{
	    try
	    {
	        Object params[] = new Object[] {elementName, view};

	        return (IElementIdentity) m_server.invoke(
	                                        m_dsName,
	                                        "deleteElement", //$NON-NLS-1$
	                                        params,
	                                        DELETE_ELEMENT_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.deleteElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Calls the server's unSubclassElement for the named element within the view; version
	 * conflicts and configure-permission denials pass through.
	 */
	public void unSubclassElement(String elementName, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {elementName, view};

            m_server.invoke(
                                            m_dsName,
                                            "unSubclassElement", //$NON-NLS-1$
                                            params,
                                            DELETE_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.unsubclassElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Source name, new name and view for the name-based cloneElement.
	 */
	private final static String[] CLONE_ELEMENT_SIGNATURE =
	{
		String.class.getName(),
		String.class.getName(),
		IDeltaView.class.getName()
	};

	/**
	 * Copies the named element to newName within the view and returns the copy the server reports.
	 */
	public IDirElement cloneElement(String elementName, String newName, IDeltaView view) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {elementName, newName, view};

            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "cloneElement", //$NON-NLS-1$
                                            params,
                                            CLONE_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.cloneElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Element or delta object, new name and view; subclassElement reuses it because its parameters
	 * match.
	 */
	private final static String[] CLONE_ELEMENT1_SIGNATURE =
	{
		IBasicElement.class.getName(),
		String.class.getName(),
		IDeltaView.class.getName()
	};

	/**
	 * Clones from an element object rather than a name; besides DirectoryServiceException only
	 * configure-permission denials pass through.
	 */
	public IDirElement cloneElement(IBasicElement delta, String newName, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {delta, newName, view};

            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "cloneElement", //$NON-NLS-1$
                                            params,
                                            CLONE_ELEMENT1_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.cloneElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Name, new name, Boolean createTemplate and view.
	 */
	private final static String[] CLONE_ELEMENT2_SIGNATURE =
	{
		String.class.getName(),
		String.class.getName(),
		Boolean.class.getName(),
		IDeltaView.class.getName()
	};

	/**
	 * Name-based clone that also sends createTemplate, boxed as a Boolean.
	 */
	public IDirElement cloneElement(String elementName, String newName, boolean createTemplate, IDeltaView view) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {elementName, newName, new Boolean(createTemplate), view};

	        return (IDirElement) m_server.invoke(
	                                            m_dsName,
	                                            "cloneElement", //$NON-NLS-1$
	                                            params,
	                                            CLONE_ELEMENT2_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.cloneElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Element object, new name, Boolean createTemplate and view.
	 */
	private final static String[] CLONE_ELEMENT3_SIGNATURE =
	{
		IBasicElement.class.getName(),
		String.class.getName(),
		Boolean.class.getName(),
		IDeltaView.class.getName()
	};

	/**
	 * Object-based clone that also sends createTemplate, against the same remote cloneElement
	 * operation.
	 */
	public IDirElement cloneElement(IBasicElement delta, String newName, boolean createTemplate, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
	{
	    try
	    {
	        Object params[] = new Object[] {delta, newName, new Boolean(createTemplate), view};

	        return (IDirElement) m_server.invoke(
	                                            m_dsName,
	                                            "cloneElement", //$NON-NLS-1$
	                                            params,
	                                            CLONE_ELEMENT3_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.cloneElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Calls the server's subclassElement with the element, new name and view, using
     * CLONE_ELEMENT1_SIGNATURE because the parameter types match.
     */
    public IDirElement subclassElement(IBasicElement delta, String newName, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            Object params[] = new Object[] {delta, newName, view};

            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "subclassElement", //$NON-NLS-1$
                                            params,
                                            CLONE_ELEMENT1_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.subclassElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * One String, the name to resolve.
	 */
	private final static String[] GET_IDENTITY_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Resolves a name to its identity through the server's getIdentity operation.
	 */
	public IIdentity getIdentity(String name) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {name};

	        return (IIdentity)m_server.invoke(
											m_dsName,
											"getIdentity", //$NON-NLS-1$
											params,
											GET_IDENTITY_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getIdentity failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the name to look up.
	 */
	private final static String[] LOOKUP_IDENTITY_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Same call shape as getIdentity, against the server's lookupIdentity operation.
	 */
	public IIdentity lookupIdentity(String name) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {name};

	        return (IIdentity)m_server.invoke(
											m_dsName,
											"lookupIdentity", //$NON-NLS-1$
											params,
											LOOKUP_IDENTITY_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.lookupIdentity failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the directory name.
	 */
	private final static String[] LIST_ALL_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the identities the server lists for dirName.
	 */
	public IIdentity[] listAll(String dirName) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {dirName};

            return (IIdentity[]) m_server.invoke(
                                            m_dsName,
                                            "listAll", //$NON-NLS-1$
                                            params,
                                            LIST_ALL_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.listAll failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the parent directory name.
	 */
	private final static String[] LIST_DIRECTORIES_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the directory identities the server lists under dirName.
	 */
	public IDirIdentity[] listDirectories(String dirName) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {dirName};

	        return (IDirIdentity[]) m_server.invoke(
	                                            m_dsName,
	                                            "listDirectories", //$NON-NLS-1$
	                                            params,
	                                            LIST_DIRECTORIES_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.listDirectories failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the directory name.
	 */
	private final static String[] LIST_ELEMENTS_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the element identities the server lists in dirName.
	 */
	public IElementIdentity[] listElements(String dirName) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {dirName};

            return (IElementIdentity[]) m_server.invoke(
                                            m_dsName,
                                            "listElements", //$NON-NLS-1$
                                            params,
                                            LIST_ELEMENTS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.listElements failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the directory to create.
	 */
	private final static String[] CREATE_DIRECTORY_SIGNATURE1 =
	{
		String.class.getName()
	};

	/**
	 * Creates a directory by name; returns nothing.
	 */
	public void createDirectory(String dirName) throws DirectoryServiceException
	{
        try
        {
            Object  params[] = new Object [] {dirName};

            m_server.invoke(
                                            m_dsName,
                                            "createDirectory", //$NON-NLS-1$
                                            params,
                                            CREATE_DIRECTORY_SIGNATURE1);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.createDirectory failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the directory to delete.
	 */
	private final static String[] DELETE_DIRECTORY_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Deletes a directory by name outside any view.
	 */
	public void deleteDirectory(String dirName) throws DirectoryServiceException
	{
        try
        {
            Object  params[] = new Object  [] {dirName};

            m_server.invoke(
                                            m_dsName,
                                            "deleteDirectory", //$NON-NLS-1$
                                            params,
                                            DELETE_DIRECTORY_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.deleteDirectory failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * String then IDeltaView, for deleting within a view.
     */
    private final static String[] DELETE_DIRECTORY1_SIGNATURE =
    {
        String.class.getName(),
        IDeltaView.class.getName()
    };

    /**
     * Same remote deleteDirectory operation, told apart from the one-argument form by its
     * two-entry signature.
     */
    public void deleteDirectory(String dirName, IDeltaView view) throws DirectoryServiceException
    {
        try
        {
            Object  params[] = new Object  [] {dirName, view};

            m_server.invoke(
                                            m_dsName,
                                            "deleteDirectory", //$NON-NLS-1$
                                            params,
                                            DELETE_DIRECTORY1_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.deleteDirectory failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * One String, shared by exportElementToXML and exportDSBootFileString.
	 */
	private final static String[] EXPORT_ELEMENT_TO_XML_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the server's XML text for one element.
	 */
	public String exportElementToXML(String elementName) throws DirectoryServiceException
	{
        try
        {
            Object  params[] = new Object  [] {elementName};

            return (String)m_server.invoke(
                                            m_dsName,
                                            "exportElementToXML", //$NON-NLS-1$
                                            params,
                                            EXPORT_ELEMENT_TO_XML_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.exportElementToXML failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Same call shape and signature as exportElementToXML, against the exportDSBootFileString
     * operation.
     */
    public String exportDSBootFileString(String elementName) throws DirectoryServiceException
    {
        try
        {
            Object  params[] = new Object  [] {elementName};

            return (String)m_server.invoke(
                                            m_dsName,
                                            "exportDSBootFileString", //$NON-NLS-1$
                                            params,
                                            EXPORT_ELEMENT_TO_XML_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.exportDSBootFileString failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * One String, the directory name.
	 */
	private final static String[] EXPORT_DIRECTORY_TO_XML_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the server's XML text for a directory; management-permission denials pass through
	 * rather than configure-permission ones.
	 */
	public String exportDirectoryToXML(String directoryName) throws DirectoryServiceException
	{
        try
        {
            Object  params[] = new Object  [] {directoryName};
            return (String)m_server.invoke(
                                            m_dsName,
                                            "exportDirectoryToXML", //$NON-NLS-1$
                                            params,
                                            EXPORT_DIRECTORY_TO_XML_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            checkIsManagementPermissionDeniedException(mappedException);
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.exportDirectoryToXML failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * No arguments or result; mapException is applied without handleException, so even a
	 * DirectoryServiceException is wrapped unless it is a management-permission denial.
	 */
	public void dumpContentsToXML()
    {
        try
        {
            m_server.invoke(
                                            m_dsName,
                                            "dumpContentsToXML", //$NON-NLS-1$
                                            IEmptyArray.EMPTY_OBJECT_ARRAY,
                                            IEmptyArray.EMPTY_STRING_ARRAY);
        }
        catch (Exception e)
        {
            Exception mappedException = mapException(e);
            checkIsManagementPermissionDeniedException(mappedException);
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.dumpContentsToXML failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * One String holding the whole XML document.
	 */
	private final static String[] IMPORT_FROM_XML_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Sends an XML document for import; InvalidXMLException and management-permission denials
	 * reach the caller as themselves.
	 */
	public void importFromXML(String XMLDocument) throws DirectoryServiceException, InvalidXMLException
	{
        try
        {
            Object  params[] = new Object  [] {XMLDocument};

            m_server.invoke(
                        m_dsName,
                        "importFromXML", //$NON-NLS-1$
                        params,
                        IMPORT_FROM_XML_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof InvalidXMLException) {
                throw (InvalidXMLException) mappedException;
            }
            checkIsManagementPermissionDeniedException(mappedException);
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.importFromXML failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Follows a chain of public no-argument getTargetException methods, found by reflection on
	 * each runtime class, and returns the innermost exception; one lacking the method, or whose
	 * method returns null, is returned as is.
	 */
	private Exception mapException(Exception exception)
	{
		Class exceptionClass = exception.getClass();
		Method getTargetExceptionMethod = null;
		Object exceptionObject = null;

		try
		{
			// getMethod finds only public methods, so a non-public getTargetException counts as
			// absent.
			getTargetExceptionMethod = exceptionClass.getMethod("getTargetException", IEmptyArray.EMPTY_CLASS_ARRAY); //$NON-NLS-1$
		}
		catch (NoSuchMethodException nsme)
		{
			return exception;
		}

		try
		{
			exceptionObject = getTargetExceptionMethod.invoke(exception, IEmptyArray.EMPTY_OBJECT_ARRAY);
		}
		catch (Exception e)
		{
            // If calling the accessor fails, only this fixed message is reported and the original
            // exception is not attached.
            throw new RuntimeException("Error extracting target exception"); //$NON-NLS-1$
		}

		if (exceptionObject == null)
		{
			return exception;
		}

		// Example: a wrapper whose target is another wrapper whose target is a
		// DirectoryServiceException maps to that DirectoryServiceException after two recursive
		// steps.
		return mapException((Exception) exceptionObject);
	}

    /**
     * Pairs the reported element with the replacement flag taken from its envelope; one instance
     * is handed to each handler for a change.
     */
    private final class ElementChange implements IElementChange
    {
        IBasicElement m_element;
        boolean m_replacement;

        ElementChange(IBasicElement element, boolean replacement)
        {
            m_element = element;
            m_replacement = replacement;
        }

        public IBasicElement getElement()
        {
            return m_element;
        }

        // 1 = delta, 2 = delete, 3 = create/modify with replacement, 0 = create/modify
        public short getChangeType()
        {
            // Tested in this order, so a delta wins over deletion and replacement; a deleted
            // non-delta element with an R property reports 2, not 3. Any element that is not an
            // IDeltaElement must be an IElement, or the cast below throws.
            if (m_element instanceof IDeltaElement) {
                return 1;
            } else if (((IElement) m_element).isDeleted()) {
                return 2;
            } else if (m_replacement) {
                return 3;
            }
            return 0;
        }

    }

	/**
	 * One String array of attribute names.
	 */
	private final static String[] DEFINE_FOLDER_META_ATTRIBUTES_SIGNATURE =
	{
		String[].class.getName()
	};

	/**
	 * Sends the folder meta-attribute names to the server as one array.
	 */
	public void defineFolderMetaAttributes(String[] attributeNames) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {attributeNames};
			m_server.invoke(
								m_dsName,
								"defineFolderMetaAttributes", //$NON-NLS-1$
								params,
								DEFINE_FOLDER_META_ATTRIBUTES_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.defineFolderMetaAttributes failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Returns the folder meta-attribute names the server has defined.
	 */
	public String[] getDefinedFolderMetaAttributes() throws DirectoryServiceException
	{
	    try
	    {
	        return (String[])m_server.invoke(
	                                            m_dsName,
	                                            "getDefinedFolderMetaAttributes", //$NON-NLS-1$
	                                            IEmptyArray.EMPTY_OBJECT_ARRAY,
	                                            IEmptyArray.EMPTY_STRING_ARRAY);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getDefinedFolderMetaAttributes failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String array of attribute names.
	 */
	private final static String[] DEFINE_ELEMENT_META_ATTRIBUTES_SIGNATURE =
	{
		String[].class.getName()
	};

	/**
	 * Sends the element meta-attribute names to the server as one array.
	 */
	public void defineElementMetaAttributes(String[] attributeNames) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {attributeNames};
			m_server.invoke(
								m_dsName,
								"defineElementMetaAttributes", //$NON-NLS-1$
								params,
								DEFINE_ELEMENT_META_ATTRIBUTES_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.defineElementsMetaAttributes failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Returns the element meta-attribute names the server has defined.
	 */
	public String[] getDefinedElementMetaAttributes() throws DirectoryServiceException
	{
	    try
	    {
	        return (String[])m_server.invoke(
	                                            m_dsName,
	                                            "getDefinedElementMetaAttributes", //$NON-NLS-1$
	                                            IEmptyArray.EMPTY_OBJECT_ARRAY,
	                                            IEmptyArray.EMPTY_STRING_ARRAY);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getDefinedElementMetaAttributes failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Old path then new path, shared by rename, renameFolder and renameFile.
	 */
	private final static String[] RENAME_SIGNATURE =
	{
        String.class.getName(),
        String.class.getName()
	};

	/**
	 * Calls the server's rename operation with the old and new path.
	 */
	public void rename(String oldPath, String newPath) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {oldPath, newPath};
            m_server.invoke(
                                            m_dsName,
                                            "rename", //$NON-NLS-1$
                                            params,
                                            RENAME_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.rename failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Same call shape as rename, against the renameFolder operation.
	 */
	public void renameFolder(String oldPath, String newPath) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {oldPath, newPath};
	        m_server.invoke(
	                                            m_dsName,
	                                            "renameFolder", //$NON-NLS-1$
	                                            params,
	                                            RENAME_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.renameFolder failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Same call shape as rename, against the renameFile operation.
	 */
	public void renameFile(String oldPath, String newPath) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {oldPath, newPath};
            m_server.invoke(
                                            m_dsName,
                                            "renameFile", //$NON-NLS-1$
                                            params,
                                            RENAME_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.renameFile failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the folder path.
	 */
	private final static String[] CREATE_FOLDER_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Creates one folder through the server's createFolder operation.
	 */
	public void createFolder(String folderPath) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {folderPath};
			m_server.invoke(
								m_dsName,
								"createFolder", //$NON-NLS-1$
								params,
								CREATE_FOLDER_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.createFolder failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Source path then target path.
	 */
	private final static String[] COPY_FILES_SIGNATURE =
	{
        String.class.getName(),
        String.class.getName()
	};

	/**
	 * Calls the server's copyFiles operation with the source and target paths.
	 */
	public void copyFiles(String fromPath, String toPath) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {fromPath, toPath};
            m_server.invoke(
                                            m_dsName,
                                            "copyFiles", //$NON-NLS-1$
                                            params,
                                            COPY_FILES_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.copyFiles failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Folder path and Boolean existingOk.
	 */
	private final static String[] CREATE_FOLDER_EXISTING_SIGNATURE =
	{
		String.class.getName(),
        Boolean.class.getName()
	};

	/**
	 * Same remote createFolder operation as the one-argument form, with existingOk boxed to match
	 * this two-entry signature.
	 */
	public void createFolder(String folderPath, boolean existingOk) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {folderPath, new Boolean(existingOk)};
			m_server.invoke(
								m_dsName,
								"createFolder", //$NON-NLS-1$
								params,
								CREATE_FOLDER_EXISTING_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.createFolder failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the folder path.
	 */
	private final static String[] DELETE_FOLDER_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Deletes one folder by path.
	 */
	public void deleteFolder(String folderPath) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {folderPath};
			m_server.invoke(
								m_dsName,
								"deleteFolder", //$NON-NLS-1$
								params,
								DELETE_FOLDER_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.deleteFolder failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Returns the server's array of HashMaps for all folders, in one call with no arguments.
	 */
	public HashMap[] listAllFolders() throws DirectoryServiceException
	{
	    try
	    {
	        return (HashMap[])m_server.invoke(
										m_dsName,
										"listAllFolders", //$NON-NLS-1$
										IEmptyArray.EMPTY_OBJECT_ARRAY,
										IEmptyArray.EMPTY_STRING_ARRAY);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.listAllFolders failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the folder path.
	 */
	private final static String[] LIST_FOLDERS_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the server's HashMap array for the folders under folderPath.
	 */
	public HashMap[] listFolders(String folderPath) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {folderPath};
			return (HashMap[])m_server.invoke(
												m_dsName,
												"listFolders", //$NON-NLS-1$
												params,
												LIST_FOLDERS_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.listFolders failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the path.
	 */
	private final static String[] LIST_FS_ALL_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the server's HashMap array for everything under path.
	 */
	public HashMap[] listFSAll(String path) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {path};
	        return (HashMap[])m_server.invoke(
	                                            m_dsName,
	                                            "listFSAll", //$NON-NLS-1$
	                                            params,
	                                            LIST_FS_ALL_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.listFSAll failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Path, Boolean getFolders and extension String.
	 */
	private final static String[] LIST_FS_ALL_FOLDERS_EXT_SIGNATURE =
	{
		String.class.getName(),
		Boolean.class.getName(),
		String.class.getName()
	};

	/**
	 * Same remote listFSAll, with the folder flag and extension filter sent as well.
	 */
	public HashMap[] listFSAll(String path, boolean getFolders, String extension) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {path, new Boolean(getFolders), extension};
	        return (HashMap[])m_server.invoke(
	                                            m_dsName,
	                                            "listFSAll", //$NON-NLS-1$
	                                            params,
	                                            LIST_FS_ALL_FOLDERS_EXT_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.listFSAll failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Path, two Booleans and an extension String.
	 */
	private final static String[] RECURSIVE_LIST_SIGNATURE =
	{
		String.class.getName(),
		Boolean.class.getName(),
		Boolean.class.getName(),
		String.class.getName()
	};

	/**
	 * The reply is cast unchecked to ArrayList<HashMap>, so its entries are not type-checked until
	 * the caller reads them.
	 */
	public ArrayList<HashMap> recursiveList(String path, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {path, new Boolean(getFolders), new Boolean(getElements), extension};
			return (ArrayList<HashMap>)m_server.invoke(
														m_dsName,
														"recursiveList", //$NON-NLS-1$
														params,
														RECURSIVE_LIST_SIGNATURE);
		}
		catch (Exception e)
		{
			Exception mappedException = handleException(e);
			if (mappedException instanceof ConfigurePermissionDeniedException) {
				throw (ConfigurePermissionDeniedException) mappedException;
			}
			throw new ProxyRuntimeException(mappedException,"DirectoryServiceProxy.recursiveList failed: " + mappedException.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * One String, the folder path.
	 */
	private final static String[] LIST_FS_ELEMENTS_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the server's HashMap array for the elements in folderPath.
	 */
	public HashMap[] listFSElements(String folderPath) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {folderPath};
	        return (HashMap[])m_server.invoke(
	                                            m_dsName,
	                                            "listFSElements", //$NON-NLS-1$
	                                            params,
	                                            LIST_FS_ELEMENTS_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.listFSElements failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Path then HashMap of attributes.
	 */
	private final static String[] SET_META_ATTRIBUTES_SIGNATURE =
	{
		String.class.getName(),
		HashMap.class.getName()
	};

	/**
	 * Sends the attribute map for path to the server's setMetaAttributes.
	 */
	public void setMetaAttributes(String path, HashMap attributes) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {path, attributes};
			m_server.invoke(
								m_dsName,
								"setMetaAttributes", //$NON-NLS-1$
								params,
								SET_META_ATTRIBUTES_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setMetaAttributes failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the path.
	 */
	private final static String[] GET_META_ATTRIBUTES_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the attribute map the server holds for path.
	 */
	public HashMap getMetaAttributes(String path) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {path};
			return (HashMap)m_server.invoke(
				                                m_dsName,
				                                "getMetaAttributes", //$NON-NLS-1$
												params,
												GET_META_ATTRIBUTES_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getMetaAttributes failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Element type then directory path.
	 */
	private final static String[] SET_STORAGE_HINT_SIGNATURE =
	{
		String.class.getName(),
		String.class.getName()
	};

	/**
	 * Two-argument form of the server's setStorageHint.
	 */
	public void setStorageHint(String elementType, String directoryPath) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {elementType,directoryPath};
			m_server.invoke(
								m_dsName,
								"setStorageHint", //$NON-NLS-1$
								params,
								SET_STORAGE_HINT_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setStorageHint failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Element type, postfix and directory path, all Strings.
	 */
	private final static String[] SET_STORAGE_HINT_POSTFIX_SIGNATURE =
	{
		String.class.getName(),
		String.class.getName(),
		String.class.getName()
	};

    /**
     * Same remote setStorageHint, told apart from the two-argument form by its three-entry
     * signature.
     */
    public void setStorageHint(String elementType, String postfix, String directoryPath) throws DirectoryServiceException
    {
		try
		{
			Object params[] = new Object[] {elementType, postfix, directoryPath};
			m_server.invoke(
								m_dsName,
								"setStorageHint", //$NON-NLS-1$
								params,
								SET_STORAGE_HINT_POSTFIX_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setStorageHint failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * Element type then directory path.
	 */
	private final static String[] SET_COMPLEX_STORAGE_HINT_SIGNATURE =
	{
		String.class.getName(),
		String.class.getName()
	};

	/**
	 * Calls the server's setComplexStorageHint with the type and directory path.
	 */
	public void setComplexStorageHint(String elementType, String directoryPath) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {elementType,directoryPath};
			m_server.invoke(
								m_dsName,
								"setComplexStorageHint", //$NON-NLS-1$
								params,
								SET_COMPLEX_STORAGE_HINT_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setComplexStorageHint failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Query plus two Booleans; the trailing comma in the initializer adds no entry.
     */
    private final static String[] GET_FS_ELEMENTS_DELTA_SIGNATURE =
    {
        Query.class.getName(),
        Boolean.class.getName(),
        Boolean.class.getName(),
    };

    /**
     * Calls mapException directly and rethrows a DirectoryServiceException itself after the
     * configure-permission check, instead of using handleException.
     */
    public IDirElement[] getFSElements(Query query, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {query, new Boolean(forUpdate), new Boolean(getSubclassingDelta)};

            return (IDirElement[]) m_server.invoke(
                                            m_dsName,
                                            "getFSElements", //$NON-NLS-1$
                                            params,
                                            GET_FS_ELEMENTS_DELTA_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = mapException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            if (mappedException instanceof DirectoryServiceException) {
                throw (DirectoryServiceException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getFSElements failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

    /**
     * Query, two Booleans and a QueryBatch.
     */
    private final static String[] GET_FS_ELEMENTS_BATCH_SIGNATURE =
    {
        Query.class.getName(),
        Boolean.class.getName(),
        Boolean.class.getName(),
        QueryBatch.class.getName()
    };

    /**
     * Batched query: a QueryBatch goes out and the server's QueryBatch comes back, with the same
     * exception handling as the three-argument overload.
     */
    public QueryBatch getFSElements(Query query, boolean forUpdate, boolean getSubclassingDelta, QueryBatch batch) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {query, new Boolean(forUpdate), new Boolean(getSubclassingDelta), batch};

            return (QueryBatch) m_server.invoke(
                                            m_dsName,
                                            "getFSElements", //$NON-NLS-1$
                                            params,
                                            GET_FS_ELEMENTS_BATCH_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = mapException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            if (mappedException instanceof DirectoryServiceException) {
                throw (DirectoryServiceException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getFSElements failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * Query then Boolean, for the two-argument getFSElements.
	 */
	private final static String[] GET_FS_ELEMENTS_SIGNATURE =
	{
		Query.class.getName(),
		Boolean.class.getName()
	};

	/**
	 * Returns the FS elements matching the query in one call.
	 */
	public IDirElement[] getFSElements(Query query, boolean forUpdate) throws DirectoryServiceException
	{
        try
        {
            Object params[] = new Object[] {query, new Boolean(forUpdate)};
            return (IDirElement[])m_server.invoke(
                                            m_dsName,
                                            "getFSElements", //$NON-NLS-1$
                                            params,
                                            GET_FS_ELEMENTS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getFSElements failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Element path then Boolean forUpdate.
	 */
	private final static String[] GET_FS_ELEMENT_SIGNATURE =
	{
		String.class.getName(),
		Boolean.class.getName()
	};

	/**
	 * Fetches one FS element by path.
	 */
	public IDirElement getFSElement(String elementPath, boolean forUpdate) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {elementPath, new Boolean(forUpdate)};
	        return (IDirElement)m_server.invoke(
	                                            m_dsName,
	                                            "getFSElement", //$NON-NLS-1$
	                                            params,
	                                            GET_FS_ELEMENT_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Three path Strings followed by two Hashtables of default parameters.
	 */
	private final static String[] GET_CREATE_CONTAINER_SIGNATURE =
	{
        String.class.getName(),
		String.class.getName(),
		String.class.getName(),
		Hashtable.class.getName(),
		Hashtable.class.getName()
	};

    /**
     * Sends the container, AD and HM paths plus the two default tables to
     * getCreateContainerConfiguration and returns the element array it produces.
     */
    public IElement[] getCreateContainerConfiguration(
                        String containerPath,
                        String adPath,
                        String hmPath,
                        Hashtable defaultContainerParams,
                        Hashtable defaultConnectionParams)
    	throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {
                                    containerPath,
                                    adPath,
                                    hmPath,
                                    defaultContainerParams,
                                    defaultConnectionParams};

            return (IElement[])m_server.invoke(
                                            m_dsName,
                                            "getCreateContainerConfiguration", //$NON-NLS-1$
                                            params,
                                            GET_CREATE_CONTAINER_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getCreateContainerConfiguration failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * String then Boolean, telling the folder-path getFSElements apart from the Query forms.
	 */
	private final static String[] GET_FS_ELEMENTS_STRING_SIGNATURE =
	{
		String.class.getName(),
		Boolean.class.getName()
	};

    /**
     * Returns the FS elements of a folder; the String first argument selects this remote overload.
     */
    public IDirElement[] getFSElements(String folderPath, boolean forUpdate) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {folderPath, new Boolean(forUpdate)};
            return (IDirElement[])m_server.invoke(
                                            m_dsName,
                                            "getFSElements", //$NON-NLS-1$
                                            params,
                                            GET_FS_ELEMENTS_STRING_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getFSElements failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * Element path and two Booleans.
	 */
	private final static String[] GET_FS_ELEMENT_DELTA_STRING_SIGNATURE =
	{
		String.class.getName(),
		Boolean.class.getName(),
		Boolean.class.getName()
	};

    /**
     * Path-based getFSElement that also sends getSubclassingDelta.
     */
    public IDirElement getFSElement(String elementPath, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {elementPath, new Boolean(forUpdate), new Boolean(getSubclassingDelta)};
            return (IDirElement)m_server.invoke(
                                            m_dsName,
                                            "getFSElement", //$NON-NLS-1$
                                            params,
                                            GET_FS_ELEMENT_DELTA_STRING_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * One String, the element path.
	 */
	private final static String[] GET_FS_IDENTITY_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the identity the server reports for an FS element path.
	 */
	public IElementIdentity getFSIdentity(String elementPath) throws DirectoryServiceException
	{
	    try
	    {

	        Object params[] = new Object[] {elementPath};
	        return (IElementIdentity)m_server.invoke(
	                                            m_dsName,
	                                            "getFSIdentity", //$NON-NLS-1$
	                                            params,
	                                            GET_FS_IDENTITY_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getFSIdentity failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String, the element path.
	 */
	private final static String[] DELETE_FS_ELEMENT_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Deletes an FS element and returns its identity; version conflicts and configure-permission
	 * denials pass through.
	 */
	public IElementIdentity deleteFSElement(String elementName) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {elementName};
            return (IElementIdentity)m_server.invoke(
                                            m_dsName,
                                            "deleteFSElement", //$NON-NLS-1$
                                            params,
                                            DELETE_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.deleteFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One IDirElement, the element to create.
	 */
	private final static String[] CREATE_FS_ELEMENT_SIGNATURE =
	{
		IDirElement.class.getName()
	};

	/**
	 * Creates an FS element and returns the next-version token; version conflicts pass through.
	 */
	public INextVersionToken createFSElement(IDirElement element) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {element};
            return (INextVersionToken) m_server.invoke(
                                            m_dsName,
                                            "createFSElement", //$NON-NLS-1$
                                            params,
                                            CREATE_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.createFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * One IDeltaDirElement, the changes to apply.
     */
    private final static String[] UPDATE_FS_ELEMENT_SIGNATURE =
	{
		IDeltaDirElement.class.getName()
	};

	/**
	 * Applies a delta to an FS element and returns the next-version token.
	 */
	public INextVersionToken updateFSElement(IDeltaDirElement element) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {element};
            return (INextVersionToken) m_server.invoke(
                                            m_dsName,
                                            "updateFSElement", //$NON-NLS-1$
                                            params,
                                            UPDATE_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.updateFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Element name then AttributeName array.
     */
    private final static String[] REVERT_TO_TEMPLATE_SIGNATURE =
	{
		String.class.getName(),
        AttributeName[].class.getName()
	};

	/**
	 * Calls revertToTemplate for the named element and the given attribute names, returning the
	 * element the server sends back.
	 */
	public IDirElement revertToTemplate(String elementName, AttributeName[] attributes) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {elementName, attributes};
            return (IDirElement)m_server.invoke(
                                            m_dsName,
                                            "revertToTemplate", //$NON-NLS-1$
                                            params,
                                            REVERT_TO_TEMPLATE_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.revertToTemplate failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Source path then new path.
	 */
	private final static String[] CLONE_FS_ELEMENT_SIGNATURE =
	{
        String.class.getName(),
		String.class.getName()
	};

	/**
	 * Copies an FS element from one path to another and returns the copy.
	 */
	public IDirElement cloneFSElement(String elementPath, String newElementPath) throws DirectoryServiceException,VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {elementPath, newElementPath};
            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "cloneFSElement", //$NON-NLS-1$
                                            params,
                                            CLONE_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.cloneFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Source name then target name.
     */
    private final static String[] CLONE_FS_BLOB_SIGNATURE =
	{
		String.class.getName(),
		String.class.getName()
	};

	/**
	 * Calls cloneFSBlob with the two names and returns the element the server sends back.
	 */
	public IDirElement cloneFSBlob(String fromElementName, String toElementName) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {fromElementName, toElementName};
            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "cloneFSBlob", //$NON-NLS-1$
                                            params,
                                            CLONE_FS_BLOB_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.cloneFSBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Element or delta object, then new path.
     */
    private final static String[] CLONE_FS_ELEMENT_DELTA_SIGNATURE =
	{
		IBasicElement.class.getName(),
		String.class.getName()
    };

	/**
	 * Object-based FS clone, told apart from the path form by its first signature entry.
	 */
	public IDirElement cloneFSElement(IBasicElement delta, String newElementPath) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {delta, newElementPath};
            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "cloneFSElement", //$NON-NLS-1$
                                            params,
                                            CLONE_FS_ELEMENT_DELTA_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.cloneFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Two paths and Boolean createTemplate.
	 */
	private final static String[] CLONE_FS_ELEMENT_TEMPLATE_SIGNATURE =
	{
        String.class.getName(),
		String.class.getName(),
        Boolean.class.getName()
	};

	/**
	 * Path-based FS clone that also sends createTemplate.
	 */
	public IDirElement cloneFSElement(String elementPath, String newElementPath, boolean createTemplate) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {elementPath, newElementPath, new Boolean(createTemplate)};
            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "cloneFSElement", //$NON-NLS-1$
                                            params,
                                            CLONE_FS_ELEMENT_TEMPLATE_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.cloneFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Element object, new path and Boolean createTemplate.
     */
    private final static String[] CLONE_FS_ELEMENT_DELTA_TEMPLATE_SIGNATURE =
    {
        IBasicElement.class.getName(),
        String.class.getName(),
        Boolean.class.getName()
    };

	/**
	 * Object-based FS clone that also sends createTemplate.
	 */
	public IDirElement cloneFSElement(IBasicElement delta, String newElementPath, boolean createTemplate) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {delta, newElementPath, new Boolean(createTemplate)};
            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "cloneFSElement", //$NON-NLS-1$
                                            params,
                                            CLONE_FS_ELEMENT_DELTA_TEMPLATE_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.cloneFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Signature for the byte-array attachFSBlob.
     */
    private final static String[] ATTACH_FS_BLOB_SIGNATURE =
	{
		IBasicElement.class.getName(),
		byte[].class.getName()
	};

	/**
	 * File-system counterpart of the stream attachBlob: the same 1,000,000-byte chunks and
	 * offsets, sent to appendFSBlob without a view.
	 */
	public void attachFSBlob(IBasicElement element, InputStream blobStream) throws DirectoryServiceException, VersionOutofSyncException
	{
		// Fails before any reading, as a DirectoryServiceException.
		if (blobStream == null) {
		    throw new DirectoryServiceException("The blob stream object cannot be null."); //$NON-NLS-1$
		}

		try
		{
			BufferedInputStream bStream = new BufferedInputStream(blobStream, 1000000);
			int src = 0;
			int readIn = 0;
			// Each pass sends one chunk; the pass that reaches end of stream sends the last one,
			// which may be empty.
			while (readIn != -1)
			{
				int chunkIndex = 0;
				ByteArrayOutputStream oStream = new ByteArrayOutputStream();
				while (chunkIndex < 1000000 && readIn != -1) 
				{
					readIn = bStream.read();
					if (readIn != -1)
					{	
						oStream.write(readIn);
						chunkIndex++;
				    }
				}
				oStream.close();
				byte[] blobPiece = oStream.toByteArray();
				// Four parameters matching APPEND_FS_BLOB_SIGNATURE; the Boolean marks the last
				// chunk.
				Object params[] = new Object[] {element, blobPiece, new Integer(src), new Boolean(readIn == -1)};
				m_server.invoke(
											m_dsName,
											"appendFSBlob", //$NON-NLS-1$
											params,
											APPEND_FS_BLOB_SIGNATURE);
				// Keeps the next chunk's offset equal to the bytes sent so far.
				src += blobPiece.length;
			}
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.appendFSBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Element, chunk, offset and last flag; executeTransaction uses it for the chunks it sends
	 * ahead of the transaction.
	 */
	private final static String[] APPEND_FS_BLOB_SIGNATURE =
	{
		IBasicElement.class.getName(),
		byte[].class.getName(),
		Integer.class.getName(),
		Boolean.class.getName()
	};

	/**
	 * Sends the whole byte array in one attachFSBlob call.
	 */
	public void attachFSBlob(IBasicElement element, byte[] blob) throws DirectoryServiceException, VersionOutofSyncException
	{
		if (blob == null) {
		    throw new DirectoryServiceException("The blob object cannot be null."); //$NON-NLS-1$
		}

        try
        {
            Object params[] = new Object[] {element, blob};

            m_server.invoke(
                                            m_dsName,
                                            "attachFSBlob", //$NON-NLS-1$
                                            params,
                                            ATTACH_FS_BLOB_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.attachFSBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Element path then Boolean forUpdate.
	 */
	private final static String[] GET_FS_BLOB_SIGNATURE =
	{
		String.class.getName(),
		Boolean.class.getName()
	};

	/**
	 * Fetches an FS blob and rebuilds it locally with the logical flag set, through
	 * createBlobWithLogical.
	 */
	public IBlob getFSBlob(String elementPath, boolean forUpdate) throws DirectoryServiceException
	{
	    try
	    {
	    	Object params[] = new Object[] {elementPath, new Boolean(forUpdate)};

			IBlob blob = (IBlob) m_server.invoke(
									        m_dsName,
									        "getFSBlob", //$NON-NLS-1$
									        params,
                                            GET_FS_BLOB_SIGNATURE);
            return createBlobWithLogical(blob);
        }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getFSBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String array of file names.
	 */
	private final static String[] GET_FILES_SIGNATURE =
	{
		String[].class.getName()
	};

	/**
	 * Requests several files by name in one call; the reply is one IBlob, rebuilt locally with the
	 * logical flag set.
	 */
	public IBlob getFiles(String[] fileNames) throws DirectoryServiceException
	{
	    try
	    {
	    	Object params[] = new Object[] {fileNames};

			IBlob stream = (IBlob) m_server.invoke(
									        m_dsName,
									        "getFiles", //$NON-NLS-1$
									        params,
                                            GET_FILES_SIGNATURE);
			return createClientBlob(stream);
        }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getFiles failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}
	
	/**
	 * Path, Boolean recurse and extension String.
	 */
	private final static String[] GET_FILES_EXT_SIGNATURE =
	{
		String.class.getName(),
		Boolean.class.getName(),
		String.class.getName()
	};

	/**
	 * Requests the files under path, with the recurse flag and extension sent along, and returns
	 * them as one IBlob.
	 */
	public IBlob getFiles(String path, boolean recurse, String extension) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {path, new Boolean(recurse), extension};

			IBlob stream = (IBlob) m_server.invoke(
										m_dsName,
										"getFiles", //$NON-NLS-1$
										params,
										GET_FILES_EXT_SIGNATURE);
			return createClientBlob(stream);
		}
		catch (Exception e)
		{
			Exception mappedException = handleException(e);
			if (mappedException instanceof ConfigurePermissionDeniedException) {
				throw (ConfigurePermissionDeniedException) mappedException;
			}
			throw new ProxyRuntimeException(mappedException,
					"DirectoryServiceProxy.getFiles failed: " + mappedException.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Rebuilds a server blob from its element and bytes with this proxy attached and marks it
	 * logical; null in gives null out.
	 */
	private IBlob createClientBlob(IBlob stream)
	{
		if (stream != null)
		{
			IBlob clientBlob = new Blob(stream.getElement(), stream.getBlobBytes(), this);
			clientBlob.setLogical(true);
			return clientBlob;
		}
		return null;
	}

    /**
     * Path, Boolean forUpdate and Integer offset.
     */
    private final static String[] GET_FS_BLOB_PARTIAL_SIGNATURE =
    {
        String.class.getName(),
        Boolean.class.getName(),
        Integer.class.getName()
    };

    /**
     * Offset form of getFSBlob; only the signature and the boxed offset differ from the
     * two-argument call.
     */
    public IBlob getFSBlob(String elementPath, boolean forUpdate, int offset) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {elementPath, new Boolean(forUpdate), new Integer(offset)};

            IBlob blob = (IBlob) m_server.invoke(
                                            m_dsName,
                                            "getFSBlob", //$NON-NLS-1$
                                            params,
                                            GET_FS_BLOB_PARTIAL_SIGNATURE);
            return createBlobWithLogical(blob);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getFSBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

    /**
     * Same result as createClientBlob: null stays null, otherwise a new local Blob with the
     * logical flag set.
     */
    private IBlob createBlobWithLogical(IBlob blob)
    {
        if (blob == null)
        {
            return null;
        }
        blob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
        blob.setLogical(true);
        return blob;
    }

    /**
     * Offset form of getBlob; unlike the FS variants, the rebuilt blob is not marked logical.
     */
    public IBlob getBlob(String elementName, boolean forUpdate, int offset) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {elementName, new Boolean(forUpdate), new Integer(offset)};
            IBlob blob = (IBlob) m_server.invoke(
                                            m_dsName,
                                            "getBlob", //$NON-NLS-1$
                                            params,
                                            GET_PARTIAL_BLOB_SIGNATURE);
            return createBlob(blob);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

    /**
     * Wraps the reply's element and bytes in a new Blob tied to this proxy without setting the
     * logical flag; null stays null.
     */
    private IBlob createBlob(IBlob blob)
    {
        if (blob == null)
        {
            return null;
        }
        return new Blob(blob.getElement(), blob.getBlobBytes(), this);
    }

    /**
     * One IDeltaDirElement.
     */
    private final static String[] DETACH_FS_BLOB_SIGNATURE =
	{
		IDeltaDirElement.class.getName()
	};

	/**
	 * Calls detachFSBlob with the delta; version conflicts and configure-permission denials pass
	 * through.
	 */
	public void detachFSBlob(IDeltaDirElement delta) throws DirectoryServiceException, VersionOutofSyncException
	{
	    try
	    {
	        Object params[] = new Object[] {delta};

	        m_server.invoke(
	                                        m_dsName,
	                                        "detachFSBlob", //$NON-NLS-1$
	                                        params,
	                                        DETACH_FS_BLOB_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.detachFSBlob failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Element or delta object, then new path.
     */
    private final static String[] SUBCLASS_FS_ELEMENT_SIGNATURE =
	{
		IBasicElement.class.getName(),
		String.class.getName()
	};

	/**
	 * Creates a subclass of the given element at newElementPath and returns it.
	 */
	public IDirElement subclassFSElement(IBasicElement delta, String newElementPath) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {delta, newElementPath};
            return (IDirElement) m_server.invoke(
                                            m_dsName,
                                            "subclassFSElement", //$NON-NLS-1$
                                            params,
                                            SUBCLASS_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.subclassFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}


    /**
     * One String, the element path.
     */
    private final static String[] UN_SUBCLASS_FS_ELEMENT_SIGNATURE =
	{
		String.class.getName()
    };

	/**
	 * Calls unSubclassFSElement for the path; returns nothing.
	 */
	public void unSubclassFSElement(String elementPath) throws DirectoryServiceException, VersionOutofSyncException
	{
        try
        {
            Object params[] = new Object[] {elementPath};
            m_server.invoke(
                                            m_dsName,
                                            "unSubclassFSElement", //$NON-NLS-1$
                                            params,
                                            UN_SUBCLASS_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.unsubclassFSElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Creates an empty DSTransaction locally; executeTransaction needs this concrete type because
	 * it casts its argument to DSTransaction.
	 */
	public IDSTransaction createTransaction() {

		return (IDSTransaction) new DSTransaction();
	}

	/**
	 * One IDSTransaction, the transaction sent as a whole.
	 */
	private final static String[] EXECUTE_TRANSACTION_SIGNATURE =
	{
		IDSTransaction.class.getName()
    };

	/**
	 * Uploads the streams of any attach-blob actions in advance, then sends the whole transaction
	 * in one executeTransaction call and returns the server's next-version token.
	 */
	public INextVersionToken executeTransaction(IDSTransaction transaction) throws DirectoryServiceException, VersionOutofSyncException {

		// blob streams are uploaded in chunks first; the last chunk of each
		// is then added to the transaction
		String actionName = null;
		try
		{
			// The cast requires a DSTransaction, such as one from createTransaction; any other
			// IDSTransaction fails with a ClassCastException that is wrapped below.
			ArrayList actions = ((DSTransaction)transaction).getActions();
			// Holds each AttachBlob in the order met; addAppendActions receives exactly one final
			// chunk per entry, so the two vectors line up by index.
			Vector removeAttachActions = new Vector();
        	Vector addAppendActions = new Vector();
			for (int i = 0; i<actions.size(); i++)
			{
				Object action = actions.get(i);
				if (action instanceof DSTransaction.AttachBlob)
				{
			    	// Labels the error message should reading or sending a chunk fail.
			    	actionName = "AttachBlob"; //$NON-NLS-1$
					removeAttachActions.add(action);
					DSTransaction.AttachBlob attach = (DSTransaction.AttachBlob)action;
					InputStream blobStream = attach.m_stream;
					IBasicElement blobElement = attach.m_element;
					// Same chunking as attachFSBlob: at most 1,000,000 bytes per chunk, read one
					// byte at a time.
					BufferedInputStream bStream = new BufferedInputStream(blobStream, 1000000);
					int src = 0;
					int readIn = 0;
					while (readIn != -1)
					{
						int chunkIndex = 0;
						ByteArrayOutputStream oStream = new ByteArrayOutputStream();
						while (chunkIndex < 1000000 && readIn != -1) 
						{
							readIn = bStream.read();
							if (readIn != -1)
							{	
								oStream.write(readIn);
								chunkIndex++;
							}
						}
						oStream.close();
						byte[] blobPiece = oStream.toByteArray();
						// Exactly one chunk per stream takes this branch, because the outer loop
						// stops right after end of stream; for a 1,500,000-byte stream it is the
						// 500,000 bytes at offset 1,000,000.
						if (readIn == -1)
						{
						    // the last chunk is sent with the transaction
							addAppendActions.add(new AppendBlob(blobElement, blobPiece, src));
						}
						else
						{
							actionName = "appendFSBlob during AttachBlob"; //$NON-NLS-1$
							// Earlier chunks go straight to appendFSBlob with the last flag false,
							// outside and before the transaction call.
							Object params[] = new Object[] {blobElement, blobPiece, new Integer(src), Boolean.FALSE};
							m_server.invoke(
														m_dsName,
														"appendFSBlob", //$NON-NLS-1$
														params,
														APPEND_FS_BLOB_SIGNATURE);
						}	
						src += blobPiece.length;
					}
				}
			}
			// Cleared before the final call, so a failure of executeTransaction itself carries
			// only the mapped exception's text.
			actionName = null;
		
			// add the final chunks to the transaction
			for (int i = 0; i < removeAttachActions.size(); i++)
			{
				// Pairs the i-th attach action with the i-th held-back chunk and hands both, with
				// the chunk's offset, to addAppendBlob.
				AppendBlob addAppendAction = (AppendBlob) addAppendActions.get(i);
				((DSTransaction)transaction).addAppendBlob ((DSTransaction.AttachBlob)removeAttachActions.get(i), addAppendAction.m_blob, addAppendAction.m_src);
			}
	
			// The transaction object is the only parameter of the remote call.
			Object params[] = new Object[] {transaction};
			return (INextVersionToken)m_server.invoke(
												m_dsName,
												"executeTransaction", //$NON-NLS-1$
												params,
												EXECUTE_TRANSACTION_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException) {
                throw (VersionOutofSyncException) mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            // With no current action, the message is just the exception text.
            String message = ""; //$NON-NLS-1$
            if (actionName != null)
            {
                message = actionName + " in DirectoryServiceProxy.executeTransaction failed: "; //$NON-NLS-1$
            }
            throw new ProxyRuntimeException(mappedException,
                    message + mappedException.toString());
        }
	}

	private final static String[] REGISTER_FS_ELEMENT_CHANGE_HANDLER_SIGNATURE =
	{
		IElementChangeHandler.class.getName()
	};

	/**
	 * Global FS counterpart of registerElementChangeHandler; the first registration creates the FS
	 * listener.
	 */
	public void registerFSElementChangeHandler(IElementChangeHandler handler)
	{
		synchronized (m_globalFSChangeHandlers)
		{
            m_globalFSChangeHandlers.add(handler);
            createFSChangeNotificationListener();
		}
	}

    private final static String[] REGISTER_NAME_CHANGE_HANDLER_SIGNATURE =
	{
		INameChangeHandler.class.getName()
	};

	/**
	 * Adds a naming handler and makes sure the naming listener exists; setupNamingCache also
	 * registers its own handler through here.
	 */
	public void registerNameChangeHandler(INameChangeHandler handler)
	{
		synchronized (m_nameChangeHandlers)
		{
			m_nameChangeHandlers.add(handler);
			createNamingNotificationListener();
		}
	}

	private final static String[] REGISTER_FS_ELEMENT_CHANGE_HANDLER_PATH_SIGNATURE =
	{
		String.class.getName(),
		IElementChangeHandler.class.getName()
	};

	/**
	 * Per-path FS handler; the key must equal getIdentity().getName() of a changed FS element to
	 * match during dispatch.
	 */
	public void registerFSElementChangeHandler(String elementPath, IElementChangeHandler handler)
	{
		HashSet handlers;

        synchronized (m_FSElementChangeHandlers)
		{
			handlers = (HashSet) m_FSElementChangeHandlers.get(elementPath);

			if (handlers == null)
			{
				handlers = new HashSet();
			}

			handlers.add(handler);
			m_FSElementChangeHandlers.put(elementPath, handlers);
			createFSChangeNotificationListener();
		}
	}

	private final static String[] UNREGISTER_FS_ELEMENT_CHANGE_HANDLER_SIGNATURE =
	{
		IElementChangeHandler.class.getName()
	};

	/**
	 * Removes a global FS handler and drops the FS listener once neither global nor per-path FS
	 * handlers remain.
	 */
	public void unregisterFSElementChangeHandler(IElementChangeHandler handler)
	{
        synchronized (m_globalFSChangeHandlers)
		{
            m_globalFSChangeHandlers.remove(handler);

			synchronized (this)
			{
				destroyFSChangeNotificationListenerCheckingHandlers();
			}
		}
	}

	private final static String[] UNREGISTER_NAME_CHANGE_HANDLER_SIGNATURE =
	{
		INameChangeHandler.class.getName()
	};

	/**
	 * Removes a naming handler; the listener goes only when the set is empty, and once
	 * setupNamingCache has run its own handler stays in the set, keeping the listener.
	 */
	public void unregisterNameChangeHandler(INameChangeHandler handler)
	{
        synchronized (m_nameChangeHandlers)
		{
			m_nameChangeHandlers.remove(handler);

			synchronized (this)
			{
				if (m_nameChangeHandlers.isEmpty())
				{
					destroyNameChangeNotificationListener();
				}
			}
		}
	}

	private final static String[] UNREGISTER_FS_ELEMENT_CHANGE_HANDLER_PATH_SIGNATURE =
	{
		String.class.getName(),
		IElementChangeHandler.class.getName()
	};

	/**
	 * Removes one per-path FS handler; emptied sets leave the map so the teardown check below can
	 * see when none remain.
	 */
	public void unregisterFSElementChangeHandler(String elementPath, IElementChangeHandler handler)
	{
		HashSet handlers;

        synchronized (m_FSElementChangeHandlers)
		{
			handlers = (HashSet) m_FSElementChangeHandlers.get(elementPath);

			if (handlers == null)
			{
				return;
			}

			handlers.remove(handler);

			if (handlers.isEmpty())
			{
				m_FSElementChangeHandlers.remove(elementPath);
			}
			else
			{
				m_FSElementChangeHandlers.put(elementPath, handlers);
			}

			synchronized (this)
			{
				destroyFSChangeNotificationListenerCheckingHandlers();
			}
		}
	}

	/**
	 * FS counterpart of destroyChangeNotificationListenerCheckingHandlers; callers hold this.
	 */
	private void destroyFSChangeNotificationListenerCheckingHandlers()
	{
        if (m_globalFSChangeHandlers.isEmpty() &&
			m_FSElementChangeHandlers.isEmpty())
		{
			destroyFSChangeNotificationListener();
		}
	}

	/**
	 * One String, the element path.
	 */
	private final static String[] GET_REFERENCES_SIGNATURE =
	{
		String.class.getName()
	};

	/**
	 * Returns the AttributeName array the server reports for the element path.
	 */
	public AttributeName[] getReferences(String elementPath) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {elementPath};

			return (AttributeName[]) m_server.invoke(
												m_dsName,
												"getReferences", //$NON-NLS-1$
												params,
												GET_REFERENCES_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getReferences failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String array of exclusions.
	 */
	private final static String[] REPAIR_REFERENCES_SIGNATURE =
	{
		String[].class.getName()
	};

	/**
	 * Calls repairReferences with the exclusion list; returns nothing.
	 */
	public void repairReferences(String[] exclusions) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {exclusions};

			m_server.invoke(
							m_dsName,
							"repairReferences", //$NON-NLS-1$
							params,
							REPAIR_REFERENCES_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.repairReferences failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * No arguments: an empty Object array with the empty signature array.
	 */
	public void rebuildBackReferences() throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[]{};

	        m_server.invoke(
	                        m_dsName,
	                        "rebuildBackReferences", //$NON-NLS-1$
	                        params,
	                        IEmptyArray.EMPTY_STRING_ARRAY);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.rebuildBackReferences failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * No-argument call to resetBackReferences.
	 */
	public void resetBackReferences() throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {};

			m_server.invoke(
							m_dsName,
							"resetBackReferences", //$NON-NLS-1$
							params,
							IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.resetBackReferences failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * No-argument call returning the server's back-reference type names.
	 */
	public String[] getBackReferenceTypes() throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {};

			return (String[])m_server.invoke(
												m_dsName,
												"getBackReferenceTypes", //$NON-NLS-1$
												params,
												IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getBackReferenceTypes failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * One String array of type names.
	 */
	private final static String[] SET_BACK_REFERENCE_TYPES_SIGNATURE =
	{
		String[].class.getName()
	};

	/**
	 * Sends the back-reference type list as one array.
	 */
	public void setBackReferenceTypes(String[] typeList) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {typeList};
			m_server.invoke(
							m_dsName,
							"setBackReferenceTypes", //$NON-NLS-1$
							params,
							SET_BACK_REFERENCE_TYPES_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setBackReferenceTypes failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * No-argument call returning the names the server lists for
	 * listExternalDomainWithManagementSPI.
	 */
	public String[] listExternalDomainWithManagementSPI() throws DirectoryServiceException
	{

		try
		{
			Object params[] = new Object[] {};

			return (String [])m_server.invoke(
							m_dsName,
							"listExternalDomainWithManagementSPI", //$NON-NLS-1$
							params,
							IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.listExternalDomainWithManagementSPI failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Returns the server's Boolean for reloading the described domain; the signature is built
     * inline, and management-permission denials pass through.
     */
    public Boolean reloadExternalAuthenticationDomain(String	mfDomainDescriptor) throws DirectoryServiceException
    {
		try
		{
			return (Boolean)m_server.invoke(
							m_dsName,
							"reloadExternalAuthenticationDomain", //$NON-NLS-1$
							new Object[] {mfDomainDescriptor},
							new String[] {String.class.getName()});
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            checkIsManagementPermissionDeniedException(mappedException);
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.reloadExtenralAuthenticationDomain failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

    /**
     * Retrying form; the signature comes from the array's own class, and a null logicalNames
     * throws NullPointerException before any call, since getClass runs outside any try.
     */
    public IElement[] retryGetElementsByLogicalNames(String[] logicalNames) throws DirectoryServiceException
    {
        return (IElement[])invokeContinuously(
                                "getElementsByLogicalNames", //$NON-NLS-1$
                                new Object[] {logicalNames},
                                new String[] {logicalNames.getClass().getName()});
    }

    /**
     * One-shot form; a null logicalNames fails while the signature is built and is wrapped in a
     * ProxyRuntimeException by the catch.
     */
    public IElement[] getElementsByLogicalNames(String[] logicalNames) throws DirectoryServiceException
    {
        try
        {
            return (IElement[])m_server.invoke(
                                    m_dsName,
                                    "getElementsByLogicalNames", //$NON-NLS-1$
                                    new Object[] {logicalNames},
                                    new String[] {logicalNames.getClass().getName()});
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getElementsByLogicalNames failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

    /**
     * The subscriber argument is ignored; the lookup is by logical name only.
     */
    public IBlob getBlobByLogicalName(String subscriber, String logicalName) throws DirectoryServiceException
    {
        return getBlobByLogicalName(logicalName);
    }

    /**
     * Casts the reply to the concrete Blob type and rebuilds it with this proxy attached, without
     * the logical flag; a null reply returns null.
     */
    public IBlob getBlobByLogicalName(String logicalName) throws DirectoryServiceException
    {
        try
        {
            Blob blob = (Blob)m_server.invoke(
                                    m_dsName,
                                    "getBlobByLogicalName", //$NON-NLS-1$
                                    new Object[] {logicalName},
                                    new String[] {String.class.getName()});
            if (blob == null)
            {
                return null;
            }
            return new Blob(blob.getElement(), blob.getBlobBytes(), this);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException) {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getBlobByLogicalName failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

	/**
	 * Keeps m_logicalStorageMap in step with naming events: a rename passes the old and new name
	 * to the mapper, a folder or element delete removes by logical name, and other notification
	 * kinds are ignored.
	 */
	private class StorageLogicalMapHandler implements INameChangeHandler
	{
		public void onNamingNotification(INamingNotification notification)
		{
			// Same lock as the cache lookups, so an update and a lookup never run at the same
			// time.
			synchronized (m_nameChangeHandlers)
			{
				if (notification instanceof IRenameNotification)
				{
					m_logicalStorageMap.rename(
								((IRenameNotification)notification).getName(),
								((IRenameNotification)notification).getNewName());
				}
				else if (notification instanceof IFolderDeleteNotification ||
						 notification instanceof IElementDeleteNotification)
				{
					m_logicalStorageMap.deleteByLogicalName(notification.getName());
				}
			}
		}
	}

	/**
	 * Callers hold m_nameChangeHandlers; once the map is set, this does nothing.
	 */
	private void setupNamingCache()
	{
		if (m_logicalStorageMap == null)
		{
			LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();

			// The full server map is fetched once, when the cache is created. Any failure surfaces
			// as a RuntimeException carrying only the message text, and leaves the cache unset so
			// the next call tries again.
			mapper.applyCorrections(getStorageToLogicalMap());
			m_logicalStorageMap = mapper;
			// Registered after the map is assigned, so notifications delivered from then on find a
			// map to update.
			registerNameChangeHandler(new StorageLogicalMapHandler());
		}
	}

	/**
	 * One remote call with no arguments, returning the server's whole storage-to-logical map as a
	 * HashMap.
	 */
	private HashMap getStorageToLogicalMap()
	{
		try
		{
			return (HashMap) m_server.invoke(
							m_dsName,
							"getStorageToLogicalMap", //$NON-NLS-1$
							IEmptyArray.EMPTY_OBJECT_ARRAY,
							IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (Exception e)
		{
            throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Holds the final chunk of one attached stream and its start offset until executeTransaction
	 * adds it to the transaction.
	 */
	private class AppendBlob
	{
		IBasicElement m_element;
		byte[]	      m_blob;
		int           m_src;
		AppendBlob (IBasicElement element, byte[] blob, int src)
		{
			m_element = element;
			m_blob = blob;
			m_src = src;
		}
	}
    
    
	/**
	 * Backup directory then Boolean overwrite.
	 */
	private final static String[] ONLINE_BACKUP_SIGNATURE =
	{
		String.class.getName(),
        Boolean.class.getName()
	};
    
	/**
	 * Starts a server backup into backupDir; management-permission denials pass through.
	 */
	public void startBackup(String backupDir, boolean overwrite) throws DirectoryServiceException
	{
		try
		{
			Object params[] = new Object[] {backupDir, new Boolean(overwrite)};
			m_server.invoke(
								m_dsName,
							    "startBackup", //$NON-NLS-1$
							    params,
							    ONLINE_BACKUP_SIGNATURE);
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            checkIsManagementPermissionDeniedException(mappedException);
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.startBackup failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * Returns the server's current IBackupStatus; management-permission denials pass through.
	 */
	public IBackupStatus getBackupStatus() throws DirectoryServiceException
	{
		try
		{
			return (IBackupStatus)m_server.invoke(
											m_dsName,
											"getBackupStatus", //$NON-NLS-1$
											IEmptyArray.EMPTY_OBJECT_ARRAY,
											IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (Exception e)
		{
			Exception mappedException = handleException(e);
            checkIsManagementPermissionDeniedException(mappedException);
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getBackupStatus failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}
    
    
    /**
     * Rethrows a ManagementPermissionDeniedException as itself and otherwise returns, leaving the
     * caller to wrap; used by the domain, XML export and import, dump, backup and external-domain
     * methods in place of the configure-permission check.
     */
    private void checkIsManagementPermissionDeniedException(Exception mappedException)
    {
        if (mappedException instanceof ManagementPermissionDeniedException)
        {
            throw (ManagementPermissionDeniedException)mappedException;
        }
    }





	/**
	 * The String[][] principals travel as one two-dimensional array named by its array class;
	 * besides DirectoryServiceException only configure-permission denials pass through.
	 */
	public void removeManagementPermissions(String[] paths, String type, String[][] principals) 
                                throws DirectoryServiceException, InvalidManagementPermissionException 
	{
		try
		{
			m_server.invoke(
							m_dsName,
							"removeManagementPermissions", //$NON-NLS-1$
							new Object[] {paths, type, principals},
                            new String[] {String[].class.getName(), String.class.getName(), String[][].class.getName()});
		}
		catch (Exception e)
		{
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.removeManagementPermissions failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Two-argument form of removeManagementPermissions, told apart by its shorter signature.
     */
    public void removeManagementPermissions(String[] paths, String type) throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(
                            m_dsName,
                            "removeManagementPermissions", //$NON-NLS-1$
                            new Object[] {paths, type},
                            new String[] {String[].class.getName(), String.class.getName()});
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.removeManagementPermissions failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }
 
	/**
	 * Returns the server's two-dimensional permission array for the given paths and type.
	 */
	public IManagementPermission[][] getManagementPermissions(String[] paths, String type) throws DirectoryServiceException
	{
        try
        {
            return (IManagementPermission[][])m_server.invoke(
                                                    m_dsName,
                                                    "getManagementPermissions", //$NON-NLS-1$
                                                    new Object[] {paths, type},
                                                    new String[] {String[].class.getName(), String.class.getName()});
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getManagementPermissions failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * No-argument call to removeAllManagementPermissions.
	 */
	public void removeAllManagementPermissions() throws DirectoryServiceException
	{
        try
        {
            m_server.invoke(
                            m_dsName,
                            "removeAllManagementPermissions", //$NON-NLS-1$
                            IEmptyArray.EMPTY_OBJECT_ARRAY,
                            IEmptyArray.EMPTY_STRING_ARRAY);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.removeAllManagementPermissions failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * No-argument call to setDefaultManagementPermissions.
	 */
	public void setDefaultManagementPermissions() throws DirectoryServiceException
	{
        try
        {
            m_server.invoke(
							m_dsName,
							"setDefaultManagementPermissions", //$NON-NLS-1$
							IEmptyArray.EMPTY_OBJECT_ARRAY,
							IEmptyArray.EMPTY_STRING_ARRAY);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setDefaultManagementPermissions failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

	/**
	 * InvalidManagementPermissionException is tested before the permission denial, so either
	 * reaches the caller as itself.
	 */
	public void setManagementPermissions(String[] paths, String type, IManagementPermission[][] permissions) 
	                throws DirectoryServiceException, InvalidManagementPermissionException 
	{
        try
        {
            m_server.invoke(
							m_dsName,
							"setManagementPermissions", //$NON-NLS-1$
							new Object[] {paths, type, permissions},
                            new String[] {String[].class.getName(), String.class.getName(), IManagementPermission[][].class.getName()});
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof InvalidManagementPermissionException)
            {
                throw (InvalidManagementPermissionException) mappedException;
            }
            else if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setManagementPermissions failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * One Boolean, forUpdate.
     */
    private final static String[] GET_DOMAIN_ELEMENT_SIGNATURE =
	{
		Boolean.class.getName()
	};

	/**
	 * Fetches the domain element, with forUpdate boxed as a Boolean.
	 */
	public IDirElement getDomainElement(boolean forUpdate) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {new Boolean (forUpdate)};
			return (IDirElement)m_server.invoke(
											    m_dsName,
											    "getDomainElement", //$NON-NLS-1$
												params,
												GET_DOMAIN_ELEMENT_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.getDomainElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}
	
    /**
     * One IDeltaDirElement.
     */
    private final static String[] SET_DOMAIN_ELEMENT_SIGNATURE =
	{
		IDeltaDirElement.class.getName()
	};

	/**
	 * Sends a delta for the domain element; returns nothing.
	 */
	public void setDomainElement(IDeltaDirElement element) throws DirectoryServiceException
	{
	    try
	    {
	        Object params[] = new Object[] {element};
			m_server.invoke(
								m_dsName,
								"setDomainElement", //$NON-NLS-1$
								params,
								SET_DOMAIN_ELEMENT_SIGNATURE);
	    }
	    catch (Exception e)
	    {
            Exception mappedException = handleException(e);
            if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.setDomainElement failed: " + mappedException.toString()); //$NON-NLS-1$
        }
	}

    /**
     * Container ID then String array of types.
     */
    private final static String[] SUSPEND_CHANGE_NOTIFICATIONS_SIGNATURE =
    {
        String.class.getName(),
        String[].class.getName()
    };

    /**
     * Passes the container ID and the allowTypes array to suspendChangeNotifications; version
     * conflicts and configure-permission denials pass through.
     */
    public void suspendChangeNotifications(String containerID, String[] allowTypes) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {containerID, allowTypes};
            m_server.invoke(
                            m_dsName,
                            "suspendChangeNotifications", //$NON-NLS-1$
                            params,
                            SUSPEND_CHANGE_NOTIFICATIONS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.suspendChangeNotifications failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

    /**
     * One String, the container ID.
     */
    private final static String[] RESUME_CHANGE_NOTIFICATIONS_SIGNATURE =
    {
        String.class.getName()
    };

    /**
     * Calls resumeChangeNotifications for one container ID.
     */
    public void resumeChangeNotifications(String containerID) throws DirectoryServiceException
    {
        try
        {
            Object params[] = new Object[] {containerID};
            m_server.invoke(
                            m_dsName,
                            "resumeChangeNotifications", //$NON-NLS-1$
                            params,
                            RESUME_CHANGE_NOTIFICATIONS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.resumeChangeNotifications failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

    /**
     * No-argument call to resumeAllChangeNotifications.
     */
    public void resumeAllChangeNotifications() throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(
                            m_dsName,
                            "resumeAllChangeNotifications", //$NON-NLS-1$
                            IEmptyArray.EMPTY_OBJECT_ARRAY,
                            IEmptyArray.EMPTY_STRING_ARRAY);
        }
        catch (Exception e)
        {
            Exception mappedException = handleException(e);
            if (mappedException instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mappedException;
            }
            if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException) mappedException;
            }
            throw new ProxyRuntimeException(mappedException,
                    "DirectoryServiceProxy.resumeAllChangeNotifications failed: " + mappedException.toString()); //$NON-NLS-1$
        }
    }

    /**
     * Does nothing: listeners added through the handler methods stay on the server until their
     * handlers are unregistered.
     */
    public void close() throws DirectoryServiceException
    {
    }

    /**
     * Invokes the named operation until it succeeds, calling again at once after every failure
     * that isCausedByTimeout recognises; with no attempt limit or pause, it returns only on
     * success or on a non-timeout failure.
     */
    private Object invokeContinuously(
            String      methodName,
            Object[]    parameters,
            String[]    classNames)
    throws DirectoryServiceException
    {
        // Last timeout seen; once set it enables the success log line and lets a run of identical
        // timeouts be logged once.
        Exception priorException = null;
        while (true)
        {
            try
            {
                Object returnValue = m_server.invoke(
                                            m_dsName,
                                            methodName,
                                            parameters,
                                            classNames);
                if (priorException != null)
                {
                    // Logged only when at least one timeout came before this success.
                    logMessage("...retry successful", 3); //$NON-NLS-1$
                }
                return returnValue;
            }
            catch (Exception e)
            {
                if  (isCausedByTimeout(e))
                {
                    // Stays 0 when the server class has no public getTraceMask, which sends
                    // logging down the quiet branch.
                    int traceMask = 0;
                    Class serverClass = m_server.getClass();

                    try
                    {
                        Method getTraceMaskMethod = serverClass.getMethod("getTraceMask", IEmptyArray.EMPTY_CLASS_ARRAY); //$NON-NLS-1$
                        traceMask = ((Integer)getTraceMaskMethod.invoke(m_server, IEmptyArray.EMPTY_OBJECT_ARRAY)).intValue();
                    }
                    catch(Exception ep)
                    {
                        // the server may not expose a trace mask
                    }

                    //if we had the full message level
                    if ((traceMask & 0x20) > 0)
                    {
                        //if we had the full exception log level
                        if ((traceMask & 1) > 0)
                        {
                            logMessage("Timeout while communicating with the Directory Service, retrying...", e, 7); //$NON-NLS-1$
                        }
                        else
                        {
                            logMessage("Timeout while communicating with the Directory Service, retrying...", 7); //$NON-NLS-1$
                        }
                    }
                    else 
                    {
                        // Quiet mode logs only when this timeout differs from the previous one:
                        // three InvokeTimeoutException with the same message log once, and a
                        // fourth with a different message logs again.
                        boolean log = false;

                        if (priorException == null)
                        {
                            log = true;
                        }
                        else if (!e.getClass().isInstance(priorException))
                        {
                            // Reached when the previous exception is not an instance of the
                            // current exception's class.
                            log = true;
                        }
                        else if (   priorException.getMessage() != null
                                 && !priorException.getMessage().equals(e.getMessage()))
                        {
                            // Messages are compared in both directions so one null and one
                            // non-null message still count as different; two null messages do not.
                            log = true;
                        }
                        else if (   e.getMessage() != null
                                 && !e.getMessage().equals(priorException.getMessage()))
                        {
                            // The current message is non-null and differs from the previous one,
                            // which may be null.
                            log = true;
                        }

                        if (log)
                        {
                            logMessage("Timeout while communicating with the Directory Service, retrying...", 2); //$NON-NLS-1$
                        }
                    }

                    // Remembered so the next timeout can be compared with this one.
                    priorException = e;
                }
                else
                {
                    // A non-timeout ends the retries: a DirectoryServiceException from
                    // handleException and a ConfigurePermissionDeniedException leave as
                    // themselves, the rest wrapped with the operation name.
                    Exception mappedException = handleException(e);
                    if (mappedException instanceof ConfigurePermissionDeniedException)
                    {
                        throw (ConfigurePermissionDeniedException) mappedException;
                    }
                    throw new ProxyRuntimeException(mappedException,
                                                              "DirectoryServiceProxy."+methodName+" continuous failed: " + mappedException.toString());  //$NON-NLS-1$//$NON-NLS-2$
                }
            }
        }
        
    }

    /**
     * Unwraps via mapException and throws the result if it is a DirectoryServiceException;
     * otherwise returns it so the caller can test for its own typed exceptions and wrap the rest.
     */
    private Exception handleException (Exception e) 
        throws DirectoryServiceException
    {
        Exception mappedException = mapException(e);

        if (mappedException instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mappedException;
        }
        return mappedException;
    }
    
    /**
     * Calls a public logMessage(String, int) on the server's runtime class if it has one; any
     * lookup or call failure is ignored, so logging never interrupts a retry.
     */
    private void logMessage(String message, int severityLevel)
    {
        Class serverClass = m_server.getClass();

        try
        {
            Method logMessageMethod = serverClass.getMethod("logMessage", new Class[] {String.class, int.class}); //$NON-NLS-1$
            logMessageMethod.invoke(m_server, new Object[] {message, new Integer(severityLevel)});
        }
        catch (Exception e)
        {
            // the server may not support logging
        }
    }

    /**
     * Same reflective approach, for the overload that also takes a Throwable.
     */
    private void logMessage(String message, Throwable exception, int severityLevel)
    {
        Class serverClass = m_server.getClass();

        try
        {
            Method logMessageMethod = serverClass.getMethod("logMessage", new Class[] {String.class, Throwable.class, int.class}); //$NON-NLS-1$
            logMessageMethod.invoke(m_server, new Object[] {message, exception, new Integer(severityLevel)});
        }
        catch (Exception e)
        {
            // the server may not support logging
        }
    }

    /**
     * True at once for the three timeout types; otherwise follows the first non-null link among
     * getTargetException, getTargetError, getLinkedException, getCause and getActualException, in
     * that order, and judges that link recursively.
     */
    private static boolean isCausedByTimeout(Throwable exception)
    {
        boolean causedByTimeout = false;

        if (exception instanceof ConnectTimeoutException) //don't need to go any further
        {
            return true;
        }
        if (exception instanceof InvokeTimeoutCommsException) //don't need to go any further
        {
            return true;
        }
        if (exception instanceof InvokeTimeoutException) //don't need to go any further
        {
            return true;
        }

        //reflectively get the target exception if there is one
        Class exceptionClass = exception.getClass();

        try
        {
            Method getTargetExceptionMethod = exceptionClass.getMethod("getTargetException", IEmptyArray.EMPTY_CLASS_ARRAY); //$NON-NLS-1$
            Throwable targetException = (Throwable) getTargetExceptionMethod.invoke(exception, IEmptyArray.EMPTY_OBJECT_ARRAY);

            // The first link found decides alone: a wrapper whose target is a non-timeout with no
            // cause gives false even if the wrapper's own getCause would lead to a timeout.
            if (targetException != null)
            {
                return isCausedByTimeout(targetException);
            }
        }
        catch (NoSuchMethodException nsme)
        {
            // safe to eat this exception
        }
        catch (IllegalAccessException iae)
        {
            // safe to eat this exception
        }
        catch (InvocationTargetException ite)
        {
            // safe to eat this exception
        }

        //reflectively get the target error if there is one
        try
        {
            Method getTargetErrorMethod = exceptionClass.getMethod("getTargetError", IEmptyArray.EMPTY_CLASS_ARRAY); //$NON-NLS-1$
            Throwable targetError = (Throwable) getTargetErrorMethod.invoke(exception, IEmptyArray.EMPTY_OBJECT_ARRAY);

            if (targetError != null)
            {
                return isCausedByTimeout(targetError);
            }
        }
        catch (NoSuchMethodException nsme)
        {
            // safe to eat this exception
        }
        catch (IllegalAccessException iae)
        {
            // safe to eat this exception
        }
        catch (InvocationTargetException ite)
        {
            // safe to eat this exception
        }

        //reflectively get the linked exception if there is one
        try
        {
            Method getLinkedExceptionMethod = exceptionClass.getMethod("getLinkedException", IEmptyArray.EMPTY_CLASS_ARRAY); //$NON-NLS-1$
            Throwable linkedException = (Throwable) getLinkedExceptionMethod.invoke(exception, IEmptyArray.EMPTY_OBJECT_ARRAY);

            if (linkedException != null)
            {
                return isCausedByTimeout(linkedException);
            }
        }
        catch (NoSuchMethodException nsme)
        {
            // safe to eat this exception
        }
        catch (IllegalAccessException iae)
        {
            // safe to eat this exception
        }
        catch (InvocationTargetException ite)
        {
            // safe to eat this exception
        }

        //reflectively get the cause if there is one
        try
        {
            // getCause is public on every Throwable, so this lookup always succeeds, and
            // getActualException is consulted only when the cause is null.
            Method getCauseMethod = exceptionClass.getMethod("getCause", IEmptyArray.EMPTY_CLASS_ARRAY); //$NON-NLS-1$
            Throwable cause = (Throwable) getCauseMethod.invoke(exception, IEmptyArray.EMPTY_OBJECT_ARRAY);

            if (cause != null)
            {
                return isCausedByTimeout(cause);
            }
        }
        catch (NoSuchMethodException nsme)
        {
            // safe to eat this exception
        }
        catch (IllegalAccessException iae)
        {
            // safe to eat this exception
        }
        catch (InvocationTargetException ite)
        {
            // safe to eat this exception
        }

        //reflectively get the actual exception (if there is one)
        try
        {
            Method getActualExceptionMethod = exceptionClass.getMethod("getActualException", IEmptyArray.EMPTY_CLASS_ARRAY); //$NON-NLS-1$
            Throwable cause = (Throwable) getActualExceptionMethod.invoke(exception, IEmptyArray.EMPTY_OBJECT_ARRAY);

            // A null actual exception, or a class without the method, leaves the result false.
            if (cause == null)
            {
                causedByTimeout = false;
            }
            else
            {
                causedByTimeout = isCausedByTimeout(cause);
            }
        }
        catch (NoSuchMethodException nsme)
        {
            // safe to eat this exception
        }
        catch (IllegalAccessException iae)
        {
            // safe to eat this exception
        }
        catch (InvocationTargetException ite)
        {
            // safe to eat this exception
        }

        return causedByTimeout;
    }
    

}
