package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mx.jndi.MFNameParser;
import com.bradetec.mx.jndi.ObjHelper;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

/**
 * JNDI context over the directory service. Directories are subcontexts, and elements of type
 * SerializedObject or ReferenceObject are bound objects. Every name is resolved below
 * m_fullCtxName, which begins with "/_MFContext".
 */
public class MFContext implements Context {

    private MFNameParser m_parser = MFNameParser.getInstance();
    Hashtable m_env;
    String m_ctxName;
    /**
     * Full directory path of this context, for example "/_MFContext/apps" for ctxDirName "apps";
     * relative names are appended to it after a leading "/" is ensured.
     */
    String m_fullCtxName;
    private MFConnectionManager m_connMng = null;
    private static final long MF_DEFAULT_IDLETIMEOUT = 300000; // 5 min
    private static final long MF_MINIMUM_IDLETIMEOUT = 60000; // 1 min
    private static final String MF_DEFAULTDOMAINNAME = "Domain1";
    private static final String CONTEXT_CLASSNAME = Context.class.getName();

    // Environment keys needed by the this context only
    public static final String DOMAIN = "com.bradetec.jndi.mfcontext.domain";
    public static final String NODE = "com.bradetec.jndi.mfcontext.node";
    public static final String SECONDARY_PROVIDER_URL = "com.bradetec.jndi.mfcontext.secondaryProviderURL";
    public static final String SECONDARY_NODE = "com.bradetec.jndi.mfcontext.secondaryNode";
    public static final String IDLE_TIMEOUT = "com.bradetec.jndi.mfcontext.idleTimeout";
    public static final String CONNECT_TIMEOUT = "com.bradetec.jndi.mfcontext.connectTimeout";
    public static final String SOCKET_CONNECT_TIMEOUT = "com.bradetec.jndi.mfcontext.socketConnectTimeout";
    public static final String REQUEST_TIMEOUT = "com.bradetec.jndi.mfcontext.requestTimeout";

    // Lookup timeout and retry parameters
    private long m_requestTimeout = ConnectorClient.REQUEST_TIMEOUT_DEFAULT;
    public static final String LOOKUP_RETRIES = "com.bradetec.jndi.mfcontext.lookupRetries";
    /**
     * 0 means a timed-out lookup is not retried, n allows n retries (n+1 attempts), and -1 retries
     * without limit.
     */
    private int m_resolveRetries = 0;
    
    public static final String TRY_BACKUP_ON_FAILURE = "com.bradetec.jndi.mfcontext.tryBackupOnFailure";

    private static final String VERBOSE_TRACING = "com.bradetec.jndi.mfcontext.verbose";
    private boolean m_verboseTracing = false;

    // JNDI Cache properties
    public static final String ENABLE_CACHE = "com.bradetec.jndi.mfcontext.enableCache";
    public static final String CACHE_EXPIRATION_TIMEOUT = "com.bradetec.jndi.mfcontext.cacheExpirationTimeout";
    public static final String CACHE_NAME = "com.bradetec.jndi.mfcontext.cacheName";
    public static final String CACHE_SIZE = "com.bradetec.jndi.mfcontext.cacheSize";

    public static final String USE_LOCK_MANAGER = "com.bradetec.jndi.mfcontext.useLockManager";

    private LookupStrategy lookupStrategy;

    /**
     * Creates a sub context of ctx with the supplied new context name.
     * 
     * @param ctx
     *            The parent context object
     * @param ctxNameParam
     *            new sub-context object name
     */
    MFContext(MFContext ctx, String ctxNameParam) {
        String ctxName = ctxNameParam;
        // The subcontext shares the parent's connection manager and environment table; the
        // incRefCount below means each context needs its own close.
        m_connMng = ctx.m_connMng;
        m_env = ctx.m_env;
        populateVerboseTracing(m_env);

        if (!ctxName.startsWith("/")) {
            ctxName = '/' + ctxName;
        }
        // Example: parent "/_MFContext/apps" and name "q" give "/_MFContext/apps/q".
        m_fullCtxName = ctx.m_fullCtxName + ctxName;

        // keep base name (the last part of full name)
        try {
            m_ctxName = new EntityName(m_fullCtxName).getBaseName();
        } catch (Exception e) {
            // no exception will be thrown because a bad name will be discovered
            // by the init or checkExistance methods
        }
        m_connMng.incRefCount();
        // The strategy must be set after m_connMng, because isEnterpise asks the manager's
        // connection.
        setupLookupStrategy();
    }
    
    private void setupLookupStrategy() {
        lookupStrategy = isEnterpise() ? new EnterpriseLookupStrategy() : new StandardLookupStrategy();
    }
    
    boolean isEnterpise() {
        return m_connMng.getConnection().isEnterpise();
    }
    
