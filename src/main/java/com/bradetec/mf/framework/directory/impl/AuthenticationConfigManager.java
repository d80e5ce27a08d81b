package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.mx.util.ServiceMaintenance;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.IGroup;
import com.bradetec.security.pass.mf.IManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Management of security domains configuration
 */
final class AuthenticationConfigManager implements ILogger, IDebuggingMasks
{
    public static final String MF_REFRESH_ELEMENT = "_MFRefreshTime";
    public static final char[] USER_RESTRICTED_CHARS  = new char[] {'*', '#', '$', '/', '\\'};
    public static final char[] GROUP_RESTRICTED_CHARS = new char[] {'*', '#', '$', '/', '\\', '.', '=', ','};
    
    private static final long INITIALIZE_DOMAIN_TIMEOUT = 30000L; // 30s 
    private static final long ASYNC_UPDATE_TIMEOUT = 60000L; // 60s 
    private static final int DEFAULT_UPDATE_FREQUENCY_SECS = 600; // 10 mins 
    private static final int DEFAULT_REFRESH_FREQUENCY_SECS = 2400; // 40 mins 
    
    static final String  DOMAINS_DIRECTORY = "/authentication/domains";
    static final String  DOMAIN_DESCRIPTOR = "_MFDomainDescriptor";
    static final String  DOMAIN_DESC_TYPE = "MF_AUTHENTICATION_DOMAIN";
    private static final String  EXTERNAL_USER_TYPE = "MF_AUTHENTICATION_USER";
    private static final String  EXTERNAL_GROUP_TYPE = "MF_AUTHENTICATION_GROUP";
    private static final String  REFRESH_TYPE = "MF_REFRESH_TIME";

    private static final String  SPI_DESC_TYPE = "MF_MANAGEMENT_SPI";

    private static final String USER_GROUP_MEMBER_TYPE = "user";
    private static final String MEMBER_TYPE = "MEMBER_TYPE";
    private static final String MEMBER_NAME = "MEMBER_NAME";
    private static final String DOMAIN_NAME_ATT = "DOMAIN_NAME";
    static final String  DOMAIN_MGMT_SPI_ATT = "MGMT_SPI";
    static final String  DOMAIN_EXTERNAL_ATT = "EXTERNAL";
    private static final String  DOMAIN_CONNECTION_PARAM_ATT = "MGMT_SPI_CONNECTION_PARAMETERS";
    private static final String  EXTERNAL_USER_NAME_ATT = "USER_NAME";
    private static final String  EXTERNAL_USER_PASSWORD_ATT = "PASSWORD";
    private static final String  EXTERNAL_GROUP_NAME_ATT = "GROUP_NAME";
    private static final String  EXTERNAL_GROUP_MEMBERS_ATT = "GROUP_MEMBERS";
    private static final String  SPI_SOURCE_TYPE_ATT = "MGMT_SPI_NAME";
    private static final String  SPI_CLASS_NAME_ATT = "CLASS_NAME";
    private static final String  SPI_CLASSPATH_ATT = "CLASSPATH";
    private static final String  REFRESH_TIME_ATT = "RECENT_REFRESH_TIME";
    
    static final String EXTERNAL_DIR = "external";
    static final String EXTERNAL_USERS_DIR = EXTERNAL_DIR + "/_MFUsers";
    static final String EXTERNAL_GROUPS_DIR = EXTERNAL_DIR + "/_MFGroups";
        
	private DirectoryService m_ds;			// parent directory service, set in constructor
	private DSUpdater m_dsUpdater;     // DS updater object, created by the constructor
	private HashMap m_domains;         // domain id (String) -> DomainConfiguration
    private HashMap m_spis;			   // management SPI element id (String) -> MgmtSPIConfiguration  
    private ILogger m_logger;         // logger, set by the constructor
    private IDirIdentity[] m_domainIDs;   // array of configuration domain IDs
    private HashMap m_forbiddenDirs;
    
    // async periodic updates
    private ServiceMaintainer m_DSManagedUpdateThread;
    // true while the async updates are stopped
    private boolean m_isStopped = true;
    // true since the beginning of close()
    private boolean m_isClosing= false;
    private long m_updateFrequency;
    private long m_refreshFrequency;
    
    /**
     * AuthenticationConfigManager constructor
     * @param ds DirectoryService
     * @param logger ILogger
     * @throws DirectoryServiceException if there is a DS failure
     */
    AuthenticationConfigManager(DirectoryService ds, ILogger logger, boolean isRestrictedBackupDS)
    throws DirectoryServiceException
    {
        m_ds = ds;
        m_dsUpdater = new DSUpdater();
        m_logger = logger;

        // Integer.getInteger falls back to the default when the system property is missing or is
        // not a valid integer.
        int updateFrequencyInSeconds = Integer.getInteger("bradetec.ds.auth.updateFrequency", DEFAULT_UPDATE_FREQUENCY_SECS).intValue();
        int refreshFrequencyInSeconds = Integer.getInteger("bradetec.ds.auth.refreshFrequency", DEFAULT_REFRESH_FREQUENCY_SECS).intValue();
        m_ds.logMessage("Setting external security domain update frequency to " + updateFrequencyInSeconds + " seconds", 3);
        m_ds.logMessage("Setting external security domain refresh frequency to " + refreshFrequencyInSeconds + " seconds", 3);
        // Seconds to milliseconds; the product is an int before it is widened, so values above
        // about 2147483 s overflow. The default 600 gives 600000 ms.
        m_updateFrequency = updateFrequencyInSeconds*1000;
        m_refreshFrequency = refreshFrequencyInSeconds*1000;
        
        // getting the domains descriptors and SPI descriptprs from DS
        getDomainsFromDS();
        // per domain - get all info from it
        ArrayList needInitDomains = getNeedUpdateDomains();
        // per new or modified descriptor
        initDomains(INITIALIZE_DOMAIN_TIMEOUT,needInitDomains);   
        // A restricted backup DS still loads domains and their data but starts no periodic updates
        // or refresh thread, so m_isStopped stays true and connection-parameter changes are
        // ignored.
        if(!isRestrictedBackupDS)
        {
            createAsyncUpdates(m_updateFrequency);
        }    
    }
    
    @Override
    public void logMessage(String message, int severityLevel) {
        m_ds.logMessage(message, severityLevel);
    }

    @Override
    public void logMessage(String message, Throwable throwable, int severityLevel) {
        m_ds.logMessage(message, throwable, severityLevel);
    }

    @Override
    public void trace(int mask, String message)
    {
        m_ds.trace(mask, message);
    }

    @Override
    public void trace( int mask, String message, Throwable throwable )
    {
        m_ds.trace(mask, message, throwable);
    }
    
