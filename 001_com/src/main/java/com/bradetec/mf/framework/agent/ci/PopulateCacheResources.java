package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.mf.framework.agent.cache.LatestVersionMissingException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Update the local container cache with the resources specified
 * in the local container configuration. 
 */
final class PopulateCacheResources {

    PopulateCacheResources(IDirectoryAdminService ds, IConfigCache configCache, 
        String[] resourceList, ILogger logger) {

        m_ds = ds;
        m_configCache = configCache;
        m_resourceList = resourceList;
        m_logger = logger;
    }

    void updateCache() throws Exception {
        // contains <String> logical name of files that need update in local cache
        ArrayList updateRequiredList;

        // The view is taken before the update list is built, so every version and file check in
        // this pass reads the same snapshot.
        m_configCacheView = m_configCache.getCacheView();
        updateRequiredList = getUpdateList();

        if (!updateRequiredList.isEmpty()) {
            logMessage("Updating the container cache...", 3);
        }

        updateResources(updateRequiredList);

        if (!updateRequiredList.isEmpty()) {
            logMessage("Cache update is done.", 3);
        }
    }

    private ArrayList getUpdateList() throws Exception {
        // contains <String> logical name of files that need update in local cache
        ArrayList updateList;
        IElement[] envelopeElements;

        updateList = new ArrayList();
        // With no resources configured the directory service is never queried.
        if (m_resourceList.length == 0) {
            return updateList;
        }

        // get resources elements
        envelopeElements = m_ds.getElementsByLogicalNames(m_resourceList);

        for (int i = 0; i < envelopeElements.length; ++i) {

            // Relies on the service returning one slot per requested name in request order, so a
            // null at index i means m_resourceList[i] was not found.
            if (envelopeElements[i] == null) {
                logMessage("Could not find file \"" + DeployContainerResources.sonicfsPrefix + m_resourceList[i] + "\" in the Directory Service", 2);
            } else {
                // check version
                IElementIdentity dsID = envelopeElements[i].getIdentity();
                // The cache is looked up by the storage name from the directory identity, while
                // the file check below uses the logical name from the resource list.
                IElement cacheElement = m_configCacheView.getElement(dsID.getName());
                boolean cacheObsolete = false;

                // cache version is older
                if ((cacheElement == null) ||
                    (cacheElement.getIdentity().getVersion() < dsID.getVersion())) {
                    cacheObsolete = true;
                } else {
                    // same version lets make sure the file is in the cache as well
                    File file = null;
                    // The element can be current while its file is absent, so the file check still
                    // decides whether a refresh is needed.
                    try {
                        file = m_configCacheView.getFileByLogicalName(m_resourceList[i], false);
                    } catch (LatestVersionMissingException e) {
                        // no version in cache yet.
                        // We do not need to do anything.
                    }

                    if (file == null) {
                        cacheObsolete = true;
                    }
                }

                if (cacheObsolete) {
                    // we need to update the cache
                    updateList.add(m_resourceList[i]);

                    // save the element in cache
                    // this will be activated when a new blob with the same name will be stored in cache.
                    m_configCache.setElement(envelopeElements[i]);
                }
            }
        }

        return updateList;
    }

    private void logMessage(String message, int sevirityLevel) {
        m_logger.logMessage(message, sevirityLevel);
    }

    private void updateResources(ArrayList updateRequiredList) throws Exception {

        // used to prevent storing the same file more than once
        HashSet blobsSeen = new HashSet();

        for (int i = 0; i < updateRequiredList.size(); ++i) {
            String logicalName = (String) updateRequiredList.get(i);

            IBlob blob = m_ds.getBlobByLogicalName(logicalName);
            // A null blob is skipped silently, while a blob with no data stream aborts the whole
            // update with an exception.
            if (blob != null) {
                // make sure there is data in the blob
                if (blob.getBlobStream() == null) {
                    throw new Exception("The data of file \"" + logicalName + "\" is missing from the Directory Service.");
                }

                // check if the blob was already added
                IElement blobElement = blob.getElement();
                String storageName = blobElement.getIdentity().getName();
                // Several logical names may resolve to the same stored element; this set keeps it
                // from being written to the cache more than once in a pass.
                if (!blobsSeen.contains(storageName)) {
                    // save blob under its archive name, or the resource name as specified in the list
                    String archiveName = blobElement.getArchiveName();
                    // Blobs without an archive name are stored under the logical name from the
                    // list.
                    if (archiveName == null) {
                        // create a record in Container Cache folder not just for archives.
                        archiveName = logicalName;
                    }
                    // setBlobByLogicalName() will activate/deactivate resources by using the stored element.
                    m_configCache.setBlobByLogicalName(archiveName, blob, false, true);

                    blobsSeen.add(storageName);
                    logMessage("Stored \"" + archiveName + "\" in the cache.", 3);
                }
            }
        }
    }


    // members
    // -----------------------
    private IDirectoryAdminService m_ds;
    private IConfigCache m_configCache;
    private IConfigCacheView m_configCacheView;
    private String[] m_resourceList;
    private ILogger m_logger;
}
