package com.bradetec.mf.jmx.client;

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
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mx.util.IEmptyArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

public final class DirectoryServiceProxy implements IDirectoryAdminService, IDirectoryFileSystemService, IChunkedBlobStreamer, IBlobSource, IManagementSecurityConfigurator {
  private IRemoteMBeanServer    m_server;
  private ObjectName            m_dsName;
  private NotificationListener  m_changeNotificationListener;
  private NotificationListener  m_FSChangeNotificationListener;
  private NotificationListener  m_namingListener;
  /**
   * Handlers registered for every change notification. Each set is synchronized on itself during
   * registration and is copied before delivery.
   */
  private HashSet               m_globalChangeHandlers = new HashSet();
  private HashSet               m_globalFSChangeHandlers = new HashSet();
  private HashSet               m_nameChangeHandlers = new HashSet();
  /**
   * The per-name map is keyed by element name. Its values are HashSets of handlers, and a name is
   * kept only while its set is non-empty.
   */
  private HashMap               m_elementChangeHandlers = new HashMap(); //  key is element name, value is HashSet of change handlers
  private HashMap               m_FSElementChangeHandlers = new HashMap();

  private static final String   CONFIG_CHANGE_NOTIFICATION_TYPE="configuration.storage.Change";
  private static final String   CONFIG_FSCHANGE_NOTIFICATION_TYPE="configuration.storage.FSChange";
  private static final String   CONFIG_NAMING_NOTIFICATION_TYPE="configuration.storage.Naming";
  /**
   * Built on the first logical/storage lookup and guarded by m_nameChangeHandlers, both for
   * lookups and for updates from notifications.
   */
  private LogicalStorageNameMapper m_logicalStorageMap = null;  // Used to cache the storage to logical name mapping.
                                                                // It is updated when a rename or a delete
                                                                // notification arrives.
  /**
   * Creates a directory service on the specified MBean server
   * @param server                       A proxy to a remote MBean server.
   * @param name                         The object name of directory service MBean.
   */
  public DirectoryServiceProxy(IRemoteMBeanServer server, ObjectName name) {
    m_server = server;
    m_dsName = name;
  }    

  /**
   * Registers at most one change listener with the MBean server, no matter how many handlers
   * exist. The filter admits only configuration change notifications, and the type is checked
   * again inside the listener.
   */
  private synchronized void createChangeNotificationListener() {
    if (m_changeNotificationListener != null)
    {
      return;
    }
    m_changeNotificationListener = new NotificationListener() {
      public void handleNotification(Notification notification, Object handback) {
        if (notification.getType().equals(CONFIG_CHANGE_NOTIFICATION_TYPE)) {
          INotification dsNotification = (INotification)notification;
          // The notification's "Elements" attribute is expected to be an IBasicElement array. Any
          // other type raises ClassCastException in the notifying thread.
          IBasicElement[]  elements = (IBasicElement [])dsNotification.getAttributes().get("Elements");
          handleElementChange(elements);
        }
      }
    };

    NotificationFilterSupport filter = new NotificationFilterSupport();
    filter.enableType(CONFIG_CHANGE_NOTIFICATION_TYPE);

    try
    {
      // A missing MBean is ignored, yet the listener field stays set. Later registrations then see
      // it as already created and never retry.
      m_server.addNotificationListener(m_dsName, m_changeNotificationListener, filter, null);
    }
    catch(InstanceNotFoundException e)
    {
      // If the MBean is not found, there is nothing that we can do here.
    }
  }

  /**
   * Same single-listener rule as createChangeNotificationListener, for file-system change
   * notifications.
   */
  private synchronized void createFSChangeNotificationListener() {
    if (m_FSChangeNotificationListener != null)
    {
      return;
    }
    m_FSChangeNotificationListener = new NotificationListener() {
      public void handleNotification(Notification notification, Object handback) {
        if (notification.getType().equals(CONFIG_FSCHANGE_NOTIFICATION_TYPE)) {
          INotification dsNotification = (INotification)notification;
          IBasicElement[]  elements = (IBasicElement [])dsNotification.getAttributes().get("Elements");
          handleFSElementChange(elements);
        }
      }
    };

    NotificationFilterSupport filter = new NotificationFilterSupport();
    filter.enableType(CONFIG_FSCHANGE_NOTIFICATION_TYPE);

    try
    {
      m_server.addNotificationListener(m_dsName, m_FSChangeNotificationListener, filter, null);
    }
    catch(InstanceNotFoundException e)
    {
      // If the MBean is not found, there is nothing that we can do here.
    }
  }

  /**
   * Same single-listener rule, for naming notifications. The "Elements" attribute here is an
   * ArrayList of INamingNotification.
   */
  private synchronized void createNamingNotificationListener() {
    if (m_namingListener != null)
    {
      return;
    }
    m_namingListener = new NotificationListener() {
      public void handleNotification(Notification notification, Object handback) {
        if (notification.getType().equals(CONFIG_NAMING_NOTIFICATION_TYPE)) {
          INotification dsNotification = (INotification)notification;
          ArrayList renames = (ArrayList)dsNotification.getAttributes().get("Elements");
          handleNamingChange(renames);
        }
      }
    };

    NotificationFilterSupport filter = new NotificationFilterSupport();
    filter.enableType(CONFIG_NAMING_NOTIFICATION_TYPE);

    try
    {
      m_server.addNotificationListener(m_dsName, m_namingListener, filter, null);
    }
    catch(InstanceNotFoundException e)
    {
      // If the MBean is not found, there is nothing that we can do here.
    }
  }


  /**
   * Removes the change listener from the server if one was created. A missing MBean or listener is
   * ignored, so calling this twice does not throw.
   */
  private synchronized void destroyChangeNotificationListener() {
    if (m_changeNotificationListener == null)
    {
      return;
    }
    try
    {
      m_server.removeNotificationListener(m_dsName, m_changeNotificationListener);
    }
    catch(InstanceNotFoundException e)
    {
      // If the MBean is not found, there is nothing that we can do here.
    }
    catch(ListenerNotFoundException e)
    {
      // If the listener is not found, there is nothing that we can do here.
    }
    m_changeNotificationListener = null;
  }

  private synchronized void destroyFSChangeNotificationListener() {
    if (m_FSChangeNotificationListener == null)
    {
      return;
    }
    try
    {
      m_server.removeNotificationListener(m_dsName, m_FSChangeNotificationListener);
    }
    catch(InstanceNotFoundException e)
    {
      // If the MBean is not found, there is nothing that we can do here.
    }
    catch(ListenerNotFoundException e)
    {
      // If the listener is not found, there is nothing that we can do here.
    }
    m_FSChangeNotificationListener = null;
  }

  private synchronized void destroyNameChangeNotificationListener() {
    if (m_namingListener == null)
    {
      return;
    }
    try
    {
      m_server.removeNotificationListener(m_dsName, m_namingListener);
    }
    catch(InstanceNotFoundException e)
    {
      // If the MBean is not found, there is nothing that we can do here.
    }
    catch(ListenerNotFoundException e)
    {
      // If the listener is not found, there is nothing that we can do here.
    }
    m_namingListener = null;
  }

  /**
   * Holds the global set's lock and then this object's lock while creating the listener.
   * Unregistering takes the same locks in the same order.
   */
  public void registerElementChangeHandler(IElementChangeHandler handler) {
    synchronized(m_globalChangeHandlers) {
      m_globalChangeHandlers.add(handler);
      createChangeNotificationListener();
    }
  }

  /**
   * A handler set is created the first time a name is used. Adding the same handler twice for a
   * name has no further effect.
   */
  public void registerElementChangeHandler(String name, IElementChangeHandler handler) {
    synchronized(m_elementChangeHandlers) {
      HashSet handlers = (HashSet)m_elementChangeHandlers.get(name);
      if (handlers == null) {
        handlers = new HashSet();
      }
      handlers.add(handler);
      m_elementChangeHandlers.put(name, handlers);
      createChangeNotificationListener();
    }
  }

  public void unregisterElementChangeHandler(IElementChangeHandler handler) {
    synchronized(m_globalChangeHandlers) {
      m_globalChangeHandlers.remove(handler);
      synchronized(this) {
        // The listener is removed only when there are no global handlers and no per-name handlers.
        // The per-name map is read here without its own lock.
        if ((m_globalChangeHandlers.size() == 0) &&
            (m_elementChangeHandlers.size() == 0)) 
        {
          destroyChangeNotificationListener();
        }
      }
    }
  }

  public void unregisterElementChangeHandler(String name, IElementChangeHandler handler) {
    synchronized(m_elementChangeHandlers) {
      HashSet handlers = (HashSet)m_elementChangeHandlers.get(name);
      if (handlers == null) {
        return;
      }
      handlers.remove(handler);
      // An emptied set is removed from the map, so map size stays equal to the number of names
      // that still have handlers. The listener check below depends on that.
      if (handlers.size() == 0 ) {
        m_elementChangeHandlers.remove(name);
      }
      else {
        m_elementChangeHandlers.put(name, handlers);
      }
      synchronized(this) {
        if ((m_globalChangeHandlers.size() == 0) &&
            (m_elementChangeHandlers.size() == 0)) 
        {
          destroyChangeNotificationListener();
        }
      }
    }
  }

  /**
   * Delivers each changed element to the union of the global handlers and the handlers registered
   * for that element's name. A handler registered both ways is called once per element, because
   * the union is a HashSet. Elements are processed in array order. An exception from any handler
   * stops delivery of the rest.
   */
  public void handleElementChange(IBasicElement [] elements) {
    for (int i=0; i<elements.length; i++) {
      boolean deliver = true;
      boolean replace = false;
      IBasicElement element = elements[i];
      if(element instanceof IEnvelope) {
        IEnvelope env = (IEnvelope)element;
        // An envelope carrying a "DRE" property is not delivered to any handler. Only the presence
        // of the property matters, not its value.
        deliver = (env.getProperty("DRE") == null);
        // An "R" property marks the change as a replacement, which ElementChange reports as type 3
        // unless the element is a delta or is deleted.
        replace = (env.getProperty("R") != null);
        // Handlers always receive the inner element, never the envelope. The name lookup below
        // uses the inner element's identity.
        element = ((IEnvelope)element).getEnvelopedElement();
      }

      if (deliver) {
        ElementChange change = new ElementChange(element, replace);

        // Visit all global change handlers
        HashSet handlers = (HashSet)m_globalChangeHandlers.clone();

        String name = element.getIdentity().getName();
        // Add all the change handlers for the particular element.
        HashSet handlersForName = (HashSet)m_elementChangeHandlers.get(name);
        if (handlersForName != null) {
          Iterator iter = handlersForName.iterator();
          while (iter.hasNext()) {
            handlers.add(iter.next());
          }
        }
        // notify all the handlers about the updated element.
        for (Iterator it = handlers.iterator(); it.hasNext(); )
        {
          IElementChangeHandler handler = (IElementChangeHandler)it.next();
          handler.handleElementChange(change);
        }
      }
    }
  }



