/*
 * Brings a directory store's domain configuration up to release "105". It first walks a chain of
 * version-specific upgrade steps looked up in UpgradeRegistry. It then stamps that release on
 * security domains, policies, SPIs and collections, rewrites the library of validators and console
 * plugins, and fixes the default domain element. The UpgradeEnv passed to each entry point is kept
 * in m_upgradeEnv and shared by every helper, which reach the store through its dsFileSystem,
 * dsAdmin and utils members. Both entry points read the starting release from the
 * "ds.release.version" property; preConnectUpgrade walks the same chain but calls each step's
 * preConnectUpgrade instead.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

import java.util.HashMap;

/**
 * Implements IMigrationProcess with two entry points. Each must store the environment before any
 * helper runs, because every helper dereferences m_upgradeEnv.
 */
public class DomainManager implements IMigrationProcess {

	/**
	 * Set at the start of upgrade and preConnectUpgrade and null until one of them runs, so the
	 * private helpers must not be called before that.
	 */
	UpgradeEnv m_upgradeEnv;
	
	/**
	 * The order matters: the versioned chain runs first, then the fixed stamping pass, the library
	 * rewrite and the default domain fix, all on the same environment. Any exception stops the
	 * remaining steps and propagates to the caller. The return value is always null.
	 */
	public String upgrade(UpgradeEnv upgradeEnv) throws Exception {
		
		m_upgradeEnv = upgradeEnv;

		// The cast assumes the property holds a String. If the registry has no step for this
		// value, performVersionedUpgrade throws before anything else runs.
		String release_version = (String)upgradeEnv.getProp("ds.release.version");
		performVersionedUpgrade(release_version);
		
		fixDomainPoliciesAndCollections();
		fix_MFLibrary();
		
		upgradeDomainElement();
		
		return null;
	}
	
