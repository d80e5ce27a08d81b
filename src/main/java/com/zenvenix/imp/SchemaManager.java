package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.InvalidSummaryException;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.util.BitSet;

import java.util.Hashtable;
import java.util.NoSuchElementException;

/*
 * This class interfaces the runtime view of classes with the server view. It
 * does it by mapping back and forth for
 *
 * AFTypeCode->class info, class info->AFTypeCode
 *
 * It will try and use runtime information as much as possible, otherwise it
 * will go to the server to get the information needed.
 */

public abstract class SchemaManager implements TypeCodeConstants {

    // Begin runtime schema maps
    // These maps are caches of the server's schema information. They are
    // searched first so that we do not have to go to the server.
    // AFTtoClassInfo is used to go from a AFTypeCode to ClassInfo.
    private final SimpleHashtable /* Integer,ClassInfo */ AFTtoClassInfo = new SimpleHashtable(
	53);
    // AVTtoAFN is a map that uses AFTypeCode to return the mapping table
    private final SimpleHashtable /* Integer,int[] */ AVTtoAFN = new SimpleHashtable(
	31);
    // ClassInfoToAFT is used to go from a ClassInfo to AFTypeCode
    private final Hashtable /* ClassInfo,Integer */ ClassInfoToAFT = new Hashtable(
	53);
    // If the information isn't in the maps above, it is fetched from the
    // server and the maps are loaded with it.
    // AFT--->AVT runtime shortcut
    private final SimpleHashtable /* Integer,Integer */ AFT_To_AVT = new SimpleHashtable(
	53);

    protected Server sv;

    protected SchemaManager() {}

    // The server is required to get the answer to the queries listed below.
    // Get the AV type code for a specified AFTypeCode.
    protected abstract int serverGetAVTypeCode(int AFTypeCode);

    // Find out what the GTS class name is for this AF type.
    protected abstract String serverGetGTSClassName(int aFTypeCode);

    // Add a class to the server, return the code for it!
    protected abstract int serverAddClass(String encoding);

    // Get a specific mapping table for this AFTypeCode from the server
    protected abstract int[] serverGetMappingTable(int aFTypeCode);

    // Given an AFTypeCode, get the reference map
    protected abstract int[] getReferenceMap(int aFTypeCode);

    // Given a AFTypeCode (which may be an array), return an 
    // ObjectReferencesEnumeration object that contains its references.
    public ObjectReferencesEnumeration getObjectReferencesEnumeration(
	int AFTypeCode, int arrayElementCount) {
	if (Utilities.isArrayTypeCode(AFTypeCode)) {
	    int arrayElementTypeCode = Utilities
		.arrayElementTypeCode(AFTypeCode);
	    // Empty arrays and one-dimensional primitive arrays hold no references, so no enumeration
	    // is returned; callers have to expect null. Arrays of two or more dimensions hold
	    // references to sub-arrays, so they are enumerated.
	    if (arrayElementCount == 0
		|| (Utilities.isPrimitiveTypeCode(arrayElementTypeCode) && Utilities
		    .arrayDimensions(AFTypeCode) == 1))
		return null;
	    return (new ArrayObjectReferencesEnumeration(Utilities
		.arrayDimensions(AFTypeCode) == 1 ? arrayElementTypeCode
		: AFTypeCode, arrayElementCount));
	} else if (Utilities.isPrimitiveOrWrapperTypeCode(AFTypeCode)) {
	    return null;
	} else {
	    return (new SingletonObjectReferencesEnumeration(AFTypeCode));
	}

    }

    protected abstract void commitTransaction();

