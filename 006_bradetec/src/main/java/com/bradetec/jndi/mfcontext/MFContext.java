package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.comm.jms.ConnectorClient;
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

import java.io.Serializable;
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
 * This is a JNDI Context over a directory store rooted at "/_MFContext". Directories serve as
 * subcontexts, and elements of type SerializedObject or ReferenceObject hold the bindings. A name
 * relative to this context gets a leading '/' and is appended to m_fullCtxName.
 */
public class MFContext implements Context {

    /**
     * One parser is shared, and getNameParser returns it for every name.
     */
    private MFNameParser m_parser = MFNameParser.getInstance();
    // ------------------------------------------------------------------------
    // Instance Variables
    // ------------------------------------------------------------------------
    Hashtable m_env;
    String    m_ctxName;        // the context name
    String    m_fullCtxName;        // the full context name

    private MFConnectionManager m_connMng = null;

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    private static final long MF_DEFAULT_IDLETIMEOUT = 300000L;   // 5 minutes
    private static final long MF_MINIMUM_IDLETIMEOUT = 60000L;    // 1 minutes

    private static final String MF_DEFAULTDOMAINNAME = "Domain1";
    /**
     * Directories are reported in listings with this class name.
     */
    private static final String CONTEXT_CLASSNAME = Context.class.getName();

    // Property keys used for MF Context
    public static final String DOMAIN = "com.bradetec.jndi.mfcontext.domain";
    public static final String NODE = "com.bradetec.jndi.mfcontext.node";
    public static final String SECONDARY_PROVIDER_URL = "com.bradetec.jndi.mfcontext.secondaryProviderURL";
    public static final String SECONDARY_NODE = "com.bradetec.jndi.mfcontext.secondaryNode";
    public static final String IDLE_TIMEOUT = "com.bradetec.jndi.mfcontext.idleTimeout";
    public static final String CONNECT_TIMEOUT = "com.bradetec.jndi.mfcontext.connectTimeout";
    public static final String SOCKET_CONNECT_TIMEOUT = "com.bradetec.jndi.mfcontext.socketConnectTimeout";
    public static final String REQUEST_TIMEOUT = "com.bradetec.jndi.mfcontext.requestTimeout";
    public static final String TRY_BACKUP_ON_FAILURE = "com.bradetec.jndi.mfcontext.tryBackupOnFailure";
    private static final String VERBOSE_TRACING = "com.bradetec.jndi.mfcontext.verbose";
    private boolean m_verboseTracing = false;


    /**
     *  Constructs a subcontext of an existing context, sharing its connection and environment.
     */
    MFContext(MFContext ctx, String ctxName) {
        m_connMng = ctx.m_connMng;
        // The subcontext shares the parent's environment table itself, not a copy.
        m_env = ctx.m_env;
        // The value must be a String; "true" in any letter case turns tracing on. When the
        // environment has no entry, the system property of the same name is used instead.
        if (m_env.get(VERBOSE_TRACING) != null){
            m_verboseTracing = (new Boolean((String)m_env.get(VERBOSE_TRACING))).booleanValue();
        } else {
            m_verboseTracing = Boolean.getBoolean(VERBOSE_TRACING);
        }
        if (!ctxName.startsWith("/")){
            ctxName = '/' + ctxName;
        }
        // The full name is the parent's full name followed by the '/'-prefixed child name. For
        // example, "/_MFContext/a" with "b" gives "/_MFContext/a/b".
        m_fullCtxName = ctx.m_fullCtxName + ctxName;
        try {
            // If EntityName fails, the exception is swallowed and m_ctxName stays null.
            // m_fullCtxName is still set.
            m_ctxName = new EntityName(m_fullCtxName).getBaseName();
        }
        catch(Exception e){}
        // Every MFContext built over the same manager increments its count here. Each one's
        // close() calls the manager's close once.
        m_connMng.incRefCount();
    }

    /**
     * Creates a Context of type MF. One can specify
     * a valid MF domain and node names in env property parameter. If these do not exist, default
     * values will be used.
     * @param providerURL URL of the server
     * @param ctxName name of the context (can be the empty string for the default context)
     * @param env a hashtable that can be used to supply specific properties pertaining to specific domain in query
     *
     */
    public MFContext(String providerURL,
                     String ctxName,
                     Hashtable env) throws NamingException {
        // The same rule is used as for subcontexts: an environment entry wins over the system
        // property.
        if (env.get(VERBOSE_TRACING) != null){
            m_verboseTracing = (new Boolean((String)env.get(VERBOSE_TRACING))).booleanValue();
        } else {
            m_verboseTracing = Boolean.getBoolean(VERBOSE_TRACING);
        }
        String domain = (String)env.get(DOMAIN);
        // Without a DOMAIN entry, the context connects to "Domain1".
        if (domain == null) {
            domain = MF_DEFAULTDOMAINNAME;
        }

        long idleTimeout = getIdleTimeout((String)env.get(IDLE_TIMEOUT));

        String node = (String)env.get(NODE);
		String connectTimeoutString = ((String)env.get(CONNECT_TIMEOUT));
        // If the environment sets no connect timeout, "10000" is used.
        if (connectTimeoutString == null) {
            connectTimeoutString = Long.toString(10000L);
        }
        
		String socketConnectTimeoutString = ((String)env.get(SOCKET_CONNECT_TIMEOUT));
        if (socketConnectTimeoutString == null) {
            socketConnectTimeoutString = Long.toString(0L);
        } else {
            // A missing or negative socket connect timeout becomes "0". A value that is not a
            // number throws NumberFormatException. The connect and request timeouts are passed on
            // as strings without being parsed here.
            long socketConnectTimeout = new Long(socketConnectTimeoutString).longValue();
            if (socketConnectTimeout < 0L) {
                socketConnectTimeoutString = Long.toString(0L);
            }
        }
        
		String requestTimeoutString = ((String)env.get(REQUEST_TIMEOUT));
        if (requestTimeoutString == null) {
            requestTimeoutString = Long.toString(ConnectorClient.REQUEST_TIMEOUT_DEFAULT);
        }

        m_connMng = MFConnectionManager.getManager(
                        providerURL, 
                        (String)env.get(javax.naming.Context.SECURITY_PRINCIPAL),
                        (String)env.get(javax.naming.Context.SECURITY_CREDENTIALS),
                        node,
                        domain,
                        idleTimeout,
                        connectTimeoutString, 
                        socketConnectTimeoutString,
						requestTimeoutString); 

        // This must run after m_connMng is assigned, because the existence check reads the
        // directory through that connection.
        init(ctxName);
        // The caller's table is cloned, so later changes to it do not reach this context or its
        // subcontexts. env is already read above, so a null env never reaches this line.
        m_env = (env == null)? new Hashtable(11, 0.75f) :
                    (Hashtable)  env.clone();

        m_ctxName = ctxName;
    }