    /**
     * Creates a MFContext with the environment's initial provider urls the
     * required domain and node name, the idle timeout and directory context.
     * 
     * @param urls
     *            MQ initial provider urls
     * @param ctxDirName
     *            The name of required directory context used as base name of
     *            this context
     * @param env
     *            the context environment
     * @throws NamingException
     */
    public MFContext(String urls, String ctxDirName, Hashtable env) throws NamingException {
        populateVerboseTracing(env);
        String domainName = (String) env.get(DOMAIN);
        if (domainName == null) {
            domainName = MF_DEFAULTDOMAINNAME;
        }

        // Example: no entry gives 300000 ms, "30000" is raised to 60000, and "600000" is kept.
        long idleTimeout = getIdleTimeout((String) env.get(IDLE_TIMEOUT));
        String node = (String) env.get(NODE);

        String connectTimeout = (String) env.get(CONNECT_TIMEOUT);
        if (connectTimeout == null) {
            // Defaults become strings because getManager parses them and builds its sharing key
            // from the strings.
            connectTimeout = Long.toString(ConnectorClient.CONNECT_TIMEOUT_DEFAULT);
        }
        
        // A non-numeric value throws NumberFormatException; a negative one is replaced by the
        // default.
        String socketConnectTimeout = (String) env.get(SOCKET_CONNECT_TIMEOUT);
        if (socketConnectTimeout == null) {
            socketConnectTimeout = Long.toString(ConnectorClient.SOCKET_CONNECT_TIMEOUT_DEFAULT);
        } else if (new Long(socketConnectTimeout).longValue() < 0) {
            socketConnectTimeout = Long.toString(ConnectorClient.SOCKET_CONNECT_TIMEOUT_DEFAULT);
        }
        
        String requestTimeout = (String) env.get(REQUEST_TIMEOUT);
        if (requestTimeout == null) {
            requestTimeout = Long.toString(ConnectorClient.REQUEST_TIMEOUT_DEFAULT);
        }
        // Kept as a number for the lookup retry deadline; a non-numeric value throws
        // NumberFormatException.
        m_requestTimeout = Long.parseLong(requestTimeout);
        
        String lookupRetries = (String) env.get(LOOKUP_RETRIES);
        if (lookupRetries != null){
            // Parsed without a range check; see m_resolveRetries for the meaning of 0 and -1.
            m_resolveRetries = Integer.parseInt(lookupRetries);
        }
        
        // lock manager is used unless explicitly disabled
        boolean useLockManager = 
            env.get(USE_LOCK_MANAGER) == null 
            ? true
            : ((String)env.get(USE_LOCK_MANAGER)).equalsIgnoreCase("true");
        
	    // Any USE_LOCK_MANAGER value other than "true" (any case) turns sharing off, so each
	    // context then gets its own manager and connection.
	    this.m_connMng = MFConnectionManager.getManager(urls,
                (String) env.get(Context.SECURITY_PRINCIPAL), (String) env
                        .get(Context.SECURITY_CREDENTIALS), node, domainName,
                idleTimeout, connectTimeout, 
                socketConnectTimeout,
                requestTimeout,
                useLockManager);
        
        init(ctxDirName);
        // A clone, so later changes to the caller's table do not reach this context; subcontexts
        // share this clone.
        m_env = (env == null) ? new Hashtable(11, 0.75f) : (Hashtable) env.clone();
        // For the root context m_ctxName is the ctxDirName as given, while subcontexts keep only
        // the last part of the name.
        m_ctxName = ctxDirName;
        setupLookupStrategy();
    }

    private void populateVerboseTracing(Hashtable env) {
        if ((env.get(VERBOSE_TRACING)) != null){                     
            m_verboseTracing = new Boolean((String)env.get(VERBOSE_TRACING)).booleanValue();
        }
        else{
            // Without an env entry the system property of the same name decides; both forms are
            // true only for "true", ignoring case.
            m_verboseTracing = Boolean.getBoolean(VERBOSE_TRACING);
        }
    }

    private void init(String ctxDirName) throws NamingException {
        // Example: "" gives "/_MFContext" and "apps" gives "/_MFContext/apps".
        String ctxName = "/_MFContext"
                + (ctxDirName.length() == 0 ? "" : '/' + ctxDirName);

        if (!checkExistanceofCtxDirectory(ctxName)) {
            throw new NoInitialContextException(ctxDirName
                    + " context doesn't exist");
        }

        m_fullCtxName = ctxName;
    }

    private long getIdleTimeout(String timeout) {
        if (timeout == null) {
            return MF_DEFAULT_IDLETIMEOUT;
        }

        // A non-numeric value throws NumberFormatException.
        long idleTimeout = new Long(timeout).longValue();
        return (idleTimeout < MF_MINIMUM_IDLETIMEOUT) ? MF_MINIMUM_IDLETIMEOUT
                : idleTimeout;
    }

