/*
 * Guards and cleans up deletions of directory configuration elements. validate runs on each batch
 * of changes before it is applied: it skips restores, and rejects deleting the security domain,
 * management permissions, the "Administrators" group or the "Administrator" user by throwing.
 * onDelete then runs for elements being deleted and takes out references to them held by other
 * elements. A deleted container is removed from activation daemons and container collections, and
 * its components are removed from component collections. A deleted component collection is removed
 * from collection monitors. A deleted authentication domain is refused while a broker, a policy or
 * management security still points at it. Each cleanup helper reads the elements of one directory,
 * edits the copies in memory, and writes back a delta with setElement only for elements it
 * changed.
 */
package com.bradetec.mf.dstriggers;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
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
 * Validator attached to the directory service; the type list it returns decides which elements
 * reach validate and onDelete.
 */
public final class DeleteTrigger implements IValidator
{
    /**
     * Position matters: onDelete walks this array from index 6 onward to pick out component types,
     * so reordering or inserting entries changes which deletes reach
     * ReferentialIntegrity.removeComponent.
     */
    private static final String TYPES_VALIDATED[] = { "MF_DOMAIN",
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
                                                      "MF_LOGGER" };

    private static final String RELEASE_VERSION = "103";

    public String getReleaseVersion() {return RELEASE_VERSION;}

    /**
     * Returns the shared static array itself, so any caller that writes into it changes what this
     * validator reports from then on.
     */
    public String[] getElementTypesValidated()
    {
        return TYPES_VALIDATED;
    }

    /**
     * Handles each element on its own, with no state carried between elements; the first
     * DirectoryServiceException thrown stops the loop, and the remaining elements are not
     * processed.
     */
    public void onDelete( ITriggerDSContext dsContext, IDirElement[] elements ) throws DirectoryServiceException
    {
        for( int i=0; i<elements.length; i++ )
        {
            String elementType = elements[i].getIdentity().getType();

            if( elementType.equals( "MF_CONTAINER" ) )
            {
                // Built from the whole element, not just its name, because the later steps match
                // collections by the container's canonical name and canonical name prefix, while
                // activation daemons are matched by the element's directory name.
                ContainerIdentity containerId = new ContainerIdentity( elements[i] );
                // if this a container remove it from all activation daemons
                removeContainerFromActivationDaemons( dsContext, elements[i].getIdentity().getName() );

                // if this is a container remove it from all container collections
                removeContainerFromContainerCollections( dsContext, containerId.getCanonicalName() );

                // if this is a container remove its components from all component collections
                removeContainerComponentsFromComponentCollections( dsContext, containerId.getCanonicalNamePrefix() );
            }
            else if( elementType.equals( "MF_COMPONENT_COLLECTION" ) )
            {
                // if this is a component collection remove its reference from all collection monitors
                removeCollectionFromCollectionsMonitors( dsContext, elements[i].getIdentity().getName() );
            }
            else if ( elementType.equals( "MF_AUTHENTICATION_DOMAIN" ) )
            {

                // Throws rather than cleaning up: the domain is checked for users, and if a
                // broker, policy or management security still references it, the exception refuses
                // the delete.
                onDeleteOfAuthDomain( dsContext, elements[i].getIdentity().getName(), elements[i].getAttributes() );

            }
            else
            {
                // component types start at index 6 of TYPES_VALIDATED
                masterLoop:
                for ( int tyv=6; tyv<TYPES_VALIDATED.length; tyv++ )
                {
                    // Index 6 is MF_COMPONENT_COLLECTION, which the branch above already takes, so
                    // only MF_ACTIVATION_DAEMON through MF_LOGGER can match here; MF_DOMAIN,
                    // MF_MANAGEMENT_PERMISSIONS, MF_AUTHENTICATION_GROUP and
                    // MF_AUTHENTICATION_USER never match and need no cleanup.
                    if ( elementType.equals( TYPES_VALIDATED[tyv] ) )
                    {
                        ReferentialIntegrity.removeComponent( dsContext, elements[i].getIdentity().getName() );
                        // The labelled break only leaves the type search; the outer loop goes on
                        // with the next deleted element.
                        break masterLoop;
                    }
                }
            }
        }
    }

