/*
 * Builds hash-bucketed object references that hold their referent strongly, choosing the most
 * compact packed form that can carry the given type code and element count. Every reference type
 * extends BucketImpl, which is both the hash-table entry, keyed by the reference itself, and a
 * node in a doubly linked list that is moved between writable, readable and cached lists.
 * CompactReference packs type code, flags and transaction index into one int. The array subclasses
 * add a second int for dimensions and length, or keep full ints when the length is too large. The
 * saveElement0 and restoreElement0 pairs stash an array's first element in the reference and put
 * it back.
 */
package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * An ObjectReference which never uses a weak reference
 */

public class NonWeakReferenceFactory extends ObjectReferenceFactory {

    public NonWeakReferenceFactory(ObjectManager om) {
        super(om);
    }

    public final ObjectReference
    create(Object referent, Placement container,
           long location, int typeCode, int arrayElementCount) {
        // The checks run in order and the first match wins. Example: a one-dimensional utf8 array
        // of 500 elements becomes a StringReference, a one-dimensional array of 20,000,000
        // elements exceeds the 16,777,215 limit and becomes a GeneralReference, and a
        // two-dimensional array of 10 elements skips the ndims == 1 branch and becomes an
        // ObjectArrayReference.
        int ndims = Utilities.arrayDimensions(typeCode);
        // scalar ?
        if (ndims == 0) {
            return new CompactReference(referent, container, location, typeCode);
        }

        // Much too large an array for any alternative reference ?
        if (arrayElementCount > ArrayReference.MaximumElementCount) {
            // The limit is the 24-bit length field of ArrayReference; GeneralReference stores the
            // count and the dimensions in full ints instead.
            return new GeneralReference(referent, container, location, typeCode,
                    arrayElementCount, ndims);
        }

        // Standard array or string ?
        if (ndims == 1) {
            int elementType = Utilities.arrayElementTypeCode(typeCode);

            // A utf8 array longer than 65535 elements does not fit the string form and falls
            // through to the checks below.
            if (elementType == TypeCodeConstants.FTC_osutf8 &&
                    arrayElementCount <= StringReference.MaximumElementCount) {
                return new StringReference(referent, container, location, typeCode,
                        arrayElementCount);
            }

            // The int test runs before the long test, so an element type valid for both gets the
            // int form.
            if (Utilities.isElementValidAsInt(elementType)) {
                return new IntArrayReference(referent, container, location, typeCode,
                        arrayElementCount);
            }

            if (Utilities.isElementValidAsLong(elementType)) {
                return new LongArrayReference(referent, container, location, typeCode,
                        arrayElementCount);
            }
        }

        // the default
        return new ObjectArrayReference(referent, container, location, typeCode,
                arrayElementCount);
    }

    public boolean
    supportsWeakReference() {
        // The referent sits in BucketImpl's element field as an ordinary strong reference.
        return false;
    }