    private boolean checkExistanceofCtxDirectory(String ctxName)
            throws NamingException {

        try {
            // The top directory is checked by listing it, so a listing failure goes to
            // throwNamingException.
            if (ctxName.equals("/_MFContext")) {
                // check top directory
                m_connMng.getConnection().listDirectories(ctxName);
                return true;
            } else {
                // get parent directory
                String parent = new EntityName(ctxName).getParent();
                // A nested directory exists only if its parent lists it under exactly this full
                // name.
                IDirIdentity[] list = m_connMng.getConnection().listDirectories(
                        parent);

                for (int i = 0; i < list.length; i++) {
                    if (ctxName.equals(list[i].getName())) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception ex) {
            throwNamingException(ex);
        }

        return false;
    }

    /**
     * Retrieves the named object from Directory Service. If <name> is empty
     * "", returns this context. If name is null, lookup returns null.
     * 
     * @param name
     *            the name of the object to look up
     * @return the object that bound to name, or this context if name
     *         is empty
     * @throws NamingException
     *             Other possible exceptions if tracing on.
     * 
     * @throw NameNotFoundException, if <name> not found.
     */
    public final Object lookup(String nameParam)
            throws NamingException, NameNotFoundException {
        String name = nameParam;
        Object obj = null;

        if (name == null) {
            return null;
        } else if (name.length() == 0) {
            return this; // return this context
        } else if (!name.startsWith("/")) {
            name = '/' + name;
        }

        // Example with 2 retries: the first two timeouts bring retriesLeft to 1 and then 0 and
        // retry; the third timeout is thrown, so there are at most 3 attempts.
        int retriesLeft = m_resolveRetries;
        // Reset on every attempt; it bounds the wait for the channel to reconnect to one request
        // timeout from the start of that attempt.
        long timeoutAt = 0;
        
        do{
            try {
                
                //attempting lookup, timing out in getLookupConnection if channel is not connected
                
                timeoutAt = System.currentTimeMillis() + m_requestTimeout;                
                String fullDSName = m_fullCtxName + name;
                // A NameNotFoundException thrown below has no cause, so the handler passes it on
                // without retrying.
                IIdentity identity = lookupStrategy.lookupIdentity(name);
                
                if (identity == null) {
                    throw new NameNotFoundException(name + " not found in the specified context");
                }

                if (identity instanceof IDirIdentity) {
                    // A directory is returned as a new subcontext, which holds a manager reference
                    // until it is closed.
                    obj = new MFContext(this, name);
                }
                else {
                    //obj is Element
                    IDirElement elmnt = getLookupConnection(name).getElement(fullDSName, false);
                    // Only SerializedObject and ReferenceObject are converted; any other element
                    // type leaves obj null and null is returned.
                    String elmntType = elmnt.getIdentity().getType(); // type will never be null

                    if (elmntType.equals("SerializedObject")) {
                        IAttributeSet attrs = elmnt.getAttributes();
                        byte[] bytes = (byte[]) attrs
                                .getAttribute("data");
                        obj = ObjHelper.deserializeObject(bytes);
                    } else if (elmntType.equals("ReferenceObject")) {
                        obj = getBindedRefObject(elmnt, fullDSName);

                        // ConnectionFactory objects obtained this way have no naming context set,
                        // so this context is passed to their setNamingContext() method.
                        try {
                            // Classes are matched by name up the superclass chain, so subclasses
                            // are handled without a compile-time dependency on that class.
                            Class baseclass = obj.getClass();
                            while (baseclass != null) {
                                if (baseclass
                                        .getName()
                                        .equals(
                                                "progress.message.jclient.ConnectionFactory")) {

                                    Class[] parameters = new Class[1];
                                    parameters[0] = Context.class;
                                    // getMethod searches public methods including inherited ones,
                                    // so a setNamingContext declared in the base class is found on
                                    // the runtime class.
                                    Method m = obj.getClass().getMethod(
                                            "setNamingContext", parameters);
                                    Object[] args = new Object[1];
                                    args[0] = this;
                                    // The return value is not used; IllegalAccessException and
                                    // InvocationTargetException are not caught here and reach the
                                    // outer handler.
                                    String result = (String) m.invoke(obj, args);
                                    break;
                                }
                                baseclass = baseclass.getSuperclass();
                            }
                        } catch (NoSuchMethodException nsmex) {
                            // not a ConnectionFactory
                        } catch (java.lang.SecurityException sex) {
                            // not a ConnectionFactory
                        }
                    }
                }
                return obj;
            } 
            catch (Exception ex) {    
                if (ex instanceof NamingException){
                    Throwable cause = ((NamingException)ex).getCause();                     
                    
                    // Only a NamingException caused by InvokeTimeoutException is retried, and only
                    // while retries remain or are unlimited.
                    if (cause != null && 
                            cause instanceof InvokeTimeoutException &&
                            (retriesLeft > 0 || m_resolveRetries == -1)){
                        retriesLeft = checkResolveRetries(retriesLeft);

                        // A communications timeout first waits, polling every 500 ms, until the
                        // channel reports connected or the deadline passes; other timeouts retry
                        // at once. If the context was closed meanwhile, getLookupConnection throws
                        // out of this handler and ends the loop.
                        if (cause instanceof InvokeTimeoutCommsException){
                            // wait for channel to recover
                            while (!getLookupConnection(name).isConnected() && 
                                    ( System.currentTimeMillis() < timeoutAt )){
                                // wait
                                sleep();                     
                            }
                        }
                        // continue in a do-while(true) starts the next attempt.
                        continue;
                    }
                }

                // Every failure that is not retried leaves through throwNamingException.
                throwNamingException(ex);
            }
        }
        while(true);

    }

    private MFConnection getLookupConnection(String lookupName) throws NamingException{
        MFConnection conn = null;
        // After close m_connMng is null; that NullPointerException is reported as a
        // NamingException naming the lookup.
        try{
            // can lose connection and can't access lookupConnection attribute directly
            conn = m_connMng.getConnection();            
        } catch(java.lang.NullPointerException npe){
            throw new NamingException("Context has been closed; lookup of " + lookupName + " failed");           
        }                    
        return conn;        
    }

    /**
     * Retrieves the named object. See lookup(String name)
     * 
     * @param name
     *            the name of the object to look up
     * @return the object bound to name
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final Object lookup(Name name) throws NamingException,
            NameNotFoundException {
        return lookup(m_parser.convertToString(name));
    }

    /**
     * Converts a SerializedObject or ReferenceObject element to the object it holds.
     * @param element
     * @return the deserialized object or the reference
     * @throws NamingException
     */
    public static Object elementToReference(IElement element)
            throws NamingException {
        String elmntType = element.getIdentity().getType(); // type is not null

        if (elmntType.equals("SerializedObject")) {
            IAttributeSet attrs = element.getAttributes();
            byte[] bytes = (byte[]) attrs
                    .getAttribute("data");
            return ObjHelper.deserializeObject(bytes);
        } else if (elmntType.equals("ReferenceObject")) {
            // Unlike lookup, a ReferenceObject is returned as the stored Reference without going
            // through NamingManager and its object factories.
            return ObjHelper.convertElementToRef(element, false);
        } else {
            throw new NameNotFoundException(element.getIdentity().getName()
                    + " is not of a ReferenceObject or a SerializedObject types");
        }

    }

    private Object getBindedRefObject(IDirElement elmnt, String fullDSName)
            throws NamingException {
        try {
            // NamingManager.getObjectInstance applies the reference's factory with this context
            // and environment; if none applies, the reference itself comes back.
            return NamingManager.getObjectInstance(ObjHelper
                    .convertElementToRef(elmnt, m_verboseTracing), m_parser
                    .parse(fullDSName), this, m_env);
        } catch (Exception ex) {
            throwNamingException(ex);
        }

        return null;
    }

    /**
     * Binds a name to an object
     * 
     * @param name
     *            the name to bind; may not be empty
     * @param obj
     *            the object to bind; may not be null
     * @exception NameAlreadyBoundException
     *                if name is already bound
     * @exception NamingException
     *                 if a naming exception is encountered
     */

    public final void bind(Name name, Object obj) throws NamingException,
            NameAlreadyBoundException {
        if (name == null || name.toString().length() == 0) {
            throw new InvalidNameException("Cannot bind empty name");
        }
        bind(m_parser.convertToString(name), obj);
    }

    /**
     * Binds a name to an object
     * 
     * @param name
     *            the name to bind; may not be empty
     * @param obj
     *            the object to bind; may not be null
     * @exception NameAlreadyBoundException
     *                if name is already bound
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final void bind(String nameParam, Object obj)
            throws NamingException, NameAlreadyBoundException {
        String name = nameParam;

        if (name.length() == 0) {
            throw new InvalidNameException("Cannot bind empty name");
        }

        // Rejects a null object before anything is written and ensures a leading "/".
        name = composeName(obj, name);
        try {
            IDirElement elmnt = null;
            // State factories from the environment may replace obj, so the type tests below see
            // the returned object.
            obj = NamingManager.getStateToBind(obj,
                    m_parser.parse(m_fullCtxName + name), this, m_env);

            // The Reference test must come first: Reference is itself Serializable and would
            // otherwise be stored as serialized bytes.
            if (obj instanceof Referenceable || obj instanceof Reference) {
                elmnt = bindReferenceable(m_fullCtxName + name, obj,
                        m_verboseTracing);
                m_connMng.getConnection().setElement(elmnt.doneUpdate(), null);
            } else if (obj instanceof Serializable) {
                elmnt = bindSerializable(m_fullCtxName + name, obj,
                        m_verboseTracing);
                m_connMng.getConnection().setElement(elmnt.doneUpdate(), null);
            } else {
                throw new OperationNotSupportedException(
                        "Can only bind Serializable, References or Referenceable objects");
            }
        } catch (VersionOutofSyncException ex) {
            // A version conflict from the directory is reported as the name already being bound;
            // the underlying exception is attached only with verbose tracing.
            NamingException e = new NameAlreadyBoundException(name);
            if (m_verboseTracing) {
                e.setRootCause(ex);
            }
            throw e;
        } catch (Exception ex) {
            throwNamingException(ex);
        }
    }

    // Converts an object to a directory element without binding it
    public static IDirElement objectToElement(Object obj)
            throws DirectoryServiceException {
        IDirElement elmnt = null;

        if (obj == null) {
            throw new DirectoryServiceException("The Object can't be null");
        }

        try {
            if (obj instanceof Referenceable || obj instanceof Reference) {
                // The element is built under a placeholder name and never stored.
                elmnt = bindReferenceable("/NoNameIsNeeded", obj, false);
            } else if (obj instanceof Serializable) {
                elmnt = bindSerializable("/NoNameIsNeeded", obj, false);
            } else {
                throw new DirectoryServiceException(
                        "Can only bind Serializable, References or Referenceable objects");
            }
        } catch (NamingException e) {
            // Only the message of the NamingException is kept.
            throw new DirectoryServiceException(e.toString());
        }
        return elmnt;
    }

    private static IDirElement bindSerializable(String fullName,
            Object obj, boolean verboseTracing) throws NamingException {
        IDirElement elmnt = null;

        try {
            // lookup, rename and the enumerations recognise bound objects by these type names.
            elmnt = ElementFactory.createElement(fullName,
                    "SerializedObject", "1.0");
            configElementAttributes(elmnt, obj);
        } catch (Exception ex) {
            ObjHelper.throwNamingException(ex, verboseTracing);
        }
        return elmnt;
    }

    private static IDirElement bindReferenceable(
            String fullName, Object obj, boolean verboseTracing)
            throws NamingException {
        IDirElement elmnt = null;
        // Null when the Referenceable's getReference returns null.
        Reference reference = checkReferenceType(obj);

        if (reference == null) {
            throw new NamingException("Reference can't be null");
        }

        try {
            elmnt = ElementFactory.createElement(fullName,
                    "ReferenceObject", "1.0");

            IAttributeSet elmntAttributes = elmnt.getAttributes();
            populateAttributes(reference, elmntAttributes);

            int i = reference.size();
            // The address list is only created when there are addresses; rebindReferenceable
            // creates it if it is missing.
            if (i > 0) {
                IAttributeList list = elmntAttributes
                        .createAttributeList("RefAdresses");
                for (int j = 0; j < i; j++) {
                    RefAddr refaddr = reference.get(j);
                    String type = refaddr.getType();
                    Object content = refaddr.getContent();

                    IAttributeSet set = list.addNewAttributeSetItem();

                    if (refaddr instanceof StringRefAddr) {
                        // A null string address is stored as "". Any other RefAddr must hold a
                        // byte array; other content fails the cast and no element is returned.
                        String newContent = (String) (content != null ? content
                                : "");
                        set.setStringAttribute(type, newContent);
                    } else {
                        set.setBytesAttribute(type, (byte[]) content);
                    }
                }
            }
        } catch (Exception ex) {/*
                                 * if an exception occurs no element is created
                                 * i.e. rollback
                                 */
            ObjHelper.throwNamingException(ex, verboseTracing);
        }
        return elmnt;
    }

