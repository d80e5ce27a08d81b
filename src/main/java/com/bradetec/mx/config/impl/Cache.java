/*
 * Holds config objects keyed by name and version through weak references, so an object can be
 * garbage collected while it is still listed. Each entry keeps its key inside its CacheRef, which
 * lets scavange drain the reference queue and drop entries whose objects are gone. Most public
 * methods call scavange first. Lookups also find objects by exact name and version, or by name
 * prefix across all versions. add refuses a second entry for the same key.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Cache {

	/**
	 * Null name or version is stored as "", so (null, "1") and ("", "1") are the same key.
	 */
	static class CacheKey {
		
		private String m_name;
		private String m_version;
		
		public CacheKey(String name, String version) {
			m_name = name == null ? "" : name;
			m_version = version == null ? "" : version;
		}

		public String getName() {
			return m_name;
		}

		public String getVersion() {
			return m_version;
		}

		public boolean equals(Object o) {
			if (o instanceof CacheKey) {
				CacheKey key = (CacheKey)o;
				if (m_name.equals(key.m_name)
					&& m_version.equals(key.m_version))
					{
						return true;
					}
			}
			return false;
		}
		
		/**
		 * Hashes on the name only, which matches equals because equal keys share a name; all
		 * versions of one name therefore land in the same hash bucket.
		 */
		public int hashCode() {
			return m_name.hashCode();
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("(").append(m_name).append(",").append(m_version).append(")");
			return sb.toString();
		}
	}
	
	/**
	 * Carries its key so an entry can still be found and removed after the referent is gone and
	 * the reference has been queued.
	 */
	static class CacheRef extends WeakReference {
		
		private CacheKey m_key;
		
		/**
		 * A reference made without the queue is never enqueued, so scavange cannot drop its entry.
		 */
		public CacheRef(CacheKey key, Object value) {
			super(value);
			m_key = key;
		}
		
		public CacheRef(CacheKey key, Object value, ReferenceQueue queue) {
			super(value, queue);
			m_key = key;
		}

		public CacheKey getKey() {
			return m_key;
		}
	}
	
	/**
	 * Maps CacheKey to CacheRef; m_refQueue receives the refs created by add.
	 */
	private HashMap 		m_map 		= new HashMap();
	private ReferenceQueue 	m_refQueue 	= new ReferenceQueue();
	
	public Set getObjects() {
		Set retVal;
		
		scavange();
		retVal = new HashSet();
		// Entries whose referent has already been collected are skipped.
		for (Iterator i = m_map.values().iterator(); i.hasNext(); ) {
			CacheRef ref = (CacheRef)i.next();
			if (ref.get() != null) {
				retVal.add(ref.get());
			}
		}
			
		return retVal;
	}
	
	public Object lookup(String name, String version) {
		Object retVal;
		
		scavange();
		CacheKey key = new CacheKey(name, version);
		CacheRef ref = (CacheRef)m_map.get(key);
		retVal = ref != null ? ref.get() : null;
		// A found entry whose object is gone is removed at once, without waiting for the queue.
		if (retVal == null) 
			{
				m_map.remove(key);
			}
			
		return retVal;
	}

    /**
     * Matches any key whose name starts with the given text, across all versions. For example,
     * "/a" matches "/a", "/a/x" and "/ab". A referent collected but not yet scavenged adds a null
     * to the result.
     */
    public Object[] lookup(String name)
    {
        List answers;
        Object retVal;
        CacheKey key;
        
        scavange();
        answers = new ArrayList();
        for (Iterator i = m_map.keySet().iterator(); i.hasNext(); )
        {
            key = (CacheKey)i.next();
            if (key.getName().startsWith(name))
            {
                retVal = m_map.get(key);
                if (retVal != null)
                {
                    answers.add(((CacheRef)retVal).get());
                }
            }
        }

        return answers.toArray();
    }
	
	public void add(String name, String version, Object value) throws ConfigServiceException {
		scavange();
		CacheKey key = new CacheKey(name, version);
		// The new entry is put first; if a previous entry existed it is restored and the call
		// fails. A previous entry counts as a duplicate even when its object is already gone.
		Object prev = m_map.put(key, new CacheRef(key, value, m_refQueue));
		if (prev != null) {
			m_map.put(key, prev);
			throw new ConfigServiceException("Named instance of config objects already exists");
		}
	}

	public void remove(String name, String version) {
		scavange();
		m_map.remove(new CacheKey(name, version));
	}
	
	/**
	 * Does not scavenge, so the count can include entries whose objects were collected.
	 */
	public int size() {
		return m_map.size();
	}
	
	// drop map entries whose referents have been garbage collected
	private void scavange() {
		Reference ref = null;
		while ((ref = m_refQueue.poll()) != null) {
			m_map.remove(((CacheRef)ref).getKey());
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		String className = this.getClass().getName();
		String shortName = className.substring(className.lastIndexOf(".") + 1);
		sb.append("[").append(shortName).append("] =\n");
		sb.append("{\n");
		// Lists keys only, in hash order; the cached objects are not printed.
		for (Iterator iter = m_map.keySet().iterator(); iter.hasNext();)
		{
			CacheKey key = (CacheKey) iter.next();
			sb.append("  ").append(key.toString()).append("\n");
		}
		 
		sb.append("}\n");
		return sb.toString();
	}


}