  /**
   * Same delivery rules as handleElementChange, but drawn from the file-system handler sets: "DRE"
   * suppresses delivery, "R" marks a replacement, and global and per-name handlers are merged with
   * no duplicates.
   */
  public void handleFSElementChange(IBasicElement [] elements) {


    for (int i=0; i<elements.length; i++) {
      boolean deliver = true;
      boolean replace = false;
      IBasicElement element = elements[i];
      if(element instanceof IEnvelope) {
        IEnvelope env = (IEnvelope)element;
        deliver = (env.getProperty("DRE") == null);
        replace = (env.getProperty("R") != null);
        element = ((IEnvelope)element).getEnvelopedElement();
      }

      if (deliver) {
        ElementChange change = new ElementChange(element, replace);

        // Visit all global change handlers
        HashSet handlers = (HashSet)m_globalFSChangeHandlers.clone();

        String name = element.getIdentity().getName();
        // Add all the change handlers for the particular element.
        HashSet handlersForName = (HashSet)m_FSElementChangeHandlers.get(name);
        if (handlersForName != null) {
          Iterator iter = handlersForName.iterator();
          while (iter.hasNext()) {
            handlers.add(iter.next());
          }
        }
        // notify all the handlers about the updated element.
        for (Iterator it = handlers.iterator(); it.hasNext(); )
        {
          IElementChangeHandler handler = (IElementChangeHandler)it.next();
          handler.handleElementChange(change);
        }
      }
    }

  }

  /**
   * Each naming notification goes to a copy of the handler set, so handlers may unregister during
   * the call. Notifications are delivered in list order. An exception from a handler stops the
   * remaining deliveries.
   */
  public void handleNamingChange(ArrayList renames) {
    for (int i=0; i<renames.size(); i++) {
      INamingNotification rename = (INamingNotification)renames.get(i);
      // The copy is taken without holding m_nameChangeHandlers, which is the lock that the cache
      // methods and StorageLogicalMapHandler use.
      Iterator it = ((HashSet)m_nameChangeHandlers.clone()).iterator();
      while (it.hasNext()) {
        INameChangeHandler handler = (INameChangeHandler)it.next();
        handler.onNamingNotification(rename);
      }
    }
  }