    /**
     * Reaction on change of domain configuration
     * @param domainDescriptorElement
     */
    public synchronized void modifyDomainConnectionParameters(IElement domainDescriptorElement)
    {
        if (m_isClosing)
        {
            return;
        }
        EntityName elementName = null;
        try
        {
            elementName = new EntityName(domainDescriptorElement.getIdentity().getName());
        }
        catch (ConfigException e)
        {
            m_ds.logMessage("Failure to get security domain configuration identity, trace follows...", e, 1);
            return;
        }
        String domainID = elementName.getParent();
        DomainConfiguration domainConf = (DomainConfiguration)m_domains.get(domainID);
        if (domainConf == null)
        {
            return;							// non-monitored domain
        }
        
        if (!domainConf.m_external)
        {
            return; 						// not an external source
        }
        
        if (m_isStopped)
	    {
	        m_ds.logMessage("Ignoring new connection parameters of security domain \"" +
	                        domainConf.m_name + "\", with configuration id \"" + domainConf.m_domainID + 
	                        "\" since the Directory Service is in a read-only state.",
	                        2);
	        return;
	    }	    
        
        IAttributeSet descAttributes = domainDescriptorElement.getAttributes();
        IAttributeSet connectionAttributes = (IAttributeSet) descAttributes.getAttribute(DOMAIN_CONNECTION_PARAM_ATT);
		HashMap newConnectionParameters = connectionAttributes == null ? null : connectionAttributes.getAttributes();
        if (!validConnectionParameters(newConnectionParameters))
        {
            m_ds.logMessage("The new connection parameters of security domain \"" + domainConf.m_name +
                    "\", with configuration id \"" + domainConf.m_domainID + "\" are invalid; the new parameters are ignored.",
                    2);
            return;
        }
        
        // Updates are stopped before disconnecting so no polling cycle or event uses the source
        // while it is replaced.
        stopAsyncUpdate(domainConf);
        
      	// Disconnect from the external source
       	close(domainConf);
       	
       	// Create an auth source again (even if there is connection failure)
       	domainConf.m_connectionParameters = newConnectionParameters;
        // Here the SPI instance is kept and only the source is rebuilt with the new parameters.
        createAuthSource(domainConf, m_logger);
        if (domainConf.m_externalSource == null) {
            m_ds.logMessage("Failed to connect with new connection parameters of security domain \""+
                    domainConf.m_name + "\", with configuration id \"" + domainConf.m_domainID + "\"",
                    2);
            m_ds.logMessage("Security domain \"" + domainConf.m_name + "\" is not being updated from the external source",
                            2);
            // A domain that cannot reconnect is dropped from m_domains, so no further updates or
            // refreshes touch it until it is reloaded.
            m_domains.remove(domainID);
   			return;
        }
        // Successful connect
        if (domainConf.m_eventListener != null) {
            try {
                // A timeout leaves the domain in place for the next update; any other failure
                // disconnects and removes it.
                updateAll(domainConf, ASYNC_UPDATE_TIMEOUT, true );
            } catch (Exception e) {
                if (!(e instanceof TimeoutException)) {
                    m_ds.logMessage("Failed to update security domain \"" + domainConf.m_name + 
                                    "\", trace follows...", e, 2);
                    close(domainConf);
                    m_domains.remove(domainID);
                }
            }
        }
        // Reached also after a timeout, so delayed events are replayed or polling resumes.
        startExternalAsyncUpdate(domainConf, m_updateFrequency);
    }
    