    private void init(String ctxName) throws NamingException {
        // An empty name selects the root "/_MFContext". For example, "jms" maps to
        // "/_MFContext/jms".
        String fullCtxName = "/_MFContext" +
                                    (ctxName.length() == 0 ? "" : '/' + ctxName);
        if(!checkExistanceofCtxDirectory(fullCtxName)) {
            throw new NoInitialContextException(ctxName + " context doesn't exist");
        }
        m_fullCtxName = fullCtxName;
    }

    private long getIdleTimeout(String idleTimeout) {
        // set the idle timer to default value unless its greater than the min value
        long idleTimer = MF_DEFAULT_IDLETIMEOUT;
        if (idleTimeout != null) {
            idleTimer = (new Long(idleTimeout)).longValue();
            // The value is in milliseconds and cannot go below the one-minute floor. For example,
            // "30000" becomes 60000, "120000" stays 120000, and a missing value gives 300000. A
            // value that is not a number throws NumberFormatException out of the constructor.
            idleTimer = idleTimer < MF_MINIMUM_IDLETIMEOUT ? MF_MINIMUM_IDLETIMEOUT : idleTimer;
        }
        return idleTimer;
    }

    private boolean checkExistanceofCtxDirectory(String fullCtxName) throws NamingException {
    /*
	   A valid Context exists if the full context is "/_MFContext"
	   or if its parent directory lists it
     */
        boolean rc = false;
        try {
            // The root counts as existing as long as it can be listed. Any failure there is raised
            // as a NamingException. A named context exists only when its parent directory lists
            // its exact full name.
            if (fullCtxName.equals("/_MFContext")) {
                m_connMng.getConnection().listDirectories(fullCtxName);
                rc = true;
            } else {
                EntityName entity = new EntityName(fullCtxName);
                String parentDirectory = entity.getParent();
                IDirIdentity[] dirs = m_connMng.getConnection().listDirectories(parentDirectory);
                for(int i = 0;i < dirs.length;i++) {
                    if(fullCtxName.equals(dirs[i].getName())){
                        rc = true;
                        break;
                    }
                }
            }
        }
        catch(Exception e) {
            throwNamingException(e);
        }
        return rc;
    }

    /**
     * Looks up and returns the object bound to name (relative to this Context).
     */
    public final Object lookup(String name) throws NamingException, NameNotFoundException {
        Object object = null;
        if (name == null)
            return null;

        // An empty name returns this context itself, and a null name returns null rather than
        // throwing.
        if (name.length() == 0)
            return this;

        // this is needed so as to use the fullname to look up the directory elements
        if (!name.startsWith("/")) {
            name = '/' + name;
        }
        try {
            EntityName lookupCtx = new EntityName(name);
            String lookupCtxPath = lookupCtx.getParent();
            String fullName = m_fullCtxName + name;

            IIdentity[] ids = null;
            boolean found = false;
            // Only the parent directory of the name is listed, and the exact full name is matched.
            // For example, "a/b" under "/_MFContext" lists "/_MFContext" plus the parent of
            // "/a/b", then looks for "/_MFContext/a/b".
            ids = m_connMng.getConnection().listAll(m_fullCtxName + lookupCtxPath);

            // seach in all checking if it's a directory or a element
            for(int i = 0;i < ids.length;i++) {
                if(fullName.equals(ids[i].getName())){
                    found = true;
                    if(ids[i] instanceof IDirIdentity){
                        // A directory is returned as a new subcontext. Its constructor raises the
                        // shared connection manager's reference count, so every such lookup adds
                        // one.
                        object = new MFContext(this, name);
                    }
                    else { // an element
                        IDirElement resultElement = m_connMng.getConnection().getElement(fullName, false);
                        String elementType = resultElement.getIdentity().getType();
                        // Only SerializedObject and ReferenceObject elements produce an object. An
                        // element of any other type still counts as found, and lookup returns null
                        // for it.
                        if(elementType.equals("SerializedObject")){
                            // This reads the "data" bytes that bindSerializable writes.
                            byte[] data = (byte[])resultElement.getAttributes().getAttribute("data");
                            object = ObjHelper.deserializeObject(data);
                        }
                        else if(elementType.equals("ReferenceObject")){
                            object = getBindedRefObject(resultElement, fullName);
                        }
                    }

                }
            }// end looking up for ids

            // This is thrown inside the try block, so it reaches the caller through
            // throwNamingException like every other failure here.
            if(!found) // no matching object was found
            throw new NameNotFoundException(name + " not found in the specified context");

        }// end try block
        catch(Exception e) {
            throwNamingException(e);
        }

        return object;
    }

