package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

/** 
 * This implementation class is a grab bag of static helper utilities for
 * the implementation of ObjectReference.
 *
 * Flag bits used below: 0x1 read barrier, 0x2 write barrier, 0x4 stale,
 * 0x8 destroyed, 0x10 newly persistent, 0x20 newly exported,
 * 0x40 has exported form, 0x80 cached.
 **/
public class ObjRefUtils implements ObjectReference.Constants {

    /** 
     * Checks if this object reference is null or not
     * @return {@code true} if this reference is null. {@code false} otherwise.
     **/
    public static boolean isNull(ObjectReference objRef)
    {
        // Type code 0 marks a null reference, and no other field is consulted.
        return objRef.getAFTypeCode() == TypeCodeConstants.FTC_null;
    }

    /**
     * Determine a database pointer from this reference.
     * @return the database pointer for this reference.
     **/
    public static Database getDatabase(ObjectReference objRef)
    {
        return getSegment(objRef).getDatabaseInternal();
    }

    /**
     * Determine a database ID from this reference.
     * @return the database ID for this reference.
     **/
    public static int getDatabaseId(ObjectReference objRef)
    {
        return getDatabase(objRef).getDatabaseId();
    }

    /**
     * Determine a segment pointer from this reference.
     * @return the segment pointer for this reference.
     **/
    public static Segment getSegment(ObjectReference objRef)
    {
        return (Segment)objRef.getPlacement().getSegment();
    }

    /**
     * Determine a segment ID from this reference.
     * @return the segment ID for this reference.
     **/
    public static int getSegmentId(ObjectReference objRef)
    {
        return objRef.getPlacement().getSegment().getSegmentId();
    }

    /**
     * Determine a cluster pointer from this reference.
     * @return the cluster pointer for this reference. If the reference is
     *  in exported form, a FatalInternalException is thrown.
     **/
    public static Cluster getCluster(ObjectReference objRef)
    {
        Placement place = objRef.getPlacement();
        try {
            // An exported-form reference has a Segment placement, so this cast fails for it. The
            // failure is reported as an internal error rather than a ClassCastException.
            return (Cluster)place;
        } catch (ClassCastException e) {
            throw new FatalInternalException(
                    "Attempt to get the cluster of an exported object reference.");
        }
    }

    /**
     * Determine a cluster id from this reference.
     * @return the cluster id for this reference, or -4 if the reference
     * is in exported form.
     **/
    public static int getClusterId(ObjectReference objRef)
    {
        // Exported references have no cluster, so this returns the sentinel -4 instead of letting
        // getCluster throw.
        if (isExportedForm(objRef)) {
            // note that we cannot throw an exception here.
            return -4;
        }
        return getCluster(objRef).getClusterId();
    }

    /** 
     * To determine an export ID from this reference. This reference must be in
     * exported form.
     * @return the export ID for this reference.
     **/
    public static long getExportId(ObjectReference objRef) {
        if (!isExportedForm(objRef)) {
            throw new FatalInternalException(
                "getExportId() on an unexported ObjectReference");
        }
        // In exported form the location field holds the export ID rather than an object location.
        return objRef.getLocation();
    }

    // Determine if the reference refers to an array.
    // @return {@code true} if array. {@code false} otherwise.
    public static boolean isArray(ObjectReference objRef)
    {
        // An element count of -1 means the referent is not an array.
        return objRef.getArrayElementCount() != SINGLETON_ARRAY_COUNT;
    }

    /** 
     * Removes the read barrier and cached status of this reference and
     * gives it a write barrier.
     **/
    public static void makeReadable(ObjectReference objRef)
    {
        // This clears read barrier and cached (0x81) and sets write barrier (0x2). For example,
        // flags 0x83 become 0x02. Bits 0x4 to 0x40 are kept.
        objRef.setFlags((short) ((objRef.getFlags() & ~0x81)
                | WB_BIT));
    }

    /** 
     * Gives this reference both a read and write barrier and marks it cached.
     **/
    public static void makeCached(ObjectReference objRef)
    {
        // This sets read barrier, write barrier and cached together. For example, 0x00 becomes
        // 0x83. Other bits are kept.
        objRef.setFlags((short) (objRef.getFlags() | RB_BIT
                | WB_BIT | CACHED_BIT));
    }

    /** 
     * Removes any existing read or write barrier and the cached status.
     **/
    public static void makeWritable(ObjectReference objRef)
    {
        // This clears 0x1, 0x2 and 0x80. For example, 0x83 becomes 0x00. Stale, destroyed and
        // export bits are untouched.
        objRef.setFlags((short) (objRef.getFlags() & ~0x81
                & ~WB_BIT));
    }

