/*
 * Checks deletions of directory elements of a fixed list of types, then cleans up or blocks
 * references to deleted elements. validate refuses to delete domain and management permissions
 * elements, the Administrators group and the Administrator user by throwing
 * DirectoryServiceException. onDelete dispatches each before image by type. Containers are purged
 * from activation daemons, container collections and component collections, and component
 * collections are purged from collection monitors and loggers. Authentication domains are checked
 * against brokers, policies and the domain element, and the remaining listed types go to
 * ReferentialIntegrity.removeComponent. Each purge helper returns early if its directory is
 * missing, loads every element there, skips attributes inherited from a template, removes matching
 * entries and writes the changed element back with setElement.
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
 * Holds no state beyond constants, so the callbacks and validate read and write only through the
 * directory context passed to each call.
 */
public final class DeleteTrigger86 implements IValidator
{

    //////////////////////////////////////////////////////////////////////
    // 
    // Constants
    //
    //////////////////////////////////////////////////////////////////////
    
    /**
     * Element types validated
     */
    private static final String TYPES_VALIDATED[] = new String[] {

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
        "MF_LOGGER",

    };
    
    /**
     * Read only by getReleaseVersion.
     */
    private static final String RELEASE_VERSION = "106";

    public DeleteTrigger86()
    {

    }

    //////////////////////////////////////////////////////////////////////
    // 
    // Trigger information
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * get the trigger release version
     *
     * @return - the release version 
     */    
    public String getReleaseVersion()
    {
        return RELEASE_VERSION;
    }

    /**
     * Return the element types that this trigger validates 
     *
     * @return - the element types validated
     */    
    public String[] getElementTypesValidated()
    {
        // Returns the shared array itself, not a copy, so writing into it would change both the
        // reported types and the index-based match in onDelete.
        return TYPES_VALIDATED;
    }

    //////////////////////////////////////////////////////////////////////
    // 
    // Trigger events
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Element deleted event
     *
     * @param   dsContext - directory context
     * @param   beforeImages - before images of deleted directory elements
     *
     * @throws  DirectoryServiceException  Unrecoverable Error
     */    
    public void onDelete(ITriggerDSContext dsContext, IDirElement[] beforeImages)
                         throws DirectoryServiceException
    {
        
        // Images are handled one at a time in array order; an exception from any handler leaves
        // the loop, so later images in the same array are not processed.
        for( int i = 0; i < beforeImages.length; i++ )
        {
            String type = beforeImages[i].getIdentity().getType();
            
            if( type.equals( "MF_CONTAINER" ) )
            {
                // ContainerIdentity is built from the whole before image because the collection
                // cleanups below need its canonical name and canonical name prefix, not just the
                // element name.
                ContainerIdentity containerID = new ContainerIdentity( beforeImages[i] );
                
                // we need to remove the container from any container collection if it is a member 
                // we need to remove the container from any activation daemons list if it is a member
                // we need to remove this container's components from any component collection
                removeContainerFromActivationDaemons( dsContext, beforeImages[i].getIdentity().getName() );
                // Container collections identify a container by its CONTAINER_RUNTIME_ID string,
                // compared with the canonical name, whereas the activation daemon call above
                // matches the plain element name through CONTAINER_REF.
                removeContainerFromContainerCollections( dsContext, containerID.getCanonicalName() );
                // Matching is by prefix, so every component whose runtime id starts with this
                // container's canonical name prefix is removed from every component collection.
                removeContainerComponentsFromComponentCollections( dsContext, containerID.getCanonicalNamePrefix() );
            }
            else if( type.equals( "MF_COMPONENT_COLLECTION" ) )
            {
                // if we are delete a collection we need to remove it from any collection monitor that it is part of  
                removeCollectionFromCollectionsMonitors( dsContext, beforeImages[i].getIdentity().getName() );
                // if we are delete a collection we need to remove it from any logger that it is part of  
                removeCollectionFromLoggers( dsContext, beforeImages[i].getIdentity().getName() );
            }
            else if ( type.equals( "MF_AUTHENTICATION_DOMAIN" ) ) {
                // The element name is what references are matched against, and the attributes
                // supply a readable DOMAIN_NAME for messages; a reference that is found throws and
                // ends this onDelete call.
                onDeleteOfAuthDomain(dsContext,
                                     beforeImages[i].getIdentity().getName(),
                                     beforeImages[i].getAttributes() );
            } 
            else
            {
                // if we are deleting a component type then remove references to it
                for( int j = 6; j < TYPES_VALIDATED.length; j++ )
                {
                    // The scan starts at index 6, MF_COMPONENT_COLLECTION, which the branch above
                    // already takes, so only MF_ACTIVATION_DAEMON through MF_LOGGER can match. For
                    // example, a deleted MF_LOGGER matches at index 14, while MF_DOMAIN at index 0
                    // is never compared and gets no cleanup. Inserting types before index 6 in
                    // TYPES_VALIDATED shifts which types get this cleanup.
                    if( type.equals( TYPES_VALIDATED[j] ))
                    {
                        ReferentialIntegrity.removeComponent( dsContext, 
                                                              beforeImages[i].getIdentity().getName() );
                        // Each type appears once in the array, so one match is enough and
                        // removeComponent runs at most once per image.
                        break;                                      
                    }   
                }
            }
        }                          
    }

