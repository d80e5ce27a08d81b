/*
 * Works out which directory-service configuration elements must be upgraded together, starting
 * either from one named configuration or from every container. findConfigDependencies and
 * findAllContainers drive a recursive walk in findConfigDependenciesInternal. That walk loads each
 * element, hands it to a finder chosen by its type (broker, container, cluster, directory service,
 * daemon, agent manager, ESB container or plain component), and those finders call back into the
 * walk for referenced elements not yet in a known list. Along the way m_containerComponents
 * collects, per element identity, component identities plus marker strings, and
 * addContainerComponents pairs every found identity with that entry. A constructor must first
 * supply the file-system service, and per-type element lists are cached only in enterprise mode.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Each instance holds the state of one walk: the per-type cache, the component map and the version
 * flag. DEBUG, wholeCluster and iwUpgrade are static, so a value set through one instance is seen
 * by every other.
 */
public class ConfigurationDependencies implements IMigrationProcess {
    /**
     * Element type names, used both as type-query arguments in getFSElements and in comparisons
     * with IElementIdentity.getType().
     */
    private static final String MF_CONTAINER_NAME = "MF_CONTAINER";
    private static final String MF_ACTIVATION_DAEMON_NAME = "MF_ACTIVATION_DAEMON";
    private static final String MF_AUTHENTICATION_DOMAIN_NAME = "MF_AUTHENTICATION_DOMAIN";
    private static final String MQ_AUTHORIZATION_POLICY_NAME = "MQ_AUTHORIZATION_POLICY";
    private static final String MQ_CERTIFICATES_STORE_NAME = "MQ_CERTIFICATES_STORE";
    private static final String MQ_WS_PROTOCOL_NAME = "MQ_WS_PROTOCOL";
    private static final String MF_COMPONENT_COLLECTION_NAME = "MF_COMPONENT_COLLECTION";
    private static final String MF_CONTAINER_COLLECTION_NAME = "MF_CONTAINER_COLLECTION";
    
    static Vector allDependencies = new Vector();

    IDirectoryFileSystemService dsFileSystem;
    
    Utils m_utils = null;
    
    static JMSConnectorClient connector = null;
    static boolean wholeCluster = true;
    /**
     * Set to true by findAllContainers. While it is true, the walk of a primary directory service
     * also pulls in every container. Nothing in this class sets it back to false.
     */
    static boolean iwUpgrade = false;
    /**
     * Starts from the DebugAll.debug system property, where only the exact value true enables it,
     * and is overwritten by the UpgradeEnv constructor and by setDebug.
     */
    static boolean DEBUG = (System.getProperty("DebugAll.debug","false").equals("true"));

    /**
     * Maps an element identity (mostly containers, but also templates and the element named in
     * findAllContainers) to a Vector. That Vector mixes component IElementIdentity objects with
     * String markers LOCAL, TEMPLATE and NOTROOT, so readers of the result must check each entry's
     * type.
     */
    HashMap m_containerComponents = new HashMap();
    /**
     * Only the URL-based constructors set this. With the other constructors it stays null and
     * closeDS cannot be used.
     */
    DirectoryService m_dsService = null;
    // set when the starting configuration is of release version 109
    private boolean m_allowUpgraded = false;
    /**
     * Per-instance cache from element type to the array the server returned. It is filled only in
     * enterprise mode and never cleared, so elements created or removed later are not seen again
     * for that type.
     */
    private final Map<String, IDirElement[]> fsCache = new HashMap<String, IDirElement[]>();

    /**
     * Requires an instance built from a URL; the close is delegated to the DirectoryService opened
     * there.
     */
    public void closeDS() throws Exception {
        m_dsService.closeDS();
    }
    
    /**
     * @return the directory file system service in use
     */
    public IDirectoryFileSystemService getDS() {
        return dsFileSystem;
    }
    
    /**
     * A url ending in .xml is opened as a file-based DirectoryService. Any other url is treated as
     * a live connection using the credentials, domain, management node and retry count. In both
     * cases the service's file-system view becomes dsFileSystem and feeds a new Utils.
     */
    public ConfigurationDependencies(String url, String domainName, String username, String password, String mgmtNode, int retries)
        throws Exception {
        if(url.endsWith(".xml")) {
            m_dsService = new DirectoryService(url, true);
        } else {
            m_dsService = new DirectoryService(url, username, password, domainName, mgmtNode, retries);
        }
        
        initFromConnection(m_dsService.getFileSystemService());
    }
    /**
     * This constructor will create the DS adapter to be used by upgrades
     * 
     */
    public ConfigurationDependencies(String url, String domainName, String username, String password, String mgmtNode) throws Exception {
    	 // Uses a retry count of 60.
    	 this(url, domainName, username, password, mgmtNode, 60);
    	
    }
    /**
     * Takes the environment's file-system service and builds Utils from the same environment, but
     * leaves m_dsService null. Assigning DEBUG here changes the flag for all instances.
     */
    public ConfigurationDependencies(UpgradeEnv env) {    	
    	dsFileSystem = env.dsFileSystem;
    	DEBUG = env.isDEBUG();
    	m_utils = new Utils(env);
    }
    
    /**
     * Wraps an already open service; m_dsService stays null, so closeDS is not available.
     */
    public ConfigurationDependencies(IDirectoryFileSystemService file) throws Exception {
		
       initFromConnection(file);
	}
    /**
     * @param debug
     */
    public void setDebug(boolean debug) {
        // DEBUG is static, so this affects every instance.
        DEBUG = debug;
    }
    
    /**
     * Caches the retrieval of specific filesystem elements or returns the cached ones.
     * 
     * @param fromType
     * @return
     * @throws DirectoryServiceException
     */
    private IDirElement[] getFSElements(String fromType) throws DirectoryServiceException {
        // Outside enterprise mode each call queries the server again, so every repeated type
        // lookup during one walk costs one query.
        if (!this.isEnterpriseEnabled()) {
            return retrieveFSElementsFromServer(fromType);
        }
        // A hit returns the very array cached earlier, so callers share it and must not change it.
        if (this.fsCache.containsKey(fromType)) {
            return this.fsCache.get(fromType);
        }
        IDirElement[] fsElements = retrieveFSElementsFromServer(fromType);
        // Whatever the server returned is cached, null included. containsKey still matches a null
        // entry, so later calls return null without a new query.
        this.fsCache.put(fromType, fsElements);
        return fsElements;
    }
    
