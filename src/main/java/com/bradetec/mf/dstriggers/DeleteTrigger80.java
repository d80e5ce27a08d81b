/*
 * Enforces rules for deletes in a directory service and cleans up references after them. validate
 * checks each pending delete and throws DirectoryServiceException for domain and permission
 * elements and for the Administrators group and Administrator user. onDelete receives the deleted
 * elements' before images and dispatches by type: containers, component collections and other
 * component types are removed from whatever references them, and authentication domains are
 * checked for remaining users. Each cleanup helper queries one directory, skips holders whose list
 * attribute comes from a template, edits the list and writes the holder back with
 * setElement(doneUpdate()).
 */
package com.bradetec.mf.dstriggers;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.IValidationDSContext;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.IValidator;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.common.util.ReferentialIntegrity;

import java.util.Iterator;
import java.util.Map;

/**
 *
 *	This trigger prevents deletion of Administrators group, Administrator user, and etc.
 *
 */

public final class DeleteTrigger80 implements IValidator 
{
	/**
	 * Order matters: onDelete's fallback loop treats entries from index 6 onward as component
	 * types. Index 6, MF_COMPONENT_COLLECTION, is caught by its own branch first, so the loop only
	 * acts on MF_ACTIVATION_DAEMON through MF_LOGGER.
	 */
	private static final String[] TYPES_VALIDATED =  {
        "MF_DOMAIN",
        "MF_MANAGEMENT_PERMISSIONS",
    	"MF_AUTHENTICATION_GROUP",
    	"MF_AUTHENTICATION_USER",
		"MF_AUTHENTICATION_DOMAIN",
		"MF_CONTAINER",
		"MF_COMPONENT_COLLECTION",
		"MF_ACTIVATION_DAEMON",
		"MF_DIRECTORY_SERVICE",
		"MF_BACKUP_DIRECTORY_SERVICE",
		"MF_AGENT_MANAGER",
		"MF_BACKUP_AGENT_MANAGER",
		"MF_COLLECTION_MONITOR",
		"MF_GENERIC_COMPONENT",
		"MF_LOGGER"
	};
	
	private static final String RELEASE_VERSION = "104";

	public String getReleaseVersion() {
		return RELEASE_VERSION;
	}
	
	/**
	 * Returns the same array that onDelete indexes into, so the types this validator is registered
	 * for and the fallback cleanup list stay in step.
	 */
	public String[] getElementTypesValidated() {
		return TYPES_VALIDATED;
	}
    