    /**
     * Binds a name to an object. If the name is already used, the old binding
     * is overwritten . only Object of the same type are allowed.
     * 
     * @param name
     *            the name to bind; may not be empty
     * @param obj
     *            the object to bind; may not be null
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final void rebind(String nameParam, Object obj) 
            throws NamingException, NameNotFoundException {
        String name = nameParam;

        if ((name == null) || (name.length() == 0)) {
            throw new NamingException("Cannot rebind an empty name");
        }

        name = composeName(obj, name);

        try {
            IDirElement elmnt = null;
            // 1. check that binding exists and retrive its reference
            while (elmnt == null) {
                // If the element is missing it is bound; if a concurrent bind wins first, the
                // NameAlreadyBoundException is ignored and the loop reads the element again and
                // updates it.
                elmnt = m_connMng.getConnection().getElement(
                        m_fullCtxName + name, true);

                if (elmnt == null) {
                    try{ 
                        bind(name, obj);
                        return;
                    }
                    catch (NameAlreadyBoundException ex){
                    }
                }                
            }

            // 2. check for correct object type and config element
            String elmntType = elmnt.getIdentity().getType();
            // The new object must be of the same kind as the stored one; a SerializedObject cannot
            // become a reference or the reverse.
            if (elmntType.equals("SerializedObject")) {
                if (obj instanceof Serializable) {
                    configElementAttributes(elmnt, obj);
                } else {
                    throw new NamingException("Can't rebind object of a"
                            + " different type. Object must be a Serializable.");
                }
            } else if (elmntType.equals("ReferenceObject")) {
                if ((obj instanceof Reference) || (obj instanceof Referenceable)) {
                    rebindReferenceable(elmnt.getAttributes(), obj);
                } else {
                    throw new NamingException("Can't rebind object of a "
                            + "diffrent type. Object must be a Referenceable/Reference.");
                }
            }

            // 3. push the changes
            m_connMng.getConnection().setElement(elmnt.doneUpdate(), null);
        } catch (Exception ex) {
            throwNamingException(ex);
        }
    }

    private String composeName(Object obj, String nameParam) throws NamingException {
        String name = nameParam;

        if (obj == null) {
            throw new NamingException("Object can't be null");
        }

        if (!name.startsWith("/")) {
            name = '/' + name;
        }

        return name;
    }

    private static void configElementAttributes(IDirElement elmnt,
            Object obj) throws ConfigException, NamingException {

        IAttributeSet elmntAttributes = elmnt.getAttributes();
        // The class name is stored beside the bytes so list can report it without deserializing.
        elmntAttributes.setBytesAttribute("data",
                ObjHelper.serializeObject(obj));
        elmntAttributes.setStringAttribute("classname",
                obj.getClass().getName());

    }

    /**
     * Binds a name to an object. If the name is already used, the old binding
     * is overwritten . only Object of the same type are allowed.
     * 
     * @param name
     *            the name to bind; may not be empty
     * @param obj
     *            the object to bind; may not be null
     * @exception NamingException
     *                if a naming exception is encountered
     */