	/**
	 * Runs only the pre-connect half of the version chain and does none of the stamping or library
	 * work that upgrade does.
	 */
	public void preConnectUpgrade(UpgradeEnv upgradeEnv) throws Exception {
		
		m_upgradeEnv = upgradeEnv;

		String release_version = (String)m_upgradeEnv.getProp("ds.release.version");
		performVersionedPreConnectUpgrade(release_version);
	}
	

	
	/***
	 * 
	 * Sets release version 105 on authentication domains, authorization policies,
	 * SPIs and collections, in a single transaction.
	 * 
	 */
	void fixDomainPoliciesAndCollections() throws Exception {
		if (m_upgradeEnv.isDEBUG()) {
			System.out.println("ConfigUpgrade.fixDomainPoliciesAndCollections");
		}
		
		// A fresh transaction is stored in the shared environment so it can be executed once all
		// element types are handled. The finally block clears it whether or not the work succeeds.
		m_upgradeEnv.m_curTransaction = m_upgradeEnv.dsFileSystem.createTransaction();
		try {
			Query query = new Query();
			query.setFrom(new FromElementType("MF_AUTHENTICATION_DOMAIN"));
			// Finds every authentication domain element by type. For each one, the domain's
			// descriptor, refresh time element, users and groups are stamped in turn.
			IDirElement[] domainEles = m_upgradeEnv.dsFileSystem.getFSElements(query, false);
			for (int i=0; i<domainEles.length; i++) {
				String domainLogicalName = domainEles[i].getIdentity().getName();
				
				if (m_upgradeEnv.isDEBUG()) {
					System.out.println("ConfigUpgrade.fixDomain...., domain logical name == " + domainLogicalName);
				}
	
				// Drops the last path segment to get the domain's folder, so "/a/b/c" gives
				// "/a/b". A name without any '/' would make lastIndexOf return -1, and substring
				// would then throw.
				String domainLogicalPath = domainLogicalName.substring(0, domainLogicalName.lastIndexOf("/"));
				m_upgradeEnv.getUtils().fixProductAndReleaseVersion(domainLogicalPath, "/_MFDomainDescriptor");
				
				try
				{
					// Any failure stamping the refresh time element is swallowed, so a domain
					// lacking that element does not stop the loop or the transaction.
					m_upgradeEnv.dsAdmin.setElementReleaseVersion(
							m_upgradeEnv.dsFileSystem.logicalToStorage(domainLogicalPath)+"/_MFRefreshTime", "105");
				}
				catch (Exception e) {
				}
				
				//users
				String storageName = m_upgradeEnv.dsFileSystem.logicalToStorage(domainLogicalName);
				// Keeps the trailing slash of the storage folder and appends the users folder
				// name, so storage name "/x/y/z" gives "/x/y/_MFUsers".
				String usersStoragePath = storageName.substring(0, storageName.lastIndexOf("/")+1) + "_MFUsers";
				query = new Query();
				query.setFrom(new FromDirectory(usersStoragePath));
				// Lists the users folder through dsAdmin by storage path and stamps each user
				// element. An empty folder simply leaves the loop with nothing to do.
				IDirElement[] users = m_upgradeEnv.dsAdmin.getElements(query, false);
				for (int j=0; j<users.length; j++) {
					m_upgradeEnv.dsAdmin.setElementReleaseVersion(users[j].getIdentity().getName(), "105");
				}
				
				//groups
				String groupsStoragePath = storageName.substring(0, storageName.lastIndexOf("/")+1) + "_MFGroups";
				// Groups are found the same way, in the sibling _MFGroups folder of the same
				// storage parent.
				query = new Query();
				query.setFrom(new FromDirectory(groupsStoragePath));
				IDirElement[] groups = m_upgradeEnv.dsAdmin.getElements(query, false);
				for (int j=0; j<groups.length; j++) {
					m_upgradeEnv.dsAdmin.setElementReleaseVersion(groups[j].getIdentity().getName(), "105");
				}
			}
	
			// Reuses the Query object left over from the domain loop; setFrom replaces its source
			// with the policy element type.
			query.setFrom(new FromElementType("MQ_AUTHORIZATION_POLICY"));
			IDirElement[] policyEles = m_upgradeEnv.dsFileSystem.getFSElements(query, false);
			for (int i=0; i<policyEles.length; i++) {
				String policyLogicalName = policyEles[i].getIdentity().getName();
				
				// Derives the parent folder the same way as for domains, here using a char
				// separator, and fixes the policy descriptor in that folder.
				String policyParentPath = policyLogicalName.substring(0, policyLogicalName.lastIndexOf('/'));
				m_upgradeEnv.getUtils().fixProductAndReleaseVersion(policyParentPath, "/_MQPolicyDescriptor");
				
				//ACLs
				String storageName = m_upgradeEnv.dsFileSystem.logicalToStorage(policyLogicalName);
				// ACL elements live in the _MQACLs folder next to the policy in storage and are
				// stamped one by one.
				String aliasStoragePath = storageName.substring(0, storageName.lastIndexOf("/")+1) + "_MQACLs";
				query = new Query();
				query.setFrom(new FromDirectory(aliasStoragePath));
				IDirElement[] aliases = m_upgradeEnv.dsAdmin.getElements(query, false);
				for (int j=0; j<aliases.length; j++) {
					m_upgradeEnv.dsAdmin.setElementReleaseVersion(aliases[j].getIdentity().getName(), "105");
				}
	
				//qop
				String qopStoragePath = storageName.substring(0, storageName.lastIndexOf("/")+1) + "_MQQoPs";
				// QoP elements are stamped from the sibling _MQQoPs folder in the same way.
				query = new Query();
				query.setFrom(new FromDirectory(qopStoragePath));
				IDirElement[] qops = m_upgradeEnv.dsAdmin.getElements(query, false);
				for (int j=0; j<qops.length; j++) {
					m_upgradeEnv.dsAdmin.setElementReleaseVersion(qops[j].getIdentity().getName(), "105");
				}
			}

			query.setFrom(new FromElementType("MF_AUTHENTICATION_SPI"));
			// Any failure while reading or fixing authentication SPIs is ignored. The remaining
			// element types are still processed and the transaction can still be executed.
			try {
				IDirElement[] spiEles = m_upgradeEnv.dsFileSystem.getFSElements(query, false);
				for (int i=0; i<spiEles.length; i++) {
					m_upgradeEnv.getUtils().fixProductAndReleaseVersion(spiEles[i].getIdentity().getName());
				}
			}
			catch(Exception e) {
				//ignored
			}

			query.setFrom(new FromElementType("MF_MANAGEMENT_SPI"));
			// Management SPIs get the same tolerant handling as authentication SPIs.
			try {
				IDirElement[] spiEles = m_upgradeEnv.dsFileSystem.getFSElements(query, false);
				for (int i=0; i<spiEles.length; i++) {
					m_upgradeEnv.getUtils().fixProductAndReleaseVersion(spiEles[i].getIdentity().getName());
				}
			}
			catch(Exception e) {
				//ignored
			}

			// Container and component collections are not wrapped in try blocks. A failure here
			// skips executeTransaction and propagates out of the method.
			query.setFrom(new FromElementType("MF_CONTAINER_COLLECTION"));
			IDirElement[] containerEles = m_upgradeEnv.dsFileSystem.getFSElements(query, false);
			for (int i=0; i<containerEles.length; i++) {
				m_upgradeEnv.getUtils().fixProductAndReleaseVersion(containerEles[i].getIdentity().getName());
			}

			query.setFrom(new FromElementType("MF_COMPONENT_COLLECTION"));
			IDirElement[] componentEles = m_upgradeEnv.dsFileSystem.getFSElements(query, false);
			for (int i=0; i<componentEles.length; i++) {
				m_upgradeEnv.getUtils().fixProductAndReleaseVersion(componentEles[i].getIdentity().getName());
			}
			if (m_upgradeEnv.isDEBUG()) {
				System.out.println("ConfigUpgrade.fixDomainPoliciesAndCollections committing transaction");
			}
			// Reached only when every step above returned normally; this executes the transaction
			// stored at the start of the method.
			m_upgradeEnv.dsFileSystem.executeTransaction(m_upgradeEnv.m_curTransaction);
		}
		finally {
			if (m_upgradeEnv.isDEBUG()) {
				System.out.println("ConfigUpgrade.fixDomainPoliciesAndCollections setting m_curTransaction to null");
			}
			// Clearing the shared field in finally means later code never sees a stale
			// transaction. After a failure, the transaction is cleared without ever being
			// executed.
			m_upgradeEnv.m_curTransaction = null;
		}
	}

