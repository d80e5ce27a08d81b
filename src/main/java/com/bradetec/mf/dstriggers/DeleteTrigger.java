/*
 * Keeps the directory's configuration consistent when elements are removed, acting both as a
 * validator run over proposed changes and as a delete trigger for the element types listed in
 * TYPES_VALIDATED. validate inspects only deletions and throws to refuse removal of the management
 * domain, management permissions, the Administrators group and the Administrator user. onDelete
 * receives the before images of deleted elements and dispatches by type. Containers are stripped
 * from activation daemons, container collections and component collections, and component
 * collections are stripped from collections monitors and loggers. Authentication domains are
 * checked for remaining users, and the later listed types are passed to ReferentialIntegrity. Each
 * cleanup helper reads every element in one directory, edits only attributes not inherited from a
 * template, and writes a changed element back through the context using doneUpdate.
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
 * This trigger maintains referential integrity for containers
 * When a container is deleted, the <code>trigger</code> will detect the 
 * the change and delete any reference of 
 *  -- containers from container collections and its nested components
 *  -- containers from activation daemons
 * If the configuration element being deleted is a collection, the 
 * <code>trigger</code> will also update collections monitors and loggers.
 *
 */

public final class DeleteTrigger implements IValidator
{
  /**
   * Element types this class handles, returned by getElementTypesValidated. Order matters:
   * onDelete uses IDX_FIRST_COMPONENT as a start index into this array, so inserting or moving
   * entries changes which types get the generic referential-integrity cleanup.
   */
  private static final String[] TYPES_VALIDATED =
  {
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
  /**
   * Fixed release string reported through getReleaseVersion; nothing in this class compares it.
   */
  private static final String RELEASE_VERSION = "107";

  public String getReleaseVersion()
  {
    return RELEASE_VERSION;
  }

  public String[] getElementTypesValidated()
  {
    return TYPES_VALIDATED;
  }

  /**
   * Index 6 is MF_COMPONENT_COLLECTION, so the generic branch of onDelete scans entries 6 to 14.
   * Earlier branches catch collections, containers and authentication domains, so this branch
   * handles activation daemons, directory services, agent managers and their backups, collection
   * monitors, generic components and loggers. The first four entries (domain, permissions, group,
   * user) get no delete-time action.
   */
  private static final int IDX_FIRST_COMPONENT = 6;

  /**
   * Creation needs no follow-up work, so the body is empty.
   */
  public void onCreate(ITriggerDSContext dsContext, IDirElement[] afterImages)
    throws DirectoryServiceException
  {
  }

  /** 
   * Implementation of the onDelete method for the delete trigger.
   * When containers are deleted, we remove them and
   * their nested components from collections and remove containers
   * from activation daemons.
   * When collections are deleted, we remove them
   * from collections monitors and loggers.
   * When authentication domains are deleted, we check they are not in use.
   * Other component types are removed via referential integrity.
   */
  public void onDelete(
    ITriggerDSContext dsContext, 
    IDirElement[] beforeImages) 
    throws DirectoryServiceException
  {
    // Each before image is handled on its own, but a thrown DirectoryServiceException ends the
    // loop, so later images in the array are not processed.
    for ( int i = 0; i < beforeImages.length; i++ )
    {
      String type = beforeImages[i].getIdentity().getType();
      if (type.equals("MF_CONTAINER"))
      {
        // The identity is built from the before image, the only copy of the deleted element's data
        // passed in here.
        ContainerIdentity containerID = new ContainerIdentity(beforeImages[i]);
        // Daemons are matched by element name, container collections by canonical name, and
        // component collections by canonical-name prefix, so these three calls each need a
        // different key.
        removeContainerFromActivationDaemons(
          dsContext, beforeImages[i].getIdentity().getName());
        removeContainerFromContainerCollections(
          dsContext, containerID.getCanonicalName());
        removeContainerComponentsFromComponentCollections(
          dsContext, containerID.getCanonicalNamePrefix());
      }
      else if (type.equals("MF_COMPONENT_COLLECTION"))
      {
        // Monitors and loggers both hold references to the collection element, so its element name
        // is the key for both.
        removeCollectionFromCollectionsMonitors(
          dsContext, beforeImages[i].getIdentity().getName());
        removeCollectionFromLoggers(
          dsContext, beforeImages[i].getIdentity().getName());
      }
      else if (type.equals("MF_AUTHENTICATION_DOMAIN"))
      {
        // Unlike the other branches this does no cleanup; it throws if a broker, a policy or the
        // management domain still references the domain.
        onDeleteOfAuthDomain(
          dsContext,
          beforeImages[i].getIdentity().getName(),
          beforeImages[i].getAttributes());
      }
      else
      {
        // Example: MF_LOGGER is found at index 14 and its name goes to ReferentialIntegrity, while
        // MF_AUTHENTICATION_USER at index 3 is never reached and the deletion passes with no
        // action.
        for (int j = IDX_FIRST_COMPONENT; j < TYPES_VALIDATED.length; j++)
        {
          if (type.equals(TYPES_VALIDATED[j]))
          {
            ReferentialIntegrity.removeComponent(
              dsContext, beforeImages[i].getIdentity().getName());
            break;
          }
        }
      }
    }
  }

    /** 
   * Implementation of the onUpdate trigger.
   * Nothing to do on update.
   */
  public void onUpdate(
    ITriggerDSContext dsContext,
    IDirElement[] beforeImages,
    IDeltaElement[] afterImages) 
    throws DirectoryServiceException
  {
  }

  /**
   * Only deletions are inspected. Changes flagged to skip validation, and deletions without a
   * before image, pass unchecked. A refused deletion surfaces as the DirectoryServiceException
   * thrown by the helpers below.
   */
  public void validate(
    IValidationDSContext dsContext, 
    IValidationElementChange[] changes) 
    throws Exception
  {
    for (int i = 0; i < changes.length; i++)
    {
      if ( changes[i].skipValidation() )
      {
        continue;
      }
      // change type 2 is a delete, 1 is a create
      if ( changes[i].getChangeType() == 2 )
      {     
        IDirElement beforeImage = (IDirElement)changes[i].getBeforeImage();
        if ( beforeImage == null )
        {
          // no before image to validate
          continue;
        }
        IElementIdentity identity = beforeImage.getIdentity();
        String type = identity.getType();
        // Domain and management-permission elements may never be deleted, whatever their content.
        if ( type.equals("MF_DOMAIN") ||
          type.equals("MF_MANAGEMENT_PERMISSIONS") )
        {
          onValidateDeleteOfSecurityElements(identity);
        }
        else if ( type.equals("MF_AUTHENTICATION_GROUP") )
        {
          onValidateDeleteOfGroup(beforeImage);
        }
        else if ( type.equals("MF_AUTHENTICATION_USER") )
        {
          onValidateDeleteOfUser(beforeImage);
        }
      }
      else if ( changes[i].getChangeType() == 1 )
      {
        // don't have any create specific implementation at this time
      }
    }
  }
  
  /**
   * Throws unconditionally; the element name goes into the message so the refused deletion can be
   * identified.
   */
  private void onValidateDeleteOfSecurityElements(IElementIdentity identity) throws DirectoryServiceException
  {
    throw new DirectoryServiceException(
      "Failed to delete element \"" + 
      identity.getName() + 
      "\"; deleting of this element is not allowed");
  }

  /**
   * Only a group whose GROUP_NAME is exactly "Administrators" (case-sensitive) is protected; any
   * other group passes.
   */
  private void onValidateDeleteOfGroup(IDirElement beforeImage) throws DirectoryServiceException
  {
    IAttributeSet groupAttrs = beforeImage.getAttributes();
    String groupName = (String)groupAttrs.getAttribute("GROUP_NAME");
    if ( groupName.equals("Administrators"))
    {
      throw new DirectoryServiceException(
        "Failed to delete \"Administrators\" group; deleting of this group is not allowed");
    }
  }

  /**
   * The same rule applies to users: only a USER_NAME of exactly "Administrator" is refused.
   */
  private void onValidateDeleteOfUser(IDirElement beforeImage) throws DirectoryServiceException
  {
    IAttributeSet userAttrs = beforeImage.getAttributes();
    String userName = (String)userAttrs.getAttribute("USER_NAME");
    if ( userName.equals("Administrator"))
    {
      throw new DirectoryServiceException(
        "Failed to delete user \"Administrator\"; deleting of this user is not allowed");
    }
  }


  /**
   * Refuses deletion of an authentication domain while something still points at it. It checks
   * brokers, then policies, then the management domain, and stops at the first user found.
   * References are compared by element name against authDescriptorID; domainName only makes the
   * error messages readable.
   */
  public static void onDeleteOfAuthDomain(ITriggerDSContext ds, String authDescriptorID, IAttributeSet authAtts) throws DirectoryServiceException
  {
    String domainName = null;
    // DOMAIN_NAME is the display name; if it is absent or reading it fails, the element ID is
    // shown instead.
    try
    {
      domainName = (String) authAtts.getAttribute("DOMAIN_NAME");
      if (domainName == null)
      {
        domainName = authDescriptorID;
      }
    }
    catch (Exception e) 
    {
      // fall back to showing the element ID
      domainName = authDescriptorID;
    }

    // The three labeled blocks give each check its own scope, which lets each declare an ids
    // variable of a different type.
    l1: {

      // Look for use by brokers and fail if a broker references the domain.

      IElementIdentity[] ids = ds.listElements("/mq/brokers");
      // A broker with no authentication-domain reference is not a user. Any exception while
      // reading its references, such as a failed cast, makes the whole check fail with the domain
      // name in the message.
      for (int i = 0; i < ids.length; i++)
      {
        IDirElement broker = ds.getElement(ids[i].getName());
        IAttributeSet brokerAtts = broker.getAttributes();
        try {
            IAttributeSet brokerRefs = (IAttributeSet)brokerAtts.getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference authRef = (Reference)brokerRefs.getAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
            String brokerAuth = authRef != null ? authRef.getElementName() : null;
            if (brokerAuth != null && brokerAuth.equals(authDescriptorID))
            {
              throw new DirectoryServiceException("Cannot delete " +  domainName + " - used by broker " + brokerAtts.getAttribute("BROKER_NAME"));
            }
        }
        catch (Exception e)
        {
          throw new DirectoryServiceException("Delete trigger failed on deletion of " +  domainName + ": " + e.toString(), e);
        }
      }
    }

    l2: {

      // Look for use by policies and fail if a policy references the domain.

      IDirIdentity[] ids = ds.listDirectories("/policies"); 
      for (int i = 0; i < ids.length; i++)
      {
        String descName = null;
        String policyAuth = null;
        String policyName = null;
        
        try {
          // The descriptor element name comes from appending the child _MQPolicyDescriptor to the
          // policy directory name; failing to build that name aborts the check.
          EntityName policyDir = new EntityName(ids[i].getName());
          EntityName policyDesc = policyDir.createChild("_MQPolicyDescriptor");
          descName = policyDesc.getName();
        }
        catch (Exception e) 
        {
          throw new DirectoryServiceException("Delete trigger failed on deletion of " +  domainName + ": " + e.toString(), e);
        }
        // A missing or unreadable descriptor is ignored; policyAuth stays null and that policy
        // counts as not using the domain.
        try {
          IDirElement descElement = ds.getElement(descName);
          IAttributeSet policyDescAtts = descElement.getAttributes();
          Reference policyAuthRef = (Reference)policyDescAtts.getAttribute("DEFAULT_DOMAIN");
          policyAuth = policyAuthRef != null ? policyAuthRef.getElementName() : null;
          policyName = (String)policyDescAtts.getAttribute("POLICY_NAME");
        }
        catch (Exception e) 
        {
          // policy descriptor doesn't exist
        }
    
        if (policyAuth != null && policyAuth.equals(authDescriptorID))
        {
          throw new DirectoryServiceException("Cannot delete " +  domainName + " - used by policy " + policyName);
        }
      }
    }

    l3:{

      // Look for use by management security and fail if it references the domain.

      String authDomain = null;
      // The element /domain/domain carries the domain used by management security; if it cannot be
      // read, authDomain stays null and this check passes.
      try {
        IDirElement domain = ds.getElement("/domain/domain");
        IAttributeSet domainAtts = domain.getAttributes();
        Reference domainAuthRef = (Reference)domainAtts.getAttribute("AUTHENTICATION_DOMAIN");
        authDomain = domainAuthRef != null ? domainAuthRef.getElementName() : null;
      }
      catch (Exception e) 
      {
        // management domain doesn't exist
      }
      
      if (authDomain != null && authDomain.equals(authDescriptorID))
      {
        throw new DirectoryServiceException("Cannot delete " +  domainName + " - used by management security");
      }
       
    }
  }
  

  ////////////////////////////////////////////////////////////
  // 1. update of activation daemons
  ////////////////////////////////////////////////////////////
  public static void removeContainerFromActivationDaemons(
    ITriggerDSContext ds, 
    String containerConfigID)
    throws DirectoryServiceException
  {
    // Without an /activation directory there are no daemons to update.
    if (!ds.directoryExists("/activation"))
    {
      // no activation daemon
      return;
    }
    try
    {
      FromDirectory f = new FromDirectory("/activation");
      // Every element in the directory is fetched so that each daemon's CONTAINERS set can be
      // edited in place.
      IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);

      for ( int i = 0; i < elements.length; i++ )
      {
        IAttributeSet daemonAtts = elements[i].getAttributes();

        // We only configure non template activation daemons;
        IAttributeMetaData daemonAttsMeta = 
          daemonAtts.getAttributeMetaData(
            "CONTAINERS" );
        // A CONTAINERS attribute inherited from a template is left alone; only daemons with their
        // own copy are edited.
        if ( !daemonAttsMeta.isFromTemplate() )
        {

          IAttributeSet containers = 
            (IAttributeSet)daemonAtts.getAttribute(
              "CONTAINERS" );
          // Each entry in CONTAINERS is itself an attribute set whose CONTAINER_REF names the
          // container element.
          Iterator iterator = containers.getAttributes().entrySet().iterator();
          while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            IAttributeSet containerAttrs = (IAttributeSet)entry.getValue();
            Reference configRef = 
              (Reference)containerAttrs.getAttribute(
                "CONTAINER_REF" );
            String myConfigID = configRef.getElementName();
            if ( myConfigID.equals(containerConfigID) )
            {
              // The entry is removed by its key and the daemon is saved at once through its delta.
              // Because of the break, at most one entry is removed per daemon, and daemons without
              // a match are never written.
              containers.deleteAttribute(((String)entry.getKey()));
              ds.setElement(
                (IDeltaElement)elements[i].doneUpdate());
              break;
            }
          }
        }
      }
    }
    catch (ConfigException e)
    {
      // A ConfigException is treated as an internal failure and rethrown as an Error, not as a
      // DirectoryServiceException.
      e.printStackTrace();
      // We shouldn't get here....
      throw new Error(e.toString(), e);
    }
  }
  
  ////////////////////////////////////////////////////////////
  // 2. update of collections monitors
  ////////////////////////////////////////////////////////////
  public static void removeCollectionFromCollectionsMonitors(
    ITriggerDSContext ds, 
    String collectionConfigID)
    throws DirectoryServiceException
  {
    if (!ds.directoryExists("/monitors"))
    {
      // no collections monitors
      return;
    }
    try
    {
      FromDirectory f = new FromDirectory("/monitors");
      IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);

      for ( int i = 0; i < elements.length; i++ )
      {
        IAttributeSet monitorAtts = elements[i].getAttributes();

        // We only configure non template collections monitors;
        IAttributeMetaData monitorAttsMeta = 
          monitorAtts.getAttributeMetaData(
            "COLLECTIONS" );
        // COLLECTIONS lists inherited from a template are not edited.
        if ( !monitorAttsMeta.isFromTemplate() )
        {
          IAttributeList collections = 
            (IAttributeList)monitorAtts.getAttribute(
              "COLLECTIONS" );
          // Items are visited from last to first; with a count of 3, indices 2, 1 and 0 are
          // checked. Because of the break, only the last matching reference in the list is
          // removed, and the monitor is saved right after.
          for ( int j = collections.getCount(); j > 0; j-- )
          {
            Reference r = (Reference)collections.getItem(j - 1);
            String myConfigID = r.getElementName();
            if ( myConfigID.equals(collectionConfigID) )
            {
              collections.deleteAttributeItem(j - 1);
              ds.setElement(
                (IDeltaElement)elements[i].doneUpdate());
              break;
            }
          }
        }
      }
    }
    catch (ConfigException e)
    {
      e.printStackTrace();
      // We shouldn't get here....
      throw new Error(e.toString(), e);
    }
  }
  
  ////////////////////////////////////////////////////////////
  // 3. update to loggers
  ////////////////////////////////////////////////////////////
  public static void removeCollectionFromLoggers(
    ITriggerDSContext ds, 
    String collectionConfigID)
    throws DirectoryServiceException
  {
    if (!ds.directoryExists("/loggers"))
    {
      // no loggers
      return;
    }
    try
    {
      FromDirectory f = new FromDirectory("/loggers");
      IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);

      for ( int i = 0; i < elements.length; i++ )
      {
        IAttributeSet monitorAtts = elements[i].getAttributes();

        // We only configure non template loggers
        IAttributeMetaData monitorAttsMeta = 
          monitorAtts.getAttributeMetaData(
            "COMPONENT_COLLECTIONS" );
        if ( !monitorAttsMeta.isFromTemplate() )
        {

          IAttributeSet collections = 
            (IAttributeSet)monitorAtts.getAttribute(
              "COMPONENT_COLLECTIONS" );
          // In loggers, COMPONENT_COLLECTIONS maps keys directly to references, unlike the nested
          // sets used for daemons and container collections.
          Iterator iterator = collections.getAttributes().entrySet().iterator();
          while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            Reference r = (Reference)entry.getValue();
            String myConfigID = r.getElementName();
            if ( myConfigID.equals(collectionConfigID) )
            {
              String key = (String)entry.getKey();
              // Only the first matching key is removed before the logger is saved.
              collections.deleteAttribute(key);
              ds.setElement(
                (IDeltaElement)elements[i].doneUpdate());
              break;
            }
          }
        }
      }
    }
    catch (ConfigException e)
    {
      e.printStackTrace();
      // We shouldn't get here....
      throw new Error(e.toString(), e);
    }
  }
  
  
  ////////////////////////////////////////////////////////////
  // 4. update of container collections
  ////////////////////////////////////////////////////////////
  private static void removeContainerFromContainerCollections(
    ITriggerDSContext ds, 
    String canonicalName)
    throws DirectoryServiceException
  {
    if (!ds.directoryExists("/containerCollections"))
    {
      // no containerCollections
      return;
    }
    try
    {
      FromDirectory f = new FromDirectory("/containerCollections");
      IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);

      for ( int i = 0; i < elements.length; i++ )
      {
        IAttributeSet collectionAtts = elements[i].getAttributes();

        // We only configure non template collections
        if ( !collectionAtts.getAttributeMetaData(
                    "CONTAINERS" ).isFromTemplate() )
        {
          IAttributeSet set = 
            (IAttributeSet)collectionAtts.getAttribute(
              "CONTAINERS" );
          Iterator iterator = set.getAttributes().entrySet().iterator();
          while (iterator.hasNext()) {
              Map.Entry entry = (Map.Entry)iterator.next();
              IAttributeSet itemSet = (IAttributeSet)entry.getValue();
              String id = 
                (String)itemSet.getAttribute(
                  "CONTAINER_RUNTIME_ID");
              // Matching compares CONTAINER_RUNTIME_ID with the canonical name, not the element
              // name used for daemons.
              if (id.equals(canonicalName))
              {
                String key = (String)entry.getKey();
                set.deleteAttribute(key);
                ds.setElement(
                  (IDeltaElement)elements[i].doneUpdate());
                break;
            }
          }
        }
      }
    }
    catch (ConfigException e)
    {
      e.printStackTrace();
      // We shouldn't get here....
      throw new Error(e.toString(), e);
    }
  }

  ////////////////////////////////////////////////////////////
  // 5. update of componentCollections
  ////////////////////////////////////////////////////////////
  private static void removeContainerComponentsFromComponentCollections(
    ITriggerDSContext ds, 
    String containerNamePrefix)
    throws DirectoryServiceException
  {
    if (!ds.directoryExists("/componentCollections"))
    {
      // no componentCollections
      return;
    }
    try
    {
      FromDirectory f = new FromDirectory("/componentCollections");
      IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);

      for ( int i = 0; i < elements.length; i++ )
      {
        IAttributeSet collectionAtts = elements[i].getAttributes();

        // We only configure non templates collections
        if ( !collectionAtts.getAttributeMetaData(
                    "COMPONENTS" ).isFromTemplate() )
        {
          IAttributeSet set = 
            (IAttributeSet)collectionAtts.getAttribute(
              "COMPONENTS" );
          Iterator iterator = set.getAttributes().entrySet().iterator();
          // Unlike the other helpers, this one removes every match. The flag records whether
          // anything changed, so each collection is written at most once, after the loop.
          boolean hasChanges = false;
          while (iterator.hasNext()) {
              Map.Entry entry = (Map.Entry)iterator.next();
              IAttributeSet itemSet = (IAttributeSet)entry.getValue();
              String id = 
                (String)itemSet.getAttribute(
                  "COMPONENT_RUNTIME_ID");
              // A prefix test catches every component hosted by the deleted container. With a
              // prefix "P", ids "P1" and "P2" would both be removed while "Q1" stays.
              if (id.startsWith(containerNamePrefix))
              {
                set.deleteAttribute((String)entry.getKey());
                hasChanges = true;
            }
          }
          if (hasChanges)
          {
            ds.setElement(
              (IDeltaElement)elements[i].doneUpdate());
          }
        }
      }
    }
    catch (ConfigException e)
    {
      e.printStackTrace();
      // We shouldn't get here....
      throw new Error(e.toString(), e);
    }
  }
}
