/*
 * Validates and cleans up after deletions in a directory-based configuration store. validate walks
 * a batch of changes and throws to veto deleting domain or management-permission elements, the
 * Administrators group or the Administrator user. onDelete takes the before-images of deleted
 * elements and dispatches on their type: it strips references to them from activation daemons,
 * container and component collections, monitors and loggers, or, for an auth domain, throws if a
 * broker, policy or the management domain still refers to it. Each cleanup helper skips a missing
 * directory, queries every element in it, leaves template-inherited attributes alone, deletes
 * matching entries and writes the element back with doneUpdate and setElement.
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
 * Stateless trigger and validator: every field is a constant, so one instance can serve any number
 * of calls.
 */
public final class DeleteTrigger85 implements IValidator {

    /**
     * Element types this trigger reports through getElementTypesValidated. onDelete also reads
     * this array from index 6 onward as the set of types that only need
     * ReferentialIntegrity.removeComponent, so moving an entry across that boundary changes delete
     * behaviour.
     */
    private final static String TYPES_VALIDATED[] = { "MF_DOMAIN", // 0
            "MF_MANAGEMENT_PERMISSIONS", // 1
            "MF_AUTHENTICATION_GROUP", // 2
            "MF_AUTHENTICATION_USER", // 3
            "MF_AUTHENTICATION_DOMAIN", // 4
            "MF_CONTAINER", // 5
            "MF_COMPONENT_COLLECTION", // 6
            "MF_ACTIVATION_DAEMON",
            "MF_DIRECTORY_SERVICE",
            "MF_BACKUP_DIRECTORY_SERVICE",
            "MF_AGENT_MANAGER",
            "MF_BACKUP_AGENT_MANAGER",
            "MF_COLLECTION_MONITOR",
            "MF_GENERIC_COMPONENT",
            "MF_LOGGER"
    };

    /**
     * Fixed string returned by getReleaseVersion; nothing else in this class reads it.
     */
    private final static String RELEASE_VERSION = "105";

    public DeleteTrigger85() {
    }

    public String getReleaseVersion() {
        return RELEASE_VERSION;
    }

    /**
     * Returns the shared array itself, so a caller that writes into it also changes the types
     * onDelete matches.
     */
    public String[] getElementTypesValidated() {
        return TYPES_VALIDATED;
    }