    public final void rebind(Name name, Object obj) throws NamingException {
        if (name == null || name.isEmpty()) {
            throw new NamingException("Cannot unbind empty name");
        }
        rebind(m_parser.convertToString(name), obj);
    }

    private void rebindReferenceable(IAttributeSet elmntAttributes,
            Object obj) throws NamingException {

        Reference reference = checkReferenceType(obj);
        try {
            populateAttributes(reference, elmntAttributes);

            // create ref address list
            IAttributeList list = (IAttributeList) elmntAttributes
                    .getAttribute("RefAdresses");

            // An element bound without addresses has no list yet.
            if (list == null) {
                list = elmntAttributes
                        .createAttributeList("RefAdresses");
            } else {
                // delete all old ref addresses
                int count = list.getCount();
                // Each deletion shifts the remaining items down, so index 0 is deleted count
                // times; with three items that is three deletions at 0.
                for (int i = 0; i < count; i++) {
                    list.deleteAttributeItem(0);
                }
            }

            // create refernce addresses
            int i = reference.size();
            if (i > 0) {
                for (int j = 0; j < i; j++) {
                    RefAddr refaddr = reference.get(j);
                    String type = refaddr.getType();
                    Object content = refaddr.getContent();

                    IAttributeSet set = list.addNewAttributeSetItem();

                    if (refaddr instanceof StringRefAddr) {
                        String newContent = (String) (content != null ? content
                                : "");
                        set.setStringAttribute(type, newContent);
                    } else {
                        set.setBytesAttribute(type, (byte[]) content);
                    }
                }
            }
        } catch (Exception ex) {
            throwNamingException(ex);
        }
    }

    private static void populateAttributes(Reference reference,
            IAttributeSet elmntAttributes) throws ConfigException,
            NamingException {
        String value = null;

        if ((value = reference.getClassName()) != null) {
            elmntAttributes.setStringAttribute(
                    "classname", value);
        } else {
            throw new NamingException("Reference has no class name");
        }

        // Factory class name and location are optional and only written when present.
        if ((value = reference.getFactoryClassName()) != null) {
            elmntAttributes.setStringAttribute(
                    "factoryclassname", value);
        }

        if ((value = reference.getFactoryClassLocation()) != null) {
            elmntAttributes.setStringAttribute(
                    "factorylocation", value);
        }
    }

    private static Reference checkReferenceType(Object obj)
            throws NamingException {
        Reference reference = null;

        // A Referenceable is asked for its reference, a Reference is used as it is, and anything
        // else gives null.
        if (obj instanceof Referenceable) {
            reference = ((Referenceable) obj).getReference();
        } else if (obj instanceof Reference) {
            reference = (Reference) obj;
        }

        return reference;
    }

    /**
     * unbind the object referenced by name.
     * 
     * @param name
     *            the object to unbind; may not be empty
     * 
     * @exception NameNotFoundException
     *                if name is not found
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final void unbind(String nameParam) throws NamingException {
        String name = nameParam;

        if ((name == null) || (name.length() == 0)) {
            throw new NamingException("Cannot unbind empty name");
        }

        if (!name.startsWith("/")) {
            name = '/' + name;
        }

        try {
            // reference or serilizedObject
            m_connMng.getConnection().deleteElement(m_fullCtxName + name, null);
        } catch (Exception ex) {
            // throw Naming Exception with rootCause if tracing is on.
            throwNamingException(ex);
        }
    }

    /**
     * unbind the object referenced by name. See unbind(String name)
     * 
     * @param name
     *            the object to unbind; may not be empty
     * 
     * @exception NameNotFoundException
     *                if name is not found
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final void unbind(Name name) throws NamingException {
        if (name == null || name.toString().length() == 0) {
            throw new NamingException("Cannot unbind empty name");
        }
        unbind(m_parser.convertToString(name));
    }

    /**
     * Rebinds an object in the same directory context
     * 
     * @param oldname
     *            the current name of the object
     * @param newname
     *            the new name of the object
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final void rename(String oldname, String newnameParam)
            throws NamingException {
        String newname = newnameParam;

        if ((oldname.length() == 0) || (newname.length() == 0)) {
            throw new InvalidNameException("Cannot rename empty name");
        }

        if (!oldname.startsWith("/")) {
            oldname = '/' + oldname;
        }

        if (!newname.startsWith("/")) {
            newname = '/' + newname;
        }

        Object obj = null;
        
        try {
            IDirElement oldElemnt = m_connMng.getConnection().getElement(
                    m_fullCtxName + oldname, false);
            // Only SerializedObject and ReferenceObject can be moved; other types leave obj null,
            // which bind rejects.
            String elmntType = oldElemnt.getIdentity().getType(); // type is not null

            // get the object associated with oldname
            if (elmntType.equals("SerializedObject")) {
                IAttributeSet attrs = oldElemnt.getAttributes();
                obj = ObjHelper.deserializeObject((byte[]) attrs
                        .getAttribute("data"));
            } else if (elmntType.equals("ReferenceObject")) {
                obj = getBindedRefObject(oldElemnt, m_fullCtxName + oldname);
            }

            // bind object to the new name
            bind(newname, obj);
            
            // The old element is deleted only after bind succeeded, so a failed bind, for example
            // because newname is already bound, leaves the old binding in place.
            m_connMng.getConnection().deleteElement(m_fullCtxName + oldname, null);
        } catch (Exception ex) {
            throwNamingException(ex);
        }
    }

    /**
     * Rebinds an object in the same directory context. See rebind(String
     * oldname, String newname)
     * 
     * @param oldname
     *            the current name of the object
     * @param newname
     *            the new name of the object
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final void rename(Name oldname, Name newname) throws NamingException {
        if (oldname == null || newname == null) {
            throw new InvalidNameException("Cannot rename empty name");
        }
        rename(m_parser.convertToString(oldname), m_parser.convertToString(newname));
    }

    /**
     * Enumerates the names bound in the named context, along with the class
     * names of objects bound to them.
     * 
     * @param String
     *            name: the name of the context to list
     * @return an enumeration of the names and class names of the bindings in
     *         this context.
     * 
     * If name is empty, return an enumeration of the bindings of this context
     */
    public final NamingEnumeration list(String nameParam) throws NamingException {
        String name = nameParam;

        String dsName;
        // An empty name lists this context itself.
        if (name.length() == 0) {
            dsName = m_fullCtxName;

        } else {
            if (!name.startsWith("/")) {
                name = '/' + name;
            }
            dsName = m_fullCtxName + name;
        }

        IDirIdentity[] contextList = null;
        IDirElement[] objectList = null;

        try {
            contextList = m_connMng.getConnection().getAllDirectories(dsName);
            objectList = m_connMng.getConnection().getAllElements(dsName, false);
        } catch (Exception ex) {
            throwNamingException(ex);
        }

        // Entries come from a HashSet, so their order is unspecified; subcontexts are reported
        // with the Context class name.
        return new BindingEnumeration(contextList, objectList);
    }