    /**
     * Looks up and returns the object bound to <CODE>name</CODE>.
     * (it basically delegates it processing to the other lookup
     * method that have the same signature but takes String as it's param)
     */
    public final Object lookup(Name name) throws NamingException, NameNotFoundException {
        return lookup(m_parser.convertToString(name));

    }

    /**
     * Convert an IElement to the underlying Object that is being represented.
     * This method simply covers the duality between IElements and JNDI Contexts.
     * When using MFContext, you can bind either a serializable object or a reference to
     * the MF Config store by using bind() and use lookup() to retrieve the corresponding object.
     * However, some integrators might create IElements directly inside the config store.
     * This function can be used to make the dual
     * operations having the same result regardless of how they were created.
     * <p>
     * Note: This method covers the same functionality as that provided by
     * {@link #lookup(String) lookup()}, but has been provided to allow operation on
     * IElements rather than fully qualified String names.
     */
     public static Object elementToReference(IElement retrElement) throws NamingException {
        String type = retrElement.getIdentity().getType();
        if(type.equals("SerializedObject")){
            byte[] data;
            data = (byte[])retrElement.getAttributes().getAttribute("data");
            return ObjHelper.deserializeObject(data);
        }
        if(type.equals("ReferenceObject")){
            // This returns what convertElementToRef builds without calling NamingManager, so no
            // object factory runs here, unlike lookup. Verbose tracing is always off because this
            // method is static.
            return ObjHelper.convertElementToRef(retrElement, false);
        }
        else
            throw new NameNotFoundException(retrElement.getIdentity().getName() + " is not of a ReferenceObject or a SerializedObject types");
    }

    private Object getBindedRefObject(IDirElement element, String name) throws NamingException{
        Object Object = null;
        try {
            // The stored Reference is handed to NamingManager.getObjectInstance, so object
            // factories from the Reference or the environment build the returned object. If no
            // factory produces one, JNDI returns the Reference itself.
            Object = NamingManager.getObjectInstance(ObjHelper.convertElementToRef(element, m_verboseTracing),
                                                     m_parser.parse(name),
                                                     this,
                                                     m_env);
        }
        catch(Exception e){
             throwNamingException(e);
        }

        return Object;
    }

    /**
     * Bind a name to an object.
     * (it basically delegates it processing to the other bind
     * method that have the same signature but takes String as it's param)
     */
    public final void bind(Name name, Object obj) throws NamingException, NameAlreadyBoundException {
        if (name == null || name.toString().length() == 0)
            throw new InvalidNameException("Cannot bind empty name");
        bind(m_parser.convertToString(name), obj);
    }

    /**
     * Bind a name to an object. Each binding is stored as an element under the directory of this context,
     * whose root is "/_MFContext".
     *   eg.  bind("foo", new Integer(5)) on the root context will bind the name
     * "/_MFContext/foo" to the Integer object and will be retrieved using <code>lookup("foo");</code>
     */
    public final void bind(String name, Object obj) throws NamingException, NameAlreadyBoundException {
        if (name.length() == 0)
            throw new InvalidNameException("Cannot bind empty name");

        if (obj == null)
            throw new NamingException("Object can't be null");

        // this is needed so as to use the name fullName to look up the directory elements inorder to
        // set the data in the corresponding elements during a bind (or create)
        if (!name.startsWith("/")) {
                name = '/' + name;
        }


        try {

            // Any state factories named in the environment may replace obj before it is stored.
            // The type checks below apply to the returned obj2Bind, not to obj.
            Object obj2Bind = NamingManager.getStateToBind(obj,
                                                            m_parser.parse(m_fullCtxName + name),
                                                            this,
                                                            m_env);
            // Reference and Referenceable must be tested before Serializable.
            // javax.naming.Reference is itself Serializable, so swapping the branches would store
            // References as serialized blobs instead of ReferenceObject elements.
            if ((obj2Bind instanceof Referenceable) || (obj2Bind instanceof Reference)) {
                IDirElement element = bindReferenceable((m_fullCtxName + name), obj2Bind, m_verboseTracing);
                m_connMng.getConnection().setElement(element.doneUpdate(), null);
            } else if (obj2Bind instanceof Serializable) {
                IDirElement element = bindSerializable((m_fullCtxName + name), obj2Bind, m_verboseTracing);
                m_connMng.getConnection().setElement(element.doneUpdate(), null);
            } else {
                throw new OperationNotSupportedException("Can only bind Serializable, References or Referenceable objects");
            }
        } catch(VersionOutofSyncException ve) {
            // setElement reports a VersionOutofSyncException when the name is already taken, and
            // it is translated to NameAlreadyBoundException here. rebind depends on exactly this
            // exception type to retry. The root cause is attached only when verbose tracing is on.
            NamingException ee = new NameAlreadyBoundException(name);
            // set the root cause if the VERBOSE_TRACING is enabled
            if (m_verboseTracing) {
                ee.setRootCause(ve);
            }
            throw ee;
        } catch(Exception e) {
            throwNamingException(e);
        }
    }

