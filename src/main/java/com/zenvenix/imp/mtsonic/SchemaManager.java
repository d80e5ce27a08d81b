package com.zenvenix.imp.mtsonic;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleClassException;
import com.zenvenix.SchemaEvolutionException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.SimpleHashtable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/*
 * Server Schema Manager.
 */
public final class SchemaManager extends com.zenvenix.imp.SchemaManager {

    // Max class AFTypeCode.

    private static final int MAX_CLASS_AFT = 0x7FFF;

    // Mapping from AFT to string position of class.
    private Stack AFTToPos = new Stack();

    // Mapping from class name to AFT.
    private final Hashtable classNameToAFT;

    // Reverse mapping - from AFT to Classname 
    final Hashtable AFTToClassName;

    // The committed schema string. This has the classes committed to the database already.
    private String committedSchemaString;

    // The new schema string. This is the string added to committedSchemaString at commit time.
    private final StringBuffer newSchemaString = new StringBuffer();

    // The number of classes in the committed schema string.
    private int committedClassCount;

    // The number of classes in the new schema string.
    private int newClassCount;

    // The database this schema is associated with.
    private Database databaseForSchema;
    
    // Cached maps keyed by AFTypeCode. Each int[] array begins with the TOTAL length of
    // that class, followed by the map entries.
    // AFTypeCode --> int[]
    private SimpleHashtable AVTtoReferenceMap;
    private SimpleHashtable AVTtoFieldMap;
    
    // Boolean to record whether the schema has evolved during the current transaction or not.
    private boolean evolved = false;

    SchemaManager (Server sv) {
        // Initialize maps.
        this.classNameToAFT = new Hashtable(50);
        this.AFTToClassName = new Hashtable(50);
        this.AVTtoReferenceMap = new SimpleHashtable(31); // Small init size.
        this.AVTtoFieldMap = new SimpleHashtable(31);

        this.sv = sv;
    }
    
    // Rename the class oldClassName to newClassName. 
    void doRenameClass(String oldClassName, String newClassName) {
        boolean caught = false;
        try {
            ClassInfo.get(newClassName);
        } catch (ClassNotRegisteredException e) {
            caught = true;
        }
        
        if (!caught) {
            throw new SchemaEvolutionException("The class name " + newClassName + " is already registered.");
        }
        
        // Get old class AFT.
        int AFT = getClassAFTypeCode(oldClassName);
        
        // Make a complete (committed + new) copy of schemaString 
        if (!this.evolved) {
            this.evolved = true;
            this.newSchemaString.insert(0, this.committedSchemaString);
        }
        String schemaString = this.newSchemaString.toString();
        schemaString = SEMethods.renameClassInString(schemaString, oldClassName, newClassName);
        // Replace newSchema String to renamed version
        this.newSchemaString.setLength(0);
        this.newSchemaString.insert(0, schemaString);
        
        // Take oldName out of classNameToAFT
        this.classNameToAFT.remove(oldClassName);
        
        // Put newName in classNameToAFT
        this.classNameToAFT.put(newClassName, new Integer(AFT));
        
        // No need to adjust maps
    }
    
    void doDeleteClass(String className) {
        this.doDeleteClass(className, true, true);
    }
    
    void doDeleteClass(String className, boolean checkBaseAndField, boolean adjustMaps) {
        // This code will delete the class.
        
        // Get the class AFT value;
        int AFT = getClassAFTypeCode(className);
        
        // Until the first change, the full schema is the committed string plus pending additions.
        // It is built here so the dependency check sees both.
        String schemaString = this.newSchemaString.toString();
        if (!this.evolved) {
            schemaString = this.committedSchemaString + schemaString;
        }
        
        if (checkBaseAndField && SEMethods.checkBaseAndField(schemaString, className)) {
            throw new SchemaEvolutionException("The class " + className + " cannot be deleted " +
                                               "since it is needed in the definition of another class.");
        }
        
        // If we have not evolved before, copy the committedSchemaString to newSchemaString
        if (!this.evolved) {
            this.evolved = true;
            this.newSchemaString.insert(0, this.committedSchemaString);
        }
        
        // Retrieve the class string from schemaString
        schemaString = this.newSchemaString.toString();
        // Looks for "C<name>;" and returns null if the class is absent, after which indexOf below
        // would fail.
        String classEncoding = SEMethods.getClassEncodingFromString(schemaString, className);
        
        // Find the beginning of the class string in schemaString
        int index = schemaString.indexOf(classEncoding);
        
        // Mark the class as deleted
        String newClassEncoding = SEMethods.markClassAsDeleted(classEncoding);
        
        // Find the final part of the String
        String end = schemaString.substring(index + classEncoding.length());
        
        // Replace schemaString with a new version where the class has been deleted.
        this.newSchemaString.setLength(index);
        // The encoding is replaced by a fixed, shorter placeholder, which shifts every later
        // class. Positions in AFTToPos are not updated here.
        this.newSchemaString.append(newClassEncoding).append(end);
        
        // Remove the class from classNameToAFT/adjust maps
        if (adjustMaps) {
            this.classNameToAFT.remove(className);
            this.adjustMapsForDeleteClass(AFT);
        }
    }
    
