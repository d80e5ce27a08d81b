/*
 * Keeps the two-way mapping between object references and in-memory objects, plus each entry's
 * barrier state. refToObject is keyed by reference and also maintains the readable, writable and
 * cached lists. The reverse direction is kept differently by type: an IPersistent object stores
 * its own reference through ODIsetRef, and only other objects are entered in weakObjectToRef.
 * Every barrier change updates both the cache list and the flags on the object or reference, and
 * validate cross-checks the two. References are cast to HashBucket throughout, so entries must
 * implement it.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.Persistent;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Maps object references to objects and objects to object references,
 * and keeps the read and write barrier state of the entries.
 */
public final class ObjectTable {
	private ObjectManager om;
	private WeakValueCache refToObject;
	private WeakKeyCache weakObjectToRef;
	/**
	 * Read once, at class load, from a JVM system property through Boolean.getBoolean.
	 */
	public static boolean debug = Boolean.getBoolean("com.zenvenix.debugWeakReferences");

	/*
	 * Set up the read barrier types for enterReference and adjustReadBarrier
	 */
	public static int READ_BARRIER_UP = 1;
	public static int READ_BARRIER_CACHED = 2;
	public static int READ_BARRIER_DOWN = 3;

	/*
	 * Construct a working object reference in memory.
	 */
	private MutatingObjRef tempObjRef;

	/**
	 * Construct an empty ObjectTable for the given ObjectManager.
	 */
	ObjectTable(ObjectManager om) {
		this.om = om;
		// Scratch reference reused by findObject(byte[], int) for lookups without allocation; that
		// method is synchronized because every call shares it.
		tempObjRef = om.objRefFactory.createMutating();
		refToObject = new WeakValueCache(om, 101);
		weakObjectToRef = new WeakKeyCache(om, 101);
	}