    /**
     * Vetoes a delete by throwing; the first exception ends validation of the whole batch, so
     * later changes in it are never examined.
     */
    public void validate( IValidationDSContext dsContext, IValidationElementChange[] elementChanges ) throws Exception
    {
        int length = elementChanges.length;

        // cycle through each of the changes to see if it's one this trigger should validate
        for( int i=0; i<length; i++ )
        {
            // first make sure this isn't a restore
            if ( !elementChanges[i].skipValidation() )
            {

                // Only deletes (change type 2) are checked; creates and any other change types
                // fall through the switch unchanged.
                switch( elementChanges[i].getChangeType() )
                {
                    // element deleted
                    case 2 :

                        IDirElement beforeImage  = (IDirElement)elementChanges[i].getBeforeImage();
                        // Only this change is skipped; later changes in elementChanges are still
                        // checked.
                        if (beforeImage == null)
                        {
                            // A delete of a dir would cause all elements under the dir to be deleted if they do not already exist
                            // So if the before image is null, the element does not exist in the database already;  this is not a
                            // real top-level delete.
                            continue;
                        }

                        IElementIdentity identity = beforeImage.getIdentity();
                        String elementType = identity.getType();

                        // The two types are compared by exact, case-sensitive string equality;
                        // elements of any other type pass with no check.
                        if(elementType.equals("MF_DOMAIN") ||
                           elementType.equals("MF_MANAGEMENT_PERMISSIONS"))
                        {
                            onValidateDeleteOfSecurityElements(identity);
                        }
                        else if (elementType.equals("MF_AUTHENTICATION_GROUP"))
                        {
                            onValidateDeleteOfGroup(beforeImage);
                        }
                        else if (elementType.equals("MF_AUTHENTICATION_USER"))
                        {
                            onValidateDeleteOfUser(beforeImage);
                        }

                        break;

                    //----------------------------------------------------------------------------
                    // new element
                    case 1 :
                    // ignored
                    //----------------------------------------------------------------------------

                }

            }

        }

    }

    /**
     * Throws without any condition, so no element of these two types can ever be deleted through a
     * validated change.
     */
    private void onValidateDeleteOfSecurityElements(IElementIdentity identity)
        throws DirectoryServiceException
    {
        throw new DirectoryServiceException(
            "Failed to delete element \"" + identity.getName() + "\"; deleting of this element is not allowed" );
    }

    private void onValidateDeleteOfGroup(IDirElement beforeImage)
        throws DirectoryServiceException
    {
        IAttributeSet attrs = beforeImage.getAttributes();

        String name = (String)attrs.getAttribute( "GROUP_NAME" );
        // Exact, case-sensitive match on the stored group name: a group named "administrators" can
        // still be deleted.
        if ( name.equals("Administrators") )
        {
            throw new DirectoryServiceException(
                "Failed to delete \"Administrators\" group; deleting of this group is not allowed" );
        }

    }

    private void onValidateDeleteOfUser(IDirElement beforeImage)
        throws DirectoryServiceException
    {
        IAttributeSet attrs = beforeImage.getAttributes();

        String name = (String)attrs.getAttribute( "USER_NAME" );
        // Compares the stored USER_NAME attribute, not the element's path, so the guard holds
        // wherever the user element lives in the directory.
        if ( name.equals("Administrator") )
        {
            throw new DirectoryServiceException(
                "Failed to delete user \"Administrator\"; deleting of this user is not allowed" );
        }
    }

    // -----------------------------------------------------------------------------