    /**
     * Each before image is handled on its own; an exception from any helper stops the loop, and
     * later images are not processed.
     */
    public void onDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages) 
		throws DirectoryServiceException 
	{
		for (int i = 0; i < beforeImages.length; i++) 
		{
			String type = beforeImages[i].getIdentity().getType();
			if (type.equals("MF_CONTAINER")) {
				// The canonical name and its prefix from ContainerIdentity match runtime IDs in
				// collections. Activation daemons are matched by the element's config name
				// instead.
				ContainerIdentity containerID = new ContainerIdentity(beforeImages[i]);
				// remove references of this container from activation daemons
				removeContainerFromActivationDaemons(dsContext,
						beforeImages[i].getIdentity().getName());

				// remove references of this container from container collections
				removeContainerFromContainerCollections(dsContext, containerID.getCanonicalName());
				// remove this container's components from component collections
				removeContainerComponentsFromComponentCollections(dsContext, containerID.getCanonicalNamePrefix());
			} else if (type.equals("MF_COMPONENT_COLLECTION")) {
				// delete references from monitors and loggers
				removeCollectionFromCollectionsMonitors(dsContext,
						beforeImages[i].getIdentity().getName());
				removeCollectionFromLoggers(dsContext,
						beforeImages[i].getIdentity().getName());
			} else if (type.equals("MF_AUTHENTICATION_DOMAIN")) {
				// May throw if the domain is still in use. The "else" branch below is never
				// reached for this type.
				onDeleteOfAuthDomain(dsContext,
						beforeImages[i].getIdentity().getName(),
						beforeImages[i].getAttributes());
			} else {
				// component types start at index 6
				for (int j = 6; j < TYPES_VALIDATED.length; j++) {
					if (type.equals(TYPES_VALIDATED[j])) {
						// The break stops after the first matching name; each type appears once in
						// the array, so the component is removed only once.
						ReferentialIntegrity.removeComponent(dsContext,
								beforeImages[i].getIdentity().getName());
						break;
					}
				}
			}
		}
	}

    /**
     * Updates need no checks or cleanup here.
     */
    public void onUpdate(ITriggerDSContext dsContext, IDirElement[] beforeImages, IDeltaElement[] afterImages)
	    throws DirectoryServiceException
    {
        
    }

    /**
     * Creates need no checks or cleanup here.
     */
    public void onCreate(ITriggerDSContext dsContext, IDirElement[] afterImages) 
        throws DirectoryServiceException
    {
        
    }



	/**
	 * The first forbidden delete throws and ends validation, so changes after it in the array are
	 * not checked. Non-delete changes and changes flagged skipValidation always pass.
	 */
	public void validate(IValidationDSContext dsContext, IValidationElementChange[] changes) throws Exception
	{
		for (int i = 0; i < changes.length; i++) {
			if (changes[i].skipValidation()) {
				continue;
			}
			
		    // change type 2 is a delete
		    if (changes[i].getChangeType() == 2) {
		        IDirElement beforeImage = (IDirElement)changes[i].getBeforeImage();
		        if (beforeImage == null) {
		            // Only this change is skipped; any deletes later in the array are still
		            // validated.
		            continue; // can not do any thing much
		        }
		        IElementIdentity identity = beforeImage.getIdentity();
		        String type = identity.getType();
		        
		        // Refused for any element of these two types, whatever its name.
		        if (type.equals("MF_DOMAIN") || type.equals("MF_MANAGEMENT_PERMISSIONS")) {
		            onValidateDeleteOfSecurityElements(identity);
		        } else if (type.equals("MF_AUTHENTICATION_GROUP")) {
		            // Only the GROUP_NAME value decides; the comparison is exact and
		            // case-sensitive, so "administrators" would pass.
		            onValidateDeleteOfGroup(beforeImage);
		        } else if (type.equals("MF_AUTHENTICATION_USER")) {
		            onValidateDeleteOfUser(beforeImage);
		        }
		    }
		}
	}

    
    
    private void onValidateDeleteOfSecurityElements(IElementIdentity identity) throws DirectoryServiceException
    {
        // Always throws; there is no successful path for these types.
        throw new DirectoryServiceException("Failed to delete element \"" + identity.getName() + "\"; deleting of this element is not allowed");
    }
    
    private void onValidateDeleteOfGroup(IDirElement beforeImage) throws DirectoryServiceException
    {
        IAttributeSet groupAttrs = beforeImage.getAttributes();
        
        // A null GROUP_NAME makes equals throw NullPointerException, which also ends validate with
        // an exception.
        String groupName =  (String) groupAttrs.getAttribute("GROUP_NAME");
		if (groupName.equals("Administrators")) {
		    throw new DirectoryServiceException("Failed to delete \"Administrators\" group; deleting of this group is not allowed");
		}
    }
    
    private void onValidateDeleteOfUser(IDirElement beforeImage) throws DirectoryServiceException
    {
        IAttributeSet userAttrs = beforeImage.getAttributes();
        
        // Same rule as for groups: USER_NAME must equal "Administrator" exactly to be refused, and
        // a null value throws NullPointerException.
        String userName =  (String) userAttrs.getAttribute("USER_NAME");
        if (userName.equals("Administrator")) {
            throw new DirectoryServiceException("Failed to delete user \"Administrator\"; deleting of this user is not allowed");
        }
    }
    
	/**
	 * Runs three checks in order, brokers, then policies, then the management domain element. The
	 * first reference it finds to authDescriptorID throws and blocks the delete. References are
	 * compared by element name to authDescriptorID, not to DOMAIN_NAME.
	 */
	public static void onDeleteOfAuthDomain(ITriggerDSContext ds,
			String authDescriptorID, IAttributeSet authAtts)
    	throws DirectoryServiceException
   	{
		// domainName is used only in messages; if DOMAIN_NAME is missing or unreadable, the
		// descriptor ID is shown instead.
		String domainName = null;
		try {
			domainName = (String) authAtts.getAttribute("DOMAIN_NAME");
			if (domainName == null)
				domainName = authDescriptorID;
		} catch (Exception e) {
			domainName = authDescriptorID;
		}

		IElementIdentity[] ids = ds.listElements("/mq/brokers");

		for (int i = 0; i < ids.length; i++) {
			IDirElement broker = ds.getElement(ids[i].getName());
			IAttributeSet brokerAtts = broker.getAttributes();
			try {
				// A broker without CONFIG_ELEMENT_REFERENCES causes an exception here. That
				// exception is caught below and blocks the delete.
				IAttributeSet brokerRefs = (IAttributeSet) brokerAtts
						.getAttribute("CONFIG_ELEMENT_REFERENCES");
				Reference authRef = (Reference) brokerRefs
						.getAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
				String brokerAuth = (authRef != null) ? authRef
						.getElementName() : null;
				if (brokerAuth != null && brokerAuth.equals(authDescriptorID)) {
					throw new DirectoryServiceException(
							"Cannot delete "
									+ domainName
									+ " - used by broker "
									+ brokerAtts
											.getAttribute("BROKER_NAME"));
				}
			} catch (Exception e) {
                // This catch also wraps the "used by broker" exception thrown above. The caller
                // then sees "Delete trigger failed on deletion of X: ..." with the broker message
                // inside it.
                throw new DirectoryServiceException("Delete trigger failed on deletion of " + domainName + ": " + e.toString());
            }
		}
		
		IDirIdentity[] ids1 = ds.listDirectories("/policies");
		 
		for (int i = 0 ; i < ids1.length; i++)
		{
		    String descName = null;
		    String policyAuth = null;
		    String policyName = null;
		    
		    try {
		    	EntityName policyDir = new EntityName(ids1[i].getName());
				// Each policy directory is expected to hold a child element named
				// _MQPolicyDescriptor. Its DEFAULT_DOMAIN reference is what gets compared.
				EntityName policyDesc = policyDir.createChild("_MQPolicyDescriptor");
				descName = policyDesc.getName();
			}
			catch (Exception e) {
                throw new DirectoryServiceException("Delete trigger failed on deletion of " + domainName + ": " + e.toString());
            }
			
			// A missing or unreadable descriptor leaves policyAuth null, so that policy does not
			// block the delete.
			try {
				IDirElement descElement = ds.getElement(descName);
				IAttributeSet policyDescAtts = descElement.getAttributes();
				
				Reference policyAuthRef = (Reference)policyDescAtts.getAttribute("DEFAULT_DOMAIN");
				policyAuth = (policyAuthRef != null) ? policyAuthRef.getElementName(): null;
				
				policyName = (String)policyDescAtts.getAttribute("POLICY_NAME");
			}
			catch (Exception e) {
              
            }
			
      		// This check sits outside the try, so its exception reaches the caller unwrapped.
      		if ((policyAuth != null) && policyAuth.equals(authDescriptorID))
      		{
                throw new DirectoryServiceException(
                    "Cannot delete " + domainName + " - used by policy " + policyName);
			}
		}
		
		String authDomain = null;
		
		// If /domain/domain cannot be read, authDomain stays null and this last check passes.
		try {
			IDirElement domain = ds.getElement("/domain/domain");
			IAttributeSet domainAtts = domain.getAttributes();
				
			Reference domainAuthRef = (Reference)domainAtts.getAttribute("AUTHENTICATION_DOMAIN");
			authDomain = (domainAuthRef != null) ? domainAuthRef.getElementName(): null;	
		}
		catch (Exception e) {}
		
		if ((authDomain != null) && authDomain.equals(authDescriptorID)) 
		{
		    throw new DirectoryServiceException(
                "Cannot delete " + domainName + " - used by management security");
        }		
	}
	
	/**
	 * Does nothing if /activation does not exist. Otherwise it removes the container's entry from
	 * each daemon's CONTAINERS set, matching CONTAINER_REF by element name.
	 */
	public static void removeContainerFromActivationDaemons(ITriggerDSContext ds,
			String containerConfigID) throws DirectoryServiceException {

		if (!ds.directoryExists("/activation"))
			return;

		try {
			FromDirectory f = new FromDirectory("/activation");
			IDirElement[] elements = ds.getElements(new Query().setFrom(f),
					true);

			for (int i = 0; i < elements.length; i++) {
				IAttributeSet daemonAtts = elements[i].getAttributes();
				IAttributeMetaData daemonAttsMeta = daemonAtts
						.getAttributeMetaData("CONTAINERS");
				// Daemons whose CONTAINERS attribute comes from a template are left untouched.
				if (daemonAttsMeta.isFromTemplate()) {
					continue;
				}

				IAttributeSet containers = (IAttributeSet) daemonAtts
						.getAttribute("CONTAINERS");

				Iterator iterator = containers.getAttributes().entrySet()
						.iterator();

				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					IAttributeSet containerAttrs = (IAttributeSet) entry
							.getValue();
					Reference reference = (Reference) containerAttrs
							.getAttribute("CONTAINER_REF");

					// The entry is deleted by its map key and the daemon is written back at once.
					// The break means at most one entry is removed per daemon.
					if (reference.getElementName().equals(containerConfigID)) {
						String key = (String) entry.getKey();
						containers.deleteAttribute(key);
						ds.setElement((IDeltaElement) elements[i].doneUpdate());
						break;
					}
				}
			}

		} catch (ConfigException e) {
			e.printStackTrace();
			// ConfigException is turned into an Error, not a DirectoryServiceException, so it
			// passes catch blocks that handle only Exception.
			throw new Error(e.toString());
		}
	}

	/**
	 * Removes the collection from the COLLECTIONS list of each monitor under /monitors that does
	 * not inherit the list from a template.
	 */
	public static void removeCollectionFromCollectionsMonitors(ITriggerDSContext ds,
			String collectionConfigID) throws DirectoryServiceException 
	{
		if (!ds.directoryExists("/monitors")) {
			return;
		}

		try {
			FromDirectory f = new FromDirectory(
					"/monitors");
			IDirElement[] elements = ds.getElements(new Query().setFrom(f),
					true);

			for (int i = 0; i < elements.length; i++) {
				IAttributeSet monitorAtts = elements[i].getAttributes();
				IAttributeMetaData monitorAttsMeta = monitorAtts
						.getAttributeMetaData("COLLECTIONS");
				if (monitorAttsMeta.isFromTemplate()) {
					continue;
				}

				IAttributeList collections = (IAttributeList) monitorAtts
						.getAttribute("COLLECTIONS");

				
				// Scans indexes from the end: with a count of 3 it checks items 2, 1, 0. Because
				// of the break, only the last matching reference is removed.
				for (int j = collections.getCount(); j > 0 ; j--)
				{
					Reference reference = (Reference)collections.getItem(j - 1);
					if (reference.getElementName().equals(collectionConfigID))
					{
						// Deleting by index is done before writing back, and the loop ends right
						// after, so no later index is read from the shortened list.
						collections.deleteAttributeItem(j - 1);
						ds.setElement((IDeltaElement) elements[i].doneUpdate());
						break;
					}
				}				
			}

		} catch (ConfigException e) {
			e.printStackTrace();
			throw new Error(e.toString());
		}
	}

	/**
	 * Same pattern as the monitor cleanup, but for /loggers. Here COMPONENT_COLLECTIONS is a set
	 * whose values are References themselves rather than nested sets.
	 */
	public static void removeCollectionFromLoggers(ITriggerDSContext ds,
			String collectionConfigID) throws DirectoryServiceException 
	{
		if (!ds.directoryExists("/loggers")) {
			return;
		}

		try {
			FromDirectory f = new FromDirectory("/loggers");
			IDirElement[] elements = ds.getElements(new Query().setFrom(f),
					true);

			for (int i = 0; i < elements.length; i++) {
				IAttributeSet monitorAtts = elements[i].getAttributes();
				IAttributeMetaData monitorAttsMeta = monitorAtts
						.getAttributeMetaData("COMPONENT_COLLECTIONS");
				if (monitorAttsMeta.isFromTemplate()) {
					continue;
				}

				IAttributeSet collections = (IAttributeSet) monitorAtts
						.getAttribute("COMPONENT_COLLECTIONS");

				Iterator iterator = collections.getAttributes().entrySet()
						.iterator();

				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					Reference reference = (Reference) entry.getValue();

					// Only the first matching entry per logger is removed before the write-back.
					if (reference.getElementName().equals(collectionConfigID)) {
						String key = (String) entry.getKey();
						collections.deleteAttribute(key);
						ds.setElement((IDeltaElement) elements[i].doneUpdate());
						break;
					}
				}
			}

		} catch (ConfigException e) {
			e.printStackTrace();
			throw new Error(e.toString());
		}
	}

	/**
	 * Container collections hold nested sets. Each set is matched on the string
	 * CONTAINER_RUNTIME_ID, compared exactly with the container's canonical name.
	 */
	private static void removeContainerFromContainerCollections(
			ITriggerDSContext ds, String canonicalName)
			throws DirectoryServiceException 
	{
		if (!ds.directoryExists("/containerCollections")) {
			return;
		}

		try {
			FromDirectory f = new FromDirectory("/containerCollections");
			IDirElement[] elements = ds.getElements(new Query().setFrom(f),
					true);

			for (int i = 0; i < elements.length; i++) {
				IAttributeSet collectionAtts = elements[i].getAttributes();
				IAttributeMetaData collectionAttsMeta = collectionAtts
						.getAttributeMetaData("CONTAINERS");
				if (collectionAttsMeta.isFromTemplate()) {
					
					continue;
				}

				IAttributeSet set = (IAttributeSet) collectionAtts
						.getAttribute("CONTAINERS");

				Iterator iterator = set.getAttributes().entrySet().iterator();

				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					IAttributeSet itemSet = (IAttributeSet) entry.getValue();
					String id = (String) itemSet
							.getAttribute("CONTAINER_RUNTIME_ID");

					// Only one entry per collection is removed, then the collection is saved.
					if (id.equals(canonicalName)) {
						String key = (String) entry.getKey();
						set.deleteAttribute(key);
						ds.setElement((IDeltaElement) elements[i].doneUpdate());
						break;
					}
				}
			}

		} catch (ConfigException e) {
			e.printStackTrace();
			throw new Error(e.toString());
		}
	}

	/**
	 * Unlike the other helpers, this one removes every entry whose COMPONENT_RUNTIME_ID starts
	 * with the container's prefix. The prefix matches all of that container's components, not just
	 * one element.
	 */
	private static void removeContainerComponentsFromComponentCollections(
			ITriggerDSContext ds, String containerNamePrefix)
			throws DirectoryServiceException 
	{
		if (!ds.directoryExists("/componentCollections")) {
			return;
		}

		try {
			FromDirectory f = new FromDirectory("/componentCollections");
			IDirElement[] elements = ds.getElements(new Query().setFrom(f),
					true);

			for (int i = 0; i < elements.length; i++) {
				IAttributeSet collectionAtts = elements[i].getAttributes();
				IAttributeMetaData collectionAttsMeta = collectionAtts
						.getAttributeMetaData("COMPONENTS");
				if (collectionAttsMeta.isFromTemplate()) {
					continue;
				}

				IAttributeSet set = (IAttributeSet) collectionAtts
						.getAttribute("COMPONENTS");

				Iterator iterator = set.getAttributes().entrySet().iterator();

				// Tracks whether any entry was deleted, so each collection is written back once,
				// and only if it changed.
				boolean hasChanges = false;

				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					IAttributeSet itemSet = (IAttributeSet) entry.getValue();
					String id = (String) itemSet
							.getAttribute("COMPONENT_RUNTIME_ID");

					if (id.startsWith(containerNamePrefix)) {
						String key = (String) entry.getKey();
						set.deleteAttribute(key);
						hasChanges = true;
					}
				}

				if (hasChanges) {
					// One setElement per changed collection carries all deletions made in the loop
					// above.
					ds.setElement((IDeltaElement) elements[i].doneUpdate());
				}
			}

		} catch (ConfigException e) {
			e.printStackTrace();
			throw new Error(e.toString());
		}
	}

}