    /**
     * True only when dsFileSystem is a DirectoryServiceProxy that reports enterprise mode. This
     * alone decides whether getFSElements caches.
     */
    private boolean isEnterpriseEnabled() {
        return (this.dsFileSystem instanceof DirectoryServiceProxy) && ((DirectoryServiceProxy) this.dsFileSystem).isEnterpriseEnabled();
    }
    
    /**
     * Retrieves the filesystem elements via a query from type.
     * 
     * @param fromType
     * @return
     * @throws DirectoryServiceException
     */
    private IDirElement[] retrieveFSElementsFromServer(String fromType) throws DirectoryServiceException {
        // Builds a query selecting every element whose type equals fromType, with no further
        // filter.
        Query typeQuery = new Query();
        typeQuery.setFrom(new FromElementType(fromType));
        return this.dsFileSystem.getFSElements(typeQuery, false);
    }
    
    /**
     * Utils gets its own UpgradeEnv carrying only this service, so the product-version lookups in
     * isESBContainerUpgraded read the same directory as the walk.
     */
    private void initFromConnection(IDirectoryFileSystemService ds) throws Exception {
        dsFileSystem = ds;
        UpgradeEnv env = new UpgradeEnv(null);
        env.setDsFileSystem(ds);
        m_utils = new Utils(env);
    }
    
    /**
     * Starting point for dependency walker. Start with the configname that is being upgraded. Find a list of
     * all configs that need to be upgraded with that configuration.
     * 
     * @param configName
     * @return a map of config IDs to their container components
     * @throws Exception
     */
    public HashMap findConfigDependencies(String configName) throws Exception  {
        if(DEBUG) System.out.println("ConfigurationDependencies.findConfigDependencies starting with configid " + configName);
        IElementIdentity configID = null;
        // Lookup errors are swallowed so that a missing name falls through to the _Default attempt
        // below.
        try {
            configID = dsFileSystem.getFSIdentity(configName);
        } catch(DirectoryServiceException ex) {
            // try again, perhaps a container was being passed in - find the _Default
        } 
        if(configID == null) {
            try {
                // A container name is accepted by resolving its default element; for example X
                // becomes X/_Default.
                configID = dsFileSystem.getFSIdentity(configName + '/' + "_Default");
            } catch(DirectoryServiceException ex) {
                // handled by the null check below
            }
        }
        if(configID == null) {
            throw new MigrationException(configName + " was not found in the Directory Service!");
        }
        // A starting release of 109 turns on m_allowUpgraded for the rest of this instance's life.
        // addDependency then accepts release-109 elements reached on this host, even when 109 is
        // not among the supported versions.
        String releaseVersion = configID.getReleaseVersion();
        if(releaseVersion.equals("109")) {
            m_allowUpgraded = true;
        }
        String type = configID.getType();
        if(DEBUG) System.out.println("ConfigurationDependencies.findConfigDependenices calling findConfigDependenciesInternal");
        // The walk starts with nothing known, all=false (cluster members are not followed) and
        // onThisHost=true. It uses the resolved identity's name, so after the fallback the
        // _Default element is what gets walked.
        Vector configIDs = findConfigDependenciesInternal(configID.getName(), new Vector(), false, true);
        
        HashMap idsMap = new HashMap();
        if(DEBUG) System.out.println("ConfigurationDependencies.findConfigDependencies calling addContainerComponents");
        // Keys are the identities returned by the walk; values come from m_containerComponents.
        addContainerComponents(idsMap, configIDs);
        
        if(DEBUG) System.out.println("ConfigurationDependencies.findConfigDependencies returning a map of " + idsMap.size() + " elements");
        return idsMap;
    }
    
    /**
     * Collects all containers in the directory service and their dependencies.
     * 
     * @return a map of config IDs
     * @throws Exception
     */
    public HashMap findAllContainers(String DMName) throws Exception {
        // there should be no configs of an unsupported version
        checkAllConfigVersions();
        
        HashMap ids = new HashMap();
        Vector dependencies = new Vector();
        // Must be set before the walk, because findDSDependencies reads it whenever a container's
        // directory service component is reached.
        iwUpgrade = true;
        // put all containers from config into depenencies
        addAllContainersToDependencies(new Vector(), dependencies);
        // The named element is marked LOCAL in m_containerComponents. It appears in the returned
        // map only if the walk above also collected its identity.
        addSpecialMarker(dsFileSystem.getFSIdentity(DMName), "LOCAL");
        addContainerComponents(ids, dependencies);

        return ids;
    }
    
    /**
     * At this point the components dependent on each container are known. Add this
     * component mapping to the dependenciesMap only for the configuration elements in configIDs.
     * 
     * @param dependenciesMap
     * @param configIDs
     */
    private void addContainerComponents(HashMap dependenciesMap, Vector configIDs) {
        if(DEBUG) System.out.println("ConfigurationDependencies.addContainerComponents starting");
        Iterator idsIterator = configIDs.iterator();
        while(idsIterator.hasNext()) {
            IElementIdentity id = (IElementIdentity)idsIterator.next();
            if(DEBUG) System.out.println("ConfigurationDependencies.addContainerComponents finding components for " + id.getName());
            Vector components = (Vector)m_containerComponents.get(id);
            if(DEBUG && components != null) System.out.println("ConfigurationDependencies.addContainerComponents found " + components.size() + " components for " + id.getName());
            
            // Every identity gets an entry, even one with no component list, whose value is then
            // null. A repeated identity just overwrites the same key.
            dependenciesMap.put(id, components);
        }      
        if(DEBUG) System.out.println("ConfigurationDependencies.addContainerComponents exiting");
    }
    
