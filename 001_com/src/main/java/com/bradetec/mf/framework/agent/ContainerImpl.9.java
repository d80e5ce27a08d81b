package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.util.LockFile;
import com.bradetec.mf.common.util.ObjectNameHelper;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.ObjectName;

public final class ContainerImpl
    extends Object
    implements IConnectionListener,
               IShutdown
{
    // INSTANCE ATTRIBUTES
    MBeanServer                 	m_mbeanServer;
    /**
     * Class whose methods are looked up by name and parameter types for external requests.
     */
    private Class               	m_mbeanServerClass;
    /**
     * Maps keys built by geRemoteListenerKey to local NotificationListenerDelegates. Registration
     * changes it only while synchronized on the map itself.
     */
    private HashMap             	m_notificationListeners       				= new HashMap();
    private IContainerIdentity  	m_containerIdentity;
    Agent                       	m_agent;
    private boolean   				m_isClosing                   				= false;
    /**
     * Maps component names to their MBeanHolder. A name with no entry makes internal requests fail
     * with "Unknown component".
     */
    private Hashtable 			m_mBeans                      				= new Hashtable();

    private LockFile            	m_containerRunningLockFile    				= null;

    // MBEAN HOLDER
    private final class MBeanHolder
    {
        // INSTANCE ATTRIBUTES
        AbstractMBean mBean;
        private int requestCount;

        // CONSTRUCTORS
        private MBeanHolder(AbstractMBean mBean)
        {
            this.mBean = mBean; 
        }
        
        
        /**
         * Waits for pending requests to the target MBean to complete
         *
         */
        private synchronized void waitForRequestCompletion()
        {
            // Besides relying on notifyAll, this polls in 100 ms steps, so a closing container is
            // noticed within about 100 ms. On closing or interruption it returns while requests
            // may still be running.
            if (requestCount > 0)
            {
                String id = new CanonicalName(mBean.getObjectName().getCanonicalName()).getComponentName();
                logMessage(id,
                    "Reload blocked awaiting request completion...",
                    3);
                while (requestCount > 0)
                {
                    try
                    {
                        wait(100);
                        if (m_isClosing)
                        {
                            return;
                        }
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                logMessage(id,
                    "...reload resumed after request completion",
                    3);
            }
        }
        
        private synchronized void incrementRequestCount()
        {
            ++requestCount;
        }

        private synchronized void decrementRequestCount()
        {
            --requestCount;
            // A negative count means more decrements than increments. Unless the container is
            // closing, this is logged and the count is reset to 0, which then wakes any waiter
            // below.
            if (requestCount < 0 && !m_isClosing)
            {
                ICanonicalName name = new CanonicalName(mBean.getObjectName().getCanonicalName());
                Error e = new Error("Negative request count");
                logMessage(name.getComponentName(),
                    "Request count error, please report the following trace to Sonic support...",
                     e,
                     1);
                requestCount = 0;
            }
            
            // Waking at zero lets a blocked reload continue without waiting out its 100 ms poll.
            if (requestCount == 0)
            {
                this.notifyAll();
            }
        }
    } // end class MBeanHolder


    private class ElementChange
        implements IElementChange, Serializable
    {
        // INSTANCE ATTRIBUTES
        IBasicElement m_element;
        boolean       m_replacement;

        // SERIALIZATION
        public  ElementChange() {
        }
        /**
         * Only m_element is serialized and m_replacement is not. A deserialized change always has
         * it false, so getChangeType never returns 3 for it.
         */
        private void writeObject( ObjectOutputStream s ) throws IOException
        {
            s.writeObject(m_element);
        }
        private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
        {
            m_element = (IBasicElement)s.readObject();
        }

        
        // CONSTRUCTORS
        ElementChange( IBasicElement element, boolean replacement )
        {
            m_element     = element;
            m_replacement = replacement;
        }
        
        
        // ELEMENTCHANGE
        public IBasicElement getElement()
        {
            return m_element;
        }


        /**
         * The order of the tests sets precedence. A delta element is 1 whatever the flags say, and
         * a deleted element is 2 even when it is a replacement. Any element that is not an
         * IDeltaElement must be an IElement, or the cast throws ClassCastException.
         */
        public short getChangeType()
        {
            if ( m_element instanceof IDeltaElement )
            {
                return 1;
            }
            
            if ( ((IElement)m_element).isDeleted() )
            {
                return 2;
            }
            
            if ( m_replacement )
            {
                return 3;
            }
            
            return 0;
        }
    }


    private final class FSElementChange
        extends ElementChange
        implements IFSElementChange, Serializable
    {
        // INSTANCE ATTRIBUTES
        private String m_logicalPath;


        // SERIALIZATION
        public  FSElementChange() { 
            super();
        }
        /**
         * Serialization also calls ElementChange.writeObject for the superclass level, so the
         * element appears again here as a back-reference. readObject must read in this same order:
         * element first, then logical path.
         */
        private void writeObject( ObjectOutputStream s ) throws IOException
        {
            s.writeObject(m_element);
            s.writeObject(m_logicalPath);
        }
        private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
        {
            m_element = (IBasicElement)s.readObject();
            m_logicalPath = (String) s.readObject();
        }

        // CONSTRUCTORS
        FSElementChange( String logicalPath, IBasicElement element, boolean replacement )
        {
            super();
            m_logicalPath = logicalPath;
            m_element     = element;
            m_replacement = replacement;
        }
        
        // FSELEMENTCHANGE
        public String getLogicalPath()
        {
            return m_logicalPath;
        }
    }


    // REQUEST HANDLERS
    // --- SUPERCLASS ---------------------------------------------------------
    abstract class RequestHandler
    {
        // METHODS
        abstract String getHandlerCommsType();
        abstract Object invoke( ObjectName target, String operationName, Object[] params, String[] signature ) throws Exception;
    }


    // --- INTERNAL REQUESTS --------------------------------------------------
    private final class InternalRequestHandler
        extends RequestHandler
    {
        // CONSTRUCTORS
        private InternalRequestHandler()
        {
            super();
        }
        
        
        // REQUESTHANDLER
        public String getHandlerCommsType()
        {
            return "mf";
        }


        private Object internalInvoke( ObjectName target, String operationName, Object[] params, String[] signature, boolean checkExported ) throws Exception
        {
            final CanonicalName canonicalName = new CanonicalName(target.getCanonicalName());
            final boolean isReloadRequest     = operationName.equals("reload") ||
                                                operationName.equals("reloadComponent");
            // Reload operations take no request count, so they never hold off another reload.
            // requestCountIncremented tells the finally block whether a count must be released.
            final boolean requestCountIncremented = isReloadRequest ? false : blockReload( canonicalName );
            try
            {
                MBeanHolder mbh = (MBeanHolder) m_mBeans.get(canonicalName.getComponentName());
                AbstractMBean mBean = null;
                if (mbh != null) {
                    mBean = mbh.mBean;
                }
                
                if ( mBean == null )
                {
                    throw new MFException(
                            "Unknown component: " +
                            target.getCanonicalName() );
                }
                
                if ( checkExported )
                {
                    boolean isExported = false;
                    
                    isExported = mBean.isOperationExported(operationName, signature);
                    
                    if ( isExported == false )
                    {
                        // build a list of the signature elements
                        String signatureString = "(";
                        
                        // For example, signature {"java.lang.String", "int"} gives
                        // "(java.lang.String,int)", and an empty signature gives "()".
                        for ( int i = 0; i < signature.length; ++i )
                        {
                            signatureString += signature[i];
                            
                            if ( i+1 < signature.length )
                            {
                                signatureString += ",";
                            }
                        }
                        
                        signatureString += ")";
                        
                        throw new MFException(
                                '(' +
                                target.getCanonicalName() +
                                ") Unknown operation: " +
                                operationName + signatureString );
                    }
                }
                
                // On a scheduler execution thread, the call runs under the user ID
                // "Administrator". The previous ID is restored in finally even if the MBean
                // throws.
                if (TaskScheduler.isExecutionThread())
                {
                    String currentUserID = TaskScheduler.getCurrentUserID();
                    ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID("Administrator");
                    
                    Object returnValue;
                    try
                    {
                        returnValue = mBean.internalInvoke(operationName, params, signature);
                    }
                    finally
                    {
                        ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID(currentUserID);
                    }
                    
                    return returnValue;
                }
                else
                {
                    return mBean.internalInvoke(operationName, params, signature);
                }
            }
            finally
            {
                if (requestCountIncremented)
                {
                    unblockReload( canonicalName );
                }
            }
        }        
        
        public Object invoke( ObjectName target, String operationName, Object[] params, String[] signature, boolean checkExported ) throws Exception
        {
            // Exceptions pass through unchanged. Other Throwables, such as Errors, become a plain
            // Exception whose message names the target and operation; the original is not attached
            // as cause.
            try
            {
                return internalInvoke(target, operationName, params, signature, checkExported);
            }
            catch ( Exception e ) // let our own exceptions pass through
            {
                throw e;
            }
            catch ( java.lang.Throwable t )
            {
                String errorMessage;
                errorMessage = "Invocation error in " + target + "." + operationName + ": " + t.toString();
                throw new Exception( errorMessage );
            }
        }
                
        public Object invoke( ObjectName target, String operationName, Object[] params, String[] signature ) throws Exception
        {
            // This overload skips the export check and does not wrap Errors.
            return internalInvoke( target, operationName, params, signature, false );
        }
    }


    // --- EXTERNAL REQUESTS --------------------------------------------------
    private final class ExternalRequestHandler
        extends RequestHandler
    {
        // CONSTRUCTORS
        private ExternalRequestHandler()
        {
        }
        
        
        // REQUESTHANDLER
        public String getHandlerCommsType()
        {
            return "jmx";
        }
        
        
        public Object invoke( ObjectName target, String operationName, Object[] params, String[] signature ) throws Exception
        {
            // Public requests both wait for any reload to finish and go through the permission
            // check and audit.
            return invoke( target, operationName, params, signature, true );
        }
        private Object invoke( ObjectName target, String operationName, Object[] params, String[] signature, boolean blockWhileReloading ) throws Exception
        {
            return invoke( target, operationName, params, signature, blockWhileReloading, true );
        }
        private Object invoke( ObjectName target, String operationName, Object[] params, String[] signature, boolean blockWhileReloading, boolean checkPermissions ) throws Exception {

        	final boolean isInvokeInvoke 		 = operationName.equals( "invoke" );
            // startsWith also matches setAttributes, which the audit treats the same way.
            final boolean isInvokeSetAttribute   = operationName.startsWith("setAttribute");	// also detects setAttributes
            
            //
            // INTERCEPT notification registration operations
            //
    
            if ( interceptNotificationRegistrationOperations( operationName, params ) ) {
                // the registration has been fully handled, nothing more to invoke
                return null;
            }
    
            // This point is reached only when interception did not consume the call. A fully
            // handled add or remove has already returned, skipping the permission check and audit.
            boolean isMFComponent = ( target != null && ObjectNameHelper.isMFComponentName( target ) );
            CanonicalName canonicalName = null;
    
            if ( isMFComponent ) {
            	target = ObjectNameHelper.translateGlobalObjectName( target, m_containerIdentity.getContainerName() );
            	canonicalName = new CanonicalName( target.getCanonicalName() );
    		}

    		//
    		// AUTHORIZE access right
    		//
    		
    		MBeanInfo mBeanInfo = ( target == null ? null : m_mbeanServer.getMBeanInfo(target) );
    		
            // For "invoke", params[1] is the inner operation name and params[2] its argument
            // array. The permission check and the audit use these instead of the outer call.
            String invokeOperationName = isInvokeInvoke ? (String)params[1] : operationName;
    		
    		if ( checkPermissions ) {
    			IPermissionsManager  permissionsManager = m_agent.getPermissionsManager();
    			
    			permissionsManager.managePermissionCheck(target, invokeOperationName, mBeanInfo);
    		}

            //
            // Remove the trailing parameters from addNotificationListener, only the first four are passed on
            //
            
            if ( operationName.equals( "addNotificationListener" ) && params.length > 4)
            {
                // Interception has already consumed params[4] as the subscription timeout. The
                // MBean server method takes only the first four arguments.
                String[] newSignature = new String[4];
                Object[] newParams = new Object[4];
                for (int i = 0; i < 4; i++)
                {
                    newSignature[i] = signature[i];
                    newParams[i] = params[i];
                }
                signature = newSignature;
                params = newParams;
            }
            
            //
            // Convert signature to class array
            //
            Class [] parameterTypes = new Class[signature.length];
            // Names that Class.forName cannot load, such as "int", fall back to the argument's
            // runtime class, which is a wrapper for primitives. A null argument at such a position
            // throws NullPointerException.
            for (int i=0; i<signature.length; i++) {
                try {
                    parameterTypes[i] = Class.forName( signature[i] );
                } catch ( ClassNotFoundException e ) {
                    parameterTypes[i] = params[i].getClass();
                }
            }
            
            Object returnValue = null;

            //
            // NON INTERCEPTED INVOCATION
            //
            try {
                // The operation is looked up reflectively by name and parameter types on the MBean
                // server class. Every Throwable, including lookup failures and
                // InvocationTargetException, is passed to ExceptionMapper.
                Method method = m_mbeanServerClass.getMethod(operationName, parameterTypes);

                final boolean isReloadRequest  = ( isInvokeInvoke && ( params[1].equals( "reload" ) || params[1].equals( "reloadComponent" ) ) );
                // Only MF components take a request count, and a reload sent through "invoke" is
                // never counted.
                final boolean requestCountIncremented = (isMFComponent && blockWhileReloading && !isReloadRequest) ? blockReload( canonicalName ) : false;

                try {
                    returnValue = method.invoke(m_mbeanServer, params);
                    
    				//
    				// AUDIT event
    				//
                    if (checkPermissions) {
                        // Auditing runs only after the invocation returned normally, so a failed
                        // call records nothing.
                        IAuditManager auditManager = m_agent.getAuditManager();
        				Object[] invokeParams = params;
        				if (isInvokeInvoke) {
        					// in case of 'invoke' call, we want to log invokeParams, not mBeanParams
        					invokeParams = (Object[])(Object[])params[2];
        				}
        				if (isInvokeSetAttribute) {
        					// in case of setAttribute call, we want to log only the attribute name, not the attribute name and the value
        					invokeParams = new Object[] {params[1]};
        				}
        				auditManager.recordManageEvent(target, mBeanInfo, invokeOperationName, invokeParams, returnValue);
                    }

                } finally {
                    if (isMFComponent && requestCountIncremented) {
                        unblockReload( canonicalName );
                    }
                }
            } catch ( Throwable tt ) {
                ExceptionMapper.throwMappedException(tt);
            }

            return returnValue;
        }    
        
    
        
    
        /**
         * Check if notification registration methods are intercepted.
         * 
         * @param	operationName	
         * @param	params
         * 
         * @return	true	- if notification-registration to be intercepted
         * 			false	- regular processing
         */
        private boolean interceptNotificationRegistrationOperations( String operationName, Object[] params ) {
            
            // For add, params are [0] ObjectName, [1] remote listener delegate, [2] filter, [3]
            // handback and [4] a Long subscription timeout. A remove with exactly four params
            // removes one filter/handback pair; a shorter remove drops the whole subscription.
            boolean isAdd  	 = operationName.equals( "addNotificationListener" );
            boolean isRemove = operationName.equals( "removeNotificationListener" );
            boolean isRemoveFilterHandbackPair = isRemove && params.length == 4;
            
            if ( isAdd == false && isRemove == false )  {
                // don't want to know about anything other than notification registration, if return value is false
                return false;
            }
                                
            ObjectName objectName  = removeFTInstanceNameFromObjectName((ObjectName)params[0]);
            objectName = ObjectNameHelper.translateGlobalObjectName( objectName, m_containerIdentity.getContainerName() );
            
            com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener;
            remoteListener = (com.bradetec.mf.jmx.client.NotificationListenerDelegate)params[1];
                        
            // For example, destination "D", listener hash 7 and name "dom:ID=x" give the key
            // "D:7:dom:ID=x".
            String remoteListenerKey = geRemoteListenerKey( objectName, remoteListener );
            NotificationListenerDelegate localListener = null;

            // Lookup, put and remove all run under one lock. Two concurrent adds for the same key
            // therefore cannot both create a local listener.
            synchronized( m_notificationListeners ){      

                localListener = (NotificationListenerDelegate) m_notificationListeners.get( remoteListenerKey );
                
                if ( isAdd == true )  {
                    if ( localListener == null )  {
                        // we currently don't have a listener so create one
                        localListener = new NotificationListenerDelegate( objectName, remoteListener );
                        m_notificationListeners.put( remoteListenerKey, localListener );
                          
                        localListener.setHandbackFilterPair( params[3], (NotificationFilter)params[2] );
                        localListener.setNotificationSubscriptionTimeout( (Long)params[4] );
                           
                        // remember notification subscription in cache
                        ContainerImpl.this.storeNotificationListenerSubscriptionsInCache( objectName, localListener );
                                                
                        // The filter and handback stay on the local listener. The MBean server
                        // registration that follows carries no filter or handback of its own.
                        params[2] = null;
                        params[3] = null;
                        
                    } else  {
                        // else we have a previously generated listener that we can reuse
                        // check if the target MBean is still registered
                        if ( ContainerImpl.this.m_mbeanServer.isRegistered( objectName ) == true )  {
                            // the target MBean is still registered so renew the existing subscription

                            localListener.setHandbackFilterPair( params[3], (NotificationFilter)params[2] );
                            localListener.setNotificationSubscriptionTimeout( (Long)params[4] );

                            // remember notification subscription in cache
                            ContainerImpl.this.storeNotificationListenerSubscriptionsInCache( objectName, localListener );

                            // A renewal keeps the existing MBean server registration, so nothing
                            // further is invoked.
                            return true;
                        } else  {
                            // the target MBean is no longer registered, so remove the handback - filter pair
                            localListener.removeHandbackFilterPair( params[3], (NotificationFilter)params[2] );

                            // remove notification subscription from cache
                            ContainerImpl.this.deleteNotificationListenerSubscriptionsFromCache( localListener );

                            // Other pairs still use the local listener, so its MBean server
                            // registration stays and nothing is invoked.
                            if ( localListener.getHandbackFilterPairs().size() != 0 )  {
                                // local notification listener registered with JMX, no operation
                                return true;
                            } else  {
                                localListener = (NotificationListenerDelegate) ContainerImpl.this.m_notificationListeners.remove( remoteListenerKey );
                                localListener.close();
                                
                                params[2] = null;
                                params[3] = null;
                            }
                        }
                    }    
                } else if ( isRemoveFilterHandbackPair )  {
                    
                    if ( localListener != null )  {
                        localListener.removeHandbackFilterPair( params[3], (NotificationFilter)params[2] );
                                                
                        // remove notification subscription from cache
                        ContainerImpl.this.deleteNotificationListenerSubscriptionsFromCache( localListener );

                        if ( localListener.getHandbackFilterPairs().size() != 0 )  {
                            // local notification listener remains registered with JMX, no operation
                            return true;
                        } else  {
                            localListener = (NotificationListenerDelegate) ContainerImpl.this.m_notificationListeners.remove( remoteListenerKey );
                            localListener.close();
                            
                            // the local listener gets unregistered with JMX
                            params[2] = null;
                            params[3] = null;
                        }
                    }
                } else  {
                    // unsubscription
                    localListener = (NotificationListenerDelegate) ContainerImpl.this.m_notificationListeners.remove( remoteListenerKey );
                    // A full unsubscription expects a local listener under the key. With none
                    // recorded, close() throws NullPointerException.
                    localListener.close();
                    
                    // remove all the hbkeys
                    localListener.removeAllHandbackFilterPairs();
                    // remove notification subscription from cache
                    ContainerImpl.this.deleteNotificationListenerSubscriptionsFromCache( localListener );
                }
            }
            
            // The MBean server call that follows receives the local listener in place of the
            // remote one. For a four-argument remove with no recorded listener, this is null.
            params[1] = localListener;
            return false;
        }
        
        private String geRemoteListenerKey( ObjectName name, com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener )
        {
            StringBuffer sb = new StringBuffer( remoteListener.m_destination );
            sb.append( ':' ).append( remoteListener.m_listenerHash );
            sb.append( ':' ).append( name.getCanonicalName() );
            
            return sb.toString();
        }  
         
        /**
         * returnes similar ObjectName without Fault-Tolerant part of the name
         * 
         * @param objectName    the object name
         * 
         * @return  ObjectName reference without FT-hostname
         */
        private ObjectName removeFTInstanceNameFromObjectName(ObjectName objectName)
        {
            // If the name's domain differs from this container's canonical name, the name is
            // rebuilt under that name with only its key properties. For example, "other:ID=a" in a
            // container named "C" becomes "C:ID=a". A name that fails to parse is returned
            // unchanged.
            StringBuffer sb = new StringBuffer(m_containerIdentity.getCanonicalName());
            if (!objectName.getDomain().equals(sb.toString()))
            {
                sb.append(':');
                sb.append(objectName.getCanonicalKeyPropertyListString());
                try 
                {
                    return new ObjectName(sb.toString());                   
                }
                catch (MalformedObjectNameException e) 
                {
                    // keep the original name
                }                
            }
            return objectName;
        }
    }


    // NOTIFICATION LISTENER EXPIRATION
    private final class NotificationListenerExpirer
        extends Thread
    {
        // INSTANCE ATTRIBUTES
        private Object lockObj = new Object();


        // CONSTRUCTORS
        private NotificationListenerExpirer()
        {
            super("Notification Listener Expirer");
            super.setDaemon(true);
        }


        // THREAD
        public void run()
        {
            try
            {
                while (true)
                {
                    synchronized (lockObj)
                    {
                        // Wakes every 30 seconds, or earlier when notified on the object returned
                        // by getLockObj().
                        lockObj.wait(30000L);
                    }
                    
                    if ( m_isClosing )
                    {
                        return;
                    }
                    
                    // The values are copied to an array first, so expireSubscription can change
                    // the map while this loop runs.
                    Object[] subscriptions = m_notificationListeners.values().toArray();
                    
                    for ( int i = 0; i < subscriptions.length; ++i )
                    {
                        NotificationListenerDelegate delegate = (NotificationListenerDelegate)subscriptions[i];
                        if ( delegate.hasExpired() )
                        {
                            expireSubscription(delegate);
                        }
                        
                        if ( m_isClosing )
                        {
                            return;
                        }
                    }
                    
                }
            }
            catch (InterruptedException e)
            {
                // terminate if interrupted
            }
        }
    
    
        public Object getLockObj()
        {
            return lockObj;
        }

    } // end inner class NotificationListenerExpirer


    // CONTAINER MONITOR
    private final class Monitor
        extends Thread
    {
        // INSTANCE ATTRIBUTES
        private boolean closing = false;
        private Object monitorLockObj = new Object();


        // MONITOR
        private void close()
        {
            synchronized (monitorLockObj)
            {
                closing = true;
                monitorLockObj.notifyAll();
            }
        }


        // CONSTRUCTORS
        private Monitor()
        {
            super("Container Monitor");
            super.setDaemon(true);
        }


        // THREAD
        public void run()
        {
            // Polls every 5 seconds for a file named after the container's canonical name plus
            // ".abort". Finding it starts the timed halt sequence.
            File abortFile = new File( m_containerIdentity.getCanonicalName() + ".abort" );
            boolean abort = false;
            boolean lsd = Boolean.getBoolean( "bradetec.mf.lsd.colocate" );
            
            while (!closing)
            {
                if ( abort )
                {
                    return; // just wait for the shutdown to occur externally
                }
                
                if ( abortFile.exists() )
                {
                    // Once abort is set, the loop returns on its next pass whether or not the halt
                    // ran. The abort sequence therefore runs at most once.
                    abort = true;
                    // deleteOnExit acts only on normal JVM termination; the halt below bypasses
                    // it.
                    abortFile.deleteOnExit();
                    
                    logMessage( null, "** ABORT FILE DETECTED: CONTAINER WILL HALT IF NOT SHUT DOWN WITHIN " +
                                      Integer.getInteger( "bradetec.mf.qa.abort", 0 ).intValue() + " SECONDS **", 7 );

                    synchronized ( monitorLockObj )
                    {
                        try
                        {
                            // closing is tested under monitorLockObj, and close() sets it under
                            // the same lock. A close() that happens before the wait is therefore
                            // seen here and not lost.
                            if ( closing )
                            {
                                return;
                            }
                            // Object.wait(0) means no timeout, so with bradetec.mf.qa.abort unset
                            // or 0 this blocks until close() notifies, and the halt is then
                            // skipped. A value of 30 waits 30 * 1000 = 30000 ms. A negative value
                            // makes wait throw, and the catch below swallows it, so the thread
                            // dump starts at once. Values above 2147483 seconds overflow the int
                            // product.
                            monitorLockObj.wait( Integer.getInteger( "bradetec.mf.qa.abort", 0 ).intValue() * 1000);
                            if ( closing )
                            {
                                return;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    
                    logMessage( null, "** CONTAINER SHUTDOWN NOT EXECUTED OR TIMED OUT, DUMPING THREAD LIST AND HALTING **", 7 );
                    
                    File threadListingFile = new File( m_containerIdentity.getCanonicalName() + ".threads" );
                    threadListingFile.delete();
                    try
                    {
                        PrintWriter out = new PrintWriter( new FileWriter( threadListingFile ) );
                        ThreadGroup tg;
                        // Climbs to the root thread group so the listing covers every thread, not
                        // just this monitor's group.
                        for ( tg = Thread.currentThread().getThreadGroup(); tg.getParent() != null; tg = tg.getParent() )
                        { } // nothing inside loop
                        // activeCount() is only an estimate, and enumerate() silently drops
                        // threads that do not fit. The array gets 1000 spare slots, and unused
                        // slots stay null and are skipped.
                        Thread[] threads = new Thread[tg.activeCount() + 1000];
                        tg.enumerate( threads, true );
                        
                        for ( int i = 0; i < threads.length; ++i )
                        {
                            if ( threads[i] != null )
                            {
                                out.println( threads[i] );
                            }
                        }
                        
                        out.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    if ( !closing && !lsd )
                    {
                        // halt() skips shutdown hooks and deleteOnExit, so the timestamp file and
                        // the running lock are released here first. This step is skipped when the
                        // container is already closing or when bradetec.mf.lsd.colocate is true.
                        new File( "start_timestamp" ).delete();
                        m_containerRunningLockFile.unlock();
                        Runtime.getRuntime().halt( -100 );
                    }
                }
                
                synchronized ( monitorLockObj ) 
                {
                    try
                    {
                        // As above, testing under the lock means a close() between the loop test
                        // and the wait is not missed. Without it, the thread would sleep the full
                        // five seconds.
                        if ( closing )
                        {
                            return;
                        }
                        monitorLockObj.wait( 1000 * 5 ); // check every 5 seconds for the existence of .abort file
                        if ( closing )
                        {
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
    
        }
    } // end inner class Monitor
}
