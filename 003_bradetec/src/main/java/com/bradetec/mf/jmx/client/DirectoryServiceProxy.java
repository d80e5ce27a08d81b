/*
 * Client-side JMX proxy that forwards directory-service requests to one remote MBean, named by an
 * ObjectName, by calling invoke with an argument array and a matching array of parameter type
 * names. Nearly every method follows one error pattern: unwrap the failure with mapException,
 * rethrow a few domain exception types as themselves, and wrap anything else in
 * ProxyRuntimeException named after the method. Beyond plain forwarding, the class registers up to
 * three JMX notification listeners (change, FS change and naming) on demand and fans each
 * notification out to local handler sets, removing a listener once its handler collections are
 * empty. It also keeps a logical-to-storage name cache that a naming handler updates, uploads
 * streamed blobs in pieces of up to 1,000,000 bytes, and can repeat a call without limit while its
 * failures trace back to a timeout.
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
 * One instance serves all five interfaces against a single MBean target: the connection and
 * ObjectName are fixed at construction, and every remote call, listener registration and
 * reflective probe uses them. Handler sets, listeners and the name cache belong to the instance.
 * The static signature arrays are shared by all instances and are never modified after class
 * initialization.
 */
public final class DirectoryServiceProxy implements IDirectoryAdminService, IDirectoryFileSystemService, IChunkedBlobStreamer, IBlobSource, IManagementSecurityConfigurator
{
  /**
   * Connection used for every invoke and listener call; it is also probed reflectively for
   * getTraceMask and logMessage, methods its runtime class may or may not have.
   */
  private IRemoteMBeanServer m_server;
  /**
   * Target MBean for every operation; getDomain also derives its result from the domain part of
   * this name.
   */
  private ObjectName m_dsName;
  /**
   * Set when createChangeNotificationListener registers the change listener and cleared by
   * destroyChangeNotificationListener; while it is non-null, further create calls return early, so
   * at most one change listener is added per proxy.
   */
  private NotificationListener m_changeNotificationListener;
  /**
   * Same role as the change listener field, for FS change notifications; managed by the FS create
   * and destroy methods.
   */
  private NotificationListener m_FSChangeNotificationListener;
    /**
     * Same role for naming notifications; managed by createNamingNotificationListener and
     * destroyNameChangeNotificationListener.
     */
    private NotificationListener m_namingListener;
  /**
   * Handlers that receive every element change whatever the element's name. Register and
   * unregister synchronize on this set, and delivery clones it per element so it is not iterated
   * directly.
   */
  private HashSet m_globalChangeHandlers = new HashSet();
    /**
     * FS counterpart of the global change handlers; only FS change notifications reach these.
     */
    private HashSet m_globalFSChangeHandlers = new HashSet();
    /**
     * Naming handlers, which come to include the StorageLogicalMapHandler once setupNamingCache
     * has run. Its monitor also guards m_logicalStorageMap, so cache reads and cache corrections
     * never interleave.
     */
    private HashSet m_nameChangeHandlers = new HashSet();
  /**
   * Maps an element name to a HashSet of handlers for that name only. The key must equal the
   * identity name read in handleElementChange, and a key is removed as soon as its set becomes
   * empty.
   */
  private HashMap m_elementChangeHandlers = new HashMap();
    /**
     * FS counterpart of the keyed handler map, read by handleFSElementChange.
     */
    private HashMap m_FSElementChangeHandlers = new HashMap();
	/**
	 * Notification type that the change listener's filter enables and that its handler checks
	 * again before delivering.
	 */
	private static final String CONFIG_CHANGE_NOTIFICATION_TYPE = "configuration.storage.Change";
	/**
	 * FS change type; the FS listener's filter enables only this type.
	 */
	private static final String CONFIG_FSCHANGE_NOTIFICATION_TYPE = "configuration.storage.FSChange";
	/**
	 * Naming type; the naming listener's filter enables only this type.
	 */
	private static final String CONFIG_NAMING_NOTIFICATION_TYPE = "configuration.storage.Naming";
  /**
   * Built on the first name translation by setupNamingCache and null until then; after that it is
   * read and written only under the m_nameChangeHandlers monitor.
   */
  private LogicalStorageNameMapper m_logicalStorageMap = null;

  /**
   * Only stores the connection and target: no listener is registered and no remote call is made
   * until a handler is registered or an operation is called.
   */
  public DirectoryServiceProxy(IRemoteMBeanServer server, ObjectName ds)
  {
    this.m_server = server;
    this.m_dsName = ds;
  }

  /**
   * Registers at most one change listener per proxy; the early return keeps repeated handler
   * registrations from adding duplicate JMX listeners. It is synchronized on this, the same
   * monitor the unregister methods take before deciding to remove the listener.
   */
  private synchronized void createChangeNotificationListener()
  {
    if (m_changeNotificationListener != null)
    {
      return;
    }
    m_changeNotificationListener = new NotificationListener()
    {
      // The notification is cast to INotification so its attribute map can be read; the value
      // stored under the key Elements is cast to IBasicElement[] and handed to
      // handleElementChange, so a value of any other type throws ClassCastException inside the
      // listener.
      public void handleNotification(Notification notification, Object handback)
      {
		// Repeats the filter's type test, so any other notification type that reaches this
		// listener is ignored.
		if (notification.getType().equals(CONFIG_CHANGE_NOTIFICATION_TYPE))
		{
		  IBasicElement[] substate = (IBasicElement[]) ((INotification)notification).getAttributes().get("Elements");
		  handleElementChange(substate);
		}
      }
    };
    // The filter enables only the change type; the handback passed below is null because the
    // listener never reads it.
    NotificationFilterSupport filter = new NotificationFilterSupport();
    filter.enableType(CONFIG_CHANGE_NOTIFICATION_TYPE);
    // An InstanceNotFoundException, meaning no MBean is registered under m_dsName, is ignored and
    // the method returns normally.
    try
    {
      m_server.addNotificationListener(m_dsName, m_changeNotificationListener,filter,null);
    }
    catch (InstanceNotFoundException e)
    {
    }
  }

  /**
   * Same lazy, once-only registration as the change listener, but for FS change notifications,
   * which go to handleFSElementChange and the FS handler sets.
   */
  private synchronized void createFSChangeNotificationListener()
    {
        if (m_FSChangeNotificationListener != null)
        {
            return;
        }
        // The FS listener reads the same Elements attribute as the change listener, so both
        // notification kinds carry an IBasicElement[] payload.
        m_FSChangeNotificationListener = new NotificationListener()
        {
            public void handleNotification(Notification notification, Object handback)
            {
                if (notification.getType().equals(CONFIG_FSCHANGE_NOTIFICATION_TYPE))
                {
                    IBasicElement[] substate = (IBasicElement[]) ((INotification)notification).getAttributes().get("Elements");
                    handleFSElementChange(substate);
                }
            }
        };
        NotificationFilterSupport filter = new NotificationFilterSupport();
        filter.enableType(CONFIG_FSCHANGE_NOTIFICATION_TYPE);
        try
        {
            m_server.addNotificationListener(m_dsName, m_FSChangeNotificationListener,filter,null);
        }
        catch (InstanceNotFoundException e)
        {
        }
    }
    
  /**
   * Same lazy, once-only registration for naming notifications; here the Elements attribute holds
   * an ArrayList whose entries are cast to INamingNotification in handleNamingChange.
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
      // The list is passed on whole; a value that is not an ArrayList throws ClassCastException
      // inside the listener.
      ArrayList nn = (ArrayList) ((INotification)notification).getAttributes().get("Elements");
      handleNamingChange(nn);
    }
      }
    };
    NotificationFilterSupport filter = new NotificationFilterSupport();
    filter.enableType(CONFIG_NAMING_NOTIFICATION_TYPE);
    try
    {
      m_server.addNotificationListener(m_dsName, m_namingListener,filter,null);
    }
    catch (InstanceNotFoundException e)
    {
    }
  }
  
  /**
   * Removes the change listener if one is set. A missing MBean or an already removed listener is
   * ignored, and the field is cleared either way, so a later registration creates and registers a
   * fresh listener.
   */
  private synchronized void destroyChangeNotificationListener()
  {
    if (m_changeNotificationListener == null)
    {
      return;
    }
    try
    {
      m_server.removeNotificationListener(m_dsName, m_changeNotificationListener);
    }
    catch (InstanceNotFoundException e)
    {
    }
    catch(ListenerNotFoundException ex)
    {}
    m_changeNotificationListener = null;
  }

  /**
   * FS counterpart of destroyChangeNotificationListener, with the same ignore-and-clear handling.
   */
  private synchronized void destroyFSChangeNotificationListener()
    {
        if (m_FSChangeNotificationListener == null)
        {
            return;
        }
        try
        {
            m_server.removeNotificationListener(m_dsName, m_FSChangeNotificationListener);
        }
        catch (InstanceNotFoundException e)
        {
        }
        catch(ListenerNotFoundException ex)
        {}
        m_FSChangeNotificationListener = null;
    }

    /**
     * Called when the naming handler set is empty. Once setupNamingCache has added its
     * StorageLogicalMapHandler, which no caller outside this class holds a reference to, that set
     * no longer becomes empty, so from then on the naming listener stays registered.
     */
    private synchronized void destroyNameChangeNotificationListener()
    {
        if (m_namingListener == null)
        {
            return;
        }
        try
        {
            m_server.removeNotificationListener(m_dsName, m_namingListener);
        }
        catch (InstanceNotFoundException e)
        {
        }
        catch(ListenerNotFoundException ex)
        {}
        m_namingListener = null;
    }
    
  /**
   * Adds a handler for changes to any element. The set's monitor is held while the listener is
   * created, so the lock order is handler set first and this second, the same order the unregister
   * methods use. Registering the same handler twice leaves one entry, because the collection is a
   * HashSet.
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
   * Adds a handler for one element name; the key must equal the identity name that
   * handleElementChange looks up. A handler registered both globally and under a name is still
   * called once per change, since delivery merges both groups into one set.
   */
  public void registerElementChangeHandler(String key, IElementChangeHandler handler)
  {
    synchronized (m_elementChangeHandlers)
    {
      HashSet s = (HashSet)m_elementChangeHandlers.get(key);
      if (s == null)
      {
        // The first handler for a name gets a fresh set, which the put below stores under the key.
        s = new HashSet();
      }
      s.add(handler);
      m_elementChangeHandlers.put(key,s);
      createChangeNotificationListener();
    }
  }

  /**
   * Removes a global handler and drops the JMX change listener only when no global and no keyed
   * handlers remain. Removing a handler that was never added changes nothing but still runs the
   * both-empty check.
   */
  public void unregisterElementChangeHandler(IElementChangeHandler handler)
  {
    synchronized (m_globalChangeHandlers)
    {
      m_globalChangeHandlers.remove(handler);
      // Taken after the set's monitor, matching registration, and held while both collections'
      // sizes are read and the listener is removed.
      synchronized (this)
      {
        if (m_globalChangeHandlers.size() == 0 && m_elementChangeHandlers.size() == 0)
        {
          destroyChangeNotificationListener();
        }
      }
    }
  }

  

  /**
   * An unknown key returns at once without touching the listener. Removing the last handler for a
   * key deletes the key, which is what lets the both-empty check below succeed once every keyed
   * registration is gone.
   */
  public void unregisterElementChangeHandler(String key, IElementChangeHandler handler)
  {
    synchronized (m_elementChangeHandlers)
    {
      HashSet s = (HashSet)m_elementChangeHandlers.get(key);
      if (s == null)
      {
        return;
      }
      s.remove(handler);
      if (s.size() == 0)
      {
        m_elementChangeHandlers.remove(key);
      }
      else
      {
        m_elementChangeHandlers.put(key,s);
      }
      synchronized (this)
      {
        if (m_globalChangeHandlers.size() == 0 && m_elementChangeHandlers.size() == 0)
        {
          destroyChangeNotificationListener();
        }
      }
    }
  }

  /**
   * Delivers each element of one change notification separately, in array order. For each element
   * the recipients are the global handlers plus those registered under the element's identity
   * name, merged into one set so each handler runs once per element. An exception from a handler
   * propagates and stops delivery of the remaining elements. A null array throws
   * NullPointerException at the loop test.
   */
  public void handleElementChange(IBasicElement[] val)
  {
    for (int i = 0; i < val.length; i++)
    {
      boolean deliver = true;
      boolean r = false;
      IBasicElement element = val[i];
      // Envelopes carry delivery flags: a DRE property suppresses the element entirely, and an R
      // property marks it as a replacement. Only the enveloped element, not the envelope, reaches
      // the handlers.
      if (element instanceof IEnvelope)
      {
        IEnvelope e = (IEnvelope)element;
        deliver = e.getProperty("DRE") == null;
        r = e.getProperty("R") != null;
        element = e.getEnvelopedElement();
      }
      if (deliver)
      {
        // Example: an enveloped element that is neither an IDeltaElement nor deleted, with R
        // present, reaches the handlers with change type 3; without R it would report 0.
        ElementChange ec = new ElementChange(element,r);
        // Cloning keeps the keyed handlers added below out of the shared global set, and lets a
        // handler register or unregister handlers during delivery without disturbing this
        // iteration.
        HashSet notify = (HashSet)m_globalChangeHandlers.clone();
        // The lookup key is the identity name, so keyed handlers must be registered under exactly
        // that string to receive this element.
        String key = element.getIdentity().getName();
        HashSet p = (HashSet) m_elementChangeHandlers.get(key);
        if (p != null)
        {
          Iterator other = p.iterator();
          while (other.hasNext())
          {
            notify.add(other.next());
          }
        }
        Iterator handlers = notify.iterator();
        while (handlers.hasNext())
        {
          IElementChangeHandler handler = (IElementChangeHandler)handlers.next();
          handler.handleElementChange(ec);
        }
      }
    }
  }

  
    