	/**
	 * Set up a new mapping between an object reference and a managed object
	 * and adjust its read barrier.
	 */
	ObjectReference enterAssociation(ObjectReference objRef, Object object, int readBarrierType) {
		// A MutatingObjRef is replaced by a factory-made copy, so the key stored in the cache is
		// not the caller's mutable object. The reference that is actually stored is returned and
		// should be used afterwards.
		objRef = getObjRefForOTEntry(objRef, object);
		HashBucket newBucket = (HashBucket) objRef;

		refToObject.put(newBucket);
		// IPersistent objects carry their reference themselves, so only other objects need an
		// entry in weakObjectToRef.
		if (object instanceof IPersistent) {
			IPersistent po = (IPersistent) object;

			po.ODIsetRef(objRef);
			adjustReadBarrier(po, objRef,readBarrierType);
		} else {
			weakObjectToRef.put(newBucket);
			adjustReadBarrier(object, objRef,readBarrierType);
		}
		return objRef;
	}
	/**
	 * Sets only the object-to-reference direction. refToObject and the barrier state are left
	 * unchanged.
	 */
	ObjectReference setObjectToRefMapping(ObjectReference objRef, Object object) {
		objRef = getObjRefForOTEntry(objRef, object);
		HashBucket newBucket = (HashBucket) objRef;

		if (object instanceof IPersistent) {
			IPersistent po = (IPersistent) object;

			po.ODIsetRef(objRef);
		} else {
			weakObjectToRef.put(newBucket);
		}
		return objRef;
	}
	/**
	 * Undoes setObjectToRefMapping: a persistent object has its stored reference cleared, and any
	 * other object has its weak entry removed.
	 */
	void removeObjectToRefMapping(ObjectReference objRef,Object object) {
		if (object instanceof IPersistent) {
			IPersistent po = (IPersistent) object;

			po.ODIsetRef(null);
		} else {
			weakObjectToRef.remove((HashBucket) objRef);
		}
	}
	/**
	 * Like enterAssociation, except that the entry goes straight onto the writable list instead of
	 * taking a read barrier type.
	 */
	ObjectReference enterWritableAssociation(ObjectReference objRef, Object object) {
		objRef = getObjRefForOTEntry(objRef, object);
		HashBucket newBucket = (HashBucket) objRef;

		refToObject.put(newBucket);
		if (object instanceof IPersistent) {
			IPersistent po = (IPersistent) object;

			po.ODIsetRef(objRef);
		} else {
			weakObjectToRef.put(newBucket);
		}
		makeWritable(object, objRef);

		return objRef;
	}
	private ObjectReference getObjRefForOTEntry(ObjectReference objRef, Object object) {
		// The exact class is compared, so subclasses of MutatingObjRef are stored as they are,
		// without copying.
		if (objRef.getClass() == MutatingObjRef.class)
			return om.objRefFactory.create(object, objRef);
		else
			return objRef;
	}
	/**
	 * Passing true keeps the weak reverse entry of a non-persistent object. A later findObjRef can
	 * then still reach the reference and report it as destroyed instead of returning null.
	 */
	void destroyAssociation(Object object, ObjectReference objRef) {
		removeAssociation(object, objRef, true);
		ObjRefUtils.setDestroyed(objRef, true);
	}
	void removeAssociation(Object object, ObjectReference objRef) {
		removeAssociation(object, objRef, false);
	}
	/**
	 * The reference leaves refToObject in every case, and the object or reference is made hollow.
	 * The weak reverse entry is dropped only when rememberStale is false.
	 */
	private void removeAssociation(Object object, ObjectReference objRef, boolean rememberStale) {
		refToObject.remove((HashBucket) objRef);

		if (object instanceof IPersistent) {
			IPersistent pobject = (IPersistent) object;
			
			Persistent.makeHollow(pobject);
		} else {
			if (!rememberStale)
				weakObjectToRef.remove((HashBucket) objRef);
			ObjRefUtils.makeHollow(objRef);
		}
		// Marked stale in both branches, so findObjRef with checkStale set throws for any
		// reference that is still reachable.
		ObjRefUtils.setStale(objRef);
	}
	/**
	 * Removes every entry the enumeration yields from weakObjectToRef, whether or not it is stale.
	 */
	void forgetStaleObjects() {
		ObjectReference ref;

		Enumeration refs = weakObjectToRef.elements();
		while (refs.hasMoreElements()) {
			ref = (ObjectReference) refs.nextElement();
			weakObjectToRef.remove((HashBucket) ref);
		}
	}
	/**
	 * Set the read write barrier on the object stored in this table.
	 * Not necessary to adjust this in the weak to object table.
	 *
	 */
	void makeWritable(Object object, ObjectReference objRef) {
		// The writable list in the cache is updated first; the barrier is then lowered on the
		// object itself for IPersistent, otherwise on the reference.
		refToObject.makeWritable((HashBucket) objRef);

		if (object instanceof IPersistent) {
			Persistent.makeWritable((IPersistent) object);
		} else {
			ObjRefUtils.makeWritable(objRef);
		}
	}
	/**
	 * DOWN makes the entry readable, CACHED makes it cached, and any other value makes it hollow.
	 * The same state is applied to the cache entry and to the object.
	 */
	void adjustReadBarrier(IPersistent object, ObjectReference objRef, int readBarrierType) {
		if( readBarrierType==READ_BARRIER_DOWN ) {
			refToObject.makeReadable((HashBucket) objRef);
			Persistent.makeReadable(object);
		} else if( readBarrierType==READ_BARRIER_CACHED) {
			refToObject.makeCached((HashBucket) objRef);
			Persistent.makeCached(object);		
		} else {
			refToObject.makeHollow((HashBucket) objRef);
			Persistent.makeHollow(object);		
		}
	}
	void adjustReadBarrier(Object object, ObjectReference objRef, int readBarrierType) {
		if( object instanceof IPersistent ) {
			adjustReadBarrier((IPersistent) object, objRef, readBarrierType);
		} else {
			if( readBarrierType==READ_BARRIER_DOWN ) {
				refToObject.makeReadable((HashBucket) objRef);
				ObjRefUtils.makeReadable(objRef);
			} else if( readBarrierType==READ_BARRIER_CACHED ) {
				refToObject.makeCached((HashBucket) objRef);
				ObjRefUtils.makeCached(objRef);
			} else {
				refToObject.makeHollow((HashBucket) objRef);
				ObjRefUtils.makeHollow(objRef);
			}
		}
	}
	/**
	 * Makes the entry for the reference hollow again.
	 *
	 */
	 void clearCachedObject(ObjectReference objRef) {
	 	refToObject.makeHollow ((HashBucket)objRef);
		ObjRefUtils.makeHollow(objRef);
	 }