    class SingletonObjectReferencesEnumeration implements
	ObjectReferencesEnumeration {

	/**
	 * The second initialize argument is ignored for non-array types.
	 */
	SingletonObjectReferencesEnumeration(int AFTypeCode) {
	    initialize(AFTypeCode, 0);
	}

	public void initialize(int AFTypeCode, int ignoreArrayElementCount) {
	    refMap = getReferenceMap(AFTypeCode);
	    index = 0;
	    pendingArrayCount = 0;
	    lazyRefType = -1;
	}

	public void reset() {
	    index = 0;
	    pendingArrayCount = 0;
	    lazyRefType = -1;
	}

	public final boolean hasMoreElements() {
	    // index + 1 < refMap.length because nextElement pre-increments; pending array elements
	    // count even after the map itself is used up.
	    return (pendingArrayCount > 0 || index + 1 < refMap.length);
	}

	/**
	 * The reference map is walked with index starting at 0 and pre-incremented, so refMap[0] is
	 * never returned as a reference; linearRepSize reads it as the type's size. An array entry is
	 * followed by one entry giving the first element's offset and kind; later elements are
	 * produced from pendingArrayCount by stepping referenceSize, without reading the map again.
	 */
	public final int nextElement() {
	    if (pendingArrayCount > 0) {
		// We've seen the first array element, so just 
		// increment and return the appropriate offset.
		pendingArrayCount--;
		arrayElementOffset += referenceSize;
		return arrayElementOffset;
	    }
	    index++;
	    if (index == refMap.length)
		throw new NoSuchElementException(
		    "no more elements in enumeration");
	    int entry = refMap[index];
	    refType = getReferenceType(entry);
	    // lazyRefType is kept from the last lazy entry seen, so getLazyRefType stays valid while
	    // dma entries follow it; reset and initialize put it back to -1.
	    if (refType == lazyRefMapEntry) {
		lazyRefType = extractLazyRefType(entry);
	    }
	    if (refType == dmaRefMapEntry) {
		// non-array dma ref offset
		return entry;
	    } else if (refType != arrayMapEntry) {
		// non-array lazy ref offset
		return getLazyReferenceOffset(entry);
	    }
	    // an array is next. reset index to the array element count value.
	    pendingArrayCount = getArrayElementCount(entry) - 1;
	    // look at next entry to see what the type of recurring element is.
	    entry = refMap[++index];
	    refType = getReferenceType(entry);
	    if (refType == dmaRefMapEntry) {
		// array elements are dma refs. So, start at element zero.
		arrayElementOffset = entry;
		// set the increment to dma reference size.
		referenceSize = sv.om.objectAccess.referenceSize;
	    } else if (refType == lazyRefMapEntry) {
		// array elements are of a lazy ref type.
		// get the lazy ref type and make the first offset value be at
		// slot zero of the array.
		lazyRefType = extractLazyRefType(entry);
		// The lazy offset has its type bits masked off, so later steps by referenceSize start from
		// a plain offset.
		arrayElementOffset = getLazyReferenceOffset(entry);
		// set the increment to the lazy ref size.
		referenceSize = ReferenceType.getReferenceType(lazyRefType)
		    .size();
	    } else {
		throw new FatalInternalException("Bad map offset entry:"
		    + Integer.toHexString(entry)
		    + ": unrecognized reference type:"
		    + Integer.toHexString(refType));
	    }
	    return arrayElementOffset;
	}

	public final boolean isLazyRef() {
	    return refType == lazyRefMapEntry;
	}

	public final ReferenceType getLazyRefType() {
	    return ReferenceType.getReferenceType(lazyRefType);
	}

	private int[] refMap;
	private int index;
	private int refType;
	private int lazyRefType = -1;
	private int pendingArrayCount;
	private int arrayElementOffset;
	private int referenceSize;

    } // end SingletonObjectReferencesEnumeration.

    class ArrayObjectReferencesEnumeration implements
	ObjectReferencesEnumeration {

	ArrayObjectReferencesEnumeration(int elementAFTypeCode,
	    int arrayElementCount) {
	    initialize(elementAFTypeCode, arrayElementCount);
	}

	public final boolean hasMoreElements() {
	    return (index < arraySize);
	}

	public final int nextElement() {
	    if (!hasMoreElements())
		throw new NoSuchElementException("No more object references.");
	    // Just increment and return the next index value.
	    int result = index;
	    index += refSize;
	    return result;
	}

	public final boolean isLazyRef() {
	    return elementsRefType == lazyRefMapEntry;
	}

	public ReferenceType getLazyRefType() {
	    return ReferenceType.getReferenceType(elementsLazyRefType);
	}

	public final void reset() {
	    index = 0;
	}

	/**
	 * The element ref kind and its size are worked out once here; nextElement only steps index by
	 * refSize over the byte range [0, arraySize).
	 */
	public final void initialize(int elementAFTypeCode, int arrayElementCount) {
	    // Type codes 117..121 are the reference types
	    if (elementAFTypeCode >= FTC_Lazy_Object
		&& elementAFTypeCode <= FTC_Lazy_Object_Max) {
		elementsRefType = lazyRefMapEntry;
		elementsLazyRefType = elementAFTypeCode - FTC_Lazy_Object;
		refSize = ReferenceType.getReferenceType(elementsLazyRefType)
		    .size();
	    } else {
		elementsRefType = dmaRefMapEntry;
		refSize = sv.om.objectAccess.referenceSize;
	    }
	    // With count 3 and a 4-byte reference, arraySize is 12 and offsets 0, 4 and 8 are
	    // returned. A count of Integer.MAX_VALUE stays unscaled, since multiplying it would
	    // overflow int.
	    if (arrayElementCount == Integer.MAX_VALUE)
		// Integer.MAX_VALUE is kept as the size, not scaled
		arraySize = arrayElementCount;
	    else
		arraySize = (arrayElementCount * refSize);
	}

	private int arraySize;
	private int refSize;
	private int index = 0;
	private int elementsRefType;
	private int elementsLazyRefType;

    } // end ArrayObjectReferencesEnumeration.

    // These methods will go to the server if needed
    // Returns the AFTypeCode for a class.
    // The class descriptor is always used if possible, otherwise the server may
    // be contacted.
    public final int getClassAFTypeCode(Class type) {
	// Object is builtin type..
	if (type == Object.class)
	    return FTC_Object;
	if (type == String.class)
	    return Utilities.getStringTypeCode();

	// Check to see if it is a persistent reference
	if (type == Reference.class)
	    return (FTC_Lazy_Object + ReferenceType.getEnumeratedValue(type));
	// A persistence-capable class
	if (IPersistent.class.isAssignableFrom(type)) {
	    return getClassAFTypeCode(type.getName());
	}
	if (type.isArray())
	    return (getArrayClassAFTypeCode(type));

	// Check to see if this is a Java primitive or primitive wrapper
	int typeCode = Utilities.getPrimitiveOrWrapperTypeCode(type);
	if (typeCode != 0)
	    return typeCode;

	// Check to see if this is a built-in primitive type
	typeCode = Utilities.getBuiltinTypeCode(type);
	// A class that matches no category fails here instead of being given code 0.
	if (typeCode == 0) {
	    throw new com.zenvenix.ClassNotRegisteredException(type.getName());
	}
	return (typeCode);

    }

