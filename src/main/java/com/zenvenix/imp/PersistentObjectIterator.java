/*
 * Walks the persistent objects of a segment, or of one cluster, optionally limited to one type and
 * its subclasses. It fetches batches of encoded references from the segment into buffer and
 * decodes them into objects. The reference of the last object returned is kept in last and passed
 * back as the resume point for the next fetch. The iterator is bound to the transaction it was
 * created in. If that transaction changes, iteration restarts after last, unless the old
 * transaction was aborted, in which case StaleIteratorException is thrown.
 */
package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.util.BitSet;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the persistent objects of a segment or cluster, optionally
 * restricted to instances of a given type.
 *
 * This object implements the java.util.Iterator and java.util.Enumeration interfaces.
 * Iterator.remove() is not supported.
 */
public class PersistentObjectIterator implements Iterator, Enumeration {
	private Segment segment;
	private Cluster cluster;
	private ObjectManager om;
	private Transaction txn;
	private long txnId;
	private byte[] buffer;
	private Object[] objects;  // current cached buffer
	/**
	 * -1 means no batch has been fetched yet; hasMoreElementsInternal triggers the first fetch.
	 */
	private int position = -1;
	private int nObjects = 0;  // number of IDs actually in objects
	/**
	 * Null until the first object is returned, so the first fetch starts from the beginning.
	 */
	private ObjectReference last = null;
	private BitSet AFTs = null;
	private int[] sizes = null;
	private Class ofType = null;
	private boolean isUserDefinedType;	// Whether ofType is a user-defined type
	private int schemaClassCount;

	PersistentObjectIterator(Segment segment) {
		this(segment, null, null);
	}
	PersistentObjectIterator(Segment segment, Class ofType) {
		this(segment, null, ofType);
	}
	PersistentObjectIterator(Cluster cluster) {
		this((Segment)cluster.getSegment(), cluster, null);
	}
	PersistentObjectIterator(Cluster cluster, Class ofType) {
		this((Segment)cluster.getSegment(), cluster, ofType);
	}
	/**
	 * Destroyed segments and clusters are refused at construction, and the current transaction and
	 * its id are captured. For a type filter, the type codes of its subclasses and the schema
	 * class count are recorded, and sizes are computed only for types that are neither arrays nor
	 * String.
	 */
	PersistentObjectIterator(Segment segment, Cluster cluster, Class ofType) {
		Database db = (Database)segment.getDatabase();
		if (segment.isDestroyed()) {
			throw new SegmentNotFoundException(db, segment.getSegmentId());
		}
		if (cluster != null && cluster.isDestroyed()) {
			throw new ClusterNotFoundException(db, segment.getSegmentId(), cluster.getClusterId());
		}

		this.segment = segment;
		this.cluster = cluster;
		this.om = segment.om;
		this.om.checkCurrent();
		Transaction txn = (Transaction)Transaction.current();
		this.txn = txn;
		this.txnId = txn.getCurrentTransactionId();
		if (ofType != null) {
			this.ofType = ofType;
			isUserDefinedType = Utilities.isUserDefinedType(ofType);
			AFTs = om.schemaManager.getAFTSubClasses(ofType, db);
			schemaClassCount = db.serverGetSchemaClassCount();
			if (!ofType.isArray() && (ofType != String.class)) {
				sizes = om.schemaManager.getAFTSizes(AFTs);
			}
		}
		int bufferNObjects = segment.serverGetObjectsBufferSize();
		// One slot per object, so a batch size of 64 with 12-byte references gives a 768-byte
		// buffer.
		buffer = new byte[bufferNObjects * om.objectAccess.referenceSize];
		objects = new Object[bufferNObjects];
	}