    /** 
     * Gives this reference both a read and write barrier and clears its
     * cached status.
     **/
    public static void makeHollow(ObjectReference objRef)
    {
        // This is like makeCached but with the cached bit cleared. For example, 0x80 becomes 0x03.
        objRef.setFlags((short) ((objRef.getFlags() & ~CACHED_BIT)
                | WB_BIT | RB_BIT));
    }

    /** 
     * Mark this {@code ObjectReference} as stale and clear its cached status.
     **/
    public static void setStale(ObjectReference objRef)
    {
        // This sets stale and drops cached. The barrier bits are left as they are.
        objRef.setFlags(
                (short) ((objRef.getFlags() & ~CACHED_BIT)
                        | STALE_BIT));
    }

    /** 
     * Mark or unmark this {@code ObjectReference} as destroyed.
     * Marking it destroyed also clears the stale flag.
     **/
    public static void setDestroyed(ObjectReference objRef, boolean destroyed)
    {
        short flags = objRef.getFlags();
        // Destroying clears stale (0x4), so a destroyed reference never also reads as stale.
        // Unmarking clears only 0x8 and leaves stale as it was.
        objRef.setFlags(
                (short) (destroyed ? ((flags | DESTROYED_BIT) & ~STALE_BIT)
                        : (flags & ~DESTROYED_BIT)));
    }

    /** 
     * Mark or unmark this {@code ObjectReference} as newly persistent.
     **/
    public static void setNewlyPersistent(ObjectReference objRef, boolean newlyPersistent)
    {
        short flags = objRef.getFlags();
        objRef.setFlags(
            (short) (newlyPersistent ? flags | NEW_BIT
                                : flags & ~NEW_BIT));
    }

    /** mark a newly exported {@code ObjectReference}. */
    public static void setNewlyExported(ObjectReference objRef, boolean newlyExported)
    {
        short flags = objRef.getFlags();
        if (newlyExported) {
            // only the local reference form may carry this bit.
            if (isExportedForm(objRef)) {
                // The newly exported bit (0x20) is rejected on exported-form references. It may
                // only mark local references.
                throw new FatalInternalException(
                    "newlyExported bit should only be set for the local reference form of an ObjectReference");
            }
            objRef.setFlags((short) (flags | NEWLY_EXPORTED_BIT));
        } else {
            objRef.setFlags((short) (flags & ~NEWLY_EXPORTED_BIT));
        }
    }

    /** keep track of whether a local {@code ObjectReference} has an
        exported form (i.e. the map entry is in place). */
    public static void setHasExportedForm(ObjectReference objRef,
        boolean exportedMapEntry)
    {
        short flags = objRef.getFlags();
        if (exportedMapEntry) {
            // only the local reference form may carry this bit.
            if (isExportedForm(objRef)) {
                // The has-exported-form bit (0x40) is rejected on exported-form references. It may
                // only mark local references.
                throw new FatalInternalException(
                    "HAS_EXPORTED_FORM_BIT bit should only be set for the local reference form of an ObjectReference");
            }
            objRef.setFlags((short) (flags | HAS_EXPORTED_FORM_BIT));
        } else {
            objRef.setFlags((short) (flags & ~HAS_EXPORTED_FORM_BIT));
        }
    }

    /** 
     * Determine if the reference has a read barrier.
     * @return {@code true} if it does. {@code false} otherwise.
     **/
    public static boolean hasRB(ObjectReference objRef) {
        return (objRef.getFlags() & RB_BIT) != 0;
    }

    /** 
     * Determine if the reference has a write barrier.
     * @return {@code true} if this reference has a write barrier.
     **/
    public static boolean hasWB(ObjectReference objRef) {
        return (objRef.getFlags() & WB_BIT) != 0;
    }

    /** 
     * Is this reference cached
     * @return {@code true} if it is. {@code false} otherwise.
     **/
    public static boolean isCached(ObjectReference objRef) {
        return (objRef.getFlags() & CACHED_BIT) != 0;
    }

    /** 
     * Is this reference newly persistent
     * @return {@code true} if it is. {@code false} otherwise.
     **/
    public static boolean isNewlyPersistent(ObjectReference objRef) {
        return (objRef.getFlags() & NEW_BIT) != 0;
    }

    /**
     * Checks if this reference is stale.
     * @return {@code true} if it is. {@code false} otherwise.
     **/
    public static boolean isStale(ObjectReference objRef) {
        return (objRef.getFlags() & STALE_BIT) != 0;
    }