    // CompactReference does not have any of the size limitations
    // of the other types
    private static class CompactReference
            extends BucketImpl
            implements ObjectReference, ObjectReference.Constants {

        private final Placement place;
        private final long location;
        /**
         * Bits 0 to 15 hold the type code, bits 16 to 23 the flags and bits 24 to 31 the
         * transaction index, as laid out by the width and offset constants below.
         */
        protected int TxnFlagsAFT;

        CompactReference(Object referent, Placement container,
                         long location, int typeCode) {
            super(referent);
            this.place = container;
            this.location = location;
            // Flags and transaction index start at zero, and only the low 16 bits of typeCode are
            // kept; for example, 0x12345 is stored as 0x2345.
            TxnFlagsAFT = typeCode & AFTMask;
        }

        public final int
        hashCode() {
            // Uses the same formula as MutatingObjRef.hashCode, with the type code rebuilt by the
            // subclass, so equal references hash alike across implementations.
            return (int) (location ^ (long) getAFTypeCode());
        }

        public final boolean
        equals(Object obj) {
            ObjectReference objRef;
            try {
                objRef = (ObjectReference) obj;
            } catch (ClassCastException e) {
                return false;
            }
            if (objRef == null) {
                return false;
            }
            // Delegates to the other side's isEqual so that comparison works against any
            // ObjectReference implementation.
            return objRef.isEqual(place, location, getAFTypeCode());
        }

        public final boolean
        isEqual(Placement place, long location, int AFTypeCode) {
            return (this.place == place &&
                    this.location == location &&
                    getAFTypeCode() == AFTypeCode);
        }

        public final Placement
        getPlacement() {
            return place;
        }

        public int
        getAFTypeCode() {
            return TxnFlagsAFT & AFTMask;
        }

        public final long
        getLocation() {
            return location;
        }

        public int
        getArrayDimensions() {
            return 0;
        }

        public int
        getArrayElementCount() {
            return SINGLETON_ARRAY_COUNT;
        }

        public final short
        getFlags() {
            // The unsigned shift followed by the short cast yields a value from 0 to 255.
            return (short)
                    ((TxnFlagsAFT & FlagsMask) >>> FlagsOffset);
        }

        public final void
        setFlags(short flags) {
            // flags must fit in 0 to 255: the shifted value is ORed in unmasked, so any wider bits
            // would land in the transaction-index byte.
            TxnFlagsAFT = (flags << FlagsOffset) |
                    (TxnFlagsAFT & ~FlagsMask);
        }

        public final short
        getTxnIndex() {
            return (short)
                    ((TxnFlagsAFT & TxnMask) >>> TxnOffset);
        }

        public final void
        setTxnIndex(short txn) {
            // Only the low 8 bits of txn survive because the higher ones shift past bit 31; for
            // example, 300 is stored and read back as 44.
            TxnFlagsAFT = (txn << TxnOffset) |
                    (TxnFlagsAFT & ~TxnMask);
        }

        static final int AFTWidth = 16;
        static final int AFTOffset = 0;
        static final int AFTMask = 0xffff;

        static final int FlagsWidth = 8;
        static final int FlagsOffset = AFTWidth + AFTOffset;
        /**
         * FlagsMask works out to 0x00ff0000 and TxnMask to 0xff000000.
         */
        static final int FlagsMask = ((1 << FlagsWidth) - 1) << FlagsOffset;

        static final int TxnWidth = 8;
        static final int TxnOffset = FlagsWidth + FlagsOffset;
        static final int TxnMask = ((1 << TxnWidth) - 1) << TxnOffset;

        // Type code bits marking a one-dimensional array
        static final int ArrayAFTBox = Utilities.makeArrayTypeCode(1, 0);

        /**
         * Scalars have no element to stash, so both methods do nothing.
         */
        public void saveElement0(Object referent) {
        }

        public void restoreElement0(Object referent) {
        }
    }


    // CompactReference uses the low-order 16-bits for AFT info for scalars

    // this class is used for
    // standard array types (dimension >= 1)
    private static class ArrayReference
            extends CompactReference {
        /**
         * Dimensions and length share one int: the low 24 bits hold the length and the high 8 bits
         * hold the dimension count.
         */
        static final int ALengthWidth = 24;
        static final int ALengthOffset = 0;
        static final int ALengthMask = (1 << ALengthWidth) - 1;
        static final int ADimsWidth = 8;
        static final int ADimsOffset = ALengthWidth + ALengthOffset;
        static final int ADimsMask = ((1 << ADimsWidth) - 1) << ADimsOffset;

        // AFT of ArrayReference consists of two parts, the "base"
        // which is what is computed at the time of creation and the
        // "dimensions" which is encoded in the length slot.


        static final int MaximumElementCount = ALengthMask;

        protected int ADimsLength;

        ArrayReference(Object referent, Placement container, long loc,
                       int typeCode, int len) {
            // The inherited 16-bit slot holds the element type code, not the array code;
            // getAFTypeCode rebuilds the array code from it and the dimension count.
            super(referent, container, loc, Utilities.arrayElementTypeCode(typeCode));
            int ndims = Utilities.arrayDimensions(typeCode);
            // Example: 2 dimensions and length 1000 give (2 << 24) | 1000 = 0x020003E8. len is not
            // masked, so it must stay within MaximumElementCount, which create checks before
            // reaching this class.
            ADimsLength =
                    (ndims << ADimsOffset) | len;
        }

        public int
        getAFTypeCode() {
            int dims = (ADimsLength & ADimsMask) >>> ADimsOffset;
            if (dims == 1) {
                // One dimension takes the short path of ORing in the precomputed one-dimensional
                // marker.
                return super.getAFTypeCode() | ArrayAFTBox;
            } else {
                return Utilities.makeArrayTypeCode(dims, super.getAFTypeCode());
            }
        }

        public int
        getArrayDimensions() {
            return (ADimsLength & ADimsMask) >>> ADimsOffset;
        }

        public int
        getArrayElementCount() {
            return ADimsLength & ALengthMask;
        }
    }