    /**
     * Entry point for notifications. Assumes it will always be given a configName to start with.
     */
    Vector findNotificationDependencies(String configName, Vector knownAlready) throws Exception{
        if (DEBUG) System.out.println("ConfigurationDependencies.findNotificationDependencies " + configName);
        // the configName itself should never be a dependency
        knownAlready.remove(configName);
        // Notifications follow cluster members (all=true) and treat every element as off this
        // host.
        Vector deps = findConfigDependenciesInternal(configName, knownAlready, true, false);
        // restore configName in knownAlready so the caller's vector is left as it was given
        knownAlready.add(configName);
        return deps;
    }
    
    /**
     * Stores into the static wholeCluster, which all instances share.
     */
    void setWholeClusterUpgrade(boolean wholeClusterUpgrade) {
        wholeCluster = wholeClusterUpgrade;
    }

    /**
     * Core recursive step. It loads the named element and adds its own identity, then adds the
     * identities gathered by the type-specific finder, then handles template relations.
     * knownAlready is only read. The result is a new Vector that callers merge into their own
     * known list, which is how elements shared by several branches are visited once.
     */
    Vector findConfigDependenciesInternal(String configName, 
                                          Vector knownAlready,
                                          boolean all,
                                          boolean onThisHost)
        throws Exception {
        if(DEBUG) System.out.println("ConfigurationDependencies.findConfigDependenciesInternal starting for configName " + configName);
    
        // Working on a copy keeps the caller's list unchanged. Sibling branches see each other's
        // results only through what the caller merges back.
        Vector copyKnown = new Vector(knownAlready);
        Vector dependencies = new Vector();
        // An entry equal to configName ends this branch with an empty result.
        if(copyKnown.contains(configName)) {
            if(DEBUG) System.out.println("ConfigurationDependencies.findConfigDependenciesInternal exiting");
            return dependencies;
        }
        if(DEBUG) System.out.println("ConfigurationDependencies.findConfigDependenciesInternal processing logical name " +
                                      configName);
    
        IDirElement el = dsFileSystem.getFSElement(configName, false);
        Vector subDependencies = new Vector();
    
        // Recording this element before recursing stops cycles. For example, a container's daemon
        // lists that same container again, and the daemon's walk must not re-enter it.
        copyKnown.add(el.getIdentity());
        // Clusters are held back and added after their members further down. In the result, each
        // other element therefore precedes what it pulls in, while a cluster follows its brokers.
        if (!el.getIdentity().getType().equals("MQ_CLUSTER"))
            addDependency(dependencies, el.getIdentity(), onThisHost);
    
            
        String elType = el.getIdentity().getType();
        if (elType.equals("MQ_BROKER") ||
             elType.equals("MQ_BACKUPBROKER")) {
            subDependencies = findBrokerDependencies(el, copyKnown, all, onThisHost);
        }
        
        else if (elType.equals(MF_CONTAINER_NAME)) {
            try {
                // An OSrvrXSrvrException raised anywhere under this container's components
                // discards the whole branch, including the container itself.
                subDependencies = findContainerDependencies(el, copyKnown, all, onThisHost);

                // Only containers reached in a local walk get the LOCAL marker.
                if (onThisHost) {
                    addSpecialMarker(el.getIdentity(), "LOCAL");
                }
            }
            // don't allow OSrvr/XSrvr into the dependencies;
            // pass an empty vector to indicate that the tree upgrade must be stopped
            catch(OSrvrXSrvrException oldStuff) {
                return new Vector();
            }
        }
        else if (elType.equals("MQ_CLUSTER")) {
            // Cluster walks take no host flag; findClusterDependencies walks its members as off
            // this host.
            subDependencies = findClusterDependencies(el, copyKnown, all);
        }
        else if (elType.equals("MF_DIRECTORY_SERVICE")) {
            subDependencies = findDSDependencies(el, copyKnown, all, onThisHost);
        } 
        else if (elType.equals(MF_ACTIVATION_DAEMON_NAME)) {
            subDependencies = findDaemonDependencies(el, copyKnown, all, onThisHost);
        }  
        else if (elType.equals("MF_AGENT_MANAGER")) {
            subDependencies = findAgentManagerDependencies(el, copyKnown, all, onThisHost);
        }
        else if (elType.equals("XQ_CONTAINER")) {
            // May throw OSrvrXSrvrException, which this branch does not catch. It reaches the
            // container branch of an outer call, addAllContainersToDependencies, or the top-level
            // caller.
            subDependencies = findXQContainerDependencies(el, copyKnown, all);
        }
        // LOG MON, COLLECTION MON, BACKUP DS, BACKUP AGENT MANAGER, HOST MANAGER
        else if (elType.equals("MF_COLLECTION_MONITOR") ||
                   elType.equals("MF_LOGGER") ||
                   elType.equals("MF_BACKUP_DIRECTORY_SERVICE") ||
                   elType.equals("MF_BACKUP_AGENT_MANAGER") ||
                   elType.equals("MF_HOST_MANAGER")) {
            // These types only pull in the containers that host them. Any type not handled above
            // contributes just its own identity.
            subDependencies = findComponentDependencies(el, copyKnown, all);
        } 

        dependencies.addAll(subDependencies);
        // Merging into copyKnown keeps the template steps below from walking these elements again.
        copyKnown.addAll(subDependencies);
    
        if (el.getIdentity().getType().equals("MQ_CLUSTER")) {
            if (DEBUG) System.out.println("ConfigurationDependencies.findConfigDependenciesInternal adding cluster");
            addDependency(dependencies, el.getIdentity(), onThisHost);
        }
        // A template pulls in every element instantiated from it, each walked as off this host. It
        // is marked TEMPLATE even when it is not a container.
        if (el.isTemplate()) {
            String[] subclasses = el.getSubclassedList();
            // the template sub classes MUST be pushed further along by the ordering
            for (int i=0; i<subclasses.length; i++){
                String sub = subclasses[i]; 
                // The helper merges into dependencies and copyKnown itself, so the value assigned
                // here is not used.
                subDependencies = findAndAddDependenciesInternal(copyKnown, sub, all, dependencies);
            }
            addSpecialMarker(el.getIdentity(), "TEMPLATE");
        }
    
        // if instantiated from a template
        if (el.getSuperElementName() != null){
            String templateName = el.getSuperElementName();
            // The template is walked the same way as the subclasses above. A template and its
            // instances therefore end up together whichever one the walk starts from.
            subDependencies = findAndAddDependenciesInternal(copyKnown, templateName, all, dependencies);
        }
    
        if(DEBUG) System.out.println("ConfigurationDependencies.findConfigDependenciesInternal exiting");
        return dependencies;
    }