    // Get the AFTypeCode for this class. It does it in one of 2 ways
    // - If it is already known, the AFTypeCode is in the maps
    // - Otherwise the class is added on the server
    public final int getClassAFTypeCode(String className) {
	// A cached class hits findAFTypeCode; otherwise the class is encoded and added on the server,
	// and the returned code is cached in both directions by noteAFTypeCode.
	ClassInfo classInfo = ClassInfo.get(className);
	int AFTypeCode = findAFTypeCode(classInfo);
	if (AFTypeCode != 0)
	    return AFTypeCode;
	// Encoding can register superclasses and embedded field types first through recursive
	// getClassAFTypeCode calls, so the server receives those before this class.
	String classEncoding = getClassEncoding(classInfo, false);
	// the required type does not have info on this side.
	// Send it to the server so that we can build it...
	return noteAFTypeCode(serverAddClass(classEncoding), classInfo);
    }

    int getAFTypeCode(Object object) {
	if (object instanceof Reference) {
	    return (FTC_Lazy_Object + ((Reference) object).REFTYPE().getEnumeratedValue());
	} else if (object instanceof IPersistent) {
	    return getClassAFTypeCode(object.getClass().getName());
	}
	// Its an array and the array is not instanceof IPersistent
	if (Utilities.isArray(object))
	    return getArrayAFTypeCode(object);
	if (object instanceof String)
	    return Utilities.getStringTypeCode();
	// findPrimitiveWrapperInfo is called twice: once as a test and once to read the code.
	if (Utilities.findPrimitiveWrapperInfo(object) != null) {
	    return Utilities.findPrimitiveWrapperInfo(object).wrapperTypeCode;
	}
	
	throw new ObjectNotPersistenceCapableException(object);
    }

    // Return the default AV for this type
    public int getDefaultAVTypeCode(int AFTC) {
	// Don't cache if it's a simple data type
	if (Utilities.isPrimitiveOrWrapperTypeCode(AFTC)
	    || Utilities.isBuiltinTypeCode(AFTC)
	    || Utilities.isArrayTypeCode(AFTC))
	    return AFTC;
	Integer AVTypeCode = (Integer) AFT_To_AVT.get(AFTC);
	if (AVTypeCode == null) {
	    // noteAFTypeCode runs first so that the class info cache is filled before the AV code is
	    // cached.
	    noteAFTypeCode(AFTC);
	    AVTypeCode = new Integer(serverGetAVTypeCode(AFTC));
	    AFT_To_AVT.put(AFTC, AVTypeCode);
	}
	return AVTypeCode.intValue();
    }

    // Given a class, return a bitset containing all the
    // AFT numbers that are subclasses (including the one specified)
    public BitSet getAFTSubClasses(Class baseClass, Database db) {
	// If an array class get its element type
	if (baseClass.isArray()) {
	    Class elementType = Utilities.getArrayClassElementType(baseClass);	    
	    baseClass = elementType;
	}
	int baseAFT = 0;
	// Interfaces get no type code: baseAFT stays 0, and only implementing classes found in the
	// schema are collected below.
	if (!baseClass.isInterface()) {
	    baseAFT = getClassAFTypeCode(baseClass);
	}
	// The bit set is sized past 200 plus the number of schema classes; the type codes set below
	// are assumed to fit inside that range.
	Class[] allClasses = getSchemaClasses(db);

	BitSet AFTS = new BitSet(
	    FTC_First_User_Type + allClasses.length + 1);
	AFTS.clear(FTC_First_User_Type + allClasses.length + 1);
	// String is not in the schema
	if (baseClass == String.class) {
	    int elementTypeCode = Utilities.arrayElementTypeCode(Utilities
		.getStringTypeCode());
	    AFTS.set(elementTypeCode);
	    return (AFTS);
	}
	// If not an interface
	if (!baseClass.isInterface()) {

	    if (Utilities.isPrimitiveTypeCode(baseAFT)) {
		// Return empty set
		return (AFTS);
	    }
	    // if this is a primitive wrapper
	    else if (Utilities.isWrapperTypeCode(baseAFT)) {
		// set the bit that represents that
		AFTS.set(baseAFT);
		return (AFTS);
	    }
	    // if this is a builtin, we're done.
	    else if (Utilities.isBuiltinTypeCode(baseAFT)) {
		// set the bit that represents that
		AFTS.set(baseAFT);
		return (AFTS);
	    }

	}
	// Use class descriptors to find out the rest
	for (int i = 0; i < allClasses.length; i++) {
	    // Classes that could not be found are null
	    if (allClasses[i] == null)
		continue;
	    // If this is an interface, skip this.
	    if (allClasses[i].isInterface())
		continue;
	    // Check to see if we have a relationship
	    if (!baseClass.isAssignableFrom(allClasses[i]))
		continue;
	    AFTS.set(getClassAFTypeCode(allClasses[i]));
	}
	return (AFTS);

    }

    // Classes of the database schema; names that cannot be loaded are
    // skipped, leaving null entries at the end of the array.
    private Class[] getSchemaClasses(Database db) {
	// Names that cannot be loaded leave trailing null slots, because classIndex only advances on
	// success; callers skip nulls.
	String[] classNames = db.serverGetSchemaClasses();
	int classIndex = 0;
	Class[] classes = new Class[classNames.length];
	for (int i = 0; i < classNames.length; i++) {
	    try {
		classes[classIndex] = Utilities.findClass(classNames[i]);
		classIndex++;
	    } catch (ClassNotFoundException e) {}
	}
	return classes;
    }