    public static void onDeleteOfAuthDomain( ITriggerDSContext dsContext, String authDomainPath, IAttributeSet authDomainAttrs ) throws DirectoryServiceException
    {
        // Only used in messages: DOMAIN_NAME when set, otherwise the element path, also used when
        // reading the attribute fails. All reference checks below compare against authDomainPath,
        // not this display name.
        String authDomainName = null;

        try
        {
            authDomainName = (String)authDomainAttrs.getAttribute("DOMAIN_NAME");
            if ( authDomainName == null )
            {
                authDomainName = authDomainPath;
            }
        }
        catch (Exception e)
        {
            authDomainName = authDomainPath;
        }

        // Check for used by any brokers
        IElementIdentity[] children = dsContext.listElements( "/mq/brokers" );
        String configPath = null;

        String domainRefdByBroker = null;
        IDirElement elem = null;
        Reference refdDomain = null;
        IAttributeSet attrs = null;

        for (int i = 0; i < children.length; i++)
        {
            // Each child of /mq/brokers is one broker element, loaded fully here so its reference
            // block can be read.
            configPath = children[i].getName();

            elem = dsContext.getElement( configPath );

            domainRefdByBroker = null;

            attrs = elem.getAttributes();

            // Every exception in this block is caught and rewrapped, including the "used by
            // broker" exception thrown just below, so the caller gets the "Delete trigger failed
            // on deletion of" wrapper whose text contains the original message.
            try
            {
                IAttributeSet btAttrs = (IAttributeSet)attrs.getAttribute( "CONFIG_ELEMENT_REFERENCES" );
                refdDomain = (Reference)btAttrs.getAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
                if (refdDomain != null)
                {
                    domainRefdByBroker = refdDomain.getElementName();
                }

                if (domainRefdByBroker != null && domainRefdByBroker.equals( authDomainPath ))
                {
                    throw new DirectoryServiceException("Cannot delete " + authDomainName + " - used by broker " + attrs.getAttribute( "BROKER_NAME" ));
                }
            }
            catch (Exception e)
            {
                throw new DirectoryServiceException("Delete trigger failed on deletion of " + authDomainName + ": " + e.toString());
            }
        }

        //Check for used by policy
        IDirIdentity[] policyDirs = dsContext.listDirectories( "/policies" );
        configPath = null;

        String policyName = null;
        String domainRefdByPolicy = null;

        for (int i = 0; i < policyDirs.length; i++)
        {
            configPath = null;
            domainRefdByPolicy = null;
            policyName = null;

            try
            {
                // the name of the policy element to retrieve
                configPath = ( new EntityName( policyDirs[i].getName() ) ).createChild( "_MQPolicyDescriptor" ).getName();
            }
            catch (Exception e)
            {
                throw new DirectoryServiceException("Delete trigger failed on deletion of " + authDomainName + ": " + e.toString());
            }

            try
            {
                elem = dsContext.getElement( configPath );

                attrs = elem.getAttributes();

                refdDomain = (Reference)attrs.getAttribute("DEFAULT_DOMAIN");

                if (refdDomain != null)
                {
                    domainRefdByPolicy = refdDomain.getElementName();
                }

                policyName = (String)attrs.getAttribute( "POLICY_NAME" );
            }
            catch (Exception iae) {}

            // Runs after the try so the check still applies to the reference read before any
            // failure, and policyName may be null in the message.
            if (domainRefdByPolicy != null && domainRefdByPolicy.equals( authDomainPath ))
            {
                throw new DirectoryServiceException("Cannot delete " + authDomainName + " - used by policy " + policyName);
            }
        }

        // Check for used management security
        elem = null;
        refdDomain = null;
        String domainRefdByMgr = null;

        try
        {
            // Management security is one fixed element; if it can't be read, the domain is treated
            // as unused by it.
            elem = dsContext.getElement( "/domain/domain" );
            attrs = elem.getAttributes();
            refdDomain = (Reference)attrs.getAttribute( "AUTHENTICATION_DOMAIN" );
            if ( refdDomain != null)
            {
                domainRefdByMgr = refdDomain.getElementName();
            }
        }
        catch( Exception iae ) { /* expected if the element doesn't exist */ }

        if (domainRefdByMgr != null && domainRefdByMgr.equals(authDomainPath) )
        {
            throw new DirectoryServiceException( "Cannot delete " + authDomainName + " - used by management security" );
        }
    }

