/*
 * A mutable object reference whose placement, location, type code, element count and flags are
 * overwritten in place. The new values can come from another reference, from encoded buffer bytes,
 * or from database, segment and cluster ids. Equality and hashing use only placement identity,
 * location and type code, with the same hash formula as the compact references in
 * NonWeakReferenceFactory, so a mutating reference can be compared against them. The
 * transaction-index and element-0 operations throw FatalInternalException because this class keeps
 * no such state. The setters that resolve ids need the ObjectManager, which only the constructors
 * taking a Placement or an ObjectManager set.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

public final class MutatingObjRef implements ObjectReference, ObjectReference.Constants {
    public Placement place;
    public long location;

    public int AFTypeCode = 17;

    /**
     * Scalars carry SINGLETON_ARRAY_COUNT; the buffer overload of setAttributes writes it back
     * whenever the decoded type has no array dimensions.
     */
    public int arrayElementCount = SINGLETON_ARRAY_COUNT;

    short flags;
    private ObjectManager om;

    MutatingObjRef() {
    }

    MutatingObjRef(Placement place, long location, int AFTypeCode) {
        this.place = place;
        this.location = location;
        this.AFTypeCode = AFTypeCode;
        // The ObjectManager comes from the placement's session, which must be an ObjectManager or
        // the cast fails.
        this.om = (ObjectManager) place.getSession();
    }

    MutatingObjRef(ObjectManager om, Placement place, long location,
                   int AFTypeCode) {
        this.place = place;
        this.location = location;
        this.AFTypeCode = AFTypeCode;
        this.om = om;
    }

    MutatingObjRef(Placement place, long location, int AFTypeCode,
                   int arrayElementCount) {
        this.place = place;
        this.location = location;
        this.AFTypeCode = AFTypeCode;
        this.arrayElementCount = arrayElementCount;
        this.om = (ObjectManager) place.getSession();
    }

    /**
     * om is left null here, as in the no-argument constructor, so setAttributes and
     * setFullLocation cannot resolve ids on such an instance.
     */
    MutatingObjRef(ObjectReference objRef) {
        set(objRef);
    }

    public int
    hashCode() {
        // Example: location 0x100000005 and type code 3 XOR to 0x100000006, and the int cast drops
        // the high bits, giving 6.
        return (int) (location ^ (long) AFTypeCode);
    }


    public boolean
    equals(Object obj) {
        ObjectReference objRef;
        // A null obj passes the cast and is caught by the null check; an object that is not an
        // ObjectReference returns false through the ClassCastException.
        try {
            objRef = ((ObjectReference) obj);
        } catch (ClassCastException e) {
            return false;
        }
        if (objRef == null) {
            return false;
        }
        return objRef.isEqual(place, location, AFTypeCode);
    }

    public boolean isEqual(Placement place, long location, int AFTypeCode) {
        // Placement is compared by identity, not by equals.
        return (this.place == place &&
                this.location == location &&
                this.AFTypeCode == AFTypeCode);
    }

    public final Placement
    getPlacement() {
        return place;
    }

    public final int
    getAFTypeCode() {
        return AFTypeCode;
    }

    public final long
    getLocation() {
        return location;
    }

    public final int
    getArrayDimensions() {
        return Utilities.arrayDimensions(AFTypeCode);
    }

    public final int
    getArrayElementCount() {
        return arrayElementCount;
    }

    public final short
    getFlags() {
        return flags;
    }

    public short
    getTxnIndex() {
        // This reference keeps no transaction index and no saved element, so each of these four
        // calls is treated as an internal error.
        throw new FatalInternalException("getTxnIndex called for MutatingObjectReference");
    }

    public void
    setTxnIndex(short txnIndex) {
        throw new FatalInternalException("setTxnIndex called for MutatingObjectReference");
    }

    public void
    saveElement0(Object array) {
        throw new FatalInternalException("saveElement0 called for MutatingObjectReference");
    }

    public void
    restoreElement0(Object array) {
        throw new FatalInternalException("restoreElement0 called for MutatingObjectReference");
    }

    public final void
    setFlags(short flags) {
        this.flags = flags;
    }

    public final void
    setObjectId(Placement place, long location) {
        this.place = place;
        this.location = location;
    }

    public final void
    set(ObjectReference objRef) {
        this.place = objRef.getPlacement();
        this.location = objRef.getLocation();
        this.AFTypeCode = objRef.getAFTypeCode();
        this.arrayElementCount = objRef.getArrayElementCount();
        // Flags are copied as well, but the ObjectManager is not taken from objRef.
        this.flags = objRef.getFlags();
    }

    /*
     * Decodes an encoded object reference from the buffer at the given offset.
     */
    public final void
    setAttributes(byte[] buffer, int offset) {
        ObjectAccess objectAccess = om.objectAccess;
        // The placement is resolved from three decoded ids first. Location, type code and, for
        // array types only, the element count are then read from the same encoded bytes.
        setObjectId(om.getPlacement(
                objectAccess.decodeObjRefDatabaseId(buffer, offset),
                objectAccess.decodeObjRefSegmentId(buffer, offset),
                objectAccess.decodeObjRefClusterId(buffer, offset)
        ),
                objectAccess.decodeObjRefLocation(buffer, offset));
        AFTypeCode =
                objectAccess.decodeObjRefTypeCode(buffer, offset);
        arrayElementCount =
                Utilities.arrayDimensions(AFTypeCode) > 0 ?
                        objectAccess.decodeObjRefArrayElementCount(buffer, offset) :
                        SINGLETON_ARRAY_COUNT;
    }

    public final void
    setAttributes(int databaseId, int segmentId, int clusterId, long loc,
                  int typeCode, int arrayElementCount) {
        // A null type code clears the reference to a null placement and zero location and ignores
        // the other arguments.
        if (typeCode == TypeCodeConstants.FTC_null) {
            this.place = null;
            this.location = 0;
            this.AFTypeCode = TypeCodeConstants.FTC_null;
            this.arrayElementCount = SINGLETON_ARRAY_COUNT;
        } else {
            this.place = om.getPlacement(databaseId, segmentId, clusterId);
            this.location = loc;
            this.AFTypeCode = typeCode;
            this.arrayElementCount = arrayElementCount;
        }
    }

    public void
    setPlacement(Placement p) {
        this.place = p;
    }

    public void
    setLocation(long loc) {
        this.location = loc;
    }

    public void
    setAFTypeCode(int typeCode) {
        this.AFTypeCode = typeCode;
    }

    public void
    setFullLocation(int databaseId, int segmentId, int clusterId, long locationIndex) {

        // Only placement and location change here; the type code and element count keep their
        // current values.
        com.zenvenix.Database db = om.getDatabase(databaseId);
        com.zenvenix.Segment s = db.getSegment(segmentId);

        // -4 denotes the segment itself rather than one of its clusters
        if (clusterId == -4) {
            this.place = s;
        } else {
            // Casts to this package's Segment to reach getClusterInternal, so the database must
            // return that Segment type.
            this.place = ((Segment) s).getClusterInternal(clusterId);
        }
        location = locationIndex;
    }
}
