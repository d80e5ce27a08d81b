package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.SchemaManager;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Describes one persistent class. Instances are kept in a static registry keyed by class name.
 */
public abstract class ClassInfo {

    /**
     * The class described by this ClassInfo. May be null until it is resolved via
     * getClassDescriptor() during initialization.
     *
     * @see ClassInfo#getClassDescriptor()
     */
    protected Class theClass;

    /**
     * The name of the class described by this ClassInfo. This is the key under which
     * the ClassInfo is registered. If it is null at registration, it is taken from
     * getClassDescriptor().
     *
     * @see ClassInfo#getClassDescriptor()
     * @see ClassInfo#initialize()
     * @see ClassInfo#get(String)
     * @see ClassInfo#register(ClassInfo)
     */
    protected String theClassName;

    /**
     * The initialized state of a ClassInfo. The initialize() method should set this to
     * true when the initialization is completed. All further calls to the initialize()
     * method will do nothing.
     */
    protected boolean initialized = false;

    /**
     * Field number of the first field in this class.
     */
    public int fieldNumberOffset = 0;

    /**
     * These flags are read once, when the class loads. Versions are compared as strings, so
     * "1.4.2" gives isIBMJava2 true and isIBMJava5 false.
     */
    private static boolean isIBMJava = System.getProperty("java.vendor").equalsIgnoreCase("IBM Corporation") ;
    private static boolean isIBMJava2 = isIBMJava && System.getProperty("java.version").compareTo("1.2") >= 0  ;
    private static boolean isIBMJava5 = isIBMJava && System.getProperty("java.version").compareTo("1.5") >= 0  ;
    /**
     * On IBM VMs from Java 1.2 up to, but not including, Java 1.5 the computed fields
     * are put into reverse order.
     */
    private static boolean fieldsInReverseOrder = isIBMJava2 && !isIBMJava5 ;

    /**
     * This is a registry that maps class names to their corresponding ClassInfo
     * objects, with an initial capacity of 50. It is filled by registration of the
     * ClassInfo objects.
     */
    private final static Hashtable registry = new Hashtable(50);

    /**
     * Registers the given ClassInfo under its class name and returns it.
     *
     * @param classInfo The ClassInfo to be registered.
     */
    public static ClassInfo register(ClassInfo classInfo) {
        // A null classInfo is rejected before any lookup.
        if (classInfo == null)
            Utilities.throwNullArgumentException("ClassInfo", "register", "classInfo");
        // Derive the  classInfo.theClassName from the class returned by getClassDescriptor().
        if (classInfo.theClassName == null) {
            // If getClassDescriptor() cannot find the class, the error is rethrown as a
            // SchemaException.
            try {
                classInfo.theClassName = classInfo.getClassDescriptor().getName();
            }
            catch (ClassNotFoundException e) {
                throw new SchemaException(e.getMessage(), e);
            }
        }

        // This replaces any ClassInfo already registered under the same name.
        registry.put(classInfo.theClassName, classInfo);
        return classInfo;
    }

    /**
     * Initializes this ClassInfo once; calling this method again has no effect.
     */
    public final void initialize () {
        // First set the initialized state because during its initializeInternal(), child
        // classes may call their parent's ObjectType.create() and in turn call
        // ClassInfo.initializeInternal(). So set the  initialized state ASAP. All
        // subsequent calls to this method will do nothing.
        synchronized (this) {
            // A recursive call from the same thread returns here while initializeInternal() is
            // still running, so fields may not be final yet.
            if (initialized)
                return;
            initialized = true;
            initializeInternal();
        }
    }