    /**
     * element updated event
     *
     * @param   dsContext - directory context
     * @param   beforeImages - before images of directory elements
     * @param   afterImages - after images of directory elements
     *
     * @throws  DirectoryServiceException  Unrecoverable Error
     */    
    public void onUpdate(ITriggerDSContext dsContext, 
                         IDirElement[] beforeImages, IDeltaElement[] afterImages )
                         throws DirectoryServiceException
    {
 
    }

    /**
     * element created event
     *
     * @param   dsContext - directory context
     * @param   afterImages - after images of directory elements
     *
     * @throws  DirectoryServiceException  Unrecoverable Error
     */ 
    public void onCreate(ITriggerDSContext dsContext, IDirElement[] afterImages )
                         throws DirectoryServiceException
    {
    }


    //////////////////////////////////////////////////////////////////////
    // 
    // IValidator
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Validates deletions: the domain and management permissions elements,
     * the Administrators group and the Administrator user may not be deleted.
     *
     * @param   dsContext - directory context
     * @param   changes - validation delta changes
     *
     * @throws  Exception  Unrecoverable Error
     */
    public void validate(IValidationDSContext dsContext,
                         IValidationElementChange[] changes )
                         throws Exception
    {

        // The first check that throws leaves validate, and changes after it are not examined.
        for( int i = 0; i < changes.length; i++ )
        {
            // A change flagged by skipValidation is passed over entirely, even a delete of a
            // protected element.
            if( changes[i].skipValidation() == false )
            {
                // Only change type 2 is checked; the type 1 branch is empty and other types fall
                // through, so creates and updates never fail this validator.
                if( changes[i].getChangeType() == 2)
                {   // deleting an element
                    // The before image is cast to IDirElement because the group and user checks
                    // need its attribute set, not just its identity.
                    IDirElement be = (IDirElement) changes[i].getBeforeImage();
                    // A delete with no before image is skipped. Changes after it are still
                    // checked.
                    if(be == null) continue;
                    
                    IElementIdentity identity = be.getIdentity();
                    
                    String type = identity.getType();

                    // Deletes of these two types are refused whatever the element's name or
                    // content.
                    if( type.equals( "MF_DOMAIN" ) ||
                             type.equals( "MF_MANAGEMENT_PERMISSIONS" ) )
                    {
                        onValidateDeleteOfSecurityElements( identity );
                    }                                             
                    else if( type.equals( "MF_AUTHENTICATION_GROUP" ) )
                    {
                        // Refused only when GROUP_NAME is exactly Administrators, compared
                        // case-sensitively; every other group passes.
                        onValidateDeleteOfGroup( be );
                    }                                             
                    else if( type.equals( "MF_AUTHENTICATION_USER" ) )
                    {
                        // Same pattern as the group check, keyed on USER_NAME and the exact,
                        // case-sensitive value Administrator.
                        onValidateDeleteOfUser( be );
                    }
                }
                else if( changes[i].getChangeType() == 1 )
                {   // adding an element

                }
            }
        }
    }

    

