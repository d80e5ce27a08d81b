/*
 * Starts, tracks and stops child containers listed in the daemon's CONTAINERS attribute set.
 * init() builds one ChildContainer per entry and subscribes to changes of that set. start()
 * captures the process environment by running a shell that dumps it to a temporary file, queues
 * every autostart child for immediate activation and starts a Scheduler that shares the child map.
 * stop() and destroy() deactivate or close every child. The MBean operations activate, deactivate,
 * launch and getChildStates need the online state (3) and hand their work to the component
 * context's task scheduler, while trace mask changes are mirrored between this component and an
 * inner tracing integration object.
 */
package com.bradetec.mf.framework.daemon;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.AbstractMFComponentTracing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Activation Daemon (AD) is responsible for starting up and shutting down other
 * SonicMF Containers based upon their configuration (activation rules).
 */
public final class ActivationDaemon extends AbstractFrameworkComponent
{

    /* (non-Javadoc)
     * @see com.bradetec.mf.framework.AbstractFrameworkComponent#getAttributeInfos()
     */
    public MBeanAttributeInfo[] getAttributeInfos()
    {
        // Nothing in this class adds to ATTRIBUTE_INFOS, so this returns an empty array; the empty
        // array argument only fixes the element type for toArray.
        return (MBeanAttributeInfo[])ATTRIBUTE_INFOS.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);
    }


    /* (non-Javadoc)
     * @see com.bradetec.mf.framework.AbstractFrameworkComponent#getOperationInfos()
     */
    public MBeanOperationInfo[] getOperationInfos()
    {
        // Returns a fresh array of the four operation descriptors built once by the static
        // initializer.
        return (MBeanOperationInfo[])OPERATION_INFOS.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
    }


    /* (non-Javadoc)
     * @see com.bradetec.mf.framework.AbstractFrameworkComponent#getNotificationInfos()
     */
    public MBeanNotificationInfo[] getNotificationInfos()
    {
        // Returns a fresh array of the three notification descriptors (activate, deactivate,
        // failure) built by the static initializer.
        return (MBeanNotificationInfo[])NOTIFICATION_INFOS.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
    }


    /* (non-Javadoc)
     * @see com.bradetec.mf.common.IManagedComponent#init(com.bradetec.mf.common.IComponentContext)
     */
    public void init(IComponentContext context)
    {
        super.init(context);

        // get the daemon configuration
        IElement daemonConfig = context.getConfiguration(true /*refresh*/);

        // get/clean the MF schema definition (cannot be done in class initializer, must
        // wait for the init() callback
        IElement xsdConfig = m_context.getConfiguration("/_MFSchemaDefinition", false /*refresh*/);
        // The schema text lands in the static m_mfXSD, so every instance of this class sees the
        // value written by the most recent init().
        m_mfXSD = (String)xsdConfig.getAttributes().getAttribute("SCHEMA_DEFINITION");
        // For a value such as a newline followed by '<xs:schema ...', indexOf finds the first '<'
        // and the leading newline is dropped; a value with no '<' gives -1 and substring throws,
        // failing init.
        m_mfXSD = m_mfXSD.substring(m_mfXSD.indexOf("<")); //strip potential blank line at beginning

        IAttributeSet daemonAttrs = daemonConfig.getAttributes();
        // Kept in a field because destroy() must unregister the change handler from this same
        // attribute set.
        m_containersAttributSet = (IAttributeSet) daemonAttrs.getAttribute("CONTAINERS");

        // get the list of containers to launch
        HashMap containers = m_containersAttributSet.getAttributes();

        // NOTE: iteration over HashMap instances is indeterminant
        if( containers != null ) {
            Iterator iterator = containers.entrySet().iterator();
            while(iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Each entry maps a configured container name to its activation attributes;
                // addChildContainer ignores names already present, so a repeated name adds
                // nothing.
                addChildContainer((String)entry.getKey(),(IAttributeSet)entry.getValue());
            }
        }

        // hook up the attribute change handler to receive attribute change
        // notifications
        IAttributeChangeHandler changeHandler =
            new IAttributeChangeHandler() {
                // Deleting the whole set is not acted on; only deltas within it are handled.
                public void itemDeleted() {
                }

                public void itemModified(Object value) {
                    // Every delta goes through handleContainersAttributeSetChange, which is
                    // synchronized on this daemon like start() and stop().
                    handleContainersAttributeSetChange((IDeltaAttributeSet)value);
                }
            };

        // Register our attribute change handler with the context instance (so that we
        // get notified of attribute changes which happen while we are running)
        m_containersAttributSet.registerAttributeChangeHandler(m_context, changeHandler);

    }


    /* (non-Javadoc)
     * @see com.bradetec.mf.framework.AbstractFrameworkComponent#start()
     */
    public synchronized void start()
    {
        // The integration reads m_traceMask in its constructor, so it starts from the mask current
        // when start() runs.
        m_SdfMFTracingIntegration = new SdfMFTracingIntegration();
        m_SdfMFTracingIntegration.register();
        // State 3 means online; returning here avoids a second round of autostart tasks and a
        // second Scheduler.
        if (m_state == 3) {
            return; //already online
        }

        try
        {
            // The environment is captured once per start and later copied out by
            // getNativeEnvironment; on failure the daemon logs and returns without scheduling any
            // child or calling super.start().
            m_ADNativeEnv = getADNativeEnvironment();
        }
        catch(Exception e)
        {
            m_context.logMessage( "Unable to start activation daemon " + m_context.getComponentName().getComponentName() , e, 1);
            return;
        }

        // create all autoStart containers immediately
        Object[] childContainers = m_childContainers.values().toArray();
        // Iterates a snapshot array, so map changes made by delta handling during the loop cannot
        // disturb it.
        for( int i = 0; i < childContainers.length; i++ )
        {
            final ChildContainer child = (ChildContainer)childContainers[i];
            if( child.isAutoStart() )
            {
                Runnable activator = new Runnable() {
                    public void run() {
                        child.activate(true);
                    }
                };

                // Activation runs later on the context's task scheduler, not on this thread, so
                // start() does not wait for any child process.
                this.m_context.scheduleTask( activator, new Date(System.currentTimeMillis()) );
            }
        }

        // start the scheduler after scheduling the initial set
        m_adScheduler = new Scheduler( m_frameworkContext, m_childContainers );
        // The Scheduler gets the live m_childContainers map, so children added or re-keyed later
        // are visible to it; it is created only after the autostart tasks are queued.
        m_adScheduler.start();

        // super.start() runs last, after the environment capture and child scheduling have
        // succeeded.
        super.start();
    }


    // shell command that writes the environment into the temporary env file
    private String[] getEnvCommand()
    {
        // Any os.name containing "windows" selects cmd.exe with "/c set > file" passed as one
        // argument; every other system runs sh -c "env > file". The path is quoted so a cache
        // directory with spaces works.
        final String OS = System.getProperty("os.name").toLowerCase();
        if (OS.indexOf("windows") > -1)
        {
            return new String[] {"cmd.exe", "/c set > \""+getTempEnvFile()+'"'};
        }
        return new String[] {"sh", "-c", "env > \""+getTempEnvFile()+'"'};
    }

    /**
     * Trace bits 0x10, 0x20 and 0x40 for child exec, stdout and stderr; they are advertised in
     * decimal by getTraceMaskValues.
     */
    static public final int TRACE_CHILDPROCESS_EXEC = 0x0010; // as used on exec(),
                                                                // the command or
                                                                // problems with
                                                                // exec'ing
    static public final int TRACE_CHILDPROCESS_STDOUT = 0x0020; // output
    static public final int TRACE_CHILDPROCESS_STDERR = 0x0040; // error output
    /**
     * Concatenating the int constants yields decimal text, e.g. "16=child container exec,32=child
     * container stdout,64=child container stderr".
     */
    private static final String DAEMON_TRACE_MASK_VALUES =
        TRACE_CHILDPROCESS_EXEC + "=child container exec," +
        TRACE_CHILDPROCESS_STDOUT + "=child container stdout," +
        TRACE_CHILDPROCESS_STDERR + "=child container stderr";

    /**
     * For container C the dump file is <cacheDir>/C_ADENV, and escapeBackslashInFile writes its
     * copy to the same canonical path plus _ESCAPED, i.e. C_ADENV_ESCAPED.
     */
    private static final String ENV_FILE_SUFFIX = "_ADENV";
    private static final String ENV_ESCAPED_FILE_SUFFIX = "_ESCAPED";
    private File getTempEnvFile()
    {
        // The file name depends on the container name, so each container sharing a cache directory
        // writes its own dump file.
        return new File(m_container.getCacheDirectory(),
            m_container.getContainerIdentity().getContainerName() + ENV_FILE_SUFFIX);
    }

    /**
     * Bridges the tracing framework and this daemon's trace mask: the constructor seeds the
     * framework with the current mask, and updateTraceLevel pushes framework changes back through
     * setTraceMask(mask, true).
     */
    private class SdfMFTracingIntegration extends AbstractMFComponentTracing
    {
        private boolean m_updateTraceLevelWasCalled = false; 
        SdfMFTracingIntegration()
        {
            // Spaces in the component name become underscores, so a component named "My AD" is
            // traced under "sonic.mf.ad.My_AD".
            super("sonic.mf.ad." + ActivationDaemon.this.m_context.getComponentName().getComponentName().replace(' ', '_'), 
                ActivationDaemon.this.getTraceMaskValues());
            setTraceMask();
        }           

        private void setTraceMask()
        {
            setTraceMask(new Integer(ActivationDaemon.this.m_traceMask));
        }

        /**
         * Once an update has come through the tracing framework this stays true, and
         * setTraceMask(Integer) from then on drops direct mask changes.
         */
        boolean wasUpdated()
        {
            return m_updateTraceLevelWasCalled;
        }
        
        public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer)
        {
            super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
            m_updateTraceLevelWasCalled = true;
            // Passing true makes setTraceMask skip the integration check, so the new mask goes
            // straight to the superclass and is not echoed back here.
            ActivationDaemon.this.setTraceMask(getCurrentMask(), true);
        }
        
    } 
    
    public synchronized void stop()
    {
        // State 1 means stopped; a second stop() returns at once.
        if (m_state == 1) {
            return; // already stopped
        }
        m_state = 4; // stopping

        // end the scheduler (stop checking scheduled tasks!)

        m_adScheduler.interrupt();
        // Clearing the field makes notifyScheduler() do nothing until the next start() creates a
        // new Scheduler.
        m_adScheduler = null;

        // deactivate all active containers
        Object[] childContainers = m_childContainers.values().toArray();
        for( int i = 0; i < childContainers.length; i++ )
        {
            ChildContainer child = (ChildContainer)childContainers[i];
            // Children are deactivated synchronously on the caller's thread with code 2, the same
            // code deactivate(String) schedules.
            child.deactivate((short) 2);
        }
        super.stop();
    }


    /**
     * Unregisters the change handler first so no delta processing runs while children are closed,
     * then closes every child and empties the map; it does not call stop() itself.
     */
    public void destroy()
    {

        // remove the change attribute handler that we registered earlier
        m_containersAttributSet.unregisterAttributeChangeHandler(m_context);

        // remove change listeners and shutdown child containers
        Object[] childContainers = m_childContainers.values().toArray();
        for( int i = 0; i < childContainers.length; i++ )
        {
            ChildContainer child = (ChildContainer)childContainers[i];
            child.close();
        }
        m_childContainers.clear();

        super.destroy();
    }


    // Public operations

    // activate container or schedule a currently deactivated container
    public void activate( String containerName ) throws MFException
    {
        // Calls are rejected with IllegalStateException unless online; an unknown name gives
        // MFException.
        if( m_state != 3 )
        {
            throw new IllegalStateException("Activation daemon must be online to activate a container");
        }
        // The lookup matches the runtime canonical name (e.g. "Domain1.Container1"), not the map
        // key.
        final ChildContainer child = getChildContainer( containerName );
        if( child == null )
        {
            throw new MFException("Unknown container: " + containerName);
        }

        Runnable activator = new Runnable() {
            public void run() {
                child.activate(false);
            }
        };

        // The task runs later, so this returns before the child starts; it passes false, whereas
        // the autostart and launch paths pass true.
        m_context.scheduleTask( activator, new Date() );
    }


    // deactivate container or disable a currently active container
    public void deactivate( String containerName ) throws MFException
    {
        if( m_state != 3 )
        {
            throw new IllegalStateException("Activation daemon must be online to deactivate a container");
        }
        // Same runtime-name lookup and checks as activate(String).
        final ChildContainer child = getChildContainer(containerName);
        if( child == null )
        {
            throw new MFException("Unknown container: " + containerName);
        }
        
        Runnable deactivator = new Runnable()
        {
            public void run()
            {
                child.deactivate((short) 2);
            }
        };
        // Queued for now on the task scheduler, so the caller does not wait for the child to shut
        // down.
        m_context.scheduleTask(deactivator, new Date());
    }


    /**
     * Takes a configuration ID rather than a runtime name and registers a child for it when none
     * exists before queueing activate(true).
     */
    public void launch( String childConfigID ) throws MFException
    {
        if( m_state != 3 )
        {
            throw new IllegalStateException("Activation daemon must be online to launch a container");
        }

        // addChildContainer(String) returns an existing child when the ID is a map key or equals
        // any child's config ID, so launching the same ID twice reuses one instance.
        final ChildContainer child = addChildContainer(childConfigID);
        Runnable activator = new Runnable() {
            public void run() {
                child.activate(true);
            }
        };

        m_context.scheduleTask( activator, new Date(System.currentTimeMillis()) );

    }


    public IChildContainerState [] getChildStates()
    {
        ArrayList childStates = new ArrayList();

        // Works on a snapshot of the map values; states come back in the map's iteration order,
        // which has no fixed order.
        Object[] children = m_childContainers.values().toArray();
        for( int i = 0; i < children.length; i++ )
        {
            ChildContainer child = (ChildContainer)children[i];
            childStates.add( child.getContainerState() );
        }
        // With no children, toArray returns the shared zero-length constant itself rather than a
        // new array.
        return (IChildContainerState[])
            childStates.toArray(EMPTY_CHILD_CONTAINER_STATE_ARRAY);
    }


    // Public types and constants

    static public final String FAILURE_NOTIFICATION_TYPE = "Failure" ;
    /**
     * The three type strings form the last element of each notification type array built in the
     * static initializer.
     */
    static public final String ACTIVATE_NOTIFICATION_TYPE = "Activate" ;
    static public final String DEACTIVATE_NOTIFICATION_TYPE = "Deactivate" ;

    /**
     * Being zero-length it can be shared safely and returned directly when there are no children.
     */
    static public final IChildContainerState[] EMPTY_CHILD_CONTAINER_STATE_ARRAY = new IChildContainerState[0];


    // package accessors (ChildContainer support)

    IContainer getContainer()
    {
        return m_container;
    }


    // Private static initializer

    private static final ArrayList ATTRIBUTE_INFOS = new ArrayList();
    private static final ArrayList OPERATION_INFOS = new ArrayList();
    private static final ArrayList NOTIFICATION_INFOS = new ArrayList();

    /**
     * Runs once at class load, filling the static descriptor lists that the get*Infos methods copy
     * into arrays.
     */
    static
    {
        MBeanParameterInfo [] mbParamInfos = null;

        // create operation for 'activate' (String)
        {
            // The parameter is a runtime identity, matching the canonical-name lookup in
            // getChildContainer.
            mbParamInfos = new MBeanParameterInfo [] {
                new MBeanParameterInfo(
                    "id",
                    "java.lang.String",
                    "Runtime identity of the container to activate (e.g. \"Domain1.Container1\")"
                    ),
            };
            OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "activate",
                    "(Re)Activates a child container according to the schedule and activation rules defined for the container.",
                    mbParamInfos,
                    "java.lang.Void",  // typeof(void)
                    MBeanOperationInfo.ACTION
                    ));
        }

        // create operation for 'deactivate' (String)
        {
            mbParamInfos = new MBeanParameterInfo [] {
                new MBeanParameterInfo(
                    "id",
                    "java.lang.String",
                    "Runtime identity of the container to deactivate (e.g. \"Domain1.Container1\")"
                    ),
            };
            OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "deactivate",
                    "Shuts down an active child container and disables the child from" +
                    " being re-launched due to the activation schedule and rules defined" +
                    " for the container.",
                    mbParamInfos,
                    "java.lang.Void",
                    MBeanOperationInfo.ACTION
                    ));
        }


        // create operation for 'launch' (String)
        {
            // launch takes a configuration ID instead, which is the key used by
            // addChildContainer(String).
            mbParamInfos = new MBeanParameterInfo [] {
                new MBeanParameterInfo(
                    "configID",
                    "java.lang.String",
                    "The configuration identity of the container to launch."
                    ),
            };
            OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "launch",
                    "Dynamically launches the specified child container.",
                    mbParamInfos,
                    "java.lang.Void",
                    MBeanOperationInfo.ACTION
                    ));
        }



        // create operation for 'getChildStates'
        {
            // Takes no parameters; the return type is the JVM array class name, "[L" followed by
            // the interface name and ";".
            OPERATION_INFOS.add(
                new MBeanOperationInfo(
                    "getChildStates",
                    "Gets the runtime state for all of the child containers" +
                    " managemed by this daemon.",
                    IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
                    IChildContainerState[].class.getName(),
                    MBeanOperationInfo.INFO
                    ));
        }



        // create notification Infos for Activation Daemon events
        {
            // Each notification type is the first category text, the first subcategory text and
            // one of the three type constants.
            String [] notifTypes = null;

            // a child container has been (re)launched
            notifTypes = new String[] {
                INotification.CATEGORY_TEXT[0],
                INotification.SUBCATEGORY_TEXT[0],
                ACTIVATE_NOTIFICATION_TYPE,
            };
            NOTIFICATION_INFOS.add(
                new MBeanNotificationInfo
                    (
                    notifTypes,
                    "com.bradetec.mf.jmx.client.MFNotification",
                    "Child container (re)launch complete."
                    ));

            // a child container has been shut down
            notifTypes = new String[] {
                INotification.CATEGORY_TEXT[0],
                INotification.SUBCATEGORY_TEXT[0],
                DEACTIVATE_NOTIFICATION_TYPE
            };
            NOTIFICATION_INFOS.add(
                new MBeanNotificationInfo
                    (
                    notifTypes,
                    "com.bradetec.mf.jmx.client.MFNotification",
                    "Child container shutdown complete."
                    ));

            // a child container process has died
            notifTypes = new String[] {
                INotification.CATEGORY_TEXT[0],
                INotification.SUBCATEGORY_TEXT[0],
                FAILURE_NOTIFICATION_TYPE
            };
            NOTIFICATION_INFOS.add(
                new MBeanNotificationInfo
                    (
                    notifTypes,
                    "com.bradetec.mf.jmx.client.MFNotification",
                    "Child container process has died."
                    ));
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.framework.AbstractFrameworkComponent#handleElementChange(com.bradetec.mf.common.config.IElementChange)
     */
    public synchronized void handleElementChange( IElementChange elementChange )
    {
        // trigger update of stale Framework configuration attributes
        m_context.fireAttributeChangeHandlers();
    }

    /**
     * Public entry point; a call here counts as coming from outside the tracing framework.
     */
    public void setTraceMask(Integer traceMask)
    {
        setTraceMask(traceMask, false);
    }

    /**
     * Once the framework has sent an update, direct calls are dropped so the framework stays in
     * charge; before that, the mask is also pushed into the framework. Calls with fromSDF true, or
     * before start() creates the integration, go straight to the superclass.
     */
    private void setTraceMask(Integer traceMask, boolean fromSDF)
    {
        if (!fromSDF && m_SdfMFTracingIntegration != null)
        {
            if (m_SdfMFTracingIntegration.wasUpdated())
            {
                return;
            }
            else
            {
                //User tries to update, but we didn't detect that call
                //Update SDF and return
                m_SdfMFTracingIntegration.setTraceMask(traceMask);
            }
        }
        super.setTraceMask(traceMask);
    }

    public String getTraceMaskValues()
    {
        // Appends the three child-process bits to the inherited list, e.g. ",16=child container
        // exec,32=child container stdout,64=child container stderr".
        return super.getTraceMaskValues() + "," +
            TRACE_CHILDPROCESS_EXEC + "=child container exec," +
            TRACE_CHILDPROCESS_STDOUT + "=child container stdout," +
            TRACE_CHILDPROCESS_STDERR + "=child container stderr";
    }
    
    public Integer getTraceMask()
    {
        return super.getTraceMask();
    }
    

    // Private member functions

    void notifyScheduler()
    {
        // The field is null before the first start() and after stop(); in those states the call
        // does nothing.
        if( m_adScheduler != null )
        {
            m_adScheduler.changed();
        }
    }

    /**
     * A linear scan using compareTo, so matching is exact and case-sensitive; it returns null when
     * nothing matches, including when the map is empty.
     */
    private ChildContainer getChildContainer( String runtimeName )
    {
        Object[] childContainers = m_childContainers.values().toArray();
        for( int i = 0; i < childContainers.length; i++ )
        {
            ChildContainer child = (ChildContainer)childContainers[i];
            if( child.getContainerState().getRuntimeIdentity().getCanonicalName().compareTo(runtimeName) == 0 )
            {
                return child;
            }
        }
        return null;
    }


    /**
     * Used by launch: looks for the ID as a key, then as any child's config ID, and only then
     * creates a child with null activation attributes keyed by the config ID.
     */
    private synchronized ChildContainer addChildContainer(String childConfigID)
    {
        ChildContainer child = null;

        child = (ChildContainer)m_childContainers.get(childConfigID);
        if ( child != null)
        {
            return child;
        }

        // look for a child already using this configID under another name
        Iterator iterator = m_childContainers.values().iterator();
        while(iterator.hasNext())
        {
            child = (ChildContainer) iterator.next();
            if( child.getConfigID().equals(childConfigID))
            {
                return child;
            }
        }

        // A child created here has no activation attributes until a CONTAINERS entry for the same
        // config ID re-keys it and sets them.
        child = new ChildContainer( this, m_frameworkContext, childConfigID, null );
        m_childContainers.put(childConfigID, child);
        return child;

    }


    /**
     * Name-keyed registration used by init and by delta handling; a name already present is left
     * as it is.
     */
    private synchronized void addChildContainer(String childName, IAttributeSet activationAttrs)
    {
        // only add container names we don't already have
        if ( m_childContainers.containsKey(childName)) {
            return;
        }

        // get the configID to see if we already have a child container for it
        String childConfigID = ((Reference)activationAttrs.getAttribute("CONTAINER_REF")).getElementName();

        // A child stored under the config ID, for example one added by launch, is taken out and
        // re-keyed under childName so the live instance is kept; its activation attributes are not
        // replaced here.
        Object child = m_childContainers.remove(childConfigID);

        // if found, use the current live instance; otherwise create a new one
        if( child == null )
        {
            child = new ChildContainer( this, m_frameworkContext, childConfigID, activationAttrs );
        }
        // and give the instance the new name
        m_childContainers.put(childName, child);

    }


    /**
     * Handles deletions first, closing and removing children by name, then handles new or changed
     * entries; being synchronized, it cannot interleave with start(), stop() or the add methods.
     */
    private synchronized void handleContainersAttributeSetChange( IDeltaAttributeSet value )
    {
        String [] names = null;
        // get the names of the removed attribute sets
        names = value.getDeletedAttributesNames();
        // Deleted names with no matching child are ignored.
        for( int i = 0; i < names.length; i++ )
        {
            ChildContainer child = (ChildContainer) m_childContainers.get(names[i]);
            if( child != null  )
            {
                // remove references to this instance
                child.close();
                m_childContainers.remove(names[i]);
            }
        }

        boolean notifyScheduler = false;

        // get the names of the new attribute sets
        names = value.getNewAttributesNames();
        for( int i = 0; i < names.length; i++ )
        {
            try {
                // A NotModifiedAttException from here skips this name through the catch at the end
                // of the loop body.
                IAttributeSet activationAttrs = (IAttributeSet)value.getNewValue(names[i]);

                // See if the container has been renamed or is new
                ChildContainer child = (ChildContainer)m_childContainers.get(names[i]);

                // Three cases: the name is known and only its attributes are updated below; the
                // config ID is known under an old key and the child is re-keyed; or the child is
                // entirely new.
                if( child == null )
                {
                    // see if the configuration ID is already defined (under another name)
                    String childConfigID = ((Reference)activationAttrs.getAttribute("CONTAINER_REF")).getElementName();
                    child = (ChildContainer)m_childContainers.get(childConfigID);
                    if( child == null )
                    {
                        // totally new container,
                        addChildContainer(names[i], activationAttrs );
                        // if already active, then schedule auto start if applicable
                        if( m_state == 3 )
                        {
                            final ChildContainer newChild = (ChildContainer)m_childContainers.get(names[i]);
                            if (newChild.isAutoStart())
                            {
                                Runnable activator = new Runnable() {
                                    public void run() {
                                        newChild.activate(true);
                                    }
                                };

                                m_context.scheduleTask( activator, new Date(System.currentTimeMillis()) );
                            } else {
                                // wait for the scheduler to activate it
                                notifyScheduler = true;
                            }
                        }
                    }
                    else
                    {
                        // key has changed
                        // We'll use the SAME instance but key it under the new name
                        synchronized(m_childContainers)
                        {
                            // Holding the map's monitor keeps the remove and put together for
                            // other code synchronized on the map; the same ChildContainer object
                            // survives the rename.
                            m_childContainers.remove(childConfigID);
                            m_childContainers.put(names[i], child);
                        }


                    }


                }

                // For a brand-new child this local is still null, so setActivationSettings runs
                // only for existing or renamed children, and new ones keep the attributes passed
                // to their constructor.
                if( child != null  )
                {
                    // set the new attrs
                    child.setActivationSettings( activationAttrs );

                }

            } catch( NotModifiedAttException e ) {

                // attribute set was not modified, nothing to do
            }

        }

        // The Scheduler is told once per delta, however many manual-start children were added.
        if (notifyScheduler)
        {
            notifyScheduler();
        }
    }

    /**
     * NAME=value strings captured during start(); null until then.
     */
    private ArrayList m_ADNativeEnv = null;

    /**
     * Keyed by configured container name, or by config ID for children created through launch; the
     * Scheduler shares this same object.
     */
    private HashMap m_childContainers = new HashMap(0);

    private Scheduler m_adScheduler;

    /**
     * Set in init() and used again in destroy() to unregister the change handler.
     */
    private IAttributeSet m_containersAttributSet;

    /**
     * Static and volatile, so a write made by init() is visible to readers on other threads.
     */
    static volatile String m_mfXSD;
    /**
     * Created in start(); while it is null, setTraceMask goes straight to the superclass.
     */
    private SdfMFTracingIntegration m_SdfMFTracingIntegration;

    
    // keeps writing line separators to the child's input while the reader thread is alive
    private final class GetEnvInputFlusher implements Runnable
    {
        OutputStream m_input;
        Thread m_readerThread;
        private GetEnvInputFlusher(OutputStream stream, Thread readerThread)
        {
            m_input = stream;
            m_readerThread = readerThread;
        }
        
        public void run()
        {
            // Writes a line separator every 2 seconds for as long as the stdout reader thread is
            // alive, so a child that reads input keeps receiving newlines; a failed write or an
            // interrupt ends the loop early.
            while(m_readerThread.isAlive())
            {
                try
                {
                    m_input.write(System.getProperty("line.separator").getBytes());
                    m_input.flush();
                }
                catch (IOException ioE)
                {
                    break;
                }
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException interrupted)
                {
                    break;
                }
            }
        }
    }
    
    
        /**
         * 1000 * 60 = 60,000 ms: one minute for getEnvFromFile to wait until the dump file can be
         * opened.
         */
        final private static long MAX_ENV_WAIT_TIME = 1000*60;
    
    // drains a stream of the child process
    private final class GetEnvReader implements Runnable
    {
            InputStream stream;
        /**
         * Only selects the wording of the error log message.
         */
        boolean stdout = false;
            private GetEnvReader(InputStream stream, boolean stdout)
            {
                this.stream = stream;
            this.stdout = stdout;
            }
            
            public void run()
            {
                // Uses the platform default charset; the output is discarded anyway.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                try
                {
                    // The loop ends when the shell closes the stream on exit. Lines are read and discarded,
                    // because the command sends the environment to a file, not to stdout.
                    while(reader.readLine() != null)
                    {
                    }
                }
                catch (IOException e)
                {
                // On a read error the message is logged at level 2 and the thread ends, which the
                // polling loop in getADNativeEnvironment treats as finished.
                m_context.logMessage("Error reading the getEnv " + (stdout? "output ": "error stream") + e, 2);
                }
            }
        }
    
    
    /*
        Runs a shell that writes its environment to a temporary file named
        after the current container, waits for the helper threads to finish
        and then reads the environment from that file (which is deleted).
     */
    private ArrayList getADNativeEnvironment() throws Exception
    {
        String[] command = getEnvCommand();
        // The command redirects its output to the dump file, so the process pipes carry little or
        // nothing.
        Process envP = Runtime.getRuntime().exec(command);
        InputStream childOutput = envP.getInputStream();
        InputStream childErr = envP.getErrorStream();
        OutputStream childInput = envP.getOutputStream();

        GetEnvReader envOutput = new GetEnvReader(childOutput, true);
        GetEnvReader envErr = new GetEnvReader(childErr, false);
        Thread outputThread = new Thread(envOutput, m_context.getComponentName().getComponentName() + "getEnv output Reader");
        // Both streams are drained on daemon threads, so the child cannot block on a full pipe and
        // these threads do not keep the JVM alive.
        outputThread.setDaemon(true);
        outputThread.start();
        Thread errThread = new Thread(envErr, m_context.getComponentName().getComponentName() + "getEnv stderr Reader");
        errThread.setDaemon(true);
        errThread.start();

        // The flusher watches the stdout reader, so it stops once the child's stdout reaches end
        // of stream.
        GetEnvInputFlusher envInput = new GetEnvInputFlusher(childInput, outputThread);
        Thread inputThread = new Thread(envInput, m_context.getComponentName().getComponentName() + "getEnv input flusher");
        inputThread.setDaemon(true);
        inputThread.start();

        // wait until all helper threads are done
        while (outputThread.isAlive() || inputThread.isAlive() || errThread.isAlive())
        {
            // Polls every second and goes on only when all three helper threads have ended.
            Thread.sleep(1000);
        }
        // Waits for the process to exit; its exit code is not checked and the file is read in any
        // case.
        envP.waitFor();
        return getEnvFromFile();
    }

    
    /**
     * Copies the dump byte by byte into the _ESCAPED file, writing each backslash twice, so
     * C:\temp becomes C:\\temp and Properties.load reads it back as C:\temp. Throws
     * FileNotFoundException if the dump is missing.
     */
    private File escapeBackslashInFile() throws FileNotFoundException, IOException
    {
        File envFile = getTempEnvFile();
        if(!envFile.exists())
        {
            throw new FileNotFoundException("The environment file was not found! (" + envFile + ")");
        }
        FileInputStream inputStream = new FileInputStream(envFile);
        
        // writing to a temp file
        File modifiedEnvFile = new File(envFile.getCanonicalPath() + ENV_ESCAPED_FILE_SUFFIX);
        FileOutputStream outStream = new FileOutputStream(modifiedEnvFile.getCanonicalPath());
        
        int byteRead;
        while(inputStream.available() > 0)
        {
            byteRead = inputStream.read();
            if (byteRead == '\\')
            {
                outStream.write('\\');
            }
            outStream.write(byteRead); 
        }
                
        inputStream.close();
        outStream.close();
        
        return modifiedEnvFile;
    }
    
    private ArrayList getEnvFromFile() throws IOException
    {
        File envFile = getTempEnvFile();
    
        long startTime = System.currentTimeMillis();
        // Retries every 500 ms until the file opens or 60 s pass; on timeout the loop just ends,
        // and escapeBackslashInFile then throws if the file still does not exist.
        while ((System.currentTimeMillis() - startTime) < MAX_ENV_WAIT_TIME)
        {
            try
            {
                // wait until the file can be opened
                FileInputStream testStream = new FileInputStream(envFile);
                testStream.close();
            }
            catch (Exception streamEx)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex) {continue;}
                continue;
            }
            break;
        }
        
        // Double any backslashes so that Properties.load() does not treat
        // them as escapes. Both files are deleted in this function
        File envQuotedFile = escapeBackslashInFile();
        InputStream fileStream = new FileInputStream(envQuotedFile);
        Properties props = new Properties();        
        // Properties.load splits each line at the first unescaped '=', ':' or whitespace, so
        // PATH=/usr/bin gives key PATH and value /usr/bin; if a key repeats, the last value wins.
        props.load(fileStream);
        // Properties enumerates its keys in hash table order, so the resulting list has no fixed
        // order.
        Enumeration propNames = props.keys();
        ArrayList env = new ArrayList();
        while(propNames.hasMoreElements())
        {
            String key = (String) propNames.nextElement();
            String value = (String) props.get(key);
            // Rejoins key and value with '=', restoring the NAME=value form, e.g. HOME=/home/u.
            env.add(key + '=' + value);
        }

        fileStream.close();
        
        // A failed deletion of either file is logged at level 3 and does not fail the capture.
        boolean deleted = envFile.delete();
        if(!deleted)
        {
            m_context.logMessage("Unable to delete temporary environment file " + envFile.getCanonicalPath(), 3); 
        }
        deleted = envQuotedFile.delete();
        if(!deleted)
        {
            m_context.logMessage("Unable to delete temporary environment file " + envQuotedFile.getCanonicalPath(), 3); 
        }
        
        return env;
    }
    
    
    /*
        Returns a copy of the AD's native environment.
        Each process gets a new array list allocated to itself.
     */
    ArrayList getNativeEnvironment()
    {
        // Each call builds a new list, so one child can change its copy without affecting
        // m_ADNativeEnv or other children; m_ADNativeEnv is null before start() captures it, and a
        // call then throws NullPointerException.
        ArrayList copiedList = new ArrayList();
        Iterator envIterator = m_ADNativeEnv.iterator();
        while(envIterator.hasNext())
        {
            String envSetting = (String)envIterator.next();
            copiedList.add(new String(envSetting));
        }
        
        return copiedList;
    }

}