    // Methods associated with class_become.
    void doClassBecome(Hashtable h) {
        // Check the hashmap for correctness
        Enumeration keys = h.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) h.get(key);
            ClassInfo.get( key );
            ClassInfo.get( value );
        }
        
        String oldClassName;
        String newClassName;
        
        // We iterate over the hashtable, element by element.
        keys = h.keys();
        while (keys.hasMoreElements()) {
            // value: The new class that the object will become
            // key: The old class that the object is associated with
            
            oldClassName = (String) keys.nextElement();
            newClassName = (String) h.get(oldClassName);
            
            // If they are the same name, do not do anything and continue.
            if (oldClassName.equals(newClassName)) {
                continue;
            }
            
            // Get old and new class name AFT.
            int oldAFT = getClassAFTypeCode(oldClassName);
            int newAFT = getClassAFTypeCode(newClassName);
            
            // Copy the committedSchemaString to the newSchemaString
            if (!this.evolved) {
                this.evolved = true;
                this.newSchemaString.insert(0, this.committedSchemaString);
            }
            
            // Copy class encoding from old name and put in new name. 
            String schemaString = this.newSchemaString.toString();
            String oldClassEncoding = SEMethods.getClassEncodingFromString(schemaString, oldClassName);
            String newClassEncoding = SEMethods.getClassEncodingFromString(schemaString, newClassName);
            
            // Construct newClassEncoding
            int endOfClass = newClassEncoding.indexOf(";");
            // Builds an entry with the old name and the new class's body: everything from the ';'
            // after the name onward.
            newClassEncoding = "C" + oldClassName + newClassEncoding.substring(endOfClass);
            
            // Substitute newClassEncoding for oldClassEncoding
            int index = schemaString.indexOf(oldClassEncoding);
            String before = schemaString.substring(0, index);
            String after = schemaString.substring(index + oldClassEncoding.length());
            schemaString = before + newClassEncoding + after;
            newSchemaString.setLength(0);
            newSchemaString.insert(0, schemaString);
            
            // Delete new class name from the schema string
            this.doDeleteClass(newClassName, false, false);
            
            // Remove newClassName from classNameToAFT
            this.classNameToAFT.remove(newClassName);
            
            // Adjust all maps for class_become
            this.adjustMapsForClassBecome(oldAFT, newAFT);
            
            // Rename newClassName to oldClassName
            schemaString = this.newSchemaString.toString();
            // Any reference to the new name elsewhere in the schema now points at the old name,
            // which has taken over the new definition.
            schemaString = SEMethods.renameClassInString(schemaString, newClassName, oldClassName);
            newSchemaString.setLength(0);
            newSchemaString.insert(0, schemaString);
        }
    }
    
    // This method is used by schema evolve methods to remove deleted class from lookup maps
    // other than the classNameToAFT lookup maps.
    protected void adjustMapsForDeleteClass(int oldAFT) {
        this.AVTtoReferenceMap.remove(oldAFT);
        this.AVTtoFieldMap.remove(oldAFT);
        super.adjustMapsForDeleteClass(oldAFT);
    }
    
    // This method is used by schema evolve methods to adjust mapping lookup maps to
    // support class_become.
    protected void adjustMapsForClassBecome(int oldAFT, int newAFT) {
        // Make a new entry for new AFT in the map for REFERENCE maps
        int[] newMap = (int[]) this.AVTtoReferenceMap.get(newAFT);
        // The old AFT takes over the new class's cached map. A missing entry gives null here, and
        // the next lookup then rebuilds it.
        this.AVTtoReferenceMap.put(oldAFT, newMap);
        // Remove oldAFT from map and replace it with newAFT
        this.AVTtoReferenceMap.remove(newAFT);
        
        // Make a new entry for new AFT in the map for FIELD maps
        newMap = (int[]) this.AVTtoFieldMap.get(newAFT);
        this.AVTtoFieldMap.put(oldAFT, newMap);
        // Remove oldAFT from map and replace it with newAFT
        this.AVTtoFieldMap.remove(newAFT);
        
        super.adjustMapsForClassBecome(oldAFT, newAFT);
    }
        
    // Get the server's AVTypeCode for AFTypeCode.
    protected int serverGetAVTypeCode(int AFTypeCode) {
        return AFTypeCode;
    }

    // Find the name of the class at AFTypeCode. 
    protected String serverGetGTSClassName(int AFTypeCode) {
        // Only valid for classes in the committed string, since the position is read against
        // committedSchemaString alone. The +1 skips the leading kind character before the name.
        int cnameStart = getPos(AFTypeCode) + 1; // +1 = Assumes 'C'
        int endOfName = committedSchemaString.indexOf((int) ';', cnameStart);
        return committedSchemaString.substring(cnameStart, endOfName);
    }


    // Add a class to the schema and return its AFTypeCode. 
    protected int serverAddClass(String classEncoding) {

        String className = validateTypeSyntax(classEncoding);

        // Check for the class in our name->AFT map
        Integer existingAFT = (Integer) classNameToAFT.get(className);

        if (existingAFT != null) {
            // If the class exists, check that the encodings match.
            int existingDefPos = getPos(existingAFT.intValue());
            // An already known class must be re-registered with a byte-for-byte identical encoding
            // starting at its recorded position; any difference is rejected rather than merged.
            if (!getCurrentSchemaString().regionMatches(existingDefPos, classEncoding, 0,
                    classEncoding.length())) {
                System.err.println("classEncoding=" + classEncoding + " and committed schema string=" + committedSchemaString);
                throw new IncompatibleClassException("The class definition for " + className + " is incompatible with the database definition.");
            }
            return existingAFT.intValue();
        } else {
            // It is a new class definition.
            // Map the class name to a new AFT
            int classAFT = FTC_First_User_Type + committedClassCount + newClassCount;

            // Check that the new AFT does not exceed the maximum.
            checkMaxClassAFT(classAFT);

            // Map the AFT to the position in schema
            putPos(classAFT, committedSchemaString.length() + newSchemaString.length());

            Integer AFTVal = new Integer(classAFT);
            classNameToAFT.put(className, AFTVal);
            AFTToClassName.put(AFTVal, className);

            // Add new class definition
            newSchemaString.append(classEncoding);
            ++newClassCount;

            // Return the new AFT
            return classAFT;
        }

    }


    /**
     * skipType - returns the location after the type (S/T/W/TypeChar with []s) and skip over namestrings
     */
    private int skipType(String def, int iType) {
        char typeChar = def.charAt(iType);
        // skip the array dimensions.
        while (typeChar == '[' || typeChar == ']') {
            iType++;
            typeChar = def.charAt(iType);
        }

        if (typeChar == 'T' || typeChar == 'S')
            // skip to the class name terminator
            iType = def.indexOf((int) ';', iType);
        else if (typeChar == 'W') {
            // skip one extra character.
            iType++;
        }

        // skip the termination character
        return iType + 1;
    }


    // Test whether it is a 'placeholder' class AKA 'forward class name'
    private boolean isForwardClass(String className) {

        Integer Aft = (Integer) classNameToAFT.get(className);

        if (Aft != null) {
            int pos = getPos(Aft.intValue());
            if (committedSchemaString.charAt(pos) == 'C')
                return false;
        }
        return true;
    }

    // Get the field mapping table for AFT
    protected int[] serverGetMappingTable(int AFTypeCode) {

        int[] map = (int[]) AVTtoFieldMap.get(AFTypeCode);
        if (map != null)
            return map;

        // Compute the map.
        return lookupFieldMapForClass(AFTypeCode, new FieldToOffsetMap(sv.getObjectAccess()), AVTtoFieldMap);
    }

    // Get the ordered set of classes and lookupMap, and add the lookupMap to fieldMaps Hashtable
    private int[] lookupFieldMapForClass(int AFTypeCode, MapBuilder builder, SimpleHashtable existingMaps) {
        int[] map = null;

        // Get The lookUpMap from AFT
        computeMap(AFTypeCode, builder);

        Stack s = builder.offsets;

        // Create map from stack values
        map = new int[s.size() + 1]; // +1 = over allocate by one so it includes the structure length
        map[0] = builder.currOffset;
        for (int i = 0; i < s.size(); i++)
            map[i + 1] = ((Integer) s.elementAt(i)).intValue();

        // Save it in the Hashtable
        existingMaps.put(AFTypeCode, map);

        return map;
    }

    // Initialize the schema manager.
    public void beginTransaction(Database db) {

        // Refresh the schema if:
        //   - The associated database has changed,
        //   - The schema has been changed outside of this schema Manager,
        //   - Or there are uncommitted new classes
        if (db != databaseForSchema || committedClassCount != db.getSchemaClassCount() || newClassCount > 0)
            refreshSchemaCache(db);
    }

    // Clean up the schema manager.
    protected void commitTransaction() {
        if (newClassCount > 0 || evolved) {
            // Once evolved, newSchemaString already holds the committed prefix and must not get it
            // twice.
            if (!evolved)
                newSchemaString.insert(0, committedSchemaString);
            committedSchemaString = newSchemaString.toString();
            committedClassCount += newClassCount;
            
            // If any trailing schema items have been deleted, remove them in the committedSchemaString
            this.removeTrailingDeletedClasses();
            
            // Evolution may shift class positions in the string, so read them again.
            if (evolved) {
                AFTToPos.removeAllElements();
                initializeCache(committedSchemaString);
            }
            
            newSchemaString.setLength(0);
            newClassCount = 0;

            // Store the schema in the database.
            databaseForSchema.setSchemaString(committedSchemaString);
            databaseForSchema.setSchemaClassCount(committedClassCount);
            if (evolved) {
                evolved = false;
            }
        }
    }
    
    /** 
     * Remove any deleted classes at the end of the committedSchemaString
     */
    private void removeTrailingDeletedClasses() {
        if (this.evolved) {
            int index;
            // Only deleted classes at the very end are removed, so the AFTs of live classes stay
            // unchanged. Popping AFTToPos keeps the stack size equal to the class count.
            while ((index = this.committedSchemaString.lastIndexOf("}C")) != -1) {
                String classEncoding = this.committedSchemaString.substring(index + 1);
                if (!SEMethods.isDeletedClassEncoding(classEncoding)) {
                    // If this class was not deleted, then jump out.
                    return;
                }
                // Remove the class from committedSchemaString and deduct committedClassCount
                this.committedSchemaString = this.committedSchemaString.substring(0, index + 1);
                this.committedClassCount--;
                this.AFTToPos.pop();
            }
        }
    }

    // Refresh the internal representation of the database schema.
    private void refreshSchemaCache(Database db) {

        discardSchemaCache();

        // Set up counters
        committedClassCount = db.getSchemaClassCount();
        // This checks the count and not the highest AFT (count + 199), so it is looser than the
        // check on new classes.
        checkMaxClassAFT(committedClassCount);
        newClassCount = 0;
        databaseForSchema = db;

        // Save schema string.
        committedSchemaString = db.getSchemaString();
        newSchemaString.setLength(0);

        // Clear internal maps.
        while (!AFTToPos.isEmpty())
            AFTToPos.pop();

        classNameToAFT.clear();
        AVTtoReferenceMap.clear();
        AVTtoFieldMap.clear();

        // Parse the schema and initialize the class maps
        if (committedSchemaString != null)
            initializeCache(committedSchemaString);
    }


    // At the beginning of a transaction initialize the cache for the schema
    // string resulting from the init by the last transaction
    //
    private void initializeCache(String s) {
        char c;
        int pos = 0, classPos, nclasses = 0, endOfName, endOfClass, AFT;

        // Entries are either 'C' classes, which run up to the closing brace, or name-only entries
        // ending at ';'. Each one takes the next AFT from 200 upward, in order.
        while (pos < s.length()) {
            c = s.charAt(pos);
            classPos = pos++;
            endOfName = s.indexOf((int) ';', pos);

            String className;
            // Add class to hashtable and set its index. Note, class names
            // beginning with a dash (-) result from previous evolutions
            // deletion of a class or class become.
            try {
                className = s.substring(classPos + 1, endOfName);
                endOfClass = (c == (byte) 'C') ? s.indexOf((int) '}', endOfName + 1) : endOfName;

                // Note: we assign AFT based on the class position using the
                // quasi index
                AFT = nclasses + FTC_First_User_Type;
                putPos(AFT, classPos);

                // Deleted entries keep their AFT slot so later classes keep their numbers, but
                // they cannot be looked up by name.
                if (!SEMethods.isDeletedClass(className)) {
                    Integer AFTVal = new Integer(AFT);
                    classNameToAFT.put(className, AFTVal);
                    AFTToClassName.put(AFTVal, className);
                }

                nclasses++;
                pos = endOfClass + 1;

            } catch (StringIndexOutOfBoundsException ex) {
                throw new
                        FatalInternalException("The database schema definition is corrupted");
            }
        }
        
        // The parsed entry count must agree with the count stored in the database, or AFTs would
        // not line up with stored objects.
        if (nclasses != committedClassCount) {
            throw new FatalInternalException("The database schema definition is corrupted.");
        }
    }

    // Validate the class encoding syntax and return the class name.
    private static String validateTypeSyntax(String classEncoding) {
        if (classEncoding.length() >= 3) {
            char startChar = classEncoding.charAt(0);
            if (startChar == (byte) 'C' || startChar == (byte) 'S' ||
                    startChar == (byte) 'T') {
                int endOfName = classEncoding.indexOf((int) ';', 1);
                if (endOfName > 0) {
                    if (((startChar == (byte) 'S' || startChar == (byte) 'T') &&
                            classEncoding.length() == endOfName + 1) ||
                            (startChar == (byte) 'C' && classEncoding.charAt(endOfName + 1) == (byte) '{' &&
                            classEncoding.charAt(classEncoding.length() - 1) == (byte) '}')) {
                        return classEncoding.substring(1, endOfName);
                    }
                }
            }
        }

        throw new FatalInternalException("The class encoding is invalid");
    }

    // Check whether the classAFT exceeds the current maximum.
    private static void checkMaxClassAFT(int classAFT) {
        if (classAFT > MAX_CLASS_AFT) {
            throw new FatalApplicationException("Attempt to exceed the maximum of " + MAX_CLASS_AFT + " classes per database.");
        }
    }


    // Get the reference map for a class.
    protected int[] getReferenceMap(int AFTypeCode) {
        int[] map = (int[]) AVTtoReferenceMap.get(AFTypeCode);
        if (map != null)
            return map;

        // Compute the map.
        return lookupFieldMapForClass(AFTypeCode, new OffsetReferencesList(sv.getObjectAccess()), AVTtoReferenceMap);
    }


    // Returns a list of all classes associated with this database.
    public String[] getAllClasses() {
        // Collect all registered class names
        String classNames[] = new String[classNameToAFT.size()];

        Enumeration keys = classNameToAFT.keys();
        int i = 0;

        while (keys.hasMoreElements()) {
            String className = (String) keys.nextElement();
            classNames[i++] = className;
        }

        return classNames;
    }


    // Returns a list of all classes associated with this database, directly or indirectly.
    String[] getDirectAndIndirectClasses() {
        String[] classNames = getAllClasses();

        Vector classes = new Vector();

        int len = classNames.length;
        for (int i = 0; i < len; i++)
            classes.addElement(classNames[i]);

        // Find all the referenced classes
        String currentString = getCurrentSchemaString();
        boolean done = true;
        int index = 0;
        int strLen = currentString.length();
        String marker = ";T";

        do {
            // Collects classes named by field types: first pass for ";T" and, once that finds
            // nothing more, a second pass for "]T" (array element types).
            if ((index = currentString.indexOf(marker, index)) >= 0) {
                index += 2;
                int endIndex = currentString.indexOf((int) ';', index);
                String className = currentString.substring(index, endIndex);
                if (!classes.contains(className))
                    classes.addElement(className);
            } else
            if (!done)
                break;
            else {
                index = 0;         //reset the counter and do it again with different marker
                marker = "]T";
                done = false;
            }
        } while (true);

        int newlen = classes.size();
        String[] newClassNames = new String[newlen];

        for (int i = 0; i < newlen; i++) {
            newClassNames[i] = (String) classes.elementAt(i);
        }

        return newClassNames;
    }

    // Returns the number of classes associated with this database.
    public int getClassCount() {
        return committedClassCount + newClassCount;
    }

    // Returns the schema for this database.
    public String getCurrentSchemaString() {
        return evolved ? newSchemaString.toString() : committedSchemaString + newSchemaString.toString();
    }

    /**
     * Upgrade to the latest schema compatible definitions. Not implemented
     * for this schema manager.
     */
    public void upgradeSchema(String[] skipTypes) {
        throw new FatalInternalException("upgradeSchema is not implemented.");
    }


    // Tracks a current offset for computed fields mappings.
    abstract class MapBuilder {

        Stack offsets = new Stack();
        int currOffset = 0;
        final ObjectAccess8ByteObjRefFormat objectAccess;

        MapBuilder (ObjectAccess objectAccess) {
            // Use the 8-byte object reference format.
            this.objectAccess = (ObjectAccess8ByteObjRefFormat) objectAccess;
        }

        abstract int[] getMap(int AFTypeCode);

        // add fields for base class
        void doBaseClass(String className) {
            // for com.zenvenix.Persistent, use the pre-determined offsets from 0
            if (!className.equals("com.zenvenix.Persistent"))
                embedFields(className);
        }

        // Add the length for a single field.
        void doField(char typeChar, int arrayLength) {
            // typeSizes is indexed directly by the type character; a zero entry means no size is
            // known, and continuing would produce overlapping offsets.
            int typeSize = objectAccess.typeSizes[typeChar];
            if (typeSize == 0)
                throw new FatalInternalException("Missing size entry for:" + typeChar);
            // An array length of zero means a scalar field, which counts once.
            currOffset += (typeSize * ((arrayLength > 0) ? arrayLength : 1));
        }

        void embedFields(String className) {
            int[] classMap = getMap(getClassAFTypeCode(className));

            int j;

            for (j = 1; j < classMap.length; j++)
                offsets.push(new Integer(classMap[j] + currOffset));

            // add in total length
            currOffset += classMap[0];
        }
        
        abstract void doEmbeddedFieldClass(String className);
    }


    // This class makes a field->offset map for AFTypeCode or AVTypeCode.
    class FieldToOffsetMap extends MapBuilder
    {
        FieldToOffsetMap(ObjectAccess objectAccess) {
            super(objectAccess);
        }

        protected int[] getMap(int AFTypeCode) {
            // Use the server field mapping table.
            return serverGetMappingTable(AFTypeCode);
        }

        /**
         * Every field gets an entry at its start offset, recorded before the offset moves past it.
         */
        void doField(char typeChar, int arrayLength) {
            offsets.push(new Integer(currOffset));
            super.doField(typeChar, arrayLength);
        }

        /**
         * An embedded class occupies one field slot here; its inner layout is not expanded, only
         * its total length is added.
         */
        void doEmbeddedFieldClass(String className) {
            offsets.push(new Integer(currOffset));
            int[] classMap = getMap(getClassAFTypeCode(className));
            // Increment the current offset by the length of the embedded class.
            currOffset += classMap[0];
        }
    }

    // This class makes a list of offsets to the references in a class (AFT or AVTypeCode).
    class OffsetReferencesList extends MapBuilder {

        OffsetReferencesList (ObjectAccess objectAccess) {
            super(objectAccess);
        }

        int[] getMap(int AFTypeCode) {
            // Use the server method.
            return getReferenceMap(AFTypeCode);
        }

        /**
         * References inside an embedded class must be reachable from the outer object, so its
         * entries are copied in, shifted by the current offset.
         */
        void doEmbeddedFieldClass(String className) {
            embedFields(className);
        }

        // Process a field by its type character and the current offset.
        public void doField(char typeChar, int arrayLength) {
            // For reference fields, an array is recorded as a length entry followed by a single
            // lazy reference entry at the array's start offset.
            if (SchemaManager.isRefTypeChar(typeChar)) {
                ReferenceType refType = SchemaManager.getRefType(typeChar);

                // If it is an array, make a map entry for the array length
                if (arrayLength > 1) {
                    int arrayMapEntry = com.zenvenix.imp.SchemaManager.makeArrayMapEntry(arrayLength);
                    offsets.push(new Integer(arrayMapEntry));
                }

                // Make a map entry for the reference
                int refMapEntry = com.zenvenix.imp.SchemaManager.makeLazyRefMapEntry(currOffset, refType);
                offsets.push(new Integer(refMapEntry));
            } else
            // Add array entries to list only if it is not a single object field.
            if (typeChar == (byte) 'T' || typeChar == (byte) 'S' || typeChar == (byte) 'O' ||
                    typeChar == (byte) 'P' || typeChar == (byte) 'W' || typeChar == (byte) '[') {
                // If it is an array, make a map entry for the array length
                if (arrayLength > 1) {
                    offsets.push(new Integer(com.zenvenix.imp.SchemaManager.makeArrayMapEntry(arrayLength)));
                }
                offsets.push(new Integer(currOffset));
            }
            super.doField(typeChar, arrayLength);
        }
    }