    /**
     * Walks the name only if its identity is not yet known, treating it as off this host. The
     * result is merged into dependencies and copyKnown in place, and null is returned when the
     * element was already known.
     */
    private Vector findAndAddDependenciesInternal(Vector copyKnown, String templateName, boolean all, Vector dependencies) throws Exception {
        Vector subDependencies = null;
        if (!copyKnown.contains(dsFileSystem.getFSIdentity(templateName))){
            subDependencies = findConfigDependenciesInternal(templateName, copyKnown, all, false);
            dependencies.addAll(subDependencies);
            copyKnown.addAll(subDependencies);
        }
        return subDependencies;
    }

    /**
     * Walks every component in the container's COMPONENTS set, keeping the caller's onThisHost,
     * and records their identities in m_containerComponents. Then walks each activation daemon
     * whose CONTAINERS list names this container.
     */
    private Vector findContainerDependencies(IDirElement container, Vector knownAlready, boolean all, boolean onThisHost) throws Exception {
        if(DEBUG) System.out.println("ConfigurationDependencies.findContainerDependencies container " + container.getIdentity().getName() + " onThisHost == " + onThisHost);
    
        Vector dependencies = new Vector();
        Vector componentIDs = new Vector();
        Vector copyKnown = new Vector(knownAlready);
    
        // COMPONENTS is keyed by arbitrary keys. Each value is an attribute set whose CONFIG_REF
        // names the component element.
        IAttributeSet components = (IAttributeSet)container.getAttributes().getAttribute("COMPONENTS");
        Iterator keyIterator = components.getAttributes().keySet().iterator();
        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            IAttributeSet componentAttrs = (IAttributeSet)components.getAttribute(key);
            Reference compRef = (Reference)componentAttrs.getAttribute("CONFIG_REF");
            String compName = compRef.getElementName();
            IDirElement component = dsFileSystem.getFSElement(compName, false);
            IElementIdentity id = component.getIdentity();
            // Identities are recorded even for components already known, so the container's entry
            // lists all of its components.
            componentIDs.add(id);
            if(!copyKnown.contains(id)) {
                Vector componentDependencies = findConfigDependenciesInternal(compName, copyKnown, all, onThisHost);
                dependencies.addAll(componentDependencies);
                copyKnown.addAll(componentDependencies);
            }       
        }
        // add this component list to the Map
        Vector alreadySetVector = (Vector)m_containerComponents.get(container.getIdentity());
    