    /**
     * Matches on the container's directory name through each entry's CONTAINER_REF reference; a
     * container listed under several daemons is removed from each one.
     */
    public static void removeContainerFromActivationDaemons(ITriggerDSContext dsContext, String containerName) throws DirectoryServiceException {
        // if the directory does not exist, then there is nothing to do
        if ( !dsContext.directoryExists( "/activation" ) )
        {
            return;
        }

        try
        {
            FromDirectory fromDir = new FromDirectory( "/activation" );
            // Reads every element of /activation; the query result is edited in memory and only
            // reaches the store through setElement.
            IDirElement[] elements = dsContext.getElements( new Query().setFrom( fromDir ), true );

            IAttributeSet attrs = null;
            IAttributeSet containers = null;
            IDeltaElement origElement = null;
            Reference containerRef = null;
            Iterator it = null;
            Map.Entry mapEntry = null;

            for( int i=0; i<elements.length; i++ )
            {
                attrs = elements[i].getAttributes();

                // Daemons whose CONTAINERS set still comes from their template are skipped; only
                // sets overridden on the element itself are edited.
                if ( !attrs.getAttributeMetaData( "CONTAINERS" ).isFromTemplate() )
                {
                    containers = (IAttributeSet)attrs.getAttribute( "CONTAINERS" );

                    // loop through the Attribute Set and remove the container reference attribute
                    it = containers.getAttributes().entrySet().iterator();

                    while( it.hasNext() )
                    {
                        mapEntry = (Map.Entry)it.next();

                        containerRef = (Reference)( (IAttributeSet)mapEntry.getValue() ).getAttribute( "CONTAINER_REF" );

                        if ( containerRef.getElementName().equals( containerName ) )
                        {
                            containers.deleteAttribute( (String)mapEntry.getKey() );

                            // doneUpdate turns the in-memory edits into a delta, and setElement
                            // stores that delta, so without these two calls the removal would not
                            // be saved.
                            origElement = (IDeltaElement)( elements[i].doneUpdate() );

                            dsContext.setElement( origElement );

                            // Stops at the first matching entry, so at most one container entry
                            // per daemon is removed and each daemon is written once.
                            break;
                        }
                    }
                }
            }
        }
        catch (ConfigException cex)
        {
            cex.printStackTrace();
            // A configuration failure here is printed and turned into an Error, which is unchecked
            // and is not reported as a DirectoryServiceException to callers of onDelete.
            throw new Error(cex.toString());
        }
    }

    /**
     * Monitors keep collections as an ordered list of references rather than a keyed set, so an
     * entry is removed by its index.
     */
    public static void removeCollectionFromCollectionsMonitors(ITriggerDSContext dsContext, String collectionName) throws DirectoryServiceException {
        // if the directory does not exist, then there is nothing to do
        if ( !dsContext.directoryExists( "/monitors") )
        {
            return;
        }

        try
        {
            FromDirectory fromDir = new FromDirectory( "/monitors" );
            IDirElement[] elements = dsContext.getElements( new Query().setFrom( fromDir ), true );

            IAttributeSet attrs = null;
            IAttributeList collections = null;
            IDeltaElement origElement = null;
            int cnt = 0;

            for( int i=0; i<elements.length; i++ )
            {
                attrs = elements[i].getAttributes();

                if ( !attrs.getAttributeMetaData( "COLLECTIONS" ).isFromTemplate() )
                {
                    collections = (IAttributeList)attrs.getAttribute( "COLLECTIONS" );

                    // loop through the Attribute List and remove the collection reference item
                    for( cnt=collections.getCount(); cnt>0; cnt-- )
                    {
                        if ( ( (Reference)collections.getItem( cnt-1 ) ).getElementName().equals( collectionName ) )
                        {
                            collections.deleteAttributeItem( cnt-1 );

                            origElement = (IDeltaElement)( elements[i].doneUpdate() );

                            dsContext.setElement( origElement );

                            // Leaves the loop after one removal, so an earlier duplicate of the
                            // same collection in the list stays in place.
                            break;
                        }
                    }
                }
            }
        }
        catch (ConfigException cex)
        {
            cex.printStackTrace();
            throw new Error(cex.toString());
        }
    }