    /**
     * Enumerates the names bound in the named context, along with the class
     * names of objects bound to them. See list(String name)
     * 
     * @param Name
     *            name: the name of the context to list
     * @return an enumeration of the names and class names of the bindings in
     *         this context.
     * 
     * If name is empty, return an enumeration of the bindings of this context
     */
    public final NamingEnumeration list(Name name) throws NamingException {
        if (name == null) {
            throw new InvalidNameException("Name object cannot be null");
        }

        return list(name.toString());
    }

    /**
     * Enumerates the names bound in the named context, along with the objects
     * bound to them.
     * 
     * 
     * @param String
     *            name: the name of the context to list
     * @return an enumeration of the names and class names of the bindings in
     *         this context. Each element of the enumeration is of type Binding.
     * 
     * If name is empty, return an enumeration of the bindings of this context
     */
    public final NamingEnumeration listBindings(String nameParam)
            throws NamingException {
        String name = nameParam;
        String dsName;
        if (name.length() == 0) {
            dsName = m_fullCtxName;

        } else {
            if (!name.startsWith("/")) {
                name = '/' + name;
            }
            dsName = m_fullCtxName + name;
        }

        IDirIdentity[] contextList = null;
        IDirElement[] objectList = null;

        try {
            contextList = m_connMng.getConnection().getAllDirectories(dsName);
            objectList = m_connMng.getConnection().getAllElements(dsName, false);
        } catch (Exception ex) {
            throwNamingException(ex);
        }

        return new ObjectBindingEnumeration(contextList, objectList);
    }

    /**
     * Enumerates the names bound in the named context, along with the objects
     * bound to them. See listBindings(String name)
     * 
     * @param Name
     *            name: the name of the context to list
     * @return an enumeration of the names and class names of the bindings in
     *         this context. Each element of the enumeration is of type Binding.
     * 
     * If name is empty, return an enumeration of the bindings of this context
     */
    public final NamingEnumeration listBindings(Name name) throws NamingException {

        if (name == null) {
            throw new InvalidNameException("Name object cannot be null");
        }

        return listBindings(m_parser.convertToString(name));
    }

    /**
     * Destroy the named context and removes it from the namespace. Only an
     * empty context can be destroyed.
     * 
     * @param String
     *            name: the name of the context to remove
     * @throw ContextNotEmptyException, if name is not an empty context.
     */
    public final void destroySubcontext(String nameParam) throws NamingException,
            ContextNotEmptyException {
        String name = nameParam;

        if ((name == null) || (name.length() == 0)) {
            throw new NamingException("Cannot destroy subcontext with an empty name");
        }

        if (!name.startsWith("/")) {
            name = '/' + name;
        }

        try {
            String fullname = m_fullCtxName + name;
            
            // Refuses when the directory holds subdirectories or elements; the exception passes
            // through throwNamingException like any other failure.
            if (m_connMng.getConnection().listDirectories(fullname).length > 0) {
                throw new ContextNotEmptyException(fullname);
            }
            
            if (m_connMng.getConnection().getAllElements(fullname, false).length > 0) {
                throw new ContextNotEmptyException(fullname);
            }
            
            m_connMng.getConnection().deleteDirectory(fullname);
        } catch (Exception ex) {
            throwNamingException(ex);
        }
    }

    /**
     * Destroy the named context and removes it from the namespace. Only an
     * empty context can be destroyed. See destroySubcontext(String name)
     * 
     * @param String
     *            name: the name of the context to remove
     * @throw ContextNotEmptyException, if name is not an empty context.
     */
    public final void destroySubcontext(Name name) throws NamingException {
        if (name == null || name.toString().length() == 0) {
            throw new NamingException("Cannot destroy subcontext with an empty name");
        }
        destroySubcontext(m_parser.convertToString(name));
    }

    /**
     * Creates the named context and binds it to the namespace. returns the new
     * context.
     * 
     * @param String
     *            name: the name of the context to create
     * @throw NameAlreadyBoundException, if name is already bound.
     */

    public final Context createSubcontext(Name name) throws NamingException,
            NameAlreadyBoundException, CommunicationException {

        if (name == null || name.toString().length() == 0) {
            throw new NamingException("Cannot create subcontext with an empty name");
        }

        return createSubcontext(m_parser.convertToString(name));
    }