    /**
     * Never returns normally; it always throws, naming the element from its identity in the
     * message.
     */
    private void onValidateDeleteOfSecurityElements( IElementIdentity identity )
                                                  throws DirectoryServiceException
    {
       throw new DirectoryServiceException(
                   "Failed to delete element \"" + identity.getName() +
                   "\"; deleting of this element is not allowed");
    }


    private void onValidateDeleteOfGroup( IDirElement be )
                                         throws DirectoryServiceException
    {
       IAttributeSet groupAttrs = be.getAttributes();
       String groupName = (String)groupAttrs.getAttribute("GROUP_NAME");

       if( groupName.equals( "Administrators" ))
       {
           throw new DirectoryServiceException(
                       "Failed to delete \"Administrators\" group; deleting of this group is not allowed");
       }
    }

    private void onValidateDeleteOfUser( IDirElement be )
                                        throws DirectoryServiceException
    {
       IAttributeSet userAttrs = be.getAttributes();
       String userName = (String)userAttrs.getAttribute("USER_NAME");

       if( userName.equals( "Administrator" ))
       {
           throw new DirectoryServiceException(
                       "Failed to delete user \"Administrator\"; deleting of this user is not allowed");
       }
    }

    //////////////////////////////////////////////////////////////////////
    // 
    // Referential Integrity methods
    //
    //////////////////////////////////////////////////////////////////////
    