  /**
   * The method returns the Domain attribute that is to be used by the MF Endpoint.
   * @return                 the Domain attribute
   */
  public String getDomain() {
    try {
      // Returns only the part of the MBean domain before the first dot. For example, "Dom1.DS"
      // gives "Dom1", and a domain with no dot is returned whole. An empty domain makes nextToken
      // throw, and that surfaces as a ProxyRuntimeException.
      return new StringTokenizer(m_dsName.getDomain(), ".").nextToken();
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof ManagementPermissionDeniedException) {
        throw (ManagementPermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * The method gets the revision number of the document that describes the structure
   * of the internal storage.
   *
   * @return                The revision number of the internal storage, each revision will make
   *                        an increment of the returned value.
   */
  public int getDirectoryServiceVersion() {
    try {
      return ((Integer)m_server.invoke(m_dsName, "getDirectoryServiceVersion", new Object[] {}, 
                                       new String[] {})).intValue();
    }
    catch (Exception e) {
      // Any failure, including a permission denial, is wrapped in ProxyRuntimeException, because
      // this method declares no checked exceptions.
      throw new ProxyRuntimeException(mapException(e));

    }
  }

  public String getDirectoryServiceReleaseVersion() {
    try {
      return ((String)m_server.invoke(m_dsName, "getDirectoryServiceReleaseVersion", 
                                      new Object[] {}, new String[] {}));
    }
    catch (Exception e) {
      throw new ProxyRuntimeException(mapException(e));
    }
  }

  // -----------------------------------------------------------------
  // PUBLIC METHODS (from IDirectoryAdminService)
  // -----------------------------------------------------------------

  /**
   * Get the global view - this view represents the current version of all elements.
   * @return                 returns a view that represents the current global snapshot.
   */

  public IView getView() throws DirectoryServiceException {
    // Each remote call follows the same pattern. The cause is unwrapped, the checked service
    // exceptions and permission exceptions the method declares are rethrown as they are, and
    // anything else is wrapped in ProxyRuntimeException.
    try {
      return (IView)m_server.invoke(m_dsName, "getView", new Object[] {}, new String[] {});
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * Sets a selected set of changes to the global view. All changes are atomic, if they cannot all succeed 
   * then all will be reversed.
   * @param view               The set of changes. All changes provided in this view are applied to the global view, 
   *                           a new global view is created.
   * @return view              Returns the new global view including the new set of changes.
   */
  public IView setView(IDeltaView view) 
    throws
      DirectoryServiceException,
      VersionOutofSyncException
  {
    try {
      return (IView)m_server.invoke(m_dsName, "setView", new Object[]{view}, SET_VIEW_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * Sets a selected set of changes to the global view. All changes are atomic, if they cannot all succeed 
   * then all will be reversed. Returns the token of the changes made to the global view.
   * @param view               The set of changes. All changes provided in this view are applied to the global view, 
   *                           a new global view is created.
   * @return                   The token representing the next global version after the changes applied.
   */
  public INextVersionToken setViewGetToken(IDeltaView view) 
    throws
      DirectoryServiceException,
      VersionOutofSyncException
  {
    try {
      return (INextVersionToken)m_server.invoke(m_dsName, "setViewGetToken", new Object[]{view}, SET_VIEW_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }
  /**
   * The method is used to get a configuration file from the directory. The configuration file is represented
   * by an externalizable interface, and is only passed by value.
   * @param name             This argument represents the name of the element to get, "name" is not a
   *                         fully qualified path.
   * @param deleteReturned   This argument defines the behavior of the delete operation, if set to true
   *                         then the value is deleted from the directory before it's returned to the user.
   *                         If set to false then the file is not deleted from the directory.
   * @return                 A configuration element that represents a file in the directory.
   */

  public IDirElement getElement(String name, boolean deleteReturned) throws DirectoryServiceException {
    try {
      // The Boolean is boxed to match the java.lang.Boolean entry in the signature.
      return (IDirElement)m_server.invoke(m_dsName, "getElement", 
                                       new Object[] {name, new Boolean(deleteReturned)}, GET_ELEMENT_SIGNATURE1);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * This method returns the details of a file from the configuration service, if the file has
   * been changed. And IElement is returned if a version of the file changed, and the file exists.
   * Else a null is sent back.
   * @param comparisonVersion The version to be compared with the version to the current element on the
   *                          config service.
   * @param elementName       The name of the element to be fetched.
   * @param replaceElement    A previous element is specified, if an element should replace another in the
   *                          collection.
   * @return                  A 2 element array is returned. The [0] element is the latest version of the file
   *                          from ConfigService side. The [1] element is the element that should be replaced
   *                          in the returned [0] element.
   */

  public IDirElement[] getElementIfUpdated(long comparisonVersion,
                                           String elementName,
                                           IElementIdentity replaceElement) throws DirectoryServiceException {
    try {
      // The version is boxed as Long to match the java.lang.Long entry in the signature.
      return (IDirElement[])m_server.invoke(m_dsName, "getElementIfUpdated",
                                         new Object[] {new Long(comparisonVersion),
                                                       elementName, replaceElement},
                                         GET_ELEMENT_IFUPDATED_SIGNATURE1);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to get a configuration file from the directory. The configuration file is represented
   * by an externalizable interface, and is only passed by value.
   * @param name             This argument represents the name of the element to get, "name" is not a
   *                         fully qualified path.
   * @param returnLocked     Return the named element but leave it in a locked state so that the
   *                         returned element can be checked out for editing.
   * @param fetchBlob        Retrieve a blob with this element.                          
   * @return                 A configuration element that represents a file in the directory.
   */

  public IDirElement getElement(String name, boolean returnLocked,
                             boolean fetchBlob) throws DirectoryServiceException {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "getElement", 
                                       new Object[] {name, new Boolean(returnLocked), new Boolean(fetchBlob) }, 
                                       GET_ELEMENT_SIGNATURE3);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to get an element or number of elements by specifying a query.
   * @param query            A query object used to get the information of the elements requested.
   * @param fetchBlob        Retrieve a blob with this element.                          
   * @return                 An array of configuration elements that match the query provided.
   */

  public IDirElement[] getElements(Query query,boolean fetchBlob) throws DirectoryServiceException {
    try {
      return (IDirElement[])m_server.invoke(m_dsName, "getElements", new Object[] {query, new Boolean(fetchBlob) }, GET_ELEMENTS_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to get an element or number of elements by specifying a query.
   * @param query            A query object used to get the information of the elements requested.
   * @param fetchBlob        Retrieve a blob with this element.                          
   * @param getLatest        Get the latest version of the document, if locked for editing then this value
   *                         will be returned.                          
   * @return                 An array of configuration elements that match the query provided.
   */

  public IDirElement[] getElements(Query query,boolean fetchBlob, boolean getLatest) throws DirectoryServiceException {
    try {
      return (IDirElement[])m_server.invoke(m_dsName, "getElements", new Object[] {query, new Boolean(fetchBlob), new Boolean(getLatest) }, GET_ELEMENTS1_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public String logicalToStorage(String name) throws DirectoryServiceException {
    // The whole lookup-and-fill runs under m_nameChangeHandlers, so the cache is built at most
    // once and misses are filled one at a time. The same lock blocks naming notifications from
    // updating the map in the middle.
    try {
      synchronized(m_nameChangeHandlers) {    // make sure that the list gets reloaded so that
        this.setupNamingCache();              // we don't get any stale data between the
                                              // client, the server, and the mapper from name=>logicalname
                                              // Other requesters have to wait until the cache is
                                              // valid before trying to get data out of it.
        String storageName = m_logicalStorageMap.logicalToStorage(name);
        // On a miss, the server's answer is stored as logical name to storage name, so the next
        // call for the same name is served locally. A null answer from the server is stored as it
        // is.
        if (storageName == null) {
          storageName = (String)m_server.invoke(m_dsName, "logicalToStorage", new Object[] {name}, LOGICAL_TO_STORAGE_SIGNATURE);
          m_logicalStorageMap.set(name, storageName);
        }
        return storageName;
      }
    }
    catch(Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  public String storageToLogical(String name) throws DirectoryServiceException {
    try {
      synchronized(m_nameChangeHandlers) {    // make sure that the list gets reloaded so that
        this.setupNamingCache();              // we don't get any stale data between the
                                              // client, the server, and the mapper from name=>logicalname
                                              // Other requesters have to wait until the cache is
                                              // valid before trying to get data out of it.
        String logicalName = m_logicalStorageMap.storageToLogical(name);
        if (logicalName == null) {
          // On a miss, the server's answer is stored with its arguments reversed to match
          // set(logical, storage), because here the argument is the storage name.
          logicalName = (String)m_server.invoke(m_dsName, "storageToLogical", new Object[] {name}, STORAGE_TO_LOGICAL_SIGNATURE);
          m_logicalStorageMap.set(logicalName, name);
        }
        return logicalName;
      }
    }
    catch(Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * The method is used to get a blob object. The blob contained in the method is also only passed
   * by value.
   * @param elementName      This argument represents the name of the element to get, "name" is not a
   *                         fully qualified path.
   * @return a blob           This blob is a container for the actual blob data and the element within it.
   */
  public IBlob getBlob (String elementName, boolean deleteReturned)
        throws DirectoryServiceException
  {
    try
    {
      IBlob blob = (IBlob) m_server.invoke(m_dsName, "getBlob", new Object[] {elementName, new Boolean(deleteReturned)}, 
                                           GET_ELEMENT_SIGNATURE1);
      if (blob == null)
      {
        return null;
      }
      // The server's blob is rebuilt with this proxy as its source, so follow-up reads on the blob
      // go back through this proxy. A null from the server is returned as null.
      blob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
      return blob;
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * The method sets the internal dirty state flag. When the system saves an instance of the internal storage
   * into the backing store it will set the dirty state flag to false meaning that the stored state is consistent
   * with the internal state.
   * @param status          set to true, then the state of the internal storage is "dirty", meaning that the
   *                        internal storage is inconsistent with the backing store.
   */

  public void setBackupState(boolean status) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "setBackupState", new Object[] {new Boolean(status)}, SET_BACKUP_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to detach a blob from an object.
   * @param element          This object should contain the configuration object to detach the blob from.
   * @param view             This delta container the information as to what has changed in the blob and
   *                         exactly how the two slices should be joined.
   */

  public void detachBlob(IDeltaDirElement element, IDeltaView view) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "detachBlob", new Object[] {element, view }, DETACH_BLOB_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to get a file or number files by specifying a query.
   * @param wildCard         A parameter composed of at least one "*" value, that represents a file in the directory.
   * @param deleteReturned   This argument defines the behavior of the delete operation, if set to true
   *                         then the array is cleared and all values returned are deleted from the directory.
   *                         If set to false then the files are not deleted from the directory.
   * @return                 An array of configuration elements that match the query provided.
   */

  public IDirElement[] getAllElements (String wildCard,boolean deleteReturned) throws DirectoryServiceException {
    try {
      return (IDirElement[])m_server.invoke(m_dsName, "getAllElements", new Object[] {wildCard, new Boolean(deleteReturned)}, GET_ALL_ELEMENTS_SIGNATURE1);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to set a configuration file into the directory. The configuration file is represented
   * by an externalizable element, and is only taken in by value. The default concurrency mode is used.
   * @param element          An externalizable element that represents a file in the directory.
   * @param paramView        Delta view used to specify operations to set or delete meta attributes on existing element prior to its replacement.
   * @return                 Token referring to the global version after replacement.
   */

  public INextVersionToken setElement(IBasicElement element, IDeltaView paramView) throws DirectoryServiceException {
    try {
      return (INextVersionToken)m_server.invoke(m_dsName, "setElement", new Object[] {element, paramView}, SET_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public void setElementReleaseVersion(String elementName, String version)
    throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "setElementReleaseVersion", new Object[] {elementName, version}, SET_ELEMENT_RELVERS_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * Upgrades the existing Config Service repository to version 6.0
   * @param files directory of the old repository
   * @param output directory new upgraded repository will be stored in
   */

  public void upgrade5to6(String files, String output) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "upgrade5to6", new Object[] {files, output}, UPGRADE56_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * Sets a list of elements into the directory. This method should be used if multiple elements needs
   * to be stored in a single atomic transaction.
   * @param elementList      The list of elements to update in the directory
   * @param deleteList       List of element names to delete from directory when updating elements.
   * @param paramView        Delta view used to specify operations to set or delete meta attributes on existing elements prior to their replacement.
   * @return                 Token representing new global version including effect of the update. 
   */
  public INextVersionToken setElements (IBasicElement[] elementList, String[] deleteList, IDeltaView paramView)
    throws DirectoryServiceException {
    try {
      return (INextVersionToken)m_server.invoke(m_dsName, "setElements", new Object[]{elementList, deleteList, paramView}, SET_ELEMENTS_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * Attach a blob to an existing object element in the directory.
   * The stream is sent to the server in chunks of up to 1000000 bytes.
   * @param element          This is the configuration element to attach the blob to.
   * @param stream           This is a stream carrying the contents of the blob.
   * @param paramView        Delta view used to specify operations to set or delete meta attributes on existing element prior to its replacement.
   */
  public void attachBlob(IBasicElement element, InputStream stream, IDeltaView paramView)
    throws DirectoryServiceException
  {
    // A null stream is rejected before any server call, so no partial blob is ever started for it.
    if (stream == null) {
      throw new DirectoryServiceException("The blob stream object cannot be null.");
    }
    
    try {
      // Reading one byte at a time is only workable because of this 1,000,000-byte buffer, which
      // matches the chunk size.
      BufferedInputStream is = new BufferedInputStream(stream, 1000000);
      int chunkSize = 1000000;
      int systemByte = 0;
      int chunkCount = 0;
      // The outer loop sends one appendBlob call per chunk of at most 1,000,000 bytes. The call
      // that sees end of stream carries true as its last flag, so the server knows the blob is
      // complete.
      while (systemByte != -1) {
        int bytesRead = 0;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The inner loop stops at a full chunk or at end of stream. A stream that is an exact
        // multiple of 1,000,000 bytes ends with an extra call carrying an empty array and the last
        // flag set. For example, 2,000,000 bytes gives three calls: 1,000,000 bytes at 0,
        // 1,000,000 bytes at 1,000,000, and 0 bytes at 2,000,000 marked last. An empty stream
        // gives a single empty call at offset 0 marked last.
        while ((bytesRead < chunkSize) && (systemByte != -1)) {
          systemByte = is.read();
          if (systemByte != -1) {
            byteStream.write(systemByte);
            bytesRead++;
          }
        }
        byteStream.close();
        byte[] blobBytes = byteStream.toByteArray();
        // The Integer argument is the byte offset of this chunk within the blob, taken from the
        // total already sent. The server places the bytes by this offset.
        m_server.invoke(m_dsName, "appendBlob", new Object[] {element, blobBytes, new Integer(chunkCount), new Boolean(systemByte == -1), paramView}, APPEND_BLOB_SIGNATURE);
        // The offset advances by the real chunk length, so a short final chunk still leaves
        // chunkCount equal to the total blob size.
        chunkCount += blobBytes.length;
      }
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * Attach a blob to an existing object element in the directory.
   * @param element          This is the configuration element to attach the blob to.
   * @param blobBytes        This is an array of bytes containing the contents of the blob.
   * @param paramView        Delta view used to specify operations to set or delete meta attributes on existing element prior to its replacement.
   */

  public void attachBlob(IBasicElement element, byte[] blobBytes, IDeltaView paramView)
    throws DirectoryServiceException
  {
    // A null array is rejected here as a DirectoryServiceException, before any server call.
    if (blobBytes == null) {
      throw new DirectoryServiceException("The blob object cannot be null.");
    }
    
    try {
      m_server.invoke(m_dsName, "attachBlob", new Object[] {element, blobBytes, paramView}, ATTACH_BLOB_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  
  /**
   * Delete a configuration element from the directory.
   * @param name             The name of the element to delete.
   * @param paramView        Delta view used to delete meta attributes on the element being deleted.
   * @return                 identity of the deleted element.
   */

  public IElementIdentity deleteElement(String name, IDeltaView paramView) 
    throws DirectoryServiceException, VersionOutofSyncException 
  {
    try {
      return (IElementIdentity)m_server.invoke(m_dsName, "deleteElement", new Object[] {name, paramView}, DELETE_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  
  /**
   * Removes a source element from the directory, without deleting the element. The source
   * element is removed, and the deepest leaf becomes the actual element itself.
   * The method will set the version # of the newly available element to 1, and forcible move the element to where
   * the source element was previously located at. Any sub objects is also taken along.
   *
   * @param  src                 name of the source element.
   * @param  paramView           Delta view used to delete meta attributes on the element being deleted.
   * 
   */
  public void unSubclassElement (String src, IDeltaView paramView) 
    throws DirectoryServiceException, VersionOutofSyncException 
  {
    try {
      m_server.invoke(m_dsName, "unSubclassElement", new Object[] {src, paramView}, DELETE_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to clone objects to other locations.
   * @param source           The source element that should be used to be duplicated.
   * @param destination      The destination where the clone operation should move the object.
   * @param paramView        Delta view used to delete meta attributes on source element.
   * @return                 A representation of the destination object that has been cloned.
   */
  public IDirElement cloneElement (String source, String destination, IDeltaView paramView)
    throws DirectoryServiceException
  {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "cloneElement", new Object[] {source, destination, paramView}, 
          CLONE_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }
  
  
  /**
   * The method is used to clone objects to other locations.
   * @param src              The source element that should be used to be duplicated.
   * @param destination      The destination where the clone operation should move the object.
   * @return                 A representation of the destination object that has been cloned.
   */

  public IDirElement cloneElement (IBasicElement src, String destination, IDeltaView paramView)
    throws DirectoryServiceException, VersionOutofSyncException
  {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "cloneElement", new Object[] {src, destination, paramView}, 
          CLONE_ELEMENT1_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  
  /**
   * The method is used to clone objects to other locations.
   * @param source           The source element that should be used to be duplicated.
   * @param destination      The destination where the clone operation should move the object.
   * @param replace          Replace the destination if it exists.                           
   * @param paramView        Delta view used to delete meta attributes on source element.
   * @return                 A representation of the destination object that has been cloned.
   */  
  public IDirElement cloneElement (String source, String destination, boolean replace, IDeltaView paramView)
    throws DirectoryServiceException
  {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "cloneElement", 
                                   new Object[] {source, destination, new Boolean(replace), paramView}, 
                                   CLONE_ELEMENT2_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public IDirElement cloneElement (IBasicElement src, String destination, boolean replace, IDeltaView paramView)
    throws DirectoryServiceException, VersionOutofSyncException
  {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "cloneElement",
                                    new Object[] {src, destination, new Boolean(replace), paramView}, CLONE_ELEMENT3_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }
  
  /**
   * The method is used to sub-class an object element in a parent - child style containment model.
   * @param src              The source element that should be used to be move to the new sub class.
   * @param dest             The destination where the clone operation should move the object.
   * @return                 A representation of the destination object that has been cloned.
   */

  public IDirElement subclassElement (IBasicElement src, String dest, IDeltaView paramView)
    throws DirectoryServiceException, VersionOutofSyncException
  {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "subclassElement", new Object[] {src, dest, paramView}, CLONE_ELEMENT1_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to retrieve the identity of an element. This method is used to find an
   * element in the directory structure, and if found return an object that contains that identity
   * of the objects but not the actual contents of the element stored in the directory.
   * @param location         The location from where the element of interest resides.
   * @return                 The element found
   */

  public IIdentity getIdentity(String location) throws DirectoryServiceException {
    try {
      return (IIdentity)m_server.invoke(m_dsName, "getIdentity", new Object[] {location}, GET_IDENTITY_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * The method is used to retrieve the identity of all element in a given directory or location.
   * The return type in this method is an open ended IIdentity interface. There are subtypes of this
   * interface that should be checked for when receiving values from this method if more in depth
   * identity information is required.
   * @param location         The location from where the elements of interest resides.
   * @return                 An array of identities of the elements and directories found.
   */

  public IIdentity[] listAll(String location) throws DirectoryServiceException {
    try {
      return (IIdentity[]) m_server.invoke(m_dsName, "listAll", new Object[] {location},
                                        LIST_ALL_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * The method is used to retrieve the identity of all directory entries in a given directory or location.
   * There is no special return interface for the contents of the elements in the directory. The same method
   * issued on the returned children directories can be used to decent the hierachy.
   * @param location         The location from where the elements of interest resides.
   * @return                 An array of objects with basic directory inforamtion.
   */

  public IDirIdentity[] listDirectories(String location) throws DirectoryServiceException {
    try {
      return (IDirIdentity[]) m_server.invoke(m_dsName, "listDirectories", new Object[] {location},
                                          LIST_DIRECTORIES_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * The method is used to retrieve the identity of all elements contained within a given directory.
   * @param location         The location from where the elements of interest resides.
   * @return                 An array of element identities.
   */

  public IElementIdentity[] listElements(String location) throws DirectoryServiceException {
    try {
      return (IElementIdentity[]) m_server.invoke(m_dsName, "listElements", new Object[] {location},
                                          LIST_ELEMENTS_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public void createDirectory(String directoryName) throws DirectoryServiceException{
    try {
      m_server.invoke(m_dsName, "createDirectory", new Object[] {directoryName},
                      CREATE_DIRECTORY_SIGNATURE1);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public void deleteDirectory(String dirName) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "deleteDirectory", new Object[] {dirName},
                      DELETE_DIRECTORY_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * This method deletes the directory and all files contained within it.
   */

  public void deleteDirectory(String dirName, IDeltaView deltaView) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "deleteDirectory", new Object[] {dirName, deltaView},
                      DELETE_DIRECTORY1_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to export an element of the directory as XML.
   * @param elementName      The name of the element to export.
   * @return                 The XML representation of the element.
   */

  public String exportElementToXML(String elementName) throws DirectoryServiceException {
    try {
      return (String)m_server.invoke(m_dsName, "exportElementToXML", new Object[] {elementName},
                                     EXPORT_ELEMENT_TO_XML_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }



  public String exportDSBootFileString(String folder) throws DirectoryServiceException{
    try {
      return (String)m_server.invoke(m_dsName, "exportDSBootFileString", new Object[] {folder},
                                     EXPORT_ELEMENT_TO_XML_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
     * The method is used to export the config in a folder to an XML file.
     * This command should be used to do a fast order retrival on the
     * elements / folders contained in a specific folder.
     * @param folder The folder for which to export the configuration.
     */
  public String exportDirectoryToXML(String folder) throws DirectoryServiceException {

    try {
      return (String)m_server.invoke(m_dsName, "exportDirectoryToXML", new Object[]
                                     {folder}, EXPORT_DIRECTORY_TO_XML_SIGNATURE);
    }

    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ManagementPermissionDeniedException)
      {
        throw (ManagementPermissionDeniedException)e;
      }

      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method asks the directory service to dump its content as XML.
   */

  public void dumpContentsToXML() {
    try {
      // This operation has no parameters, so empty arrays are passed for both the arguments and
      // the signature.
      m_server.invoke(m_dsName, "dumpContentsToXML", IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof ManagementPermissionDeniedException) {
        throw (ManagementPermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * The method is used to import an XML file into the current runtime directory. Nothing is
   * saved, however all new information is loaded into the current runtime directory.
   * @param xmlSnippet                 The "xml" containing all the information to import into the directory service.
   */

  public void importFromXML(String xmlSnippet) throws DirectoryServiceException, InvalidXMLException {
    try {
      m_server.invoke(m_dsName, "importFromXML", new Object[] {xmlSnippet}, IMPORT_FROM_XML_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof InvalidXMLException) {
        throw (InvalidXMLException)e;
      }
      else if (e instanceof ManagementPermissionDeniedException)
      {
        throw (ManagementPermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * map a caught exception to a provided exception
   * NOTE:  This is necessary since the mbeanserver code utilizes
   *        reflection and the caught exceptions are wrapped in an
   *        InvocationTargetException.
   *
   * @param e                      Exception thrown and caught.
   */
  private Exception mapException (Exception e)
  {
    Class cls = e.getClass();
    Method method;
    Object object = null;
    try {
      // Any exception class with a public no-argument getTargetException is treated as a wrapper,
      // not just InvocationTargetException.
      method = cls.getMethod("getTargetException");
    }
    catch (NoSuchMethodException e1) {
      return e;
    }

    try {
      object = method.invoke(e);
    }
    catch (Exception ex) {
      // A failure while reading the target replaces the original exception with a plain
      // RuntimeException, and the original cause is not attached.
      throw new RuntimeException("Error extracting target exception");
    }

    // A wrapper with no target is returned as it stands, so callers see the wrapper itself.
    if (object == null) {
      return e;
    }
    // The cast assumes the target is an Exception. A target that is an Error or another Throwable
    // would raise ClassCastException here.
    return mapException((Exception)object);
  }



  public void defineFolderMetaAttributes(String[] keys) throws DirectoryServiceException {
    try
    {
      m_server.invoke(m_dsName, "defineFolderMetaAttributes", new Object[] {keys}, DEFINE_FOLDER_META_ATTRIBUTES_SIGNATURE);
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  public String[] getDefinedFolderMetaAttributes() throws DirectoryServiceException {
    try
    {
      return (String[])m_server.invoke(m_dsName, "getDefinedFolderMetaAttributes",
                             new Object[] {}, new String[] {});
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  public void defineElementMetaAttributes(String[] keys) throws DirectoryServiceException {
    try
    {
      m_server.invoke(m_dsName, "defineElementMetaAttributes", new Object[] {keys}, DEFINE_ELEMENT_META_ATTRIBUTES_SIGNATURE);
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  public String[] getDefinedElementMetaAttributes() throws DirectoryServiceException {
    try
    {
      return (String[])m_server.invoke(m_dsName, "getDefinedElementMetaAttributes",
                             new Object[] {}, new String[] {});
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method will rename a file in the backing store.
   * @param name                    name of the file to rename.
   * @param newName                 new name of the file.

   */

  public void rename(String name, String newName) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "rename", new Object[] {name, newName},
                      RENAME_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * The method will create a folder within the backing store, unlike the createDirectory, this method
   * will create all paths until the last element. This means that this method may create a number of
   * directories at the same time.
   * @params name                   full path of the name of the directory to create in the file system
   */

  public void createFolder (String name) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "createFolder", new Object[] {name},
                      CREATE_FOLDER_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public void createFolder (String name, boolean basicFolder) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "createFolder", new Object[] {name, new Boolean(basicFolder)},
                      CREATE_FOLDER_EXISTING_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public void deleteFolder(String name) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "deleteFolder", new Object[] {name},
                      DELETE_FOLDER_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public HashMap[] listAllFolders() throws DirectoryServiceException{
    try {
      return (HashMap[])m_server.invoke(m_dsName, "listAllFolders", IEmptyArray.EMPTY_OBJECT_ARRAY,
                                        IEmptyArray.EMPTY_STRING_ARRAY);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }


  }


  public HashMap[] listFolders(String name) throws DirectoryServiceException {
    try {
      return (HashMap[])m_server.invoke(m_dsName, "listFolders", new Object[] {name},
                                        LIST_FOLDERS_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public HashMap[] listFSAll(String name) throws DirectoryServiceException {
    try {
      return (HashMap[])m_server.invoke(m_dsName, "listFSAll", new Object[] {name},
                                        LIST_FS_ALL_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public HashMap[] listFSElements(String name) throws DirectoryServiceException {
    try {
      return (HashMap[])m_server.invoke(m_dsName, "listFSElements", new Object[] {name},
                                        LIST_FS_ELEMENTS_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public void setMetaAttributes(String name, HashMap meta) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "setMetaAttributes", new Object[] {name, meta},
                      SET_META_ATTRIBUTES_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  public HashMap getMetaAttributes(String name) throws DirectoryServiceException{
    try {
      return (HashMap)m_server.invoke(m_dsName, "getMetaAttributes", new Object[] {name},
                                      GET_META_ATTRIBUTES_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  public void setStorageHint(String path, String name) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "setStorageHint", new Object[] {path, name},
                      SET_STORAGE_HINT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }



  public void setStorageHint(String path, String name, String encoding) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "setStorageHint", new Object[] {path, name, encoding}, SET_STORAGE_HINT_POSTFIX_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }



  public void setComplexStorageHint(String path, String file) throws DirectoryServiceException {
    try {
      m_server.invoke(m_dsName, "setComplexStorageHint", new Object[] {path, file},
                      SET_COMPLEX_STORAGE_HINT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


/**
 * The method is used to get a file or number files by specifying a query.
 * @param query            The query that represent a file in the directory.
 * @param returnLocked     Return the named element but leave it in a locked state so that the
 *                         returned element can be checked out for editing.
 * @param fetchBlob        Retrieve a blob with the elements.
 * @return                 An array of configuration elements that match the query provided.
 */

  public IDirElement[] getFSElements(Query query, boolean returnLocked, boolean fetchBlob)
    throws DirectoryServiceException
    {

    try {
      return (IDirElement [])m_server.invoke(m_dsName, "getFSElements", new Object[] {query, new Boolean(returnLocked), new Boolean(fetchBlob)}, GET_FS_ELEMENTS_DELTA_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      // The permission check comes first here, which only matters if one exception type extends
      // the other.
      if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      else if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * The method is used to get a file or number files by specifying a query.
   * @param query            The query that represent a file in the directory.
   * @param fetchBlob        Retrieve a blob with the elements.
   * @return                 An array of configuration elements that match the query provided.
   */

  public IDirElement[] getFSElements(Query query, boolean fetchBlob) throws DirectoryServiceException {
    try {
      return (IDirElement [])m_server.invoke(m_dsName, "getFSElements", new Object[] {query, new Boolean(fetchBlob)}, GET_FS_ELEMENTS_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * The method is used to get a file from a specific path.
   * @param path             A specific fill path that specifies a file.
   * @param fetchBlob        Retrieve a blob with the element.
   * @return                 The configuration element found at the path.
   */
  public IDirElement getFSElement(String path, boolean fetchBlob) throws DirectoryServiceException {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "getFSElement", new Object[] {path, new Boolean(fetchBlob)}, GET_FS_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  public IElement[] getCreateContainerConfiguration(String containerName, String templateName, Hashtable containerMetaAttributesMap, Hashtable containerPropertiesMap) throws DirectoryServiceException{
    try {
      return (IElement[])m_server.invoke(m_dsName, "getCreateContainerConfiguration", new Object[] {containerName, templateName, containerMetaAttributesMap, containerPropertiesMap}, GET_CREATE_CONTAINER_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to get a file or multiple fies by wildcards.
   * @param path             A path that represent a file or files in the directory.
   * @param fetchBlob        Retrieve a blob with the elements.
   * @return                 An array of configuration elements that match the query provided.
   */

  public IDirElement[] getFSElements(String path, boolean fetchBlob) throws DirectoryServiceException {
    try {
      return (IDirElement [])m_server.invoke(m_dsName, "getFSElements", new Object[] {path, new Boolean(fetchBlob)}, GET_FS_ELEMENTS_STRING_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * The method is used to get a file from a specific path.
   * @param path             A path that represents a file.
   * @param deleteReturned   This argument defines the behavior of the delete operation, if set to true
   *                         then the array is cleared and all values returned are deleted from the directory.
   *                         If set to false then the files are not deleted from the directory.
   * @param fetchBlob        Retrieve a blob with the element.
   * @return                 Return the configuration element's contents.
   */
  public IDirElement getFSElement(String path, boolean deleteReturned, boolean fetchBlob) throws DirectoryServiceException {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "getFSElement", new Object[] {path, new Boolean(deleteReturned), new Boolean(fetchBlob)}, GET_FS_ELEMENT_DELTA_STRING_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * This method is used to get the identity of a specified element.
   * @param path             A path that represents a file.
   * @return                 The identity of the element requested.
   */
  public IElementIdentity getFSIdentity(String path) throws DirectoryServiceException {
    try {
      return (IElementIdentity)m_server.invoke(m_dsName, "getFSIdentity", new Object[] {path}, GET_FS_IDENTITY_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * This method is used to delete an element.
   * @param  destination        A path that represents a file.
   */
  public IElementIdentity deleteFSElement(String destination) throws DirectoryServiceException,
      VersionOutofSyncException
  {
    try {
      return (IElementIdentity)m_server.invoke(m_dsName, "deleteFSElement", new Object[] {destination}, DELETE_FS_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * The method is used to set a configuration file into the directory. The configuration file is represented
   * by an externalizable element, and is only taken in by value. The default concurrency mode is used.
   * @param element          An externalizable element that represents a file in the directory.
   * @return                 The current revision level of the containment data.
   */
  public INextVersionToken createFSElement (IDirElement element) throws DirectoryServiceException, VersionOutofSyncException {
    try {
      return (INextVersionToken)m_server.invoke(m_dsName, "createFSElement", new Object[] {element}, CREATE_FS_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * This method is used to update an element on the back store.
   * @param  element             A delta of the element that needs to be updated.
   */
  public INextVersionToken updateFSElement (IDeltaDirElement element) throws DirectoryServiceException, VersionOutofSyncException {
    try {
      return (INextVersionToken)m_server.invoke(m_dsName, "updateFSElement", new Object[] {element}, UPDATE_FS_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * This method is used the revert back to the original attributes of the template. If a name is
   * specified, the attributes are reverted to the template specified by the name.
   * @param  templateName            The name of the element to revert.
   * @param  attributeToBeReverted   The attributes to revert.
   */
  public IDirElement revertToTemplate (String templateName, AttributeName[] attributeToBeReverted) throws DirectoryServiceException, VersionOutofSyncException {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "revertToTemplate", new Object[] {templateName, attributeToBeReverted}, REVERT_TO_TEMPLATE_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * This method is used to clone only the elements that have been modified in a specific
   * sub object.
   * @param  source              source location from where the object has to be copied.
   * @param  destination         final destination of the element.
   */
  public IDirElement cloneFSElement (String source, String destination) throws DirectoryServiceException,
      VersionOutofSyncException
  {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "cloneFSElement", new Object[] {source, destination}, CLONE_FS_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * This method is used to clone only the blobs of the elements that have been modified in a specific
   * sub object.
   * @param  source              source location from where the object has to be copied.
   * @param  destination         final destination of the element.
   */
  public IDirElement cloneFSBlob (String source, String destination) throws DirectoryServiceException,
      VersionOutofSyncException
  {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "cloneFSBlob", new Object[] {source, destination}, CLONE_FS_BLOB_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * This method is used to clone only the elements that have been modified in a specific
   * sub object.
   * @param  source              the element to be copied.
   * @param  destination         final destination of the element.
   */
  public IDirElement cloneFSElement (IBasicElement source, String destination) throws DirectoryServiceException,
      VersionOutofSyncException
  {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "cloneFSElement", new Object[] {source, destination}, CLONE_FS_ELEMENT_DELTA_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * This method is used to clone only the elements that have been modified in a specific
   * sub object.
   * @param templateName         The name of the template element used to supply the attributes.
   * @param destination          final destination of the element.
   * @param shallowClone         whether to leave out any sub objects.
   */
  public IDirElement cloneFSElement (String templateName, String destination, boolean shallowClone)
    throws DirectoryServiceException, VersionOutofSyncException 
  {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "cloneFSElement", new Object[] {templateName, destination, new Boolean(shallowClone)}, CLONE_FS_ELEMENT_TEMPLATE_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * This method is used to clone only the elements that have been modified in a specific
   * sub object.
   * @param  source              the element to be copied.
   * @param  destination         The full destination of the element name.
   * @param  shallowClone        whether to leave out any sub objects.
   */
  public IDirElement cloneFSElement (IBasicElement source, String destination, boolean shallowClone)
    throws DirectoryServiceException, VersionOutofSyncException {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "cloneFSElement", new Object[] {source, destination, new Boolean(shallowClone)}, CLONE_FS_ELEMENT_DELTA_TEMPLATE_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * This method is used to attach a blob to a specific element.
   * The stream is sent to the server in chunks of up to 1000000 bytes.
   * @param element              The element to attach the blob to.
   * @param stream               The blob data in a stream form.
   */
  public void attachFSBlob(IBasicElement element, InputStream stream) throws DirectoryServiceException,
      VersionOutofSyncException {

    // A null stream is rejected before any chunk is sent.
    if (stream == null) {
      throw new DirectoryServiceException("The blob stream object cannot be null.");
    }


    try {
      BufferedInputStream is = new BufferedInputStream(stream, 1000000);
      int chunkSize = 1000000;
      int systemByte = 0;
      int chunkCount = 0;
      // Same chunking as attachBlob, but sent through appendFSBlob with no delta view. Offsets
      // start at 0 and grow by each chunk's length. The final call, which may be empty, carries
      // true.
      while (systemByte != -1) {
        int bytesRead = 0;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        while ((bytesRead < chunkSize) && (systemByte != -1)) {
          systemByte = is.read();
          if (systemByte != -1) {
            byteStream.write(systemByte);
            bytesRead++;
          }
        }
        byteStream.close();
        byte[] blobBytes = byteStream.toByteArray();
        // The last flag is true only on the call made after end of stream was seen.
        m_server.invoke(m_dsName, "appendFSBlob", new Object[] { element, blobBytes, new Integer(chunkCount), new Boolean(systemByte == -1)}, APPEND_FS_BLOB_SIGNATURE);
        chunkCount += blobBytes.length;
      }
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * This method is used to attach a blob to a specific element.
   * @param element              The element to attach the blob to.
   * @param blobBytes            A pure byte array.
   */
  public void attachFSBlob(IBasicElement element, byte[] blobBytes) throws DirectoryServiceException,
      VersionOutofSyncException {
    // A null array is rejected here, before any server call.
    if (blobBytes == null) {
      throw new DirectoryServiceException("The blob object cannot be null.");
    }


    try {
      m_server.invoke(m_dsName, "attachFSBlob", new Object[] { element, blobBytes}, ATTACH_FS_BLOB_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * This method is used to return a blob from a specific location.
   * @param path           The location reference to the element.
   * @return                   The blob contents.
   */
  public IBlob getFSBlob(String path, boolean deleteReturned) throws DirectoryServiceException {
    try {
      IBlob blob = (IBlob) m_server.invoke(m_dsName, "getFSBlob", new Object[] {path, new Boolean(deleteReturned)}, GET_FS_BLOB_SIGNATURE);
      if (blob == null)
      {
        return null;
      }
      // Same rebuild as getBlob, and the blob is also marked logical because it came from a
      // file-system path.
      Blob newBlob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
      newBlob.setLogical(true);
      return newBlob;
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * This method is used to return a partial blob from a specific location.
   * @param  path           location from where the blob has to be retrieved from.
   * @param  offset                Used to supply the offset of the position (in the blob) of the bytes to be retrieved, a relative offset to the clients last position in the blob.
   */
  public IBlob getFSBlob(String path, boolean deleteReturned, int offset) throws DirectoryServiceException {
    try {
      // The offset is boxed as Integer to match the Integer entry in
      // GET_FS_BLOB_PARTIAL_SIGNATURE.
      IBlob blob = (IBlob) m_server.invoke(m_dsName, "getFSBlob", new Object[] {path, new Boolean(deleteReturned), new Integer(offset)}, GET_FS_BLOB_PARTIAL_SIGNATURE);
      if (blob == null)
      {
        return null;
      }
      Blob newBlob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
      newBlob.setLogical(true);
      return newBlob;
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * This method is used to return a partial blob from a specific location.
   * @param  path           The location reference to the element.
   * @param  deleteReturned Whether the element should be deleted.
   * @param  offset         The offset of the position (in the blob) of the bytes to be retrieved.
   * @return                   The blob contents.
   */
  public IBlob getBlob(String path, boolean deleteReturned, int offset) throws DirectoryServiceException {
    try {
      IBlob blob = (IBlob) m_server.invoke(m_dsName, "getBlob", new Object[] {path, new Boolean(deleteReturned), new Integer(offset)}, GET_PARTIAL_BLOB_SIGNATURE);
      if (blob == null)
      {
        return null;
      }
      Blob newBlob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
      return newBlob;
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * This method is used to detach a blob from an element.
   * @param  element               delta dir element
   */
  public void detachFSBlob(IDeltaDirElement element) throws DirectoryServiceException,
      VersionOutofSyncException {
    try {
      m_server.invoke(m_dsName, "detachFSBlob", new Object[] { element}, DETACH_FS_BLOB_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  /**
   * Subclassing allow a resource to be created for a specific basic element entry. The element
   * becomes the parent, while the newly created element becomes the child element.
   * @param  source                Where the new element should be created.
   * @param  paramDeltaDirElement  name of the new element
   * @return                       A newly created resource containing sub element(s)
   */
  public IDirElement subclassFSElement (IBasicElement source, String paramDeltaDirElement)
    throws DirectoryServiceException, VersionOutofSyncException {
    try {
      return (IDirElement)m_server.invoke(m_dsName, "subclassFSElement", new Object[] {source, paramDeltaDirElement}, SUBCLASS_FS_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * Removes a source element as its parent, without deleting the actual element. The element
   * is kept as an active and autonomous element, but as a part of the containment structure all
   * sub object is also taken with.
   * after a successful call to this method, the name of the element will be changed to the new name,
   * version # set to 1, version label set to 1, and deleted set to false.
   *
   * @param  paramDeltaDirElement  name of the element
   */
  public void unSubclassFSElement (String paramDeltaDirElement)
    throws DirectoryServiceException, VersionOutofSyncException {
    try {
      m_server.invoke(m_dsName, "unSubclassFSElement", new Object[] {paramDeltaDirElement}, UN_SUBCLASS_FS_ELEMENT_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  // -----------------------------------------------------------------
  // ITransaction FACTORY ENTRY POINT
  // -----------------------------------------------------------------


  /**
   * Create a transaction for use with transactional update of multiple elements
   * and other directory entities.
   *
   * @return an empty transaction object.
   */
  public IDSTransaction createTransaction()
  {
    // Each call returns a new empty transaction. executeTransaction accepts only this
    // implementation.
    return(new DSTransaction());
  }

  /**
   * Execute a transaction on a directory service.
   * @param paramTransaction                      transaction object which has been populated by a series of actions
   * @return                                      return the new global version after the transaction.
   */
  public INextVersionToken executeTransaction(IDSTransaction paramTransaction) 
    throws DirectoryServiceException, VersionOutofSyncException
  {
    try 
    {
      // Pull the attach blob actions out, send all chunks (of up to 1000000 bytes) but the last to the server,
      // and keep the last chunk to be sent with the transaction

      ArrayList actions = ((DSTransaction)paramTransaction).getActions();
      Vector attachBlobs = new Vector();
      Vector appendBlobs = new Vector();
      // Actions are scanned in list order, so blob uploads reach the server in the same order the
      // actions were added to the transaction.
      for(int i = 0; i < actions.size(); i++)
      {
        Object action = actions.get(i);
        if ( action instanceof DSTransaction.AttachBlob )
        {
          attachBlobs.add(action);
          // Send the blob to the server in pieces, queue up the last piece for when we send the transaction
          DSTransaction.AttachBlob blob = (DSTransaction.AttachBlob)action;
          InputStream stream = blob.m_stream;
          IBasicElement element = blob.m_element;

          BufferedInputStream is = new BufferedInputStream(stream, 1000000);
          
          int chunkSize = 1000000;
          int systemByte = 0;
          int chunkCount = 0;
          
          while (systemByte != -1)
          {
            int bytesRead = 0;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            while ((bytesRead < chunkSize) && (systemByte != -1))
            {
              systemByte = is.read();
              if (systemByte != -1)
              {
                byteStream.write(systemByte);
                bytesRead++;
              }
            }
            byteStream.close();
            byte[] blobBytes = byteStream.toByteArray();
            // Only the chunk read when end of stream is reached is held back. All earlier chunks
            // go out at once with the last flag false. A blob of 2,500,000 bytes sends chunks at
            // offsets 0 and 1,000,000 now, and queues the 500,000-byte tail at offset 2,000,000.
            // An empty stream sends nothing now and queues one empty chunk at offset 0.
            if ( systemByte == -1 )
            {
              // We are at the end so we want to append this byte array to the one at the end of the transaction and send
              appendBlobs.add( new AppendBlob( element, blobBytes, chunkCount ) );
            }
            else
            {
              // Still have data coming, send this chunk now
              m_server.invoke(m_dsName, "appendFSBlob", new Object[] {element, blobBytes, new Integer(chunkCount), new Boolean(false)}, APPEND_FS_BLOB_SIGNATURE);
            }
            
            // chunkCount is the byte offset at which the next chunk starts, not a count of chunks.
            // It grows by each chunk's length: 0, then 1,000,000, then 2,000,000.
            chunkCount += blobBytes.length;
          }
        }
      }
      // Add the last parts to the end of the list
      for(int i = 0; i < attachBlobs.size(); i++)
      {
        AppendBlob tempBlob = (AppendBlob)appendBlobs.get(i);
        ((DSTransaction)paramTransaction).addAppendBlob((DSTransaction.AttachBlob)attachBlobs.get(i), tempBlob.m_blob, tempBlob.m_src);
      }
      
      // The transaction is sent only after every attach-blob action has had its earlier chunks
      // uploaded and its final chunk queued, so the server receives the closing piece of each blob
      // with the transaction itself.
      return (INextVersionToken)m_server.invoke(m_dsName, "executeTransaction", new Object[] {paramTransaction}, EXECUTE_TRANSACTION_SIGNATURE);
    }
    catch (Exception e) 
    {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof VersionOutofSyncException) {
        throw (VersionOutofSyncException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * Holds one blob's final chunk and its starting byte offset until the transaction is sent.
   */
  private class AppendBlob
  {
    IBasicElement m_element;
    byte [] m_blob;
    /**
     * The byte offset of this chunk within the whole blob. It is equal to the number of bytes
     * already sent for that blob.
     */
    int m_src;
    
    AppendBlob( IBasicElement paramElement, byte [] paramBlob, int paramSrc )
    {
      m_element = paramElement;
      m_blob = paramBlob;
      m_src = paramSrc;
    }
  }
  

  // -----------------------------------------------------------------
  // Event management registration entry points
  // -----------------------------------------------------------------

  public void registerFSElementChangeHandler(IElementChangeHandler handler) {
    synchronized(m_globalFSChangeHandlers) {
      m_globalFSChangeHandlers.add(handler);
      createFSChangeNotificationListener();
    }
  }

  public void registerNameChangeHandler(INameChangeHandler handler) {
    synchronized(m_nameChangeHandlers) {
      m_nameChangeHandlers.add(handler);
      createNamingNotificationListener();
    }
  }

  public void registerFSElementChangeHandler(String name, IElementChangeHandler handler) {
    synchronized(m_FSElementChangeHandlers) {
      HashSet handlers = (HashSet)m_FSElementChangeHandlers.get(name);
      if (handlers == null) {
        handlers = new HashSet();
      }
      handlers.add(handler);
      m_FSElementChangeHandlers.put(name, handlers);
      createFSChangeNotificationListener();
    }
  }

  /**
   * Removes the FS listener only when no global or per-name FS handler remains.
   */
  public void unregisterFSElementChangeHandler(IElementChangeHandler handler) {
    synchronized(m_globalFSChangeHandlers) {
      m_globalFSChangeHandlers.remove(handler);
      synchronized(this) {
        if ((m_globalFSChangeHandlers.size() == 0) &&
            (m_FSElementChangeHandlers.size() == 0)) {
          destroyFSChangeNotificationListener();
        }
      }
    }
  }

  /**
   * The naming listener goes once the last name handler is removed. That includes the cache's own
   * handler, if it was ever removed.
   */
  public void unregisterNameChangeHandler(INameChangeHandler handler) {
    synchronized(m_nameChangeHandlers) {
      m_nameChangeHandlers.remove(handler);
      synchronized(this) {
        if ((m_nameChangeHandlers.size() == 0)) {
          destroyNameChangeNotificationListener();
        }
      }
    }
  }

  public void unregisterFSElementChangeHandler(String name, IElementChangeHandler handler) {
    synchronized(m_FSElementChangeHandlers) {
      HashSet handlers = (HashSet)m_FSElementChangeHandlers.get(name);
      if (handlers == null) {
        return;
      }
      handlers.remove(handler);
      // Empty sets are removed so an empty map means there are no per-name FS handlers at all.
      if (handlers.size() == 0 ) {
        m_FSElementChangeHandlers.remove(name);
      }
      else {
        m_FSElementChangeHandlers.put(name, handlers);
      }
      synchronized(this) {
        if ((m_globalFSChangeHandlers.size() == 0) &&
            (m_FSElementChangeHandlers.size() == 0)) {
          destroyFSChangeNotificationListener();
        }
      }
    }
  }


  private final class ElementChange implements IElementChange {
    IBasicElement m_element;
    boolean       m_replacement;

    ElementChange(IBasicElement element, boolean replacement) {
      m_element = element;
      m_replacement = replacement;
    }

    public IBasicElement getElement() {
      return m_element;
    }

    // 1 = update, 2 = delete, 3 = replace, 0 = create
    public short getChangeType()
    {
      if (m_element instanceof IDeltaElement) {
        return 1;
      }
      // Any element that is not a delta is assumed to be an IElement. Anything else raises
      // ClassCastException here, in the handler's thread.
      if (((IElement)m_element).isDeleted()) {
        return 2;
      }
      if (m_replacement) {
        return 3;
      }
      return 0;
    }
  }

  // Support for the client side caching of the name mapping.
  private class StorageLogicalMapHandler implements INameChangeHandler {
    public void onNamingNotification(INamingNotification paramNaming) {
      // Locks the same set that logicalToStorage and storageToLogical hold, so cache updates from
      // notifications never interleave with a lookup and fill.
      synchronized(DirectoryServiceProxy.this.m_nameChangeHandlers) {
	      // A rename moves the cached mapping to the new name. Folder and element deletions drop
	      // it by logical name. Other notification types leave the cache unchanged.
	      if (paramNaming instanceof IRenameNotification) {
	        m_logicalStorageMap.rename(((IRenameNotification)paramNaming).getName(), ((IRenameNotification)paramNaming).getNewName());
	      }
	      else {
	        // drop the mapping on a folder or element deletion
	        if ((paramNaming instanceof IFolderDeleteNotification) ||
	            (paramNaming instanceof IElementDeleteNotification)) {
	          m_logicalStorageMap.deleteByLogicalName(paramNaming.getName());
	        }
        }
      }
    }
  }

  /**
   * Class objects are cached in these static fields as the signature arrays below are built, so
   * each class is loaded once. The fields are package-visible and not final, so code in this
   * package can reset them.
   */
  static Class deltaViewClass;
  static Class stringClass;
  static Class booleanClass;
  static Class longClass;
  static Class elementIdentityClass;
  static Class queryClass;
  static Class integerClass;
  static Class deltaDirElementClass;
  static Class basicElementClass;
  static Class basicElementArrayClass;
  static Class stringArrayClass;
  static Class byteArrayClass;
  static Class hashMapClass;
  static Class hashtableClass;
  static Class dirElementClass;
  static Class attributeNameArrayClass;
  static Class dsTransactionClass;
  static Class elementChangeHandlerClass;
  static Class nameChangeHandlerClass;
  static Class stringArray2DClass;
  static Class managementPermissionArray2DClass;

  /**
   * Each signature lists the remote operation's parameter types in order. Its length and order
   * must match the arguments passed to invoke, or the server matches a different overload or none.
   * Primitive parameters are declared with their wrapper class names here.
   */
  private static final String[] SET_VIEW_SIGNATURE = { deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName() };

  /**
   * Shared by getElement(name, deleteReturned) and getBlob(elementName, deleteReturned), because
   * both send a String followed by a Boolean.
   */
  private static final String[] GET_ELEMENT_SIGNATURE1 = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                          booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] GET_ELEMENT_IFUPDATED_SIGNATURE1 = {longClass == null ? (longClass =loadClass("java.lang.Long")).getName() : longClass.getName(),
                                                                    stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(),
                                                                    elementIdentityClass == null ? (elementIdentityClass =loadClass("com.bradetec.mf.common.config.IElementIdentity")).getName() : elementIdentityClass.getName()};
  
  private static final String[] GET_ELEMENT_SIGNATURE3 = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                          booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(), 
                                                          booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] GET_ELEMENTS_SIGNATURE = {queryClass == null ? (queryClass =loadClass("com.bradetec.mf.common.config.query.Query")).getName() : queryClass.getName(), 
                                                         booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] GET_ELEMENTS1_SIGNATURE = {queryClass == null ? (queryClass =loadClass("com.bradetec.mf.common.config.query.Query")).getName() : queryClass.getName(), 
                                                         booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(),
                                                         booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};

  private static final String[] LOGICAL_TO_STORAGE_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] STORAGE_TO_LOGICAL_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] GET_PARTIAL_BLOB_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                              booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(), 
                                                              integerClass == null ? (integerClass =loadClass("java.lang.Integer")).getName() : integerClass.getName()};
  
  private static final String[] SET_BACKUP_SIGNATURE = {booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] DETACH_BLOB_SIGNATURE = {deltaDirElementClass == null ? (deltaDirElementClass =loadClass("com.bradetec.mf.common.dirconfig.IDeltaDirElement")).getName() : deltaDirElementClass.getName(), 
                                                         deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};
  
  private static final String[] GET_ELEMENT_SIGNATURE2 = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                          booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(), 
                                                          booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] GET_ALL_ELEMENTS_SIGNATURE1 = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(),
                                                               booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};

  private static final String[] GET_ALL_ELEMENTS_SIGNATURE2 = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(),
                                                               booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(),
                                                               booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};

  private static final String[] SET_ELEMENT_SIGNATURE = {basicElementClass == null ? (basicElementClass =loadClass("com.bradetec.mf.common.config.IBasicElement")).getName() : basicElementClass.getName(), 
                                                         deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};

  private static final String[] SET_ELEMENT_RELVERS_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                 stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  /**
   * The loadClass names for arrays use JVM descriptor form. getName returns the same string, so
   * that form is what reaches the server.
   */
  private static final String[] SET_ELEMENTS_SIGNATURE = {basicElementArrayClass == null ? (basicElementArrayClass =loadClass("[Lcom.bradetec.mf.common.config.IBasicElement;")).getName() : basicElementArrayClass.getName(), 
                                                          stringArrayClass == null ? (stringArrayClass =loadClass("[Ljava.lang.String;")).getName() : stringArrayClass.getName(),
                                                          deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};
     
  private static final String[] UPGRADE56_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                        stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] ATTACH_BLOB_SIGNATURE = {basicElementClass == null ? (basicElementClass =loadClass("com.bradetec.mf.common.config.IBasicElement")).getName() : basicElementClass.getName(), 
                                                         byteArrayClass == null ? (byteArrayClass=loadClass("[B")).getName() : byteArrayClass.getName(), 
                                                         deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};
  
  private static final String[] APPEND_BLOB_SIGNATURE = {basicElementClass == null ? (basicElementClass =loadClass("com.bradetec.mf.common.config.IBasicElement")).getName() : basicElementClass.getName(), 
                                                        byteArrayClass == null ? (byteArrayClass =loadClass("[B")).getName() : byteArrayClass.getName(), 
                                                        integerClass == null ? (integerClass =loadClass("java.lang.Integer")).getName() : integerClass.getName(),
                                                        booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(),
                                                        deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};
  
  /**
   * Also used by unSubclassElement, which sends the same String and delta-view pair.
   */
  private static final String[] DELETE_ELEMENT_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                            deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};
  
  private static final String[] CLONE_ELEMENT_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                           stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                           deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};
  
  /**
   * Also used by subclassElement, which sends the same element, String and delta-view triple.
   */
  private static final String[] CLONE_ELEMENT1_SIGNATURE = {basicElementClass == null ? (basicElementClass =loadClass("com.bradetec.mf.common.config.IBasicElement")).getName() : basicElementClass.getName(), 
                                                            stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                            deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};
  
  private static final String[] CLONE_ELEMENT2_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                            stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                            booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(),
                                                            deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};
  
  private static final String[] CLONE_ELEMENT3_SIGNATURE = {basicElementClass == null ? (basicElementClass =loadClass("com.bradetec.mf.common.config.IBasicElement")).getName() : basicElementClass.getName(), 
                                                            stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(),
                                                            booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(), 
                                                            deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};
  
  private static final String[] GET_IDENTITY_SIGNATURE =  {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] LIST_ALL_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] LIST_DIRECTORIES_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] LIST_ELEMENTS_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] CREATE_DIRECTORY_SIGNATURE1 = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] DELETE_DIRECTORY_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] DELETE_DIRECTORY1_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                               deltaViewClass == null ? (deltaViewClass =loadClass("com.bradetec.mf.common.view.IDeltaView")).getName() : deltaViewClass.getName()};
  
  /**
   * Also used by exportDSBootFileString, which sends a single String.
   */
  private static final String[] EXPORT_ELEMENT_TO_XML_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] EXPORT_DIRECTORY_TO_XML_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] IMPORT_FROM_XML_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] DEFINE_FOLDER_META_ATTRIBUTES_SIGNATURE = {stringArrayClass == null ? (stringArrayClass =loadClass("[Ljava.lang.String;")).getName() : stringArrayClass.getName()};
  
  private static final String[] DEFINE_ELEMENT_META_ATTRIBUTES_SIGNATURE = {stringArrayClass == null ? (stringArrayClass =loadClass("[Ljava.lang.String;")).getName() : stringArrayClass.getName()};
  
  private static final String[] RENAME_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                    stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] CREATE_FOLDER_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] CREATE_FOLDER_EXISTING_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                    booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] DELETE_FOLDER_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] LIST_FOLDERS_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] LIST_FS_ALL_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] LIST_FS_ELEMENTS_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] SET_META_ATTRIBUTES_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                 hashMapClass == null ? (hashMapClass =loadClass("java.util.HashMap")).getName() : hashMapClass.getName()};
  
  private static final String[] GET_META_ATTRIBUTES_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] SET_STORAGE_HINT_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                              stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] SET_STORAGE_HINT_POSTFIX_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                      stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                      stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] SET_COMPLEX_STORAGE_HINT_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                      stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] GET_FS_ELEMENTS_DELTA_SIGNATURE = {queryClass == null ? (queryClass =loadClass("com.bradetec.mf.common.config.query.Query")).getName() : queryClass.getName(), 
                                                                  booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(), 
                                                                  booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
      
  private static final String[] GET_FS_ELEMENTS_SIGNATURE = {queryClass == null ? (queryClass =loadClass("com.bradetec.mf.common.config.query.Query")).getName() : queryClass.getName(), 
                                                             booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
      
  private static final String[] GET_FS_ELEMENT_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                            booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
    

  private static final String[] GET_CREATE_CONTAINER_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                  stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                  hashtableClass == null ? (hashtableClass =loadClass("java.util.Hashtable")).getName() : hashtableClass.getName(),
                                                                  hashtableClass == null ? (hashtableClass =loadClass("java.util.Hashtable")).getName() : hashtableClass.getName()};
      
  private static final String[] GET_FS_ELEMENTS_STRING_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                    booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
      
  private static final String[] GET_FS_ELEMENT_DELTA_STRING_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                         booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(), 
                                                                         booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
      
  private static final String[] GET_FS_IDENTITY_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] DELETE_FS_ELEMENT_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] CREATE_FS_ELEMENT_SIGNATURE = {dirElementClass == null ? (dirElementClass =loadClass("com.bradetec.mf.common.dirconfig.IDirElement")).getName() : dirElementClass.getName()};
  
  private static final String[] UPDATE_FS_ELEMENT_SIGNATURE = {deltaDirElementClass == null ? (deltaDirElementClass =loadClass("com.bradetec.mf.common.dirconfig.IDeltaDirElement")).getName() : deltaDirElementClass.getName()};
  
  private static final String[] REVERT_TO_TEMPLATE_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                attributeNameArrayClass == null ? (attributeNameArrayClass =loadClass("[Lcom.bradetec.mf.common.config.query.AttributeName;")).getName() : attributeNameArrayClass.getName()};
  
  private static final String[] CLONE_FS_ELEMENT_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                             stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] CLONE_FS_BLOB_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                           stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] CLONE_FS_ELEMENT_DELTA_SIGNATURE = {basicElementClass == null ? (basicElementClass =loadClass("com.bradetec.mf.common.config.IBasicElement")).getName() : basicElementClass.getName(), 
                                                                    stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] CLONE_FS_ELEMENT_TEMPLATE_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(),
                                                                       stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(),
                                                                       booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] CLONE_FS_ELEMENT_DELTA_TEMPLATE_SIGNATURE = {basicElementClass == null ? (basicElementClass =loadClass("com.bradetec.mf.common.config.IBasicElement")).getName() : basicElementClass.getName(), 
                                                                             stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(),
                                                                             booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] ATTACH_FS_BLOB_SIGNATURE = {basicElementClass == null ? (basicElementClass =loadClass("com.bradetec.mf.common.config.IBasicElement")).getName() : basicElementClass.getName(), 
                                                            byteArrayClass == null ? (byteArrayClass=loadClass("[B")).getName() : byteArrayClass.getName()};
  
  private static final String[] APPEND_FS_BLOB_SIGNATURE = {basicElementClass == null ? (basicElementClass =loadClass("com.bradetec.mf.common.config.IBasicElement")).getName() : basicElementClass.getName(), 
                                                            byteArrayClass == null ? (byteArrayClass =loadClass("[B")).getName() : byteArrayClass.getName(), 
                                                            integerClass == null ? (integerClass =loadClass("java.lang.Integer")).getName() : integerClass.getName(), 
                                                            booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] GET_FS_BLOB_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(),
                                                         booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] GET_FS_BLOB_PARTIAL_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(),
                                                                 booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName(), 
                                                                 integerClass == null ? (integerClass =loadClass("java.lang.Integer")).getName() : integerClass.getName()};
  
  private static final String[] DETACH_FS_BLOB_SIGNATURE = {deltaDirElementClass == null ? (deltaDirElementClass =loadClass("com.bradetec.mf.common.dirconfig.IDeltaDirElement")).getName() : deltaDirElementClass.getName()};
  
  private static final String[] SUBCLASS_FS_ELEMENT_SIGNATURE = {basicElementClass == null ? (basicElementClass =loadClass("com.bradetec.mf.common.config.IBasicElement")).getName() : basicElementClass.getName(), 
                                                                 stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] UN_SUBCLASS_FS_ELEMENT_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] EXECUTE_TRANSACTION_SIGNATURE = {dsTransactionClass == null ? (dsTransactionClass =loadClass("com.bradetec.mf.common.IDSTransaction")).getName() : dsTransactionClass.getName()};

  private static final String[] REGISTER_FS_ELEMENT_CHANGE_HANDLER_SIGNATURE = {elementChangeHandlerClass == null ? (elementChangeHandlerClass =loadClass("com.bradetec.mf.common.config.IElementChangeHandler")).getName() : elementChangeHandlerClass.getName()};
  
  private static final String[] REGISTER_NAME_CHANGE_HANDLER_SIGNATURE = {nameChangeHandlerClass == null ? (nameChangeHandlerClass =loadClass("com.bradetec.mf.common.config.INameChangeHandler")).getName() : nameChangeHandlerClass.getName()};
  
  private static final String[] REGISTER_FS_ELEMENT_CHANGE_HANDLER_PATH_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                                     elementChangeHandlerClass == null ? (elementChangeHandlerClass =loadClass("com.bradetec.mf.common.config.IElementChangeHandler")).getName() : elementChangeHandlerClass.getName()};
  
  private static final String[] UNREGISTER_FS_ELEMENT_CHANGE_HANDLER_SIGNATURE = {elementChangeHandlerClass == null ? (elementChangeHandlerClass =loadClass("com.bradetec.mf.common.config.IElementChangeHandler")).getName() : elementChangeHandlerClass.getName()};
  
  private static final String[] UNREGISTER_NAME_CHANGE_HANDLER_SIGNATURE = {nameChangeHandlerClass == null ? (nameChangeHandlerClass =loadClass("com.bradetec.mf.common.config.INameChangeHandler")).getName() : nameChangeHandlerClass.getName()};
  
  private static final String[] UNREGISTER_FS_ELEMENT_CHANGE_HANDLER_PATH_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                                                       elementChangeHandlerClass == null ? (elementChangeHandlerClass =loadClass("com.bradetec.mf.common.config.IElementChangeHandler")).getName() : elementChangeHandlerClass.getName()};
  
  private static final String[] GET_REFERENCES_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName()};
  
  private static final String[] REPAIR_REFERENCES_SIGNATURE = {stringArrayClass == null ? (stringArrayClass =loadClass("[Ljava.lang.String;")).getName() : stringArrayClass.getName()};
  
  private static final String[] SET_BACK_REFERENCE_TYPES_SIGNATURE = {stringArrayClass == null ? (stringArrayClass =loadClass("[Ljava.lang.String;")).getName() : stringArrayClass.getName()};
  
  private static final String[] ONLINE_BACKUP_SIGNATURE = {stringClass == null ? (stringClass =loadClass("java.lang.String")).getName() : stringClass.getName(), 
                                                           booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] GET_DOMAIN_ELEMENT_SIGNATURE = {booleanClass == null ? (booleanClass =loadClass("java.lang.Boolean")).getName() : booleanClass.getName()};
  
  private static final String[] SET_DOMAIN_ELEMENT_SIGNATURE = {deltaDirElementClass == null ? (deltaDirElementClass =loadClass("com.bradetec.mf.common.dirconfig.IDeltaDirElement")).getName() : deltaDirElementClass.getName()};

  // -----------------------------------------------------------------
  // Backup / restore methods
  // -----------------------------------------------------------------

  /**
   * The method exports all elements in the directory service into an XML formatted file.
   * This method is meant to sync with ConfigService when the online backup thread is running.
   * @param fileName           This label is used to provide the name of chosen location in which
   *                           to store the exported text file.
   * @param waitForExport      This is a boolean value that allows the user to choose whether or not
   *                           the export command should return immediately or only upon completing the export.
   */
  public void startBackup(String fileName, boolean waitForExport)
    throws DirectoryServiceException {
    try {
      // ONLINE_BACKUP_SIGNATURE requires a String followed by a Boolean, in that order.
      m_server.invoke(m_dsName, "startBackup", new Object[] {fileName, new Boolean(waitForExport)}, ONLINE_BACKUP_SIGNATURE);
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ManagementPermissionDeniedException)
      {
        throw (ManagementPermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
     * Get the status of the online backup operation.
     * @return Status of online backup operation.
     */
  public IBackupStatus getBackupStatus()
    throws DirectoryServiceException {
    try {
      return (IBackupStatus)m_server.invoke(m_dsName, "getBackupStatus", new Object[] {}, new String[] {});
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ManagementPermissionDeniedException)
      {
        throw (ManagementPermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }

  }


  /**
   * Get the list of external registered Domains that have a Management SPI.
   * @return array of String domain.
   */
  public String [] listExternalDomainWithManagementSPI()
    throws DirectoryServiceException
  {
    try
    {
      return (String[])m_server.invoke(m_dsName, "listExternalDomainWithManagementSPI",
                                       new Object[] {},
                                       new String[] {});
    }
    catch(Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  public Boolean reloadExternalAuthenticationDomain(String domainName)
    throws DirectoryServiceException
  {
    try
    {
      // The String signature is built inline and reuses the cached String class.
      return (Boolean)m_server.invoke(m_dsName, "reloadExternalAuthenticationDomain",
                                       new Object[] {domainName},
                                       new String[] {(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName()});
    }
    catch(Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ManagementPermissionDeniedException)
      {
        throw (ManagementPermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * The method is used to get the newly named elements.
   * @param intendedLogicalNames String array of the intended logical names.
   * @return element array that is the elements found using the logical name.
   */
  public IElement [] getElementsByLogicalNames(String [] intendedLogicalNames)
    throws DirectoryServiceException
  {
    try
    {
      // The parameter type comes from the array's runtime class. A null array therefore throws
      // NullPointerException before any call is made.
      return (IElement[])m_server.invoke(m_dsName, "getElementsByLogicalNames",
                                         new Object[] {intendedLogicalNames},
                                         new String[] {intendedLogicalNames.getClass().getName()});
    }
    catch(Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * The method is used to get a backup element.
   * @param paramDomain String representing the name of the domain.
   * @param paramLogicalName name of the backup element to get.
   * @return IBlob object containing binary info needed by backup.
   */
  public IBlob getBlobByLogicalName(String paramDomain, String paramLogicalName)
    throws DirectoryServiceException
  {
    // The domain argument is ignored. Only the logical name is used.
    return getBlobByLogicalName(paramLogicalName);
  }

  /**
   * The method is used to get a backup element without the domain name.
   * @param paramLogicalName name of the backup element to get.
   * @return IBlob object containing binary info needed by backup.
   */
  public IBlob getBlobByLogicalName(String paramLogicalName)
  throws DirectoryServiceException
  {
    try
    {
      // The server result is cast to Blob, not IBlob, so any other IBlob implementation fails with
      // ClassCastException here.
      Blob blob = (Blob) m_server.invoke(m_dsName, "getBlobByLogicalName", new Object[] {paramLogicalName},
                                         new String[] { (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName() });
      if (blob == null)
      {
        return null;
      }
      Blob newBlob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
      return newBlob;
    }
    catch (Exception e) {
      e = mapException(e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }


  // Caching stuff

  private void setupNamingCache() {
    // The cache is built lazily on first use, and only once while the field stays non-null. It is
    // loaded from the server's full storage-to-logical map, and then a handler is registered so
    // later renames and deletions keep it current. Registering also creates the naming
    // notification listener.
    if (m_logicalStorageMap == null) {
      LogicalStorageNameMapper mapper = new LogicalStorageNameMapper();
      // If loading the map fails, a RuntimeException is thrown before the mapper is assigned,
      // so a later call tries the load and the handler registration again.
      mapper.applyCorrections(getStorageToLogicalMap());
      m_logicalStorageMap = mapper;
      registerNameChangeHandler(new StorageLogicalMapHandler());
    }
  }

  private HashMap getStorageToLogicalMap() {
    try {
      return (HashMap)m_server.invoke(m_dsName, "getStorageToLogicalMap", new Object[] {}, new String[] {});
    } catch (Exception x) {
      // Only the text of the cause is kept. The cause and its type are lost, so mapException
      // cannot unwrap this exception.
      throw new RuntimeException(x.toString());
    }
  }

  // Runtime Security Config methods

  /**
   * Removes specified permissions for the specified objects.
   * @param ids MBean's object identifiers in string form
   * @param roleName role that is being removed
   * @param permissions array of arrays of permissions. A tuple is formed between id's and permissions arrays at the same index. The inner arrays contain name strings identifying which permission is to be removed.
   * @exceptions ConfigurePermissionDeniedException user must have configure permission granted by Administrators or Security roles for the requested domain
   */
  public void removeManagementPermissions(String [] ids, String roleName, String [][] permissions)
    throws DirectoryServiceException, InvalidManagementPermissionException
  {
    try
    {
      m_server.invoke(m_dsName, "removeManagementPermissions", new Object[] {ids, roleName, permissions},
                      new String[] {(stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass).getName(),
                                    (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName(),
                                    (stringArray2DClass == null ? (stringArray2DClass = loadClass("[[Ljava.lang.String;")) : stringArray2DClass).getName()});
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * Removes permissions from the object for the particular role. Scope of process is only at run time.
   * @param ids MBean's object identifiers in string form
   * @param name name of role or user being modified
   * @exceptions ConfigurePermissionDeniedException user must have configure permission granted by Administrators or Security roles for the requested domain
   */
  public void removeManagementPermissions(String[] ids, String name)
    throws DirectoryServiceException
  {
    try
    {
      m_server.invoke(m_dsName, "removeManagementPermissions", new Object[] {ids, name},
                      new String[] {(stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass).getName(),
                                    (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName()});
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * Gets management permissions for the specified object and name.
   * @param ids MBean's object identifiers in string form
   * @param name name of role or user being modified
   * @return a set of IManagementPermissions
   * @exceptions ConfigurePermissionDeniedException user must have configure permission granted by Administrators or Security roles for the requested domain
   */
  public IManagementPermission [][] getManagementPermissions(String[] ids, String name)
    throws DirectoryServiceException
  {
    try
    {
      return (IManagementPermission[][])m_server.invoke(m_dsName, "getManagementPermissions", new Object[] {ids, name},
                              new String[] {(stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass).getName(),
                                            (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName()});
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * Removes all management permssions for all runtime MBeans. Scope of process is only at run time.
   * @exceptions ConfigurePermissionDeniedException user must have configure permission granted by Administrators or security roles for the requested domain
   */
  public void removeAllManagementPermissions()
    throws DirectoryServiceException
  {
    try
    {
      m_server.invoke(m_dsName, "removeAllManagementPermissions", new Object[] {}, new String[] {});
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * Sets authorization permissions for all runtime MBeans to defaults: Administrators role is given all permissions and security role is given configure permission. Scope of process is only at run time.
   * @exceptions ConfigurePermissionDeniedException user must have configure permission granted by Administrators or security roles for the requested domain
   */
  public void setDefaultManagementPermissions()
    throws DirectoryServiceException
  {
    try
    {
      m_server.invoke(m_dsName, "setDefaultManagementPermissions", new Object[] {}, new String[] {});
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * Sets authorization permissions for all runtime MBeans. Scope of process is only at run time.
   * @param name name of role or user being modified
   * @param permissions a set of IManagementPermissions
   * @param ids MBean's object identifiers in string form
   * @exceptions ConfigurePermissionDeniedException user must have configure permission granted by Administrators or security roles for the requested domain
   */
  public void setManagementPermissions(String[] ids, String name, IManagementPermission [][] permissions)
    throws DirectoryServiceException, InvalidManagementPermissionException
  {
    try
    {
      m_server.invoke(m_dsName, "setManagementPermissions", new Object[] {ids, name, permissions},
                      new String[] {(stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass).getName(),
                                    (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName(),
                                    (managementPermissionArray2DClass == null ? (managementPermissionArray2DClass = loadClass("[[Lcom.bradetec.mf.common.security.IManagementPermission;")) : managementPermissionArray2DClass).getName()});
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof InvalidManagementPermissionException) {
        throw (InvalidManagementPermissionException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  // Domain element methods

  /**
     * This method gets the domain element from the Config Store.
     * @param paramBoolean passed on to the directory service.
     * @throws DirectoryServiceException
     * @return the domain element.
     */
  public IDirElement getDomainElement(boolean paramBoolean)
    throws DirectoryServiceException
  {
    try
    {
      return (IDirElement)m_server.invoke(m_dsName, "getDomainElement", new Object[] {new Boolean(paramBoolean)}, GET_DOMAIN_ELEMENT_SIGNATURE);
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
     * This method sets the domain element into the Config Store.
     * @param paramIDeltaDirElement a delta of the domain element.
     * @throws DirectoryServiceException
     */
  public void setDomainElement(IDeltaDirElement paramIDeltaDirElement)
    throws DirectoryServiceException
  {
    try
    {
      m_server.invoke(m_dsName, "setDomainElement", new Object[] {paramIDeltaDirElement}, SET_DOMAIN_ELEMENT_SIGNATURE);
    }
    catch (Exception e)
    {
      e = mapException (e);
      if (e instanceof DirectoryServiceException) {
        throw (DirectoryServiceException)e;
      }
      else if (e instanceof ConfigurePermissionDeniedException)
      {
        throw (ConfigurePermissionDeniedException)e;
      }
      throw new ProxyRuntimeException(e);
    }
  }

  /**
   * Load a class at runtime by using Java reflection.
   * @param classname name of the class to load
   * @return class Class object requested
   */
  static Class loadClass(String classname) {
    // Loads with the class loader of this class. A missing class is rethrown as
    // NoClassDefFoundError, which is an Error and so is not caught by the invoke wrappers. Any
    // such failure happens during static initialization of this class.
    try {
      return Class.forName(classname);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