    // Add to AFTs the AFT numbers of the schema classes that are
    // subclasses of baseClass (including baseClass itself).
    public void extendAFTSubClasses(Class baseClass, BitSet AFTs, Database db) {
	if (baseClass.isArray()) {
	    Class elementType = Utilities.getArrayClassElementType(baseClass);
	    baseClass = elementType;
	}
	Class[] allClasses = getSchemaClasses(db);

	for (int i = 0; i < allClasses.length; i++) {
	    // Classes that could not be found are null
	    if (allClasses[i] == null)
		continue;
	    // If this is an interface, skip this.
	    if (allClasses[i].isInterface())
		continue;
	    // The type code is fetched for every non-interface schema class, related or not, so each
	    // one gets registered, possibly on the server, as a side effect.
	    int newAFTC = getClassAFTypeCode(allClasses[i]);

	    // Check to see if we have a relationship
	    if (baseClass.isAssignableFrom(allClasses[i]))
		AFTs.set(newAFTC);
	}

    }

    // Returns the distinct linear rep sizes of the given AFTs.
    // A copy is made and then copied into
    // an array that contains only the unique elements
    public int[] getAFTSizes(BitSet AFTs) {
	// Returns null when the server does not need object sizes; callers have to handle null.
	if (!(sv.needObjectSizeForGetObjects()))
	    return null;
	int[] copy = new int[AFTs.length()];
	int next = 0;
	// Bits are visited from 1 up to length() inclusive; bit 0 is never treated as a type code.
	// Sizes 8, 8 and 16 produce {8, 16}.
	for (int aftc = 1; aftc <= AFTs.length(); aftc++) {
	    if (!AFTs.get(aftc))
		continue;
	    int size = linearRepSize(aftc, 1);
	    // Zero entries left unfilled in copy would also match a size of 0, so a type of size 0 is
	    // never recorded.
	    if (!(containsSize(copy, size)))
		copy[next++] = size;
	}
	int[] sizes = new int[next];
	System.arraycopy(copy, 0, sizes, 0, next);
	return sizes;
    }

    private boolean containsSize(int[] sizes, int size) {
	int max = sizes.length;
	for (int i = 0; i < max; i++) {
	    if (sizes[i] == size)
		return true;
	}
	return false;
    }

    private int getArrayClassAFTypeCode(Class array) {
	Class elementType = Utilities.getArrayClassElementType(array);
	int elementTypeCode = Utilities
	    .getPrimitiveOrWrapperTypeCode(elementType);
	// A type code of 0 means the element is neither a primitive nor a wrapper; Object and
	// Persistent have fixed codes 100 and 101.
	if (elementTypeCode == 0) {
	    // element is not a primitive or primitive wrapper
	    if (elementType == Utilities.javaLangObjectType) {
		elementTypeCode = FTC_Object;
	    } else if (elementType == Utilities.COModiPersistentType) {
		elementTypeCode = 101;
	    } else if (elementType == Reference.class) {
		elementTypeCode = (FTC_Lazy_Object + ReferenceType
		    .getEnumeratedValue(elementType));
	    } else {
		elementTypeCode = getClassAFTypeCode(elementType.getName());
	    }
	}
	int dimensions = Utilities.getArrayClassDimensions(array);
	return Utilities.makeArrayTypeCode(dimensions, elementTypeCode);
    }

    private int getArrayAFTypeCode(Object array) {
	return getArrayClassAFTypeCode(array.getClass());
    }

    // Get the class info for an AF type code; may go to the server.
    protected ClassInfo getClassInfo(int AFTypeCode) {
	// look up the runtime cache.
	ClassInfo classInfo = (ClassInfo) AFTtoClassInfo.get(AFTypeCode);
	if (classInfo == null) {
	    // Cache missed. Goto server and get the info.
	    noteAFTypeCode(AFTypeCode);
	    classInfo = (ClassInfo) AFTtoClassInfo.get(AFTypeCode);
	    if (classInfo != null) {
		return classInfo;
	    } else {
		throw new FatalInternalException("AFTypeCode: " + AFTypeCode
		    + " still missing.");
	    }
	} else {
	    return classInfo;
	}
    }

    protected Class getClassDescriptor(int AFTypeCode)
	throws ClassNotFoundException {
	// Return class descriptor
	if (Utilities.isArrayTypeCode(AFTypeCode)) {
	    return null;
	}
	switch (AFTypeCode) {
	// Check of this is a Java primitive
	case FTC_osbool:
	    return boolean.class;
	case FTC_osunicode:
	    return char.class;
	case FTC_os1s:
	    return byte.class;
	case FTC_os2s:
	    return short.class;
	case FTC_os4s:
	    return int.class;
	case FTC_os8s:
	    return long.class;
	case FTC_IEEEsp:
	    return float.class;
	case FTC_IEEEdp:
	    return double.class;
	case FTC_osutf8:
	    throw new FatalInternalException(
		"A utf8 family type code  can only appear in array contexts");
	// If this is a Primitive Class Wrapper
	case FTC_Wrapper_osbool:
	    return Boolean.class;
	case FTC_Wrapper_osunicode:
	    return Character.class;
	case FTC_Wrapper_os1s:
	    return Byte.class;
	case FTC_Wrapper_os2s:
	    return Short.class;
	case FTC_Wrapper_os4s:
	    return Integer.class;
	case FTC_Wrapper_os8s:
	    return Long.class;
	case FTC_Wrapper_IEEEsp:
	    return Float.class;
	case FTC_Wrapper_IEEEdp:
	    return Double.class;
	case FTC_Object:
	    return Object.class;
	case 101:
	    return Persistent.class;
	default:
	    // Every other code is looked up as a schema class, which may go to the server.
	    ClassInfo classInfo = getClassInfo(AFTypeCode);
	    return classInfo.getClassDescriptor();
	}
    }

