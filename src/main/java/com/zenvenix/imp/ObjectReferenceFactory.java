/*
 * Builds ObjectReference instances for one ObjectManager. createFactory chooses a weak or a strong
 * subclass from a property, and that subclass supplies the abstract create. Every other creator
 * works out a placement, location, type code and element count from ids, an encoded buffer or
 * another reference, and then delegates to it. createLocal and createExported translate between a
 * segment's exported form of an object and its local form in a cluster. The createMutating
 * variants build MutatingObjRef instances directly, bypassing the subclass.
 */
package com.zenvenix.imp;

import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.Placement;

/*
 * Create a ObjectReference.
 */
public abstract class ObjectReferenceFactory {
	/**
	 * The ObjectManager.
	 */
	protected ObjectManager om;

	/**
	 * Built once in the constructor with a null placement, location 0 and no flags; getNull hands
	 * back this same instance on every call.
	 */
	private ObjectReference nullObjectReference;

	protected ObjectReferenceFactory(ObjectManager om) {
		this.om = om;
		this.nullObjectReference = new MutatingObjRef(om, null, 0, 0);		
	}

	static ObjectReferenceFactory createFactory(ObjectManager om) {
		/*
		 * A property tells the product not to use weak references; in that
		 * case the factory produces strong references instead.
		 */
		String disableWeakReferences = om.getProperty("com.zenvenix.disableWeakReferences", "false");
		// Boolean.valueOf yields true only for the text "true", ignoring case, so the default
		// "false" or any other value selects the weak-reference factory.
		if (Boolean.valueOf(disableWeakReferences).booleanValue()) {
			return new NonWeakReferenceFactory(om);
		} else {
			return new WeakReferenceFactory(om);
		}
	}
	
	/*
	 * Look up the placement for the ids and create an ObjectReference for it.
	 */
	private final ObjectReference create(
		Object          object,
		int             databaseId,
		int             segmentId,
		int             clusterId,
		long            location,
		int             AFTypeCode,
		int         	arrayElementCount) {
			
		// The ids are resolved to a Placement through the ObjectManager before the abstract create
		// is called.
		Placement place = om.getPlacement(databaseId, segmentId, clusterId);
		return create(object,place,location,AFTypeCode,arrayElementCount);
	}

	/**
	 * Keeps the placement, location, type code and element count of objRef but attaches the given
	 * object; which concrete reference comes back is decided by the subclass.
	 */
	public final ObjectReference create(Object object, ObjectReference objRef) {
		return create(
			object,
			objRef.getPlacement(),
			objRef.getLocation(),
			objRef.getAFTypeCode(),
			objRef.getArrayElementCount());
	}

	private final ObjectReference create(Object object, byte[] buffer, int offset) {
		ObjectAccess objectAccess = om.objectAccess;

		return create(object,
					  om.getPlacement(objectAccess.decodeObjRefDatabaseId(buffer, offset),
									  objectAccess.decodeObjRefSegmentId(buffer, offset),
									  objectAccess.decodeObjRefClusterId(buffer, offset)),
					  objectAccess.decodeObjRefLocation(buffer, offset),
					  objectAccess.decodeObjRefTypeCode(buffer, offset),
					  objectAccess.decodeObjRefArrayElementCount(buffer, offset));
	}

	public abstract ObjectReference create(Object object,
										   Placement placement,
										   long location,
										   int AFTypeCode,
										   int arrayElementCount);
	
	public boolean supportsWeakReference(){
		return true;
	}

	/**
	 * A mutating copy of the exported reference is passed to the segment, which fills
	 * indexAndOffset with the cluster index in slot 0 and the local offset in slot 1. The result
	 * is then created in that cluster at that offset with the exported reference's type code and
	 * element count.
	 */
	public final ObjectReference createLocal(Object object, ObjectReference exportedObjRef) {
		/*
		 * Have a MutatingObjRef which has a placement for the exported form of the refed
		 * object
		 */
		ObjectReference localObjRef = createMutating(exportedObjRef);
		long[] indexAndOffset = new long[2];
		Segment segment = ObjRefUtils.getSegment(exportedObjRef);
		
		/*
		 * Get the cluster id and local backing store offset
		 */
		segment.getExportedObjectLocation(localObjRef,indexAndOffset);
		// The cluster index is held as a long in the shared output array, so it is narrowed to int
		// for the lookup.
		com.zenvenix.Cluster cluster = segment.getClusterObject((int)indexAndOffset[0]); 
		
		/*
		 * Create the object reference for the local form
		 */
		return create(object,
			cluster,
			indexAndOffset[1],
			exportedObjRef.getAFTypeCode(),
			exportedObjRef.getArrayElementCount());
	}
	