    // This is a callback which is invoked if an authentication domain 
    // element is deleted on the DirectoryService.
    // If either a broker, policy group or management security references 
    // the authentication domain the deletion results in a
    // Delete trigger exception. 
    //
    public static void onDeleteOfAuthDomain(ITriggerDSContext ds, String authDescriptorID, IAttributeSet authAtts)
        throws DirectoryServiceException {
            // domainName is used only in messages, while every match below compares against
            // authDescriptorID, the deleted element's name; if DOMAIN_NAME is absent or unreadable
            // the messages show the element name instead.
            String domainName = null;
            try {
                domainName = (String) authAtts.getAttribute("DOMAIN_NAME");
                if (domainName == null) {
                    domainName = authDescriptorID;
                }
            }
            catch (Exception e) { 
                // if the DOMAIN_NAME attribute of a
                // deleted domain cannot be found the 
                // element id is reported instead
                domainName = authDescriptorID;
            }

            // 1. check any broker
            //
            IElementIdentity[] ids = ds.listElements("/mq/brokers");
            // Each broker listed under /mq/brokers is fetched in full and its
            // CONFIG_ELEMENT_REFERENCES set inspected.
            for (int i = 0; i < ids.length; i++) {
                IDirElement broker = ds.getElement(ids[i].getName());
                IAttributeSet brokerAtts = broker.getAttributes();
                // Any failure while reading a broker's references, such as a missing
                // CONFIG_ELEMENT_REFERENCES set or a failed cast, is rethrown as
                // DirectoryServiceException, so an unreadable broker also blocks the delete.
                try {
                    IAttributeSet brokerRefs = (IAttributeSet) brokerAtts.getAttribute("CONFIG_ELEMENT_REFERENCES");
                    Reference authRef = (Reference) brokerRefs.getAttribute(
                                            "AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
                    String brokerAuth = null;
                    if ( authRef != null) {
                        brokerAuth = authRef.getElementName();
                    }
                    // A broker with no AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF leaves brokerAuth
                    // null and does not block the delete.
                    if (brokerAuth != null && brokerAuth.equals(authDescriptorID)) {
                        // This throw sits inside the try, so the catch below wraps it; the caller
                        // receives a "Delete trigger failed on deletion of" message whose text
                        // ends with this exception's toString, which still carries the broker
                        // name.
                        throw new DirectoryServiceException( "Cannot delete " + domainName + 
                                                              " - used by broker " + 
                                                              brokerAtts.getAttribute("BROKER_NAME"));
                    }
                }
                catch (Exception e) {
                    throw new DirectoryServiceException( "Delete trigger failed on deletion of " + domainName + 
                                                          ": " + e.toString() );
                }
            }

            // 2. check any policy group
            //
            IDirIdentity[] ids1 = ds.listDirectories("/policies");
            for (int i = 0; i < ids1.length; i++) {
                String descName = null;
                String policyAuth = null;
                String policyName = null;
                try {
                    // The descriptor path is built from each directory under /policies by adding
                    // the child _MQPolicyDescriptor; a name EntityName rejects aborts the delete
                    // with a DirectoryServiceException.
                    EntityName policyDir = new EntityName(ids1[i].getName());
                    EntityName policyDesc = policyDir.createChild("_MQPolicyDescriptor");
                    descName = policyDesc.getName();
                }
                catch (Exception e) {
                    throw new DirectoryServiceException( "Delete trigger failed on deletion of " + domainName + 
                                                          ": " + e.toString() );
                }
                // Unlike the broker check, failures while reading the descriptor are swallowed,
                // leaving policyAuth null so that policy does not block the delete.
                try {
                    IDirElement descElement = ds.getElement(descName);
                    IAttributeSet policyDescAtts = descElement.getAttributes();
                    Reference policyAuthRef = (Reference) policyDescAtts.getAttribute( "DEFAULT_DOMAIN");
                    policyAuth = null;
                    if ( policyAuthRef != null) {
                        policyAuth = policyAuthRef.getElementName();
                    }
                    policyName = (String) policyDescAtts.getAttribute("POLICY_NAME");
                }
                catch (Exception e) {
                    // at this point we just try to provide a reasonable message to the user
                }
                // descName, policyAuth and policyName are declared inside the loop, so no value
                // from one policy carries into the next.
                if (policyAuth != null && policyAuth.equals(authDescriptorID)) {
                    throw new DirectoryServiceException( "Cannot delete " + domainName + " - used by policy " + policyName);
                }
            }

            // 3. check management security
            //
            String authDomain = null;
            try {
                // Management security is checked through one element only, /domain/domain, and its
                // AUTHENTICATION_DOMAIN reference.
                IDirElement domain = ds.getElement("/domain/domain");
                IAttributeSet domainAtts = domain.getAttributes();
                Reference domainAuthRef = (Reference) domainAtts.getAttribute( "AUTHENTICATION_DOMAIN");
                authDomain = (domainAuthRef != null) ? (domainAuthRef).getElementName() : null;
            }
            catch (Exception e) {
                // a domain element that cannot be read is treated as not referencing the authentication domain
            }
            // This check runs last, so when several references exist a broker or policy is
            // reported before management security.
            if (authDomain != null && authDomain.equals(authDescriptorID)) {
                throw new DirectoryServiceException( "Cannot delete " + domainName + " - used by management security");
            }
    }        



    
    //////////////////////////////////////////////////////////////////////
    // 
    // Activation Daemon methods
    //
    //////////////////////////////////////////////////////////////////////

    public static void removeContainerFromActivationDaemons( ITriggerDSContext ds, String containerConfigID )
                      throws DirectoryServiceException                                        
    {
        String activationDaemonDirectory = "/activation";
        // A missing /activation directory means there are no daemons to update, so the method
        // returns without querying.
        if ( ds.directoryExists(activationDaemonDirectory) == false ) return; 
        
        try
        {
            FromDirectory f = new FromDirectory(activationDaemonDirectory);
            // One query loads every element in the directory; each is examined independently and
            // only the ones changed are written back.
            IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);
            
            for( int i = 0; i < elements.length; i++)
            {
                IAttributeSet daemonAtts = elements[i].getAttributes();
                IAttributeMetaData daemonAttsMeta = daemonAtts.getAttributeMetaData( "CONTAINERS" );
                if ( daemonAttsMeta.isFromTemplate() ) continue;  // can't modify attributes inherited from a template
                
                IAttributeSet containers = (IAttributeSet)daemonAtts.getAttribute("CONTAINERS");            
                Iterator iterator = containers.getAttributes().entrySet().iterator();
                Map.Entry match = null;
                // The loop only locates the first entry whose CONTAINER_REF names the container;
                // removal happens after the iterator is finished with, so the map is not changed
                // while being iterated and at most one entry is removed per daemon.
                while( iterator.hasNext() )
                {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    IAttributeSet containerAttrs = (IAttributeSet) entry.getValue();
                    if( ((Reference)containerAttrs.getAttribute( "CONTAINER_REF")).getElementName().
                                                                                              equals( containerConfigID ) )
                    {
                        match = entry;
                        break;
                    }
                }
                if (match == null) continue;
                
                containers.deleteAttribute((String)match.getKey());
                // doneUpdate turns the edits made to this element's attributes into a delta, which
                // setElement writes to the directory; a daemon without a match is never written.
                ds.setElement((IDeltaElement) elements[i].doneUpdate());
            }        
        }
        catch (ConfigException e)
        {
            e.printStackTrace();
            // ConfigException is rethrown as an unchecked Error keeping the original as its cause,
            // so it reaches onDelete's caller without being wrapped in DirectoryServiceException.
            throw new Error(e.toString(), e);                    
        }
    }    
    
    
    //////////////////////////////////////////////////////////////////////
    // 
    // Collection Monitor methods
    //
    //////////////////////////////////////////////////////////////////////