    /**
     * Compares each entry's CONTAINER_RUNTIME_ID for exact equality with the canonical name,
     * unlike the daemon cleanup, which matches references by directory name.
     */
    private static void removeContainerFromContainerCollections(ITriggerDSContext dsContext, String canonicalContainerName) throws DirectoryServiceException
    {
        // if the directory does not exist, then there is nothing to do
        if ( !dsContext.directoryExists( "/containerCollections" ) )
        {
            return;
        }

        try
        {
            FromDirectory fromDir = new FromDirectory( "/containerCollections" );
            IDirElement[] elements = dsContext.getElements( new Query().setFrom( fromDir ), true );

            IAttributeSet attrs = null;
            IAttributeSet containers = null;
            IDeltaElement origElement = null;
            String containerRuntimeId = null;
            Iterator it = null;
            Map.Entry mapEntry = null;

            for( int i=0; i<elements.length; i++ )
            {
                attrs = elements[i].getAttributes();

                if ( !attrs.getAttributeMetaData( "CONTAINERS" ).isFromTemplate() )
                {
                    containers = (IAttributeSet)attrs.getAttribute( "CONTAINERS" );

                    // loop through the Attribute Set and remove the container attribute
                    it = containers.getAttributes().entrySet().iterator();

                    while( it.hasNext() )
                    {
                        mapEntry = (Map.Entry)it.next();

                        containerRuntimeId = (String)( (IAttributeSet)mapEntry.getValue() ).getAttribute( "CONTAINER_RUNTIME_ID" );

                        // Exact match only; a runtime id that merely begins with the canonical
                        // name is left alone.
                        if ( containerRuntimeId.equals( canonicalContainerName ) )
                        {
                            containers.deleteAttribute( (String)mapEntry.getKey() );

                            origElement = (IDeltaElement)( elements[i].doneUpdate() );

                            dsContext.setElement( origElement );

                            break;
                        }
                    }
                }
            }
        }
        catch (ConfigException cex)
        {
            cex.printStackTrace();
            throw new Error(cex.toString());
        }
    }

    /**
     * Removes every component whose runtime id starts with the container's canonical prefix, since
     * one container can host many components in the same collection.
     */
    private static void removeContainerComponentsFromComponentCollections(ITriggerDSContext dsContext, String canonicalContainerNamePrefix) throws DirectoryServiceException
    {
        // if the directory does not exist, then there is nothing to do
        if ( !dsContext.directoryExists( "/componentCollections" ) )
        {
            return;
        }

        try
        {
            FromDirectory fromDir = new FromDirectory( "/componentCollections" );
            IDirElement[] elements = dsContext.getElements( new Query().setFrom( fromDir ), true );

            IAttributeSet attrs = null;
            IAttributeSet components = null;
            IDeltaElement origElement = null;
            String componentRuntimeId = null;
            Iterator it = null;
            Map.Entry mapEntry = null;
            // Records whether the current collection lost any entry; it is reset for each
            // collection so that only changed collections are written back.
            boolean hadTrue = false;

            for( int i=0; i<elements.length; i++ )
            {
                attrs = elements[i].getAttributes();

                if ( !attrs.getAttributeMetaData( "COMPONENTS" ).isFromTemplate() )
                {
                    components = (IAttributeSet)attrs.getAttribute( "COMPONENTS" );

                    // loop through the Attribute Set and remove the attributes of the container's components
                    it = components.getAttributes().entrySet().iterator();

                    hadTrue = false;

                    while( it.hasNext() )
                    {
                        mapEntry = (Map.Entry)it.next();

                        componentRuntimeId = (String)( (IAttributeSet)mapEntry.getValue() ).getAttribute( "COMPONENT_RUNTIME_ID" );

                        // Prefix test: a component runtime id made of the container prefix plus a
                        // component name matches, and all such entries in the set are deleted, not
                        // just the first.
                        if ( componentRuntimeId.startsWith( canonicalContainerNamePrefix ) )
                        {
                            components.deleteAttribute( (String)mapEntry.getKey() );

                            hadTrue = true;
                        }
                    }

                    // The write happens once per collection after the scan, however many
                    // components were removed, and collections with no match are never written.
                    if ( hadTrue )
                    {
                        origElement = (IDeltaElement)( elements[i].doneUpdate() );

                        dsContext.setElement( origElement );
                    }
                }
            }
        }
        catch (ConfigException cex)
        {
            // As in the other helpers, a configuration failure is printed and thrown as an
            // unchecked Error, which cuts short any remaining cleanup for this container.
            cex.printStackTrace();
            throw new Error(cex.toString());
        }
    }
}