    /**
     * Applies the same envelope and delivery rules as handleElementChange but reads the FS handler
     * sets, so change and FS change handlers stay separate even for the same element name.
     */
    public void handleFSElementChange(IBasicElement[] val)
    {
        for (int i = 0; i < val.length; i++)
        {
            boolean deliver = true;
            boolean r = false;
            IBasicElement element = val[i];
            if (element instanceof IEnvelope)
            {
                IEnvelope e = (IEnvelope)element;
                deliver = e.getProperty("DRE") == null;
                r = e.getProperty("R") != null;
                element = e.getEnvelopedElement();
            }
            if (deliver)
            {
                ElementChange ec = new ElementChange(element,r);
                // The global FS set is cloned for the same reason as in handleElementChange: keyed
                // FS handlers must not be added to the shared set.
                HashSet notify = (HashSet)m_globalFSChangeHandlers.clone();
                String key = element.getIdentity().getName();
                HashSet p = (HashSet) m_FSElementChangeHandlers.get(key);
                if (p != null)
                {
                    Iterator other = p.iterator();
                    while (other.hasNext())
                    {
                        notify.add(other.next());
                    }
                }
                Iterator handlers = notify.iterator();
                while (handlers.hasNext())
                {
                    IElementChangeHandler handler = (IElementChangeHandler)handlers.next();
                    handler.handleElementChange(ec);
                }
            }
        }
    }

    /**
     * Passes each naming notification, in list order, to every registered naming handler. The set
     * is cloned per notification, so a handler that registers or unregisters handlers does not
     * disturb the loop. Once the name cache exists, StorageLogicalMapHandler is among the
     * recipients.
     */
    public void handleNamingChange(ArrayList val)
    {
        for (int i = 0; i < val.size(); i++)
        {
            INamingNotification nn = (INamingNotification)val.get(i);
            Iterator handlers = ((HashSet)m_nameChangeHandlers.clone()).iterator();
            while (handlers.hasNext())
            {
                INameChangeHandler handler = (INameChangeHandler)handlers.next();
                handler.onNamingNotification(nn);
            }
        }
    }
    