    public static void removeCollectionFromCollectionsMonitors( ITriggerDSContext ds, String collectionConfigID )
                      throws DirectoryServiceException                                        
    {
        String monitorsDirectory = "/monitors";
        // Returns early when there is no /monitors directory.
        if ( ds.directoryExists(monitorsDirectory) == false ) return; 
        
        try
        {
            FromDirectory f = new FromDirectory(monitorsDirectory);
            IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);
            
            for( int i = 0; i < elements.length; i++)
            {
                IAttributeSet monitorAtts = elements[i].getAttributes();
                IAttributeMetaData monitorAttsMeta = monitorAtts.getAttributeMetaData( "COLLECTIONS" );
                if ( monitorAttsMeta.isFromTemplate() ) continue;  // can't modify attributes inherited from a template
                
                // COLLECTIONS is a list of References addressed by position, not a keyed set as in
                // the other cleanups.
                IAttributeList collections = (IAttributeList) monitorAtts.getAttribute("COLLECTIONS");

                // Walks from the last index down; for a count of 3 it checks indices 2, 1 and 0.
                // The loop breaks right after a delete, so only the highest-index matching
                // reference is removed from each monitor.
                for(int j = collections.getCount(); j > 0; j--)
                {
                    if(((Reference)collections.getItem(j-1)).getElementName().equals(collectionConfigID))
                    {
                        collections.deleteAttributeItem(j-1);
                        // The write happens inside the match branch, so a monitor with no match
                        // causes no directory write.
                        ds.setElement((IDeltaElement) elements[i].doneUpdate());
                        break;
                    }
                }
            }        
        }
        catch (ConfigException e)
        {
            e.printStackTrace();
            // Unlike the activation daemon method, this Error carries only the message text, not
            // the ConfigException as cause.
            throw new Error(e.toString());                        
        }

    }    

    //////////////////////////////////////////////////////////////////////
    // 
    // Logger methods
    //
    //////////////////////////////////////////////////////////////////////

    public static void removeCollectionFromLoggers( ITriggerDSContext ds, String collectionConfigID )
                      throws DirectoryServiceException                                        
    {
        String loggersDirectory = "/loggers";
        // Returns early when there is no /loggers directory.
        if ( ds.directoryExists(loggersDirectory) == false ) return; 
        
        try
        {
            FromDirectory f = new FromDirectory(loggersDirectory);
            IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);
            
            for( int i = 0; i < elements.length; i++)
            {
                IAttributeSet monitorAtts = elements[i].getAttributes();
                IAttributeMetaData monitorAttsMeta = monitorAtts.getAttributeMetaData( "COMPONENT_COLLECTIONS" );
                if ( monitorAttsMeta.isFromTemplate() ) continue;  // can't modify attributes inherited from a template
                
                // In a logger, COMPONENT_COLLECTIONS is a keyed set whose values are References
                // directly, not nested attribute sets.
                IAttributeSet collections = (IAttributeSet) monitorAtts.getAttribute("COMPONENT_COLLECTIONS");

                Iterator iterator = collections.getAttributes().entrySet().iterator();
                
                while (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    Reference reference = (Reference) entry.getValue();
                    if(reference.getElementName().equals(collectionConfigID))
                    {
                        String key = (String) entry.getKey();
                        // The entry is deleted while its iterator is still live; the break that
                        // follows means the iterator is never advanced after the deletion.
                        collections.deleteAttribute(key);
                        ds.setElement((IDeltaElement) elements[i].doneUpdate());
                        break;
                    }
                }
            }        
        }
        catch (ConfigException e)
        {
            e.printStackTrace();
            throw new Error(e.toString());                        
        }

    }    

    //////////////////////////////////////////////////////////////////////
    // 
    // Container Collection methods
    //
    //////////////////////////////////////////////////////////////////////

    private static void removeContainerFromContainerCollections( ITriggerDSContext ds, String canonicalName )
                      throws DirectoryServiceException                                        
    {
        String containerCollDir = "/containerCollections";
        // Returns early when /containerCollections does not exist.
        if ( ds.directoryExists(containerCollDir) == false ) return; 

        try
        {
            FromDirectory f = new FromDirectory(containerCollDir);
            IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);
            
            for( int i = 0; i < elements.length; i++)
            {
                IAttributeSet collectionAtts = elements[i].getAttributes();
                if ( collectionAtts.getAttributeMetaData("CONTAINERS").isFromTemplate() ) continue;
                
                IAttributeSet set = (IAttributeSet)collectionAtts.getAttribute( "CONTAINERS" );            
                Iterator iterator = set.getAttributes().entrySet().iterator();
                Map.Entry match = null;
                while( iterator.hasNext() )
                {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    IAttributeSet itemSet = (IAttributeSet) entry.getValue();
                    // Entries are matched on their CONTAINER_RUNTIME_ID string, not on a
                    // Reference, against the canonical name from ContainerIdentity.
                    String id = (String)itemSet.getAttribute( "CONTAINER_RUNTIME_ID" );
                    if( id.equals( canonicalName ) )
                    {
                        match = entry;
                        break;
                    }
                }
                if (match == null) continue;
                
                // As with activation daemons, the key is removed after the loop, so at most one
                // entry per collection is removed.
                set.deleteAttribute((String)match.getKey());
                ds.setElement((IDeltaElement) elements[i].doneUpdate());
            }        
        }
        catch (ConfigException e)
        {
            e.printStackTrace();
            throw new Error(e.toString());                        
        }
    } 

    //////////////////////////////////////////////////////////////////////
    // 
    // Component Collection methods
    //
    //////////////////////////////////////////////////////////////////////
    
    private static void removeContainerComponentsFromComponentCollections( ITriggerDSContext ds, String containerNamePrefix )
                      throws DirectoryServiceException
    {
        String componentCollDir = "/componentCollections";
        if ( ds.directoryExists(componentCollDir) == false ) return; 

        try
        {
            FromDirectory f = new FromDirectory(componentCollDir);
            IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);
            
            for( int i = 0; i < elements.length; i++)
            {
                IAttributeSet collectionAtts = elements[i].getAttributes();
                // A collection whose COMPONENTS attribute comes from a template is skipped and
                // keeps its entries for the deleted container's components.
                if ( collectionAtts.getAttributeMetaData("COMPONENTS").isFromTemplate() ) continue;
                
                IAttributeSet set = (IAttributeSet)collectionAtts.getAttribute( "COMPONENTS" );
                Iterator iterator = set.getAttributes().entrySet().iterator();                
                // hasChanges lets several removals from one collection be written back with a
                // single setElement.
                boolean hasChanges = false;                
                while (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    IAttributeSet itemSet = (IAttributeSet) entry.getValue();
                    String id = (String)itemSet.getAttribute( "COMPONENT_RUNTIME_ID" );
                    if(id.startsWith(containerNamePrefix))
                    {
                        // Removal happens inside the iteration and the loop continues, so more
                        // than one entry can be deleted from the same set.
                        set.deleteAttribute((String)entry.getKey());      
                        hasChanges = true;
                    }
                }
                if (hasChanges)
                {
                    ds.setElement((IDeltaElement)elements[i].doneUpdate());
                }
            }        
        }
        catch (ConfigException e)
        {
            e.printStackTrace();
            throw new Error(e.toString());                        
        }

    }     

}