    /**
     * Convenience method to convert a Java Object to an IDirElement.
     */
    public static IDirElement objectToElement(Object javaObj) throws DirectoryServiceException {
        if (javaObj == null) {
            throw new DirectoryServiceException("The Object can't be null");
        }
        try {
            IDirElement element = null;
            // Same branch order as bind: references first, because a Reference would also pass the
            // Serializable test.
            if (javaObj instanceof Referenceable) {                                    // must start with a "/"
                // This method only builds the element and never calls setElement. The name must
                // start with "/", as noted on the line above.
                element = bindReferenceable("/NoNameIsNeeded", javaObj, false);
            } else if (javaObj instanceof Reference) {
                element = bindReferenceable("/NoNameIsNeeded", javaObj, false);
            } else if (javaObj instanceof Serializable) {
                element = bindSerializable("/NoNameIsNeeded", javaObj, false);
            } else {
                throw new DirectoryServiceException("Can only bind Serializable, References or Referenceable objects");
            }
            return element;
        } catch(NamingException ne){
            // The NamingException is passed on only as its text; the original exception object is
            // not kept.
            throw new DirectoryServiceException(ne.toString());
        }
    }

    private static IDirElement bindSerializable(String elementName,
                                               Object javaObj,
                                               boolean verboseTracing) throws NamingException{
        IDirElement element = null;
        try {
            element = ElementFactory.createElement(elementName, "SerializedObject", "1.0");

            IAttributeSet attSet = element.getAttributes();
            byte[] serializedObj = ObjHelper.serializeObject(javaObj);
            attSet.setBytesAttribute("data", serializedObj);
            // "classname" is stored next to the bytes so that listings can report the class
            // without deserializing.
            attSet.setStringAttribute("classname", javaObj.getClass().getName());
        }
        catch(Exception e) {
            ObjHelper.throwNamingException(e, verboseTracing);
        }
        return element;
    }

    private static IDirElement bindReferenceable(String elementName,
                                                 Object javaObj,
                                                 boolean verboseTracing) throws NamingException{
        IDirElement element = null;
        Reference ref = null;
        // Both callers check the type first, so ref is always set here.
        if (javaObj instanceof Referenceable)
            ref = ((Referenceable)javaObj).getReference();
        else if (javaObj instanceof Reference)
            ref = (Reference) javaObj;
        try {
            element = ElementFactory.createElement(elementName,"ReferenceObject","1.0");
            IAttributeSet attSet = element.getAttributes();
            String className;
            // A Reference without a class name is rejected. Like every failure in this method, it
            // is reported through ObjHelper.throwNamingException.
            if ((className = ref.getClassName())!=null)
                attSet.setStringAttribute("classname", className);
            else
                throw new NamingException("Reference has no class name");

            {
                // Set the other values in Reference if available
                    String factoryClassName;
                    if ((factoryClassName = ref.getFactoryClassName())!=null){
                        attSet.setStringAttribute("factoryclassname",factoryClassName);
                    }

                    String factoryClassLocation;
                    if ((factoryClassLocation = ref.getFactoryClassLocation())!=null){
                        attSet.setStringAttribute("factorylocation", factoryClassLocation);
                    }

                    int refAddrSize = ref.size();
                    if ( refAddrSize > 0) {
                        // One attribute set is added per RefAddr, in the Reference's own order.
                        // rebindReferenceable writes the same "RefAdresses" key.
                        IAttributeList refAddrList =  attSet.createAttributeList("RefAdresses");
                        for (int i = 0; i < refAddrSize; i++) {
                            RefAddr refAddr = ref.get(i);
                            String refAddrType = refAddr.getType();
                            Object refAddrContent = refAddr.getContent();
                            IAttributeSet refAddrAttributeSet = refAddrList.addNewAttributeSetItem();

                            // A StringRefAddr with null content is stored as an empty string. Any
                            // other RefAddr must carry byte[] content; anything else fails the
                            // cast, and the catch below reports it.
                            if (refAddr instanceof StringRefAddr){
                                if(refAddrContent == null) refAddrContent = "";
                                refAddrAttributeSet.setStringAttribute(refAddrType,(String)refAddrContent);
                            }
                            else {
                                refAddrAttributeSet.setBytesAttribute(refAddrType, (byte[])refAddrContent);
                            }
                        }
                    }
               }
        }
        catch(Exception e) {
            ObjHelper.throwNamingException(e, verboseTracing);
        }
        return element;
    }