    /**
     * Resolves the class, checks it against the registered name and computes fieldNumberOffset.
     * For example, if the superclass has offset 0 and 3 fields, this class gets offset 3, and a
     * subclass of this class with 2 fields of its own gets offset 5.
     */
    protected void initializeInternal() {
        Class parentClass;

        try {
            if (theClass == null)
                theClass = getClassDescriptor();
            if (theClassName == null)
                theClassName = theClass.getName();
            else
                if (!theClassName.equals(theClass.getName()))
                    throw new SchemaException("Class obtained via getClassDescriptor():"+theClass.getName()+" differs from the class name used to"+
                                              "register the class:"+theClassName);
        }
        catch (ClassNotFoundException e) {
            throw new SchemaException(e.getMessage(), e);
        }
        // Interfaces stop here, so fieldNumberOffset stays 0.
        if (theClass.isInterface())
            return;
        // Persistent itself may never be described by a ClassInfo.
        if (theClass == Persistent.class)
            throw new SchemaException("Attempt to register class com.zenvenix.Persistent");
        parentClass = theClass.getSuperclass();

        String superName = parentClass.getName() ;
        // Field numbering starts from 0 directly below a predefined superclass.
        if  (SchemaManager.isPredefinedSuperClass(superName)) {
            this.fieldNumberOffset = 0;
        }
        else {
            // ClassInfo should have been registered earlier.
            ClassInfo supClassInfo ;
            try {
                supClassInfo = ClassInfo.get(superName);
            }
            catch ( ClassNotRegisteredException e ) {
                throw new SchemaException("While initializing " + this.theClassName + ": ClassInfo for " + superName + " should have been registered.", e) ;
            }
            // The superclass is initialized first so that its offset and field count are final
            // before they are added.
            supClassInfo.initialize();

            // Note: getFields may return null so careful of NullPointerException.
            this.fieldNumberOffset = supClassInfo.fieldNumberOffset + (supClassInfo.getFields() == null ? 0 : supClassInfo.getFields().length );
        }
    }

    /**
     * Returns the ClassInfo registered for the given class name. If none is registered,
     * the class is looked up; then a class named className+"ClassInfo" is searched for,
     * falling back to an interface or dynamic ClassInfo. The result is registered.
     * Throws ClassNotRegisteredException if no ClassInfo can be found or made.
     *
     * @param className Name of the class.
     */
    public static ClassInfo get(String className) {
        // A null className is rejected.
        if (className == null)
            Utilities.throwNullArgumentException("ClassInfo", "get", "className");
        ClassInfo classInfo = (ClassInfo)registry.get(className);
        if (classInfo != null)
            return classInfo;
        Class theClass = null;
        try {
            // An unknown class is not an error here. A null theClass makes findAndRegister throw
            // ClassNotRegisteredException.
            theClass = com.zenvenix.imp.Utilities.findClass(className) ;
        }
        catch ( ClassNotFoundException cnfe )
        {
            // will complain in a minute if need be.
            theClass = null ;
        }
        // Looking up the class may have registered its ClassInfo, so the registry is checked again
        // before a new one is built.
        classInfo = (ClassInfo)registry.get(className);
        if (classInfo != null)
            return classInfo;
        return findAndRegister(className, theClass);
    }

    /**
     * Returns the ClassInfo registered for the given class, finding and registering
     * one if none is registered yet.
     *
     * @param theClass The class.
     */
    public static ClassInfo get(Class theClass) {
        if (theClass == null)
            Utilities.throwNullArgumentException("ClassInfo", "get", "theClass");
        String className = theClass.getName();
        ClassInfo classInfo = (ClassInfo)registry.get(className);
        if (classInfo != null)
             return classInfo;
        return findAndRegister(className, theClass);
    }

    /**
     * Tries, in order: a generated className+"ClassInfo" class, then an InterfaceInfo for
     * interfaces, then a DynamicClassInfo for IPersistent classes. Any other class fails with
     * ClassNotRegisteredException.
     */
    private static ClassInfo findAndRegister(String className, Class theClass) {
        if (theClass == null)
            throw new ClassNotRegisteredException(className);

        String ciName = className+"ClassInfo";
        // The ClassInfo class is looked up through the described class's own loader.
        ClassInfo classInfo = findClassInfo(ciName, className, theClass.getClassLoader()) ;
    
        if (classInfo == null) {
            if (theClass.isInterface())
                classInfo = new InterfaceInfo(theClass);
            else if (IPersistent.class.isAssignableFrom(theClass))
                classInfo = new DynamicClassInfo(theClass);
        }
    
        if (classInfo == null)
            throw new ClassNotRegisteredException(className);
    
        // Registering the result lets later get() calls find it directly in the registry.
        return register(classInfo);
    }
    
    /**
     * @param className Name of the class.
     */
    public static ClassInfo getDynamic(String className) {
        return getDynamic(className, null);
    }