	/**
	 * The first pass only compares counts: objects on the readable and writable lists against
	 * objects whose barriers say readable or writable. If they differ, for example 3 on the
	 * readable list but 2 found readable, the loop runs once more with ascertainProblem set. That
	 * pass fills identity sets so the exact offending object can be named, and it always ends the
	 * loop.
	 */
	void validate() {
		/* if the quick tests fail, then do the full tests to find the error */
		ObjectManager.IdentitySet readableTable=null, writableTable=null;
		boolean done=false;
		boolean ascertainProblem=false;
		while(!done) {
		int readableObjectCount=0, writableObjectCount=0;
		int readableObjectCountVerify=0, writableObjectCountVerify=0;
		if( ascertainProblem ) {
			readableTable = new ObjectManager.IdentitySet();
			writableTable = new ObjectManager.IdentitySet();
			done = true;
		}
		Object object;
		for (WeakCache.WeakCacheEnumeration readableObjects = getReadableObjects();
			 readableObjects.hasMoreElements();) {
			object = readableObjects.nextElement();
			if( object != null ) {
			if ( om.hasReadBarrier(object,
				(ObjectReference)readableObjects.currentKey()) ) {
					throw new FatalInternalException(
							object + " is on readable list but has read barrier");
			}

			if (ascertainProblem)
				readableTable.put(object);
			readableObjectCount++;
			}
		}
		for (WeakCache.WeakCacheEnumeration writableObjects = getWritableObjects();
			 writableObjects.hasMoreElements();) {
			object = writableObjects.nextElement();
			ObjectReference objRef = (ObjectReference)writableObjects.currentKey();

			if ( om.hasWriteBarrier(object,objRef) ||
				om.hasReadBarrier(object,objRef) ) {
					throw new FatalInternalException(
							object + " is on writable list but has read or write barrier up");
			}

			if ( !om.hasWriteBarrier(object,objRef) &&
				om.hasReadBarrier(object,objRef) ) {
					throw new FatalInternalException(
							object + " is on writable list but has read barrier");
			}


			if (ascertainProblem)
				writableTable.put(object);
			writableObjectCount++;
		}
		for (WeakCache.WeakCacheEnumeration allObjects = getObjects();
			 allObjects.hasMoreElements();) {
			object = allObjects.nextElement();
			if( object != null ) {
			ObjectReference objRef = (ObjectReference)allObjects.currentKey();
			// Primitive wrappers and Strings are left out of the barrier counts.
			if (Utilities.isPrimitiveWrapperInstance(object) ||
				object instanceof String ) {
				continue;
			}

			// With no write barrier the object counts as writable, and continue keeps it from also
			// being counted as readable.
			if (!om.hasWriteBarrier(object,objRef)) {
				if (ascertainProblem) {
					if (writableTable.get(object) == null)
						throw new FatalInternalException(
							object + " is writable but not on the writable list.");
				}
				writableObjectCountVerify++;
				continue; // if it is on the writable list it cannot be elsewhere
			}
			if (!om.hasReadBarrier(object,objRef)) {
				if (ascertainProblem) {
					if (readableTable.get(object) == null)
						throw new FatalInternalException(
							object + " is readable but not on the readable list.");
				}
				readableObjectCountVerify++;
				continue;
			}
			}
		}
		if( !ascertainProblem ) {
			/* quick tests failed, try to find where the error is */
			if ( readableObjectCount != readableObjectCountVerify ||
				writableObjectCount != writableObjectCountVerify ) {
				done = false;
				ascertainProblem = true;
			} else {
				done = true;
			}
		}
		}
	}