    /**
     * Checks if this reference is a reference to a destroyed object.
     * @return {@code true} if it is. {@code false} otherwise.
     **/
    public static boolean isDestroyed(ObjectReference objRef) {
        return (objRef.getFlags() & DESTROYED_BIT) != 0;
    }

    /**
     * Checks if this reference is a reference to a newly exported object.
     * @return {@code true} if it is.
     **/
    public static boolean isNewlyExported(ObjectReference objRef) {
        return (objRef.getFlags() & NEWLY_EXPORTED_BIT) != 0;
    }

    /** 
     * Checks if this reference is invalid (destroyed or stale)
     * @return {@code true} if it is. {@code false} otherwise.
     **/
    public static boolean isInvalid(ObjectReference objRef) {
        // 0xc is stale (0x4) plus destroyed (0x8), so either bit makes the reference invalid.
        return (objRef.getFlags() & 0xc) != 0;
    }

    /** 
     * Checks if this (local) reference has an exported form.
     * @return {@code true} if it does.
     **/
    public static boolean hasExportedForm(ObjectReference objRef) {
        return (objRef.getFlags() & HAS_EXPORTED_FORM_BIT) != 0;
    }

    /** 
     * To determine the storage offset of the referent, as reported by the
     * current object manager's server.
     * @return the storage offset of the referent.
     **/
    public static long getStorageOffset(ObjectReference objRef)
    {
        // The offset comes from the current object manager's server, so a current object manager
        // is required.
        return ObjectManager.assureCurrent().sv.serverGetStorageOffset(objRef);
    }

    public static boolean isExportedObject(ObjectReference objRef)
    {
        // This is true for either form: the exported reference itself, or a local reference whose
        // exported form exists.
        return isExportedForm(objRef) || hasExportedForm(objRef);
    }

    public static boolean isExportedForm(ObjectReference objRef)
    {
        // A reference is in exported form exactly when its placement is a Segment rather than a
        // Cluster. Every exported-form check in this class depends on this test.
        return objRef.getPlacement() instanceof Segment;
    }

    // /////////////// Debugging support ///////////////////////
    public static String typeString(ObjectReference objRef)
    {
        SchemaManager sm =
            ((ObjectManager) ObjectManager.getCurrent()).schemaManager;

        int afTypeCode = objRef.getAFTypeCode();
        int dimensions = objRef.getArrayDimensions();

        if (dimensions == 0) {
            // Non-array case. A null reference prints as an empty type name.
            return isNull(objRef) ? "" : sm.getTypeName(afTypeCode);
        }
        // A one-dimensional array whose type code is the string type code is shown as String
        // itself, not as an array.
        if (dimensions == 1 && Utilities.isStringTypeCode(afTypeCode))
            return "String";

        String dims = "[" + objRef.getArrayElementCount() + "]";

        if (dimensions == 1) {
            return sm.getTypeName(Utilities.arrayElementTypeCode(afTypeCode))
                + dims;
        }

        // From here on there are at least two dimensions. The element count always goes in the
        // first bracket, and every further dimension adds an empty "[]".
        int arrayElementTypeCode = Utilities.arrayElementTypeCode(afTypeCode);

        // If the element type equals the string type's element type, the innermost dimension is
        // the String itself. That is why this loop starts at 2. For example, 3 dimensions with a
        // count of 5 gives "String[5][]".
        if (arrayElementTypeCode == Utilities.arrayElementTypeCode(
                Utilities.getStringTypeCode())) {
            for (int i = 2; i < dimensions; i++) {
                dims += "[]";
            }
            return "String" + dims;
        }

        // In the general case every dimension past the first is printed. For example, 3 dimensions
        // with a count of 5 gives "Name[5][][]".
        for (int i = 1; i < dimensions; i++) {
            dims += "[]";
        }

        return sm.getTypeName(arrayElementTypeCode) + dims;
    }

    /** String used for the OID of a null reference. */
    static String nullOIDString = "<null>";

    /** Centralized code to print OIDs. */
    public static String OIDString(long oid)
    {
        // OIDs print as lowercase hex in angle brackets. For example, 255 gives "<ff>".
        return "<" + Long.toHexString(oid) + ">";
    }

    public static String OIDString(ObjectReference objRef)
    {
        // Null references print as "<null>" instead of formatting their location.
        if (isNull(objRef)) {
            return nullOIDString;
        }
        return OIDString(objRef.getLocation());
    }

    public static String typedOIDString(ObjectReference objRef)
    {
        if (isNull(objRef)) {
            return nullOIDString;
        }
        // The result looks like "( Name[5] )<ff>".
        return "( " + typeString(objRef) + " )" + OIDString(objRef);
    }
}