    /**
     * Rebind a name to an object. This function bind the object with the specified name.
     * If the name already exist, it is replaced to bind the new object passed as parameter.
     */
    public final void rebind(String name, Object obj) throws NamingException, NameNotFoundException {
        if (name.length() == 0 || name == null) {
            throw new NamingException("Cannot rebind an empty name");
        }
        if (obj == null)
            throw new NamingException("Object can't be null");

        // this is needed so as to use the fullname to look up the directory elements inorder to
        // set the data in the corresponding elements during a bind (or create)
        if (!name.startsWith("/")) {
                name = '/' + name;
        }

        try {

        	// use getElement instead of lookup as lookup tries to construct and 
			// return an object and this does not make sense here as we want only to
			// rebind (replace) the existing element associated with the name
			IDirElement existingElement = null;
			// The lookup and the bind are two separate steps. If the element is missing, bind is
			// tried. A NameAlreadyBoundException means the element appeared between the read and
			// the bind, so the loop reads it again instead of failing. The loop ends only when an
			// existing element is read or bind succeeds.
			while (existingElement == null) {
	            existingElement = m_connMng.getConnection().getElement(m_fullCtxName + name, true);
				if (existingElement == null) { // does not exist
					try {
						bind(name, obj);
						return;
					} catch (NameAlreadyBoundException Name) {
						// let the loop get back again and retrieve the exisiting element
					}
				}
			}

			// A rebind keeps the stored element's type. A SerializedObject element accepts only
			// Serializable objects, and a ReferenceObject element accepts only Reference or
			// Referenceable. Because a Reference is Serializable, it passes the check for a
			// SerializedObject element and is stored serialized. An element of any other type is
			// written back with its attributes unchanged.
			String type = existingElement.getIdentity().getType();
			if (type.equals("SerializedObject")) {
				// This test runs on obj directly; unlike bind, rebind does not pass the object
				// through NamingManager.getStateToBind.
				if (obj instanceof Serializable) { 
					IAttributeSet attSet = existingElement.getAttributes();
					attSet.setBytesAttribute("data", ObjHelper.serializeObject(obj));
					attSet.setStringAttribute("classname", obj.getClass().getName());
				} else {
					throw new NamingException("Can't rebind object of a different type. Object must be a Serializable.");
				}
			} else if (type.equals("ReferenceObject")) {
				if ((obj instanceof Reference) || (obj instanceof Referenceable)) {
            		rebindReferenceable(existingElement.getAttributes(), obj);
				} else {
					throw new NamingException("Can't rebind object of a diffrent type. Object must be a Referenceable/Reference.");
				}
			}

			// A version conflict on this write is not turned into NameAlreadyBoundException. It
			// reaches the caller through throwNamingException.
			m_connMng.getConnection().setElement(existingElement.doneUpdate(), null);
        } catch(Exception e) {
            throwNamingException(e);
        }
    }

    /**
     * Rebinds a name to an object. This function bind the object with the specified name.
     * If the name already exist, it is replaced to bind the new object passed as parameter.
     * (it basically delegates it processing to the other rebind
     * method that have the same signature but takes String as it's param)
     */
    public final void rebind(Name name, Object obj) throws NamingException {
         if (name == null || name.size() == 0)
            throw new NamingException("Cannot unbind empty name");
        rebind(m_parser.convertToString(name), obj);
    }

    private void rebindReferenceable(IAttributeSet attSet, Object javaObj) throws NamingException{
        Reference ref = null;
        if (javaObj instanceof Referenceable)
            ref = ((Referenceable)javaObj).getReference();
        else if (javaObj instanceof Reference)
            ref = (Reference) javaObj;
        try {
            String className;
            if ((className = ref.getClassName())!=null)
                attSet.setStringAttribute("classname", className);
            else
                throw new NamingException("Reference has no class name");

            // Set the other values in Reference if available
            String factoryClassName;
            if ((factoryClassName = ref.getFactoryClassName())!=null){
                attSet.setStringAttribute("factoryclassname",factoryClassName);
            }

            String factoryClassLocation;
            if ((factoryClassLocation = ref.getFactoryClassLocation())!=null){
                attSet.setStringAttribute("factorylocation", factoryClassLocation);
            }

            IAttributeList refAddrList = null;
            int refAddrListCount = 0;
            // An element that was stored without addresses has no "RefAdresses" list. The list is
            // created on demand. The key must match the one bindReferenceable writes.
            if((refAddrList = (IAttributeList) attSet.getAttribute("RefAdresses")) == null) { // not yet defined
                refAddrList = attSet.createAttributeList("RefAdresses");
            } else {
                refAddrListCount = refAddrList.getCount();
                // The count is read once before the loop, and index 0 is deleted on each pass, so
                // that many items are removed from the front. The existing list object is kept and
                // refilled below, not created again.
                for(int i = 0; i < refAddrListCount; i++) {
                    refAddrList.deleteAttributeItem(0);
                }
            }
            int refAddrSize = ref.size();
            if ( refAddrSize > 0) {
                for (int i = 0; i < refAddrSize; i++) {
                    RefAddr refAddr = ref.get(i);

                    String refAddrType = refAddr.getType();
                    Object refAddrContent = refAddr.getContent();

                    IAttributeSet refAddrAttributeSet = refAddrList.addNewAttributeSetItem();

                    if (refAddr instanceof StringRefAddr){
                        if(refAddrContent == null) refAddrContent = "";
                        refAddrAttributeSet.setStringAttribute(refAddrType,(String)refAddrContent);
                    }
                    else {
                        refAddrAttributeSet.setBytesAttribute(refAddrType,
                                                              (byte[])refAddrContent);
                    }
                }
            }
        }
        catch(Exception e) {
            throwNamingException(e);
        }
    }

    /**
     * Unbind a name from the target context. The name is resolved relative to this context,
     * whose root is "/_MFContext", and the corresponding element is deleted.
     */
    public final void unbind(String name) throws NamingException {
         if (name == null || name.length() == 0)
            throw new NamingException("Cannot unbind empty name");

        // this is needed so as to use the fullname to look up the directory elements
        if (!name.startsWith("/")) {
                name = '/' + name;
        }
        try{
            m_connMng.getConnection().deleteElement(m_fullCtxName + name, null);
        }
        catch (Exception e) {
            throwNamingException(e);
        }
    }