    // Note: this class only handles arrays with dimension 1 !!
    private final static class StringReference
            extends CompactReference {
        /**
         * 65535 equals AFTMask, so any allowed length fits the 16-bit slot.
         */
        static final int MaximumElementCount = 65535;

        StringReference(Object referent, Placement container, long loc,
                        int typeCode, int len) {
            // the low-order AFT bits hold the string length
            super(referent, container, loc, len);
        }

        public int
        getAFTypeCode() {
            // Returns a fixed code because the constructor discarded typeCode; create builds this
            // class only for one-dimensional utf8 arrays.
            return 12648463;
        }

        public int
        getArrayDimensions() {
            return 1;
        }

        public int
        getArrayElementCount() {
            // Reads the length back from the 16-bit slot; for example, a 500-element string stored
            // 500 there.
            return super.getAFTypeCode();
        }
    }

    private static class IntArrayReference
            extends ArrayReference {
        IntArrayReference(Object referent, Placement container, long loc,
                          int typeCode, int len) {
            super(referent, container, loc, typeCode, len);
        }

        /**
         * Holds the first element between saveElement0 and restoreElement0, converted to an int
         * whatever the element width.
         */
        protected int element0;

        public void
        saveElement0(Object array) {
            // An empty array has no element 0; otherwise the element type is recovered from the
            // rebuilt array type code.
            if (getArrayElementCount() == 0) {
                return;  // nothing to do
            }
            element0 = Utilities.getElement0AsInt(array, Utilities.arrayElementTypeCode(getAFTypeCode()));
        }

        public void
        restoreElement0(Object array) {
            if (getArrayElementCount() == 0) {
                return;  // nothing to do
            }
            Utilities.setElement0FromInt(array, Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
        }
    }

    private static class LongArrayReference
            extends ArrayReference {
        LongArrayReference(Object referent, Placement container, long loc,
                           int typeCode, int len) {
            super(referent, container, loc, typeCode, len);
        }

        /**
         * Holds the first element between saveElement0 and restoreElement0, converted to a long.
         */
        protected long element0;

        public void
        saveElement0(Object array) {
            if (getArrayElementCount() == 0) {
                return;  // nothing to do
            }
            element0 = Utilities.getElement0AsLong(array, Utilities.arrayElementTypeCode(getAFTypeCode()));
        }

        public void
        restoreElement0(Object array) {
            if (getArrayElementCount() == 0) {
                return;  // nothing to do
            }
            Utilities.setElement0FromLong(array, Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
        }
    }

    private static class ObjectArrayReference
            extends ArrayReference {
        ObjectArrayReference(Object referent, Placement container, long loc,
                             int typeCode, int len) {
            super(referent, container, loc, typeCode, len);
        }

        protected Object element0;

        public void
        saveElement0(Object array) {
            // The array must be an Object[], or the cast throws ClassCastException; the emptiness
            // test uses the array's own length, not the stored count.
            Object[] objArray = (Object[]) array;
            if (objArray.length == 0) {
                return;  // nothing to do
            }
            element0 = objArray[0];
            // Clearing the slot means the array does not hold the element while it is stashed
            // here.
            objArray[0] = null;
        }

        public void
        restoreElement0(Object array) {
            Object[] objArray = (Object[]) array;
            if (objArray.length == 0) {
                return;  // nothing to do
            }
            objArray[0] = element0;
            // Clearing the field afterwards stops the reference from holding the element once it
            // is back in the array.
            element0 = null;
        }
    }

    private final static class GeneralReference
            extends CompactReference {
        /**
         * Count and dimensions live in full ints here, so this class has none of the 24-bit length
         * or 8-bit dimension limits.
         */
        private final int arrayElementCount;
        private final int arrayDimensions;
        Object element0;

        public int
        getArrayDimensions() {
            return arrayDimensions;
        }

        public final int
        getArrayElementCount() {
            return arrayElementCount;
        }

        public int
        getAFTypeCode() {
            if (arrayDimensions == 1) {
                return super.getAFTypeCode() | ArrayAFTBox;
            } else {
                return Utilities.makeArrayTypeCode(arrayDimensions, super.getAFTypeCode());
            }
        }


        public void
        saveElement0(Object array) {
            // Passes the stored low 16 bits of the array type code, not a rebuilt element code, to
            // Utilities.
            element0 = Utilities.getElement0AsObject(array, super.getAFTypeCode());
        }

        public void
        restoreElement0(Object array) {
            Utilities.setElement0FromObject(array, super.getAFTypeCode(), element0);
        }

        GeneralReference(Object referent, Placement container, long loc,
                         int AFTypeCode, int arrayElementCount, int arrayDimensions) {
            // The 0xffff mask matches CompactReference's AFTMask, which the superclass constructor
            // applies again.
            super(referent, container, loc, AFTypeCode & 0xffff);
            this.arrayElementCount = arrayElementCount;
            this.arrayDimensions = arrayDimensions;
        }
    }

    private static class BucketImpl implements HashBucket {
        private Object element;
        /**
         * next and next2 are two separate single links set through their own accessors, while
         * nextInChain and prevInChain form the doubly linked list that the make methods maintain.
         */
        private HashBucket next = null;
        private HashBucket next2 = null;
        private HashBucket nextInChain = null;
        private HashBucket prevInChain = null;

        public BucketImpl(Object anElement) {
            element = anElement;
        }

        public final Object
        getKey() {
            // The bucket is its own key, so lookups depend on the reference's equals and hashCode.
            return this;
        }

        public final Object
        getElement() {
            return element;
        }

        public final void
        setElement(Object e) {
            element = e;
        }

        public final void
        makeWritable(HashBucket writableListHead) {
            // Writable and readable both insert right after the given head, while cached inserts
            // right before the given tail.
            makeChained(writableListHead);
        }

        public final void
        makeReadable(HashBucket readableListHead) {
            makeChained(readableListHead);
        }

        public final void
        makeCached(HashBucket cachedListTail) {
            makeChainedAtTail(cachedListTail);
        }

        public final void
        makeHollow() {
            // Leaves the bucket in no list.
            unchain();
        }

        public final HashBucket
        getNext() {
            return next;
        }

        public final void
        setNext(HashBucket n) {
            next = n;
        }

        public final HashBucket
        getNext2() {
            return next2;
        }

        public final void
        setNext2(HashBucket n) {
            next2 = n;
        }

        public final void
        unchain() {
            // Links the neighbours to each other before clearing this node; on a bucket that is
            // already unlinked, both checks fail and nothing changes.
            if (prevInChain != null)
                prevInChain.setNextInChain(nextInChain);
            if (nextInChain != null)
                nextInChain.setPrevInChain(prevInChain);
            nextInChain = null;
            prevInChain = null;
        }

        private void
        makeChained(HashBucket listHead) {
            // Unchaining first keeps the bucket in at most one list. Example: with H linked to A,
            // calling this with H gives H, B, A in order, and A's predecessor becomes B.
            unchain();
            nextInChain = listHead.getNextInChain();
            prevInChain = listHead;
            listHead.setNextInChain(this);
            if (nextInChain != null)
                nextInChain.setPrevInChain(this);
        }

        private void
        makeChainedAtTail(HashBucket listTail) {
            // Example: with X linked before T, calling this with T gives X, B, T in order; if T
            // has no predecessor, B only becomes T's predecessor.
            unchain();
            prevInChain = listTail.getPrevInChain();
            nextInChain = listTail;
            listTail.setPrevInChain(this);
            if (prevInChain != null) {
                prevInChain.setNextInChain(this);
            }
        }


        public final HashBucket
        getNextInChain() {
            return nextInChain;
        }

        public final void
        setNextInChain(HashBucket n) {
            nextInChain = n;
        }

        public final HashBucket
        getPrevInChain() {
            return prevInChain;
        }

        public final void
        setPrevInChain(HashBucket n) {
            prevInChain = n;
        }

        public final void
        clearWeakReference() {
            // Drops the referent, even though this factory never creates weak references.
            element = null;
        }
    }
}