	/**
	 * Same result as createExportedNoThrow, except that a null result becomes an
	 * ObjectNotExportedException carrying the object and its local reference.
	 */
	public final ObjectReference createExported(Object object, ObjectReference localObjRef) {
		ObjectReference objectReference = createExportedNoThrow(object, localObjRef);
				
		if (objectReference == null) {
			throw new ObjectNotExportedException(
				"Object was the target of an inter-segment reference but it is not currently exported",
				object,
				localObjRef);
		} else {
			return objectReference;
		}
	}

	
	/**
	 * The exported form uses the segment itself as the placement and the exported object id as the
	 * location. A null return means the segment reports no exported id for the local reference.
	 */
	public final ObjectReference createExportedNoThrow(Object object, ObjectReference localObjRef) {
		/*
		 * Have a MutatingObjRef which has a placement for the local form of the refed
		 * object
		 */
		ObjectReference exportedObjRef = createMutating(localObjRef);
		Segment segment = ObjRefUtils.getSegment(localObjRef);

		/*
		* Get the exported object id; -1 means the object is not exported
		*/
		int exportedObjectId = segment.getExportedObjectId(exportedObjRef);

		// The segment signals "not exported" with -1, so this case returns null instead of
		// creating a reference.
		if (exportedObjectId == -1) {
			return null;
		} else {
			return create(
				object,
				segment,
				exportedObjectId,
				localObjRef.getAFTypeCode(),
				localObjRef.getArrayElementCount());
		}
	}


	public ObjectReference getNull() {
		return nullObjectReference;
	}

	public MutatingObjRef createMutating(){
		// A blank reference with a null placement, location 0 and flags NEW_BIT | RB_BIT, which is
		// 0x11.
		return new MutatingObjRef(om,null,0,ObjectReference.Constants.NEW_BIT | ObjectReference.Constants.RB_BIT);
	}

	public MutatingObjRef createMutating(ObjectReference objRef){
		return new MutatingObjRef(objRef);
	}

	public MutatingObjRef createMutating(Placement placement,long location){
		return new MutatingObjRef(placement, location, ObjectReference.Constants.NEW_BIT | ObjectReference.Constants.RB_BIT);
	}

	public MutatingObjRef createMutating(
		Placement placement,	
		long location,
		int AFTypeCode){
		
		return new MutatingObjRef(placement,location,AFTypeCode);
	}

	public MutatingObjRef createMutating(
		Placement placement,	
		long location,
		int AFTypeCode,
		int arrayElementCount) {
		
			return new MutatingObjRef(placement,location,AFTypeCode,arrayElementCount);
	}

	/**
	 * Starts from the same blank flags as createMutating() and then overwrites its attributes with
	 * the encoded reference at offset in buffer.
	 */
	public MutatingObjRef createMutating(byte[] buffer, int offset){
		MutatingObjRef objRef =
			new MutatingObjRef(om,null,0,ObjectReference.Constants.NEW_BIT | ObjectReference.Constants.RB_BIT);

		objRef.setAttributes(buffer, offset);

		return objRef;
	}

	ObjectReference createLazyReference(
		ObjectReference containingObject,
		ObjectAccess objectAccess, 
		byte[] buffer,
		int offset, 
		ReferenceType refType) {

		// A lazy reference lives in the cluster of the object that contains it. refType decodes
		// the stored item at offset, and that item builds the reference with NEW_BIT | RB_BIT
		// flags.
		com.zenvenix.Cluster cluster = ObjRefUtils.getCluster(containingObject);
		
		Reference clusterItem = refType.decode(buffer,offset,objectAccess);
		
		// The public Cluster returned by ObjRefUtils is cast to this package's Cluster, which
		// createObjectReference requires.
		return clusterItem.createObjectReference((Cluster)cluster,ObjectReference.Constants.NEW_BIT | ObjectReference.Constants.RB_BIT);
	}	
}