    /**
     * Creates the named context and binds it to the namespace. returns the new
     * context.
     * 
     * @param String
     *            name: the name of the context to create
     * @throw NameAlreadyBoundException, if name is already bound.
     */
    public final Context createSubcontext(String nameParam)
            throws NamingException, NameAlreadyBoundException,
            CommunicationException {
        String name = nameParam;
        MFContext subcontext = null;

        if (!name.startsWith("/")) {
            name = '/' + name;
        }

        try {
            String fullname = m_fullCtxName + name;

            // check that directory doesn't exist
            // get parent path
            String parentDir = fullname.substring(0, fullname.lastIndexOf('/'));
            // A name is free only if the parent lists no directory by that full name and no
            // element has it.
            IDirIdentity[] dirs = m_connMng.getConnection().listDirectories(parentDir);
            for (int i = 0; i < dirs.length; i++) {
                if (dirs[i].getName().equals(fullname)) {
                    throw new NameAlreadyBoundException(fullname);
                }
            }

            // check that element with the same name doesn't exist
            if (m_connMng.getConnection().getElement(fullname, false) != null) {
                throw new NameAlreadyBoundException(fullname);
            }

            m_connMng.getConnection().createDirectory(fullname);
            // The new subcontext takes its own manager reference, so the caller must close it.
            subcontext = new MFContext(this, name);
        } catch (Exception ex) {
            throwNamingException(ex);
        }

        return subcontext;
    }

    /**
     * Resolves the name of a link. Links are not supported, so this behaves
     * like lookup.
     * 
     * @param name
     *            the name to resolve
     * @return the object bound to name
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    /**
     * Resolves the name of a link. See lookupLink(String name)
     * 
     * @param name
     *            the name to resolve
     * @return the object bound to name
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final Object lookupLink(Name name) throws NamingException {
        return lookupLink(m_parser.convertToString(name));
    }

    /**
     * Retrieves a name parser for a namespace. The same parser is returned
     * for every name.
     * 
     * @return a non null name parser
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final NameParser getNameParser(String name)
            throws NamingException {
        return m_parser;
    }

    /**
     * Retrieves a name parser for a namespace. See getNameParser(String name)
     * 
     * @return a name parser
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final NameParser getNameParser(Name name) throws NamingException {
        return m_parser;
    }

    /**
     * Composes names so that if the name are components of the namespace
     * defined by this context then one prefixed with another then composed name
     * is a concatination of the two names argument
     * 
     * this context: name:/i/am/here and prefix: /and/over/there will give:
     * /and/over/there/i/am/here
     * 
     * @return the composed name
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final String composeName(String name, String prefix)
            throws NamingException {

        if (name.length() == 0 || prefix.length() == 0) {
            throw new NamingException("Names can't be empty");
        }

        return composeName(m_parser.parse(name), m_parser.parse(prefix))
                .toString();
    }

    /**
     * Composes names so that if the name are components of the namespace
     * defined by this context then one prefixed with another then composed name
     * is a concetination of the two names argument
     * 
     * @return the composed name
     * @exception NamingException
     *                if a naming exception is encountered
     */
    public final Name composeName(Name name, Name prefix)
            throws NamingException {

        if (name == null || prefix == null) {
            throw new NamingException("Names can't be empty");
        }

        // The prefix is cloned because addAll changes the Name it is called on.
        Name composition = (Name) prefix.clone();
        composition.addAll(name);
        return composition;
    }

    /**
     * Not supported by this context.
     * 
     * @param propName
     *            the name of the environment property to add
     * @param propVal
     *            the value of the property to add
     * @exception OperationNotSupportedException
     */
    public final Object addToEnvironment(String propName, Object propVal)
            throws OperationNotSupportedException {
        throw new OperationNotSupportedException("addToEnvironment");
    }

    /**
     * Not supported by this context.
     * 
     * @param propName
     *            the name of the environment property to remove
     * @exception OperationNotSupportedException
     */
    public final Object removeFromEnvironment(String propName)
            throws OperationNotSupportedException {
        throw new OperationNotSupportedException("addToEnvironment");
    }

    /**
     * Returns the environment of this Context.
     * 
     * @returns A non-null Hashtable.
     * @throws NamingException
     */
    public final Hashtable getEnvironment() throws NamingException {
        // The table itself is returned, not a copy, so changes to it affect this context and every
        // subcontext that shares it.
        return (m_env == null) ? new Hashtable() : m_env;
    }

    public String getNameInNamespace() throws NamingException {
        // "/_MFContext".length() is 11 and the +1 skips the following "/"; for example
        // "/_MFContext/apps/q" gives "apps/q".
        return m_fullCtxName.equals("/_MFContext") ? ""
                : m_fullCtxName.substring("/_MFContext"
                        .length() + 1);
    }

    /**
     * closes this context and inform the connection manager to also close the
     * used connection if no other context is still using it.
     */
    public synchronized void close() throws NamingException {
        // A second close does nothing; afterwards getLookupConnection reports the context as
        // closed.
        if (m_connMng != null){
            m_connMng.close();
            m_connMng = null;
        }        
    }

    public String resolveURL(String urlParam)
            throws URISyntaxException, IOException {
        String url = urlParam;
        String resolved = null;

        if (url == null) {
            return null;
        } else if (url.length() == 0) {
            return "";
        }

        // The URL must start with this prefix and have at least one character after it.
        if (!url.startsWith("sonicrn:///")) {
            throw new URISyntaxException(url, "Not a sonicrn:/// URL", 0);
        }

        if (url.length() <= "sonicrn:///".length()) {
            throw new URISyntaxException(url, "No routing node specified", 0);
        }

        int retriesLeft = m_resolveRetries;
        long timeoutAt = 0;

        do {
            try {
                timeoutAt = System.currentTimeMillis() + m_requestTimeout; 
                resolved = getLookupConnection("").resolveURL(url);
                return resolved;
            } 
            catch (Exception ex) {
                if (ex instanceof NamingException){
                    Throwable cause = ex.getCause();                     
                    
                    if (cause != null && 
                            cause instanceof InvokeTimeoutException &&
                            (retriesLeft > 0 || m_resolveRetries == -1)){
                        retriesLeft = checkResolveRetries(retriesLeft);

                        if (cause instanceof InvokeTimeoutCommsException){
                            // wait for channel to recover
                            try{
                                // Unlike lookup, a closed context is ignored while waiting; the
                                // next attempt then fails and is thrown as an IOException.
                                while (!getLookupConnection("").isConnected() && 
                                        ( System.currentTimeMillis() < timeoutAt )){
                                    // wait
                                    sleep();                     
                                }
                            }
                            catch (NamingException ex2){
                                // ignore
                            }
                        }
                        continue;
                    }
                }

                IOException ioException = new IOException(
                        "Failed to resolve " + url + ", see cause...");
                // For a NamingException its cause, not the NamingException itself, becomes the
                // IOException's cause.
                ioException.initCause(ex instanceof NamingException ? ex.getCause() : ex);
                throw ioException;
            }                        
        }
        while(true);
    }