    /*
     * This gets the linear size for a specific AF type code, multiplied by
     * the element count for arrays.
     */
    public int linearRepSize(int AFTypeCode, int elementCount) {
	int size = 0;
	if (Utilities.isReferenceTypeCode(AFTypeCode))
	    size = Utilities.referenceLinearRepSize(AFTypeCode);
	else if (Utilities.isPrimitiveOrWrapperTypeCode(AFTypeCode)) {
	    size = Utilities.primitiveLinearRepSize(AFTypeCode);
	} else if (Utilities.isArrayTypeCode(AFTypeCode)) {
	    int elementTypeCode = Utilities.arrayElementTypeCode(AFTypeCode);
	    if (Utilities.isPrimitiveTypeCode(elementTypeCode)
		&& Utilities.arrayDimensions(AFTypeCode) == 1) {
		// The element size with count 0 is used as the per-element size; it is multiplied by
		// elementCount at the end.
		size = linearRepSize(elementTypeCode, 0);
	    } else {
		// if not a primitive of dimension 1, use the reference size
		size = sv.om.objectAccess.referenceSize;
	    }
	}
	else if (Utilities.isBuiltinTypeCode(AFTypeCode)) {
	    int refSize = sv.om.objectAccess.referenceSize;
	    size = Utilities.builtinLinearRepSize(AFTypeCode, refSize);
	} else {
	    // get linear rep information from table, for each element
	    int[] map = getMappingTable(AFTypeCode);
	    // Entry 0 of the mapping table holds the linear size of one instance.
	    size = map[0];
	}

	// Only array codes are scaled by elementCount; for others the count is ignored.
	return (size * (Utilities.isArrayTypeCode(AFTypeCode) ? elementCount
	    : 1));
    }

    // Ensure that AFT information is on both sides of caches and maps.
    public int noteAFTypeCode(int AFTypeCode) {
	if (Utilities.isPrimitiveOrWrapperTypeCode(AFTypeCode)) {
	    return AFTypeCode;
	}
	if (Utilities.isArrayTypeCode(AFTypeCode)) {
	    int elementTypeCode = Utilities.arrayElementTypeCode(AFTypeCode);
	    // Arrays of Object or Persistent need no element registration.
	    if (elementTypeCode == FTC_Object || elementTypeCode == 101) {
		return AFTypeCode;
	    } else {
		// Call self to notify the element type code, which
		// may make a server call if needbe.
		noteAFTypeCode(Utilities.arrayElementTypeCode(AFTypeCode));
	    }
	    return AFTypeCode;
	}

	// Check the classinfo cache
	if (AFTtoClassInfo.get(AFTypeCode) != null) {
	    return AFTypeCode;
	}

	if (Utilities.isBuiltinTypeCode(AFTypeCode)) {
	    String typeName = Utilities.getBuiltinTypeName(AFTypeCode);
	    noteAFTypeCode(AFTypeCode, ClassInfo.get(typeName));
	    return AFTypeCode;
	}

	// Get the schema info from the server
	String GTSClassName = serverGetGTSClassName(AFTypeCode);
	return (getClassAFTypeCode(getJavaClassName(GTSClassName)));
    }

    // Return the type name for this AF type
    public String getTypeName(int AFTypeCode) {
	// predefined name?
	String typeName = Utilities.getPredefinedAFTName(AFTypeCode);
	if (typeName != null) {
	    return typeName;
	}

	// Check the classinfo cache
	ClassInfo info = (ClassInfo) AFTtoClassInfo.get(AFTypeCode);
	if (info != null) {
	    Class cl = null;
	    try {
		cl = info.getClassDescriptor();
	    } catch (ClassNotFoundException e) {}
	    if (cl != null)
		return cl.getName();
	}

	// Get the schema info from the server
	String GTSClassName = serverGetGTSClassName(AFTypeCode);

	return getJavaClassName(GTSClassName);
    }

    // Get the mapping table relative to this type (If not array nor
    // primitive).
    int[] getMappingTable(int AFTypeCode) {
	// Don't cache if it's a simple data type
	if (Utilities.isPrimitiveOrWrapperTypeCode(AFTypeCode)
	    || Utilities.isArrayTypeCode(AFTypeCode))
	    return null;
	// Keyed by AF type code, although the field name says AV.
	int[] AFNtable = (int[]) AVTtoAFN.get(AFTypeCode);
	if (AFNtable != null)
	    return AFNtable;
	// Get the mapping table from the server
	AFNtable = serverGetMappingTable(AFTypeCode);
	AVTtoAFN.put(AFTypeCode, AFNtable);
	// The table is cached first, and the class info is registered before initialize so that the
	// lookup below finds it; initialize can then rely on the mapping table already being present.
	noteAFTypeCode(AFTypeCode);
	
	((ClassInfo) AFTtoClassInfo.get(AFTypeCode)).initialize();
	return AFNtable;
    }

