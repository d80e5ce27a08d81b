/*
 * Enforces management permissions for a container by deciding whether the user behind the current
 * task may read or change configuration paths and invoke operations on managed components, and by
 * recording each denial. The domain configuration drives enabling: when its AUTHENTICATION_DOMAIN
 * reference names a domain, a principal map is built and handed to a manage-permissions map and,
 * on containers that host the directory service, to a configure-permissions map as well; an empty
 * reference tears them down. Check methods bump a shared counter under m_lock, so a
 * reconfiguration waits until they have drained. Configuration change events are fanned out to
 * whichever maps exist. Denials are logged when the trace mask asks for it, sent as notifications
 * and passed to the audit manager.
 */
package com.bradetec.mf.framework.security;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.CollectiveOpStatus;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.security.ManagePermissionDeniedException;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mf.common.util.ObjectNameHelper;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.framework.agent.Agent;
import com.bradetec.mf.framework.agent.TaskScheduler;
import com.bradetec.mf.jmx.client.MFNotification;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Permissions checking is on while m_authenticationPrincipalMap is non-null. Every check method
 * returns early when it is null, so a container without an authentication domain lets requests
 * through without consulting any map.
 */
public class PermissionsManager implements IPermissionsManager
    {
    /**
     * True when the com.bradetec.debugFGS system property is set to any value; it is read once at
     * class load. It turns on console messages and stack dumps for checks that are skipped or that
     * lack a user identity.
     */
    private static final boolean DEBUG = System.getProperty("com.bradetec.debugFGS") != null;
    /**
     * Configuration path of the domain element. handleElementChange matches it as a prefix, so
     * changes to any element whose name starts with it go to the reconfiguration path instead of
     * the maps.
     */
    private static final String DOMAIN_CONFIG_ID = "/domain/domain";
    
    // private fields
    private IFrameworkComponentContext  m_context;
    /**
     * Name of the authentication domain currently in force, or null while checking is disabled.
     * enablePermissionsManager compares against it to skip rebuilding when the reference has not
     * changed.
     */
    private String                      m_authenticationDomain;
    
    /**
     * Set when checking is enabled and cleared when it is disabled. Check methods read it without
     * holding m_lock and take null as leave to proceed.
     */
    private AuthenticationPrincipalMap  m_authenticationPrincipalMap;

    /**
     * Rebuilt from the principal map on each enable. disablePermissionsManager cleans it up
     * without a null test, so it must be non-null whenever the principal map is.
     */
    private ManagePermissionsMap        m_managePolicyMap;
    /**
     * Created only when the container configuration has HOSTS_DIRECTORY_SERVICE true, so it can
     * stay null while checking is enabled; the change handler and disable both test it for null.
     */
    private ConfigurePermissionsMap     m_configurePolicyMap;

    /**
     * Identity of this container's directory service, stamped as the source of configure-denied
     * notifications; it is set together with m_configurePolicyMap.
     */
    private IComponentIdentity          m_dsID;
    
    // A count of clients currently doing a permissions check and the lock guarding it.
    // Reconfiguration waits on the lock until ongoing checks have finished.
    private Object                      m_lock = new Object();
    /**
     * Each check method increments it at its start and decrements it in a finally block, so a
     * check that throws still releases a waiting reconfiguration.
     */
    private int                         m_checkers = 0;
    
    /**
     * Trace flags. Only Agent.TRACE_PERMISSION_DENIED is tested here, to decide whether denials
     * are written to the container log. Loaded from the container's TRACE_MASK attribute on
     * enable, or set through setTraceMask.
     */
    private int                         m_traceMask;
    
    
    /**
     * Reads the domain configuration at once, so the manager is already enabled after construction
     * if an authentication domain is configured; the context must therefore be usable when it is
     * passed in.
     */
    public PermissionsManager(IFrameworkComponentContext context)
        {
        m_context = context;
        configurePermissionsManager();
        }
    
    //////////////////////////////////
    // implements IPermissionsManager
    
    public boolean isPermissionsCheckingEnabled()
        {
        // Enabled means an authentication principal map exists: it is built on enable and set to
        // null on disable.
        return m_authenticationPrincipalMap != null;
        }
    
    /**
     * Re-reads the domain configuration and brings the enabled state in line with its
     * AUTHENTICATION_DOMAIN reference. Called from the constructor and for domain change events.
     */
    private void configurePermissionsManager()
        {
        // Get the current domain configuration if any.
        IElement domainConfiguration = null;
        try
            {
            // A missing or unreadable domain configuration is not treated as an error. The
            // exception is swallowed and the method returns below with the current state
            // untouched, so checking is not switched off merely because the configuration could
            // not be read.
            domainConfiguration = m_context.getConfiguration(DOMAIN_CONFIG_ID, true);
            }
        catch (MFRuntimeException e)
            {
            }
        if (domainConfiguration == null)
            {
            return;
            }
        
        // m_lock is held for the whole reconfiguration apart from the waits below. A check that
        // arrives meanwhile blocks on its counter increment until the maps are fully rebuilt or
        // torn down.
        synchronized (m_lock)
            {
            // If there are any ongoing permissions check, we'll wait for them
            // to finish before proceeding further.
            while (m_checkers > 0)
                {
                try
                    {
                    // wait releases m_lock so finishing checks can decrement the counter. The
                    // ten-second bound lets the loop notice a closing container and give up,
                    // leaving the configuration unchanged. Interrupts are ignored, and the loop
                    // simply tests the counter again.
                    m_lock.wait(10000);
                    if (m_context.getContainer().isClosing())
                        {
                        return;
                        }
                    }
                catch (InterruptedException e) {}
                }
            
            try
                {
                // Reference to the AuthenticationDomain (if any).
                IAttributeSet domainAttributes = domainConfiguration.getAttributes();
                // The cast means AUTHENTICATION_DOMAIN must hold a Reference or be absent; any
                // other type throws ClassCastException here.
                Reference authenticationDomainReference = (Reference)domainAttributes.getAttribute("AUTHENTICATION_DOMAIN");
                // A missing reference, or one with a null or empty element name, means checking is
                // off. Disabling happens only when checking is currently on, because
                // disablePermissionsManager dereferences the maps.
                if (authenticationDomainReference == null ||
                    authenticationDomainReference.getElementName() == null ||
                    authenticationDomainReference.getElementName().length() == 0)
                    {
                    // Permissions checking not enabled...
                    if (m_authenticationPrincipalMap != null)
                        {
                        disablePermissionsManager();
                        }
                    }
                else
                    {
                    enablePermissionsManager(authenticationDomainReference);
                    }
                }
            finally
                {
                // Wakes any other reconfiguration waiting on m_lock, and runs even when enabling
                // or disabling throws.
                m_lock.notifyAll();
                }
            }
        }

    /**
     * Switches checking on for the named authentication domain, or moves it to a new domain by
     * tearing down the current maps first. Example: with domain A active, a reference to B logs a
     * message, disables, then rebuilds for B; a reference to A again returns at once.
     */
    private void enablePermissionsManager(Reference authenticationDomainReference)
        {
        String authenticationDomain = authenticationDomainReference.getElementName();
        if (m_authenticationDomain != null)
            {
            // Already enabled, nothing changes...
            if (authenticationDomain.equals(m_authenticationDomain))
                {
                return;
                }
            
            // Temporarily disable what we've enabled to now reconfigure the permissions manager
            // based on a new authentication domain...
            m_context.getContainer().logMessage(
                                                null,
                                                "Management permissions checking will be temporarily disabled while it is reconfigured",
                                                2
                                               );
            disablePermissionsManager();
            }
        else
            {
            // On a first enable, an empty domain name leaves checking off.
            if (authenticationDomain == null || authenticationDomain.length() == 0)
                {
                return;
                }
            }
        
        // The principal map is built first because both permission maps are constructed from it.
        // m_authenticationDomain is set only after all three steps return normally.
        initPrincipalMap(authenticationDomainReference);
        initConfigurePermissionsMap();
        initManagePermissionsMap();
        
        m_authenticationDomain = authenticationDomain;
        m_context.getContainer().logMessage(
                                            null,
                                            "Management permissions checking enabled",
                                            4
                                           );
        }
    
    /**
     * Cleans up and drops every map and forgets the active domain. This makes
     * isPermissionsCheckingEnabled false and lets every check through. It requires the principal
     * map and the manage map to be non-null.
     */
    private void disablePermissionsManager()
        {
        // Cleanup...
        m_authenticationPrincipalMap.cleanup();
        m_authenticationPrincipalMap = null;
        if (m_configurePolicyMap != null)
            {
            m_configurePolicyMap.cleanup();
            m_configurePolicyMap = null;
            }
        m_managePolicyMap.cleanup();
        m_managePolicyMap = null;

        m_authenticationDomain = null;
        
        m_context.getContainer().logMessage(
                                            null,
                                            "Management permissions checking disabled",
                                            4
                                           );
        }
    
    /**
     * Builds the principal map from the authentication domain's own configuration element and
     * passes on its EXTERNAL flag, which counts as false when absent.
     */
    private void initPrincipalMap(Reference authenticationDomain)
        {
        String authenticationDomainDir = authenticationDomain.getElementName();
        IElement domain = m_context.getConfiguration(authenticationDomainDir, true);
        IAttributeSet domainSet = domain.getAttributes();
        Boolean external = (Boolean)domainSet.getAttribute("EXTERNAL");
        boolean externalValue = false;
        if (external != null)
            {
            externalValue = external.booleanValue() ? true : false;
            }
        // Turns the descriptor element name into the domain directory by cutting off
        // "_MFDomainDescriptor" and the single character before it. Example:
        // "/x/Auth/_MFDomainDescriptor" has the marker at index 8, so substring(0, 7) gives
        // "/x/Auth". A name without the marker, or one that starts with it, makes substring throw.
        authenticationDomainDir = authenticationDomainDir.substring(0, authenticationDomainDir.indexOf("_MFDomainDescriptor")-1);
        
        m_authenticationPrincipalMap = new AuthenticationPrincipalMap(m_context, authenticationDomainDir, externalValue);
        }
    
    /**
     * Loads the trace mask from the container configuration as well as creating the configure map.
     * The configure map is made only when this container hosts the directory service.
     */
    private void initConfigurePermissionsMap()
        {
        // Get configuration for this container:
        IElement containerConfiguration = m_context.getConfiguration(true);
        IAttributeSet containerAttributes = containerConfiguration.getAttributes();
        // Initialize the trace mask.
        Integer traceMask = (Integer)containerAttributes.getAttribute("TRACE_MASK");
        // A missing TRACE_MASK keeps whatever mask was set before.
        if (traceMask != null)
            {
            setTraceMask(traceMask.intValue());
            }
        Boolean hostsDS = (Boolean)containerAttributes.getAttribute("HOSTS_DIRECTORY_SERVICE");
        if (hostsDS != null && hostsDS.booleanValue())
            {
            // Configure checks and configure-denied notifications depend on this map and on
            // m_dsID, so both exist only on a directory-service host.
            m_configurePolicyMap = new ConfigurePermissionsMap(m_context, m_authenticationPrincipalMap);
            // Create the ComponentIdentity for the DirectoryService on this container.
            CanonicalName dsName = new CanonicalName(
                                                     m_context.getComponentName().getDomainName() + "." +
                                                     m_context.getComponentName().getContainerName() +
                                                     ":ID=" +
                                                     "DIRECTORY SERVICE"
                                                    );
            m_dsID = new ComponentIdentity(dsName, null);
            }
        }
    
    private void initManagePermissionsMap()
        {
        // Unlike the configure map, this map is built on every container once checking is enabled.
        m_managePolicyMap = new ManagePermissionsMap(m_context, m_authenticationPrincipalMap);
        }
    
    /**
     * Routes a configuration change. Domain changes may switch checking on, off or to another
     * domain; any other change is passed to the maps. While checking is off, non-domain changes
     * are dropped. The method is synchronized on this instance, so change events are handled one
     * at a time; the check methods do not take this monitor.
     */
    public synchronized void handleElementChange(IElementChange elementChange)
        {
        IElementIdentity id = elementChange.getElement().getIdentity();
        String configID = id.getName();
        // Changes to the domain configuration must be handled specially (may enable or un-enable permissions checking):
        if (configID.startsWith(DOMAIN_CONFIG_ID))
            {
            handleDomainChanges(elementChange);
            }
        else if (m_authenticationPrincipalMap != null)
            {
            // The principal map sees each change before the permission maps that were built from
            // it.
            m_authenticationPrincipalMap.handleElementChange(elementChange);
            if (m_managePolicyMap != null)
                {
                m_managePolicyMap.handleElementChange(elementChange);
                }
            if (m_configurePolicyMap != null)
                {
                m_configurePolicyMap.handleElementChange(elementChange);
                }
            }
        }

    private void handleDomainChanges(IElementChange elementChange)
        {
        // Only change type 1 triggers a reconfiguration.
        if (elementChange.getChangeType() != 1)
            {
            return;
            }
        
        // Reconfiguration runs on the caller's thread and blocks until ongoing checks finish.
        // Because handleElementChange is synchronized, other change events wait for it too.
        configurePermissionsManager();        
        }

    /**
     * Checks whether the current task's user may access a configuration path with the given
     * permission, returning normally when allowed and throwing when denied. Access is granted
     * without asking the map when checking is off, when the call comes from outside a task thread,
     * or for the Administrator user. Once those gates pass, a missing user identity is a denial.
     */
    public void configurePermissionCheck(
                                         IComponentContext context,
                                         String path,
                                         boolean isLogicalPath,
                                         int requiredPermission
                                        )
                                                throws ManagementPermissionDeniedException
        {
        // Avoid checks for internal configuration contexts:
        if (!isLogicalPath && path.startsWith("/_MFContext"))
            {
            return;
            }
        
        synchronized (m_lock)
            {
            // Counted before the enabled test, so a reconfiguration that starts now waits for this
            // check. The finally block below undoes the increment on every exit path, including
            // the early returns.
            m_checkers++;
            }

        try
            {
            if (m_authenticationPrincipalMap == null)
                {
                return;
                }
        
            // Calls from outside a task scheduler thread are allowed without a check; with DEBUG
            // set, a stack dump shows where they came from.
            if (!TaskScheduler.isExecutionThread()) 
                {
                if (DEBUG)
                    {
                    System.out.println("PermissionsManager.configurePermissionCheck(): " +
                                       "Called from non-task thread, stack dump follows...");
                    Thread.dumpStack();
                    }
                return;
                }
        
            // The user comes from the current task. A null or empty user is refused with the
            // general ManagementPermissionDeniedException rather than the configure-specific one,
            // so no path or permission is attached to it.
            String principal = TaskScheduler.getCurrentUserID();
            if (principal == null || principal.length() == 0)
                {
                if (DEBUG)
                    {
                    System.out.println("PermissionsManager.configurePermissionCheck(): " +
                                       "No user identity associated with configure request: " +
                                       "principal=" + principal +
                                       ", path=" + path + 
                                       ": stack dump follows...");
                    Thread.dumpStack();
                    }
                if ((m_traceMask & Agent.TRACE_PERMISSION_DENIED) > 0)
                    {
                    m_context.getContainer().logMessage("DIRECTORY SERVICE", "Permission denied: no user identity associated with mangement request", 7);
                    }
                throw new ManagementPermissionDeniedException("No user identity associated with mangement request, check management security settings");
                }
        
            // Everything is just fine for the Administrator.
            if (principal.equals("Administrator"))
                {
                // The Administrator user bypasses the map entirely, so no denial is ever recorded
                // for it.
                return;
                }
        
            // m_configurePolicyMap is built only on directory-service hosts; isLogicalPath tells
            // the map how to interpret path.
            if (! m_configurePolicyMap.hasPermission(principal, path, requiredPermission, isLogicalPath))
                {
                // The path is recorded either as a logical path or as a storage path, never both,
                // and this decides which path attribute the notification carries.
                if (isLogicalPath)
                    {
                    recordConfigurePermissionDenied(context, principal, path, null, requiredPermission);
                    }
                else
                    {
                    recordConfigurePermissionDenied(context, principal, null, path, requiredPermission);
                    }
                // The exception carries the path as a separate value only when it is logical; a
                // storage path appears in the message text alone.
                throw new ConfigurePermissionDeniedException(
                                                             "Permission denied: user identity=" +
                                                             principal + ", path=" +
                                                             path + ", isLogicalPath=" +
                                                             isLogicalPath + ", permission=" +
                                                             requiredPermission,
                                                             isLogicalPath ? path : null,
                                                             requiredPermission
                                                            );
                }
            }
        finally
            {
            // Wakes a reconfiguration waiting in configurePermissionsManager once the count may
            // have reached zero.
            synchronized (m_lock)
                {
                m_checkers--;
                m_lock.notifyAll();
                }
            }
        }
    
    /**
     * Checks whether the current task's user may invoke operationName on one MBean, or on the
     * MBeanServer itself when objectName is null. It chooses a required permission from the kind
     * of operation, then asks the manage map, and throws when the answer is no.
     */
    public void managePermissionCheck(
                                      ObjectName objectName,
                                      String operationName,
                                      MBeanInfo mBeanInfo
                                     )
                                            throws ManagementPermissionDeniedException
        {
        // Follows the same counting protocol as configurePermissionCheck: increment here, then
        // decrement and notify in finally.
        synchronized (m_lock)
            {
            m_checkers++;
            }
        
        try
            {
            if (m_authenticationPrincipalMap == null)
                {
                return;
                }
        
            if (! TaskScheduler.isExecutionThread()) 
                {
                if (DEBUG)
                    {
                    System.out.println("PermissionsManager.managePermissionCheck(): " +
                                       "Called from non-task thread: " +
                                       (objectName == null
                                                          ? "[MBeanServer]"
                                                          : objectName.getCanonicalName()) +
                                       ", operationName=" + operationName + 
                                       ": stack dump follows...");
                    Thread.dumpStack();
                    }
                // Callers on other threads pass without a check, as in configurePermissionCheck.
                return;
                }
        
            String principal = TaskScheduler.getCurrentUserID();
            // MF component names are checked against themselves. Any other target, including a
            // null objectName, is checked against this container's own component name through
            // checkName below.
            boolean isMFComponent = (
                    objectName != null &&
                    ObjectNameHelper.isMFComponentName(objectName)
            );

            if (principal == null || principal.length() == 0)
                {
                if (DEBUG)
                    {
                    System.out.println("PermissionsManager.managePermissionCheck(): " +
                                       "No user identity associated with mangement request: " +
                                       "principal=" + principal +
                                       ", " +
                                       (objectName == null
                                                          ? "MBeanServer"
                                                          : objectName.getCanonicalName()) +
                                       ", operationName=" + operationName + 
                                       ": stack dump follows...");
                    Thread.dumpStack();
                    }
                // The log entry is tagged with the target's ID key when the target is an MF
                // component, and with no source otherwise.
                if ((m_traceMask & Agent.TRACE_PERMISSION_DENIED) > 0)
                    {
                    m_context.getContainer().logMessage(
                            isMFComponent
                                    ? objectName.getKeyProperty("ID")
                                    : null,
                            "Permission denied: no user identity associated with mangement request",
                            7
                           );
                    }
                throw new ManagementPermissionDeniedException("No user identity associated with mangement request, check management security settings");
                }
        
            // Everything is just fine for the Administrator.
            if (principal.equals("Administrator"))
                {
                return;
                }
        
            // Default required permission, refined below depending on the operation:
            int requiredPermission = 1024;
            // checkName is the name the manage map is asked about. requiredPermission starts at
            // 1024, which stays in force for MBeanServer operations that match neither test below.
            ObjectName checkName = objectName;

            if (! isMFComponent)
                {
                try
                    {
                    // Non-component targets are checked as if they were this container. If that
                    // name cannot be parsed, the stack trace is printed and checkName stays as
                    // objectName, which may be null.
                    checkName = new ObjectName( m_context.getComponentName().getCanonicalName() );
                    }
                catch (MalformedObjectNameException e)
                    {
                    e.printStackTrace();
                    }
                }
        
            // For other operations the required permission comes from the MBeanInfo
            // of the target.
        
            if (objectName == null)
                {
                // In global APIs of MBeanServer, objectName will be null.
                if (CheckedAPI.isMBeanServerAPI(operationName))
                    {
                    // For MBeanServer-level operations, those matched by isMBeanServerAPI need
                    // 256, while MBeanServer info and unmatched operations keep 1024.
                    requiredPermission = 256;
                    }
                else if (CheckedAPI.isMBeanServerInfo(operationName))
                    {
                    requiredPermission = 1024;
                    }
                }
            else if (CheckedAPI.isLifeCycleAPI(operationName))
                {
                // For a named target the first matching category wins: lifecycle needs 1, metrics
                // enable or disable 4, attribute setting 64 and notification subscription 16.
                // Anything else falls through to the MBeanInfo lookup.
                requiredPermission = 1;
                }
            else if (CheckedAPI.isEnableDisableMetricsAPI(operationName))
                {
                requiredPermission = 4;
                }
            else if (CheckedAPI.isSetAttributesAPI(operationName))
                {
                requiredPermission = 64;
                }
            else if (CheckedAPI.isNotificationSubscriptionAPI(operationName))
                {
                requiredPermission = 16;
                }
            else
                {
                // Directory service operations other than the checked ones are let through.
                if ( isMFComponent &&
                     objectName.getKeyProperty("ID").equals("DIRECTORY SERVICE") &&
                     (! CheckedAPI.isCheckedDSAPI(operationName)) )
                    {
                    // getKeyProperty is reached only for MF component names, because isMFComponent
                    // is tested first. Unchecked directory service operations return here without
                    // consulting the map or recording anything.
                    return;
                    }
        
                // Fetch the MBeanInfo from the target itself.
                MBeanInfo targetInfo;
                try
                    {
                    // The target's MBeanInfo is fetched through the context with empty arguments.
                    // Runtime exceptions propagate unchanged, and checked ones are wrapped in an
                    // MFRuntimeException with the cause linked, so the caller sees a failure
                    // rather than a denial.
                    targetInfo = (MBeanInfo)m_context.invoke(
                            objectName.getCanonicalName(),
                            "getMBeanInfo",
                            IEmptyArray.EMPTY_OBJECT_ARRAY,
                            IEmptyArray.EMPTY_STRING_ARRAY,
                            true,
                            -1);
                    }
                catch(Exception e)
                    {
                    if(e instanceof RuntimeException)
                        {
                        throw (RuntimeException)e;
                        }
                      MFRuntimeException mfre = new MFRuntimeException();
                      mfre.setLinkedException(e);
                      throw mfre;
                    }
                // Operations that CheckedAPI recognises as actions in the target's MBeanInfo need
                // 256, and everything else needs 1024. Example: a non-component target invoking
                // such an action needs 256 on this container's name.
                if (CheckedAPI.isMBeanActionAPI(targetInfo, operationName))
                    {
                    requiredPermission = 256;
                    }
                else
                    {
                    requiredPermission = 1024;
                    }
                }

            // Denials are recorded under the AGENT source and then thrown. The exception and the
            // notification name the target "[MBeanServer]" when objectName is null.
            if (! m_managePolicyMap.hasPermission(principal, checkName, requiredPermission))
                {
                recordManagePermissionDenied("AGENT", principal, objectName, operationName, requiredPermission);
                throw new ManagePermissionDeniedException(
                                                          "Permission denied: user identity=" +
                                                          principal + ", target=" + 
                                                          (objectName == null
                                                                             ? "[MBeanServer]"
                                                                             : objectName.getCanonicalName()) +
                                                          ", operation=" +
                                                          operationName + ", permission=" +
                                                          requiredPermission,
                                                          objectName == null
                                                                             ? "[MBeanServer]"
                                                                             : objectName.getCanonicalName(),
                                                          requiredPermission
                                                         );
                }
            }
        finally
            {
            synchronized (m_lock)
                {
                m_checkers--;
                m_lock.notifyAll();
                }
            }
        }
    
    // Checks the permission for an operation on each of the given components.
    // Returns null when no checking applies, otherwise the denied (and failed) results.
    public CollectiveOpStatus managePermissionCheck(
                                      ObjectName[] objectNames,
                                      String operationName
                                     )
        {
        // Follows the same counting protocol as the single-target check.
        synchronized (m_lock)
            {
            m_checkers++;
            }
        
        try
            {
            if (m_authenticationPrincipalMap == null)
                {
                return null;
                }
        
            if (! TaskScheduler.isExecutionThread())
                {
                if (DEBUG)
                    {
                    System.out.println("PermissionsManager.managePermissionCheck(): " +
                                       "Called from non-task thread: " +
                                       "operationName=" + operationName + 
                                       ": stack dump follows...");
                    Thread.dumpStack();
                    }
                // Null here means no per-target check applied, the same result as when checking is
                // disabled or the user is Administrator.
                return null;
                }
        
            String principal = TaskScheduler.getCurrentUserID();
            if (principal == null || principal.length() == 0)
                {
                if (DEBUG)
                    {
                    System.out.println("PermissionsManager.managePermissionCheck(): " +
                                       "No user identity associated with mangement request: " +
                                       "principal=" + principal +
                                       ", operationName=" + operationName + 
                                       ": stack dump follows...");
                    Thread.dumpStack();
                    }
                if ((m_traceMask & Agent.TRACE_PERMISSION_DENIED) > 0)
                    {
                    m_context.getContainer().logMessage(
                                                        "AGENT MANAGER",
                                                        "Permission denied: no user identity associated with mangement request",
                                                        7
                                                       );
                    }
                // A missing identity denies the whole batch with one exception instead of giving
                // per-target results.
                throw new ManagePermissionDeniedException("No user identity associated with mangement request, check management security settings",
                                                          null, 0);
                }
        
            // Everything is just fine for the Administrator.
            if (principal.equals("Administrator"))
                {
                return null;
                }

            // Only denied targets, and in the MBeanInfo branch also targets whose lookup failed,
            // get an entry; allowed targets are absent. An empty objectNames array yields an empty
            // status, not null. Each target is checked under its own ObjectName, unlike the
            // single-target check, which substitutes this container's name for non-component
            // targets.
            CollectiveOpStatus collectiveResults = new CollectiveOpStatus(objectNames.length);
        
            int requiredPermission;
        
            // The first four branches differ only in the permission they require: lifecycle 1,
            // metrics 4, set attributes 64 and notification subscription 16. Each target is
            // checked on its own.
            if (CheckedAPI.isLifeCycleAPI(operationName))
                {
                requiredPermission = 1;
        
                for (int i = 0; i < objectNames.length; i++)
                    {
                    if (! m_managePolicyMap.hasPermission(principal, objectNames[i], requiredPermission))
                        {
                        recordManagePermissionDenied(
                                                     "AGENT MANAGER",
                                                     principal,
                                                     objectNames[i],
                                                     operationName,
                                                     requiredPermission
                                                    );
                        ManagePermissionDeniedException exception = new ManagePermissionDeniedException(
                                                                                                         "Permission denied: user identity=" +
                                                                                                         principal + ", target=" + 
                                                                                                         objectNames[i].getCanonicalName() +
                                                                                                         ", operation=" +
                                                                                                         operationName +
                                                                                                         ", permission=" +
                                                                                                         requiredPermission,
                                                                                                         objectNames[i].getCanonicalName(),
                                                                                                         requiredPermission
                                                                                                        );
                        // A denied target is recorded with no return value and the exception as
                        // its throwable. The loop goes on, so every target is evaluated.
                        collectiveResults.addResult(objectNames[i].getCanonicalName(), null, exception);
                        }
                    }
                }
            else if (CheckedAPI.isEnableDisableMetricsAPI(operationName))
                {
                requiredPermission = 4;
        
                for (int i = 0; i < objectNames.length; i++)
                    {
                    if (! m_managePolicyMap.hasPermission(principal, objectNames[i], requiredPermission))
                        {
                        recordManagePermissionDenied(
                                                     "AGENT MANAGER",
                                                     principal,
                                                     objectNames[i],
                                                     operationName,
                                                     requiredPermission
                                                    );
                        ManagePermissionDeniedException exception = new ManagePermissionDeniedException(
                                                                                                         "Permission denied: user identity=" +
                                                                                                         principal + ", target=" + 
                                                                                                         objectNames[i].getCanonicalName() +
                                                                                                         ", operation=" +
                                                                                                         operationName +
                                                                                                         ", permission=" +
                                                                                                         requiredPermission,
                                                                                                         objectNames[i].getCanonicalName(),
                                                                                                         requiredPermission
                                                                                                        );
                        collectiveResults.addResult(objectNames[i].getCanonicalName(), null, exception);
                        }
                    }
                }
            else if (CheckedAPI.isSetAttributesAPI(operationName))
                {
                requiredPermission = 64;
        
                for (int i = 0; i < objectNames.length; i++)
                    {
                    if (! m_managePolicyMap.hasPermission(principal, objectNames[i], requiredPermission))
                        {
                        recordManagePermissionDenied(
                                                     "AGENT MANAGER",
                                                     principal,
                                                     objectNames[i],
                                                     operationName,
                                                     requiredPermission
                                                    );
                        ManagePermissionDeniedException exception = new ManagePermissionDeniedException(
                                                                                                         "Permission denied: user identity=" +
                                                                                                         principal + ", target=" + 
                                                                                                         objectNames[i].getCanonicalName() +
                                                                                                         ", operation=" +
                                                                                                         operationName +
                                                                                                         ", permission=" +
                                                                                                         requiredPermission,
                                                                                                         objectNames[i].getCanonicalName(),
                                                                                                         requiredPermission
                                                                                                        );
                        collectiveResults.addResult(objectNames[i].getCanonicalName(), null, exception);
                        }
                    }
                }
            else if (CheckedAPI.isNotificationSubscriptionAPI(operationName))
                {
                requiredPermission = 16;
        
                for (int i = 0; i < objectNames.length; i++)
                    {
                    if (! m_managePolicyMap.hasPermission(principal, objectNames[i], requiredPermission))
                        {
                        recordManagePermissionDenied(
                                                     "AGENT MANAGER",
                                                     principal,
                                                     objectNames[i],
                                                     operationName,
                                                     requiredPermission
                                                    );
                        ManagePermissionDeniedException exception = new ManagePermissionDeniedException(
                                                                                                         "Permission denied: user identity=" +
                                                                                                         principal + ", target=" + 
                                                                                                         objectNames[i].getCanonicalName() +
                                                                                                         ", operation=" +
                                                                                                         operationName +
                                                                                                         ", permission=" +
                                                                                                         requiredPermission,
                                                                                                         objectNames[i].getCanonicalName(),
                                                                                                         requiredPermission
                                                                                                        );
                        collectiveResults.addResult(objectNames[i].getCanonicalName(), null, exception);
                        }
                    }
                }
            else
                {
                // The required permission depends on the impact of the operation
                // in the MBeanInfo of each target.
                ArrayList targets = new ArrayList();
                for (int i = 0; i < objectNames.length; i++)
                    {
                    String target = objectNames[i].getCanonicalName();
                    // Directory service targets are only checked for checked directory service operations.
                    if ( (! target.endsWith("DIRECTORY SERVICE")) ||
                         CheckedAPI.isCheckedDSAPI(operationName) )
                        {
                        // A target dropped by the filter above, which matches on the canonical
                        // name ending in "DIRECTORY SERVICE", is absent from the returned results.
                        targets.add(target);
                        }
                    }

                ICollectiveOpStatus collectiveOpStatus = null;
                // When every target was filtered out, no lookup is made and collectiveOpStatus
                // stays null, so the loop below does nothing and an empty status is returned.
                if (! targets.isEmpty())
                    {
                    try
                        {
                        // One batched getMBeanInfo call covers all remaining targets. A failure of
                        // the call itself aborts the whole check with an MFRuntimeException naming
                        // the operation, while per-target failures come back inside the status.
                        collectiveOpStatus = m_context.invoke(
                                        (String[])targets.toArray(new String[targets.size()]),
                                        "getMBeanInfo",
                                        IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY,
                                        true,
                                        -1);
                        }
                    catch (Exception e)
                        {
                        MFRuntimeException exception =
                                new MFRuntimeException("Failed invoke [" + operationName + "] on collection");
                        exception.setLinkedException(e);
                        throw exception;
                        }
                    }

                for (int i = 0; collectiveOpStatus != null && i < collectiveOpStatus.getCount(); i++)
                    {
                    if (collectiveOpStatus.operationIsSuccessful(i))
                        {
                        // For each target, the permission comes from the impact of the first
                        // operation in its MBeanInfo with a matching name: INFO or UNKNOWN needs
                        // 1024, any other impact needs 256, and an operation that is not listed
                        // keeps 1024. Example: an ACTION operation "reset" on one target needs 256
                        // there, while a target that does not list "reset" needs 1024.
                        requiredPermission = 1024;
                        MBeanInfo mBeanInfo = (MBeanInfo)collectiveOpStatus.getReturnValue(i);
                        MBeanOperationInfo[] operationInfos = mBeanInfo.getOperations();
                        for (int j = 0; j < operationInfos.length; j++)
                            {
                            if (operationInfos[j].getName().equals(operationName))
                                {
                                if (operationInfos[j].getImpact() == MBeanOperationInfo.INFO ||
                                    operationInfos[j].getImpact() == MBeanOperationInfo.UNKNOWN)
                                    {
                                    requiredPermission = 1024;
                                    }
                                else
                                    {
                                    requiredPermission = 256;
                                    }
                                break;
                                }
                            }
                        ObjectName objectName = null;
                        try
                            {
                            // The name is parsed back from the status. If parsing fails, the stack
                            // trace is printed and the map is asked about a null name, which also
                            // shows up as a null target in the exception.
                            objectName = new ObjectName(collectiveOpStatus.getComponentName(i));
                            }
                        catch (MalformedObjectNameException e)
                            {
                            e.printStackTrace();
                            }
                        if (! m_managePolicyMap.hasPermission(principal, objectName, requiredPermission))
                            {
                            recordManagePermissionDenied(
                                                         "AGENT MANAGER",
                                                         principal,
                                                         objectName,
                                                         operationName,
                                                         requiredPermission
                                                        );
                            ManagePermissionDeniedException exception = new ManagePermissionDeniedException(
                                                                                                             "Permission denied: user identity=" +
                                                                                                             principal + ", target=" + 
                                                                                                             (objectName == null
                                                                                                                                ? null
                                                                                                                                : objectName.getCanonicalName()) +
                                                                                                             ", operation=" +
                                                                                                             operationName +
                                                                                                             ", permission=" +
                                                                                                             requiredPermission,
                                                                                                             objectName == null
                                                                                                                                ? null
                                                                                                                                : objectName.getCanonicalName(),
                                                                                                             requiredPermission
                                                                                                            );
                            collectiveResults.addResult(collectiveOpStatus.getComponentName(i), null, exception);
                            }
                        }
                    else
                        {
                        // A target whose getMBeanInfo call failed is copied through with its
                        // return value and throwable, so it is reported as failed rather than
                        // denied.
                        collectiveResults.addResult(
                                                    collectiveOpStatus.getComponentName(i),
                                                    collectiveOpStatus.getReturnValue(i),
                                                    collectiveOpStatus.getThrowable(i)
                                                   );
                        }
                    }
                }
            // A status is returned even when nothing was denied; only the early exits return null.
            return collectiveResults;
            }
        finally
            {
            synchronized (m_lock)
                {
                m_checkers--;
                m_lock.notifyAll();
                }
            }
        }

    /**
     * Returns 0 while checking is disabled; otherwise the principal map decides.
     */
    public short getPrincipalType(String principal)
        {
        if (m_authenticationPrincipalMap == null)
            {
            return 0;
            }
        return m_authenticationPrincipalMap.getPrincipalType(principal);
        }
    
    /**
     * True only on a task scheduler thread whose current user is "Administrator", and regardless
     * of whether checking is enabled.
     */
    public boolean isSuperUser()
        {
        if (TaskScheduler.isExecutionThread()) 
            {
            String userID =  TaskScheduler.getCurrentUserID();
            if (userID != null && userID.equals("Administrator"))
                {
                return true;
                }
            }
        return false;
        }
    
    public int getTraceMask()
        {
        return m_traceMask;
        }

    /**
     * The mask is overwritten from the container's TRACE_MASK each time checking is enabled, when
     * that attribute is present.
     */
    public void setTraceMask(int traceMask)
        {
        m_traceMask = traceMask;
        }

    /**
     * Logs a configure denial when the trace flag is on. For any required permission other than 1,
     * it also sends a notification and records an audit event, so a denial needing permission 1 is
     * at most logged. Only whichever of logicalPath and storagePath is non-empty is included.
     */
    private void recordConfigurePermissionDenied(
                                                 IComponentContext context,
                                                 String principal,
                                                 String logicalPath,
                                                 String storagePath,
                                                 int requiredPermission
                                                )
        {
        if ((m_traceMask & Agent.TRACE_PERMISSION_DENIED) > 0)
            {
            StringBuffer sb = new StringBuffer();
            sb.append("Configure permission denied: user identity=");
            sb.append(principal);
            if (logicalPath != null && logicalPath.length() > 0)
                {
                sb.append(", logicalPath=").append(logicalPath);
                }
            if (storagePath != null && storagePath.length() > 0)
                {
                sb.append(", storagePath=").append(storagePath);
                }
            sb.append(", permission=").append(requiredPermission);
            m_context.getContainer().logMessage(
                                                "DIRECTORY SERVICE",
                                                sb.toString(),
                                                7
                                               );
            }
        if (requiredPermission != 1)
            {
            sendConfigurePermissionDeniedNotification(
                                                      context,
                                                      principal,
                                                      logicalPath,
                                                      storagePath,
                                                      requiredPermission
                                                     );
            m_context.getAuditManager().recordConfigurePermissionDeniedEvent(
                                                                             logicalPath,
                                                                             storagePath,
                                                                             requiredPermission
                                                                            );
            }
        }

    /**
     * Logs a manage denial under sourceID when the trace flag is on, then always sends a
     * notification and records an audit event. A null objectName is shown as "[MBeanServer]" in
     * the log and the notification, but is passed as null to the audit manager.
     */
    private void recordManagePermissionDenied(
                                              String sourceID,
                                              String principal,
                                              ObjectName objectName,
                                              String operationName,
                                              int requiredPermission
                                             )
        {
        if ((m_traceMask & Agent.TRACE_PERMISSION_DENIED) > 0)
            {
            StringBuffer sb = new StringBuffer();
            sb.append("Manage permission denied: user identity=");
            sb.append(principal);
            sb.append(", target=");
            sb.append(objectName == null
                                        ? "[MBeanServer]"
                                        : objectName.getCanonicalName());
            sb.append(", operation=").append(operationName);
            sb.append(", permission=").append(requiredPermission);
            m_context.getContainer().logMessage(
                                                sourceID,
                                                sb.toString(),
                                                7
                                               );
            }
        sendManagePermissionDeniedNotification(
                                               principal,
                                               objectName == null
                                                                  ? "[MBeanServer]"
                                                                  : objectName.getCanonicalName(),
                                               operationName,
                                               requiredPermission
                                              );
        m_context.getAuditManager().recordManagePermissionDeniedEvent(
                                                                      objectName,
                                                                      operationName,
                                                                      requiredPermission
                                                                     );
        }
    
    /**
     * Builds the configure-denied notification through the caller's context, but stamps it with
     * m_dsID as its source so it is attributed to this container's directory service. The cast
     * requires the context to create MFNotification instances.
     */
    private void sendConfigurePermissionDeniedNotification(
                                                           IComponentContext context,
                                                           String principal,
                                                           String logicalPath,
                                                           String storagePath,
                                                           int requiredPermission
                                                          )
        {
        INotification notification = context.createNotification(
                                                                (short)0,
                                                                INotification.SUBCATEGORY_TEXT[5],
                                                                "ConfigurePermissionDenied",
                                                                2
                                                               );
        
        // Notify under the identity of the DirectoryService on this container.
        ((MFNotification)notification).setSourceIdentity(m_dsID);
    
        // Path attributes are set only when non-empty, so a notification carries LogicalPath or
        // StoragePath depending on how the path was checked.
        notification.setLogType((short)4);
        notification.setAttribute("User", principal);
        if (logicalPath != null && logicalPath.length() > 0)
            {
            notification.setAttribute("LogicalPath", logicalPath);
            }
        if (storagePath != null && storagePath.length() > 0)
            {
            notification.setAttribute("StoragePath", storagePath);
            }
        notification.setAttribute("RequiredPermission", new Integer(requiredPermission));
        context.sendNotification(notification);
        }

    /**
     * Manage denials go out through this manager's own context with its default source, and all
     * four attributes are always set.
     */
    private void sendManagePermissionDeniedNotification(
                                                        String principal,
                                                        String target,
                                                        String operationName,
                                                        int requiredPermission
                                                       )
        {
        INotification notification = m_context.createNotification(
                                                                  (short)0,
                                                                  INotification.SUBCATEGORY_TEXT[5],
                                                                  "ManagePermissionDenied",
                                                                  2
                                                                 );
        notification.setLogType((short)4);
        notification.setAttribute("User", principal);
        notification.setAttribute("Target", target);
        notification.setAttribute("Operation", operationName);
        notification.setAttribute("RequiredPermission", new Integer(requiredPermission));
        m_context.sendNotification(notification);
        }
    }