    private void sleep() {
        try{
            // Polling interval for the channel recovery loops; an interrupt ends only this sleep,
            // not the loop.
            Thread.sleep(500);
        }
        catch (Exception e){
            // ignore
        }
    }

    private int checkResolveRetries(int retriesLeftParam) {
        int retriesLeft = retriesLeftParam;
        // -1 (unlimited) is left unchanged; callers only get here with retries left or unlimited.
        if (m_resolveRetries > 0) {
            retriesLeft--;
        }
        return retriesLeft;
    }

    protected void finalize() {
        try {
            // Releases the manager reference of a context that was never closed.
            close();
        } catch (NamingException ex) {/* ignore */
        }
    }

    private void throwNamingException(Exception e) throws NamingException {
        ObjHelper.throwNamingException(e, m_verboseTracing);
    }
    
    
    final class BindingEnumeration implements NamingEnumeration {
        /**
         * A HashSet gives the names no defined order.
         */
        HashSet set = new HashSet();
        Iterator m_iterator;

        BindingEnumeration(IDirIdentity[] contextList,
                IDirElement[] objectList) {

            init(contextList, objectList);
            m_iterator = set.iterator();
        }

        public boolean hasMore() throws NamingException {
            return hasMoreElements();
        }

        public boolean hasMoreElements() {
            return m_iterator.hasNext();
        }

        public Object next() throws NamingException {
            return nextElement();
        }

        public Object nextElement() {
            return m_iterator.next();
        }

        public void close() {
            set.clear();
        }

        private void init(IDirIdentity[] contextList, IDirElement[] objectList) {
            String fullname;
            for (int i = 0; i < contextList.length; i++) {
                fullname = contextList[i].getName();
                
                try {
                    set.add(new NameClassPair(
                                    (new EntityName(fullname)).getBaseName(),
                                    CONTEXT_CLASSNAME));
                }
                catch (Exception ex) {
                    /*
                     * this exception will never happen because 
                     * the baseName of this entity has been verified when bind.
                     */
                }
            }
            
            for (int i = 0; i < objectList.length; i++) {
                fullname = objectList[i].getIdentity().getName();
                IAttributeSet attrs = objectList[i].getAttributes();
                String className = (String)attrs.getAttribute("classname");

                try {
                    set.add(new NameClassPair((new EntityName(fullname))
                                    .getBaseName(), className));
                }
                catch (Exception ex) {
                    /*
                     * this exception will never happen because 
                     * the baseName of this entity has been verified when bind.
                     */
                }
            }
        }
    }

    final class ObjectBindingEnumeration implements NamingEnumeration {
        HashSet set = new HashSet();
        Iterator m_iterator;

        ObjectBindingEnumeration(IDirIdentity[] contextList,
                IDirElement[] objectList) {

            init(contextList, objectList);
            m_iterator = set.iterator();
        }

        public boolean hasMore() throws NamingException {
            return hasMoreElements();
        }

        public Object next() throws NamingException {
            return nextElement();
        }

        public Object nextElement() {
            return m_iterator.next();
        }

        public boolean hasMoreElements() {
            return m_iterator.hasNext();
        }

        public void close() {
            set.clear();
        }

        /**
         * Every bound object is deserialized or resolved while the enumeration is built, not when
         * it is read.
         */
        private void init(IDirIdentity[] contextList, IDirElement[] objectList) {
            String fullname;

            for (int i = 0; i < contextList.length; i++) {
                fullname = contextList[i].getName();

                try {
                    set.add(new NameClassPair((new EntityName(fullname))
                                    .getBaseName(), CONTEXT_CLASSNAME));
                } 
                catch (Exception ex) {
                /*
                 * this exception will never happen because 
                 * the baseName of this entity has been verified when bind.
                 */
                }
            }
            
            for (int i = 0; i < objectList.length; i++) {
                fullname = objectList[i].getIdentity().getName();
                String elmntType = objectList[i].getIdentity().getType(); // type is not null
                IAttributeSet attrs = objectList[i].getAttributes();
                String className = (String)attrs.getAttribute("classname");
                Object obj = null;

                try {
                    // get the bound object
                    if (elmntType.equals("SerializedObject")) {
                        obj = ObjHelper.deserializeObject((byte[]) attrs
                                .getAttribute("data"));
                    } else if (elmntType.equals("ReferenceObject")) {
                        obj = getBindedRefObject(objectList[i], fullname);
                    }

                    // An element that fails to convert is left out without any error.
                    set.add(new Binding((new EntityName(fullname))
                                    .getBaseName(), className, obj));
                } catch (Exception ex) {}

            }
        }
    }
    
    /**
     * Chosen once per context by setupLookupStrategy from the connection's isEnterpise.
     */
    private interface LookupStrategy {
        IIdentity lookupIdentity(String name) throws NamingException, DirectoryServiceException, ConfigException;
    }
    
    private class EnterpriseLookupStrategy implements LookupStrategy {
        
        public IIdentity lookupIdentity(String name) throws NamingException, DirectoryServiceException{
            String fullDSName = m_fullCtxName + name;
            // Asks the connection for the identity by full name in one request.
            return getLookupConnection(name).lookupIdentity(fullDSName);
        }
    }
    
    private class StandardLookupStrategy implements LookupStrategy {
        
        public IIdentity lookupIdentity(String name) throws NamingException, DirectoryServiceException, ConfigException{
            IIdentity identity = null;

            // Lookup parent and then lookup the specified child from the summary of the parent elements 
            String parent = new EntityName(name).getParent();

            String fullDSName = m_fullCtxName + name;
            // Lists the parent directory and matches the child by full name; no match returns
            // null, which lookup turns into NameNotFoundException.
            IIdentity[] list = getLookupConnection(name).listAll(m_fullCtxName + parent);

            for (IIdentity elmtIden : list) {
                if (fullDSName.equals(elmtIden.getName())) {
                    identity = elmtIden;
                    break;
                }
            }
            return identity;
        }
    }
}