        // An existing entry, such as one holding markers set earlier, is extended in place rather
        // than replaced, so those markers survive.
        if(alreadySetVector == null) {
            m_containerComponents.put(container.getIdentity(), componentIDs);
        } else {
            alreadySetVector.addAll(componentIDs);
        }
        // add all daemons that start the containerRef
        IDirElement[] daemons;
        // A failed daemon query is treated as no daemons, so the container is still returned with
        // its components.
        try {
            daemons = getFSElements(MF_ACTIVATION_DAEMON_NAME);
        } catch(Exception e) {
            daemons = new IDirElement[0];
        }
        for(int i=0; i<daemons.length; i++) {
            IDirElement daemon = daemons[i];
            IAttributeSet containers = (IAttributeSet)daemon.getAttributes().getAttribute("CONTAINERS");
            HashMap containersMap = containers.getAttributes();
            Collection containersCollection = containersMap.values();
            Iterator containersIterator = containersCollection.iterator();
            while(containersIterator.hasNext()) {
                IAttributeSet containerSet = (IAttributeSet)containersIterator.next();
                Reference containerRef = (Reference)containerSet.getAttribute("CONTAINER_REF");
                String containerName = containerRef.getElementName();
                // Matching compares the exact element name in each CONTAINER_REF with this
                // container's name.
                if(containerName.equals(container.getIdentity().getName())) {
                    // found the container for this daemon. Add the daemon to dependencies.
                    if(!copyKnown.contains(daemon.getIdentity())) {
                        // This container's identity is already in knownAlready, so the daemon's
                        // walk does not re-enter it. Instead it marks the container NOTROOT, and
                        // LOCAL as well on a local walk.
                        Vector daemonDependencies = findConfigDependenciesInternal(daemon.getIdentity().getName(), knownAlready, all, onThisHost);
                        dependencies.addAll(daemonDependencies);
                        copyKnown.addAll(daemonDependencies);
                    }
                }
            }
        }   
        return dependencies;     
    }

    /**
     * Serves several component types. Nothing is added for the component itself, only the walks of
     * every container whose COMPONENTS reference it by name.
     */
    private Vector findComponentDependencies(IDirElement monitor, Vector knownAlready, boolean all) throws Exception {
        Vector dependencies = new Vector();
        Vector copyKnown = new Vector(knownAlready);
        
        findContainerForComponent(monitor.getIdentity().getName(), copyKnown, dependencies, all);
        return dependencies;
    }
    
    private Vector<?> findXQContainerDependencies(IDirElement esbContainer, Vector<?> knownAlready, final boolean all) throws Exception {
        String xqContainerName = esbContainer.getIdentity().getName();
        // Requires dsFileSystem to implement IDirectoryAdminService as well; otherwise the cast
        // throws ClassCastException.
        IDirectoryAdminService dsAdmin = (IDirectoryAdminService)dsFileSystem;
        // The raw element is read through the admin API by its storage name, to reach its services
        // attribute.
        String storageXQName = dsFileSystem.logicalToStorage(xqContainerName);
        IDirElement xqContainer = dsAdmin.getElement(storageXQName, false);
        IAttributeSet servicesSet = (IAttributeSet)xqContainer.getAttributes().getAttribute("services");
        if(servicesSet != null) {
            checkOSrvrXSrvr(servicesSet, dsAdmin);
        }
        // the xq container is treated like a component of the containers hosting it
        return findComponentDependencies(esbContainer, knownAlready, all);
    }
    
    /**
     * Follows the broker's cluster reference, its backup and primary references, and the
     * containers hosting it. All three references sit in the CONFIG_ELEMENT_REFERENCES set, and
     * any of them may be absent.
     */
    private Vector findBrokerDependencies(IDirElement broker, Vector knownAlready, boolean all, boolean onThisHost) throws Exception {
        if (DEBUG) System.out.println("ConfigurationDependencies.findBrokerDependencies " + broker.getIdentity().getName());
        Vector dependencies = new Vector();
        Vector copyKnown = new Vector(knownAlready);
    
        IAttributeSet brokerReferences = (IAttributeSet)broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference clusterReference = (Reference)brokerReferences.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
        if(clusterReference != null) {
            if (DEBUG) System.out.println("ConfigurationDependencies.findBrokerDependencies " + broker.getIdentity().getName() + " found cluster reference ");
            String clusterName = clusterReference.getElementName();
            if(!copyKnown.contains(clusterReference)) {
                // The cluster is walked as off this host, and its members are followed only when
                // all is true.
                Vector clusterDependencies = findConfigDependenciesInternal(clusterName, copyKnown, all, false);
                dependencies.addAll(clusterDependencies);
                copyKnown.addAll(clusterDependencies);
            }
        }
        Reference backupBrokerRef = (Reference)brokerReferences.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
        if(backupBrokerRef != null) {
            if (DEBUG) System.out.println("ConfigurationDependencies.findBrokerDependencies " + broker.getIdentity().getName() + " found backup broker reference ");
            // The peer broker is walked with the host flag inverted; see populateDependencies.
            populateDependencies(backupBrokerRef, copyKnown, all, onThisHost, dependencies);
        } else {
            if (DEBUG) System.out.println("ConfigurationDependencies.findBrokerDependencies " + broker.getIdentity().getName() + " did not find backup broker reference ");
        }
    
        Reference primaryBrokerRef = (Reference)brokerReferences.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
        if(primaryBrokerRef != null) {
            if (DEBUG) System.out.println("ConfigurationDependencies.findBrokerDependencies " + broker.getIdentity().getName() + " found primary broker reference ");
            populateDependencies(primaryBrokerRef, copyKnown, all, onThisHost, dependencies);
        } else {
            if (DEBUG) System.out.println("ConfigurationDependencies.findBrokerDependencies " + broker.getIdentity().getName() + " did not find primary broker reference ");
        }
        // Hosting containers are walked as off this host, whatever onThisHost is.
        findContainerForComponent(broker.getIdentity().getName(), copyKnown, dependencies, all);
        
        return dependencies;
    }

    /**
     * Serves both the backup and the primary reference, despite the parameter name, and walks the
     * peer with onThisHost inverted. For a local primary (true), the backup is walked with false.
     * When that backup's primary reference leads back, the primary is already known and is
     * skipped.
     */
    private void populateDependencies(Reference primaryBrokerRef, Vector copyKnown, boolean all, boolean onThisHost,
                               Vector dependencies) throws Exception {
        String primaryName = primaryBrokerRef.getElementName();
        if(!copyKnown.contains(dsFileSystem.getFSIdentity(primaryName))) {
            Vector primaryDependencies = findConfigDependenciesInternal(primaryName, copyKnown, all, !onThisHost);
            dependencies.addAll(primaryDependencies);
            copyKnown.addAll(primaryDependencies);
        }
    }

    /**
     * Adds every container as on this host, then walks each with all=true and onThisHost=true.
     * knownAlready is updated in place, so the caller's list grows.
     */
    private void addAllContainersToDependencies(Vector knownAlready, Vector dependencies) throws Exception {
        IDirElement container = null;
        IDirElement[] fsContainers = retrieveContainers();
        IElementIdentity containerID = null;
        int containerCount = fsContainers.length;
    
        for(int i=0; i<containerCount; i++) {
            container = fsContainers[i];
            containerID = container.getIdentity();
            if(!knownAlready.contains(containerID)) {
                knownAlready.add(containerID);
                addDependency(dependencies, containerID, true);
            }
            Vector subDependencies = null;
            try {
            	// Walked even when the container was already known, so every container's component
            	// list is recorded in m_containerComponents.
            	subDependencies = findContainerDependencies(container, knownAlready, true, true);
            	knownAlready.addAll(subDependencies);
            	dependencies.addAll(subDependencies);
            } // don't allow OSrvr/XSrvr into the dependencies
            catch(OSrvrXSrvrException oldStuff) {
            	// A container hosting an excluded ESB service is dropped from the result, and none
            	// of its sub-dependencies are added.
            	dependencies.remove(containerID);
            }
        }
    }

    /**
     * Scans all containers for those whose COMPONENTS reference componentName. Hosts not yet known
     * are walked as off this host and merged into the caller's copyKnown and dependencies in
     * place. Returns the identity of every hosting container, known or not.
     */
    private ArrayList findContainerForComponent(String componentName, Vector copyKnown, Vector dependencies, boolean all) throws Exception {
        ArrayList inContainers = new ArrayList();
        IDirElement[] fsContainers = retrieveContainers();
        // look in each container; if the component is a part of
        // the container's COMPONENT list, add this container to the dependencies!
        for(int i=0; i<fsContainers.length; i++) {
            IDirElement container = null;
            String containerName = null;
            container = fsContainers[i];
            containerName = container.getIdentity().getName();
            IAttributeSet components = (IAttributeSet)container.getAttributes().getAttribute("COMPONENTS");
            IAttributeSet componentSet = findComponent(components, componentName);
            if(DEBUG) {
                if (componentSet != null && copyKnown.contains(container.getIdentity())) {
                    System.out.println("ConfigurationDependencies.findContainerForComponent " + componentName + " not adding " + containerName + " because it is in copyKnown already");
                }
            }
            if(componentSet != null) {
                inContainers.add(container.getIdentity());
                if(!copyKnown.contains(container.getIdentity())) {
                    Vector containerDependencies = findConfigDependenciesInternal(containerName, copyKnown, all, false);
                    dependencies.addAll(containerDependencies);
                    copyKnown.addAll(containerDependencies);
                }
            }
        }   
        return inContainers;
    }

    /**
     * A null query result raises an error. An empty array is returned as is, which leaves callers
     * nothing to scan.
     */
    private IDirElement[] retrieveContainers() throws Exception {
        IDirElement[] fsContainers = getFSElements(MF_CONTAINER_NAME);
        if(fsContainers == null) {
            throw new Exception("Could not find any containers in the DS!");
        }
        return fsContainers;
    }
    
    /**
     * Returns the first entry whose CONFIG_REF names exactly idToFind, or null when there is none.
     */
    private IAttributeSet findComponent(IAttributeSet componentsSet, String idToFind) {
        HashMap setMap = componentsSet.getAttributes();
        Collection mapValues = setMap.values();
        Iterator valuesIT = mapValues.iterator();
        while(valuesIT.hasNext()) {
            IAttributeSet componentSet = (IAttributeSet)valuesIT.next();
            Reference compReference = (Reference)componentSet.getAttribute("CONFIG_REF");
            if(compReference.getElementName().compareTo(idToFind) == 0) {
                return componentSet;
            }
        }
        return null;
    }

    /**
     * Follows cluster members only when all is true; otherwise it returns empty and the caller
     * adds just the cluster. For example, findConfigDependencies on a clustered broker (all=false)
     * yields the broker, its hosts and the cluster, but not the other members.
     */
    private Vector findClusterDependencies(IDirElement cluster, Vector knownAlready, boolean all) throws Exception {
        Vector copyKnown = new Vector(knownAlready);
        Vector dependencies = new Vector();
        if(DEBUG) System.out.println("Entering ConfigurationDependencies.findClusterDependencies");
        // cluster upgrade only if "all" is true
        if(all) {
            // CLUSTER_MEMBERS values are References themselves, unlike the nested attribute sets
            // used for COMPONENTS and CONTAINERS.
            Object brokers = cluster.getAttributes().getAttribute("CLUSTER_MEMBERS");
            IAttributeSet brokersSet = (IAttributeSet)brokers;
            HashMap attributes = brokersSet.getAttributes();
            Collection brokerRefs = attributes.values();
            Iterator brokerIt = brokerRefs.iterator();
        
            while(brokerIt.hasNext()) {
                Reference broker = (Reference)brokerIt.next();
                String brokerName = broker.getElementName();
                if(!copyKnown.contains(dsFileSystem.getFSIdentity(brokerName))) {
                    // Each member's walk gets this copyKnown, which already holds the cluster's
                    // identity, so a member's cluster reference does not walk the cluster again.
                    Vector brokerDependencies = findConfigDependenciesInternal(brokerName, copyKnown, true, false);
                    dependencies.addAll(brokerDependencies);
                    copyKnown.addAll(brokerDependencies);
                }
            }
        }
        if(DEBUG) System.out.println("ConfigurationDependencies.findClusterDependencies returning vector of size " +
                                      dependencies.size());
        return dependencies;
    }

    /**
     * Ignores onThisHost: only the containers hosting the agent manager are walked.
     */
    private Vector findAgentManagerDependencies(IDirElement AM, Vector knownAlready, boolean all, boolean onThisHost) throws Exception {
        Vector copyKnown = new Vector(knownAlready);
        Vector dependencies = new Vector();
        findContainerForComponent(AM.getIdentity().getName(), copyKnown, dependencies, all);
        
        return dependencies;
    }

    /**
     * Every directory service pulls in its hosts. Only a primary one, or one with no
     * FAULT_TOLERANCE_ROLE, also pulls in all security and collection elements and every
     * management component, so that these share one version.
     */
    private Vector findDSDependencies(IDirElement DS, Vector knownAlready, boolean all, boolean onThisHost) throws Exception {
        Vector copyKnown = new Vector(knownAlready);
        Vector dependencies = new Vector();
        // a DS can potentially be in any container on any host
        findContainerForComponent(DS.getIdentity().getName(), copyKnown, dependencies, all);
    
        IAttributeSet topSet = DS.getAttributes();
        String ftRole = (String)topSet.getAttribute("FAULT_TOLERANCE_ROLE");
        // Any role other than PRIMARY skips the domain-wide part.
        if(ftRole == null || ftRole.equals("PRIMARY")) {
            // cannot have domains/policies of multiple versions on the same server.

            checkAllConfigVersions();
            // find ALL authentication domains
            IDirElement[] domains = getFSElements(MF_AUTHENTICATION_DOMAIN_NAME);
            // These elements are added as off this host and are not walked further.
            addDependencyCopyKnownIdentity(domains, copyKnown, dependencies);
            
            
            // find ALL authorization policies. Cannot have some of different version!
            IDirElement[] policies = getFSElements(MQ_AUTHORIZATION_POLICY_NAME);
            addDependencyCopyKnownIdentity(policies, copyKnown, dependencies);
            
            // find some other security-related singleton components
            IDirElement[] stores = null;
            try {
                // Certificate stores and WS protocols are optional: a failed query just skips
                // them.
                stores = getFSElements(MQ_CERTIFICATES_STORE_NAME);
            } catch(Exception e) { /* causes stores to be null */ }
            if(stores != null) {
                addDependencyCopyKnownIdentity(stores, copyKnown, dependencies);
            }
            IDirElement[] protocols = null;
            try {
                protocols = getFSElements(MQ_WS_PROTOCOL_NAME);
            } catch(Exception e) { /* causes protocols to be null */ }
            if(protocols != null) {
                addDependencyCopyKnownIdentity(protocols, copyKnown, dependencies);
            }
            
            // find collections
            IDirElement[] compCols = getFSElements(MF_COMPONENT_COLLECTION_NAME);
            addDependencyCopyKnownIdentity(compCols, copyKnown, dependencies);
            
            IDirElement[] containerCols = getFSElements(MF_CONTAINER_COLLECTION_NAME);
            addDependencyCopyKnownIdentity(containerCols, copyKnown, dependencies);
            
            // find all agent managers, DS's, backup DS's and backup agent managers.
            findTypeAndDependencies("MF_AGENT_MANAGER", dependencies, copyKnown, all, !onThisHost);

            findTypeAndDependencies("MF_DIRECTORY_SERVICE", dependencies, copyKnown, all, !onThisHost);

            findTypeAndDependencies("MF_BACKUP_DIRECTORY_SERVICE", dependencies, copyKnown, all, !onThisHost);

            findTypeAndDependencies("MF_BACKUP_AGENT_MANAGER", dependencies, copyKnown, all, !onThisHost);
        
            // find all containers, which triggers finding of all daemons and components excluded elsewhere
             
            if(iwUpgrade) addAllContainersToDependencies(copyKnown, dependencies);
        }
        return dependencies;     
    }

    /**
     * Adds the identities in array order.
     */
    private void addDependencyCopyKnownIdentity(IDirElement[] stores,
                                               Vector copyKnown,
                                               Vector dependencies) throws Exception {
        for (int i=0; i<stores.length; i++) {
            addDependencyCopyKnownIdentity(copyKnown, stores, i, dependencies);
        }
    }

    private void addDependencyCopyKnownIdentity(Vector copyKnown,
                                               IDirElement[] containerCols,
                                               int i,
                                               Vector dependencies) throws Exception {
        // The identity goes into copyKnown even when addDependency rejects it for its version, so
        // it is not tried again in this branch.
        if(!copyKnown.contains(containerCols[i].getIdentity())) {
            addDependency(dependencies, containerCols[i].getIdentity(), false);
            copyKnown.add(containerCols[i].getIdentity());
        }
    }

    /**
     * Walks every element of the given type not yet known, merging the results into the caller's
     * lists in place.
     */
    private void findTypeAndDependencies(String type, Vector dependencies, Vector copyKnown, boolean all, boolean onThisHost) throws Exception {
        IDirElement[] ams = getFSElements(type);
        for (int i=0; i<ams.length; i++) {
            String name = ams[i].getIdentity().getName();
            if(!copyKnown.contains(ams[i].getIdentity())) {
                Vector elDependencies = findConfigDependenciesInternal(name, copyKnown, all, onThisHost);
                dependencies.addAll(elDependencies);
                copyKnown.addAll(elDependencies);
            }
        }
    }

    /**
     * Walks the containers that host the daemon, then the containers it starts. Each started
     * container is then marked NOTROOT, and LOCAL as well on a local walk.
     */
    Vector findDaemonDependencies(IDirElement daemon,
                                  Vector knownAlready,
                                  boolean all,
                                  boolean onThisHost)
        throws Exception {
        if(DEBUG) System.out.println("ConfigurationDependencies.findDaemonDependencies starting " + daemon.getIdentity().getName());
        ArrayList startsContainers = new ArrayList();
        Vector dependencies = new Vector();
        Vector copyKnown = new Vector(knownAlready);
        // daemons are not necessarily started in a container but if they are
        // not they are probably important enough to the system that they need
        // to be upgraded anyway - even if the container they start is not.
        ArrayList<IElementIdentity> inContainers
         = findContainerForComponent(daemon.getIdentity().getName(), copyKnown, dependencies, all);
        
        // An empty result means the daemon has no host, or its hosts were already known or added
        // nothing. The checks below tell these cases apart.
        if(dependencies.isEmpty()) {
            if (DEBUG) {
                System.out.println("ConfigurationDependencies.findDaemonDependencies found no dependencies for " +
                                    daemon.getIdentity().getName());
                System.out.println("ConfigurationDependencies.findDaemonDependencies printing inContainers");
                for (int i=0; i<inContainers.size(); i++) {
                    System.out.print(" " + inContainers.get(i).getName());
                }
                System.out.println();
                System.out.println("ConfigurationDependencies.findDaemonDependencies printing copyKnown");
                for (int i=0; i<copyKnown.size(); i++) {
                    System.out.print(" " + ((IElementIdentity)copyKnown.get(i)).getName());
                }
                System.out.println();
            }
            // A daemon in no container at all still goes on to its CONTAINERS list.
            if (!inContainers.isEmpty()) {
                // check whether any of the hosting containers is already known
                boolean known = false;
                for (IElementIdentity id : inContainers) {
                    if (copyKnown.contains(id)) {
                        known = true;
                    }
                }
                if (!known) {
                    // none of the containers hosting this daemon is being upgraded,
                    // so the daemon is not added to the dependencies
                    return dependencies;
                }
            }
        }
        
        IAttributeSet containers = (IAttributeSet)daemon.getAttributes().getAttribute("CONTAINERS");
        HashMap containersMap = containers.getAttributes();
        Collection containersCollection = containersMap.values();
        Iterator containersIterator = containersCollection.iterator();
        while(containersIterator.hasNext()) {
            IAttributeSet containerSet = (IAttributeSet)containersIterator.next();
            Reference containerRef = (Reference)containerSet.getAttribute("CONTAINER_REF");
            String containerName = containerRef.getElementName();
            IElementIdentity childID = dsFileSystem.getFSIdentity(containerName);
            if(DEBUG) System.out.println("ConfigurationDependencies.findDaemonDependencies adding " + childID +
                                          " to startsContainers list");
            startsContainers.add(childID);
            // Started containers keep the caller's onThisHost, unlike hosting containers, which
            // are walked as off this host.
            if(!copyKnown.contains(childID)) {
                Vector containerDependencies = findConfigDependenciesInternal(containerName, copyKnown, all, onThisHost);
                copyKnown.addAll(containerDependencies);
                dependencies.addAll(containerDependencies);
            }
        }
    
        // Markers are set for every started container, including ones already known and not walked
        // here.
        Iterator markContainers = startsContainers.iterator();
        while(markContainers.hasNext()) {
            IElementIdentity childContainer = (IElementIdentity)markContainers.next();
            if (DEBUG) System.out.println("ConfigurationDependencies.findDaemonDependencies setting " +
                                       childContainer.getName() + " to NOTROOT");
            addSpecialMarker(childContainer, "NOTROOT");
            if(onThisHost) {
            	addSpecialMarker(childContainer, "LOCAL");
            }
    
        }
        
        return dependencies;    
    }
    
    /**
     * Markers are stored as Strings in the same Vector as component identities, at most once each.
     * When an element has no entry yet, one is created holding only the marker.
     */
    private void addSpecialMarker(IElementIdentity container, String specialChildName) {
        if(DEBUG) System.out.println("ConfigurationDependencies adding " + specialChildName + 
                                      " to " + container.getName());
        Vector alreadySet = (Vector)m_containerComponents.get(container);
    
        if(alreadySet != null) {
            if(!alreadySet.contains(specialChildName)) {
                alreadySet.add(specialChildName);
            }
        } else {
            alreadySet = new Vector();
            alreadySet.add(specialChildName);
            
            m_containerComponents.put(container, alreadySet);
        }   
    }
    
    /**
     * Filters by release. The identity is added when its release is a supported value, or in the
     * release-109 case enabled by findConfigDependencies for elements on this host, or when it is
     * an ESB container not yet at product version 14.0. For example, with m_allowUpgraded set, a
     * 109 element reached locally is added, while the same element reached as off this host needs
     * 109 to be supported. Rejected identities are dropped silently, and duplicates are not
     * checked here.
     */
    private void addDependency(Vector dependencies, IElementIdentity id, boolean onThisHost) throws Exception {
    	String releaseVersion = id.getReleaseVersion();
    	int versionInt = 0;
        try {
        	versionInt = new Integer(releaseVersion).intValue();    	
        } catch(NumberFormatException nfe) {
            // non-numeric release versions are left at 0
        }
        boolean allowIt = (releaseVersion.equals("109")) && m_allowUpgraded && onThisHost;
        // Utils is asked for the product version only for XQ_CONTAINER identities, because of the
        // short-circuit.
        boolean okToAddESBContainer = id.getType().equals("XQ_CONTAINER") && !isESBContainerUpgraded(id);
        if(allowIt ||  
                           SUPPORTED_PRODUCT_VERSIONS.containsValue(releaseVersion) 
                        || okToAddESBContainer) {
        	if(DEBUG) System.out.println("ConfigurationDependencies.addDependency adding " + id.getName());
       		dependencies.add(id);
        	}
        }

    /**
     * Compares the product version Utils reports for this name with 14.0 as an exact string.
     */
    private boolean isESBContainerUpgraded(IElementIdentity id) throws Exception {
    	return m_utils.getProductVersion(id.getName()).equals("14.0");
    }
    
    /**
     * Goes through all config elements in the directory service and makes sure
     * that none of them are of an unsupported version. Throws a MigrationException
     * if an unsupported version is found. The unsupported versions are those below 107.
     * 
     * @throws Exception if any config element is found to have a version below 107
     */
    private void checkAllConfigVersions() throws Exception {
        // MF_HOST_MANAGER is not looked at here
        retrieveDirElementsAndValidateVersion(MF_CONTAINER_NAME);
        // Containers are validated first, so the loop below skips their type.
        ArrayList allTypes = new ArrayList();
        allTypes.addAll(ConfigUpgrade.MF_TYPES);
        allTypes.remove("MF_HOST_MANAGER");
        allTypes.addAll(ConfigUpgrade.MQ_TYPES);
        
        Iterator types = allTypes.iterator();
        while(types.hasNext()) {
            String type = (String)types.next();
            if(type.equals(MF_CONTAINER_NAME)) continue;
            
            retrieveDirElementsAndValidateVersion(type);
        }
    }

    /**
     * Versions are compared as strings against 107: 106 throws, while 107 and 108 pass. The first
     * element that fails stops the check.
     */
    private void retrieveDirElementsAndValidateVersion(String type) throws MigrationException, DirectoryServiceException {
        IDirElement[] els = getFSElements(type);
        for(IDirElement el : els) {
            IElementIdentity id = null;
            if((id = el.getIdentity()).getReleaseVersion().compareTo("107") < 0) {
                throw new MigrationException("Cannot perform upgrade - found configurations of unsupported versions: " + id.getName() +
                        " of version " + id.getReleaseVersion()); 
            }
        }
    }
    
    /**
     * Looks up each service's service_ref under /xqServices/ and ignores services with no element.
     * The first service of type XMLServiceType, OrchestrationServiceType or BPELServiceType
     * throws.
     */
    private void checkOSrvrXSrvr(IAttributeSet services, IDirectoryAdminService dsAdmin) throws DirectoryServiceException, OSrvrXSrvrException {
        HashMap servicesMap = services.getAttributes();
        Collection servicesMaps = servicesMap.values();
        Iterator servicesMapsIt = servicesMaps.iterator();
        while(servicesMapsIt.hasNext()) {
            IAttributeSet serviceSet = (IAttributeSet)servicesMapsIt.next();
            String serviceName = (String)serviceSet.getAttribute("service_ref");
            IDirElement serviceEl = dsAdmin.getElement("/xqServices/" + serviceName, false);
            if(serviceEl != null) {
                String serviceType = (String)serviceEl.getAttributes().getAttribute("type_ref");
                if(serviceType.equals("XMLServiceType") ||
                        serviceType.equals("OrchestrationServiceType") ||
                        serviceType.equals("BPELServiceType")) {
                    throw new OSrvrXSrvrException();
                }
            }
        }        
    }
}