	public boolean hasMoreElements() {
		synchronized (om.checkCurrent()) {
			checkTransaction();
			return hasMoreElementsInternal();
		}
	}
	public Object nextElement() {
		synchronized (om.checkCurrent()) {
			checkTransaction();
			if (!hasMoreElementsInternal()) {
				throw new NoSuchElementException("No more objects.");
			}
			Object result = objects[position];
			// last is recorded before advance so that a refetch resumes after this object.
			last = om.findObjRef(result, true);
			advance();
			return result;
		}
	}
	public boolean hasNext() {
		return hasMoreElements();
	}
	public Object next() {
		return nextElement();
	}
	public void remove() {
		throw new UnsupportedOperationException("Iterator.remove() on a PersistentObjectIterator is not supported");
	}
	private void checkTransaction() {
		Transaction current = (Transaction)Transaction.current();
		// A restart happens when either the transaction object or its current id differs from the
		// ones captured.
		if ((this.txn != current) || (this.txnId != current.getCurrentTransactionId())) {
			if (this.txn.isAborted()) {
				throw new StaleIteratorException("PersistentObjectIterator");
			}
			this.txn = current;
			this.txnId = current.getCurrentTransactionId();
			// Only an iteration that has started is reset. last is kept, so the refetch resumes
			// after the last returned object, and objects is reallocated if an earlier empty fetch
			// had set it to null.
			if (this.position >= 0) {
				// reset the objects buffer so we start over
				this.position = -1;
				this.nObjects = 0;
				if (this.objects == null) {
					this.objects = new Object[buffer.length / om.objectAccess.referenceSize];
				}
				advance();
			}
		}
	}
	private boolean hasMoreElementsInternal() {
		if (position < 0) {
			advance();
		}
		if (segment.isDestroyedInternal()) {
			throw new SegmentNotFoundException(segment.getDatabase(), segment.getSegmentId());
		}
		if (cluster != null && cluster.isDestroyed()) {
			throw new ClusterNotFoundException(segment.getDatabase(), segment.getSegmentId(), cluster.getClusterId());
		}
		// A null objects array means the last fetch returned nothing.
		if (objects == null) {
			return false;
		} else if (checkCurrent()) {
			return true;
		} else {
			advance();
			return !(objects == null);
		}
	}
	private boolean checkCurrent() {
		try {
			// An ObjectNotFoundException from the lookup is taken to mean the object is gone, and
			// it is skipped; any other exception propagates.
			om.findObjRef(objects[position], true);
			return true;
		} catch (ObjectNotFoundException e) {
			return false;
		}
	}
	private void advance() {
		// If classes were added to the schema since the last fetch, the subclass type codes are
		// extended so new subclasses of ofType are also returned.
		if (ofType != null && isUserDefinedType) {
			Database db = (Database)segment.getDatabase();
			int newSchemaClassCount = db.serverGetSchemaClassCount();
			if (schemaClassCount != newSchemaClassCount) {
				om.schemaManager.extendAFTSubClasses(ofType, AFTs, db);
				schemaClassCount = newSchemaClassCount;
				if (!ofType.isArray() && (ofType != String.class)) {
					sizes = om.schemaManager.getAFTSizes(AFTs);
				}
			}
		}
		// Steps to the next entry of the current batch that still passes checkCurrent, returning
		// if one is found.
		position++;
		while (position < nObjects) {
			if (checkCurrent()) return;
			position++;
		}

		if (ofType == null) {
			if (cluster == null) {
				nObjects = segment.serverGetObjects(buffer, last);
			} else {
				nObjects = segment.serverGetObjects(buffer, cluster, last);
			}
		} else {
			if (cluster == null) {
				nObjects = segment.serverGetObjects(buffer, last, AFTs, sizes, ofType.isArray());
			} else {
				nObjects = segment.serverGetObjects(buffer, cluster, last, AFTs, sizes, ofType.isArray());
			}
		}

		// A fetch that returns no objects ends the iteration until a new transaction; objects stays null.
		if (nObjects == 0) {
			objects = null;
			return;
		}
		// Each fixed-size reference in the buffer is decoded into its Java object at offsets 0,
		// refSize, 2·refSize and so on.
		position = 0;
		int refSize = om.objectAccess.referenceSize;
		int offset = 0;
		for (int i = 0; i < nObjects; i++) {
			objects[i] = om.getJavaReference(buffer, offset);
			offset += refSize;
		}
		// Clears slots left over from a larger earlier batch so those objects are no longer
		// referenced from here.
		for (int i = nObjects; i < objects.length; i++) {
			objects[i] = null;
		}
	}
	/**
	 * String counts as built in. Arrays are judged by their element type, interfaces count as user
	 * defined, and any other class counts as user defined only when it has no primitive or wrapper
	 * type code, that is, when the code is 0.
	 */
	private boolean isUserDefinedType() {
		if (ofType == String.class) return false;

		Class check = !ofType.isArray() ? ofType : Utilities.getArrayClassElementType(ofType);
		if (check.isInterface()) return true;
		int af = Utilities.getPrimitiveOrWrapperTypeCode(check);
		return (af == 0);
	}
}