    /**
     * Returns a new, unregistered dynamic ClassInfo for the given class name and fields.
     * If fields is null, they are computed from the class when it is initialized.
     *
     * @param className Name of the class.
     */
    public static ClassInfo getDynamic(String className, Field[] fields) {
        // The result is neither registered nor initialized. A null fields array is computed on
        // first initialize().
        return new DynamicClassInfo(className, fields);
    }

    /**
     * Removes the ClassInfo object associated with the supplied argument className from
     * the ClassInfo registry table.
     *
     * @param className Name of class used to look up the ClassInfo to remove.
     */
    public static void remove(String className) {
        if (className == null)
            Utilities.throwNullArgumentException("ClassInfo", "remove", "className");
        // Removing a name that is not registered has no effect.
        registry.remove(className);
    }

    protected ClassInfo() {
        // At this point should not assume the class is registered yet.
    }

    protected ClassInfo(Class descriptor) {
        theClass = descriptor;
    }

    public abstract IPersistent create();

    public abstract Class getClassDescriptor() throws ClassNotFoundException;

    public abstract Field[] getFields();

    /**
     * The precompiled ClassInfos are all named originalClassName+"ClassInfo"
     */
    private static ClassInfo findClassInfo(String classInfoClassName, String className, ClassLoader classLoader) {
        Class aClass = null;
        try {
            aClass = Class.forName(classInfoClassName, true, classLoader);
        }
        catch (ClassNotFoundException e) {
            // It's ok if the wanted classInfoClass could not be found. For this
            // case there simply hasn't been a ClassInfo generated.
            aClass = null;
        }
        if (aClass == null)
            return null;

        if (!(ClassInfo.class).isAssignableFrom(aClass))
            return null;
    
        ClassInfo aClassInfo = null;
        try {
            // Get a ClassInfo instance; if that fails, null is returned.
            aClassInfo = (ClassInfo)aClass.newInstance();
        }
        catch (InstantiationException ie) {
        }
        catch (IllegalAccessException iace) {
        }
        if (aClassInfo == null)
            return null;

        // If the ClassInfo found via this classInfoClassName doesn't correspond to the
        // original className then return null.  It's ok if the wanted classInfoClass
        // could not be found. For this case there simply hasn't been a ClassInfo
        // generated.  However it's not ok to return a ClassInfo whose
        // theClass.getName() is not className (wanted).  Correct case: if for example
        // originalClassName is "Lock" and classInfoClass is "LockClassInfo" then the
        // theClass should not be "Clock".
        try {
            Class aClassDescriptor = aClassInfo.getClassDescriptor();
            // For example, a "LockClassInfo" that describes "Clock" is rejected when "Lock" is
            // wanted.
            if (!aClassDescriptor.getName().equals(className))
                return null;
        }
        catch (ClassNotFoundException e) {
            return null;
        }
        return aClassInfo;
    }

    // Use hashtables for quick searches.
    private static Hashtable persistentFields = new Hashtable(10) ;
    private static Hashtable transientFields = new Hashtable(10) ;
    private static Hashtable indexableFields = new Hashtable(10) ;
    /**
     * The value is either the field name, meaning no length, or an Integer length set by
     * noteEmbeddedString().
     */
    private static HashMap embeddableFields = new HashMap(10) ;

    // note types for the checkfield ...
    private static final int NOTE_FIELD_PERSISTENT = 1 ;
    private static final int NOTE_FIELD_TRANSIENT = 2 ;
    private static final int NOTE_FIELD_INDEXABLE = 3 ;
    private static final int NOTE_FIELD_EMBEDDED = 4 ;
    
    /**
     * Notes that the field whose qualified name corresponds to the supplied argument
     * should be marked as embedded rather than contained in a blob or associated to a
     * separate object. String and array fields need a length; use
     * noteEmbeddedString() for them.
     *
     * @param fieldName The qualified name of the field to embed.
     */
    public static void noteEmbeddedField(String fieldName) {
        // check already registered?
        checkFieldDeclaration(fieldName, NOTE_FIELD_EMBEDDED);
        // check if it's declared as transient.
        Object x = transientFields.get(fieldName) ;
        if (x != null) {
            throw new SchemaException("Field: "+fieldName+
                                      " was previously declared to be transient "+
                                      "via a call to ClassInfo.notePersistentField()");
        }

        // The name stored as its own value marks the field as embedded with no length.
        // computeFields rejects that for String and array fields.
        embeddableFields.put(fieldName, fieldName) ;
    }