    /**
     * Unbinds a name from the target context.
     * (it basically delegates it processing to the other unbind
     * method that have the same signature but takes String as it's param)
     */
    public final void unbind(Name name) throws NamingException {
        if (name == null || name.toString().length() == 0)
            throw new NamingException("Cannot unbind empty name");
        unbind(m_parser.convertToString(name));
    }

    /**
     * Rename the object with the oldname to newname.
     */
    public final void rename(String oldName, String newName) throws NamingException {
        // The rename runs in three steps: read the old element and rebuild its object, bind the
        // new name, then delete the old element. If the bind fails, the delete is never reached,
        // so the old binding stays. A referenced object is rebuilt through its factory and then
        // passed through getStateToBind again by bind.
        if (oldName.length() == 0 || newName.length() == 0) {
            throw new InvalidNameException("Cannot rename empty name");
        }
        // this is needed so as to use the fullname to look up the directory elements
        if (!oldName.startsWith("/")) {
                oldName = '/' + oldName;
        }
        if (!newName.startsWith("/")) {
                newName = '/' + newName;
        }

        Object object = null;
        try {
            // first get the object
            IDirElement retElement = m_connMng.getConnection().getElement(m_fullCtxName + oldName, false);
            String type = retElement.getIdentity().getType();
            if(type.equals("SerializedObject")){
                byte[] data = (byte[])retElement.getAttributes().getAttribute("data");
                object = ObjHelper.deserializeObject(data);
            }
            else if(type.equals("ReferenceObject")){
                object = getBindedRefObject(retElement, m_fullCtxName + oldName);
            }
            // then bind it to the new name
            bind(newName, object);

            // now whack the old one
            m_connMng.getConnection().deleteElement(m_fullCtxName + oldName, null);

        }
        catch(Exception e){
            throwNamingException(e);
          }
    }

    /**
     * Rename the object with the oldName to newName.
     * (it basically delegates its processing to the other method that has the same signature but takes String as param)
     */
    public final void rename(Name oldName, Name newName) throws NamingException {
        if (oldName == null || newName == null)
            throw new InvalidNameException("Cannot rename empty name");
        rename(m_parser.convertToString(oldName), m_parser.convertToString(newName));
    }

    /**
     * Enumerate all names in the subcontext of the context that name specifies.
     */
    public final NamingEnumeration list(String name) throws NamingException {
        String fullName;

        if (name.length() == 0) {
            fullName = m_fullCtxName;
        }
        else {
             // this is needed so as to use the fullname to look up the directory elements
            if (!name.startsWith("/")) {
                    name = '/' + name;
            }
            fullName = m_fullCtxName + name;
        }

        IDirElement[] result = null;
        IDirIdentity[] dirResultString = null;
        try {
            dirResultString = m_connMng.getConnection().getAllDirectories(fullName);

            result = m_connMng.getConnection().getAllElements(fullName, false);

        }
        catch(Exception e) {
            throwNamingException(e);
        }
        // Directories and elements are both read at once, and the enumeration is built from those
        // arrays, not from live data.
        return new BindingEnumeration(dirResultString, result);
    }

    public final NamingEnumeration list(Name name) throws NamingException {
        // since we are not supporting federation, Names are just Strings
        if (name == null)
            throw new InvalidNameException("Name object cannot be null");
        return list(name.toString());
    }

    //listBindings (String)
    public final NamingEnumeration listBindings(String name) throws NamingException {
        String fullName;

        if (name.length() == 0) {
            fullName = m_fullCtxName;
        }
        else {
             // this is needed so as to use the fullname to look up the directory elements
            if (!name.startsWith("/")) {
                    name = '/' + name;
            }
            fullName = m_fullCtxName + name;
        }

        IDirElement[] result = null;
        IDirIdentity[] dirResultString = null;
        try {
            dirResultString = m_connMng.getConnection().getAllDirectories(fullName);
            result = m_connMng.getConnection().getAllElements(fullName, false);
        }
        catch(Exception e) {
            throwNamingException(e);
        }
        return new ObjectBindingEnumeration(dirResultString, result);
    }

    // listBindings (Name)
    public final NamingEnumeration listBindings(Name name) throws NamingException {
        // since we are not supporting federation, Names are just Strings
        if (name == null)
            throw new InvalidNameException("Name object cannot be null");
        return listBindings(m_parser.convertToString(name));
    }

    /**
     * Supports destroy sub-contexts contained in this Context.
     */
    public final void destroySubcontext(String name) throws NamingException, ContextNotEmptyException {
         if (name == null || name.length() == 0)
            throw new NamingException("Cannot destroy subcontext with an empty name");

        // this is needed so as to use the fullname to look up the directory elements
        if (!name.startsWith("/")) {
                name = '/' + name;
        }

        try{
            String fullName = m_fullCtxName + name;
            // the context must contain neither sub-contexts nor elements
            if(m_connMng.getConnection().listDirectories(fullName).length > 0){
                throw new ContextNotEmptyException(fullName);
            }
            IElement[] elements = m_connMng.getConnection().getAllElements(fullName, false);
            if(elements.length > 0){
                throw new ContextNotEmptyException(fullName);
            }

            m_connMng.getConnection().deleteDirectory(fullName);
        }
        catch(Exception e) {
            throwNamingException(e);
        }
    }