	/**
	 * Upgrade MFLibrary to 8.5.  
	 */
	private void fix_MFLibrary() throws ConfigException, VersionOutofSyncException, DirectoryServiceException {
		// Each library entry is written or deleted by a separate dsAdmin or dsFileSystem call. If
		// one call throws, the changes made before it are not undone here.
		if (m_upgradeEnv.isDEBUG()) 
		{
			System.out.println("DomainManager.fix_MFLibary");
		}
		
		//////////////////////////////////////////////////////
		// validators
        //////////////////////////////////////////////////////
		
        // MQ trigger validator
        
		IDirElement curElement = ElementFactory.createElement("/_MFLibrary/validators/MQ_100_8.5", "MF_VALIDATOR", "100");
		// Validator elements are built fresh and written with setElement on every run, without
		// checking whether the element already exists. Each archive list holds a single jar.
		IAttributeSet curAttrSet = curElement.getAttributes();
		curAttrSet.setStringAttribute("VALIDATION_CLASS", "com.bradetec.mq.dstriggers.DeleteTrigger");
		curAttrSet.setStringAttribute("RELEASE_VERSION", "105");
		IAttributeList attrList = curAttrSet.createAttributeList("VALIDATOR_ARCHIVES");
		attrList.addStringItem("sonicfs:///System/DS/validators/MQ/8.5/MQtriggers.jar");
		m_upgradeEnv.dsAdmin.setElement(curElement.doneUpdate(), null);
        
		// MF trigger validator
		
		curElement = ElementFactory.createElement("/_MFLibrary/validators/MF_100_3.1", "MF_VALIDATOR", "100");
		// The second validator mirrors the first, with its own validation class and archive.
		curAttrSet = curElement.getAttributes();
		curAttrSet.setStringAttribute("VALIDATION_CLASS", "com.bradetec.mf.dstriggers.DeleteTrigger");
		curAttrSet.setStringAttribute("RELEASE_VERSION", "105");
		attrList = curAttrSet.createAttributeList("VALIDATOR_ARCHIVES");
		attrList.addStringItem("sonicfs:///System/DS/validators/MF/8.5/MFtriggers.jar");
		m_upgradeEnv.dsAdmin.setElement(curElement.doneUpdate(), null);

		
		//////////////////////////////////////////////////////
		// plugins
		//////////////////////////////////////////////////////
		
		// MQ
		
		//MQ 6.1
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/MQ_ROOT_100_61", null);
		// After the retired plugin entry is removed from the library, the matching jar element in
		// the file system, if present, has its blob detached before the element is deleted. A null
		// lookup means there is no jar, and that step is skipped. The same pattern repeats for
		// each retired plugin below.
		IDirElement curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginMQ61.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginMQ61.jar");
		}