    private final int findAFTypeCode(ClassInfo classInfo) {
	Integer AFTypeCode = (Integer) ClassInfoToAFT.get(classInfo);
	return (AFTypeCode == null) ? 0 : AFTypeCode.intValue();
    }

    private final int noteAFTypeCode(int AFTypeCode, ClassInfo classInfo) {
	ClassInfoToAFT.put(classInfo, new Integer(AFTypeCode));
	AFTtoClassInfo.put(AFTypeCode, classInfo);
	return AFTypeCode;
    }

    public static boolean isPredefinedSuperClass(String superName) {
	return (superName.equals("com.zenvenix.Persistent")
	    || superName.equals("com.zenvenix.util.DynamicPersistent") ||
	superName.equals("java.lang.Object"));
    }

    protected String getClassEncoding(ClassInfo classInfo,
	boolean cachedEncodingOnly) {
	StringBuffer buffer = new StringBuffer(200);
	Class cl = null;
	try {
	    cl = classInfo.getClassDescriptor();
	} catch (ClassNotFoundException e) {
	    throw new FatalInternalException(e.getMessage());
	}
	String GTSClassName = getGTSClassName(cl.getName());
	if (cl.isInterface()) {
	    // S marks an interface
	    buffer.append('S').append(GTSClassName).append(";");
	} else {
	    // C marks a class
	    buffer.append('C').append(GTSClassName).append(";{");

	    // Superclasses that are predefined get no B entry.
	    String superName = cl.getSuperclass().getName();
	    if (!isPredefinedSuperClass(superName)) {
		// With cachedEncodingOnly set, the superclass is named but not registered, so encoding
		// causes no server traffic.
		if (!cachedEncodingOnly)
		    // called for its side effect of registering the superclass
		    getClassAFTypeCode(superName);
		buffer.append('B').append(getGTSClassName(superName)).append(
		    ';');
	    }

	    // Now encode each field of the class.
	    com.zenvenix.Field[] fields = classInfo.getFields();

	    // Watch out for classes with no fields
	    if (fields != null) {
		for (int i = 0; i < fields.length; i++) {
		    Field f = (Field) fields[i];
		    f.encode(buffer, cachedEncodingOnly);
		    if (f instanceof ClassField) {
			ClassField classField = (ClassField) f;
			// If it's an embedded field, register its type too
			if (classField.isEmbedded())
			    getClassAFTypeCode(classField.getTypeName());
		    }
		}
	    }
	    buffer.append('}');
	}
	return buffer.toString();
    }

    static void encodeClassType(String className, StringBuffer buffer,
	boolean cachedEncodingOnly) {
	// Long, Double and Number are encoded like Object here ('O') and not as wrappers.
	if (className.equals("java.lang.Object")
	    || className.equals("java.lang.Long")
	    || className.equals("java.lang.Double")
	    || className.equals("java.lang.Number")) {
	    buffer.append('O');
	} else if (className.equals("com.zenvenix.Persistent")) {
	    buffer.append('P');
	} else if (className.equals("java.lang.Boolean")) {
	    buffer.append("Wk");
	} else if (className.equals("java.lang.Byte")) {
	    buffer.append("Wb");
	} else if (className.equals("java.lang.Short")) {
	    buffer.append("Wd");
	} else if (className.equals("java.lang.Character")) {
	    buffer.append("Wl");
	} else if (className.equals("java.lang.Integer")) {
	    buffer.append("Wf");
	} else if (className.equals("java.lang.Float")) {
	    buffer.append("Wm");
	} else if (className.equals("com.zenvenix.jcpp.CPlusPlus")) {
	    buffer.append('Q');
	} else {
	    if (!className.equals("java.lang.String") && !cachedEncodingOnly) {
		// called for its side effect of loading the class info
		ClassInfo.get(className);
	    }
	    String GTSClassName = getGTSClassName(className);
	    buffer.append('T').append(GTSClassName).append(';');
	}
    }

    static void encodePrimitiveType(byte primType, StringBuffer buffer) {
	buffer.append(getTypeEncoding(primType));
    }

    private static final String[] typeEncodings = { null, "b", "l", "d", "f",
	"h", "m", "n", "k", "[]o", "J" };

    // mask for the bits holding the ref type.
    private static final int refMapEntryMask = 0xc0000000;

    // mask for just the 3 bit lazy ref type value.
    private static final int lazyRefTypeEntryMask = 0x20000000 | refMapEntryMask;

    // Enumerated values for type of rep map entry.
    static final int dmaRefMapEntry = 0x00000000;

    static final int lazyRefMapEntry = 0x80000000;

    static final int arrayMapEntry = 0x40000000;

    // Map a primitive type to a string representing the type. Types from 10
    // on map to consecutive characters starting at 'J'.
    private static final String getTypeEncoding(byte primType) {
	// Codes 10 and up map to 'J' (74) plus (code - 10); isRefTypeChar accepts 'J' through 'J'+4,
	// and getRefType maps those back to 0..4.
	if (primType >= 10) {
	    char enc = (char) (74 + (byte) (primType - 10));
	    return "" + enc;
	}
	return typeEncodings[primType];
    }