    /**
     * Checks whether source string contains any of special characters
     * @param src source string
     * @param chars array of restricted characters
     * @return boolean true if the source string contains any of given characters
     */
    private static boolean containsChar(String src, char [] chars) {
        // Null names count as containing no restricted characters; groups are checked for null
        // earlier.
        if (src == null) {
            return false;
        }
        for (int i = 0; i < chars.length; i++) {
            if (src.indexOf(chars[i]) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
	 * Checks whether two connection parameter sets are identical
	 * @param newParams - new parameters
	 * @param oldParams - old parameters
	 * @return true if there are identical, false otherwise
	 */
	private boolean equalConnectionParam(HashMap newParams, HashMap oldParams)
	{
		if (newParams == null && oldParams == null)
			return true;
		
		if (newParams == null)
			return false;
		
		if (oldParams == null)
			return false;
		
		if (newParams.size() != oldParams.size())
			return false;
		
		Iterator iterator = newParams.keySet().iterator();
		
		while (iterator.hasNext())
		{
			String key = (String )iterator.next();
			String newVal = (String) newParams.get(key);
			String oldVal = (String) oldParams.get(key);
			
			// Sizes are already equal, so matching every new key proves the maps are equal; a null
			// new value throws NullPointerException.
			if (oldVal == null)
				return false;
			else if (!newVal.equals(oldVal))
				return false;
		}
		
		return true;
	}
	
    /**
     * Checks if connection parameter set is valid
     *@param paramTable connection parameter set
     *@return true if connection parameter set is valid
     */
    private boolean validConnectionParameters(HashMap paramTable) {
    	// Null parameters pass; otherwise every value must be a String, so nested sets or other
    	// types are rejected.
    	if (paramTable == null) {
    		// null connection parameters are considered OK so that the SPI may decide
    		// whether they are acceptable or not
    		return true;
    	}
        Iterator params = paramTable.values().iterator();
        while (params.hasNext()) {
            if (!(params.next() instanceof String)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Updates users and groups of particular domain
     * @param domainConfig DomainConfiguration object
     * @param timeout long
     * @param updateRefreshElement boolean
     * @throws DirectoryServiceException if there is failure in directory service
     * @throws TimeoutException if there is timeout when querying from external source
     */
    private void updateAll(DomainConfiguration domainConfig, long timeout, boolean updateRefreshElement)
    throws DirectoryServiceException, TimeoutException 
    {
        updateExternalUsers(domainConfig, timeout);
        updateExternalGroups(domainConfig, timeout);
        if (updateRefreshElement) {
            updateRefreshElement(domainConfig);
        }
    }

    /**
     * Updates user information of particular domain
     * @param domainConfig  DomainConfiguration object
     * @param timeout long
     * @throws TimeoutException if there is timeout when querying from external source
     */
    private void updateExternalUsers(DomainConfiguration domainConfig, long timeout)
            throws TimeoutException {
        // A null result is treated as an empty source, which then clears every user in the
        // directory.
        IPasswordUser[] users = domainConfig.m_externalSource.getUsers(timeout);
        if (users == null) {
            users = new IPasswordUser[0];
        }
        String  domainUsersDir = domainConfig.m_domainID + "/" + EXTERNAL_USERS_DIR;
        IDirElement[] userElements = externalUsersToElements(users, domainUsersDir, domainConfig.m_name);
        try {
            // The delete list makes this a full replace: elements in the users directory missing
            // from this result are removed in the same import.
            m_dsUpdater.importFromList(userElements, new String[]  {domainUsersDir});
        }
        catch (Throwable t) {
            m_ds.logMessage("Failed to update external users for security domain \"" + domainConfig.m_name +
                            "\", trace follows...", t, 2);
        }
    }

    /**
     * Appends user information of particular domain
     * @param users array of IPasswordUser
     * @param domainConfig DomainConfiguration object
     */
    private void appendExternalUsers(IPasswordUser[] users, DomainConfiguration domainConfig) {
        if (users == null) {
            users = new IPasswordUser[0];
        }
        String  domainUsersDir = domainConfig.m_domainID + "/" + EXTERNAL_USERS_DIR;
        IDirElement[] userElements = externalUsersToElements(users, domainUsersDir, domainConfig.m_name);
        try {
            // With no delete list, listener updates only add or overwrite users and never remove
            // existing ones.
            m_dsUpdater.importFromList(userElements, null);
        } catch (Throwable t) {
            m_ds.logMessage("Failed to append external users for security domain \"" + domainConfig.m_name +
                            "\", trace follows...", t, 2);
        }
    }

    /**
     * Updates group information of particular domain
     * @param domainConfig DomainConfiguration object
     * @param timeout long
     * @throws TimeoutException if there is timeout when querying from external source
     */
    private void updateExternalGroups(DomainConfiguration domainConfig, long timeout)
            throws TimeoutException {
        IGroup[] groups = domainConfig.m_externalSource.getGroups(timeout);
        if (groups == null) {
            groups = new IGroup[0];
        }
        String domainGroupsDir = domainConfig.m_domainID + "/" + EXTERNAL_GROUPS_DIR;
        IDirElement[] groupElements = externalGroupsToElements(groups, domainGroupsDir, domainConfig.m_name);
        try {
            // Full replace of the groups directory, as for users.
            m_dsUpdater.importFromList(groupElements, new String[]  {domainGroupsDir});
        }
        catch (Throwable t) {
            m_ds.logMessage("Failed to update external groups for security domain \"" + domainConfig.m_name +
                            "\", trace follows...", t, 2);
        }
    }

    /**
     * Appends group information of particular domain
     * @param groups array of IGroup
     * @param domainConfig DomainConfiguration object
     */
    private void appendExternalGroups(IGroup[] groups, DomainConfiguration domainConfig) {
        if (groups == null) {
            groups = new IGroup[0];
        }
        String domainGroupsDir = domainConfig.m_domainID + "/" + EXTERNAL_GROUPS_DIR;
        IDirElement[] groupElements = externalGroupsToElements(groups, domainGroupsDir, domainConfig.m_name);
        try {
            m_dsUpdater.importFromList(groupElements, null);
        }
        catch (Throwable t) {
            m_ds.logMessage("Failed to append external groups for security domain \"" + domainConfig.m_name +
                            "\", trace follows...", t, 2);
        }
    }

    /**
     * Deletes auth elements of particular domain
     * @param princNames String array of principal names
     * @param domainConfig DomainConfiguration object
     * @param dirName name of the external users or groups directory
     */
    private void deleteExternalPrincipals(String[] princNames, DomainConfiguration domainConfig, String dirName) {
        try {
            m_dsUpdater.deleteElements(externalPrincipalToElementNames(princNames, domainConfig.m_domainID + "/" + dirName));
        }
        catch (Throwable t) {
            m_ds.logMessage("Failed to delete external principals for security domain \"" + domainConfig.m_name +
                            "\", trace follows...", t, 2);
        }
    }

    /**
     * Returns principal element names which are correctly converted
     * @param principalNames principal names to be converted
     * @param domainUsersDir user directory under given domain
     * @return converted principal names (String array)
     */
    private String[] externalPrincipalToElementNames(String[] principalNames, String domainUsersDir) {
        // Each principal becomes domainDir/name, the same path scheme the element conversions use.
        String[] result = new String[principalNames.length];
        for (int i = 0; i < principalNames.length; i++) {
            result[i] = domainUsersDir + "/" + principalNames[i];
        }
        return result;
    }

    /**
     * Converts external group entries into DS elements. Ignore group if its name is empty,
     * if its name contains invalid character, or if it's a duplicate one
     * @param groups IGroup array
     * @param domainGroupsDir domain specific group directory name
     * @param domainName name of domain
     * @return IDirElement array for DS elements representing groups
     */
    private IDirElement[] externalGroupsToElements(IGroup[] groups, String domainGroupsDir, String domainName)
    {
        ArrayList groupsList = new ArrayList();
        HashMap duplicationDetection = new HashMap();
        for (int i=0; i<groups.length; i++)
        {
            IPasswordUser[] groupUsers = groups[i].getGroupUsers();
            if (groupUsers == null)
                groupUsers = new IPasswordUser[0];
            String groupName = groups[i].getName();
            if (groupName == null || groupName.trim().length() == 0)
            {
            	m_ds.logMessage("An empty group name was received from external source of domain \""
            					+ domainName + "\" - ignoring this group (name \"" + groupName
            					+ "\", idx " + i + ")", 2 );					
				continue;
            }
            // Map.put returns the previous value, so a non-null result means the name was already
            // seen and only the first group with that name is kept.
            if (duplicationDetection.put(groupName, Boolean.TRUE) != null) {
                m_ds.logMessage("A duplicate group \"" + groupName + 
                                "\"  was received from external source of domain \""
                                + domainName + "\" - ignoring the second one", 2);					
                continue;
            }
            if (containsChar(groupName, GROUP_RESTRICTED_CHARS)) {
                m_ds.logMessage("Group name \"" + groupName + 
                                "\"  contains one of the following restricted characters \"" + 
                                (new String(GROUP_RESTRICTED_CHARS)) + "\" - ignoring this group", 2);                    
                continue;
            }

            String elementName = domainGroupsDir + "/" + groupName;
            IDirElement groupElement = ElementFactory.createElement(elementName, EXTERNAL_GROUP_TYPE, "107");
            IAttributeSet groupAttributes = groupElement.getAttributes();
            try
            {
            	groupAttributes.setStringAttribute(EXTERNAL_GROUP_NAME_ATT, groupName);
            	IAttributeSet membersSet = groupAttributes.createAttributeSet(EXTERNAL_GROUP_MEMBERS_ATT);
            	for (int j = 0; j < groupUsers.length; j++)
            	{
					String userName = groupUsers[j].getName();
					// Each member is a nested attribute set keyed by the user name, so duplicate
					// members in one group share one entry.
					IAttributeSet member = membersSet.createAttributeSet(userName);
					member.setStringAttribute(MEMBER_NAME, userName );
					member.setStringAttribute(MEMBER_TYPE, USER_GROUP_MEMBER_TYPE);
            	}
                groupsList.add(groupElement.doneUpdate());
			} 
            catch (Throwable t)
			{
				// should never happen!
            	throwError(t);
			}
        }
        IDirElement[] result = new IDirElement[groupsList.size()];
        groupsList.toArray(result);
        return result;
    }

    /**
     * Converts external user entries into DS elements. Ignore user if its name
     * contains an invalid character or if it is a duplicate
     * @param users IPasswordUser array
     * @param domainUsersDir user directory name (specific for the domain)
     * @param domainName name of domain
     * @return IDirElement array for DS elements representing users
     */
    private IDirElement[] externalUsersToElements(IPasswordUser[] users, String domainUsersDir, String domainName)
    {
        ArrayList usersList = new ArrayList();
        HashMap duplicationDetection = new HashMap();
        for (int i=0; i<users.length; i++)
        {
        	String userName = users[i].getName();
            // Only the first user with a given name is kept; unlike groups, user names are not
            // checked for null or blank.
            if (duplicationDetection.put(userName, Boolean.TRUE) != null)
            {
				m_ds.logMessage("A duplicate User \"" + userName + 
				                "\"  was received from external source of domain \""
                                + domainName + "\" - ignoring the second one", 2);					
                continue;
            }
			if (containsChar(userName, USER_RESTRICTED_CHARS))
			{
				m_ds.logMessage("User name \"" + userName + 
				                "\"  contains one of the following restricted characters \"" + 
				                (new String(USER_RESTRICTED_CHARS)) + "\" - ignoring this user", 2);					
				continue;
			}
        	byte[] password = users[i].getPassword();
            String elementName = domainUsersDir + "/" + userName;
            IDirElement userElement = ElementFactory.createElement(elementName, EXTERNAL_USER_TYPE, "107");
            IAttributeSet userAttributes = userElement.getAttributes();
            try
            {
            	userAttributes.setStringAttribute(EXTERNAL_USER_NAME_ATT, userName);
            	userAttributes.setBytesAttribute(EXTERNAL_USER_PASSWORD_ATT, password);
                usersList.add(userElement.doneUpdate());
			} 
            catch (Throwable t)
			{
            	// should never happen!
            	throwError(t);
			}
        }
        IDirElement[] result = new IDirElement[usersList.size()];
        usersList.toArray(result);
        return result;
    }
    
    /**
     * Creates a DS element, which stores the recent refresh time
     * @param elementName String
     * @return IBasicElement object
     */
    private IBasicElement createRefreshElement(String elementName)
    {
        IDirElement element = ElementFactory.createElement(elementName, REFRESH_TYPE, "107");
        IAttributeSet attributes = element.getAttributes();
        try
        {
        	// A zero refresh time marks the domain as needing a full update; getNeedUpdateDomains
        	// checks for it.
        	attributes.setLongAttribute(REFRESH_TIME_ATT, new Long(0) );
            return element.doneUpdate();
		} 
        catch (Throwable t)
		{
        	// should never happen
            throwError(t);
            return null;
		}
    }

    /**
     * Gets the refresh time from the Element
     * @param element IElement object
     * @return long value of refresh time
     */
    private long getRefreshTime(IElement element)
    {
        IAttributeSet attributes = element.getAttributes();
        // Assumes the attribute exists and is a Long; otherwise this throws NullPointerException
        // or ClassCastException.
        return ((Long) attributes.getAttribute(REFRESH_TIME_ATT)).longValue();
    }
    
    /**
     * Updates the refresh element in the domain with the current time
     * @param domainConfig DomainConfiguration object
     */
    private void updateRefreshElement(DomainConfiguration domainConfig)
    {
        try
        {
            IDirElement element = m_ds.getElement(domainConfig.m_domainID + "/" + MF_REFRESH_ELEMENT, true);
            IAttributeSet attributes = element.getAttributes();
            attributes.setLongAttribute(REFRESH_TIME_ATT, new Long( System.currentTimeMillis() ));
            m_dsUpdater.setElement(element.doneUpdate());
        }
        catch (Throwable t) {
            // A version conflict on the refresh element is skipped without logging, since another
            // write updated it in between.
            if (t instanceof VersionOutofSyncException) {
                // silently ignored
                return;
            }
			m_ds.logMessage("Failed to update refresh element for security domain \"" + domainConfig.m_name +
	                        "\", trace follows...", t, 2);
        }
    }
    
    /**
     * Throws an Error cause by unexpected Throwable
     * @param t Throwable
     */
    private void throwError(Throwable t)
    {
		m_ds.logMessage("Security domain management failure, trace follows...", t, 2 );
		// The cause is attached so the original failure stays in the stack trace of the Error.
		Error e = new Error ("Security domain management failure, see cause");
		e.initCause(t);
		throw e;
    }    
    
    /**
     * Gets the domain IDs from directory service
     * @throws DirectoryServiceException if there is any DS failure
     */
    private void getDomainsFromDS() throws DirectoryServiceException
    {
		m_domains = new HashMap();
		m_spis = new HashMap();
		
        try
		{
        	// A missing domains directory is not an error: the manager starts with no domains.
        	m_domainIDs = m_ds.listDirectories(DOMAINS_DIRECTORY);
		}
        catch (DirectoryServiceException e)
		{
			// no domains directory - no domains to manage
            m_domainIDs = new IDirIdentity[0];
            m_ds.trace(64, "AuthenticationConfigManager: No \"" + DOMAINS_DIRECTORY + "\" directory.");
            return;
		}
        // per domain - get all info from it
        for (int i = 0; i < m_domainIDs.length; i++)
        {
            String domainID = m_domainIDs[i].getName();
			getDomainsFromDS( domainID);
        }
    }

    private void getDomainsFromDS(String domainID) throws DirectoryServiceException
    {
        // get domain descriptor
        String descriptorName = domainID + "/" + DOMAIN_DESCRIPTOR;
        IElement domainDescriptor = m_ds.getElement( descriptorName, false);
        if (domainDescriptor == null)
        {
        	// no domain descriptor - cannot handle this domain
            m_ds.logMessage( "Could not find the domain decriptor for the \"" + domainID + "\" domain", 2);
            return;
        }
		DomainConfiguration domainConf = getDomainConfFromElement(domainDescriptor, domainID);
		if (domainConf == null)
			return;
		// SPI configurations are cached by descriptor reference, so domains sharing an SPI load
		// its class only once; each domain still gets its own instance.
		MgmtSPIConfiguration spiConfig = (MgmtSPIConfiguration) m_spis.get(domainConf.m_mgmtSpiRef);
		if (domainConf.m_external && spiConfig == null)
		{
	        IElement spiDescriptor = m_ds.getElement( domainConf.m_mgmtSpiRef, false);
	        if (spiDescriptor == null)
	        {
	        	// no SPI descriptor - cannot create an SPI instance
	            m_ds.logMessage( "Could not find the \"" + domainConf.m_mgmtSpiRef + "\" configuration", 2);
				logDomainFailure(domainConf.m_name);
	            return;
	        }
			spiConfig = getSPIConfFromElement(spiDescriptor);
			if (spiConfig == null)
			{
				logDomainFailure(domainConf.m_name);
				return;
			}
			else
			{
		        spiConfig.m_spiClass = getSPIClass(spiConfig.m_className, spiConfig.m_classpath);
		        if (spiConfig.m_spiClass == null)
		        {
					logDomainFailure(domainConf.m_name);
		            return;
		        }	
		        m_spis.put(domainConf.m_mgmtSpiRef, spiConfig);
			}
		}
		
		if (domainConf.m_external)
		{
	        // construct the SPI instance and source
	        domainConf.m_managementInstance = getSPIInstance( spiConfig.m_spiClass);
	        if (domainConf.m_managementInstance == null)
	        {
				logDomainFailure(domainConf.m_name);
	            return;
	        }
	      
	        createAuthSource(domainConf, m_logger);
	        if (domainConf.m_externalSource == null)
	        {
				logDomainFailure(domainConf.m_name);
	            return;
	        }			
		}
        
        // Only domains that loaded fully are stored; an external domain whose source could not be
        // created is never put here.
        m_domains.put(domainID, domainConf);
    }

    ArrayList getNeedUpdateDomains() throws DirectoryServiceException
    {
        m_forbiddenDirs = new HashMap();
        ArrayList needUpdateDomains = new ArrayList();
        
        for (int i = 0; i < m_domainIDs.length; i++)
        {
            String domainID = m_domainIDs[i].getName();
            String domainIDToUpdate = getNeedUpdateDomains(domainID,false);
            if(domainIDToUpdate !=null)
            {
                needUpdateDomains.add(domainIDToUpdate);
            }
                
        }
        return needUpdateDomains;        
    }
    
    void createExternalDirectories(String domainID) throws DirectoryServiceException {
        String externalDir = domainID + "/" + EXTERNAL_DIR;
        String domainUsers = domainID + "/" + EXTERNAL_USERS_DIR;
        String domainGroups = domainID + "/" + EXTERNAL_GROUPS_DIR;

        //combine the _MFUsers and _MFGroups list for identifying forbidden directory access
        m_forbiddenDirs.put(domainUsers,Boolean.TRUE);
        m_forbiddenDirs.put(domainGroups,Boolean.TRUE);

        if (!m_ds.directoryExists(externalDir)) {
            m_ds.createDirectory(externalDir);
        }
        if (!m_ds.directoryExists(domainUsers))
        {
            m_ds.createDirectory(domainUsers);
        }
        if (!m_ds.directoryExists(domainGroups)) {
            m_ds.createDirectory(domainGroups);
        }
    }

    private String getNeedUpdateDomains(String domainID,boolean reloadExternalAuthenticationDomain) throws DirectoryServiceException
    {
        DomainConfiguration domainConf = (DomainConfiguration) m_domains.get(domainID);
        if (domainConf == null || !domainConf.m_external)
        {
            return null;                    // not an external domain
        }
        if(domainConf.m_external )
        {
            createExternalDirectories(domainID);

            String refreshElementName = domainID + "/" + MF_REFRESH_ELEMENT;
            IElement refreshElement = m_ds.getElement( refreshElementName, false);
            if (refreshElement == null)
            {
                // on reload the element is written through the authorized updater
                if(reloadExternalAuthenticationDomain)
                {
                    // On reload this goes through the DS updater so the thread is authorized for
                    // the write; at startup the direct write is used.
                    m_dsUpdater.setElement(createRefreshElement(refreshElementName));
                }
                else
                {                    
                    m_ds.setElement(createRefreshElement(refreshElementName), null);
                }    
                
                //create a refresh element with zero time for full update
                return domainID;
            }
            else if (getRefreshTime(refreshElement) == 0 )
            {
                return domainID;
            }
            else
            {
                // Event-driven domains always get a full update at start, because changes made
                // while not listening were missed; polled domains with a non-zero refresh time do
                // not.
                if (domainConf.m_eventListener != null)
                {
                    return domainID;
                }
                else
                return null;
            }
        }
        return null;
    }

    /**
     * Updates the authentication infromation from the external source for the external domains 
     * @param timeout long
     * @param newDomains ArrayList
     */
    void initDomains(long timeout, ArrayList newDomains)
    {
        ArrayList failedDomains = new ArrayList();
		// per domain - get/init all info from it
        for (int i = 0; i < newDomains.size(); i++)
        {
            String domainID = (String) newDomains.get(i);
			DomainConfiguration domainConf = (DomainConfiguration) m_domains.get(domainID);
            if (domainConf == null || !domainConf.m_external)
            {
				continue;									// non-external domain
            }
            try
            {
                updateAll(domainConf, timeout, true);
            } catch (Exception e) {
                if (e instanceof TimeoutException) {
                    m_ds.logMessage("Failed to initialize security domain \"" + domainConf.m_name + 
                                    "\" due to timeout", 2);
                }
                else {
                    m_ds.logMessage("Failed to initialize security domain \"" + domainConf.m_name + 
                                    "\", trace follows...", e, 2);
                }
                // Failed domains are collected and removed after the loop, not removed during the
                // iteration.
                failedDomains.add(domainID);
                continue;
            }
        }
        // remove failed domains
        for (int i=0; i<failedDomains.size(); i++) {
            DomainConfiguration domainConfig = (DomainConfiguration) m_domains.remove(failedDomains.get(i));
            close(domainConfig);
        }
    }

    /**
     * Creates AuthSource object from given domain configuration
     * @param domainConf DomainConfiguration object
     * @param logger ILogger object
     */
    private void createAuthSource(DomainConfiguration domainConf, ILogger logger)
	{
        try
		{
            domainConf.m_externalSource = new AuthSource(domainConf.m_managementInstance, 
            			domainConf.m_name, domainConf.m_connectionParameters, this);
			// register listener
			EventListener listener = new EventListener(domainConf);
			// If the source declines the listener, the domain has no m_eventListener and falls
			// back to polling.
			if (domainConf.m_externalSource.registerListener(listener))
			{
				domainConf.m_eventListener = listener;
			}
			else
			{
				domainConf.m_eventListener = null;
			}
            // make the first connection
			domainConf.m_externalSource.connect();
		} 
        catch (Throwable throwable)
		{
            // connection failure (or worse)
			m_ds.trace(64, "SPI failure, trace follows...", throwable );
            // On any failure both fields are cleared; callers treat a null m_externalSource as a
            // failed domain.
            domainConf.m_externalSource = null;
            domainConf.m_eventListener = null;
		}
	}

	/**
	 * Prints warning for domain load failure
	 * @param domainName String 
	 */
	private void logDomainFailure(String domainName)
	{
		m_ds.logMessage("Could not load the \"" + domainName + "\" domain", 2);
	}
	
    /**
     * Gets the Class object corresponding to the given class name
     * @param className String
     * @param classpathList list of attributes
     * @return Class object corresponding to the class name
     */
    private Class getSPIClass(String className, IAttributeList classpathList)
    {
        try
        {
        	return m_ds.loadClass( className, DirectoryService.listToClasspath(classpathList));
        }
        catch (Throwable t)
        {
            m_ds.logMessage( "Could not load SPI authentication management class \"" + 
                                    className + "\", trace follows...", t, 1 ); 
            return null;
        }
    }
    
    /**
     * Gets the SPI instance of given Class
     * @param spiClass
     * @return IManagement object
     */
    private IManagement getSPIInstance(Class spiClass)
    {
        try
        {
            Object SPIInstance = spiClass.newInstance();
            if (!(SPIInstance instanceof IManagement))
            {
                m_ds.logMessage( spiClass.getName() + " does not implement the authentication management SPI interface", 
                                 1 ); 
                return null;
            }
            return (IManagement) SPIInstance;
        }
        catch (Throwable t)
        {
            m_ds.logMessage( "Could not create an instance of an authentication management class \"" + 
                                    spiClass.getName() + "\", trace follows...", t, 1 ); 
            return null;
        }
    }
    
    /**
	 * starts the thread which refreshs the DS managed domains
	 * @return ServiceMaintainer object
	 */
    private ServiceMaintainer startRefreshElementThread()
    {
        ServiceMaintenance dsMaintenance = new ServiceMaintenance()
        {
            @Override
            public Exception doMaintenance()
            {
                updateRefreshElements();
                return null;
            }

            @Override
            public void onAccessibilityChange(boolean isAccessible)
            {
                
            }
        };
        return new ServiceMaintainer("Element Refresher", dsMaintenance, m_refreshFrequency, false );
    }

    private void updateRefreshElements()
    {
        Iterator domains = m_domains.values().iterator();
        while(domains.hasNext())
        {
            DomainConfiguration domainConf = (DomainConfiguration) domains.next();
            // Only connected event-driven domains get a new refresh time; polled domains refresh
            // their element from updateExternalDomain instead.
            if(domainConf.m_eventListener != null && domainConf.m_externalSource.isConnected())
            {
                updateRefreshElement(domainConf);
            }
        }
    }
    
    String[] getExternalDomainsDescriptors()
    {
        ArrayList externalDescNames = new ArrayList();
        Iterator domains = m_domains.values().iterator();
        while(domains.hasNext())
        {
            DomainConfiguration domainConf = (DomainConfiguration) domains.next();
            if(domainConf.m_external )
            {
                externalDescNames.add(domainConf.m_domainID +"/"+DOMAIN_DESCRIPTOR);
            }
        }
        String[] result = new String[externalDescNames.size()];
        externalDescNames.toArray(result);
        return result;
        
    }

    
    /**
     * Initializes the closing down of a domain
     * @param domainID String
     */
    void startClosingDomain(String domainID)
    {
		// Registers the calling thread and leaves it authorized until endClosingDomain, so deletes
		// of the protected external directories during domain removal pass okToDeleteDir; the two
		// calls must be paired on the same thread.
		m_dsUpdater.registerThread();
        DomainConfiguration domainConf = (DomainConfiguration) m_domains.get(domainID);
        if (domainConf == null || !domainConf.m_external)
        {
			return ;									// non-external domain
        }
        stopAsyncUpdate(domainConf);
      	// Disconnect from the external source
       	close(domainConf);
    
        m_domains.remove(domainID);
        return;
	}
    
	/**
	 * Finalizes the closing procedure
	 */
    void endClosingDomain()
    {
		// Must run on the same thread that called startClosingDomain, since registration is keyed
		// by Thread.currentThread().
		m_dsUpdater.unregisterThread();
    }

    /**
     * Starts async DS updates for particular domain
     * @param domainConf DomainConfiguration
     * @param frequency long
     */
    private void startExternalAsyncUpdate(DomainConfiguration domainConf, long frequency)
    {
        // changes are notified through the listener: just apply the delayed events
        if (domainConf.m_eventListener != null)
        {
            // Event-driven domains need no polling thread; ending delay mode replays the events
            // queued since the last startDelay.
            domainConf.m_eventListener.stopDelay();
            return;
        }
        
        // No async notifications of changes: query periodically
        ServiceMaintenance dsMaintenance = new ServiceMaintenance()
        {
            @Override
            public Exception doMaintenance(String domainID) {
                // Runs on the maintainer's thread, which looks up the domain by ID on each cycle;
                // a domain removed from m_domains gives null here.
                return updateExternalDomain((DomainConfiguration) m_domains.get(domainID));
            }        
            
            @Override
            public Exception doMaintenance() {
                m_ds.logMessage("startExternalAsyncUpdate.doMaintenance() shold never be called", 1);
                return null;
            }
            
            @Override
            public void onAccessibilityChange(boolean isAccessible) {
                if (isAccessible) {
                    m_ds.trace(64, "External authentication information update started");
                }
                else {
                    m_ds.trace(64,
                               "External authentication information update failed - retrying...");
                }
            }
        };

        // Polling maintainer for sources that cannot push changes; it runs updateExternalDomain
        // every 'frequency' ms with this domain ID.
        domainConf.m_externalUpdateThread = new ServiceMaintainer(dsMaintenance, frequency, false  ,domainConf.m_domainID);
    }   
  
    
    /**
     * Performs a full update of all the information from the external source for a particular domain
     * @param domainConfig DomainConfiguration object
     * @return Exception object
     */
    private Exception updateExternalDomain(DomainConfiguration domainConfig)
    {
        try
        {
            long timeNow = System.currentTimeMillis();
            long timeSinceLastUpdate = timeNow - domainConfig.m_lastUpdateThreadRefresh;
            // The refresh element is rewritten only when at least m_refreshFrequency has passed
            // since it was last written; with the defaults of 600 s and 2400 s that is about every
            // fourth update cycle.
            boolean needRefresh = (timeSinceLastUpdate>=m_refreshFrequency);
        	updateAll (domainConfig, ASYNC_UPDATE_TIMEOUT, needRefresh);
            if (needRefresh) { 
                // The timestamp moves forward only when a refresh was actually written, so a
                // failing updateAll retries the refresh on the next cycle.
                domainConfig.m_lastUpdateThreadRefresh = timeNow;
            }
        } 
        catch (Exception e)
        {
        	return e;
        }
        return null; 
    }
    
    /**
     * Stops async updates
     */
    synchronized void stopAsyncUpdates()
    {
    	// Set first so concurrent modifyDomainConnectionParameters calls, which are serialized on
    	// this monitor, see the stopped state.
    	m_isStopped = true;

        if (m_DSManagedUpdateThread != null)
        {
            m_DSManagedUpdateThread.close();
            try {
                // Waits for the refresher thread to end so it does not write refresh elements
                // after updates are stopped.
                m_DSManagedUpdateThread.join();
            } catch (InterruptedException ignore) {}
            m_DSManagedUpdateThread = null;
        }

        // stop all async updates, wait for ending
        Iterator domains = m_domains.values().iterator();
        while (domains.hasNext())
        {
			DomainConfiguration domainConfig = (DomainConfiguration) domains.next();
			stopAsyncUpdate(domainConfig);
		}        
    }
    
    /**
     * Stops async updates of a domain
     * @param domainConfig DomainConfiguration object
     */
    synchronized void stopAsyncUpdate(DomainConfiguration domainConfig)
    {
        // A domain has either a polling thread or an event listener, never both, because
        // startExternalAsyncUpdate returns early when a listener exists.
        if (domainConfig.m_externalUpdateThread != null)
        {
            // has external update thread:
            // cancel the thread and wait for it to end
            domainConfig.m_externalUpdateThread.close();
            try {
                // Waits for an in-progress update to finish so close() or a reconnect does not
                // disconnect the source mid-import.
                domainConfig.m_externalUpdateThread.join();
            } catch (InterruptedException ignore) {}
            domainConfig.m_externalUpdateThread = null;
        }
        else if (domainConfig.m_eventListener != null)
        {
            // changes will now be queued until the delay is stopped
        	domainConfig.m_eventListener.startDelay();
        }
    }
    
	/**
	 * Creates async update with the configured update frequency
	 */
    void createAsyncUpdates()
    {
        createAsyncUpdates(m_updateFrequency);
    }
	
	/**
	 * Creates async update with the specified frequency
	 * @param frequency long in milliseconds
	 */
    private synchronized void createAsyncUpdates(long frequency)
    {
    	// Cleared before the threads start; modifyDomainConnectionParameters ignores changes while
    	// this is true.
    	m_isStopped = false;

		// instead of immediate update: create update threads where needed
        Iterator domains = m_domains.values().iterator();
        boolean needRefreshThred = false;
        while (domains.hasNext())
        {
			DomainConfiguration domainConf = (DomainConfiguration) domains.next();
            if (domainConf.m_external)
			{
				startExternalAsyncUpdate(domainConf, frequency);
                if (domainConf.m_eventListener != null)
                {
                    // thread will be used only if there is at least one domain with event listener
                    needRefreshThred = true;
                }
			}
        }
        // The refresh thread only touches domains with an event listener, so it is not created
        // when there are none.
        if(needRefreshThred)
        {
            m_DSManagedUpdateThread = startRefreshElementThread();
        }
    }

    /**
     * Closes the configuration manager, stops asynchronous authentication update
     */
    synchronized void close()
    {
    	// Makes later modifyDomainConnectionParameters calls return at once, so no domain
    	// reconnects after shutdown starts.
    	m_isClosing = true;

        // stop all async updates, wait for ending
		stopAsyncUpdates();
        
        Iterator domains = m_domains.values().iterator();
        while (domains.hasNext())
        {
			DomainConfiguration domainConfig = (DomainConfiguration) domains.next();
			close(domainConfig);
		}
     }
    
    /**
     * Disconnect from the external source
     * @param domainConfig DomainConfiguration
     */
    private void close(DomainConfiguration domainConfig)
    {
        if (!domainConfig.m_external)
        {
        	return;									// non-external domain
        }
        
        if (domainConfig.m_externalSource != null)
        {
            domainConfig.m_externalSource.disconnect();
        }
        domainConfig.m_externalSource = null;
    }
    
    /**
     * converted Configuration to String
     * @return String representing Configuration object
     */
    @Override
    public String toString()
    {
		String result = "";
		if (!m_spis.isEmpty())
		{
			result += "Management SPIs:" + IContainer.NEWLINE;
		}
		Iterator spis = m_spis.values().iterator();
		while (spis.hasNext())
		{
			MgmtSPIConfiguration spiConfig = (MgmtSPIConfiguration) spis.next();
			result += spiConfig.m_sourceType + " " + spiConfig.m_className + IContainer.NEWLINE;
		}
		if (!m_domains.isEmpty())
		{
			result += IContainer.NEWLINE + "Domains:" + IContainer.NEWLINE;
		}
        Iterator domains = m_domains.values().iterator();
        while (domains.hasNext())
        {
			DomainConfiguration domainConfig = (DomainConfiguration) domains.next();
			result += domainConfig.m_name 
			+ (domainConfig.m_external ? " 'external' " : " 'DS managed' ") 
			+ (domainConfig.m_mgmtSpiRef != null ? domainConfig.m_mgmtSpiRef : "") 
			+ " " + IContainer.NEWLINE;
		}
		if (!m_forbiddenDirs.isEmpty())
		{
			result += IContainer.NEWLINE + "Restricted Directories:" + IContainer.NEWLINE;
		}
        Iterator fDirs = m_forbiddenDirs.keySet().iterator();
        while (fDirs.hasNext())
		{
			result += (String) fDirs.next() + IContainer.NEWLINE;
		}        
        return result;
    }
    
    /**
     * Creates domain configuration from element
     * @param descElement IElement object
     * @param domainID String
     */
    private DomainConfiguration getDomainConfFromElement(IElement descElement, String domainID)
    {
        IElementIdentity descID = descElement.getIdentity();
        if (!descID.getType().equals(DOMAIN_DESC_TYPE))
        {
            m_ds.logMessage("\"" + descID.getName() + "\" has the wrong type. Should be \"" 
				+ DOMAIN_DESC_TYPE + "\"", 2 );
			return null;
        }
		IAttributeSet descAttributes = descElement.getAttributes();
		DomainConfiguration domainConfig = new DomainConfiguration();
		domainConfig.m_domainID = domainID;
		
		String name = (String) descAttributes.getAttribute(DOMAIN_NAME_ATT);
		// A missing name is shown as "?" in logs; a missing EXTERNAL flag means the domain is DS
		// managed.
		domainConfig.m_name = name == null ? "?" : name; 
		Reference spiRef = (Reference) descAttributes.getAttribute(DOMAIN_MGMT_SPI_ATT);
		domainConfig.m_mgmtSpiRef = spiRef == null ? null : spiRef.getElementName();
		Boolean external = (Boolean) descAttributes.getAttribute(DOMAIN_EXTERNAL_ATT);
		domainConfig.m_external = external == null ? false : external.booleanValue();
        IAttributeSet connectionAttributes = (IAttributeSet) descAttributes.getAttribute(DOMAIN_CONNECTION_PARAM_ATT);
		domainConfig.m_connectionParameters = connectionAttributes == null ? null : connectionAttributes.getAttributes();
        if (!validConnectionParameters(domainConfig.m_connectionParameters))
        {
            m_ds.logMessage("The connection parameters of domain \"" + domainConfig.m_name +
                    "\", with configuration id \"" + descID.getName() + "\" are not valid - must be of type String",
                    2);
            return null;
        }
		// An external domain with no SPI reference cannot be loaded, so it is rejected here.
		if (domainConfig.m_external && domainConfig.m_mgmtSpiRef == null)
		{
            m_ds.logMessage("Domain \"" + domainConfig.m_name +
                    "\", with configuration id \"" + descID.getName() + 
                    "\" is external. It does not contain reference to Management SPI class",
                    2);
            return null;
		}
        
        return domainConfig;
    }

    /**
     * Creates MgmtSPIConfiguration instance from element
     * @param descElement IElement object
     */
    private MgmtSPIConfiguration getSPIConfFromElement(IElement descElement)
    {
        IElementIdentity descID = descElement.getIdentity();
        if (!descID.getType().equals(SPI_DESC_TYPE))
        {
            m_ds.logMessage("\"" + descID.getName() + "\" has the wrong type. Should be \"" 
				+ SPI_DESC_TYPE + "\"", 2 );
			return null;
        }
		IAttributeSet descAttributes = descElement.getAttributes();
		MgmtSPIConfiguration spiConfig = new MgmtSPIConfiguration();
		
		String type = (String) descAttributes.getAttribute(SPI_SOURCE_TYPE_ATT);
		spiConfig.m_sourceType = type == null? "?" : type;
		spiConfig.m_className = (String) descAttributes.getAttribute(SPI_CLASS_NAME_ATT); 
		spiConfig.m_classpath = (IAttributeList) descAttributes.getAttribute(SPI_CLASSPATH_ATT);
        
        return spiConfig;
    }

	/**
	 * Checks whether the directory or element under it can be modified
	 * @param name EntityName object
	 * @throws DirectoryServiceException
	 */
	void okToModify(EntityName name) throws DirectoryServiceException
	{
        String parentDir = name.getParentEntity().getName();
        Thread thisThread = Thread.currentThread();
        // ServiceMaintainer threads and threads registered with m_dsUpdater bypass the checks, so
        // the periodic updaters and DSUpdater calls can write the external user and group
        // directories and the refresh element while other callers are rejected.
        if (!(thisThread instanceof ServiceMaintainer) && !m_dsUpdater.isAuthorized(thisThread))
        {
            if (m_forbiddenDirs.get(parentDir) != null)
            {
                throw new DirectoryServiceException("Elements under the \"" + parentDir + "\" directory cannot be modified.");
            }
            // The refresh element is protected by its base name in any directory, not only under
            // the domains directory.
            if (name.getBaseName().equals(MF_REFRESH_ELEMENT))
            {
                throw new DirectoryServiceException("\"" + MF_REFRESH_ELEMENT + "\" cannot be modified.");
            }
        }
	}

	/**
	 * Checks whether a directory can be deleted
	 * @param nameE EntityName object
	 * @throws DirectoryServiceException
	 */
	void okToDeleteDir(EntityName nameE) throws DirectoryServiceException
	{
        String name = nameE.getName();
        // The root and system directories can never be deleted, even by authorized threads.
        if (name.equals("/") || name.equals("/_MFSystem"))
        {
            throw new DirectoryServiceException("\"" + name + "\" cannot be deleted.");
        }
        
        // check configuration directories
        if (m_forbiddenDirs.get(name) != null && !m_dsUpdater.isAuthorized(Thread.currentThread()))
        {
            throw new DirectoryServiceException("The \"" + name + "\" directory cannot be modified.");
        }
	}

	/**
	 * Checks whether the directory or element under can be modified
	 * @param name String
	 * @throws DirectoryServiceException
	 */
	void okToModify(String name) throws DirectoryServiceException
	{
		try
			{
			okToModify(new EntityName(name));
		} 
		catch (ConfigException e)
			{
			throw new DirectoryServiceException(e.getMessage());
			}
	}

    /**
     * Reloads one domain: a missing refresh element is created through the authorized updater,
     * then the domain is initialized if it needs a full update.
     */
    Boolean reloadExternalAuthenticationDomain (String domainID)  throws DirectoryServiceException
    {                 
            // getting the domains descriptors and SPI descriptprs from DS
            getDomainsFromDS(domainID);
            // per domain - get all info from it
            ArrayList needUpdateDomains = new ArrayList();
            String domainIDToUpdate = getNeedUpdateDomains(domainID,true);
            if(domainIDToUpdate !=null)
            {
                needUpdateDomains.add(domainIDToUpdate);
            }
            // per new or modified descriptor
            initDomains(INITIALIZE_DOMAIN_TIMEOUT,needUpdateDomains);
            return Boolean.TRUE;
    }
    
     //////////////////////////////////////////////////////////////////////////////
    // Inner classes
    //////////////////////////////////////////////////////////////////////////////
    
    /**
     * Internal representation of a Domain
     */
    private final class DomainConfiguration
    {
		String m_name;								// domain name
		String m_domainID;							// domain configuration ID
    	String m_mgmtSpiRef;						// management SPI configuration id
    	boolean m_external;							// is this external source domain?
    	IManagement  m_managementInstance = null;		// management SPI instance
        HashMap m_connectionParameters = null;			// connection parameters
        AuthSource m_externalSource = null;				// monitored external source
		ServiceMaintainer m_externalUpdateThread = null;// periodic update maintainer
        EventListener m_eventListener = null;			// updates listener
        long m_lastUpdateThreadRefresh = 0;          //track last update thread cycle refresh
    }
	/**
	 * Internal representation of a Management SPI
	 */
    private final class MgmtSPIConfiguration
    {
		String m_sourceType;		// SPI provider type name
		String m_className;			// SPI class name
		IAttributeList m_classpath;	// classpath to where the SPI provider class can be found
		Class m_spiClass;			// Management SPI provider class (loaded)
    }
    
    /**
    * DS updater: an object to verify-authorize updates
    */
   private final class DSUpdater
   {
   		Hashtable m_authrizedThreads;	// threads are added and removed as they are authorized
   		
   		DSUpdater()
   		{
			m_authrizedThreads = new Hashtable();
   		}
   		
   		boolean isAuthorized(Thread thread)
   		{
   			return m_authrizedThreads.containsKey(thread);
   		}
   		
   		void registerThread()
   		{
   			// The key is the calling thread, so authorization lasts only for that thread and only
   			// until unregisterThread runs; a Hashtable is used because several threads can
   			// register at once.
   			m_authrizedThreads.put(Thread.currentThread(), Boolean.TRUE);
   		}

   		void unregisterThread()
   		{
   			m_authrizedThreads.remove(Thread.currentThread());
   		}

   		void importFromList(IDirElement[] elements, String[] deleteList) throws DirectoryServiceException
   		{
   			// Registration is wrapped in try/finally so a failed DS write never leaves the thread
   			// authorized, which would let later writes from that thread bypass okToModify.
   			try
   			{
				registerThread();
				m_ds.importFromList(elements, deleteList);
   			}
   			finally
   			{
   				unregisterThread();
   			}
   		}

   		void deleteElements(String[] names) throws DirectoryServiceException
   		{
   			try
   			{
				registerThread();
				m_ds.deleteElements(names);
   			}
   			finally
   			{
   				unregisterThread();
   			}
   		}

   		void setElement(IBasicElement element) throws DirectoryServiceException
   		{
   			try
   			{
				registerThread();
				m_ds.setElement(element, null);
   			}
   			finally
   			{
   				unregisterThread();
   			}
   		}
   	}
   
    /**
     * Internal listener for authentication information changes
     */
    private final class EventListener implements IAuthListener 
    {
    	final short UPDATE_USERS = 1;
    	final short UPDATE_GROUPS = 2;
    	final short DELETE_USERS = 3;
    	final short DELETE_GROUPS = 4;
        final short CONNECTION_RECOVERED = 5;
    	    
        private DomainConfiguration m_domainConfig;
    	private boolean m_delayMode;
    	private ArrayList m_events;

        /**
		 * Creates a new instance of the AuthenticationEventListener class.
		 */
		EventListener(DomainConfiguration  domainConfig)
		{
            m_domainConfig = domainConfig;
            // Listeners start in delay mode, so events arriving before startExternalAsyncUpdate
            // calls stopDelay are queued rather than written while the initial full update is
            // still running.
            m_delayMode = true;
            m_events = new ArrayList();
		}

		/**
		 * Applies all delayed events and stops the delay.
		 */
		synchronized void stopDelay()
		{
			// The flag is cleared before replaying so a queued CONNECTION_RECOVERED runs its
			// update instead of being queued again.
			m_delayMode = false;
			applyDelayedEvents();
		}

		/**
		 * Starts an event delay.
		 */
		synchronized void startDelay()
		{
			m_delayMode = true;
		}

        /**
		 * Called when the connection has been recovered after being interrupted.
		 */
        @Override
        public synchronized void connectionRecovered() {
        if (m_delayMode) {
            	m_events.add(new Event(CONNECTION_RECOVERED));
				return;
			}
			// Delay mode is switched on during the full update so events fired meanwhile are
			// queued, then replayed by stopDelay after the full snapshot is written.
			startDelay();
			try
			{
                AuthenticationConfigManager.this.updateAll(m_domainConfig, ASYNC_UPDATE_TIMEOUT, true);
			} 
            catch (Exception e)
			{
                if (!(e instanceof TimeoutException)) {
                    m_ds.logMessage("Failed to update domain \"" + m_domainConfig.m_name +
                                    "\" from external source, trace follows...", e, 2);
                }
			}
			// stopDelay replays events queued during the full update; applyDelayedEvents may in
			// turn call connectionRecovered again, which repeats the full update.
			stopDelay();
        }

		/**
		 * Called when there is an update to the user list.
		 */
		@Override
		public synchronized void updateUsers( IPasswordUser[] users ) 
		{
			if (m_delayMode)
			{
				m_events.add(new Event(users, UPDATE_USERS));
				return;
			}
            AuthenticationConfigManager.this.appendExternalUsers(users, m_domainConfig);
            AuthenticationConfigManager.this.updateRefreshElement(m_domainConfig);
		}

		/**
		 * Called when there is an update to the group list.
		 */
		@Override
		public synchronized void updateGroups( IGroup[] groups ) 
		{
			if (m_delayMode)
			{
				m_events.add(new Event(groups, UPDATE_GROUPS));
				return;
			}
            AuthenticationConfigManager.this.appendExternalGroups(groups, m_domainConfig);
            AuthenticationConfigManager.this.updateRefreshElement(m_domainConfig);
            
		}

		/**
		 * Called when there is an deletion of auth principals.
		 */
        @Override
        public synchronized void deletePrincipals( String[] principals, boolean isUsers) 
        {
        	if (m_delayMode)
        	{
        		// The deleted names go into the queue as the caller's own array object.
        		m_events.add(new Event(principals, isUsers ? DELETE_USERS : DELETE_GROUPS));
        		return;
			}
            AuthenticationConfigManager.this.deleteExternalPrincipals(principals, m_domainConfig,
            			isUsers ? EXTERNAL_USERS_DIR : EXTERNAL_GROUPS_DIR);
            AuthenticationConfigManager.this.updateRefreshElement(m_domainConfig);
    	}
             
		//////////////////////////////////////////////////////////////////////////////
		// Private methods
		//////////////////////////////////////////////////////////////////////////////
		    
        private void applyDelayedEvents()
        {
        	ArrayList events = m_events;
        	m_events = new ArrayList();
        	for (int i=0; i<events.size(); i++)
        	{
				Event event = (Event) events.get(i);
				switch (event.m_type)
				{
					case UPDATE_USERS:
						// Events are replayed in arrival order, so an update followed by a delete
						// of the same principal ends deleted.
						AuthenticationConfigManager.this.appendExternalUsers((IPasswordUser[]) event.m_data, m_domainConfig); 
						break;
					case UPDATE_GROUPS:
						AuthenticationConfigManager.this.appendExternalGroups((IGroup[]) event.m_data, m_domainConfig); 
						break;
					case DELETE_USERS:
						AuthenticationConfigManager.this.deleteExternalPrincipals((String[]) event.m_data, m_domainConfig,
											EXTERNAL_USERS_DIR); 
						break;
					case DELETE_GROUPS:
						AuthenticationConfigManager.this.deleteExternalPrincipals((String[]) event.m_data, m_domainConfig,
											EXTERNAL_GROUPS_DIR); 
						break;
                    case CONNECTION_RECOVERED:
                        // connectionRecovered runs a full updateAll, and because the flag is
                        // already off it runs now instead of being queued.
                        connectionRecovered();
				}
			}
			// The queue is replaced before the events are applied, and the refresh time is
			// written once for the whole batch instead of once per event.
			if (!events.isEmpty())
			{
                AuthenticationConfigManager.this.updateRefreshElement(m_domainConfig);
			}
	    }

        
        /**
		 * Internal representation of an event
		 */
		private final class Event 
		{
			Object m_data;
			short m_type;
			
			Event(Object data, short type)
			{
				m_data = data;
				m_type = type;
			}

            Event(short type)
            {
                m_data = null;
                m_type = type;
            }
		}
    }
}