    /**
     * Supports destroy sub-contexts contained in this Context.
     * (it basically delegates it processing to the other destroySubcontext
     * method that have the same signature but takes String as it's param)
     */
    public final void destroySubcontext(Name name) throws NamingException {
        if (name == null || name.toString().length() == 0)
            throw new NamingException("Cannot destroy subcontext with an empty name");
        destroySubcontext(m_parser.convertToString(name));
    }

    /**
     * Creates and binds a new context, giving it the name specified, relative to this context.
     */
    public final Context createSubcontext(Name name) throws NamingException, NameAlreadyBoundException, CommunicationException {
        // since we are not supporting federation, Names are just Strings
        if (name == null || name.toString().length() == 0)
            throw new NamingException("Cannot create subcontext with an empty name");

        return createSubcontext(m_parser.convertToString(name));
    }

    /**
     * Creates and binds a new context, giving it the name specified, relative to this context.
     */

    public final Context createSubcontext(String name) throws NamingException, NameAlreadyBoundException, CommunicationException {
        Context result = null;

        // this is needed so as to use the fullname to look up the directory elements inorder to
        // create the corresponding directory
        if (!name.startsWith("/")) {
                name = '/' + name;
        }

        try {
            String fullName = m_fullCtxName + name;
            // path is everything before the last '/'. For example, "/_MFContext/a" + "/b" gives
            // the path "/_MFContext/a".
            String path = fullName.substring(0, fullName.lastIndexOf('/'));

            // The name is refused if a directory or an element already has it, so a context cannot
            // shadow a binding.
            IDirIdentity[] childDirectories = m_connMng.getConnection().listDirectories(path);
            for(int i = 0;i < childDirectories.length;i++) {
                if(childDirectories[i].getName().equals(fullName)){
                    throw new NameAlreadyBoundException(fullName);
                }
           }

           IElement element = m_connMng.getConnection().getElement(fullName, false);
           if(element != null)
               throw new NameAlreadyBoundException(fullName);

           m_connMng.getConnection().createDirectory(fullName);
           result = new MFContext(this, name);
        }
        catch (Exception e) {
            throwNamingException(e);
        }
        return result;
    }

    /**
     * Returns the object bound to name, not following the terminal link (if any) . (supports the Context.lookupLink(String) method)
     * This method simply behaves like the
     * Context.lookup(String) method
     * @param name the name of the object to look up
     * @return the object bound to name, not following the terminal link (if any).
     * @exception NamingException if a naming exception is encountered
     */
    public final Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    /**
     * Returns the object bound to name, not following the terminal link (if any) . (supports the Context.lookupLink(Name) method)
     * This method simply behaves like the
     * Context.lookup(Name) method
     * @param name the name of the object to look up
     * @return the object bound to name, not following the terminal link (if any).
     * @exception NamingException if a naming exception is encountered
     */
    public final Object lookupLink(Name name) throws NamingException {
        // since we are not supporting federation, Names are just Strings
        return lookupLink(m_parser.convertToString(name));
    }

    /**
     * Retrieves the parser associated with the named context. (supports the Context.getNameParser(String) method)
     * In a federation of naming systems, different naming systems will parse names differently.
     * This method allows an application to get a parser for parsing names into their atomic components
     * using the naming convention of a particular naming system. Within any single naming system,
     * NameParser objects returned by this method must be equal .
     * @param name the name of the context from which to get the parser
     * @return a name parser that can parse compound names into their atomic components
     * @exception NamingException if a naming exception is encountered
     */
    public final NameParser getNameParser(String name) throws NamingException {
        return m_parser;
    }

    /**
     * Retrieves the parser associated with the named context. (supports the Context.getNameParser(Name) method)
     * In a federation of naming systems, different naming systems will parse names differently.
     * This method allows an application to get a parser for parsing names into their atomic components
     * using the naming convention of a particular naming system. Within any single naming system,
     * NameParser objects returned by this method must be equal .
     * @param name the name of the context from which to get the parser
     * @return a name parser that can parse compound names into their atomic components
     * @exception NamingException if a naming exception is encountered
     */
    public final NameParser getNameParser(Name name) throws NamingException {
        return m_parser;
    }

    /**
     * Composes the name of this context with a name relative to this context.
     * (supports the Context.composeName(String, String) method)
     * @param name a name relative to this context
     * @param prefix the name of this context relative to one of its ancestors
     * @return the composition of prefix and name
     * @exception NamingException if a naming exception is encountered
     */
    public final String composeName(String name, String prefix) throws NamingException {
        if(name.length() == 0 || prefix.length() == 0)
            throw new NamingException("Names can't be empty");

        // since we are not supporting federation, Names are just Strings
        return (composeName(m_parser.parse(name), m_parser.parse(prefix))).toString();
    }

    /**
     * Composes the name of this context with a name relative to this context.
     * (supports the Context.composeName(Name, Name) method)
     * @param name a name relative to this context
     * @param prefix the name of this context relative to one of its ancestors
     * @return the composition of prefix and name
     * @exception NamingException if a naming exception is encountered
     */
    public final Name composeName(Name name, Name prefix) throws NamingException {
        if(name == null || prefix == null)
            throw new NamingException("Names can't be empty");
        // The prefix is cloned so the caller's Name is not changed by addAll.
        Name result = (Name)prefix.clone();
        result.addAll(name);
        return result;
    }

    /**
     * Not supported; always throws OperationNotSupportedException.
     */
    public final Object addToEnvironment(String propName, Object propVal) throws OperationNotSupportedException {
        throw new OperationNotSupportedException("addToEnvironment");
    }