    /**
     * Computed locally, with no remote call: returns the part of the ObjectName's domain before
     * the first dot. Example: Dom1.Sub gives Dom1, a domain without a dot comes back whole, and a
     * leading dot is skipped, so .Sub gives Sub.
     */
    public String getDomain()
    {
        try
        {
            // An empty domain makes nextToken throw NoSuchElementException; that type has no
            // getTargetException, so mapException returns it unchanged and it is wrapped in
            // ProxyRuntimeException below.
            return new StringTokenizer(m_dsName.getDomain(),".").nextToken();
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            // Only ManagementPermissionDeniedException escapes as itself here; every other failure
            // becomes a ProxyRuntimeException.
            if (mapped instanceof ManagementPermissionDeniedException)
            {
                throw (ManagementPermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getDomain failed: " + mapped.toString());
        }
    }

  /**
   * Requests the service version through invokeContinuously, so a timeout leads to another attempt
   * without limit, while any other failure is mapped and thrown. The reply is unboxed from Integer
   * after invokeContinuously returns, so a null reply throws NullPointerException that no mapping
   * handles.
   */
  public int retryGetDirectoryServiceVersion()
  throws DirectoryServiceException
  {
        return ((Integer) invokeContinuously("getDirectoryServiceVersion", new Object[0], new String[0])).intValue();
  }
    
  /**
   * Single attempt that rethrows no typed exception: every failure, including a null reply unboxed
   * inside the try, is mapped and wrapped in ProxyRuntimeException. The message is built from the
   * original exception, not the mapped one.
   */
  public int getDirectoryServiceVersion()
  {
    try
    {
      return ((Integer)m_server.invoke(m_dsName,
                                       "getDirectoryServiceVersion",
                                       new Object[0],
                                       new String[0])).intValue();
    }
    catch (Exception e)
    {
      throw new ProxyRuntimeException(mapException(e), "DirectoryServiceProxy.getDirectoryServiceVersion failed: " + e.toString());
    }
  }
  
  /**
   * Same single-attempt, wrap-everything handling as getDirectoryServiceVersion, but the String
   * reply is returned as it is, so a null reply reaches the caller as null.
   */
  public String getDirectoryServiceReleaseVersion()
  {
    try
    {
      return (String)m_server.invoke(m_dsName,
                                       "getDirectoryServiceReleaseVersion",
                                       new Object[0],
                                       new String[0]);
    }
    catch (Exception e)
    {
      throw new ProxyRuntimeException(mapException(e), "DirectoryServiceProxy.getDirectoryServiceReleaseVersion failed: " + e.toString());
    }
  }
  
  /**
   * Shows the error pattern used by most methods: unwrap with mapException, rethrow
   * DirectoryServiceException or ConfigurePermissionDeniedException as themselves, and wrap
   * anything else, such as a ClassCastException from a reply of the wrong type, in
   * ProxyRuntimeException.
   */
  public IView getView()
    throws DirectoryServiceException
  {
    try
    {
      return (IView)m_server.invoke(m_dsName,
                                    "getView",
                                    new Object[0],
                                    new String[0]);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getView failed: " + mapped.toString());
    }
  }

  /**
   * The MBean server chooses the operation from these type names rather than from the runtime
   * classes of the arguments; setViewGetToken reuses this array because its single parameter has
   * the same type.
   */
  private static final String[] SET_VIEW_SIGNATURE = new String[]{IDeltaView.class.getName()};
  
  /**
   * Also passes VersionOutofSyncException through unchanged, so callers can tell a stale view
   * apart from other service errors.
   */
  public IView setView(IDeltaView view)
    throws DirectoryServiceException, VersionOutofSyncException
  {
    try
    {
      return (IView)m_server.invoke(m_dsName,
                                    "setView",
                                    new Object[] {view},
                                    SET_VIEW_SIGNATURE);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof VersionOutofSyncException)
        {
            throw (VersionOutofSyncException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setView failed: " + mapped.toString());
    }
  }

  /**
   * Same arguments and signature as setView, sent to a different operation; the reply is cast to
   * INextVersionToken instead of IView.
   */
  public INextVersionToken setViewGetToken(IDeltaView view)
    throws DirectoryServiceException, VersionOutofSyncException
  {
    try
    {
        return (INextVersionToken)m_server.invoke(m_dsName,
                                    "setViewGetToken",
                                    new Object[] {view},
                                    SET_VIEW_SIGNATURE);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof VersionOutofSyncException)
        {
            throw (VersionOutofSyncException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setViewGetToken failed: " + mapped.toString());
    }
  }

  /**
   * Lists the Boolean wrapper type because the flag travels as a boxed object; the two-argument
   * getBlob reuses this pair for its name and follow flag.
   */
  private static final String[] GET_ELEMENT_STRING_BOOLEAN_SIGNATURE = new String [] {
    String.class.getName(),
    Boolean.class.getName()
  };
  
  /**
   * The follow flag is boxed with new Boolean so that the argument matches the Boolean entry in
   * the signature.
   */
  public IDirElement getElement(String name, boolean follow)
    throws DirectoryServiceException
  {
    try
    {
      return (IDirElement)m_server.invoke(m_dsName,
                                          "getElement",
                                          new Object[] {name,
                                                        new Boolean(follow)},
                                          GET_ELEMENT_STRING_BOOLEAN_SIGNATURE);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getElement failed: " + mapped.toString());
    }
  }

    /**
     * Long, String, IElementIdentity; both getElementIfUpdated methods box the version into a Long
     * to match the first entry.
     */
    private static final String[] GET_ELEMENT_IF_UPDATED_SIGNATURE = new String [] {
        Long.class.getName(),
        String.class.getName(),
        IElementIdentity.class.getName()
    };
    
    /**
     * Retrying form of getElementIfUpdated: the caller is blocked for as long as each attempt
     * fails with a timeout, and any other failure is thrown as invokeContinuously maps it.
     */
    public IDirElement[] retryGetElementIfUpdated(long version, String name, IElementIdentity id)
    throws DirectoryServiceException
    {
        return (IDirElement[]) invokeContinuously("getElementIfUpdated",
                                        new Object[] {new Long(version), name, id},
                                        GET_ELEMENT_IF_UPDATED_SIGNATURE);
    }

    /**
     * Single-attempt form with the usual mapping; the reply array is returned exactly as received.
     */
    public IDirElement[] getElementIfUpdated(long version, String name, IElementIdentity id)
        throws DirectoryServiceException
    {
        try
        {
            return (IDirElement[])m_server.invoke(m_dsName,
                "getElementIfUpdated",
                new Object[] {new Long(version), name, id},
                GET_ELEMENT_IF_UPDATED_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getElementIfUpdated failed: " + mapped.toString());
        }
    }
    
  /**
   * Three-entry form of the getElement signature, which adds a Boolean for ordered properties.
   */
  private static final String[] GET_ELEMENT_STRING_TWO_BOOLEANS_SIGNATURE = new String [] {
    String.class.getName(),
    Boolean.class.getName(),
    Boolean.class.getName()
  };
  
  /**
   * Overload chosen remotely by its three-entry signature; error handling matches the two-argument
   * form, including the same method name in the wrapped message.
   */
  public IDirElement getElement(String name, boolean follow, boolean orderedProperties)
    throws DirectoryServiceException
  {
    try
    {
        return (IDirElement)m_server.invoke(m_dsName,
                                            "getElement",
                                            new Object[] {name,
                                                          new Boolean(follow),
                                                          new Boolean(orderedProperties)},
                                            GET_ELEMENT_STRING_TWO_BOOLEANS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getElement failed: " + mapped.toString());
        }
    }

  private static final String[] GET_ELEMENTS_SIGNATURE = new String[] {
    Query.class.getName(),
    Boolean.class.getName()
  };
  /**
   * The Query object and the boxed flag are the only arguments; the reply is cast to
   * IDirElement[].
   */
  public IDirElement[] getElements(Query query, boolean orderedProperties) throws DirectoryServiceException
  {
    try
    {
      return (IDirElement[])m_server.invoke(m_dsName,
                                            "getElements",
                                            new Object[] {query,new Boolean(orderedProperties)},
                                            GET_ELEMENTS_SIGNATURE);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getElements failed: " + mapped.toString());
    }
  }

  private static final String[] GET_ELEMENTS_WITH_FLAGS_SIGNATURE = new String[] {
          Query.class.getName(),
          Boolean.class.getName(),
          Boolean.class.getName()
    };
    /**
     * Overload that adds the template flag; the three-entry signature selects the matching remote
     * getElements.
     */
    public IDirElement[] getElements(Query query, boolean orderedProperties, boolean includeTemplates) throws DirectoryServiceException
    {
        try
        {
            return (IDirElement[])m_server.invoke(m_dsName,
                                                "getElements",
                                                new Object[] {query,new Boolean(orderedProperties),new Boolean(includeTemplates)},
                                                GET_ELEMENTS_WITH_FLAGS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getElements failed: " + mapped.toString());
        }
    }

    private static final String[] LOGICAL_TO_STORAGE_SIGNATURE = new String[] {
        String.class.getName()
    };
    
  /**
   * Translates a logical path to a storage name, looking in the local cache first. The whole
   * lookup runs under the naming handler set's monitor, the lock StorageLogicalMapHandler also
   * takes, so a rename or delete notification cannot change the cache between a miss and the
   * store. Example: the first call for a path misses, asks the service and records the pair; a
   * repeat call returns the cached value with no remote call.
   */
  public String logicalToStorage(String path)
    throws DirectoryServiceException
  {
    try
    {
      synchronized (m_nameChangeHandlers)
      {
        // On the first translation this also fetches the whole storage-to-logical map and
        // registers the naming handler that keeps the cache current.
        setupNamingCache();
        String result = m_logicalStorageMap.logicalToStorage(path);
        // A null from the cache means no entry; the service's answer, null or not, is then passed
        // to set and returned.
        if (result == null)
        {
          result = (String)m_server.invoke(m_dsName,
                                           "logicalToStorage",
                                           new Object[] {path},
                                           LOGICAL_TO_STORAGE_SIGNATURE);
          m_logicalStorageMap.set(path, result);
        }
        return result;
      }
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.logicalToStorage failed: " + mapped.toString());
    }
  }

  private static final String[] STORAGE_TO_LOGICAL_SIGNATURE = new String[] {
    String.class.getName()
  };
  
  /**
   * Reverse of logicalToStorage under the same lock and with the same lazy setup. On a miss the
   * pair is stored with the logical name first, the argument order logicalToStorage also uses.
   */
  public String storageToLogical(String path)
    throws DirectoryServiceException
  {
    try
    {
      synchronized (m_nameChangeHandlers)
      {
        setupNamingCache();
        String result = m_logicalStorageMap.storageToLogical(path);
        if (result == null)
        {
          result = (String)m_server.invoke(m_dsName,
                                           "storageToLogical",
                                           new Object[] {path},
                                           STORAGE_TO_LOGICAL_SIGNATURE);
          m_logicalStorageMap.set(result, path);
        }
        return result;
      }
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.storageToLogical failed: " + mapped.toString());
    }
  }

  /**
   * Used by the three-argument getBlob further down; the Integer entry carries its limit.
   */
  private static final String[] GET_PARTIAL_BLOB_SIGNATURE = new String [] {
    String.class.getName(),
    Boolean.class.getName(),
    Integer.class.getName()
  };
  
  /**
   * Rebuilds the reply as a new local Blob holding the same element and bytes, with this proxy,
   * which implements IBlobSource and IChunkedBlobStreamer, passed as the third constructor
   * argument.
   */
  public IBlob getBlob(String name, boolean follow)
    throws DirectoryServiceException
  {
    try
    {
      IBlob blob = (IBlob)m_server.invoke(m_dsName,
                                        "getBlob",
                                        new Object[] {name,
                                                      new Boolean(follow)},
                                        GET_ELEMENT_STRING_BOOLEAN_SIGNATURE);
      // Checked before rebuilding, because reading the element and bytes of a null reply would
      // throw NullPointerException.
      if (blob == null) { return null; }
      return new Blob(blob.getElement(),blob.getBlobBytes(),this);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getBlob failed: " + mapped.toString());
    }
  }

  private static final String[] SET_BACKUP_SIGNATURE = new String[] {
    Boolean.class.getName()
  };

  /**
   * Rethrows only DirectoryServiceException as itself; any other failure, permission failures
   * included, is wrapped in ProxyRuntimeException.
   */
  public void setBackupState(boolean state)
    throws DirectoryServiceException
  {
    try
    {
      m_server.invoke(m_dsName,
                      "setBackupState",
                      new Object[] {new Boolean(state)},
                      SET_BACKUP_SIGNATURE);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setBackupState failed: " + mapped.toString());
    }
  }
  
  private static final String[] DETACH_BLOB_SIGNATURE = new String [] {
    IDeltaDirElement.class.getName(),
    IDeltaView.class.getName()
  };

  /**
   * Sends the delta element and the view it belongs to; the operation returns nothing, so success
   * is shown only by the absence of an exception.
   */
  public void detachBlob(IDeltaDirElement element, IDeltaView view)
    throws DirectoryServiceException
  {
    try
    {
      m_server.invoke(m_dsName,
                      "detachBlob",
                      new Object[] {element,view},
                      DETACH_BLOB_SIGNATURE);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.detachBlob failed: " + mapped.toString());
    }
  }
    private static final String[] GET_ELEMENT_STRING_TWO_BOOLEANS_COPY_SIGNATURE = new String [] {
    String.class.getName(),
    Boolean.class.getName(),
    Boolean.class.getName()
  };
  
  private static final String[] GET_ALL_ELEMENTS_SIGNATURE = new String[] {
    String.class.getName(),
    Boolean.class.getName()
  };
  /**
   * Fetches all elements for name in one call, with the follow flag boxed to match the signature.
   */
  public IDirElement[] getAllElements(String name, boolean follow) throws DirectoryServiceException
  {
    try
    {
      return (IDirElement[])m_server.invoke(m_dsName,
                                            "getAllElements",
                                            new Object[] {name,new Boolean(follow)},
                                            GET_ALL_ELEMENTS_SIGNATURE);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getAllElements failed: " + mapped.toString());
    }
  }

    /**
     * Same arguments and signature as getAllElements, but the reply is a compressed byte array
     * that ZipUtils.fromZippedBytes turns back into the element array locally. An exception thrown
     * while decoding is caught by the same handler and wrapped like a remote failure.
     */
    public IDirElement[] getAllElementsCompressed(String name, boolean follow) throws DirectoryServiceException
    {
        try
        {
            return ZipUtils.fromZippedBytes((byte[])m_server.invoke(m_dsName,
                "getAllElementsCompressed",
                new Object[] {name, new Boolean(follow)},
                GET_ALL_ELEMENTS_SIGNATURE));
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getAllElementsCompressed failed: " + mapped.toString());
        }
    }
    
    private static final String[] GET_ALL_ELEMENTS_TWO_BOOLEANS_SIGNATURE = new String [] {
        String.class.getName(),
        Boolean.class.getName(),
        Boolean.class.getName()
    };
    
    private static final String[] SET_ELEMENT_SIGNATURE = new String [] {
    IBasicElement.class.getName(),
    IDeltaView.class.getName()
  };
  
  /**
   * Writes one element within the given view and returns the token the service issues for the next
   * version.
   */
  public INextVersionToken setElement(IBasicElement element, IDeltaView view)
    throws DirectoryServiceException
  {
    
    try
    {
        return (INextVersionToken)m_server.invoke(m_dsName,
                                "setElement",
                                new Object[] {element,view},
                                SET_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setElement failed: " + mapped.toString());
        }
    }

  private static final String[] SET_ELEMENT_RELVERS_SIGNATURE = new String [] {
    String.class.getName(),
    String.class.getName()
  };
  
  /**
   * Sends a path and a version string; no reply is expected.
   */
  public void setElementReleaseVersion(String path,String version)
    throws DirectoryServiceException
  {
        try
        {
            m_server.invoke(m_dsName,
                            "setElementReleaseVersion",
                            new Object[] {path,version},
                            SET_ELEMENT_RELVERS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setElementReleaseVersion failed: " + mapped.toString());
        }
  }
  
 
  /**
   * Array parameter types appear as the JVM names that Class.getName returns for array classes.
   */
  private static final String[] SET_ELEMENTS_SIGNATURE = new String []
  {
    IBasicElement[].class.getName(),
    String[].class.getName(),
    IDeltaView.class.getName()
  };
  
  /**
   * Sends the elements and paths as two separate array arguments in one call, with the view; this
   * method does not check their lengths or pair them itself.
   */
  public INextVersionToken setElements(IBasicElement[] elements, String[] paths,IDeltaView view)
    throws DirectoryServiceException
  {
        try
        {
            return (INextVersionToken)m_server.invoke(m_dsName,
                                "setElements",
                                new Object[] {elements,paths, view},
                                SET_ELEMENTS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setElements failed: " + mapped.toString());
        }
  }

    private static final String[] UPGRADE56_SIGNATURE = new String[]
    {
        String.class.getName(),
        String.class.getName()
    };
    
    /**
     * Forwards the source and path to the remote operation of the same name; all the work happens
     * on the service side.
     */
    public void upgrade5to6(String source,String path)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                            "upgrade5to6",
                            new Object[] {source, path},
                            UPGRADE56_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.upgrade5to6 failed: " + mapped.toString());
        }
    }
    
  /**
   * Used by the byte-array attachBlob, which sends a whole blob in one call; the stream form uses
   * APPEND_BLOB_SIGNATURE instead.
   */
  private static final String[] ATTACH_BLOB_SIGNATURE = new String [] {
    IBasicElement.class.getName(),
    byte[].class.getName(),
    IDeltaView.class.getName()
  };

  /**
   * Uploads a stream as a series of appendBlob calls of up to 1,000,000 bytes each. Each call
   * carries the piece's starting offset and a flag that is true only for the piece in which end of
   * stream was seen. Example: 2,500,000 bytes go out as pieces at offsets 0, 1,000,000 and
   * 2,000,000, only the last (500,000 bytes) flagged true. The stream is read to its end but not
   * closed.
   */
  public void attachBlob(IBasicElement element,InputStream stream,IDeltaView view)
    throws DirectoryServiceException
  {
        // Rejected before any remote call, so no partial upload is ever started for a null stream.
        if (stream == null)
        {
            throw new DirectoryServiceException("The blob stream object cannot be null.");
        }
    
        try
        {
          // The buffer is as large as one piece; bytes are still read one at a time, and the
          // buffer spares each read a trip to the underlying stream.
          BufferedInputStream in = new BufferedInputStream(stream,1000000);
          int count = 0;
          // limit holds the last value returned by read(); -1 marks end of stream and ends both
          // loops.
          int limit = 0;
          while (limit != -1)
          {
            int k = 0;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Stops at 1,000,000 bytes or at end of stream, whichever comes first. An empty stream
            // produces one empty piece at offset 0 flagged true.
            while (k < 1000000 && limit != -1)
            {
              limit = in.read();
              if (limit != -1)
              {
                os.write(limit);
                k++;
              }
            }
            os.close();
            byte[] data = os.toByteArray();
            // A stream of exactly 1,000,000 bytes fills the first piece without seeing -1, so that
            // piece goes out flagged false, followed by an empty piece at offset 1,000,000 flagged
            // true.
            if (limit == -1)
            {
              // The two branches send identical arguments except for the Boolean last-piece flag.
              m_server.invoke(m_dsName,
                                       "appendBlob",
                                       new Object[] {element,data,new Integer(count),new Boolean(true),view},
                                       APPEND_BLOB_SIGNATURE);
            }
            else
            {
              m_server.invoke(m_dsName,
                                       "appendBlob",
                                       new Object[] {element,data,new Integer(count),new Boolean(false),view},
                                       APPEND_BLOB_SIGNATURE);                 
            }
            // Advances the offset by the length of the piece just sent, so each call tells the
            // service where its bytes start.
            count += data.length;
          }
      }

        catch (Exception e)
        {
            // A failure on any piece stops the upload; pieces already sent are not undone here.
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.attachBlob failed: " + mapped.toString());
        }
    }

  /**
   * Declared after its first use; because it is a static final set during class initialization, it
   * is filled in before any instance method can run.
   */
  private static final String[] APPEND_BLOB_SIGNATURE = new String [] {
    IBasicElement.class.getName(),
    byte[].class.getName(),
    Integer.class.getName(),
    Boolean.class.getName(),
    IDeltaView.class.getName()
  };

  /**
   * Sends the whole array in a single attachBlob call with no splitting into pieces; a null array
   * is rejected locally with DirectoryServiceException.
   */
  public void attachBlob(IBasicElement element,byte[] blob,IDeltaView view)
    throws DirectoryServiceException
  {
        if (blob == null)
        {
            throw new DirectoryServiceException("The blob object cannot be null.");
        }

        try
        {
            m_server.invoke(m_dsName,
                            "attachBlob",
                            new Object[] {element,blob,view},
                            ATTACH_BLOB_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.attachBlob failed: " + mapped.toString());
        }
    }

  /**
   * A String plus a view; unSubclassElement reuses this array because its parameters have the same
   * types.
   */
  private static final String[] DELETE_ELEMENT_SIGNATURE = new String [] {
    String.class.getName(),
    IDeltaView.class.getName()
  };
  
  /**
   * Returns the identity of the deleted element as the service reports it;
   * VersionOutofSyncException passes through unchanged.
   */
  public IElementIdentity deleteElement(String path, IDeltaView view)
    throws DirectoryServiceException, VersionOutofSyncException
  {
    
        try
        {
            return (IElementIdentity)m_server.invoke(m_dsName,
                                "deleteElement",
                                new Object[] {path,view},
                                DELETE_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.deleteElement failed: " + mapped.toString());
        }

  }


  /**
   * Uses the delete signature but names the unSubclassElement operation; the wrapped message
   * writes the method name in lower case.
   */
  public void unSubclassElement(String path, IDeltaView view)
    throws DirectoryServiceException, VersionOutofSyncException
  {
        try
        {
            m_server.invoke(m_dsName,
                            "unSubclassElement",
                            new Object[] {path,view},
                            DELETE_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.unsubclassElement failed: " + mapped.toString());
        }
    }

  private static final String[] CLONE_ELEMENT_SIGNATURE = new String[]
  {
      String.class.getName(),
      String.class.getName(),
      IDeltaView.class.getName()
  };
  
    /**
     * The four cloneElement overloads differ only in whether the source is a name or an element
     * object and whether a deep flag is sent; the remote overload is chosen by the signature
     * array.
     */
    public IDirElement cloneElement (String oldName, String newName, IDeltaView view)
      throws DirectoryServiceException
  {
      try
      {
          return (IDirElement)m_server.invoke(m_dsName,
                            "cloneElement",
                            new Object[] {oldName,newName,view},
                            CLONE_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.cloneElement failed: " + mapped.toString());
        }
  }
    
    private static final String[] CLONE_ELEMENT_BASIC_SIGNATURE = new String[]
    {
        IBasicElement.class.getName(),
        String.class.getName(),
        IDeltaView.class.getName()
    };  

  /**
   * Element-object source without a deep flag; subclassElement reuses this signature.
   */
  public IDirElement cloneElement(IBasicElement element, String newName, IDeltaView view)
    throws DirectoryServiceException, VersionOutofSyncException
  {
        try
        {
            return (IDirElement)m_server.invoke(m_dsName,
                                "cloneElement",
                                new Object[] {element,newName, view},
                                CLONE_ELEMENT_BASIC_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.cloneElement failed: " + mapped.toString());
        }
    }
    
  private static final String[] CLONE_ELEMENT_BOOLEAN_SIGNATURE = new String[] {
        String.class.getName(),
        String.class.getName(),
        Boolean.class.getName(),
        IDeltaView.class.getName()
  };
  
    /**
     * Name source with the deep flag boxed as Boolean, matching the third entry of its signature.
     */
    public IDirElement cloneElement(String oldName, String newName, boolean deep, IDeltaView view)
      throws DirectoryServiceException
  {
      try
      {
          return (IDirElement)m_server.invoke(m_dsName,
                            "cloneElement",
                            new Object[] {oldName,newName,new Boolean(deep),view},
                            CLONE_ELEMENT_BOOLEAN_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.cloneElement failed: " + mapped.toString());
        }
    }
  
  private static final String[] CLONE_ELEMENT_BASIC_BOOLEAN_SIGNATURE = new String[]
  {
        IBasicElement.class.getName(),
        String.class.getName(),
        Boolean.class.getName(),
        IDeltaView.class.getName()
  };
  /**
   * Element-object source with the deep flag; error handling is the same as in the other clone
   * forms.
   */
  public IDirElement cloneElement(IBasicElement element, String newName, boolean deep, IDeltaView view)
    throws DirectoryServiceException, VersionOutofSyncException
  {
    try
      {
          return (IDirElement)m_server.invoke(m_dsName,
                                "cloneElement",
                                new Object[] {element,newName, new Boolean(deep),view},
                                CLONE_ELEMENT_BASIC_BOOLEAN_SIGNATURE);
        }
      catch (Exception e)
      {
          Exception mapped = mapException(e);
          if (mapped instanceof DirectoryServiceException)
          {
              throw (DirectoryServiceException)mapped;
          }
          if (mapped instanceof ConfigurePermissionDeniedException)
          {
              throw (ConfigurePermissionDeniedException)mapped;
          }
          throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.cloneElement failed: " + mapped.toString());
      }
  }

  /**
   * Same parameter types as the element-based cloneElement, so it shares
   * CLONE_ELEMENT_BASIC_SIGNATURE while naming a different operation.
   */
  public IDirElement subclassElement(IBasicElement element, String newName, IDeltaView view)
    throws DirectoryServiceException, VersionOutofSyncException
  {
      try
      {
          return (IDirElement)m_server.invoke(m_dsName,
                                "subclassElement",
                                new Object[] {element,newName, view},
                                CLONE_ELEMENT_BASIC_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.subclassElement failed: " + mapped.toString());
        }

  }

  
  private static final String[] GET_IDENTITY_SIGNATURE = new String [] {
    String.class.getName()
  };
  /**
   * Returns whatever identity object the service reports for path, typed as IIdentity.
   */
  public IIdentity getIdentity(String path)
    throws DirectoryServiceException
  {
      try
      {
          return (IIdentity)m_server.invoke(m_dsName,
                                    "getIdentity",
                                    new Object[] {path},
                                    GET_IDENTITY_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getIdentity failed: " + mapped.toString());
        }
  }

  private static final String[] LIST_ALL_SIGNATURE = new String [] {
    String.class.getName()
  };
  
    /**
     * Lists every identity under path in one call; listDirectories and listElements below each
     * return a narrower result type.
     */
    public IIdentity[] listAll(String path)
      throws DirectoryServiceException
  {
        try
        {
            return (IIdentity[])m_server.invoke(m_dsName,
                                      "listAll",
                                      new Object[] {path},
                                      LIST_ALL_SIGNATURE);
          }
          catch (Exception e)
          {
              Exception mapped = mapException(e);
              if (mapped instanceof DirectoryServiceException)
              {
                  throw (DirectoryServiceException)mapped;
              }
              if (mapped instanceof ConfigurePermissionDeniedException)
              {
                  throw (ConfigurePermissionDeniedException)mapped;
              }
              throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.listAll failed: " + mapped.toString());
          }
  }

  private static final String[] LIST_DIRECTORIES_SIGNATURE = new String [] {
    String.class.getName()
  };
  
  /**
   * Returns only directory identities, cast to IDirIdentity[].
   */
  public IDirIdentity[] listDirectories(String path)
    throws DirectoryServiceException
  {
      try
      {
          return (IDirIdentity[])m_server.invoke(m_dsName,
                                        "listDirectories",
                                        new Object[] {path},
                                        LIST_DIRECTORIES_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.listDirectories failed: " + mapped.toString());
        }
  }

  private static final String[] LIST_ELEMENTS_SIGNATURE = new String [] {
    String.class.getName()
  };

  /**
   * Returns only element identities, cast to IElementIdentity[].
   */
  public IElementIdentity[] listElements(String path)
    throws DirectoryServiceException
  {
      try
      {
          return (IElementIdentity[])m_server.invoke(m_dsName,
                                        "listElements",
                                        new Object[] {path},
                                        LIST_ELEMENTS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.listElements failed: " + mapped.toString());
        }
  }

  private static final String[] CREATE_DIRECTORY_SIGNATURE = new String [] {
    String.class.getName()
  };

  /**
   * Void operation: any value returned by invoke is discarded, and success is shown only by the
   * absence of an exception.
   */
  public void createDirectory(String path)
    throws DirectoryServiceException
  {
        try
        {
            m_server.invoke(m_dsName,
                            "createDirectory",
                            new Object[] {path},
                            CREATE_DIRECTORY_SIGNATURE);
            return;
        }            
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.createDirectory failed: " + mapped.toString());
        }
  }

  private static final String[] DELETE_DIRECTORY_SIGNATURE = new String [] {
    String.class.getName()
  };

  /**
   * One-argument form; the overload below adds a view and uses its own two-entry signature.
   */
  public void deleteDirectory(String path)
    throws DirectoryServiceException
  {
      try
      {
          m_server.invoke(m_dsName,
                                        "deleteDirectory",
                                        new Object[] {path},
                                        DELETE_DIRECTORY_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.deleteDirectory failed: " + mapped.toString());
        }
    }

  private static final String[] DELETE_DIRECTORY_VIEW_SIGNATURE = new String [] {
    String.class.getName(),
    IDeltaView.class.getName()
  };

  /**
   * Deletes the directory within the given view; handling matches the one-argument form.
   */
  public void deleteDirectory(String path,IDeltaView view)
    throws DirectoryServiceException
  {
        try
        {
            m_server.invoke(m_dsName,
                                      "deleteDirectory",
                                      new Object[] {path,view},
                                      DELETE_DIRECTORY_VIEW_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.deleteDirectory failed: " + mapped.toString());
        }
  }

  private static final String[] EXPORT_ELEMENT_TO_XML_SIGNATURE = new String [] {
    String.class.getName()
  };
  /**
   * Returns the XML text produced by the service; exportDSBootFileString reuses this one-String
   * signature.
   */
  public String exportElementToXML(String path)
    throws DirectoryServiceException
  {
      try
      {
          return (String)m_server.invoke(m_dsName,
                                        "exportElementToXML",
                                        new Object[] {path},
                                        EXPORT_ELEMENT_TO_XML_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.exportElementToXML failed: " + mapped.toString());
        }
  }

    /**
     * Same single-String signature as exportElementToXML, sent to a different operation, with the
     * same String reply type.
     */
    public String exportDSBootFileString(String path)
      throws DirectoryServiceException
  {
        try
        {
            return (String)m_server.invoke(m_dsName,
                                      "exportDSBootFileString",
                                      new Object[] {path},
                                      EXPORT_ELEMENT_TO_XML_SIGNATURE);
          }
          catch (Exception e)
          {
              Exception mapped = mapException(e);
              if (mapped instanceof DirectoryServiceException)
              {
                  throw (DirectoryServiceException)mapped;
              }
              if (mapped instanceof ConfigurePermissionDeniedException)
              {
                  throw (ConfigurePermissionDeniedException)mapped;
              }
              throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.exportDSBootFileString failed: " + mapped.toString());
          }
  }

  private static final String[] EXPORT_DIRECTORY_TO_XML_SIGNATURE = new String [] {
    String.class.getName()
  };
  /**
   * Unlike the element export, passes ManagementPermissionDeniedException through instead of
   * ConfigurePermissionDeniedException.
   */
  public String exportDirectoryToXML(String path)
    throws DirectoryServiceException
  {
      try
      {
          return (String)m_server.invoke(m_dsName,
                                        "exportDirectoryToXML",
                                        new Object[] {path},
                                        EXPORT_DIRECTORY_TO_XML_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ManagementPermissionDeniedException)
            {
                throw (ManagementPermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.exportDirectoryToXML failed: " + mapped.toString());
        }
  }

  /**
   * Takes no arguments and declares no checked exceptions; a permission failure arrives as
   * ManagementPermissionDeniedException and any other failure as ProxyRuntimeException.
   */
  public void dumpContentsToXML() {
      try
      {
          m_server.invoke(m_dsName,
                                        "dumpContentsToXML",
                                        IEmptyArray.EMPTY_OBJECT_ARRAY,
                                        IEmptyArray.EMPTY_STRING_ARRAY);
          return;
      }
      catch (Exception e)
      {
          Exception mapped = mapException(e);
          if (mapped instanceof ManagementPermissionDeniedException)
          {
              throw (ManagementPermissionDeniedException)mapped;
          }
          throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.dumpContentsToXML failed: " + mapped.toString());
      }
}
  
  private static final String[] IMPORT_FROM_XML_SIGNATURE = new String [] {
    String.class.getName()
  };
  /**
   * The only operation here that passes InvalidXMLException through unchanged, so callers can tell
   * malformed input apart from other service errors.
   */
  public void importFromXML(String data)
    throws DirectoryServiceException, InvalidXMLException
  {
        try
        {
            m_server.invoke(m_dsName,
                            "importFromXML",
                            new Object[] {data},
                            IMPORT_FROM_XML_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof InvalidXMLException)
            {
                throw (InvalidXMLException)mapped;
            }
            if (mapped instanceof ManagementPermissionDeniedException)
            {
                throw (ManagementPermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.importFromXML failed: " + mapped.toString());
        }
  }

    /**
     * Reflection lets one routine unwrap any type with a public no-argument getTargetException,
     * such as the JMX MBeanException and ReflectionException or InvocationTargetException, without
     * naming each type. Example: an MBeanException whose target is a DirectoryServiceException
     * lacking that method comes back as the DirectoryServiceException itself, which the callers
     * then rethrow.
     */
    private Exception mapException(Exception other)
    {
        // unwrap exceptions that carry a target exception down to the innermost application exception
        Class oc = other.getClass();
        Method ex = null;
        // No such method means this exception is already the innermost one, so it is returned
        // unchanged.
        try { ex = oc.getMethod("getTargetException"); } catch (NoSuchMethodException nsme) {return other;}
        Object result;
        try
        {
            result = ex.invoke(other);
        }
        catch (Exception e)
        {
            // Any failure while calling the getter replaces the error being mapped with a plain
            // RuntimeException that carries only this message.
            throw new RuntimeException("Error extracting target exception");
        }
        if (result == null)
        {
            // A null target also ends unwrapping at the current exception.
            return other;
        }
        // Recurses, so a chain of several wrappers is unwrapped down to the first exception that
        // has no target.
        return mapException((Exception)result);
    }
        
    /**
     * Pairs a delivered element with the replacement flag taken from its envelope;
     * handleElementChange and handleFSElementChange build one per delivered element and pass the
     * same object to every recipient.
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
    
      // 1 = updated, 2 = deleted, 3 = replaced, 0 = created
      public short getChangeType()
      {
        // Order matters: a delta element counts as updated even if it is also deleted or flagged
        // as a replacement, and the replacement flag only applies to full elements that are not
        // deleted. A non-delta element is cast to IElement to test isDeleted, so it must implement
        // that interface.
        if (m_element instanceof IDeltaElement)
        {
          return 1;
        }
        if (((IElement)m_element).isDeleted())
        {
          return 2;
        }
        if (m_replacement)
        {
          return 3;
        }
        return 0;
      }
    
    }
    
    private static final String[] DEFINE_FOLDER_META_ATTRIBUTES_SIGNATURE = new String[] {
        String[].class.getName()
    };
    
    /**
     * Sends the whole attribute-name array as one argument; the matching signature entry is the
     * JVM name of String[].
     */
    public void defineFolderMetaAttributes(String[] attributeNames)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                            "defineFolderMetaAttributes",
                            new Object[] {attributeNames},
                            DEFINE_FOLDER_META_ATTRIBUTES_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.defineFolderMetaAttributes failed: " + mapped.toString());
        }
    }
    
    /**
     * No-argument call; the empty arrays select the operation's empty signature.
     */
    public String[] getDefinedFolderMetaAttributes()
    throws DirectoryServiceException
    {
        try
        {
            return (String[])m_server.invoke(m_dsName,
            "getDefinedFolderMetaAttributes",
            new Object[] {},
            new String[] {});
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getDefinedFolderMetaAttributes failed: " + mapped.toString());
        }
    }

    private static final String[] DEFINE_ELEMENT_META_ATTRIBUTES_SIGNATURE = new String[] {
        String[].class.getName()
    };
    
    /**
     * Element counterpart of defineFolderMetaAttributes, with the same single-array argument and
     * the same error handling.
     */
    public void defineElementMetaAttributes(String[] attributeNames)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                "defineElementMetaAttributes",
                new Object[] {attributeNames},
                 DEFINE_ELEMENT_META_ATTRIBUTES_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.defineElementsMetaAttributes failed: " + mapped.toString());
        }
    }
    
    /**
     * No-argument call that returns the defined element meta attribute names as a String array.
     */
    public String[] getDefinedElementMetaAttributes()
    throws DirectoryServiceException
    {
        try
        {
            return (String[])m_server.invoke(m_dsName,
                "getDefinedElementMetaAttributes",
                new Object[] {},
                new String [] {});
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getDefinedElementMetaAttributes failed: " + mapped.toString());
        }
    }
    
    private static final String[] RENAME_SIGNATURE = new String[] {
        String.class.getName(),
        String.class.getName()
    };
 
    /**
     * rename, renameFolder and renameFile share RENAME_SIGNATURE and differ only in the operation
     * name they send.
     */
    public void rename(String name, String newName)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                            "rename",
                            new Object[] {name, newName},
                            RENAME_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.rename failed: " + mapped.toString());
        }
    }
    
    /**
     * Same two-string call shape as rename, sent to the renameFolder operation.
     */
    public void renameFolder(String name, String newName)
        throws DirectoryServiceException
        {
            try
            {
                m_server.invoke(m_dsName,
                                "renameFolder",
                                new Object[] {name, newName},
                                RENAME_SIGNATURE);
                return;
            }
            catch (Exception e)
            {
                Exception mapped = mapException(e);
                if (mapped instanceof DirectoryServiceException)
                {
                    throw (DirectoryServiceException)mapped;
                }
                if (mapped instanceof ConfigurePermissionDeniedException)
                {
                    throw (ConfigurePermissionDeniedException)mapped;
                }
                throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.renameFolder failed: " + mapped.toString());
            }
        }

    /**
     * Same two-string call shape as rename, sent to the renameFile operation.
     */
    public void renameFile(String name, String newName)
        throws DirectoryServiceException
        {
            try
            {
                m_server.invoke(m_dsName,
                                "renameFile",
                                new Object[] {name, newName},
                                RENAME_SIGNATURE);
                return;
            }
            catch (Exception e)
            {
                Exception mapped = mapException(e);
                if (mapped instanceof DirectoryServiceException)
                {
                    throw (DirectoryServiceException)mapped;
                }
                if (mapped instanceof ConfigurePermissionDeniedException)
                {
                    throw (ConfigurePermissionDeniedException)mapped;
                }
                throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.renameFile failed: " + mapped.toString());
            }
        }

    private static final String[] CREATE_FOLDER_SIGNATURE = new String[] {
        String.class.getName()
    };
    
    /**
     * One-argument form; the overload taking a flag uses a two-entry signature and so reaches a
     * different remote overload.
     */
    public void createFolder(String path)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                            "createFolder",
                            new Object[] {path},
                            CREATE_FOLDER_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.createFolder failed: " + mapped.toString());
        }
    }
    
    private static final String[] COPY_FILES_SIGNATURE = new String[] {
        String.class.getName(),
        String.class.getName()
    };
    
    /**
     * Sends source and target as two strings; the copy is done by the service.
     */
    public void copyFiles(String source, String target)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                            "copyFiles",
                            new Object[] {source,target},
                            COPY_FILES_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.copyFiles failed: " + mapped.toString());
        }
    }
    
    private static final String[] CREATE_FOLDER_EXISTING_SIGNATURE = new String[] {
        String.class.getName(), Boolean.class.getName()
    };
    
    /**
     * The flag is boxed as Boolean to match CREATE_FOLDER_EXISTING_SIGNATURE.
     */
    public void createFolder(String path, boolean intermediate)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                            "createFolder",
                            new Object[] {path, new Boolean(intermediate)},
                            CREATE_FOLDER_EXISTING_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.createFolder failed: " + mapped.toString());
        }
    }
    
    private static final String[] DELETE_FOLDER_SIGNATURE = new String[] {
        String.class.getName()
    };
    
    /**
     * Deletes the folder at path; the operation returns nothing.
     */
    public void deleteFolder(String path)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                            "deleteFolder",
                            new Object[] {path},
                            DELETE_FOLDER_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.deleteFolder failed: " + mapped.toString());
        }
    }
    
    /**
     * Each folder is described by a HashMap whose keys the service chooses; this method only casts
     * the reply array.
     */
    public HashMap[] listAllFolders()
    throws DirectoryServiceException
    {
        try
        {
            return (HashMap[])m_server.invoke(m_dsName,
                "listAllFolders",
                IEmptyArray.EMPTY_OBJECT_ARRAY,
                IEmptyArray.EMPTY_STRING_ARRAY);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.listAllFolders failed: " + mapped.toString());
        }
    }

    private static final String[] LIST_FOLDERS_SIGNATURE = new String[] {
        String.class.getName()
    };
    
    /**
     * Same HashMap-per-entry reply as listAllFolders, limited to the given path.
     */
    public HashMap[] listFolders(String path)
    throws DirectoryServiceException
    {
        try
        {
            return (HashMap[])m_server.invoke(m_dsName,
                "listFolders",
                new Object[] {path},
                LIST_FOLDERS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.listFolders failed: " + mapped.toString());
        }
    }
    
    private static final String[] LIST_FS_ALL_SIGNATURE = new String[] {
            String.class.getName()
    };
  
    /**
     * One-argument form; the overload below adds an ordered flag and a storage hint.
     */
    public HashMap[] listFSAll(String path)
    throws DirectoryServiceException
    {
        try
        {
            return (HashMap[])m_server.invoke(m_dsName,
                    "listFSAll",
                    new Object[] {path},
                    LIST_FS_ALL_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.listFSAll failed: " + mapped.toString());
        }
    }
    private static final String[] LIST_FS_ALL_FOLDERS_EXT_SIGNATURE = new String[] {
        String.class.getName(),
        Boolean.class.getName(),
        String.class.getName()
    };
  
    /**
     * The three-entry signature makes the service pick the extended listFSAll; a null storage hint
     * is sent as null.
     */
    public HashMap[] listFSAll(String path, boolean orderedProperties, String storageHint)
    throws DirectoryServiceException
    {
        try
        {
            return (HashMap[])m_server.invoke(m_dsName,
                    "listFSAll",
                    new Object[] {path,new Boolean(orderedProperties),storageHint},
                    LIST_FS_ALL_FOLDERS_EXT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.listFSAll failed: " + mapped.toString());
        }
    }

      private static final String[] RECURSIVE_LIST_SIGNATURE = new String[] {
          String.class.getName(),
          Boolean.class.getName(),
          Boolean.class.getName(),
          String.class.getName()
      };
      
      /**
       * The generic cast is not checked at run time, so a reply list holding other entry types
       * fails only when a caller reads an entry, not here.
       */
      public ArrayList<HashMap> recursiveList
      (String path, boolean orderedProperties, boolean excludeTemplates, String storageHint)
      throws DirectoryServiceException
      {
          try
          {
              return (ArrayList<HashMap>)m_server.invoke(m_dsName,
                      "recursiveList",
                      new Object[] {path,new Boolean(orderedProperties),new Boolean(excludeTemplates),storageHint},
                      RECURSIVE_LIST_SIGNATURE);
          }
          catch (Exception e)
          {
              Exception mapped = mapException(e);
              if (mapped instanceof DirectoryServiceException)
              {
                  throw (DirectoryServiceException)mapped;
              }
              if (mapped instanceof ConfigurePermissionDeniedException)
              {
                  throw (ConfigurePermissionDeniedException)mapped;
              }
              throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.recursiveList failed: " + mapped.toString());
          }
      }
    
    private static final String[] LIST_FS_ELEMENTS_SIGNATURE = new String[] {
        String.class.getName()
    };
    
    /**
     * Same HashMap-array reply shape as the other FS listings, for element entries under path.
     */
    public HashMap[] listFSElements(String path)
    throws DirectoryServiceException
    {
        try
        {
            return (HashMap[])m_server.invoke(m_dsName,
                "listFSElements",
                new Object[] {path},
                LIST_FS_ELEMENTS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.listFSElements failed: " + mapped.toString());
        }
    }
    
    private static final String[] SET_META_ATTRIBUTES_SIGNATURE = new String[] {
        String.class.getName(), HashMap.class.getName()
    };
    
    /**
     * The map travels as a single argument, typed as java.util.HashMap in the signature.
     */
    public void setMetaAttributes(String path, HashMap values)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                "setMetaAttributes",
                new Object[] {path, values},
                SET_META_ATTRIBUTES_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setMetaAttributes failed: " + mapped.toString());
        }
    }
    
    private static final String[] GET_META_ATTRIBUTES_SIGNATURE = new String[] {
        String.class.getName()
    };
    
    /**
     * Returns the meta attribute map the service holds for path, cast to HashMap.
     */
    public HashMap getMetaAttributes(String path)
    throws DirectoryServiceException
    {
        try
        {
            return (HashMap)m_server.invoke(m_dsName,
                "getMetaAttributes",
                new Object[] {path},
                GET_META_ATTRIBUTES_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getMetaAttributes failed: " + mapped.toString());
        }
    }
    
    private static final String[] SET_STORAGE_HINT_SIGNATURE = new String[] {
        String.class.getName(), String.class.getName()
    };

    /**
     * Two-string form; the overload below adds a postfix with its own signature, and
     * setComplexStorageHint sends the same two types to a different operation.
     */
    public void setStorageHint(String storName, String logName)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                "setStorageHint",
                new Object[] {storName, logName},
                SET_STORAGE_HINT_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setStorageHint failed: " + mapped.toString());
        }
    }

    private static final String[] SET_STORAGE_HINT_POSTFIX_SIGNATURE = new String[] {
        String.class.getName(), String.class.getName(),  String.class.getName()
    };
        
    /**
     * Three-string form; the postfix is sent as the third argument.
     */
    public void setStorageHint(String storName, String logName, String postfix)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                    "setStorageHint",
                    new Object[] {storName, logName, postfix},
                    SET_STORAGE_HINT_POSTFIX_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setStorageHint failed: " + mapped.toString());
        }
    }

    private static final String[] SET_COMPLEX_STORAGE_HINT_SIGNATURE = new String[] {
        String.class.getName(), String.class.getName()
    };

    /**
     * Same argument types as the two-string setStorageHint, sent to the setComplexStorageHint
     * operation.
     */
    public void setComplexStorageHint(String storName, String logName)
    throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                "setComplexStorageHint",
                new Object[] {storName, logName},
                SET_COMPLEX_STORAGE_HINT_SIGNATURE);
            return;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setComplexStorageHint failed: " + mapped.toString());
        }
    }
    
    
    private static final String[] GET_FS_ELEMENTS_DELTA_SIGNATURE = new String[] {
        Query.class.getName(),
        Boolean.class.getName(),
        Boolean.class.getName()
    };

    /**
     * Unlike its siblings, tests ConfigurePermissionDeniedException before
     * DirectoryServiceException; the outcome differs only if one of these types extends the other.
     */
    public IDirElement[] getFSElements(Query query, boolean orderedProperties, boolean includeDeltas) throws DirectoryServiceException
    {
        try
        {
            return (IDirElement[])m_server.invoke(m_dsName,
                    "getFSElements",
                    new Object[] {query,new Boolean(orderedProperties), new Boolean(includeDeltas)},
                    GET_FS_ELEMENTS_DELTA_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFSElements failed: " + mapped.toString());
        }
    }

    private static final String[] GET_FS_ELEMENTS_BATCH_SIGNATURE = new String[]
    {
        Query.class.getName(),
        Boolean.class.getName(),
        Boolean.class.getName(),
        QueryBatch.class.getName()
    };
    
    /**
     * Sends the caller's QueryBatch with the query and flags and returns the QueryBatch the
     * service replies with; the permission type is tested first here as well.
     */
    public QueryBatch getFSElements(Query query, boolean orderedProperties, boolean includeDeltas, QueryBatch state) throws DirectoryServiceException
    {
        try
        {
            return (QueryBatch)m_server.invoke(m_dsName,
                    "getFSElements",
                    new Object[] {query,new Boolean(orderedProperties), new Boolean(includeDeltas), state},
                    GET_FS_ELEMENTS_BATCH_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFSElements failed: " + mapped.toString());
        }
    }
    
    private static final String[] GET_FS_ELEMENTS_SIGNATURE = new String[] {
        Query.class.getName(),
        Boolean.class.getName()
    };
    
    /**
     * Two-argument Query form without the delta flag, with the usual exception order.
     */
    public IDirElement[] getFSElements(Query query, boolean orderedProperties) throws DirectoryServiceException
    {
        try
        {
            return (IDirElement[])m_server.invoke(m_dsName,
                "getFSElements",
                new Object[] {query,new Boolean(orderedProperties)},
                GET_FS_ELEMENTS_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFSElements failed: " + mapped.toString());
        }
    }

    private static final String[] GET_FS_ELEMENT_SIGNATURE = new String[] {
        String.class.getName(),
        Boolean.class.getName()
    };
    
    /**
     * Fetches one FS element by name; the ordered flag is boxed to match the signature.
     */
    public IDirElement getFSElement(String name, boolean orderedProperties)
    throws DirectoryServiceException
    {
        try
        {
            return (IDirElement)m_server.invoke(m_dsName,
                "getFSElement",
                new Object[] {name, new Boolean(orderedProperties)},
                GET_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFSElement failed: " + mapped.toString());
        }
    }

    private static final String[] GET_CREATE_CONTAINER_SIGNATURE = new String[] {
        String.class.getName(),
        String.class.getName(),
        String.class.getName(),
        Hashtable.class.getName(),
        Hashtable.class.getName()
    };
    
    /**
     * Both property tables are sent as Hashtable arguments to match the Hashtable signature
     * entries; the reply is an IElement array rather than IDirElement.
     */
    public IElement[] getCreateContainerConfiguration(String containerName,
        String containerTemplate,
        String containerFolder,
        Hashtable dirProperties,
        Hashtable folderProperties)
        throws DirectoryServiceException
        {
            try
            {
                return (IElement[])m_server.invoke(m_dsName,
                    "getCreateContainerConfiguration",
                    new Object[] {containerName, containerTemplate, containerFolder, dirProperties, folderProperties},
                    GET_CREATE_CONTAINER_SIGNATURE);
            }
            catch (Exception e)
            {
                Exception mapped = mapException(e);
                if (mapped instanceof DirectoryServiceException)
                {
                    throw (DirectoryServiceException)mapped;
                }
                if (mapped instanceof ConfigurePermissionDeniedException)
                {
                    throw (ConfigurePermissionDeniedException)mapped;
                }
                throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getCreateContainerConfiguration failed: " + mapped.toString());
            }
        }
    
    private static final String[] GET_FS_ELEMENTS_STRING_SIGNATURE = new String[] {
        String.class.getName(),
        Boolean.class.getName()
    };
    
    /**
     * Same entry types as getFSElement, but it names the getFSElements operation; the path form
     * and the Query form are told apart by their first signature entry.
     */
    public IDirElement[] getFSElements(String path, boolean orderedProperties)
    throws DirectoryServiceException
    {
        try
        {
            return (IDirElement[])m_server.invoke(m_dsName,
                "getFSElements",
                new Object[] {path, new Boolean(orderedProperties)},
                GET_FS_ELEMENTS_STRING_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFSElements failed: " + mapped.toString());
        }
    }

    private static final String[] GET_FS_ELEMENT_DELTA_STRING_SIGNATURE = new String[] {
        String.class.getName(),
        Boolean.class.getName(),
        Boolean.class.getName()
    };
    
    /**
     * Adds the delta flag to the single-element FS read through a three-entry signature.
     */
    public IDirElement getFSElement(String name, boolean orderedProperties, boolean includeDeltas)
    throws DirectoryServiceException
    {
        try
        {
            return (IDirElement)m_server.invoke(m_dsName,
                "getFSElement",
                new Object[] {name, new Boolean(orderedProperties), new Boolean(includeDeltas)},
                GET_FS_ELEMENT_DELTA_STRING_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFSElement failed: " + mapped.toString());
        }
    }

    private static final String[] GET_FS_IDENTITY_SIGNATURE = new String[] {
        String.class.getName()
    };
    
    /**
     * Returns the FS identity the service reports for path, cast to IElementIdentity.
     */
    public IElementIdentity getFSIdentity(String path)
    throws DirectoryServiceException
    {
        try
        {
            return (IElementIdentity)m_server.invoke(m_dsName,
                "getFSIdentity",
                new Object[] {path},
                GET_FS_IDENTITY_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFSIdentity failed: " + mapped.toString());
        }
    }

    private static final String[] DELETE_FS_ELEMENT_SIGNATURE = new String[] {
        String.class.getName()
    };
    
    /**
     * FS counterpart of deleteElement without a view argument; VersionOutofSyncException passes
     * through unchanged.
     */
    public IElementIdentity deleteFSElement(String path)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            return (IElementIdentity)m_server.invoke(m_dsName,
                "deleteFSElement",
                new Object[] {path},
                DELETE_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.deleteFSElement failed: " + mapped.toString());
        }
    }

    private static final String[] CREATE_FS_ELEMENT_SIGNATURE = new String[] {
        IDirElement.class.getName()
    };
    
    /**
     * Takes a full IDirElement and returns the next-version token; updateFSElement handles deltas
     * through a separate operation.
     */
    public INextVersionToken createFSElement(IDirElement element)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            return (INextVersionToken)m_server.invoke(m_dsName,
                "createFSElement",
                new Object[] { element },
                CREATE_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.createFSElement failed: " + mapped.toString());
        }
    }

    private static final String[] UPDATE_FS_ELEMENT_SIGNATURE = new String[] {
        IDeltaDirElement.class.getName()
    };

    /**
     * Takes a delta element; its separate signature keeps it from being confused with
     * createFSElement on the service side.
     */
    public INextVersionToken updateFSElement(IDeltaDirElement element)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            return (INextVersionToken)m_server.invoke(m_dsName,
                "updateFSElement",
                new Object[] { element },
                UPDATE_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.updateFSElement failed: " + mapped.toString());
        }
    }


    private static final String[] REVERT_TO_TEMPLATE_SIGNATURE = new String[] {
        String.class.getName(),
        AttributeName[].class.getName()
    };
    
    /**
     * The AttributeName array is sent whole as one argument, and the reply is the element as the
     * service returns it.
     */
    public IDirElement revertToTemplate(String name, AttributeName[] attributeList)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            return (IDirElement)m_server.invoke(m_dsName,
                "revertToTemplate",
                new Object[] { name, attributeList },
                REVERT_TO_TEMPLATE_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.revertToTemplate failed: " + mapped.toString());
        }
    }
            
    private static final String[] CLONE_FS_ELEMENT_SIGNATURE = new String[] {
        String.class.getName(),
        String.class.getName()
    };
    
    /**
     * The four cloneFSElement overloads mirror the cloneElement set without a view: a name or an
     * element as source, with or without the subscriber flag.
     */
    public IDirElement cloneFSElement(String oldName, String newName)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            return (IDirElement)m_server.invoke(m_dsName,
                "cloneFSElement",
                new Object[] { oldName, newName },
                CLONE_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.cloneFSElement failed: " + mapped.toString());
        }
    }

    private static final String[] CLONE_FS_BLOB_SIGNATURE = new String[] {
        String.class.getName(),
        String.class.getName()
    };
    
    /**
     * Same two-string signature shape as cloneFSElement, sent to the cloneFSBlob operation.
     */
    public IDirElement cloneFSBlob(String oldBlobName, String newElementName)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            return (IDirElement)m_server.invoke(m_dsName,
                "cloneFSBlob",
                new Object[] { oldBlobName, newElementName },
                CLONE_FS_BLOB_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.cloneFSBlob failed: " + mapped.toString());
        }
    }

    private static final String[] CLONE_FS_ELEMENT_DELTA_SIGNATURE = new String[] {
        IBasicElement.class.getName(),
        String.class.getName()
    };
    /**
     * Element-object source; the first signature entry names IBasicElement so that the service
     * picks this overload.
     */
    public IDirElement cloneFSElement(IBasicElement element, String newName)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            return (IDirElement)m_server.invoke(m_dsName,
                "cloneFSElement",
                new Object[] {element, newName},
                CLONE_FS_ELEMENT_DELTA_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.cloneFSElement failed: " + mapped.toString());
        }
    }
    
    private static final String[] CLONE_FS_ELEMENT_TEMPLATE_SIGNATURE = new String[] {
        String.class.getName(),
        String.class.getName(),
        Boolean.class.getName()
    };
    /**
     * Name source with the subscriber flag boxed as Boolean.
     */
    public IDirElement cloneFSElement(String oldName, String newName, boolean cloneSubscribers)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            return (IDirElement)m_server.invoke(m_dsName,
                "cloneFSElement",
                new Object[] {oldName, newName, new Boolean(cloneSubscribers)},
                CLONE_FS_ELEMENT_TEMPLATE_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.cloneFSElement failed: " + mapped.toString());
        }
    }
    
    private static final String[] CLONE_FS_ELEMENT_DELTA_TEMPLATE_SIGNATURE = new String[] {
        IBasicElement.class.getName(),
        String.class.getName(),
        Boolean.class.getName()
    };
    /**
     * Element-object source with the subscriber flag.
     */
    public IDirElement cloneFSElement(IBasicElement element, String newName, boolean cloneSubscribers)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            return (IDirElement)m_server.invoke(m_dsName,
                "cloneFSElement",
                new Object[] {element, newName, new Boolean(cloneSubscribers)},
                CLONE_FS_ELEMENT_DELTA_TEMPLATE_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.cloneFSElement failed: " + mapped.toString());
        }
    }
    
    
    private static final String[] ATTACH_FS_BLOB_SIGNATURE = new String[] {
        IBasicElement.class.getName(),
        byte[].class.getName()
    };

    /**
     * Uses the same piece loop as the stream form of attachBlob, including its offsets and
     * last-piece flag, but calls appendFSBlob with no view argument. Failures are reported under
     * the name appendFSBlob.
     */
    public void attachFSBlob(IBasicElement element, InputStream stream)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        // Checked before any remote call, so nothing is sent for a null stream.
        if (stream == null)
        {
            throw new DirectoryServiceException("The blob stream object cannot be null.");
        }
    
        try
        {
            BufferedInputStream in = new BufferedInputStream(stream,1000000);
            int count = 0;
            int limit = 0;
            while (limit != -1)
            {
                int k = 0;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                while (k < 1000000 && limit != -1)
                {
                    limit = in.read();
                    if (limit != -1)
                    {
                        os.write(limit);
                        k++;
                    }
                }
                os.close();
                byte[] data = os.toByteArray();
                // As in attachBlob, only the piece in which end of stream was seen is flagged
                // true.
                if (limit == -1)
                {
                    m_server.invoke(m_dsName,
                        "appendFSBlob",
                        new Object[] {element,data,new Integer(count),new Boolean(true)},
                        APPEND_FS_BLOB_SIGNATURE);
                }
                else
                {
                    m_server.invoke(m_dsName,
                        "appendFSBlob",
                        new Object[] {element,data,new Integer(count),new Boolean(false)},
                        APPEND_FS_BLOB_SIGNATURE);
                }
                // Offsets grow by the length of each piece sent: 0, then 1,000,000, then
                // 2,000,000, and so on.
                count += data.length;
            }
        }

        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.appendFSBlob failed: " + mapped.toString());
        }
    }


    /**
     * The trailing comma after the last entry is allowed in Java array initializers and adds no
     * element, so this array has four entries.
     */
    private static final String[] APPEND_FS_BLOB_SIGNATURE = new String [] {
        IBasicElement.class.getName(),
        byte[].class.getName(),
        Integer.class.getName(),
        Boolean.class.getName(),
    };
    /**
     * Sends the whole array in one attachFSBlob call; a null array is rejected locally.
     */
    public void attachFSBlob(IBasicElement element, byte[] blob)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        if (blob == null)
        {
            throw new DirectoryServiceException("The blob object cannot be null.");
        }

        try
        {
            m_server.invoke(m_dsName,
                "attachFSBlob",
                new Object[] {element, blob},
                ATTACH_FS_BLOB_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.attachFSBlob failed: " + mapped.toString());
        }
    }

    
    private static final String[] GET_FS_BLOB_SIGNATURE = new String[] {
        String.class.getName(), Boolean.class.getName()
    };
    
    /**
     * Like getBlob, rebuilds the reply as a local Blob with this proxy as its source, then marks
     * it logical; getFiles and the other FS blob reader do the same.
     */
    public IBlob getFSBlob(String name, boolean orderedProperties)
    throws DirectoryServiceException
    {
        try
        {
            IBlob blob = (IBlob)m_server.invoke(m_dsName,
                "getFSBlob",
                new Object[] {name, new Boolean(orderedProperties)},
                GET_FS_BLOB_SIGNATURE);
            if (blob == null) { return null; }
            blob =  new Blob(blob.getElement(),blob.getBlobBytes(),this);
            blob.setLogical(true);
            return blob;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFSBlob failed: " + mapped.toString());
        }
    }

    private static final String[] GET_FILES_SIGNATURE = new String[] 
    {
      String[].class.getName()
    };
    
    /**
     * Returns a single blob for all the requested paths, rebuilt and marked logical like the FS
     * blob readers.
     */
    public IBlob getFiles(String[] paths)
    throws DirectoryServiceException
    {
        try
        {
            IBlob blob = (IBlob)m_server.invoke(m_dsName,
                "getFiles",
                new Object[] {paths},
                GET_FILES_SIGNATURE);
            if (blob == null) { return null; }
            blob =  new Blob(blob.getElement(),blob.getBlobBytes(),this);
            blob.setLogical(true);
            return blob;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFiles failed: " + mapped.toString());
        }
    }
    
    private static final String[] GET_FILES_EXT_SIGNATURE = new String [] {
      String.class.getName(),
      Boolean.class.getName(),
      String.class.getName()
    };
    
    /**
     * Path, flatten flag and file extension form; the reply is rebuilt and marked logical in the
     * same way.
     */
    public IBlob getFiles(String fullPath, boolean flatten, String fileExtension)
    throws DirectoryServiceException
    {
        try
        {
            IBlob blob = (IBlob)m_server.invoke(m_dsName,
              "getFiles",
              new Object[] { fullPath, new Boolean(flatten), fileExtension },
        GET_FILES_EXT_SIGNATURE);
            if (blob == null) { return null; }
            blob =  new Blob(blob.getElement(),blob.getBlobBytes(),this);
            blob.setLogical(true);
            return blob;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFiles failed: " + mapped.toString());
        }
    }
    
    private static final String[] GET_FS_BLOB_PARTIAL_SIGNATURE = new String[] {
        String.class.getName(), Boolean.class.getName(), Integer.class.getName()
    };
    
    /**
     * The limit is boxed into an Integer to match the third signature entry.
     */
    public IBlob getFSBlob(String name, boolean orderedProperties, int limit)
    throws DirectoryServiceException
    {
        try
        {
            IBlob blob = (IBlob)m_server.invoke(m_dsName,
                "getFSBlob",
                new Object[] {name, new Boolean(orderedProperties), new Integer(limit)},
                GET_FS_BLOB_PARTIAL_SIGNATURE);
            if (blob == null) { return null; }
            blob =  new Blob(blob.getElement(),blob.getBlobBytes(),this);
            blob.setLogical(true);
            return blob;
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getFSBlob failed: " + mapped.toString());
        }
    }
    
    /**
     * Non-FS partial read; unlike getFSBlob, the rebuilt Blob is not marked logical.
     */
    public IBlob getBlob(String name, boolean orderedProperties, int limit)
    throws DirectoryServiceException
    {
        try
        {
            IBlob blob = (IBlob)m_server.invoke(m_dsName,
                "getBlob",
                new Object[] {name, new Boolean(orderedProperties), new Integer(limit)},
                GET_PARTIAL_BLOB_SIGNATURE);
            if (blob == null) { return null; }
            return new Blob(blob.getElement(),blob.getBlobBytes(),this);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getBlob failed: " + mapped.toString());
        }
    }
    
    private static final String[] DETACH_FS_BLOB_SIGNATURE = new String[] {
        IDeltaDirElement.class.getName()
    };

    /**
     * Takes the delta element only, with no view; the operation returns nothing.
     */
    public void detachFSBlob(IDeltaDirElement element)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            m_server.invoke(m_dsName,
                "detachFSBlob",
                new Object[] { element },
                DETACH_FS_BLOB_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.detachFSBlob failed: " + mapped.toString());
        }
    }
    
    private static final String[] SUBCLASS_FS_ELEMENT_SIGNATURE = new String[] {
        IBasicElement.class.getName(),
        String.class.getName()
    };
    
    /**
     * FS counterpart of subclassElement without a view argument.
     */
    public IDirElement subclassFSElement(IBasicElement element, String newName)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            return (IDirElement)m_server.invoke(m_dsName,
                "subclassFSElement",
                new Object[] { element, newName },
                SUBCLASS_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.subclassFSElement failed: " + mapped.toString());
        }
    }
    