//======================================================//
    // This is a state machine to build a map for the given AFT/AVTypeCode.
    private void computeMap(int AFTypeCode, MapBuilder action) {
        int classStart = getPos(AFTypeCode);
        String schemaString = committedSchemaString;

        // Positions past the committed string belong to classes added in this transaction; rebase
        // the offset into newSchemaString. Example: committed length 120 and position 135 gives
        // offset 15 in the new string.
        if (classStart >= committedSchemaString.length()) {
            classStart -= committedSchemaString.length();
            schemaString = this.newSchemaString.toString();
        }

        // Starts just past the opening brace; a 'B' here names the base class, which is laid out
        // before this class's own members.
        int i = schemaString.indexOf((int) '{', classStart) + 1;

        // get base class entries
        if (schemaString.charAt(i) == (byte) 'B') {
            int start = i + 1;
            i = schemaString.indexOf((int) ';', start);
            action.doBaseClass(schemaString.substring(start, i));
        }

        int limit = schemaString.indexOf((int) '}', i);

        while (i < limit) {
            // look for the next field or indexable
            int memberIndex = schemaString.indexOf((int) 'M', i);
            int indexableIndex = schemaString.indexOf((int) 'I', i);
            // Members and indexables are both introduced by a letter followed by a name ending in
            // ';'; take whichever appears first, treating a missing one (-1) as later than any
            // found one.
            if ((indexableIndex != -1 && indexableIndex < memberIndex) || memberIndex == -1)
                memberIndex = indexableIndex;
            // Stops at the closing brace so that letters belonging to the next class are never
            // taken as members of this one.
            if (memberIndex == -1 || memberIndex >= limit)
                break;

            // skip to the type byte
            i = schemaString.indexOf((int) ';', memberIndex) + 1;

            // get type
            char typeChar = schemaString.charAt(i);
            // 'E' marks an embedded value: either a named embedded class ('T'), or an array whose
            // length sits between '[' and ']' and whose element type follows the ']'.
            if (typeChar == (byte) 'E') {
                i += 1;
                typeChar = schemaString.charAt(i);
                if (typeChar == (byte) 'T') {
                    int nameStart = i + 1;
                    i = schemaString.indexOf((int) ';', i);
                    action.doEmbeddedFieldClass(schemaString.substring(nameStart, i));
                } else
                if (typeChar == (byte) '[') {
                    // we have an array of embedded objects
                    int start = i + 1;
                    i = schemaString.indexOf((int) ']', i);
                    int arrayLength;
                    arrayLength = Integer.parseInt(schemaString.substring(start, i));

                    action.doField(schemaString.charAt(i + 1), arrayLength);
                } else
                    throw new FatalInternalException("Embedded type not recognized:" + typeChar);
            } else {
                action.doField(typeChar, 0);
            }

            // skip past array size, etc.
            while (true) {
                // skip the array dimensions.
                while (typeChar == '[' || typeChar == ']') {
                    i++;
                    typeChar = schemaString.charAt(i);
                }

                // Class-typed fields carry a name ending in ';'; moving onto that terminator lets
                // the next search start after this field.
                if (typeChar == 'T' || typeChar == 'S') {
                    // skip class type. always doubly terminated.
                    i = schemaString.indexOf((int) ';', i);
                    break;
                }

                break;
            }
        }
    }
