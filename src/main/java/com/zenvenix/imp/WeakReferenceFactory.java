/*
 * Builds object references that serve at once as hash-table buckets and as weak references to the
 * object they stand for, and picks a subclass from the type code's array dimensions, element count
 * and element type. A bucket pins its object with a strong reference while it sits on the writable
 * or cached chain. It drops that pin when made readable or hollow, so only unpinned objects can be
 * garbage collected. Each bucket has two hash-link slots plus a doubly linked chain that the make
 * methods splice. Type code, flags and transaction index share one int, and the array variants
 * keep dimensions and length elsewhere and can park element 0 through saveElement0 and
 * restoreElement0.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

import java.lang.ref.WeakReference;

class WeakReferenceFactory extends ObjectReferenceFactory {

    // A bucket serves as both key and value. The key is a weak Reference to an object. The bucket also holds
    // the hash links and the previous and next pointers for the list of writable objects, etc.
    static private class BucketImpl extends WeakReference implements HashBucket {
        /**
         * Two separate hash links read through getNext and getNext2; WeakValueCache walks next1
         * and returns next2 as its other link.
         */
        private HashBucket next1, next2;
        /**
         * Doubly linked chain pointers shared by the writable, readable and cached lists; both are
         * null when the bucket is on no list.
         */
        private HashBucket nextInChain, prevInChain;
        /**
         * Three states: null means only the weak reference holds the object, this means
         * clearWeakReference has marked it cleared, and any other value is the pinned object
         * itself.
         */
        Object strongRef;

        protected BucketImpl(Object ref) {
            super(ref);

            this.next1 = null;
            this.next2 = null;
            this.nextInChain = null;
            this.prevInChain = null;
            strongRef = null;
        }

        // Key has to be equal to value, so that when a bucket is returned by a get method, 
        // the original key can be recovered.
        public final Object getKey() {
            // Because key and bucket are the same object, hashing and equality come from the
            // subclass's hashCode and equals.
            return this;
        }

        /**
         * The sentinel is checked first, so a cleared bucket returns null even while its referent
         * is still reachable.
         */
        public final Object getElement() {
            // strongRef == this marks a weak reference that has been cleared.
            if (strongRef == this)
                return null;

            // If the element is strongly reference, return it. 
            if (strongRef != null)
                return strongRef;

            // if the element is only weakly referenced, return it or null (if it was gc'ed).
            return get();
        }

        /**
         * Pins the object before linking it, so it cannot be collected while on the writable list;
         * a null from getElement, whether collected or cleared, is fatal.
         */
        public final void makeWritable(HashBucket writableListHead) {
            strongRef = getElement();

            if (strongRef == null)
                throw new FatalInternalException("Attempt to make the object " + ObjRefUtils.typedOIDString((ObjectReference)this) + " writable, but it has already been GC'd");

            // Inserted right after the head, so the newest writable bucket comes first.
            makeChained(writableListHead);
        }

        public final void makeReadable(HashBucket readableListHead) {
            // Dropping the pin leaves the object collectible once nothing else holds it strongly.
            strongRef = null;
            makeChained(readableListHead);
        }

        public final void makeCached(HashBucket cachedListTail) {
            // An existing pin is kept, including the cleared sentinel this; a collected referent
            // leaves strongRef null.
            if (strongRef == null)
                strongRef = getElement();

            // Cached buckets go just before the given tail, so buckets cached earlier lie nearer
            // the head.
            makeChainedAtTail(cachedListTail);
        }

        public final void makeHollow() {
            strongRef = null;
            // Unpins and unlinks, so the bucket is on no list and holds its object only weakly.
            unchain();
        }

        public final HashBucket getNext() {
            return next1;
        }

        public final void setNext(HashBucket next) {
            next1 = next;
        }

        public final HashBucket getNext2() {
            return next2;
        }

        public final void setNext2(HashBucket next) {
            next2 = next;
        }

        public final void unchain() {
            // Neighbours are joined before this bucket's own pointers are cleared; a bucket on no
            // list is left unchanged.
            if (prevInChain != null)
                prevInChain.setNextInChain(nextInChain);
            if (nextInChain != null)
                nextInChain.setPrevInChain(prevInChain);
            nextInChain = null;
            prevInChain = null;
        }

        private void makeChained(HashBucket listHead) {
            // Unchaining first lets a bucket move from one list to another without leaving stale
            // neighbour pointers.
            unchain();
            // Example: head H followed by A becomes H, this, A, and A's back pointer is fixed
            // below.
            nextInChain = listHead.getNextInChain();
            prevInChain = listHead;
            listHead.setNextInChain(this);

            // Null when nothing follows the head, in which case only the head's link changes.
            if (nextInChain != null)
                nextInChain.setPrevInChain(this);
        }

        private void makeChainedAtTail(HashBucket listTail) {
            unchain();
            // Mirror of makeChained: a tail T preceded by B becomes B, this, T.
            prevInChain = listTail.getPrevInChain();
            nextInChain = listTail;
            listTail.setPrevInChain(this);

            if (prevInChain != null)
                prevInChain.setNextInChain(this);
        }

        public final HashBucket getNextInChain() {
            return nextInChain;
        }

        public final void setNextInChain(HashBucket n) {
            nextInChain = n;
        }

        public final HashBucket getPrevInChain() {
            return prevInChain;
        }

        public final void setPrevInChain(HashBucket n) {
            prevInChain = n;
        }

        public final void clearWeakReference() {
            // Only an unpinned bucket may be marked cleared; a pinned bucket fails here, and so
            // does one already cleared, because its sentinel is non-null.
            if (strongRef != null)
                throw new FatalInternalException("Attempt to clear a strong reference");
            // Using the bucket as the sentinel makes getElement return null from then on.
            strongRef = this;
        }
    }

    /**
     * Reference for non-array types and base of the array variants; identity is placement,
     * location and type code, and one int packs the low 16 type-code bits, 8 flag bits and an
     * 8-bit transaction index.
     */
    private static class CompactReference extends BucketImpl implements ObjectReference, ObjectReference.Constants {
        /**
         * Bits 0-15 hold the type code, bits 16-23 the flags and bits 24-31 the transaction index,
         * per the constants below.
         */
        protected int TxnFlagsAFT;
        private final Placement place;
        private final long location;

        static final int AFTWidth = 16;
        static final int AFTOffset = 0;
        static final int AFTMask = 0x0000FFFF;
        static final int FlagsWidth = 8;
        static final int FlagsOffset = 16;
        static final int FlagsMask = 0x00FF0000;
        static final int TxnWidth = 8;
        static final int TxnOffset = 24;
        static final int TxnMask = 0xFF000000;

        /**
         * OR-ed onto an element type code by the subclasses to form the one-dimension array type
         * code.
         */
        static final int ArrayAFTBox = Utilities.makeArrayTypeCode(1, 0);

        CompactReference(Object ref, Placement place, long location, int AFTypeCode) {
            super(ref);

            this.place = place;
            this.location = location;

            // Type-code bits above 16 are dropped, and flags and transaction index start at zero.
            TxnFlagsAFT = AFTypeCode & AFTMask;
        }

        public final int hashCode() {
            // Only the low 32 bits of location XOR type code survive the cast, so locations that
            // differ only in their high word share a hash.
            return (int) (location ^ getAFTypeCode());
        }

        public final boolean equals(Object o) {
            ObjectReference objRef;

            try {
                // Any object that is not an ObjectReference compares unequal, null included.
                objRef = (ObjectReference)o;
            }
            catch (ClassCastException e) {
                return false;
            }
            if (objRef == null) {
                return false;
            }

            // Compared through the other reference's isEqual, passing this one's placement,
            // location and full type code.
            return objRef.isEqual(this.place, this.location, getAFTypeCode());
        }

        public final boolean isEqual(Placement place, long location, int AFTypeCode) {
            // Placement is matched by identity, not by equals.
            return this.place == place &&
                this.location == location &&
                getAFTypeCode() == AFTypeCode;
        }

        public final Placement getPlacement() {
            return place;
        }

        /**
         * Subclasses override this to rebuild array type codes; they read the raw stored 16 bits
         * through super.getAFTypeCode().
         */
        public int getAFTypeCode() {
            return TxnFlagsAFT & AFTMask;
        }

        public final long getLocation() {
            return location;
        }


        /// Array info APIs

        public int getArrayDimensions() {
            // A plain reference is not an array.
            return 0;
        }

        public int getArrayElementCount() {
            return SINGLETON_ARRAY_COUNT;
        }

        final public short getFlags() {
            // Example: TxnFlagsAFT 0x12345678 gives flags 0x34.
            return (short) ((TxnFlagsAFT & FlagsMask) >>> FlagsOffset);
        }

        final public void setFlags(short flags) {
            // Clears the old flag bits and ORs in the new ones, leaving type code and transaction
            // index as they were.
            this.TxnFlagsAFT = (flags << FlagsOffset) | (TxnFlagsAFT & ~FlagsMask);
        }

        final public short getTxnIndex() {
            // Example: TxnFlagsAFT 0x12345678 gives index 0x12; the unsigned shift keeps the
            // result in 0 to 255.
            return (short) ((TxnFlagsAFT & TxnMask) >>> TxnOffset);
        }

        final public void setTxnIndex(short TxnIndex) {
            // Shifting by 24 keeps only the low 8 bits of the index in the word.
            TxnFlagsAFT = (TxnIndex << TxnOffset) | (TxnFlagsAFT & ~TxnMask);
        }

        /**
         * Non-array references have no element 0 to store, so these do nothing.
         */
        public void saveElement0(Object object) {
        }

        public void restoreElement0(Object object) {
        }
    }

    /**
     * Array reference whose packed word keeps only the element type code; dimensions go in 8 bits
     * and length in 24 bits of ADimsLength.
     */
    private static class ArrayReference extends CompactReference {
        protected int ADimsLength;

        // Array Dimensions and Length are packed into a word as follows:
        //
        //  ________________________________
        // |                ||              |
        // |   Dimensions   ||    Length    |
        // |________________||______________|

        static final int ALengthWidth = 24;
        static final int ALengthOffset = 0;
        static final int ALengthMask = 0x00FFFFFF;
        static final int ADimsWidth = 8;
        static final int ADimsOffset = 24;
        static final int ADimsMask = 0xFF000000;

        static final int  MaximumElementCount = 0x00FFFFFF;

        ArrayReference(Object ref, Placement place, long location, int AFTypeCode, int arrayLength) {
            // Passes the element type code, so the inherited 16 bits describe the element rather
            // than the array.
            super(ref, place, location, Utilities.arrayElementTypeCode(AFTypeCode));

            // Example: 2 dimensions and length 10 give 0x0200000A; create sends longer arrays
            // elsewhere, so the length fits its 24 bits.
            ADimsLength = (Utilities.arrayDimensions(AFTypeCode) << ADimsOffset) | arrayLength;
        }

        public int getAFTypeCode() {
            // Rebuilds the array type code from the stored element code and dimension count.
            int dims = (ADimsLength & ADimsMask) >>> ADimsOffset;

            // Make a box for speed if dimensions == 1
            return dims == 1 ? super.getAFTypeCode() | ArrayAFTBox : Utilities.makeArrayTypeCode(dims, super.getAFTypeCode());
        }

        public int getArrayDimensions() {
            return (ADimsLength & ADimsMask) >>> ADimsOffset;
        }

        public int getArrayElementCount() {
            return (ADimsLength & ALengthMask) >>> ALengthOffset;
        }
    }

    /**
     * One-dimensional array of the osutf8 element type with at most 65535 elements.
     */
    private static final class StringReference extends CompactReference {
        static final int MaximumElementCount =65535;

        // The element count is stored in the type code bits of the compact word.
        StringReference(Object ref, Placement place, long location, int AFTypeCode, int arrayLength) {
            // The superclass's AFTMask loses nothing here, because create picks this class only
            // for counts up to 65535.
            super(ref, place, location, arrayLength);
        }
        public int getAFTypeCode() {
            // A fixed code returned regardless of the stored bits, which hold the count instead.
            return 12648463;
        }

        public int getArrayDimensions() {
            return 1;
        }

        public int getArrayElementCount() {
            // Reads the count back from the type-code bits.
            return super.getAFTypeCode();
        }
    }

    /**
     * Used for arrays too long for the 24-bit length field; dimensions and count are kept in full
     * int fields.
     */
    private static final class GeneralReference extends CompactReference {
        private final int arrayDimensions;
        private final int arrayElementCount;

        public int getArrayDimensions() {
            return arrayDimensions;
        }

        final public int getArrayElementCount() {
            return arrayElementCount;
        }

        public int getAFTypeCode() {
            return arrayDimensions == 1 ? super.getAFTypeCode() | ArrayAFTBox : Utilities.makeArrayTypeCode(arrayDimensions, super.getAFTypeCode());
        }

        /**
         * Element 0 kept as an Object, read from and written back through Utilities using the
         * stored 16-bit type code.
         */
        Object element0;

        public void saveElement0(Object object) {
            element0 = Utilities.getElement0AsObject(object, super.getAFTypeCode());
        }

        public void restoreElement0(Object object) {
            Utilities.setElement0FromObject(object, super.getAFTypeCode(), element0);
        }

        GeneralReference(Object ref, Placement place, long location, int AFTypeCode, int arrayElementCount, int arrayDimensions) {
            super(ref, place, location, AFTypeCode & AFTMask);

            this.arrayElementCount = arrayElementCount;
            this.arrayDimensions = arrayDimensions;
        }
    }

    private static class IntArrayReference extends ArrayReference {
        protected int element0;

        IntArrayReference(Object ref, Placement place, long location, int AFTypeCode, int arrayLength) {
            super(ref, place, location, AFTypeCode, arrayLength);
        }

        public void saveElement0(Object object) {
            // Empty arrays have no element 0, so nothing is copied; the same rule holds in restore
            // and in the long variant.
            if (getArrayElementCount() != 0)
                element0 = Utilities.getElement0AsInt(object, Utilities.arrayElementTypeCode(getAFTypeCode()));
        }

        public void restoreElement0(Object object) {
            if (getArrayElementCount() != 0)
                Utilities.setElement0FromInt(object, Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
        }
    }

    private static class LongArrayReference extends ArrayReference {
        protected long element0;

        LongArrayReference(Object ref, Placement place, long location, int AFTypeCode, int arrayLength) {
            super(ref, place, location, AFTypeCode, arrayLength);
        }

        public void saveElement0(Object object) {
            if (getArrayElementCount() != 0)
                element0 = Utilities.getElement0AsLong(object, Utilities.arrayElementTypeCode(getAFTypeCode()));
        }

        public void restoreElement0(Object object) {
            if (getArrayElementCount() != 0)
                Utilities.setElement0FromLong(object, Utilities.arrayElementTypeCode(getAFTypeCode()), element0);
        }
    }

    private static class ObjectArrayReference extends ArrayReference {
        protected Object element0;

        ObjectArrayReference(Object ref, Placement place, long location, int AFTypeCode, int arrayLength) {
            super(ref, place, location, AFTypeCode, arrayLength);
        }

        public void saveElement0(Object object) {
            // Unlike the primitive variants, this one nulls the array's slot after copying, so
            // between save and restore element 0 is referenced from here rather than from the
            // array.
            Object[] objectArray = (Object[]) object;

            if (objectArray.length != 0) {
                element0 = objectArray[0];
                objectArray[0] = null;
            }
        }

        public void restoreElement0(Object object) {
            Object[] objectArray = (Object[]) object;

            if (objectArray.length != 0) {
                objectArray[0] = element0;
                // Clearing the saved copy after restore means this reference no longer holds the
                // element.
                element0 = null;
            }
        }
    }

    public WeakReferenceFactory(ObjectManager om) {
        super(om);
    }

    public final ObjectReference create(Object ref, Placement place, long location, int AFTypeCode, int arrayElementCount) {
        // Non-arrays get CompactReference; more than 0xFFFFFF elements get GeneralReference; one
        // dimension picks the string, int, long or object variant by element type; deeper arrays
        // use ObjectArrayReference. Example: a 2-dimensional array with 100 elements becomes an
        // ObjectArrayReference.
        int arrayDimensions = Utilities.arrayDimensions(AFTypeCode);
        if (arrayDimensions == 0)
            return new CompactReference(ref, place, location, AFTypeCode);
        else if (arrayElementCount > ArrayReference.MaximumElementCount)
            return new GeneralReference(ref, place, location, AFTypeCode, arrayElementCount, arrayDimensions);
        else if (arrayDimensions == 1) {
            int elementAFTypeCode = Utilities.arrayElementTypeCode(AFTypeCode);
            // osutf8 arrays longer than 65535 fall through to the int, long and object checks.
            if (elementAFTypeCode == TypeCodeConstants.FTC_osutf8 && arrayElementCount <= StringReference.MaximumElementCount)
                return new StringReference(ref, place, location, AFTypeCode, arrayElementCount);
            else if (Utilities.isElementValidAsInt(elementAFTypeCode))
                return new IntArrayReference(ref, place, location, AFTypeCode, arrayElementCount);
            else if (Utilities.isElementValidAsLong(elementAFTypeCode))
                return new LongArrayReference(ref, place, location, AFTypeCode, arrayElementCount);
            else
                return new ObjectArrayReference(ref, place, location, AFTypeCode, arrayElementCount);
        }
        else
            return new ObjectArrayReference(ref, place, location, AFTypeCode, arrayElementCount);
    }
}