    /**
     * Not supported; always throws OperationNotSupportedException.
     */
    public final Object removeFromEnvironment(String propName) throws OperationNotSupportedException  {
        throw new OperationNotSupportedException("addToEnvironment");
    }

    /**
     * Retrieves the environment in effect for this context.
     */
    public final Hashtable getEnvironment() throws javax.naming.NamingException {
        // This returns m_env itself, not a copy, so changes to the returned table are seen by this
        // context and its subcontexts.
        return (m_env==null) ? new Hashtable():m_env;
    }

    /**
     * Retrieves the full name of this context within its own namespace.
     */
    public String getNameInNamespace() throws javax.naming.NamingException {
        // "/_MFContext" is 11 characters, and one more is skipped for the '/'. For example,
        // "/_MFContext/a/b" returns "a/b", and the root returns "".
        return m_fullCtxName.equals("/_MFContext")? "" : m_fullCtxName.substring("/_MFContext".length() +1);
    }

    /**
    * Closes this context.
    */
    public synchronized void close() throws NamingException {
        // m_connMng is set to null after closing, so a second close, or finalize after close, does
        // nothing. The method is synchronized so that two concurrent closes cannot both call the
        // manager.
        if (m_connMng!=null) {
            m_connMng.close();
            m_connMng = null;
        }
    }

    /**
    * Called to release this object.
    */
    protected void finalize(){
        try{ 
             close();
        }
        catch(NamingException e){}
    }

    /**
     * Every caught failure is reported through ObjHelper.throwNamingException, with this context's
     * verbose flag.
     */
    private void throwNamingException(Exception e) throws NamingException {
        ObjHelper.throwNamingException(e, m_verboseTracing);
    }

    // Inner class enumerating the NameClassPairs of the directories and elements of a context
    final class BindingEnumeration implements javax.naming.NamingEnumeration {

        /**
         * Entries are collected in a HashSet, so the enumeration has no defined order, and
         * directories and elements come out mixed.
         */
        HashSet set = new HashSet();
        Iterator m_iterator;

        BindingEnumeration(IDirIdentity[] dirResultString, IDirElement[] result){
            init(dirResultString, result);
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

       public Object nextElement(){
            return m_iterator.next();
        }

        public void close(){
            set.clear();
        }

        private void init(IDirIdentity[] dirResultString, IDirElement[] result){
            for(int i = 0;i < dirResultString.length;i++) {
                String name = dirResultString[i].getName();
                try{
                    NameClassPair bindings = new NameClassPair(
                                                new EntityName(name).getBaseName(),
                                                CONTEXT_CLASSNAME
                                            );
                    set.add(bindings);
                }
                catch(Exception e){}

            }

            for(int i = 0;i < result.length;i++){
                 String name = result[i].getIdentity().getName();
                 String className = (String)result[i].getAttributes().getAttribute("classname");
                 try{
                     // The class name comes from the "classname" attribute, so listing never
                     // deserializes objects. An element without that attribute is listed with a
                     // null class name.
                     set.add(new NameClassPair(
                                         new EntityName(name).getBaseName(),
                                         className
                                    )
                               );
                 }
                 catch(Exception e){}
            }
        }
    }// end BindingEnumeration class

    // Inner class enumerating the directories and the bound objects of a context
    final class ObjectBindingEnumeration implements javax.naming.NamingEnumeration {

        HashSet set = new HashSet();
        Iterator m_iterator;

        ObjectBindingEnumeration(IDirIdentity[] dirResultString, IDirElement[] result){
            init(dirResultString, result);
            m_iterator = set.iterator();
        }

       public boolean hasMore() throws NamingException {
            return hasMoreElements();
        }

       public Object next() throws NamingException {
            return nextElement();
        }

       public Object nextElement(){
            return m_iterator.next();
        }

        public boolean hasMoreElements() {
            return m_iterator.hasNext();
        }

        public void close(){
            set.clear();
        }

        private void init(IDirIdentity[] dirResultString, IDirElement[] result){

            for(int i = 0;i < dirResultString.length;i++){
                String name = dirResultString[i].getName();
                try{
                    NameClassPair bindings = new NameClassPair(
                                                new EntityName(name).getBaseName(),
                                                CONTEXT_CLASSNAME
                                            );
                    set.add(bindings);
                }
                catch(Exception e){}

            }

            for(int i = 0;i < result.length;i++){
                 String name = result[i].getIdentity().getName();
                 String type = result[i].getIdentity().getType();

                 IAttributeSet attSet = result[i].getAttributes();
                 String className = (String)attSet.getAttribute("classname");

                 Object Object = null;
                 try{
                     if(type.equals("SerializedObject")){
                         byte[] data = (byte[])attSet.getAttribute("data");
                         Object = ObjHelper.deserializeObject(data);
                     }
                     else if(type.equals("ReferenceObject")){
                         // Every bound object is deserialized or built through its factory while
                         // the enumeration is constructed, so listBindings does all that work
                         // before it returns. An entry whose object or name fails is dropped
                         // without an error.
                         Object = getBindedRefObject(result[i], name);
                     }

                     set.add(new Binding(
                                             new EntityName(name).getBaseName(),
                                             className,
                                             Object
                                        )
                             );
                 }
                 catch(Exception e){}
            }
        }
    }// end ObjectBindingEnumeration class

}// end MFContext class