    protected static final boolean isRefTypeChar(char typeChar) {
	int typeCharAsInt = typeChar;
	int start = 'J';
	if (typeCharAsInt < start || typeCharAsInt > start + 4)
	    return false;
	return true;
    }

    protected static final ReferenceType getRefType(char typeChar) {
	if (!isRefTypeChar(typeChar))
	    throw new FatalInternalException("invalid ref type " + typeChar);
	return (ReferenceType.getReferenceType(typeChar - 'J'));
    }

    static void encodeInterfaceType(String interfaceName, StringBuffer buffer) {
	buffer.append('S').append(interfaceName).append(';');
    }

    /**
     * Every runtime cache is cleared together, so the four maps stay consistent; the static
     * Java/GTS name maps are not touched.
     */
    protected void discardSchemaCache() {
	// Throw away all the stale stuff
	AFTtoClassInfo.clear();
	AVTtoAFN.clear();
	ClassInfoToAFT.clear();
	AFT_To_AVT.clear();
    }

    // The following allows the remapping of Java class names to
    // GTS class names when going across the wire.

    // Maps GTS names to Java names
    private static final Hashtable GTSToJavaClassNameMap = new Hashtable(11);

    // Maps Java names to GTS names
    private static final Hashtable JavaToGTSClassNameMap = new Hashtable(11);

    // Sanity checks on the JavaToGTSClassNameMap and GTSToJavaClassNameMap maps:
    // an existing mapping for either name must be exactly this pair.
    private static void JavaGTSClassMapChecks(String JavaName, String GTSName) {
	Object existingJavaName = GTSToJavaClassNameMap.get(GTSName);
	Object existingGTSName = JavaToGTSClassNameMap.get(JavaName);

	if (existingJavaName == null && existingGTSName == null)
	    return;

	// Re-entering an identical pair is allowed; any other existing mapping for either name is
	// rejected, and that check runs before remove too.
	if ((existingJavaName != null && existingGTSName != null)
	    && (existingJavaName.equals(JavaName))
	    && (existingGTSName.equals(GTSName))) {
	    return;
	}

	if (existingJavaName != null) {
	    throw new ObjectStoreException(
		"There exists an incompatible mapping from the name \""
		    + GTSName + "\" to the Java class name \""
		    + existingJavaName + "\".");
	}

	if (existingGTSName != null) {
	    throw new ObjectStoreException(
		"There exists an incompatible mapping from the Java class name \""
		    + JavaName + "\" to the name \"" + existingGTSName
		    + "\".");
	}
    }

    public static synchronized void enterJavaGTSClassMapEntry(String JavaName,
	String GTSName) {
	JavaGTSClassMapChecks(JavaName, GTSName);
	JavaToGTSClassNameMap.put(JavaName, GTSName);
	GTSToJavaClassNameMap.put(GTSName, JavaName);
    }

    public static synchronized void removeJavaGTSClassMapEntry(
	String JavaName, String GTSName) {
	JavaGTSClassMapChecks(JavaName, GTSName);
	JavaToGTSClassNameMap.remove(JavaName);
	GTSToJavaClassNameMap.remove(GTSName);
    }

    public static String getJavaClassName(String GTSName) {
	String JavaClassName = (String) GTSToJavaClassNameMap.get(GTSName);
	return (JavaClassName == null) ? GTSName : JavaClassName;
    }

    public static String getGTSClassName(String JavaName) {
	String GTSClassName = (String) JavaToGTSClassNameMap.get(JavaName);
	return (GTSClassName == null) ? JavaName : GTSClassName;
    }

    public static void clearJavaGTSClassMapEntries() {
	GTSToJavaClassNameMap.clear();
	JavaToGTSClassNameMap.clear();
    }

    // --------------------------------------------------------------------
    // closeOverTypeSummary
    // Returns the names of all classes of the summary and, recursively,
    // of its included library summaries.

    static String[] closeOverTypeSummary(PersistentTypeSummary summary) {
	Hashtable classMap = new Hashtable();
	Hashtable summaryMap = new Hashtable();
	SchemaManager.closeOverTypeSummary(summary, classMap, summaryMap);
	String[] result = new String[classMap.size()];
	int index = 0;
	java.util.Enumeration classNames = classMap.keys();
	while (classNames.hasMoreElements()) {
	    result[index++] = (String) classNames.nextElement();

	}
	return result;
    }