//========================================================//

    // get the position in the schema of a class by AFT
    private int getPos(int AFT) {
        // AFTs are dense from 200 upward: AFT 200 is stack index 0, AFT 205 is index 5. An AFT
        // below 200 or past the last pushed one throws ArrayIndexOutOfBoundsException.
        return ((Integer) AFTToPos.elementAt(AFT - FTC_First_User_Type)).intValue();
    }

    /**
     *  put a position in the position/Stack/Vector
     */
    private void putPos(int AFT, int pos) {
        // Positions must be pushed strictly in AFT order with no gaps, so AFT N may only be added
        // when the stack already holds N - 200 entries; e.g. AFT 203 requires a size of 3.
        if (AFT - FTC_First_User_Type != AFTToPos.size())
            throw new FatalInternalException("AFT/STACK mismatch " + AFT + " " + AFTToPos.size());

        AFTToPos.push(new Integer(pos));
    }
    //---------> Schema Evolve - SchemaEvolve Methods

    static class SEMethods {
        // This method replaces all valid occurrences of oldClassName in schemaString with newClassName
        // and returns a new string.

        public static String renameClassInString(String schemaString, String oldClassName, String
                newClassName) {
            int checked = 0;
            int index;

            // Find the place where oldClassName occurs and where it can be replaced with newClassName
            while ((index = schemaString.indexOf(oldClassName, checked)) >= 0) {
                if (SEMethods.isValidClass(schemaString, oldClassName, index)) { // The class is inside schemaString and can be renamed.
                    // Get the string before and after the location where oldClassName occurs in schemaString.
                    String front = schemaString.substring(0, index);
                    String end = schemaString.substring(index + oldClassName.length(), schemaString.length());

                    // Write the new string
                    schemaString = front + newClassName + end;

                    // Mark the place where the replacement occurred
                    checked = index + newClassName.length();
                } else
                    // If not replaced, keep going to next location
                    checked = index + oldClassName.length();
            }
            return schemaString;
        }

        // This method returns true if className occurs at beginIndex of schemaString as a class
        // name reference that can be replaced. It does not check whether the entire String is valid,
        // only the placement of the name.
        public static boolean isValidClass(String schemaString, String className, int beginIndex) {
            // Criteria for class name validity:
            // (1) The next letter is a semicolon
            // (2) If not at the start of the String, then preceding string may be:
            //     '}C' '{B' ';T' ']T'. Must match at least one!

            if (schemaString.charAt(beginIndex + className.length()) == ';') {
                // A name directly after the leading 'C' at index 1 is the first class in the
                // schema, which has no '}' before it.
                if (schemaString.charAt(beginIndex - 1) == 'C' && beginIndex == 1) {
                    return true;
                } else {
                    return (schemaString.regionMatches(beginIndex - 2, "}C", 0, 2) ||
                            schemaString.regionMatches(beginIndex - 2, ";T", 0, 2) ||
                            schemaString.regionMatches(beginIndex - 2, "{B", 0, 2) ||
                            schemaString.regionMatches(beginIndex - 2, "]T", 0, 2));
                }
            }
            return false;
        }

        // This method returns true if className is used somewhere as either a
        // base class or a field. Returns false if the class is not needed in schemaString.
        public static boolean checkBaseAndField(String schemaString, String className) {
            // Find a base or field
            int index = 0;
            // Any use as a base class blocks deletion. A field use is allowed only inside the
            // class's own definition.
            while ((index = findBaseOrField(schemaString, className, index)) >= 0) {
                if (!isField(schemaString, index)) {
                    return true;
                } else {
                    // A field of this type is allowed only inside the class's own definition.

                    if (checkValidField(schemaString, className, index)) {
                    } else {
                        return true;
                    }
                }
                index = index + className.length();
            }
            return false;
        }

        // This method finds if className occurs in schemaString as a base or field.
        public static int findBaseOrField(String schemaString, String className, int beginIndex) {
            // Find if there are field indicators or base indicators.
            while ((beginIndex = schemaString.indexOf(className, beginIndex)) != -1) {
                if (isBaseClass(schemaString, beginIndex) || isField(schemaString, beginIndex)) {
                    // Method can be eventually invoked again
                    return beginIndex;
                }
                beginIndex = beginIndex + className.length();
            }
            return -1;
        }

        // Simple method to mark a class string as deleted.
        public static String markClassAsDeleted(String classEncoding) {
            return "C-;{}";
        }

        public static boolean isDeletedClass(String className) {
            return (className.charAt(0) == '-');
        }

        public static boolean isDeletedClassEncoding(String classEncoding) {
            // The leading kind character is followed by '-' only in the placeholder that
            // markClassAsDeleted writes.
            return (classEncoding.charAt(1) == '-');
        }

        public static boolean isField(String schemaString, int beginIndex) {
            // Fields must be at least 4 positions.
            if (beginIndex < 4)
                return false;
            return (schemaString.regionMatches(beginIndex - 2, ";T", 0, 2) || schemaString.regionMatches
                    (beginIndex - 2, "]T", 0, 2));
        }

        public static boolean isBaseClass(String schemaString, int beginIndex) {
            // Base classes must be at least 3 positions.
            if (beginIndex < 3)
                return false;
            return schemaString.regionMatches(beginIndex - 2, "{B", 0, 2);
        }

        // This method returns true if the field at beginIndex lies in the definition of the
        // class named fieldName, or returns false otherwise.
        public static boolean checkValidField(String schemaString, String fieldName, int beginIndex) {
            // Find the most recent }C occurrence
            int index = schemaString.lastIndexOf("}C", beginIndex);
            int endOfClass = schemaString.indexOf(";", index + 2);
            String className = schemaString.substring(index + 2, endOfClass);
            return className.equals(fieldName);
        }

        public static String getClassEncodingFromString(String schemaString, String className) {
            int startOfClass = schemaString.indexOf("C" + className + ";");
            if (startOfClass == -1) {
                return null;
            }
            // Includes the closing '}'. This only works for 'C' entries; a name-only entry would
            // pull in text from the next class.
            return schemaString.substring(startOfClass, schemaString.indexOf("}", startOfClass) + 1);
        }

    }
}
