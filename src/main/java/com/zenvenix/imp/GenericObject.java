package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.tools.AccumulatorEntry;

import java.io.PrintStream;

/**
 * <code>GenericObject</code> implements the generalized
 * server side access to an object. The persistent object is held
 * as a block of bytes (<code>rep</code>) whose fields are located
 * through a mapping table of offsets.
 */
public abstract class GenericObject
	extends com.zenvenix.GenericObject implements PoolElement {

	/**
	 * The persistent object rep data block
	 */
	protected byte[] rep;

	/**
	 * The number of valid bytes in this object -- this is
	 * used to maintain and internal subset of the rep array.
	 */
	private int length;

	/**
	 * A table of offsets into the rep array. An offset is a pointer to an
	 * entities storage in the rep array. An entity is number (ordinal) within
	 * the class, type or array.
	 */
	protected int[] mappingTable;

	/**
	 * The ObjectManager that this GenericObject pertains to..
	 */
	protected ObjectManager objectManager;

	/**
	 * Links GenericObjects together into a list within a pool.
	 */
	PoolElement next;

	/**
	 * The object reference of this instance.
	 */
	protected ObjectReference objRef;

	/**
	 * A cached mutating object reference used to avoid excessive numbers 
	 * of allocation operations. The cachedObjRef instance is associated
	 * with this GenericObject instance and may be returned to callers
	 * as the object reference of this instance. The cachedObjRef is
	 * initialized at GenericObject.allocate(ObjectManager, Placement, Object, boolean) time.
	 */
	private MutatingObjRef cachedObjRef;

	private static final int FIND_OBJECTS = 1;
	private static final int MIGRATE_STRINGS = 2;
	private static final int THROW_NON_STRING_EXCEPTION = 3;
	private static final int THROW_ANY_EXCEPTION = 4;
	private static final int FOUND_STRING = 1;
	private static final int FOUND_NON_STRING = 2;
	private static final int FOUND_NOTHING = 3;

	protected GenericObject(ObjectManager om) {
		objectManager = om;
	}

	/**
	 * Return the schematized <code>Class</code> of this
	 * <code>GenericObject</code>'s backing persistent object.
	 * @return the schematized <code>Class</code>
	 */
	public Class getGenericObjectClass() throws ClassNotFoundException {
		// objRef must already be bound by initialize, since its type code selects the class.
		return objectManager.schemaManager.
			getClassDescriptor(objRef.getAFTypeCode());
	}

	// Allocate a GenericObject for an existing object reference;
	// returns null if the pool supplies none.
	private final static GenericObject allocate(
		ObjectManager objectManager,
		ObjectReference objRef,
		boolean soft) {
		int AFTypeCode = objRef.getAFTypeCode();
		// The rep size depends on the type code and, for arrays, the element count. The pool hands
		// back an element sized for it.
		int size =
			objectManager.schemaManager.linearRepSize(
				AFTypeCode,
				objRef.getArrayElementCount());
		GenericObject go =
			(GenericObject) (objectManager.theGOPool.get(
				objectManager,
				size, soft));
		if (go != null)
			go.initialize(objectManager, objRef, AFTypeCode);
		return go;
	}

	/**
	 * Embedded objects are never arrays, so the element count is 0. They are bound to the owning
	 * object's reference, so any cluster lookup uses the owner.
	 */
	static GenericObject allocateEmbedded(
			ObjectManager objectManager,
			ObjectReference owningObjRef, int AFTypeCode) {
		int size = objectManager.schemaManager.linearRepSize(AFTypeCode, 0);
		GenericObject go = (GenericObject)
				(objectManager.theGOPool.get(objectManager, size, false));
		go.initialize(objectManager, owningObjRef, AFTypeCode);
		return go;
	}

	/**
	 * Allocate a GenericObject in the target Placement 
	 * @param objectManager The ObjectManager that this GenericObject pertains to
	 * @param place The Placement context in which this new persistent
	 *				object will be allocated.
	 * @param object the object whose type and size determine the allocation
	 * @param soft passed on to the pool allocation
	 * @return the newly allocated GenericObject
	 */

	public final static GenericObject allocate(
		ObjectManager objectManager,
		Placement place,
		Object object,
		boolean soft) {
		int AFTypeCode = objectManager.schemaManager.getAFTypeCode(object);
		int arrayElementCount =
			objectManager.computeArrayElementCount(object);
		int size =
			objectManager.schemaManager.linearRepSize(
				AFTypeCode,
				arrayElementCount);
		GenericObject go =
			(GenericObject) (objectManager.theGOPool.get(
				objectManager,
				size, soft));
		// The pool may return null, and the caller has to handle that.
		if (go == null)
			return null; // Could not allocate a GenericObject

		// The cached reference stays with this pooled instance across reuse. Each allocation
		// overwrites its place, type code and element count, so a reference handed out for an
		// earlier use of this GenericObject changes with it.
		if (go.cachedObjRef == null)
			go.cachedObjRef = objectManager.objRefFactory.createMutating();
		go.cachedObjRef.place = place;
		go.cachedObjRef.AFTypeCode = AFTypeCode;
		go.cachedObjRef.arrayElementCount = arrayElementCount;
		go.initialize(objectManager, go.cachedObjRef, AFTypeCode);
		return go;
	}

	/**
	 * Aliase for allocate(objectManager, objRef, false)
	 * @param objectManager The ObjectManager that this GenericObject pertains to
	 * @param objRef the reference of the existing object
	 */

	public final static GenericObject allocate(
		ObjectManager objectManager,
		ObjectReference objRef) {
		return allocate(objectManager, objRef, false);
	}

	/**
	 * Deallocate a GenericObject 
	 */

	public void deallocate() {
		// Without an ObjectManager there is no pool to return to, so the call does nothing.
		if (objectManager != null)
			objectManager.theGOPool.ret(this);
	}

	/**
	 * Clears the underlying representation of the object for
	 * this GenericObject
	 */

	public void setDefaultContents() {
		// The whole rep array is cleared, not just the valid length. Reference slots are then
		// re-encoded as null, because the zeroed bytes are not relied on as a null encoding. This
		// step must come after the wipe.
		int len = rep.length;
		for (int i = 0; i < len; i++)
			rep[i] = 0;
		makeReferencesNull();
	}

	/**
	 * Replaces non-null object references with nil. 
	 */
	public void makeReferencesNull() {
		ObjectReferencesEnumeration objRefEnum =
			objectManager.schemaManager.getObjectReferencesEnumeration(
				objRef.getAFTypeCode(),
				objRef.getArrayElementCount());
		// A null enumeration means the type holds no references, so nothing needs nulling.
		if (objRefEnum == null)
			return;
		while (objRefEnum.hasMoreElements()) {
			int offset = objRefEnum.nextElement();
			if (objRefEnum.isLazyRef()) {
				objRefEnum.getLazyRefType().encodeNull(
					rep,
					offset,
					objectManager.objectAccess);
			} else {
				objectManager.objectAccess.encodeNull(rep, offset);
			}
		}
	}

	// Reports an explanation for a bad embedded object reference
	// where the reference looks like it may be to a valid object,
	// but there is some flaw with the reference, like there is no such object
	// or there is an old version.
	private void explainBadReference(
		PrintStream out,
		ObjectReference badRef,
		String explanation,
		int offset) {
		out.println();
		// For arrays, the reference offset divided by the reference size gives the element index.
		// For example, with a reference size of 8, offset 24 is element 3.
		if (Utilities.isArrayTypeCode(objRef.getAFTypeCode()))
			out.println(
				"The array element "
					+ offset / objectManager.objectAccess.referenceSize);
		else
			out.println("The data member at offset " + offset);
		out.println(
			"in the object: " + ObjRefUtils.typedOIDString(objRef));
		out.println(
			"contains an invalid reference to " + ObjRefUtils.OIDString(badRef));
		out.println("The reference is invalid because " + explanation);
	}

	// Returns true of false based on whether the reference at the designated
	// offset in rep is valid.
	private boolean verifyReference(PrintStream out, int offset) {
		// if it's null then there's no problem
		if (objectManager.objectAccess.isNull(rep, offset))
			return true;
		// if it's a immediate then there's no problem
		if (objectManager.objectAccess.isImmediateObject(rep, offset))
			return true;
		// So we've got the harder case: a non-null reference.
		MutatingObjRef tempObjRef =
			objectManager.objRefFactory.createMutating();
		// Decode the stored reference from rep so it can be validated on its own.
		tempObjRef.setAttributes(rep, offset);
		try {
			objectManager.sv.validate(tempObjRef);
		} catch (ObjectException e) {
			explainBadReference(out, tempObjRef, e.getMessage(), offset);
			return false;
		}
		return true;
	}

	// Returns true of false based on whether the reference at the designated
	// offset in rep is valid.
	private boolean verifyLazyReference(
		PrintStream out,
		int offset,
		ReferenceType refType) {
		// if it's null then there's no problem
		if (refType.isNullEncoding(rep, offset, objectManager.objectAccess))
			return true;
		ObjectReference lazyObjRef =
			objectManager.objRefFactory.createLazyReference(
				objRef,
				objectManager.objectAccess,
				rep,
				offset,
				refType);
		// A validation failure is reported and turned into false rather than propagated, so one
		// bad reference does not stop the check.
		try {
			objectManager.sv.validate(lazyObjRef);
		} catch (ObjectException e) {
			explainBadReference(out, lazyObjRef, e.getMessage(), offset);
			return false;
		}
		return true;
	}

	// Returns true if all references in rep are basically OK.
	boolean check(PrintStream out) {
		boolean ok = true;
		ObjectReferencesEnumeration objRefEnum =
			objectManager.schemaManager.getObjectReferencesEnumeration(
				objRef.getAFTypeCode(),
				objRef.getArrayElementCount());
		if (objRefEnum == null)
			return ok;
		while (objRefEnum.hasMoreElements()) {
			int offset = objRefEnum.nextElement();
			if (objRefEnum.isLazyRef()) {
				// The non-short-circuit &= keeps checking after a failure, so every bad reference
				// gets reported, not just the first.
				ok &=
					verifyLazyReference(
						out,
						offset,
						objRefEnum.getLazyRefType());
			} else {
				ok &= verifyReference(out, offset);
			}
		}
		return ok;
	}

	void showObj(
		ObjectReference objRef,
		PrintStream out,
		Accumulator acc,
		boolean showObj,
		boolean showData) {
		int totalSize = serverStorageSize();
		String typeName = null;
		int AFTypeCode = objRef.getAFTypeCode();
		boolean isArray = Utilities.isArrayTypeCode(AFTypeCode);
		boolean isString = false;
		int arrayElementCount = 0;
		if (isArray) {
			arrayElementCount = objRef.getArrayElementCount();
			int elementTypeCode = Utilities.arrayElementTypeCode(AFTypeCode);
			int nDims = Utilities.arrayDimensions(AFTypeCode);
			// element type code 15 denotes java.lang.String
			if (Utilities.isStringTypeCode(AFTypeCode)
				|| (elementTypeCode == 15)) {
				typeName = "java.lang.String";
				// Only a plain string, not an array of strings, has its characters printed as a
				// value.
				if (nDims == 1)
					isString = true;
				nDims--;
			} else
				typeName = objectManager.schemaManager.getTypeName(elementTypeCode);
			for (int i = 0; i < nDims; i++)
				typeName += "[]";
		} else
			typeName = ObjRefUtils.typeString(objRef);
		// Sizes are accumulated per type name whether or not anything is printed.
		acc.Accumulate(typeName, totalSize);
		if (showObj || showData) {
			String oid = ObjRefUtils.OIDString(objRef);
			String size = Integer.toString(totalSize);
			String count = "";
			if (isArray)
				count = Integer.toString(arrayElementCount);
			out.println(
				AccumulatorEntry.padLeft(oid, 18)
					+ AccumulatorEntry.padLeft(count, 12)
					+ AccumulatorEntry.padLeft(size, 12)
					+ "  "
					+ typeName);
		}
		if (showData) {
			if (isString)
				showStringValue(arrayElementCount, out);
			else if (isArray)
				showReferences(AFTypeCode, arrayElementCount, out);
			else
				showReferences(AFTypeCode, 0, out);
			out.println();
		}
	}

	private void showStringValue(int length, PrintStream out) {
		ObjectAccess acc = objectManager.objectAccess;
		out.println(
			"        Value: \""
				+ ObjectAccess.decodeString(rep, 0, length, new char[length])
				+ "\"");
		;
	}

	private void showReferences(int AFTypeCode, int count, PrintStream out) {
		ObjectManager mgr = objectManager;
		ObjectAccess acc = mgr.objectAccess;
		MutatingObjRef tempObjRef = mgr.objRefFactory.createMutating();
		ObjectReferencesEnumeration refs =
			mgr.schemaManager.getObjectReferencesEnumeration(AFTypeCode, count);
		// Objects with no references print no heading at all.
		if (refs == null || !refs.hasMoreElements())
			return; // no references
		out.println("        Contains references:");
		StringBuffer buf = new StringBuffer();
		while (refs.hasMoreElements()) {
			int offset = refs.nextElement();
			buf.append(
				AccumulatorEntry.padLeft(Integer.toString(offset), 15));
			if (refs.isLazyRef()) {
				// deal with a lazy reference
				buf.append(":: ");
				ReferenceType refType = refs.getLazyRefType();
				if (refType.isNullEncoding(rep, offset, acc)) {
					buf.append(ObjRefUtils.nullOIDString);
				} else {
					long oid = refType.decode(rep, offset, acc).getOID();
					buf.append(ObjRefUtils.OIDString(oid));
				}
			} else {
				// deal with a regular reference
				buf.append(": ");
				if (acc.isNull(rep, offset)) {
					buf.append(ObjRefUtils.nullOIDString);
				} else if (acc.isImmediateObject(rep, offset))
					buf.append(mgr.decodeImmediateObject(rep, offset));
				else {
					tempObjRef.setAttributes(rep, offset);
					buf.append(ObjRefUtils.OIDString(tempObjRef));
				}
			}
			out.println(buf);
			// The buffer is reused for each line, so it is emptied after printing.
			buf.setLength(0);
		}
	}

	private void initialize(
		ObjectManager objectManager,
		ObjectReference objRef,
		int AFTypeCode) {
		this.objRef = objRef;
		// The mapping table is looked up by type code alone, so it does not depend on the array
		// element count.
		mappingTable = objectManager.schemaManager.getMappingTable(AFTypeCode);
	}

	/**
	 * A field's slot in the mapping table is its class-local number plus the class's
	 * fieldNumberOffset. For example, fieldNumber 2 with offset 3 reads mappingTable[5], and that
	 * entry is the byte offset into rep.
	 */
	public final byte getByteField(int fieldNumber, ClassInfo fieldClass) {
		return ObjectAccess.decodeByte(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final char getCharField(int fieldNumber, ClassInfo fieldClass) {
		return ObjectAccess.decodeChar(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final short getShortField(int fieldNumber, ClassInfo fieldClass) {
		return ObjectAccess.decodeShort(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final int getIntField(int fieldNumber, ClassInfo fieldClass) {
		return ObjectAccess.decodeInt(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final Reference getLazyReferenceField(
		int fieldNumber,
		ClassInfo fieldClass,
		ReferenceType referenceType) {
		return referenceType.decode(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			objectManager.objectAccess);
	}

	public final long getLongField(int fieldNumber, ClassInfo fieldClass) {
		return ObjectAccess.decodeLong(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final float getFloatField(int fieldNumber, ClassInfo fieldClass) {
		return ObjectAccess.decodeFloat(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final double getDoubleField(int fieldNumber, ClassInfo fieldClass) {
		return ObjectAccess.decodeDouble(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final boolean getBooleanField(int fieldNumber, ClassInfo fieldClass) {
		return ObjectAccess.decodeBoolean(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final String getStringField(int fieldNumber, ClassInfo fieldClass) {
		return (String) objectManager.getJavaReference(rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final Object getClassField(int fieldNumber, ClassInfo fieldClass) {
		return objectManager.getJavaReference(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final Object getArrayField(int fieldNumber, ClassInfo fieldClass) {
		return objectManager.getJavaReference(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final Object getInterfaceField(int fieldNumber, ClassInfo fieldClass) {
		return objectManager.getJavaReference(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset]);
	}

	public final ObjectReference getObjectReferenceField(
		int fieldNumber,
		ClassInfo fieldClass) {
		int offset = mappingTable[fieldNumber + fieldClass.fieldNumberOffset];
		// Both an immediate value and a null yield null here, because neither can be decoded as a
		// reference to a stored object.
		if (objectManager.objectAccess.isImmediateObject(rep, offset)
			|| objectManager.objectAccess.isNull(rep, offset))
			return null;
		// A fresh reference is made on every call, so results from earlier calls are not
		// overwritten.
		MutatingObjRef objRef = objectManager.objRefFactory.createMutating();
		objRef.setAttributes(rep, offset);
		return objRef;
	}

	public final int getFieldOffset(int fieldNumber, ClassInfo fieldClass) {
		return mappingTable[fieldNumber + fieldClass.fieldNumberOffset];
	}

	public final Object getEmbeddedClassField(
			int fieldNumber, ClassInfo fieldClass, IPersistent object) {
		// getFields() is indexed by fieldNumber - 1, while the mapping table uses fieldNumber +
		// fieldNumberOffset. Field numbers are therefore 1-based within their class: field 1 is
		// getFields()[0].
		ClassField cf = (ClassField) fieldClass.getFields()[fieldNumber - 1];
		if (!cf.isEmbedded()) {
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + cf.getName());
		}
		String cname = cf.getClassName();
		// The object passed in must be of the field's declared type.
		if (!cname.equals(object.getClass().getName())) {
			throw new IllegalArgumentException(
				"The declared type of the embedded field \"" +
					cname +
					"\" differs from the type of the \"" +
					object +
					"\" argument.");
		}
		// The embedded object's data starts at this field's offset inside rep rather than in a
		// separate object.
		int start = mappingTable[fieldNumber + fieldClass.fieldNumberOffset];
		return objectManager.getEmbeddedObject(rep, start, object);
	}
			           
	public final Object getEmbeddedArrayField(
		int fieldNumber,
		ClassInfo fieldClass,
		Object array) {
		ArrayField af = (ArrayField) fieldClass.getFields()[fieldNumber - 1];
		if (!af.isEmbedded()) {
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + af.getName());
		}
		// The caller's array is checked against the field declaration and then filled in place.
		// The same array is returned.
		if (!af.verifyEmbeddedArray(array)) {
			throw new IllegalArgumentException(
				"the type of the array argument:" +
					array.getClass() +
					"is incompatible with the embedded array field declaration: " +
					af.getTypeName());
		}
		objectManager.objectAccess.decodeArrayContents(
			this,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			array);
		return array;
	}

	public final Reference[] getEmbeddedLazyReferenceArrayField(
				int fieldNumber,
	            ClassInfo fieldClass,
		        int arraySize,
		        ReferenceType refType) {
		ArrayField af = (ArrayField) fieldClass.getFields()[fieldNumber - 1];
		if (!af.isEmbedded()) {
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + af.getName());
		}
		// The result array is sized from the caller's arraySize.
		Reference[] array = new Reference[arraySize];
		objectManager.objectAccess.decodeReferenceArrayContents(
			this,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			array,
			refType);
		return array;
	}
	
	public final String getEmbeddedStringField(int fieldNumber, ClassInfo fieldClass) {
		StringField sf = (StringField)fieldClass.getFields()[fieldNumber - 1];
		if (!sf.isEmbedded()) {
			throw new IllegalArgumentException("getEmbeddedStringField() on non-embedded field:" + sf.getName());
		}
		int j = mappingTable[fieldNumber + fieldClass.fieldNumberOffset];
        // An embedded string slot holds a two-byte length followed by two bytes per character. A
        // length of 3 therefore reads 2 + 3 * 2 = 8 bytes starting at j.
        int stringLength = ObjectAccess.decodeShort(rep, j);
        // a length of -32768 marks a null string
        if (stringLength == -32768)
            return null;
        // Move past the length prefix to the first character.
        j += 2; 
        String s;
        // The character buffer comes from the ObjectManager and is used under its lock. The String
        // copies only the first stringLength characters, so nothing from the shared buffer
        // survives the lock.
        synchronized (objectManager) {
            char[] buffer = objectManager.getCharBuffer(stringLength);
            for (int i = 0; i < stringLength; i++) {
                // Each character takes two bytes, high byte first, the same order
                // setEmbeddedStringField writes. For example, the bytes 0x00 0x41 decode to 'A'.
                buffer[i] = (char) (((rep[j] & 0xFF) << 8) | (rep[j+1] & 0xFF));
                j += 2;
            }
            s = new String(buffer, 0, stringLength);
        }
        return s;
	}
	
	public final void setByteField(
		int fieldNumber,
		byte fieldValue,
		ClassInfo fieldClass) {
		ObjectAccess.encodeByte(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue);
	}

	public final void setCharField(
		int fieldNumber,
		char fieldValue,
		ClassInfo fieldClass) {
		ObjectAccess.encodeChar(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue);
	}

	public final void setShortField(
		int fieldNumber,
		short fieldValue,
		ClassInfo fieldClass) {
		ObjectAccess.encodeShort(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue);
	}

	public final void setIntField(
		int fieldNumber,
		int fieldValue,
		ClassInfo fieldClass) {
		ObjectAccess.encodeInt(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue);
	}

	public final void setLazyReferenceField(
		int fieldNumber,
		Reference referenceValue,
		ClassInfo fieldClass,
		ReferenceType refType) {
		refType.encode(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			referenceValue,
			objectManager.objectAccess);
	}

	public final void setLongField(
		int fieldNumber,
		long fieldValue,
		ClassInfo fieldClass) {
		ObjectAccess.encodeLong(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue);
	}

	public final void setFloatField(
		int fieldNumber,
		float fieldValue,
		ClassInfo fieldClass) {
		ObjectAccess.encodeFloat(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue);
	}

	public final void setDoubleField(
		int fieldNumber,
		double fieldValue,
		ClassInfo fieldClass) {
		ObjectAccess.encodeDouble(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue);
	}

	public final void setBooleanField(
		int fieldNumber,
		boolean fieldValue,
		ClassInfo fieldClass) {
		ObjectAccess.encodeBoolean(
			rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue);
	}

	public final void setStringField(
		int fieldNumber,
		String fieldValue,
		ClassInfo fieldClass) {
		// Strings are stored as class references, so they go through the same path and flag as
		// setClassField.
		setClassField(fieldNumber, fieldValue, fieldClass);
	}

	public final void setClassField(
		int fieldNumber,
		Object fieldValue,
		ClassInfo fieldClass) {
		// The value is stored relative to this object's cluster, taken from objRef.
		objectManager.putJavaReference(
					rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue,
			ObjRefUtils.getCluster(objRef),
			true);
	}

	public final void setArrayField(
		int fieldNumber,
		Object fieldValue,
		ClassInfo fieldClass) {
		objectManager.putJavaReference(
					rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue,
			ObjRefUtils.getCluster(objRef),
			false);
	}

	public final void setInterfaceField(
		int fieldNumber,
		Object fieldValue,
		ClassInfo fieldClass) {
		objectManager.putJavaReference(
					rep,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue,
			ObjRefUtils.getCluster(objRef),
			false);
	}
	
	public final void setEmbeddedClassField(
			int fieldNumber, IPersistent fieldValue, ClassInfo fieldClass) {
		ClassField cf = (ClassField) fieldClass.getFields()[fieldNumber - 1];
		if (!cf.isEmbedded()) {
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + cf.getName());
		}
		// Now we need to check that the value object just passed in is
		// of the same declared type as the one just stored to, or else we
		// need to throw an exception.
		String cname = cf.getClassName();
		if (!cname.equals(fieldValue.getClass().getName())) {
			throw new IllegalArgumentException(
				"The declared type of the embedded field \"" +
					cname +
					"\" differs from the type of the \"" +
					fieldValue +
					"\" argument.");
		}
		objectManager.setEmbeddedObject(
				this, mappingTable[fieldNumber + fieldClass.fieldNumberOffset], fieldValue);
	}
           
	public final void setEmbeddedArrayField(
		int fieldNumber, Object fieldValue, ClassInfo fieldClass) {
		ArrayField af = (ArrayField) fieldClass.getFields()[fieldNumber - 1];
		if (!af.isEmbedded()) {
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + af.getName());
		}
		if (!af.verifyEmbeddedArray(fieldValue)) {
			throw new IllegalArgumentException(
				"the type of the array argument:" +
				fieldValue.getClass() +
				"is incompatible with the embedded array field declaration: " +
				af.getTypeName());
		}
		objectManager.objectAccess.encodeArrayContents(
			this, mappingTable[fieldNumber + fieldClass.fieldNumberOffset], fieldValue);
	}

	public final void setEmbeddedLazyReferenceArrayField(
				int fieldNumber,
			Reference[] fieldValue, ClassInfo fieldClass, ReferenceType refType) {
		ArrayField af = (ArrayField) fieldClass.getFields()[fieldNumber - 1];
		if (!af.isEmbedded()) {
			throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + af.getName());
		}
		if (!af.verifyEmbeddedArray(fieldValue)) {
			throw new IllegalArgumentException(
				"the type of the array argument:" +
				fieldValue.getClass() +
				"is incompatible with the embedded array field declaration: " +
				af.getTypeName());
		}
		objectManager.objectAccess.encodeReferenceArrayContents(
			this,
			mappingTable[fieldNumber + fieldClass.fieldNumberOffset],
			fieldValue,
			refType);
	}
	
	public final void setEmbeddedStringField(
			int fieldNumber, String fieldValue, ClassInfo fieldClass) {
		Field f = (Field) fieldClass.getFields()[fieldNumber - 1];
		StringField sf = (StringField) fieldClass.getFields()[fieldNumber - 1];
		if (!sf.isEmbedded())
			throw new ObjectStoreException("setEmbeddedStringField() on non-embedded field:" + sf.getName());
		int j = mappingTable[fieldNumber + fieldClass.fieldNumberOffset];	
		if (fieldValue == null) {
			// a length of -32768 marks a null string
			ObjectAccess.encodeShort(rep, j, (short) -32768);
			return;
		}
		int stringLength = fieldValue.length();
		// The length is checked against the field's declared maximum before anything is written. A
		// rejected string leaves the slot unchanged. With a maximum of 10, the slot must hold 2 +
		// 10 * 2 = 22 bytes.
		if (stringLength > sf.getMaxEmbeddedLength())
			throw new ObjectStoreException(
				"string length:" + stringLength +
				" exceeds maximum the maximum length:" + sf.getMaxEmbeddedLength() +
				" for field:" + sf.getName());
		ObjectAccess.encodeShort(rep, j, (short)stringLength);	
		j += 2;
		// The characters are encoded from the ObjectManager's buffer, so the whole copy loop runs
		// under its lock.
		synchronized (objectManager) {
			char[] buffer = objectManager.getChars(fieldValue, stringLength);
            for (int i = 0; i < stringLength; i++, j += 2) {
                char c = buffer[i];
                // Write the high byte first so getEmbeddedStringField reads it back. For example,
                // 'A' (0x0041) is stored as 0x00 then 0x41.
                rep[j]   = (byte) (c >> 8);;
                rep[j+1] = (byte)  c;
            }
		}    		
	}
	
	/**
	 * Fetches the persistent data for this GenericObject
	 * and populates the <code>rep</code> byte array.
	 */
	public abstract void fetch();

	/**
	 * Delegates to serverStore(0).
	 */

	public void store(Object object) {
		// The object argument is not used here; the store always runs in mode 0.
		serverStore(0);
	}

	/**
	 * Delegates to serverCreateFullObject(0).
	 */

	public void createFullObject(Object object) {
		serverCreateFullObject(0);
	}

	/**
	 * Server version of storing the object
	 */

	protected abstract void serverStore(int mode);

	/**
	 * Server version create an full object
	 */

	protected abstract void serverCreateFullObject(int mode);

	/**
	 * Returns the storage size of the database object 
	 */

	public abstract int serverStorageSize();

	// PoolElement interface implementation

	/**
	 * Initial the storage for a GenericObject
	 * @param size the size of the array to allocate
	 */

	public void initialize(int size) {
		rep = new byte[size];
	}

	/**
	 * PoolElement.getNext()
	 * @return this.next
	 */

	public PoolElement getNext() {
		return next;
	}

	/**
	 * PoolElement.setNext()
	 * @param pelt is the value for next 
	 */

	public void setNext(PoolElement pelt) {
		next = pelt;
	}

	/**
	 * Return the size of the rep array
	 * @return rep.length
	 */

	public int getSize() {
		// This is the capacity of rep, which can exceed the valid length kept by setSize and
		// getLength.
		return rep.length;
	}

	/**
	 * set the length of the valid bytes in rep
	 * @param l the length of valid bytes in rep
	 */

	public void setSize(int l) {
		length = l;
	}

	/**
	 * @return the length of the valid bytes in rep
	 */

	public int getLength() {
		return length;
	}

	public byte[] getData() {
		return rep;
	}

	public void setData(byte[] newBytes) {
		rep = newBytes;
	}

	/**
	 * @return the objectManager
	 */

	public Object getAuxData() {
		return objectManager;
	}

	/**
	 * If <code>setAuxData</code> is called with the wrong objectManager, i.e.
	 * that is not consistent with the current AuxData then an exception is thrown.
	 */

	public void setAuxData(Object o) {
		// A pooled GenericObject stays bound to one ObjectManager. Only that same instance is
		// accepted, and anything else is a fatal error.
		if (o != objectManager)
			throw new FatalInternalException("wrong ObjectManager");
	}
	
	public final ObjectReference getObjRef() {
		return objRef;
	}
}