    /**
     * Handles each before-image on its own, in array order; an exception from any helper stops the
     * loop, and later images are not processed.
     */
    public void onDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages) throws DirectoryServiceException {
        OUTER: for (int i = 0; i < beforeImages.length; i++) {
            String type = beforeImages[i].getIdentity().getType();
            // A deleted container is removed from three places, each keyed differently: activation
            // daemons by its configuration name, container collections by its canonical name, and
            // component collections by its canonical name prefix.
            if (type.equals("MF_CONTAINER")) {
                ContainerIdentity containerID = new ContainerIdentity(beforeImages[i]);
                removeContainerFromActivationDaemons(dsContext, beforeImages[i].getIdentity().getName());
                removeContainerFromContainerCollections(dsContext, containerID.getCanonicalName());
                removeContainerComponentsFromComponentCollections(dsContext, containerID.getCanonicalNamePrefix());
            } else if (type.equals("MF_COMPONENT_COLLECTION")) {
                removeCollectionFromCollectionsMonitors(dsContext, beforeImages[i].getIdentity().getName());
                removeCollectionFromLoggers(dsContext, beforeImages[i].getIdentity().getName());
            } else if (type.equals("MF_AUTHENTICATION_DOMAIN")) {
                // Unlike the other branches, this one only checks for remaining users of the auth
                // domain and throws if it finds one; it removes nothing.
                onDeleteOfAuthDomain(dsContext, beforeImages[i].getIdentity().getName(), beforeImages[i].getAttributes());
            } else {
                // MF_COMPONENT_COLLECTION sits at index 6 but is caught by the branch above, so in
                // practice only types from index 7 on reach removeComponent here. Types at indices
                // 0 to 4, apart from the auth domain, match nothing and are left as they are.
                for (int j = 6; j < TYPES_VALIDATED.length; j++) {
                    if (type.equals(TYPES_VALIDATED[j])) {
                        ReferentialIntegrity.removeComponent(dsContext, beforeImages[i].getIdentity().getName());
                        // Stops scanning the type list after the first match, so removeComponent
                        // runs once per deleted element.
                        continue OUTER;
                    }
                }
            }

        }
    }

    /**
     * Updates need no trigger work; the method is a deliberate no-op.
     */
    public void onUpdate(ITriggerDSContext dsContext, IDirElement[] beforeImages, IDeltaElement[] afterImages) throws DirectoryServiceException {
        return;
    }

    /**
     * Creates need no trigger work either.
     */
    public void onCreate(ITriggerDSContext dsContext, IDirElement[] afterImages) throws DirectoryServiceException {
        return;
    }

    /**
     * Throws on the first forbidden delete, which fails the whole batch; changes flagged
     * skipValidation are ignored.
     */
    public void validate(IValidationDSContext dsContext, IValidationElementChange[] changes) throws Exception {
        for (int i = 0; i < changes.length; i++) {
            if (changes[i].skipValidation() == true) {
                continue;
            }

            // Only change type 2, a delete, is checked; creates and every other change type pass
            // without inspection.
            switch (changes[i].getChangeType()) {
            case 2: // delete
                IDirElement beforeImage = (IDirElement) changes[i].getBeforeImage();
                if (beforeImage == null) {
                    // A delete change without a before-image is skipped; later changes in the
                    // batch are still checked.
                    continue;
                }
                IElementIdentity identity = beforeImage.getIdentity();
                String type = identity.getType();
                // Domain and management-permission elements can never be deleted, whatever their
                // contents.
                if (type.equals("MF_DOMAIN") || type.equals("MF_MANAGEMENT_PERMISSIONS")) {
                    onValidateDeleteOfSecurityElements(identity);
                } else if (type.equals("MF_AUTHENTICATION_GROUP")) {
                    // Groups and users are blocked by the name stored in their attributes, not by
                    // their element identity.
                    onValidateDeleteOfGroup(beforeImage);
                } else if (type.equals("MF_AUTHENTICATION_USER")) {
                    onValidateDeleteOfUser(beforeImage);
                }
                break;
            case 1: // create
                break;
            default:
                break;
            }
        }
    }

    private void onValidateDeleteOfSecurityElements(IElementIdentity identity) throws DirectoryServiceException {
        // Always throws; reaching this method means the delete is refused.
        throw new DirectoryServiceException("Failed to delete element \"" + identity.getName()
                + "\"; deleting of this element is not " + "allowed");
    }

    private void onValidateDeleteOfGroup(IDirElement beforeImage) throws DirectoryServiceException {
        IAttributeSet groupAttrs = beforeImage.getAttributes();
        String groupName = (String) groupAttrs.getAttribute("GROUP_NAME");
        // Case-sensitive match, so only a group named exactly "Administrators" is protected.
        if (groupName.equals("Administrators")) {
            throw new DirectoryServiceException("Failed to delete \"Administrators\" group; deleting of this "
                    + "group is not " + "allowed");
        }
    }

    private void onValidateDeleteOfUser(IDirElement beforeImage) throws DirectoryServiceException {
        IAttributeSet userAttrs = beforeImage.getAttributes();
        String userName = (String) userAttrs.getAttribute("USER_NAME");
        // Case-sensitive match on USER_NAME; other users can be deleted freely.
        if (userName.equals("Administrator")) {
            throw new DirectoryServiceException("Failed to delete user \"Administrator\"; deleting of this "
                    + "user is not " + "allowed");
        }
    }

    /**
     * 
     * @param authDescriptorID the configuration reference ID of the auth domain descriptor
     * @param authAtts the attributes of the auth domain descriptor
     */
    public static void onDeleteOfAuthDomain(ITriggerDSContext ds, String authDescriptorID, IAttributeSet authAtts)
            throws DirectoryServiceException {
        // The readable domain name is used only in error messages; the identity checks below
        // compare against authDescriptorID.
        String domainName = null;
        try {
            // Falls back to the descriptor ID when DOMAIN_NAME is absent or cannot be read as a
            // String.
            domainName = (String) authAtts.getAttribute("DOMAIN_NAME");
            if (domainName == null) {
                domainName = authDescriptorID;
            }
        } catch (Exception e1) {
            domainName = authDescriptorID;
        }

        //check active broker usage
        {
            // First check: any broker under /mq/brokers whose authentication-domain reference
            // names this descriptor blocks the delete.
            IElementIdentity[] ids = ds.listElements("/mq/brokers");
            for (int i = 0; i < ids.length; ++i) {
                //get broker attributes
                IDirElement broker = ds.getElement(ids[i].getName());
                IAttributeSet brokerAtts = broker.getAttributes();

                //get used auth domain ref
                try {
                    IAttributeSet brokerRefs = (IAttributeSet) brokerAtts.getAttribute("CONFIG_ELEMENT_REFERENCES");
                    Reference authRef = (Reference) brokerRefs
                            .getAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
                    String brokerAuth = authRef != null ? authRef.getElementName() : null;
                    //if using this auth domain, disallow delete
                    if (brokerAuth != null && brokerAuth.equals(authDescriptorID)) {
                        // This throw is inside the try, so the catch below wraps it: the caller
                        // gets a "Delete trigger failed" exception whose message contains this
                        // "used by broker" text. Any failure reading a broker's references ends
                        // the check the same way.
                        throw new DirectoryServiceException("Cannot delete " + domainName + " - used by broker "
                                + brokerAtts.getAttribute("BROKER_NAME"));
                    }
                } catch (Exception e) {
                    throw new DirectoryServiceException("Delete trigger failed on deletion of " + domainName + ": "
                            + e.toString());
                }
            }
        }

        //check policy descriptor usage
        {
            // Second check: each directory under /policies may hold a _MQPolicyDescriptor element
            // whose DEFAULT_DOMAIN reference can name this auth domain.
            IDirIdentity[] ids = ds.listDirectories("/policies");
            for (int i = 0; i < ids.length; ++i) {
                //get policy dir name
                String descName = null;
                String policyAuth = null;
                String policyName = null;
                try {
                    EntityName policyDir = new EntityName(ids[i].getName());
                    // The descriptor path is built as a child of the policy directory; a name that
                    // EntityName rejects aborts the whole delete.
                    EntityName policyDesc = policyDir.createChild("_MQPolicyDescriptor");
                    descName = policyDesc.getName();
                } catch (Exception e) {
                    throw new DirectoryServiceException("Delete trigger failed on deletion of " + domainName + ": "
                            + e.toString());
                }

                //get policy attributes - may not exist
                try {
                    // A policy without a descriptor, or with unreadable attributes, leaves
                    // policyAuth null and so does not block the delete.
                    IDirElement descElement = ds.getElement(descName);
                    IAttributeSet policyDescAtts = descElement.getAttributes();
                    //get used auth domain ref
                    Reference policyAuthRef = (Reference) policyDescAtts.getAttribute("DEFAULT_DOMAIN");
                    policyAuth = policyAuthRef != null ? policyAuthRef.getElementName() : null;
                    policyName = (String) policyDescAtts.getAttribute("POLICY_NAME");
                } catch (Exception e) {
                    //may not exist
                }

                //if using this auth domain, disallow delete
                if (policyAuth != null && policyAuth.equals(authDescriptorID)) {
                    // policyName may be null here if POLICY_NAME was missing, and then shows as
                    // "null" in the message.
                    throw new DirectoryServiceException("Cannot delete " + domainName + " - used by policy "
                            + policyName);
                }
            }
        }

        //check domain usage
        {
            String authDomain = null;
            try {
                // Third check: the single /domain/domain element, whose AUTHENTICATION_DOMAIN
                // reference marks the auth domain used by management security.
                IDirElement domain = ds.getElement("/domain/domain");
                IAttributeSet domainAtts = domain.getAttributes();
                //get used auth domain ref
                Reference domainAuthRef = (Reference) domainAtts.getAttribute("AUTHENTICATION_DOMAIN");
                authDomain = domainAuthRef != null ? domainAuthRef.getElementName() : null;
            } catch (Exception e) {
                //ignored; the domain is then treated as not using this auth domain
            }

            //if using this auth domain, disallow delete
            if (authDomain != null && authDomain.equals(authDescriptorID)) {
                // Thrown outside any try, so this message reaches the caller unwrapped.
                throw new DirectoryServiceException("Cannot delete " + domainName + " - used by management security");
            }
        }
    }

    /**
     * Removes the specified container from all activation daemons. If a specified daemon
     * manages only that container, it is not deleted.
     * 
     * @param containerConfigID Config ID of the container to remove.
     */
    public static void removeContainerFromActivationDaemons(ITriggerDSContext ds, String containerConfigID)
            throws DirectoryServiceException {
        // No /activation directory means no daemons to update.
        if (!ds.directoryExists("/activation")) {
            return;
        }

        try {
            FromDirectory f = new FromDirectory("/activation");
            // Loads every element in /activation and edits each one in memory before writing it
            // back.
            IDirElement elements[] = ds.getElements(new Query().setFrom(f), true);

            OUTER: for (int i = 0; i < elements.length; i++) {
                IAttributeSet daemonAtts = elements[i].getAttributes();

                // Containers inherited from a template belong to the template, so the daemon is
                // left unchanged rather than overriding the inherited list.
                IAttributeMetaData daemonAttsMeta = daemonAtts.getAttributeMetaData("CONTAINERS");
                // Don't update the containers if they were inherited
                if (daemonAttsMeta.isFromTemplate()) {
                    continue;
                }
                IAttributeSet containers = (IAttributeSet) daemonAtts.getAttribute("CONTAINERS");
                for (Iterator iterator = containers.getAttributes().entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    IAttributeSet containerAttrs = (IAttributeSet) entry.getValue();
                    Reference ref = (Reference) containerAttrs.getAttribute("CONTAINER_REF");
                    // Matched against the container's configuration name, not its canonical
                    // runtime name.
                    if (ref.getElementName().equals(containerConfigID)) {
                        containers.deleteAttribute((String) entry.getKey());
                        // Writes back only the changed daemon, and at most once, because of the
                        // jump to the next daemon that follows.
                        ds.setElement((IDeltaElement) elements[i].doneUpdate());
                        // At most one entry per daemon is removed; a second reference to the same
                        // container in one daemon would stay.
                        continue OUTER;
                    }
                }
            }
        } catch (ConfigException e) {
            e.printStackTrace();
            // Rethrown as Error, which is unchecked, so it passes through the throws clause and
            // any caller that catches only Exception.
            throw new Error(e.toString());
        }
    }

    /**
     * Removes the specified collection from all collections monitors.
     * 
     * @param collectionConfigID Config ID of the collection to remove.
     */
    public static void removeCollectionFromCollectionsMonitors(ITriggerDSContext ds, String collectionConfigID)
            throws DirectoryServiceException {
        // No /monitors directory means nothing to update.
        if (!ds.directoryExists("/monitors")) {
            return;
        }

        try {
            FromDirectory f = new FromDirectory("/monitors");
            IDirElement elements[] = ds.getElements(new Query().setFrom(f), true);

            for (int i = 0; i < elements.length; i++) {
                IAttributeSet monitorAtts = elements[i].getAttributes();
                IAttributeMetaData collectionsMetaData = monitorAtts.getAttributeMetaData("COLLECTIONS");
                // Don't update the collections if they were inherited
                if (collectionsMetaData.isFromTemplate()) {
                    continue;
                }

                // COLLECTIONS is an indexed list of references, unlike the keyed sets used by the
                // other helpers.
                IAttributeList collections = (IAttributeList) monitorAtts.getAttribute("COLLECTIONS");
                // Walks from the last index down: with a count of 3 it visits items 2, 1, 0, so a
                // delete never shifts items that have not been visited yet.
                for (int j = collections.getCount(); j > 0; --j) {
                    Reference ref = (Reference) collections.getItem(j - 1);
                    if (ref.getElementName().equals(collectionConfigID)) {
                        collections.deleteAttributeItem(j - 1);
                        ds.setElement((IDeltaElement) elements[i].doneUpdate());
                        // Only the last matching reference in the list is removed before moving on
                        // to the next monitor.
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
     * Removes the specified collection from all loggers.
     * 
     * @param collectionConfigID Config ID of the collection to remove.
     */
    public static void removeCollectionFromLoggers(ITriggerDSContext ds, String collectionConfigID)
            throws DirectoryServiceException {
        // No /loggers directory means nothing to update.
        if (!ds.directoryExists("/loggers")) {
            return;
        }

        try {
            FromDirectory f = new FromDirectory("/loggers");
            IDirElement elements[] = ds.getElements(new Query().setFrom(f), true);

            OUTER: for (int i = 0; i < elements.length; i++) {
                // Despite the variable name, these are logger attributes.
                IAttributeSet monitorAtts = elements[i].getAttributes();
                IAttributeMetaData collectionsMetaData = monitorAtts.getAttributeMetaData("COMPONENT_COLLECTIONS");
                // Don't update the COMPONENT_COLLECTIONS if they were inherited
                if (collectionsMetaData.isFromTemplate()) {
                    continue;
                }
                IAttributeSet collections = (IAttributeSet) monitorAtts.getAttribute("COMPONENT_COLLECTIONS");
                for (Iterator iterator = collections.getAttributes().entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    // Here each entry's value is the Reference itself, not a nested set as in the
                    // container helpers.
                    Reference reference = (Reference) entry.getValue();

                    if (reference.getElementName().equals(collectionConfigID)) {
                        String key = (String) entry.getKey();
                        collections.deleteAttribute(key);
                        // One write per logger, since the loop then jumps to the next logger.
                        ds.setElement((IDeltaElement) elements[i].doneUpdate());
                        continue OUTER;
                    }
                }
            }
        } catch (ConfigException e) {
            e.printStackTrace();
            throw new Error(e.toString());
        }
    }

    /**
     * Removes references to the specified container from all container collections. If a
     * container collection has no other containers, it is not deleted.
     * 
     * @param canonicalName canonical runtime name of the container to remove.
     */
    private static void removeContainerFromContainerCollections(ITriggerDSContext ds, String canonicalName)
            throws DirectoryServiceException {
        // No /containerCollections directory means nothing to update.
        if (!ds.directoryExists("/containerCollections")) {
            return;
        }

        try {
            FromDirectory f = new FromDirectory("/containerCollections");
            IDirElement elements[] = ds.getElements(new Query().setFrom(f), true);

            OUTER: for (int i = 0; i < elements.length; i++) {
                IAttributeSet collectionAtts = elements[i].getAttributes();
                // Template-inherited container lists are not edited, so the inherited membership
                // stays.
                if (collectionAtts.getAttributeMetaData("CONTAINERS").isFromTemplate()) {
                    continue;
                }
                IAttributeSet set = (IAttributeSet) collectionAtts.getAttribute("CONTAINERS");
                for (Iterator iterator = set.getAttributes().entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    IAttributeSet itemSet = (IAttributeSet) entry.getValue();
                    // Compared with the canonical runtime ID stored on each entry, not with the
                    // container's configuration name.
                    String id = (String) itemSet.getAttribute("CONTAINER_RUNTIME_ID");

                    if (id.equals(canonicalName)) {
                        set.deleteAttribute((String) entry.getKey());
                        // At most one matching entry per collection is removed and written back.
                        ds.setElement((IDeltaElement) elements[i].doneUpdate());
                        continue OUTER;
                    }
                }
            }
        } catch (ConfigException e) {
            e.printStackTrace();
            throw new Error(e.toString());
        }
    }

    /**
     * Removes references to components that are located within the specified container from all
     * component collections. If a component collection has no components after removal, it is not
     * deleted.
     * 
     * @param containerNamePrefix canonical name prefix of the components within the container.
     */
    private static void removeContainerComponentsFromComponentCollections(ITriggerDSContext ds,
            String containerNamePrefix) throws DirectoryServiceException {
        // No /componentCollections directory means nothing to update.
        if (!ds.directoryExists("/componentCollections")) {
            return;
        }

        try {
            FromDirectory f = new FromDirectory("/componentCollections");
            IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);

            for (int i = 0; i < elements.length; i++) {
                IAttributeSet collectionAtts = elements[i].getAttributes();
                // Template-inherited component lists are left untouched.
                if (collectionAtts.getAttributeMetaData("COMPONENTS").isFromTemplate()) {
                    continue;
                }
                IAttributeSet set = (IAttributeSet) collectionAtts.getAttribute("COMPONENTS");
                // Collects every removal in the collection so the element is written back once,
                // not once per removed component.
                boolean hasChanges = false;

                for (Iterator iterator = set.getAttributes().entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    IAttributeSet itemSet = (IAttributeSet) entry.getValue();
                    String id = (String) itemSet.getAttribute("COMPONENT_RUNTIME_ID");

                    // Prefix match: with prefix "abc", both "abc/one" and "abcd" would be removed,
                    // so the prefix alone decides which components count as inside the container.
                    if (id.startsWith(containerNamePrefix)) {
                        // Unlike the other helpers, the loop goes on after a delete, so every
                        // matching component in the collection is removed.
                        set.deleteAttribute((String) entry.getKey());
                        hasChanges = true;
                    }
                }

                // Collections with no matching component are not written back.
                if (hasChanges) {
                    ds.setElement((IDeltaElement) elements[i].doneUpdate());
                }
            }
        } catch (ConfigException e) {
            e.printStackTrace();
            throw new Error(e.toString());
        }
    }
}