	/**
	 * Synchronized because tempObjRef is shared; it is decoded from the buffer and then used as
	 * the lookup key.
	 */
	synchronized Object findObject(byte[] buffer, int offset) {
		tempObjRef.setAttributes(buffer, offset);
		return findObject(tempObjRef);
	}

	Object findObject(ObjectReference objRef) {
		// Returns null when no bucket exists for the reference.
		HashBucket bucket = refToObject.findBucket(objRef);

		if (bucket == null)
			return null;
		else
			return bucket.getElement();
	}
	
	ObjectReference findObjRef(Object object) {
		return findObjRef(object, true, true);
	}

	ObjectReference findObjRef(Object object, boolean checkIsDestroyed) {
		return findObjRef(object, checkIsDestroyed, true);
	}
	/**
	 * A missing reference returns null with no checks. The destroyed check comes before the stale
	 * check; destroyAssociation marks a reference both stale and destroyed, so such a reference is
	 * reported as destroyed.
	 */
	ObjectReference findObjRef(Object object, boolean checkIsDestroyed, boolean checkStale) {
		ObjectReference ref;

		ref =
			(object instanceof IPersistent)
				? ((IPersistent) object).ODIgetRef()
				: (ObjectReference) weakObjectToRef.get(object);
		if (ref == null) {
			return ref;
		}

		if (checkIsDestroyed && ObjRefUtils.isDestroyed(ref)) {
			throw new ObjectNotFoundException(
				"Attempt to access a destroyed persistent object: "
					+ ObjectManager.objectIDString(object));
		}

		if(checkStale && ObjRefUtils.isStale(ref)) {
			throw new ObjectException ("Attempt to access a stale persistent object: "
										+ ObjectManager.objectIDString(object));
		}
		return ref;
	}

	boolean isPersistentThisTable(Object object){
		if(object instanceof IPersistent){
			// True only when the cache maps the object's own reference back to this same instance
			// (identity comparison); a non-persistent object needs only a reverse entry.
			return refToObject.get(((IPersistent)object).ODIgetRef()) == object;
		} else {
			return weakObjectToRef.get(object)!=null;
		}
	}

	void readableObjectCleanup(boolean assertNoReadableObjects) {
		refToObject.resetReadableList(assertNoReadableObjects);
	}
	void dirtyObjectCleanup(boolean assertNoWritableObjects) {
		refToObject.resetWritableList(assertNoWritableObjects);
	}
	Object pickDirtyObject() {
		HashBucket hb = refToObject.pickWritableList();

		// Returns null when the writable list yields no bucket.
		return hb != null ? hb.getElement() : null;
	}
	ObjectReference pickDirtyObjectReference() {
		HashBucket hb = refToObject.pickWritableList();

		return hb != null ? (ObjectReference)hb.getKey() : null;
	}
	WeakCache.WeakCacheEnumeration getObjects() {
		return refToObject.elements();
	}
	WeakCache.WeakCacheEnumeration getWritableObjects() {
		return refToObject.writableElements();
	}
	WeakCache.WeakCacheEnumeration getReadableObjects() {
		return refToObject.readableElements();
	}
	WeakCache.WeakCacheEnumeration getOldestCachedObjects() {
		return refToObject.oldestCachedElements();
	}
	Object getOldestCachedObject() {
		return refToObject.oldestCachedObject();
	}
	ObjectReference getOldestCachedObjectReference() {
		return refToObject.oldestCachedObjectReference();
	}
	WeakCache.ChainedBucketEnumeration getOldestCachedBuckets() {
		return refToObject.oldestCachedElementBuckets();
	}
	Enumeration getBuckets() {
		return refToObject.buckets();
	}

	void updateCounters(Properties props, boolean reset){
		refToObject.updateCounters(props, reset);
	}
}
