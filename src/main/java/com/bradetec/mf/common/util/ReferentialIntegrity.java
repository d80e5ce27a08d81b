package com.bradetec.mf.common.util;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the references to a component's configuration consistent when the configuration is
 * deleted: the component is removed from the containers that deploy it, and its runtime IDs
 * from the component collections.
 */
public final class ReferentialIntegrity
{
    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private ReferentialIntegrity()
    {
    }

    /**
     * Removes every deployment of the component configuration from the (non template) containers,
     * then removes the runtime IDs of those deployments from the component collections.
     *
     * @param ds                the directory service context of the trigger
     * @param componentConfigID the name of the deleted component configuration element
     */
    public static void removeComponent(ITriggerDSContext ds, String componentConfigID)
        throws DirectoryServiceException
    {
        // Without a containers directory the component collections are not cleaned either, because
        // runtime IDs are only gathered from containers.
        if (!ds.directoryExists("/containers"))
        {
            // no containers
            return;
        }
        ArrayList runtimeIDs = new ArrayList();
        try
        {
            FromDirectory f = new FromDirectory("/containers");
            // Each changed container is written back on its own with setElement, so a failure
            // partway leaves the earlier containers already updated.
            IDirElement[] elements = ds.getElements(new Query().setFrom(f), true);

            for ( int i = 0; i < elements.length; i++ )
            {
                IAttributeSet containerAtts = elements[i].getAttributes();

                // We only configure non template containers
                if ( containerAtts.getAttribute("COMPONENTS") == null ||
                     containerAtts.getAttributeMetaData("COMPONENTS").isFromTemplate() )
                {
                    continue;
                }
                // The canonical container name prefixes each runtime ID, so a deployment key "k"
                // gives "<container>:ID=k". The collection cleanup matches COMPONENT_RUNTIME_ID
                // against exactly this form.
                String containerName = new ContainerIdentity(elements[i]).getCanonicalName();
                IAttributeSet components = (IAttributeSet)containerAtts.getAttribute("COMPONENTS");
                // collect first: the set cannot change while its entries are walked
                ArrayList keys = new ArrayList();
                Iterator iterator = components.getAttributes().entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    IAttributeSet componentAtts = (IAttributeSet)entry.getValue();
                    // Deployments without a CONFIG_REF are kept.
                    Reference configRef = (Reference)componentAtts.getAttribute("CONFIG_REF");
                    if ( configRef != null && configRef.getElementName().equals(componentConfigID) )
                        keys.add(entry.getKey());
                }
                // A container with no matching deployment is not written back.
                if (keys.isEmpty())
                    continue;
                for ( int j = 0; j < keys.size(); j++ )
                {
                    components.deleteAttribute((String)keys.get(j));
                    runtimeIDs.add(containerName + ":ID=" + keys.get(j));
                }
                // Only containers that lost a deployment reach this write, and doneUpdate supplies
                // the changes made to the element.
                ds.setElement((IDeltaElement)elements[i].doneUpdate());
            }
        }
        catch (ConfigException e)
        {
            // A ConfigException becomes an Error, so it never reaches the caller as a checked
            // exception.
            e.printStackTrace();
            // We shouldn't get here....
            throw new Error(e.toString(), e);
        }

        // Collections are cleaned only after every container is done, and only for IDs that were
        // actually removed.
        if (!runtimeIDs.isEmpty())
            removeFromComponentCollections(ds, runtimeIDs);
    }

    private static void removeFromComponentCollections(ITriggerDSContext ds, ArrayList runtimeIDs)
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

                // We only configure non template collections
                if ( collectionAtts.getAttribute("COMPONENTS") == null ||
                     collectionAtts.getAttributeMetaData("COMPONENTS").isFromTemplate() )
                    continue;

                IAttributeSet set = (IAttributeSet)collectionAtts.getAttribute("COMPONENTS");
                // Keys are collected first and deleted afterwards, as for the containers.
                ArrayList keys = new ArrayList();
                Iterator iterator = set.getAttributes().entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    IAttributeSet itemSet = (IAttributeSet)entry.getValue();
                    // contains compares with equals, so only a COMPONENT_RUNTIME_ID in exactly the
                    // built string form matches. A missing attribute never matches, since the list
                    // holds no nulls.
                    if ( runtimeIDs.contains(itemSet.getAttribute("COMPONENT_RUNTIME_ID")) )
                        keys.add(entry.getKey());
                }
                if (keys.isEmpty())
                    continue;
                for ( int j = 0; j < keys.size(); j++ )
                    set.deleteAttribute((String)keys.get(j));
                ds.setElement((IDeltaElement)elements[i].doneUpdate());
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