		//MQ 7.0
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/MQ_ROOT_101_70", null);
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginMQ70.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginMQ70.jar");
		}

		//MQ 7.6
		if (m_upgradeEnv.dsAdmin.getElement("/_MFLibrary/plugins/MQ_ROOT_103_76", false) == null) 
		{
			// Intermediate plugin entries are created only when getElement finds nothing, so an
			// existing entry and its attributes are left untouched.
			curElement = ElementFactory.createElement("/_MFLibrary/plugins/MQ_ROOT_103_76", "MF_PLUGIN", "100");
			curAttrSet = curElement.getAttributes();
			curAttrSet.setStringAttribute("CONFIG_PLUGIN_FACTORY_CLASS", "com.bradetec.mq.gui.config.MQPluginFactory");
			curAttrSet.setStringAttribute("RUNTIME_PLUGIN_FACTORY_CLASS", "com.bradetec.mq.gui.runtime.MQPluginFactory");
			curAttrSet.setStringAttribute("PLUGIN_FACTORY_CLASSPATH", "sonicfs:///System/SMC/Plugins/pluginMQ76.jar");
			// set inbound inspector list
			attrList = curAttrSet.createAttributeList("HTTP_INBOUND");
			// HTTP_INBOUND lists protocol factory class names and HTTP_OUTBOUND lists route
			// factory class names. The two conditional blocks and the current entry use identical
			// lists.
			attrList.addStringItem("com.bradetec.mq.gui.config.acceptors.protocols.DirectProtocolConfigFactory");
			attrList.addStringItem("com.bradetec.mq.gui.config.acceptors.protocols.SOAPProtocolConfigFactory");
			attrList.addStringItem("com.bradetec.mq.gui.config.acceptors.protocols.JMSProtocolConfigFactory");
			
			attrList = curAttrSet.createAttributeList("HTTP_OUTBOUND");
			attrList.addStringItem("com.bradetec.mq.gui.config.routes.DirectRouteConfigFactory");
			attrList.addStringItem("com.bradetec.mq.gui.config.routes.SoapRouteConfigFactory");
			attrList.addStringItem("com.bradetec.mq.gui.config.routes.JMSRouteConfigFactory");
			attrList.addStringItem("com.bradetec.mq.gui.config.routes.WSRouteConfigFactory");
			
			m_upgradeEnv.dsAdmin.setElement(curElement.doneUpdate(), null);
		}

		//MQ 8.0
		if (m_upgradeEnv.dsAdmin.getElement("/_MFLibrary/plugins/MQ_ROOT_104_80", false) == null) 
		{
			curElement = ElementFactory.createElement("/_MFLibrary/plugins/MQ_ROOT_104_80", "MF_PLUGIN", "100");
			curAttrSet = curElement.getAttributes();
			curAttrSet.setStringAttribute("CONFIG_PLUGIN_FACTORY_CLASS", "com.bradetec.mq.gui.config.MQPluginFactory");
			curAttrSet.setStringAttribute("RUNTIME_PLUGIN_FACTORY_CLASS", "com.bradetec.mq.gui.runtime.MQPluginFactory");
			curAttrSet.setStringAttribute("PLUGIN_FACTORY_CLASSPATH", "sonicfs:///System/SMC/Plugins/pluginMQ80.jar");
			// set inbound inspector list
			attrList = curAttrSet.createAttributeList("HTTP_INBOUND");
			attrList.addStringItem("com.bradetec.mq.gui.config.acceptors.protocols.DirectProtocolConfigFactory");
			attrList.addStringItem("com.bradetec.mq.gui.config.acceptors.protocols.SOAPProtocolConfigFactory");
			attrList.addStringItem("com.bradetec.mq.gui.config.acceptors.protocols.JMSProtocolConfigFactory");
			
			attrList = curAttrSet.createAttributeList("HTTP_OUTBOUND");
			attrList.addStringItem("com.bradetec.mq.gui.config.routes.DirectRouteConfigFactory");
			attrList.addStringItem("com.bradetec.mq.gui.config.routes.SoapRouteConfigFactory");
			attrList.addStringItem("com.bradetec.mq.gui.config.routes.JMSRouteConfigFactory");
			attrList.addStringItem("com.bradetec.mq.gui.config.routes.WSRouteConfigFactory");
			
			m_upgradeEnv.dsAdmin.setElement(curElement.doneUpdate(), null);
		}

		//MQ 8.5
		curElement = ElementFactory.createElement("/_MFLibrary/plugins/MQ_ROOT_105_85", "MF_PLUGIN", "100");
		// Unlike the two conditional entries before it, the current plugin entry is written on
		// every run with no existence check.
		curAttrSet = curElement.getAttributes();
		curAttrSet.setStringAttribute("CONFIG_PLUGIN_FACTORY_CLASS", "com.bradetec.mq.gui.config.MQPluginFactory");
		curAttrSet.setStringAttribute("RUNTIME_PLUGIN_FACTORY_CLASS", "com.bradetec.mq.gui.runtime.MQPluginFactory");
		curAttrSet.setStringAttribute("PLUGIN_FACTORY_CLASSPATH", "sonicfs:///System/SMC/Plugins/pluginMQ85.jar");
		// set inbound inspector list
		attrList = curAttrSet.createAttributeList("HTTP_INBOUND");
		attrList.addStringItem("com.bradetec.mq.gui.config.acceptors.protocols.DirectProtocolConfigFactory");
		attrList.addStringItem("com.bradetec.mq.gui.config.acceptors.protocols.SOAPProtocolConfigFactory");
		attrList.addStringItem("com.bradetec.mq.gui.config.acceptors.protocols.JMSProtocolConfigFactory");
			
		attrList = curAttrSet.createAttributeList("HTTP_OUTBOUND");
		attrList.addStringItem("com.bradetec.mq.gui.config.routes.DirectRouteConfigFactory");
		attrList.addStringItem("com.bradetec.mq.gui.config.routes.SoapRouteConfigFactory");
		attrList.addStringItem("com.bradetec.mq.gui.config.routes.JMSRouteConfigFactory");
		attrList.addStringItem("com.bradetec.mq.gui.config.routes.WSRouteConfigFactory");
			
		m_upgradeEnv.dsAdmin.setElement(curElement.doneUpdate(), null);
		
		//MF
		
		//MF 2.1
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/MF_ROOT_100_21", null);
		// Retired plugins of the second family are removed with the same delete, detach and delete
		// pattern.
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginMF21.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginMF21.jar");
		}

		//MF 3.0
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/MF_ROOT_101_30", null);
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginMF30.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginMF30.jar");
		}

		//MF 7.6
		if (m_upgradeEnv.dsAdmin.getElement("/_MFLibrary/plugins/MF_ROOT_103_76", false) == null) 
		{
			// Created only if absent; entries of this family carry no inbound or outbound lists.
			curElement = ElementFactory.createElement("/_MFLibrary/plugins/MF_ROOT_103_76", "MF_PLUGIN", "100");
			curAttrSet = curElement.getAttributes();
			curAttrSet.setStringAttribute("CONFIG_PLUGIN_FACTORY_CLASS", "com.bradetec.mf.gui.config.MFPluginFactory");
			curAttrSet.setStringAttribute("RUNTIME_PLUGIN_FACTORY_CLASS", "com.bradetec.mf.gui.runtime.MFPluginFactory");
			curAttrSet.setStringAttribute("PLUGIN_FACTORY_CLASSPATH", "sonicfs:///System/SMC/Plugins/pluginMF76.jar");
			m_upgradeEnv.dsAdmin.setElement(curElement.doneUpdate(), null);
		}

		//MF 8.0
		if (m_upgradeEnv.dsAdmin.getElement("/_MFLibrary/plugins/MF_ROOT_104_80", false) == null) 
		{
			curElement = ElementFactory.createElement("/_MFLibrary/plugins/MF_ROOT_104_80", "MF_PLUGIN", "100");
			curAttrSet = curElement.getAttributes();
			curAttrSet.setStringAttribute("CONFIG_PLUGIN_FACTORY_CLASS", "com.bradetec.mf.gui.config.MFPluginFactory");
			curAttrSet.setStringAttribute("RUNTIME_PLUGIN_FACTORY_CLASS", "com.bradetec.mf.gui.runtime.MFPluginFactory");
			curAttrSet.setStringAttribute("PLUGIN_FACTORY_CLASSPATH", "sonicfs:///System/SMC/Plugins/pluginMF80.jar");
			m_upgradeEnv.dsAdmin.setElement(curElement.doneUpdate(), null);
		}
		
		//MF 8.5
		curElement = ElementFactory.createElement("/_MFLibrary/plugins/MF_ROOT_105_85", "MF_PLUGIN", "100");
		// Always written, like the current entry of the first family.
		curAttrSet = curElement.getAttributes();
		curAttrSet.setStringAttribute("CONFIG_PLUGIN_FACTORY_CLASS", "com.bradetec.mf.gui.config.MFPluginFactory");
		curAttrSet.setStringAttribute("RUNTIME_PLUGIN_FACTORY_CLASS", "com.bradetec.mf.gui.runtime.MFPluginFactory");
		curAttrSet.setStringAttribute("PLUGIN_FACTORY_CLASSPATH", "sonicfs:///System/SMC/Plugins/pluginMF85.jar");
		m_upgradeEnv.dsAdmin.setElement(curElement.doneUpdate(), null);
		
		//Security
	
		//2.1
		curElement = null;
		// All five earlier security plugins are deleted along with their jars, and only the
		// current one is recreated below.
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/SECURITY_ROOT_100_21", null);
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginSecurity21.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginSecurity21.jar");
		}

		//3.0
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/SECURITY_ROOT_101_30", null);
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginSecurity30.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginSecurity30.jar");
		}

		//7.5
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/SECURITY_ROOT_102_75", null);
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginSecurity75.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginSecurity75.jar");
		}

		//7.6
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/SECURITY_ROOT_103_76", null);
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginSecurity76.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginSecurity76.jar");
		}

		//8.0
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/SECURITY_ROOT_104_80", null);
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginSecurity80.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginSecurity80.jar");
		}

		//8.5
		curElement = ElementFactory.createElement("/_MFLibrary/plugins/SECURITY_ROOT_105_85", "MF_PLUGIN", "100");
		// The security entry sets only a config factory class and a classpath, with no runtime
		// factory class.
		curAttrSet = curElement.getAttributes();
		curAttrSet.setStringAttribute("CONFIG_PLUGIN_FACTORY_CLASS", "com.bradetec.security.gui.config.SecurityPluginFactory");
		curAttrSet.setStringAttribute("PLUGIN_FACTORY_CLASSPATH", "sonicfs:///System/SMC/Plugins/pluginSecurity85.jar");
		m_upgradeEnv.dsAdmin.setElement(curElement.doneUpdate(), null);
		
		//Logger Plugin
		
		//7.0
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/LOGGER_ROOT_101_70", null);
		// All four logger plugins and their jars are deleted, and no logger entry is recreated.
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginLogger70.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginLogger70.jar");
		}

		//7.5
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/LOGGER_ROOT_102_75", null);
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginLogger75.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginLogger75.jar");
		}

		//7.6
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/LOGGER_ROOT_103_76", null);
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginLogger76.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginLogger76.jar");
		}

		//8.0
		m_upgradeEnv.dsAdmin.deleteElement("/_MFLibrary/plugins/LOGGER_ROOT_104_80", null);
		curPlugin = m_upgradeEnv.dsFileSystem.getFSElement("/System/SMC/Plugins/pluginLogger80.jar", true);
		if(curPlugin != null){
			m_upgradeEnv.dsFileSystem.detachFSBlob((IDeltaDirElement)curPlugin.doneUpdate());
			m_upgradeEnv.dsFileSystem.deleteFSElement("/System/SMC/Plugins/pluginLogger80.jar");
		}

		//////////////////////////////////////////////////////
		// Cert Store
		//////////////////////////////////////////////////////
		HashMap metaAttrs = m_upgradeEnv.dsFileSystem.getMetaAttributes("/Security/Default Certificate Store");
		
		// When getMetaAttributes returns null, the certificate store path is left alone and
		// neither the stamping nor the tool attribute update happens.
		if (metaAttrs != null)
		{
			// The storage element is stamped with the release version before its meta attributes
			// are rewritten.
			m_upgradeEnv.dsAdmin.setElementReleaseVersion(m_upgradeEnv.dsFileSystem.logicalToStorage("/Security/Default Certificate Store"), "105");
			
	        // Builds a semicolon-separated key=value string in which the last pair has no trailing
	        // semicolon.
	        String toolAttr = "TYPE=MQ_CERTIFICATES_STORE;";
	        toolAttr += "CONFIG_VERSION=105;";
	        toolAttr += "PRODUCT_VERSION=8.5";

	        // put attributes into fileSystem and write back
	        metaAttrs.put("TOOL_ATTRIBUTES", toolAttr);
	        // The map read above is changed only under TOOL_ATTRIBUTES and written back whole, so
	        // every other meta attribute keeps its value.
	        m_upgradeEnv.dsFileSystem.setMetaAttributes("/Security/Default Certificate Store", metaAttrs);
		}
	}	
	
	/**
	 * Walks the upgrade chain recursively: each step upgrades the store and reports the release it
	 * produced, and if that is not "105", the step registered for that release runs next. For
	 * example, a step for A that reports B triggers the step for B, and so on until a step reports
	 * "105". If no step is registered for a version along the way, the exception names that
	 * version and the chain stops.
	 */
	private void performVersionedUpgrade(String sourceVersion) throws Exception {
		IVersionedDomainManagerUpgrade dmUpgrade = UpgradeRegistry.getConfigDomainUpgrade(sourceVersion);
		if (dmUpgrade == null) {
			throw new Exception("Unable to find a domain manager upgrade method for version " + sourceVersion);
		}
		dmUpgrade.upgrade(m_upgradeEnv);
		// The step has already run when its result version is read, and a null result version
		// would make equals throw.
		if (!dmUpgrade.getUpgradedReleaseVersion().equals("105")) {
			performVersionedUpgrade(dmUpgrade.getUpgradedReleaseVersion());
		}
	}

	/**
	 * Same chain walk as performVersionedUpgrade, starting from the same registry lookup, but
	 * calling each step's preConnectUpgrade.
	 */
	private void performVersionedPreConnectUpgrade(String sourceVersion) throws Exception {
		IVersionedDomainManagerUpgrade dmUpgrade = UpgradeRegistry.getConfigDomainUpgrade(sourceVersion);
		if (dmUpgrade == null) {
			throw new Exception("Unable to find a domain manager pre-connect upgrade method for version " + sourceVersion);
		}
		if (m_upgradeEnv.isDEBUG()) {
			System.out.println("DomainManager.performVersionedPreConnectUpgrade calling " + dmUpgrade);
		}
		// Each step's pre-connect work finishes before the next version is looked up, so the steps
		// run strictly in chain order.
		dmUpgrade.preConnectUpgrade(m_upgradeEnv);
		
		// The chain ends only when a step reports "105"; any other value starts another recursive
		// lookup.
		if (!dmUpgrade.getUpgradedReleaseVersion().equals("105")) {
			performVersionedPreConnectUpgrade(dmUpgrade.getUpgradedReleaseVersion());
		}
	}
	
	/**
	 * Runs last in upgrade and fixes the product and release version of the "/_Default" element
	 * through the environment's m_utils field.
	 */
	private void upgradeDomainElement() throws Exception {
		m_upgradeEnv.m_utils.fixProductAndReleaseVersion("/_Default");
	}
	
}