    /**
     * Notes that the field whose qualified name corresponds to the supplied argument
     * should be marked as embedded rather than contained in a blob or associated to a
     * separate object.<p>
     *
     * @param fieldName The qualified name of the field to embed.
     * @param size the length used when embedding the field.
     */
    public static void noteEmbeddedString(String fieldName, int size) {
        // Checks run first; the Integer then overwrites the marker value. The size is not
        // validated.
        noteEmbeddedField(fieldName);
        embeddableFields.put(fieldName, new Integer(size)) ;
    }

    /**
     * Notes that the field whose qualified name corresponds to the supplied argument
     * should be marked as persistent even if it is declared transient. <br><br>
     *
     * If the field has already been noted as transient, or the schema built earlier
     * assumed it to be transient, a SchemaException is thrown.
     *
     * @param fieldName The qualified name of the field to preserve as persistent.
     */
    public static void notePersistentField(String fieldName) {
        // A persistent note overrides the Java transient modifier when fields are computed.
        checkFieldDeclaration(fieldName, NOTE_FIELD_PERSISTENT);
                
        // check if it's declared as transient.
        Object x = transientFields.get(fieldName) ;
        if (x != null) {
            throw new SchemaException("Field: "+fieldName+
                                      " was previously declared to be transient "+
                                      "via a call to ClassInfo.notePersistentField()");
        }

        persistentFields.put(fieldName, fieldName) ;
    }

    /**
     * Notes that the field whose qualified name corresponds to the supplied argument
     * should be marked as transient rather than persistent. <br><br>
     *
     * If the field has already been noted as persistent, or the schema built earlier
     * assumed it to be persistent, a SchemaException is thrown.
     *
     * @param fieldName The qualified name of the field to treat as transient.
     */
    public static void noteTransientField(String fieldName) {
        // A field already noted as indexable or embedded is not checked here.
        checkFieldDeclaration(fieldName, NOTE_FIELD_TRANSIENT);

        // check if it's declared as persistent (makes no sense)
        Object x = persistentFields.get(fieldName) ;
        if (x != null) {
            throw new SchemaException("Field: "+fieldName+
                                      " was previously declared to be persistent "+
                                      "via a call to ClassInfo.notePersistentField()");
        }

        transientFields.put(fieldName, fieldName) ;
    }

    /**
     * Notes that the field whose qualified name corresponds to the supplied argument
     * should be marked as indexable rather than non-indexable.
     *
     * @param fieldName The qualified name of the field to make indexable.
     */
    public static void noteIndexableField(String fieldName) {

        // Only the already-registered schema is checked; no other notes are checked for conflicts.
        checkFieldDeclaration(fieldName, NOTE_FIELD_INDEXABLE);
        indexableFields.put(fieldName, fieldName) ;
    }


    // Checks a note against the schema of an already registered class, if any.
    private static void checkFieldDeclaration(String fieldName, int noteType) {
        // Splits at the last dot. For example, "com.x.Foo.bar" becomes class "com.x.Foo" and field
        // "bar". A name with no dot is rejected.
        int cnameEnd = fieldName.lastIndexOf( '.' ) ;
            if ( cnameEnd < 0 )
                throw new IllegalArgumentException("the field name must be fully qualified." ) ;
        
        String cname = fieldName.substring(0, cnameEnd) ;
        String fname = fieldName.substring(cnameEnd+1) ;

        ClassInfo ci = (ClassInfo)registry.get(cname) ;
        // Only a class that is already registered is checked. For a DynamicClassInfo, getFields()
        // initializes it first.
        if ( ci != null ) {
            Field[] existingFields = ci.getFields() ;
            int i = 0 ;
            Field f = null ;
            for ( i = 0; i < existingFields.length; i++ ) {
                f = existingFields[i] ;
                if ( f.getName().equals(fname) )
                    break ;
            }
            // The field is absent from the existing schema; only a transient note agrees with
            // that.
            if ( i == existingFields.length ) {
                if ( noteType != NOTE_FIELD_TRANSIENT )
                    throw new SchemaException("Field: "+fieldName+
                                              " was assumed to be transient "+
                                              "when the schema for it was built earlier.");
            }
            else if ( noteType == NOTE_FIELD_TRANSIENT)
                throw new SchemaException("Field: "+fieldName+
                                          " was assumed to be persistent "+
                                          "when the schema for it was built earlier.");
            else if ( noteType == NOTE_FIELD_INDEXABLE)
                if ( ! f.isIndexable()) 
                    throw new SchemaException("Field: "+fieldName+
                                              " was assumed to be non-indexable "+
                                              "when the schema for it was built earlier.");
        }
    }


