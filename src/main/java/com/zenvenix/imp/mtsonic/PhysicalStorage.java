/*
 * Opens or creates a physical store through the shared DatabasesTable registry and returns a
 * handle that keeps the store's canonical path. Each factory first canonicalizes the path and then
 * registers it, so a later close hands the registry the same key that the open used. The plain and
 * replicated factories differ only in the replication arguments they pass on and in a create flag,
 * which is false for open and true for create. Any IOException is rethrown as an
 * ObjectStoreException.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.ObjectStoreException;
import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import com.zenvenix.Storage;
import com.bradetec.mtstorage.replication.ReplicationManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class PhysicalStorage extends Storage {
	/**
	 * The canonical path is the registry key, and close depends on it matching the path given at
	 * open.
	 */
	private String m_path;

	public PhysicalStorage(String path) {
		m_path = path;
	}

	public static PhysicalStorage openPhysicalStorage(String pathname, HashMap storageParameters)
			throws ObjectStoreException {
		try {
			// Canonicalizing makes different spellings of one file, such as a relative path and
			// its absolute form, map to a single registry entry.
			pathname = new File(pathname).getCanonicalPath();
			DatabasesTable.m_databases.openPhysicalStorage(pathname, false, storageParameters);
			return new PhysicalStorage(pathname);
		} catch (IOException e) {
			// Only the exception text is kept when wrapping it for the com.zenvenix API.
			throw new ObjectStoreException(e.toString());
		}
	}

	public static PhysicalStorage createPhysicalStorage(String pathname, HashMap storageParameters)
			throws ObjectStoreException {
		try {
			pathname = new File(pathname).getCanonicalPath();
			DatabasesTable.m_databases.openPhysicalStorage(pathname, true, storageParameters);
			return new PhysicalStorage(pathname);
		} catch (IOException e) {
			throw new ObjectStoreException(e.toString());
		}
	}

	/**
	 * Works like the plain open with the create flag false, but also hands the registry the
	 * controller, the state listener, the role flags and the per-channel configurations.
	 */
	public static PhysicalStorage openPhysicalStorage(ReplicationController controller,
			ReplicationStateHandler stateListener, String pathname, HashMap storageParameters,
			boolean thisPrimary, boolean startActive, boolean autoDualActiveResolve, HashMap[] channelConfigs) throws ObjectStoreException {
		try {
			pathname = new File(pathname).getCanonicalPath();
			DatabasesTable.m_databases.openPhysicalStorage(controller, stateListener, pathname, storageParameters, false, thisPrimary, startActive, autoDualActiveResolve, channelConfigs);
			return new PhysicalStorage(pathname);
		} catch (IOException e) {
			throw new ObjectStoreException(e.toString());
		}
	}

	public static PhysicalStorage createPhysicalStorage(ReplicationController controller,
			ReplicationStateHandler stateListener, String pathname, HashMap storageParameters,
			boolean thisPrimary, boolean startActive, boolean autoDualActiveResolve, HashMap[] channelConfigs) throws ObjectStoreException {
		try {
			pathname = new File(pathname).getCanonicalPath();
			DatabasesTable.m_databases.openPhysicalStorage(controller, stateListener, pathname, storageParameters, true, thisPrimary, startActive, autoDualActiveResolve, channelConfigs);
			return new PhysicalStorage(pathname);
		} catch (IOException e) {
			throw new ObjectStoreException(e.toString());
		}
	}
	
	/**
	 * A static setting on ReplicationManager that is not tied to any single storage handle.
	 */
	public static void setReplicationTracing(boolean trc, boolean verbose) {
		ReplicationManager.setTracing(trc, verbose);
	}

	@Override
	public void close() throws ObjectStoreException {
		DatabasesTable.m_databases.closePhysicalStorage(m_path);
	}
}