    // --------------------------------------------------------------------
    // closeOverTypeSummary
    // Collects class infos into classMap and visited summaries into
    // summaryMap.
    //
    // @exception InvalidSummaryException
    //
    private static final void closeOverTypeSummary(PersistentTypeSummary summary, Hashtable classMap,
	Hashtable summaryMap) {
	String[] classes = summary.getPersistentClasses();
	if (classes != null) {
	    for (int i = 0; i < classes.length; i++) {
		// Class names already seen are skipped, so a class listed by several summaries is loaded
		// only once.
		if (classMap.get(classes[i]) == null) {
		    ClassInfo cinfo = ClassInfo.get(classes[i]);
		    classMap.put(classes[i], cinfo);
		}
	    }
	}

	String[] summaries = summary.getIncludedLibrarySummaries();
	if (summaries != null) {
	    for (int i = 0; i < summaries.length; i++) {
		String summaryName = summaries[i];
		// Summaries already visited are skipped, which ends recursion on cycles between included
		// summaries.
		if (summaryMap.get(summaryName) == null) {
		    // recurse down;
		    PersistentTypeSummary newSummary = null;
		    Class summaryClass = null;
		    try {
			summaryClass = Class.forName(summaryName);
		    } catch (ClassNotFoundException cnfe) {
			throw new InvalidSummaryException(summaryName, cnfe
			    .getMessage());
		    }

		    try {
			// A class that cannot be instantiated or is not a PersistentTypeSummary is reported as
			// an InvalidSummaryException naming the summary.
			newSummary = (PersistentTypeSummary) summaryClass.newInstance();
		    } catch (InstantiationException ie) {
			throw new InvalidSummaryException(summaryName, ie
			    .getMessage());
		    } catch (IllegalAccessException iae) {
			throw new InvalidSummaryException(summaryName, iae
			    .getMessage());
		    } catch (ClassCastException cce) {
			throw new InvalidSummaryException(summaryName, cce
			    .getMessage());
		    }
		    summaryMap.put(summaryName, newSummary);
		    SchemaManager.closeOverTypeSummary(newSummary, classMap, summaryMap);

		}
	    }
	}
    } // end closeOverTypeSummary.

    // --------------------------------------------------------------------
    // adjustMapsForDeleteClass
    // Removes the deleted type from all runtime schema maps.
    //
    protected void adjustMapsForDeleteClass(int oldAFT) {
	// The AV code is looked up before the entries are removed; this lookup can itself go to the
	// server and fill the caches on a miss.
	int oldAVT = getDefaultAVTypeCode(oldAFT);

	ClassInfo oldCI = (ClassInfo) AFTtoClassInfo.get(oldAFT);

	ClassInfoToAFT.remove(oldCI);
	AFTtoClassInfo.remove(oldAFT);
	// Removal uses the AV code as key, while getMappingTable stores entries by AF code.
	AVTtoAFN.remove(oldAVT);
	AFT_To_AVT.remove(oldAFT);
    }

    // --------------------------------------------------------------------
    // adjustMapsForClassBecome
    // Moves the map entries of newAFT over to oldAFT.
    //
    protected void adjustMapsForClassBecome(int oldAFT, int newAFT) {
	ClassInfo oldCI = (ClassInfo) AFTtoClassInfo.get(oldAFT);
	ClassInfo newCI = (ClassInfo) AFTtoClassInfo.get(newAFT);

	// After this, oldAFT maps to the new class info and the code for newAFT is dropped; the old
	// class info's reverse entry is left in ClassInfoToAFT.
	AFTtoClassInfo.put(oldAFT, newCI);
	AFTtoClassInfo.remove(newAFT);
	ClassInfoToAFT.put(newCI, new Integer(oldAFT));

	int[] newAFN = (int[]) AVTtoAFN.get(newAFT);

	AVTtoAFN.put(oldAFT, newAFN);
	AVTtoAFN.remove(newAFT);
	// The AV shortcut for oldAFT is kept; only the entry for newAFT is dropped.
	AFT_To_AVT.remove(newAFT);

    }

    /**
     * Classifies a reference map entry by its top two bits: 00 is a dma ref offset, 01 an array
     * count, and any entry with bit 31 set is reported as lazy no matter what bit 30 holds,
     * because bit 30 is then part of the lazy ref type.
     */
    static int getReferenceType(int offset) {
	int type = offset & refMapEntryMask;
	return (type & lazyRefMapEntry) == 0 ? type : lazyRefMapEntry;
    }

    /**
     * Low 29 bits are the offset; bits 29..31 carry the lazy marker and type, so an entry
     * 0xA0000010 gives offset 0x10.
     */
    static int getLazyReferenceOffset(int offset) {
	return offset & 0x1fffffff;
    }

    /**
     * Low 30 bits are the element count; bit 30 is the array marker. makeArrayMapEntry(5) =
     * 0x40000005 gives back 5.
     */
    static int getArrayElementCount(int offset) {
	return offset & 0x3fffffff;
    }

    public static int makeLazyRefMapEntry(int offset, ReferenceType refType) {
	// The enumeration value minus one goes into the top 3 bits, with the
	// lazy ref marker bit set.
	int enumVal = refType.getEnumeratedValue();
	// The lazy marker is bit 31 and the type goes in bits 29..30 after masking, so the offset
	// passed in has to fit below bit 29 or it overlaps the type bits. For enumerated value 2: (1
	// << 29) | 0x80000000 = 0xA0000000, then ORed with the offset.
	int value =
	((enumVal - 1) << 29 & lazyRefTypeEntryMask) | lazyRefMapEntry
	;
	return value | offset;
    }

    /**
     * Inverse of makeLazyRefMapEntry: keeps bits 29..30 (the & 0x7fffffff drops the lazy marker
     * bit 31), shifts them down and adds one back. An entry built from enumerated value 3 holds 2
     * in those bits and yields 3 again. Only values 1..4 survive the round trip, since two bits
     * remain after the marker is masked off.
     */
    public static int extractLazyRefType(int entry) {
	// Restore the value that was in the enumeration.
	return (((entry & lazyRefTypeEntryMask & 0x7fffffff) >>> 29) + 1);
    }

    /**
     * The count has to stay below 2^30 or it spills into the marker bits and the entry is no
     * longer classified as an array.
     */
    public static int makeArrayMapEntry(int elementCount) {
	return elementCount | arrayMapEntry;
    }

}
// end SchemaManager.