    /**
     * Has no fields, and create() returns null. theClassName stays null until register() fills it
     * from iface.
     */
    static class InterfaceInfo extends ClassInfo {
        Class iface;

        InterfaceInfo(Class iface) {
            this.iface = iface; 
        }

        public IPersistent create() { return null; }
        
        public Class getClassDescriptor() {
            return iface;
        }
        
        public Field[] getFields() {
            return null;
        }
    }

    // ClassInfo whose fields are computed by reflection or supplied at creation.
    static class DynamicClassInfo extends ClassInfo {

        private Constructor hollowConstructor;

        private Field [] fields;

        DynamicClassInfo(Class dclass) {
            // theClassName is set before initialize() so that the name check in
            // initializeInternal() passes.
            super(dclass) ;
            theClassName = dclass.getName();
            initialize();
        }

        DynamicClassInfo(String dclassName, Field[] fields) {
            // Lazy form: the class is resolved by name on the first initialize().
            theClassName = dclassName;
            this.fields = fields;
        }

        /**
         * Override of the method/impl in ClassInfo that handles dynamic classes.
         */
        protected void initializeInternal () {
            // The superclass step runs first so that theClass is resolved before the fields are
            // computed.
            super.initializeInternal() ;

            // A supplied fields array is used as given; the field notes are not applied to it.
            if ( fields == null ) 
                this.fields = computeFields() ;
        
            // Abstract classes get no hollowConstructor, so create() fails for them.
            if ( (theClass.getModifiers() & Modifier.ABSTRACT ) == 0  ) {
                // ALL non-ABSTRACT persistent capable classes must implement a constructor
                // with a ClassInfo as the first argument.
                try {
                    // The constructor must be public and take exactly one ClassInfo parameter.
                    hollowConstructor  = this.theClass.getConstructor(types) ;
                }
                catch ( NoSuchMethodException nsme ) {
                    throw new ClassNotRegisteredException(this.theClass, 
                                                          "The class " + this.theClass + " requires a "+
                                                          "public constructor which takes a "+
                                                          " com.zenvenix.ClassInfo"+
                                                          " argument.");
                }
            }
        }

        private com.zenvenix.Field computeField( java.lang.reflect.Field jf ) {
            Class fieldType = jf.getType() ;
            String fieldName = jf.getName() ;
        
            if ( fieldType.isPrimitive() ) 
                return new com.zenvenix.imp.Field( fieldName, Field.getPrimFieldTypeEnum(fieldType) ) ;
        
            if ( fieldType.isArray() ) 
                {
                    Class currentClass = fieldType.getComponentType() ;
                    Class elementType = null ;
                    int dims = 0 ;
                    // Walks to the innermost element type. For int[][], the component is int[],
                    // then int, then null, giving dims 2 and element type int.
                    while ( currentClass != null ) {
                        ++dims ;
                        elementType = currentClass ;
                        currentClass = currentClass.getComponentType() ;
                    }
                    if ( elementType.isPrimitive() ) 
                        return new ArrayField( fieldName, Field.getPrimFieldTypeEnum(elementType), dims ) ;
                    else if ( elementType.isInterface() ) 
                        return Field.createInterfaceArray( fieldName, elementType.getName(), dims ) ;
                    else 
                        return Field.createClassArray( fieldName, elementType.getName(), dims ) ;
                }

            if ( fieldType.isInterface() ) 
                return Field.createInterface( fieldName, fieldType.getName() ) ;

            // String is tested after interfaces and before the general class case.
            if ( fieldType == String.class ) 
                return Field.createString( fieldName ) ;

            return Field.createClass( fieldName, fieldType.getName() ) ;
        }

