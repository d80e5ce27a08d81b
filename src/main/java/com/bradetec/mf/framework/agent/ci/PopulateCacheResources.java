/*
 * Brings a container's local configuration cache up to date with the Directory Service for a fixed
 * list of logical resource names. updateCache first takes a fresh cache view. getUpdateList then
 * compares each Directory Service element with its cached copy, writes stale elements into the
 * cache at once and collects their names. updateResources fetches each collected name's blob and
 * stores its data, storing a blob shared by several names only once. Before anything is stored,
 * its DO_NOT_CACHE system attribute is removed.
 */
package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.mf.framework.agent.cache.LatestVersionMissingException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

final class PopulateCacheResources {

    private IDirectoryAdminService m_ds;
    private IConfigCache m_configCache;
    private IConfigCacheView m_configCacheView;
    private String[] m_resourceList;
    private ILogger m_logger;

	PopulateCacheResources(IDirectoryAdminService ds, IConfigCache configCache, String[] resourceList,
            ILogger logger)   {
		m_ds=ds;
		m_configCache=configCache;
		m_resourceList=resourceList;
		m_logger=logger;
	}

	void updateCache() throws Exception {
		// getUpdateList reads m_configCacheView, so the view has to be taken first; each
		// updateCache call takes a new one.
		m_configCacheView=m_configCache.getCacheView();
		// Elements for the stale names are already written to the cache by the time this returns;
		// only their blob data is still pending.
		ArrayList updateRequiredList=getUpdateList();
		if (!updateRequiredList.isEmpty()) {
			logMessage("Updating the container cache...",3);
		}
		updateResources(updateRequiredList);
		if (!updateRequiredList.isEmpty()) {
			logMessage("Cache update is done.",3);
		}
	}
	
	/**
	 * Relies on getElementsByLogicalNames returning an array aligned with m_resourceList, because
	 * index i is used for both. A name is stale when its element is absent from the cache, when
	 * the cached version is older (cached 4, Directory Service 5), or when its file cannot be
	 * found in the cache.
	 */
	private ArrayList getUpdateList() throws Exception {
		ArrayList updateList=new ArrayList();
		// An empty name list returns before any Directory Service call is made.
		if (m_resourceList.length==0)
			return updateList;
		IElement[] envelopeElements=m_ds.getElementsByLogicalNames(m_resourceList);
		for (int i = 0; i < envelopeElements.length; i++){
			if (envelopeElements[i]==null) {
				// A name unknown to the Directory Service is only logged at level 2 and is left
				// out of the update list.
				logMessage("Could not find file \""+DeployContainerResources.sonicfsPrefix+m_resourceList[i]+"\" in the Directory Service",
						2);
			} else {
				IElementIdentity dsID=envelopeElements[i].getIdentity();
					// go to the config cache to get the element
				IElement cacheElement=m_configCacheView.getElement(dsID.getName());
				boolean cacheObsolete=false;
					// check if the element exists
				if (cacheElement==null || cacheElement.getIdentity().getVersion()<dsID.getVersion()) {
					cacheObsolete=true;
				} else {
						// see if the file is missing from cache...
					File file=null;
					try {
						// Any version check passed already, so only a missing local file can still
						// make this element stale.
						file=m_configCacheView.getFileByLogicalName(m_resourceList[i],false);
					}catch (LatestVersionMissingException lmvex) {
							// a missing latest version counts as a missing file
					}
					if (file==null)
						cacheObsolete=true;
				}
				if (cacheObsolete) {
					updateList.add(m_resourceList[i]);
					// The attribute is stripped before setElement so that the stored element no
					// longer carries DO_NOT_CACHE.
					removeNoCacheAttribute(envelopeElements[i]);
					m_configCache.setElement(envelopeElements[i]);
				}
			}
		}
		return updateList;
	}
	
    private void logMessage(String message, int sevirityLevel) {
		m_logger.logMessage(message, sevirityLevel);
	}
    
    /**
     * Keyed by storage name, so several logical names that resolve to the same blob store it once.
     * A null blob is skipped silently. A blob without a stream aborts the whole loop, and any
     * blobs stored earlier stay in the cache.
     */
    private void updateResources(ArrayList updateRequiredList) throws Exception {
    	// storage names of the blobs already stored in the cache
    	HashSet blobsSeen=new HashSet();
    	for (int i = 0; i < updateRequiredList.size(); i++) {
    		String logicalName=(String)updateRequiredList.get(i);
    		IBlob blob=m_ds.getBlobByLogicalName(logicalName);
    		if (blob!=null) {
	    		if (blob.getBlobStream()==null) {
	    			throw new Exception("The data of file \""+logicalName+"\" is missing from the Directory Service.");
	    		} else {
	    			IElement blobElement=blob.getElement();
	    			String storageName=blobElement.getIdentity().getName();
	    			if (!blobsSeen.contains(storageName)) {
	    				String archiveName=blobElement.getArchiveName();
		    			// The blob is cached under its archive name, or under the logical name
		    			// when it has none.
		    			if (archiveName==null)
		    				archiveName=logicalName;
		    			removeNoCacheAttribute(blobElement);
		    			m_configCache.setBlobByLogicalName(archiveName,blob, false, true);
		    			blobsSeen.add(storageName);
		    			logMessage("Stored \""+archiveName+"\" in the cache.",3);
	    			}
	    		}
    		}
    	}
	}
    
    // Removes the DO_NOT_CACHE system attribute so the element can be stored in the cache
    private static void removeNoCacheAttribute(IElement element) {
    	// Does nothing when the element has no system attribute set. A ConfigException from the
    	// delete is swallowed, so caching goes ahead either way.
    	IAttributeSet metaAtts=(IAttributeSet)element.getAttributes().getAttribute("_MF_SYSTEM_ATTRIBUTES");
    	if (metaAtts!=null) {
    		try {
				metaAtts.deleteAttribute("DO_NOT_CACHE");
			} catch (ConfigException e) {
				// ignored
			}
    	}
    }
}