    private static final String[] UN_SUBCLASS_FS_ELEMENT_SIGNATURE = new String[] {
        String.class.getName()
    };
    
    /**
     * Takes only a name; the wrapped message writes the method name in lower case.
     */
    public void unSubclassFSElement(String name)
    throws DirectoryServiceException, VersionOutofSyncException
    {
        try
        {
            m_server.invoke(m_dsName,
                "unSubclassFSElement",
                new Object[] { name },
                UN_SUBCLASS_FS_ELEMENT_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.unsubclassFSElement failed: " + mapped.toString());
        }
    }

    /**
     * Builds an empty local DSTransaction with no remote call; executeTransaction casts its
     * argument to this concrete type.
     */
    public IDSTransaction createTransaction()
    {
        return new DSTransaction();
    }

    private static final String[] EXECUTE_TRANSACTION_SIGNATURE = new String[] {
        IDSTransaction.class.getName()
    };
    /**
     * Streams the bulk of every attached blob before the transaction is sent, so the transaction
     * carries only each blob's final piece. For each AttachBlob action, every piece except the
     * last goes to the service at once; the last piece is recorded with its offset and added to
     * the transaction. Example: a 1,500,000-byte stream sends 1,000,000 bytes at offset 0 now and
     * adds the remaining 500,000 bytes at offset 1,000,000 to the transaction.
     */
    public INextVersionToken executeTransaction(IDSTransaction transaction)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        // Names the step in progress so the wrapped error message says where a failure happened;
        // it is null once streaming is done.
        String task = null;
        try
        {
            //"transfer" attachBlob() attributes into appendBlob()s
            ArrayList actions = ((DSTransaction)transaction).getActions();
            // The two vectors are filled in step: each attach action adds exactly one AppendBlob,
            // from the pass in which end of stream was seen, so index i in both refers to the same
            // blob.
            Vector attachedActions = new Vector();
            Vector appendedActions = new Vector();
            for (int i = 0; i < actions.size(); i++)
            {
                Object action = actions.get(i);
                if (action instanceof DSTransaction.AttachBlob)
                {
                    task = "AttachBlob";
                    attachedActions.add(action);
                    DSTransaction.AttachBlob attachAction = ((DSTransaction.AttachBlob)action);
                    // The stream is taken directly from the action's field; it is read to its end
                    // here and not closed.
                    InputStream stream = attachAction.m_stream;
                    IBasicElement element = attachAction.m_element;
                    // Same 1,000,000-byte piece loop as attachBlob.
                    BufferedInputStream in = new BufferedInputStream(stream,1000000);
                    int count = 0;
                    int limit = 0;
                    while (limit != -1)
                    {
                        int k = 0;
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        while (k < 1000000 && limit != -1)
                        {
                            limit = in.read();
                            if (limit != -1)
                            {
                                os.write(limit);
                                k++;
                            }
                        }
                        os.close();
                        byte[] data = os.toByteArray();
                        // The final piece, possibly empty, is held back for the transaction
                        // instead of being sent now.
                        if (limit == -1)
                        {
                            appendedActions.add(
                                new AppendBlob(element,data,count)
                            );
                        }
                        else
                        {
                            task = "appendFSBlob during AttachBlob";
                            // Earlier pieces are sent immediately through the view-less FS
                            // signature, outside the transaction, with the last-piece flag false.
                            m_server.invoke(m_dsName,
                            "appendFSBlob",
                            new Object[] {element,data,new Integer(count),new Boolean(false)},
                            APPEND_FS_BLOB_SIGNATURE);
                        }
                        count += data.length;
                    }
                }
            }
            // Clearing task means a failure while adding pieces or executing the transaction is
            // reported without a step prefix.
            task = null;
            //attach appends to transaction
            for (int i = 0; i < attachedActions.size(); i++)
            {
                // Pairs the i-th attach action with the i-th held-back piece; addAppendBlob
                // records its bytes and starting offset in the transaction.
                AppendBlob append = (AppendBlob)appendedActions.get(i);
                ((DSTransaction)transaction).addAppendBlob((DSTransaction.AttachBlob)attachedActions.get(i),
                    append.m_blob,
                    append.m_src);
            }
            // The transaction, now holding the appended pieces, is sent in a single call.
            return (INextVersionToken)m_server.invoke(m_dsName,
                "executeTransaction",
                new Object[] { transaction },
                EXECUTE_TRANSACTION_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof VersionOutofSyncException)
            {
                throw (VersionOutofSyncException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            // With no step recorded the message is just the mapped exception's text, for example a
            // ClassCastException when the transaction is not a DSTransaction.
            String error = "";
            if (task != null)
            {
                error = task + " in DirectoryServiceProxy.executeTransaction failed: ";
            }
            throw new ProxyRuntimeException(mapped, error + mapped.toString());
        }
    }

    private static final String[] REGISTER_FS_ELEMENT_CHANGE_HANDLER_SIGNATURE = new String[] {
        IElementChangeHandler.class.getName()
    };
    
    /**
     * FS counterpart of the global registerElementChangeHandler; handlers added here see only FS
     * change notifications.
     */
    public void registerFSElementChangeHandler(IElementChangeHandler handler)
    {
        synchronized (m_globalFSChangeHandlers)
        {
            m_globalFSChangeHandlers.add(handler);
            createFSChangeNotificationListener();
        }
    }

    private static final String[] REGISTER_NAME_CHANGE_HANDLER_SIGNATURE = new String[] {
        INameChangeHandler.class.getName()
    };
    
    /**
     * Holding the set's monitor while the listener is created keeps the lock order set first, this
     * second. setupNamingCache calls this while already holding the same monitor, which Java
     * allows because monitors are reentrant.
     */
    public void registerNameChangeHandler(INameChangeHandler handler)
    {
        synchronized (m_nameChangeHandlers)
        {
            m_nameChangeHandlers.add(handler);
            createNamingNotificationListener();
        }
    }

    private static final String[] REGISTER_FS_ELEMENT_CHANGE_HANDLER_PATH_SIGNATURE = new String []
    {
        String.class.getName(), IElementChangeHandler.class.getName()
    };
    
    /**
     * FS counterpart of the keyed registration; the key must equal the identity name read in
     * handleFSElementChange.
     */
    public void registerFSElementChangeHandler(String key, IElementChangeHandler handler)
    {
        synchronized (m_FSElementChangeHandlers)
        {
            HashSet s = (HashSet)m_FSElementChangeHandlers.get(key);
            if (s == null)
            {
                s = new HashSet();
            }
            s.add(handler);
            m_FSElementChangeHandlers.put(key,s);
            createFSChangeNotificationListener();
        }
    }
    
    private static final String[] UNREGISTER_FS_ELEMENT_CHANGE_HANDLER_SIGNATURE = new String[] {
    IElementChangeHandler.class.getName()
};

    /**
     * Drops the FS listener only when both FS handler collections are empty, using the same lock
     * order as registration.
     */
    public void unregisterFSElementChangeHandler(IElementChangeHandler handler)
    {
        synchronized (m_globalFSChangeHandlers)
        {
            m_globalFSChangeHandlers.remove(handler);
            synchronized (this)
            {
                if (m_globalFSChangeHandlers.size() == 0 && m_FSElementChangeHandlers.size() == 0)
                {
                    destroyFSChangeNotificationListener();
                }
            }
        }
    }

    private static final String[] UNREGISTER_NAME_CHANGE_HANDLER_SIGNATURE = new String[] {
        INameChangeHandler.class.getName()
    };

    /**
     * A single collection governs the naming listener, so the check is only whether the naming set
     * is empty.
     */
    public void unregisterNameChangeHandler(INameChangeHandler handler)
    {
        synchronized (m_nameChangeHandlers)
        {
            m_nameChangeHandlers.remove(handler);
            synchronized (this)
            {
                if (m_nameChangeHandlers.size() == 0)
                {
                    destroyNameChangeNotificationListener();
                }
            }
        }
    }
    
    private static final String[] UNREGISTER_FS_ELEMENT_CHANGE_HANDLER_PATH_SIGNATURE = new String[] {
    String.class.getName(), IElementChangeHandler.class.getName()
};

    /**
     * FS counterpart of the keyed unregister: an unknown key returns at once, and a set that
     * becomes empty loses its key so that the both-empty check can succeed.
     */
    public void unregisterFSElementChangeHandler(String key, IElementChangeHandler handler)
    {
        synchronized (m_FSElementChangeHandlers)
        {
            HashSet s = (HashSet)m_FSElementChangeHandlers.get(key);
            if (s == null)
            {
                return;
            }
            s.remove(handler);
            if (s.size() == 0)
            {
                m_FSElementChangeHandlers.remove(key);
            }
            else
            {
                m_FSElementChangeHandlers.put(key,s);
            }
            synchronized (this)
            {
                if (m_globalFSChangeHandlers.size() == 0 && m_FSElementChangeHandlers.size() == 0)
                {
                    destroyFSChangeNotificationListener();
                }
            }
        }
    }

    private static final String[] GET_REFERENCES_SIGNATURE = new String[] {
        String.class.getName()
    };

    /**
     * Returns the AttributeName array the service reports for name.
     */
    public AttributeName[] getReferences(String name)
        throws DirectoryServiceException
    {
        try
        {
            return (AttributeName[])m_server.invoke(m_dsName,
                                "getReferences",
                                new Object[] { name },
                                GET_REFERENCES_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getReferences failed: " + mapped.toString());
        }
    }
    
    private static final String[] REPAIR_REFERENCES_SIGNATURE = new String[] {
        String[].class.getName()
    };
    
    /**
     * Sends the storage names as one array argument; the work is done by the service.
     */
    public void repairReferences(String[] storageNames)
        throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                                "repairReferences",
                                new Object[] { storageNames },
                                REPAIR_REFERENCES_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.repairReferences failed: " + mapped.toString());
        }
    }
    
    /**
     * No-argument operations like this pass empty Object and String arrays, which select an
     * operation with an empty signature.
     */
    public void rebuildBackReferences()
        throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                                "rebuildBackReferences",
                                new Object[] {},
                                new String[] {});
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.rebuildBackReferences failed: " + mapped.toString());
        }
    }

    /**
     * Another no-argument operation with the usual DirectoryServiceException and
     * ConfigurePermissionDeniedException handling.
     */
    public void resetBackReferences()
        throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                                "resetBackReferences",
                                new Object[] {},
                                new String[] {});
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.resetBackReferences failed: " + mapped.toString());
        }
    }

    /**
     * Returns the current back-reference types as a String array.
     */
    public String[] getBackReferenceTypes()
        throws DirectoryServiceException
    {
        try
        {
            return (String[])m_server.invoke(m_dsName,
                                "getBackReferenceTypes",
                                new Object[] {},
                                new String[] {});
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getBackReferenceTypes failed: " + mapped.toString());
        }
    }
    
    private static final String[] SET_BACK_REFERENCE_TYPES_SIGNATURE = new String[] {
        String[].class.getName()
    };
    
    /**
     * Sends the whole array as one argument typed String[].
     */
    public void setBackReferenceTypes(String[] storageNames)
        throws DirectoryServiceException
    {
        try
        {
            m_server.invoke(m_dsName,
                                "setBackReferenceTypes",
                                new Object[] { storageNames },
                                SET_BACK_REFERENCE_TYPES_SIGNATURE);
        }
        catch (Exception e)
        {
            Exception mapped = mapException(e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mapped;
            }
            if (mapped instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mapped;
            }
            throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setBackReferenceTypes failed: " + mapped.toString());
        }
    }
    
  /**
   * Uses zero-length arrays for the empty argument list and signature.
   */
  public String[] listExternalDomainWithManagementSPI() throws DirectoryServiceException
  {
    try
    {
      return (String[])m_server.invoke(m_dsName,
                            "listExternalDomainWithManagementSPI",
                            new Object[0],
                            new String[0]);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.listExternalDomainWithManagementSPI failed: " + mapped.toString());
      }
  }

  /**
   * The Boolean reply is returned boxed, so a null reply reaches the caller as null; permission
   * failures pass through as ManagementPermissionDeniedException.
   */
  public Boolean reloadExternalAuthenticationDomain(String domain) throws DirectoryServiceException
  {
    try
    {
      return (Boolean)m_server.invoke(m_dsName,
                            "reloadExternalAuthenticationDomain",
                            new Object[] {domain},
                            new String[] {String.class.getName()});
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ManagementPermissionDeniedException)
        {
            throw (ManagementPermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.reloadExtenralAuthenticationDomain failed: " + mapped.toString());
    }
  }  

  /**
   * The signature entry comes from names.getClass(), which for a String[] equals
   * String[].class.getName(). names is dereferenced before invokeContinuously runs, so a null
   * array throws NullPointerException without any mapping.
   */
  public IElement[] retryGetElementsByLogicalNames(String[] names) throws DirectoryServiceException
  {
      return (IElement[]) invokeContinuously("getElementsByLogicalNames", new Object[] {names}, new String[] {names.getClass().getName()});
  }

  /**
   * Here the same dereference happens inside the try, so a null array ends up wrapped in
   * ProxyRuntimeException.
   */
  public IElement[] getElementsByLogicalNames(String[] names) throws DirectoryServiceException
  {
    try
    {
      return (IElement[])m_server.invoke(m_dsName,
                            "getElementsByLogicalNames",
                            new Object[] {names},
                            new String[] {names.getClass().getName()});
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getElementsByLogicalNames failed: " + mapped.toString());
      }
  }

  /**
   * The first argument is never read; the call is delegated to the one-argument form.
   */
  public IBlob getBlobByLogicalName(String parameter, String logicalName) throws DirectoryServiceException
  {
      return getBlobByLogicalName(logicalName);
  }

  /**
   * The reply is cast to the concrete Blob class, then copied into a new Blob bound to this proxy,
   * as in getBlob.
   */
  public IBlob getBlobByLogicalName(String logicalName) throws DirectoryServiceException
  {
    try
    {
      Blob blob = (Blob)m_server.invoke(m_dsName,
                            "getBlobByLogicalName",
                            new Object[] {logicalName},
                            new String[] {String.class.getName()});
      if (blob == null) { return null; }
      return new Blob(blob.getElement(),blob.getBlobBytes(),this);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getBlobByLogicalName failed: " + mapped.toString());
      }
  }

  /**
   * Keeps the name cache in step with naming notifications: a rename moves the cached entry, a
   * folder or element deletion drops it, and any other notification type is ignored. It takes the
   * same monitor as the translation methods.
   */
  private class StorageLogicalMapHandler implements INameChangeHandler
  {
    /**
     * @see com.bradetec.mf.common.config.INameChangeHandler#onNamingNotification(INamingNotification)
     */
    public void onNamingNotification(INamingNotification notification)
    {
      synchronized (m_nameChangeHandlers)
      {
        if (notification instanceof IRenameNotification)
        {
          m_logicalStorageMap.rename(((IRenameNotification)notification).getName(),((IRenameNotification)notification).getNewName());
        }
        else if (notification instanceof IFolderDeleteNotification || notification instanceof IElementDeleteNotification)
        {
          m_logicalStorageMap.deleteByLogicalName(notification.getName());
        }
      }
    }
  }
  
  
  /**
   * Not synchronized itself; both callers already hold the naming handler set's monitor. The
   * mapper is seeded with the service's full storage-to-logical map before the naming handler is
   * registered.
   */
  private void setupNamingCache()
  {
    if (m_logicalStorageMap == null)
    {
      m_logicalStorageMap = new LogicalStorageNameMapper();
      m_logicalStorageMap.applyCorrections(getStorageToLogicalMap());
      // registerNameChangeHandler also creates the naming listener if needed, so from here on
      // naming notifications reach the cache.
      registerNameChangeHandler(new StorageLogicalMapHandler());
    }
  }
  
  /**
   * Any failure is rethrown as a plain RuntimeException that keeps only the original's text. In
   * the translation methods that exception has no getTargetException, so it ends up wrapped in
   * ProxyRuntimeException.
   */
  private HashMap getStorageToLogicalMap()
  {
    try
    {
      return (HashMap)m_server.invoke(m_dsName,
                            "getStorageToLogicalMap",
                            new Object[] {},
                            new String[] {});
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.toString());
    }
  } 

  /**
   * Holds one held-back final piece for executeTransaction: the element, the bytes, and m_src, the
   * byte offset at which those bytes start.
   */
  private class AppendBlob
  {
    IBasicElement m_element;
    byte[] m_blob;
    int m_src;
    AppendBlob(IBasicElement element,byte[] blob, int src)
    {
      m_element = element;
      m_blob = blob;
      m_src = src;
    }
  }
  
  private static final String[] ONLINE_BACKUP_SIGNATURE = new String[] {
        String.class.getName(), Boolean.class.getName()};
  /**
   * Sends the target file path and the incremental flag; permission failures pass through as
   * ManagementPermissionDeniedException.
   */
  public void startBackup(String filePath, boolean isIncremental) throws DirectoryServiceException
  {
    try
    {
      m_server.invoke(m_dsName,
                            "startBackup",
                            new Object[] {filePath, new Boolean(isIncremental)},
                            ONLINE_BACKUP_SIGNATURE);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ManagementPermissionDeniedException)
        {
            throw (ManagementPermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.startBackup failed: " + mapped.toString());
    }
  };
  /**
   * No-argument status query; the reply is cast to IBackupStatus, with the same exception handling
   * as startBackup.
   */
  public IBackupStatus getBackupStatus()  throws DirectoryServiceException
  {
    try
    {
      return (IBackupStatus)m_server.invoke(m_dsName,
                            "getBackupStatus",
                            new Object[0],
                            new String [0]);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ManagementPermissionDeniedException)
        {
            throw (ManagementPermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getBackupStatus failed: " + mapped.toString());
    }
  };

    /**
     * The String[][] argument is sent whole, and its JVM type name comes from String[][].class.
     */
    public void removeManagementPermissions(String[] principals, String mbean, String[][] operations) throws DirectoryServiceException, InvalidManagementPermissionException
    {
      try
    {
        m_server.invoke(m_dsName,
                            "removeManagementPermissions",
                            new Object[] {principals, mbean, operations},
                            new String[] {String[].class.getName(), String.class.getName(), String[][].class.getName()});
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.removeManagementPermissions failed: " + mapped.toString());
    }
    }
    
    /**
     * Two-argument form with no operations array, which selects a different remote overload.
     */
    public void removeManagementPermissions(String[] principals, String mbean) throws DirectoryServiceException
  {
      try
    {
        m_server.invoke(m_dsName,
                            "removeManagementPermissions",
                            new Object[] {principals, mbean},
                            new String[] {String[].class.getName(), String.class.getName()});
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.removeManagementPermissions failed: " + mapped.toString());
    }    }

    /**
     * Returns the two-dimensional permission array exactly as the service sends it.
     */
    public IManagementPermission[][] getManagementPermissions(String[] principals, String mbean) throws DirectoryServiceException 
    {
      try
    {
        return (IManagementPermission[][])m_server.invoke(m_dsName,
                "getManagementPermissions",
                new Object[] {principals, mbean},
                new String[] {String[].class.getName(), String.class.getName()});
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getManagementPermissions failed: " + mapped.toString());
    }    }


    /**
     * No-argument operation with the usual exception handling.
     */
    public void removeAllManagementPermissions() throws DirectoryServiceException
    {
      try
    {
        m_server.invoke(m_dsName,
                            "removeAllManagementPermissions",
                            new Object[] {},
                            new String[] {});
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.removeAllManagementPermissions failed: " + mapped.toString());
    }    }
    
    /**
     * No-argument operation with the usual exception handling.
     */
    public void setDefaultManagementPermissions() throws DirectoryServiceException
    {
      try
    {
        m_server.invoke(m_dsName,
                            "setDefaultManagementPermissions",
                            new Object[] {},
                            new String[] {});

    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setDefaultManagementPermissions failed: " + mapped.toString());
    }    }

    /**
     * The only method here that passes InvalidManagementPermissionException through unchanged; it
     * is tested after DirectoryServiceException and before the permission-denied type.
     */
    public void setManagementPermissions(String[] principals, String mbean, IManagementPermission[][] permissions) throws DirectoryServiceException, InvalidManagementPermissionException
    {
      try
    {
        m_server.invoke(m_dsName,
                            "setManagementPermissions",
                            new Object[] {principals, mbean, permissions},
                            new String[] {String[].class.getName(), String.class.getName(), IManagementPermission[][].class.getName()});

    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof InvalidManagementPermissionException)
        {
            throw (InvalidManagementPermissionException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setManagementPermissions failed: " + mapped.toString());
    }    
    }

    private static final String[] GET_DOMAIN_ELEMENT_SIGNATURE = new String[] {
        Boolean.class.getName()
    };
    
    /**
     * The flag is boxed to match GET_DOMAIN_ELEMENT_SIGNATURE; the reply is cast to IDirElement.
     */
    public IDirElement getDomainElement(boolean startAuthorizationTemplate) throws DirectoryServiceException
  {
      try
    {
        return (IDirElement)m_server.invoke(m_dsName,
                            "getDomainElement",
                            new Object[] {new Boolean(startAuthorizationTemplate)},
                            GET_DOMAIN_ELEMENT_SIGNATURE);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.getDomainElement failed: " + mapped.toString());
    }    }

    private static final String[] SET_DOMAIN_ELEMENT_SIGNATURE = new String[] {
        IDeltaDirElement.class.getName()
    };
    
    /**
     * Sends the delta element alone; the operation returns nothing.
     */
    public void setDomainElement(IDeltaDirElement element) throws DirectoryServiceException
    {
        try
       {
           m_server.invoke(m_dsName,
                       "setDomainElement",
                       new Object[] {element},
                       SET_DOMAIN_ELEMENT_SIGNATURE);
       }catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.setDomainElement failed: " + mapped.toString());
    }    }
    
    private static final String[] SUSPEND_CHANGE_NOTIFICATIONS_SIGNATURE = new String[] {
        String.class.getName(),
        String[].class.getName()
    };
    
    /**
     * Forwards the handler type and event types to the service; the local handler sets and JMX
     * listeners are not changed by this call.
     */
    public void suspendChangeNotifications(String handlerType, String[] eventTypes) throws DirectoryServiceException
  {
    try
    {
        m_server.invoke(m_dsName,
                    "suspendChangeNotifications",
                    new Object[] {handlerType, eventTypes},
                    SUSPEND_CHANGE_NOTIFICATIONS_SIGNATURE);
    }catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof VersionOutofSyncException)
        {
            throw (VersionOutofSyncException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.suspendChangeNotifications failed: " + mapped.toString());
    }    }
    
    private static final String[] RESUME_CHANGE_NOTIFICATIONS_SIGNATURE = new String[] {
        String.class.getName()
    };
    
    /**
     * Single-String call; VersionOutofSyncException passes through as in
     * suspendChangeNotifications.
     */
    public void resumeChangeNotifications(String handlerType) throws DirectoryServiceException
  {
      try
    {
        m_server.invoke(m_dsName,
                            "resumeChangeNotifications",
                            new Object[] {handlerType},
                            RESUME_CHANGE_NOTIFICATIONS_SIGNATURE);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof VersionOutofSyncException)
        {
            throw (VersionOutofSyncException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.resumeChangeNotifications failed: " + mapped.toString());
    }    }
    
    /**
     * No-argument form with the same exception handling as resumeChangeNotifications.
     */
    public void resumeAllChangeNotifications() throws DirectoryServiceException
    {
      try
    {
        m_server.invoke(m_dsName,
                            "resumeAllChangeNotifications",
                            new Object[0],
                            new String[0]);
    }
    catch (Exception e)
    {
        Exception mapped = mapException(e);
        if (mapped instanceof DirectoryServiceException)
        {
            throw (DirectoryServiceException)mapped;
        }
        if (mapped instanceof VersionOutofSyncException)
        {
            throw (VersionOutofSyncException)mapped;
        }
        if (mapped instanceof ConfigurePermissionDeniedException)
        {
            throw (ConfigurePermissionDeniedException)mapped;
        }
        throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy.resumeAllChangeNotifications failed: " + mapped.toString());
    }    }
    
    /**
     * Empty body: no remote call is made and registered JMX listeners are left in place; they are
     * removed only through the unregister methods.
     */
    public void close() throws DirectoryServiceException {
    }

    // retries the operation for as long as it fails with a timeout
    private Object invokeContinuously(String op, Object[] args, String[] sig) throws DirectoryServiceException
    {
        // Holds the last timeout seen; it decides whether a new timeout gets logged and whether a
        // success is reported as a retry.
        Exception prevTimeout = null;

        // No attempt limit and no pause: each timeout is followed at once by another attempt, and
        // only success or a failure that is not a timeout leaves the loop.
        while (true)
        {
            try
            {
                Object r = m_server.invoke(m_dsName,
                                    op,
                                    args,
                                    sig);
                if (prevTimeout != null)
                {
                    // Logged only when at least one timeout came before this success.
                    logMessage("...retry successful", 3);
                }
                return r;
            }
            catch (Exception e)
            {
                if (isCausedByTimeout(e))
                {
                    // The mask is read through reflection from the server object's runtime class;
                    // a missing or failing getTraceMask leaves it at 0.
                    Class c = m_server.getClass();
                    int traceMask = 0;
                    try
                    {
                        Method m = c.getMethod("getTraceMask", IEmptyArray.EMPTY_CLASS_ARRAY);
                        traceMask = ((Integer)m.invoke(m_server, IEmptyArray.EMPTY_OBJECT_ARRAY)).intValue();
                    }
                    catch (Exception ex) {}
                    // With bit 0x20 set every timeout is logged, and the exception itself is
                    // included when bit 1 is also set; otherwise the branch below reduces repeats.
                    if ((traceMask&0x20) > 0)
                    {
                        if ((traceMask&1) > 0)
                        {
                            logMessage("Timeout while communicating with the Directory Service, retrying...", e, 7);
                        }
                        else
                        {
                            logMessage("Timeout while communicating with the Directory Service, retrying...", 7);
                        }
                    }
                    else
                    {
                        // Logs the first timeout, any timeout whose class the previous one is not
                        // an instance of, and any whose message differs. Example: three identical
                        // timeouts log once, and a following timeout of another class logs again.
                        boolean logIt = false;
                        if (prevTimeout == null)
                        {
                            logIt = true;
                        }
                        else if (!e.getClass().isInstance(prevTimeout))
                        {
                            logIt = true;
                        }
                        else if (prevTimeout.getMessage() != null && !prevTimeout.getMessage().equals(e.getMessage()))
                        {
                            logIt = true;
                        }
                        else if (e.getMessage() != null && !e.getMessage().equals(prevTimeout.getMessage()))
                        {
                            logIt = true;
                        }

                        if (logIt)
                        {
                            logMessage("Timeout while communicating with the Directory Service, retrying...", 2);
                        }

                    }
                    // Recorded before the next attempt so that the next comparison and the success
                    // message can use it.
                    prevTimeout = e;
                    continue;
                }
                // Failures that are not timeouts end the loop with the same mapping as
                // single-attempt calls; the wrapped message names the operation and the word
                // continuous.
                Exception mapped = mapException(e);
                if (mapped instanceof DirectoryServiceException)
                {
                    throw (DirectoryServiceException)mapped;
                }
                if (mapped instanceof ConfigurePermissionDeniedException)
                {
                    throw (ConfigurePermissionDeniedException)mapped;
                }
                throw new ProxyRuntimeException(mapped, "DirectoryServiceProxy."+op+" continuous failed: " + mapped.toString());
            }
        }

    }
    
    /**
     * Looks up a public logMessage(String, int) on the server's runtime class and calls it; if the
     * class has none, or the call fails, nothing is logged and no error is raised.
     */
    private void logMessage(String msg, int severity)
    {
        Class c = m_server.getClass();
        try
        {
            Method m = c.getMethod("logMessage", String.class, int.class);
            m.invoke(m_server, new Object[]{msg, new Integer(severity)});
        }
        catch (Exception ex) {}
    }
    
    /**
     * Same reflective lookup for a three-argument logMessage that also takes a Throwable; failures
     * are swallowed in the same way.
     */
    private void logMessage(String msg, Throwable t, int severity)
    {
        Class c = m_server.getClass();
        try
        {
            Method m = c.getMethod("logMessage", String.class, Throwable.class, int.class);
            m.invoke(m_server, new Object[]{msg, t, new Integer(severity)});
        }
        catch (Exception ex) {}
    }
    
    /**
     * True when the exception, or the first wrapped exception the accessors below find, is one of
     * the three timeout types. Only the first non-null accessor result is followed at each level.
     * Example: an MBeanException whose target is an InvokeTimeoutException returns true through
     * getTargetException.
     */
    private static boolean isCausedByTimeout(Throwable e)
    {
        // walk the wrapped exceptions; the target exception is checked before the direct cause
        if (e instanceof ConnectTimeoutException) { return true; }
        if (e instanceof InvokeTimeoutCommsException) { return true; }
        if (e instanceof InvokeTimeoutException) { return true; }

        // getMethod finds only public methods and throws NoSuchMethodException, rather than
        // returning null, when the class has none by that name.
        Class c = e.getClass();
        try
        {
            Method m = c.getMethod("getTargetException", IEmptyArray.EMPTY_CLASS_ARRAY);
            Throwable targetException = (Throwable) (m != null ? m.invoke(e, IEmptyArray.EMPTY_OBJECT_ARRAY) : null);
            if (targetException != null) { return isCausedByTimeout(targetException); }
        }
        catch (NoSuchMethodException ex) {}
        catch (IllegalAccessException ex) {}
        catch (InvocationTargetException ex) {}
        try
        {
            Method m = c.getMethod("getTargetError", IEmptyArray.EMPTY_CLASS_ARRAY);
            Throwable targetException = (Throwable) (m != null ? m.invoke(e, IEmptyArray.EMPTY_OBJECT_ARRAY) : null);
            if (targetException != null) { return isCausedByTimeout(targetException); }
        }
        catch (NoSuchMethodException ex) {}
        catch (IllegalAccessException ex) {}
        catch (InvocationTargetException ex) {}
        try
        {
            Method m = c.getMethod("getLinkedException", IEmptyArray.EMPTY_CLASS_ARRAY);
            Throwable targetException = (Throwable) (m != null ? m.invoke(e, IEmptyArray.EMPTY_OBJECT_ARRAY) : null);
            if (targetException != null) { return isCausedByTimeout(targetException); }
        }
        catch (NoSuchMethodException ex) {}
        catch (IllegalAccessException ex) {}
        catch (InvocationTargetException ex) {}
        // Every Throwable has getCause, so the getActualException step is reached only when
        // getCause returned null.
        try
        {
            Method m = c.getMethod("getCause", IEmptyArray.EMPTY_CLASS_ARRAY);
            Throwable targetException = (Throwable) (m != null ? m.invoke(e, IEmptyArray.EMPTY_OBJECT_ARRAY) : null);
            if (targetException != null) { return isCausedByTimeout(targetException); }
        }
        catch (NoSuchMethodException ex) {}
        catch (IllegalAccessException ex) {}
        catch (InvocationTargetException ex) {}
        try
        {
            Method m = c.getMethod("getActualException", IEmptyArray.EMPTY_CLASS_ARRAY);
            Throwable targetException = (Throwable) (m != null ? m.invoke(e, IEmptyArray.EMPTY_OBJECT_ARRAY) : null);
            if (targetException != null) { return isCausedByTimeout(targetException); }
            else { return false; }
        }
        catch (NoSuchMethodException ex) {}
        catch (IllegalAccessException ex) {}
        catch (InvocationTargetException ex) {}

        // Reached when getActualException does not exist or cannot be called; no timeout was found
        // in the chain.
        return false;
    }
    


}