        /**
         * Order per field: static fields are skipped; fields noted transient are skipped;
         * Java-transient fields are skipped unless noted persistent; the rest are kept, then made
         * indexable or embedded if noted.
         */
        private Field[] computeFields() {
            // Only the fields declared by this class itself are considered.
            java.lang.reflect.Field[] jfields = theClass.getDeclaredFields();
            Field[] fields = new com.zenvenix.Field[jfields.length];
            int j = 0;
            for (int i = 0; i < jfields.length; i++) {

                java.lang.reflect.Field jf = jfields[i] ;

                // Skip static fields.
                if ( ( jf.getModifiers() & Modifier.STATIC ) != 0 )
                    continue ;

                // determine persistence and indexability.
                String qualifiedFieldName = theClassName + '.'+jf.getName() ;

                Object x = transientFields.get(qualifiedFieldName) ;

                if ( x != null ) {
                    continue ;
                }

                // Skip transient fields
                if ( (jf.getModifiers() & Modifier.TRANSIENT) != 0 ) {
                    // skip fields which are not explicitly marked as persistent.
                    Object y = persistentFields.get(qualifiedFieldName) ;
                    if ( y == null ) 
                        continue ;
                }

                // j counts the kept fields, so fields[0..j) has no gaps.
                fields[j] = computeField( jf );

                // Handle indexability
                x = indexableFields.get(qualifiedFieldName) ;
                if ( x != null ) 
                    fields[j].makeIndexable() ;

                // handle embeddability
                x = embeddableFields.get(qualifiedFieldName) ;
                if ( x != null ) {
                    // String and array fields need an Integer length to be embedded. For other
                    // types the stored value is ignored.
                    if (   jf.getType() == String.class || jf.getType().isArray() ) {
                        Object o = embeddableFields.get(qualifiedFieldName) ;
                        if ( o instanceof Integer ) {
                            // makeEmbeded(Field, Size)
                            fields[j].makeEmbedded(((Integer)(o)).intValue()) ;
                        }
                        else 
                            throw new SchemaException(qualifiedFieldName+" needs a length so it can be embedded") ;
                    }
                    else  {
                        // makeEmbedded(Field) ;
                        fields[j].makeEmbedded() ;
                    }
                }
                j++;
            }
            // State of variables before following if statement:
            // j equals number of non transient fields
            if (fieldsInReverseOrder || j != fields.length) {
                Field[] retFields = new Field[j];
                if (fieldsInReverseOrder) {
                    int k = 0;
                    for (int i = j - 1; i >= 0; i-- ) {
                        retFields[i] = fields[k++];
                    }
                }
                else {
                    System.arraycopy(fields, 0, retFields, 0, j);
                }
                fields = retFields;
            }
            return fields;
        }

        private static final Class [] types = new Class[1] ;
        static {
            types[0] = ClassInfo.class ;
        }

        /**
         * This single element is never set, so every hollow constructor receives a null ClassInfo.
         */
        private static final Object [] hollowConstructorArguments = new Object[1] ;
        /**
         * initialize() resolves hollowConstructor before it is used.
         */
        public IPersistent create ()  {
            // initialize() should create the constructor we're about to use.
            initialize() ;

            try {
                return (IPersistent)hollowConstructor.newInstance(hollowConstructorArguments) ;
            }
            catch (java.lang.IllegalAccessException iace ) {
                throw new ObjectStoreException("Could not access constructor. " + iace.getMessage(), iace) ;
            }
            catch (java.lang.reflect.InvocationTargetException ite) {
                throw new ObjectStoreException("Could not invoke constructor. " + ite.getMessage(), ite) ;
            }
            catch (InstantiationException ie ) {
            	throw new ObjectStoreException("Could not invoke constructor. " + ie.getMessage(), ie) ;
            }
            catch ( NullPointerException npe ) {
                // A null hollowConstructor means the class is abstract. Any other
                // NullPointerException is rethrown unchanged.
                if ( hollowConstructor == null )
                    throw new ObjectStoreException("Attempt to create an instance of class "
                                                   + theClassName +", which is an abstract class.") ;
                throw npe ;
            }
        }
    
        public Field[] getFields() {
            // Reading the fields forces initialization, which may compute them.
            initialize() ;
            return this.fields ;
        }

        public Class getClassDescriptor()
            throws ClassNotFoundException {
            // Until theClass is known, the name is resolved with Class.forName using this class's
            // loader.
            return theClass != null ? theClass : Class.forName(theClassName);
        }
    }
    
}
