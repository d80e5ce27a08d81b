package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.IPersistent;
import com.sun.jdo.api.persistence.enhancer.classfile.AttributeVector;
import com.sun.jdo.api.persistence.enhancer.classfile.ClassField;
import com.sun.jdo.api.persistence.enhancer.classfile.ClassFile;
import com.sun.jdo.api.persistence.enhancer.classfile.ClassMethod;
import com.sun.jdo.api.persistence.enhancer.classfile.CodeAttribute;
import com.sun.jdo.api.persistence.enhancer.classfile.ConstClass;
import com.sun.jdo.api.persistence.enhancer.classfile.ConstantPool;
import com.sun.jdo.api.persistence.enhancer.classfile.ExceptionTable;
import com.sun.jdo.api.persistence.enhancer.classfile.Insn;
import com.sun.jdo.api.persistence.enhancer.classfile.InsnTarget;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.ByteArrayClassLoader;
import com.zenvenix.imp.Utilities;

import java.io.IOException;

public class ClassBuilder
	implements VMConstants 
{
    private ByteArrayClassLoader classLoader;
    final String schemaString;
    final String className;
    
    /** Search for a schema class. If it is not locally available, attempts
     * to build a class description and load that into the client.
     */
    public static Class findClass(String className, Database db)
    	throws ClassNotFoundException
    {
		Class c = null;
		try {
			c = Utilities.findClass(className);
		}
		catch(ClassNotFoundException e) {
			// The server schema is fetched only when the class is not found locally.
			String schemaString = ((com.zenvenix.imp.Database)db).serverGetSchemaString();
			if (schemaString != null) {
	    		c = new ClassBuilder(schemaString, className).buildClass();
			}
			// Rethrow the original lookup failure when the schema gives no class.
			if (c == null)
	    		throw e;
		}
		return c;
   	}

    /** Load all classes. If any class is not locally available, 
     * attempts to build a class description and load that into the client.
     */	
    public static void findAllClasses(Database db)
    {
		// Failures for single classes are ignored so one unknown class does not stop loading the
		// rest.
		String[] classNames = ((com.zenvenix.imp.Database)db).serverGetSchemaClasses();
		int numClasses = classNames.length;
		for(int i = 0; i < numClasses; ++i) {
	    	try { 
				findClass(classNames[i], db); 
			} catch (ClassNotFoundException e) {
					// Skip classes that can be neither found nor built.
			}
		}
    }

    /**	Creates a public constructor taking a ClassInfo that does nothing
	 *  except call the superclass constructor of the same signature.
	 */
    public static void createHollowConstructor(ClassFile cFile) {
		
        ConstantPool pool = cFile.pool();
        cFile.className();
        AttributeVector methodAttrs = new AttributeVector();
        ClassMethod classInfoCtorMethod = 	
    		new ClassMethod(ACC_PUBLIC,
							pool.addUtf8("<init>"),
							pool.addUtf8("(Lcom/zenvenix/ClassInfo;)V"),
							methodAttrs);
        
        Insn firstInsn = new InsnTarget();
        Insn insn = firstInsn;
        
        ConstClass superClass = cFile.superName();
        insn = insn.append(Insn.create(opc_aload_0));
        insn = insn.append(Insn.create(opc_aload_1));
        insn = insn.append(Insn.create(opc_invokespecial,
        	pool.addMethodRef(superClass.asString(), "<init>", 
    		"(Lcom/zenvenix/ClassInfo;)V")));

        // Two stack slots for this and the ClassInfo argument; the max locals of 2 below covers
        // the same pair.
        int stackMax = 2;
        insn = insn.append(Insn.create(opc_return));
        
        methodAttrs.addElement(new CodeAttribute(pool.addUtf8("Code"),
        	stackMax,2, firstInsn, new ExceptionTable(),
    		new AttributeVector()));
    	cFile.addMethod(classInfoCtorMethod);
    }
    

    /**
     * Parse cursor into schemaString; nonzero means this builder has already parsed its class.
     */
    int position = 0;
    ClassFile classFile;
    
    private ClassBuilder(String schemaString, String className)
    {
		this.schemaString = schemaString;
		this.className = className;
		classLoader = Utilities.getClassLoader();
    }
    
    private Class findClass(String className)
    throws ClassNotFoundException
    {
		Class c = null;
		try {
			c = Utilities.findClass(className);
		}
		catch(ClassNotFoundException e) {
			// Nested builders share this schema string, so superclasses and field types resolve
			// the same way.
			if (schemaString != null) {
	    		c = new ClassBuilder(schemaString, className).buildClass();
			}
			if (c == null)
	    		throw e;
		}
		return c;
    }
    
    private Class findInterface(String ifaceName)
    {
		Class c = null;
		try {
			c = Utilities.findClass(ifaceName);
		}
		catch(ClassNotFoundException e) {
			if (schemaString != null) {
	    		c = new ClassBuilder(schemaString, ifaceName).buildInterface();
			}
		}
		return c;
    }
    
    private Class buildClass()
    {
		// Ensure that we haven't checked this before.
		if (position > 0) {
	    	return null;
		}

		// Ensure that this class is in the schema.
		int startOfClass = schemaString.indexOf("C" + className + ";");
		if (startOfClass < 0) {
	    	return null;
		}
	
		// Find the base class, if any.
		int startOfDefinition = startOfClass + className.length() + 3;
		// Default is that we'll base everything on DynamicPersistent.
		String superClassName = "com.zenvenix.util.DynamicPersistent";
		boolean needsPersistence = true;
		if (schemaString.charAt(startOfDefinition) == 'B') {
	    	// This class has an explicit base class.
	    	int endOfBaseClass = schemaString.indexOf(";", startOfDefinition);
	    	superClassName = schemaString.substring(startOfDefinition + 1, endOfBaseClass);
	    	
	    	// Ensure that we can get that class, either locally or
	    	// by building it from the schema.
	    	Class supClass = null;
	    	try {
				supClass = findClass(superClassName);
	    	} catch (ClassNotFoundException e) {}
	    	if (supClass == null) {
				return null;
	    	} else {
				// Check if the superclass declares persistence.
				needsPersistence = !com.zenvenix.IPersistent.class.isAssignableFrom(supClass);
	    	}
		}
	
		// Create our basic structure.
		classFile = new ClassFile(Utilities.getClassVMName(className), Utilities.getClassVMName(superClassName));
		
		// Set default attributes
		ConstantPool pool = classFile.pool();
		classFile.setAccessFlags(ACC_PUBLIC);
	
		// Ensure that we have Serializable.
		ConstClass serializable = pool.addClass("java/io/Serializable");
		classFile.addInterface(serializable);
		
		//Create a hollow ctor
		createHollowConstructor(classFile);
		
		// Ensure that we are persistable, if our bases doesn't have that.
		if (needsPersistence) {
	    	ConstClass persistentIface = pool.addClass("com/zenvenix/IPersistent");
	    	classFile.addInterface(persistentIface);
		}
	
		// Remember where we are.
		position = startOfDefinition;
	
		// Skip over the superclass name, if there is one.
		if (schemaString.charAt(startOfDefinition) == 'B') {
	    	position += superClassName.length() + 2;
		}
	
		// Now create the fields for this class.
		while (findNextField()) {}

		byte bytes[] = getClassFileBytes();

		if (bytes == null)
	    	return null;
	
		// Load the class file into the client.
		return classLoader.addClass(className, bytes);
    }

	private Class buildInterface()
	{
		// Interfaces are built empty, with no methods or fields, only so field types resolve.
		classFile = new ClassFile(Utilities.getClassVMName(className), Utilities.getClassVMName("java.lang.Object"));
		classFile.setAccessFlags(ACC_INTERFACE | ACC_PUBLIC);

		byte bytes[] = getClassFileBytes();
		return classLoader.addClass(className, bytes);
	}

    private boolean findNextField()
    {
		// Check if we're at the end of the class.
		if (schemaString.charAt(position) == '}') {
	    	return false;
		}
	
		// Skip the field marker character.
		position++;
	
		// Get the field name.
		int endOfFieldName = schemaString.indexOf(";", position);
		String fieldName = schemaString.substring(position, endOfFieldName);
		position += fieldName.length() + 1;
	
		// Handle the field's type.
		return handleType(fieldName, 0);
    }
    
    private boolean handleType(String fieldName, int dims)
    {
		int endOfType = 0;
		String fieldTypeName = null;
	
		// Get the type of this field.  First check for short versions.
		char ch = schemaString.charAt(position);
	
		// Persistent references ('L') are treated as int fields.
		if (ch == 'L') {
	    	ch = 'f';
		}
	
		if (Character.isLowerCase(ch)) {
	    	switch (ch) {
	    		case 'b': position++; addField(byte.class.getName(),  fieldName, dims); return true;
	    		case 'd': position++; addField(short.class.getName(), fieldName, dims); return true;
	    		case 'f': position++; addField(int.class.getName(),   fieldName, dims); return true;
	    		case 'h': position++; addField(long.class.getName(),  fieldName, dims); return true;
	    		case 'k': position++; addField(boolean.class.getName(),fieldName, dims); return true;
	    		case 'l': position++; addField(char.class.getName(),    fieldName, dims); return true;
	    		case 'm': position++; addField(float.class.getName(), fieldName, dims); return true;
	    		case 'n': position++; addField(double.class.getName(), fieldName, dims); return true;
                default:
		    }
		}
	
		// Check for Strings
		if (schemaString.regionMatches(position, "[]o", 0, 3)) {
	    	position += 3;
	    	addField("java.lang.String", fieldName, dims); 
	    	return true;
		}
	
		// Check for types for which we need to find the actual class.
		if (ch == 'T' || ch == 'S') {
	    	position++;
	    	endOfType = schemaString.indexOf(";", position);
	    	fieldTypeName = schemaString.substring(position, endOfType);
	    	if (ch == 'S') {
	    		// Only S types are built as interfaces when absent; T types are named without
	    		// being loaded here.
	    		findInterface(fieldTypeName);
	    	}

	    	position += fieldTypeName.length() + 1;
	    	addField(fieldTypeName, fieldName, dims);
	    	return true;
		}
	
		if (ch == 'O') {
	    	position++;
	    	addField("java.lang.Object", fieldName, dims);
	    	return true;
		}
	
		if (ch == 'P') {
			// Persistent interface
	    	position++;
	    	addField("com.zenvenix.Persistent", fieldName, dims);
	    	return true;
		}
	
		if (ch == 'W') {
	   		// A wrapper class.
	    	ch = schemaString.charAt(position+ 1);
	   	 	if (ch == 'k') {
	 			position+= 2;
				addField("java.lang.Boolean", fieldName, dims);
				return true;
	    	} 
	    	if (ch == 'b') {
	 			position+= 2;
				addField("java.lang.Byte", fieldName, dims);
				return true;
	    	}
	    	if (ch == 'd') {
	 			position+= 2;
				addField("java.lang.Short", fieldName, dims);
				return true;
	    	}
	    	if (ch == 'l') {
	 			position+= 2;
				addField("java.lang.Character", fieldName, dims);
				return true;
	    	}
	    	if (ch == 'f') {
	 			position+= 2;
				addField("java.lang.Integer", fieldName, dims);
				return true;
	    	}
	    	if (ch == 'm') {
	 			position+= 2;
				addField("java.lang.Float", fieldName, dims);
				return true;
	    	}
	    	position++;
	    	return false;
		}
	
		if (ch == 'Q') {
	    	// The Q marker is two characters long.
	    	position += 2;
	    	addField("com.zenvenix.jcpp.CPlusPlus", fieldName, dims);
	    	return true;
		}
	
		if (ch == '[') {
	    	// This is an array, determine the dimensionality.
	    	dims = 0;
	    	// Each dimension takes two characters, so [[f gives dims 2 and then an int field of
	    	// type int[][].
	    	while (schemaString.charAt(position) == '[') {
				dims++;
				position+=2;
	    	}
	    	return handleType(fieldName, dims);
		}
	
		return false;
    }
    
    private void addField(String fieldTypeName, String fieldName, int dims)
    {
		// Build the array type name, if needed.
		if (dims > 0) {
	    	fieldTypeName = Utilities.makeArrayClassName(fieldTypeName, dims);
		}
	
		// Convert the type name to a signature.
		String signature = Utilities.getClassNameSignature(fieldTypeName);
		doAddField(signature, fieldName, dims);
    }
    
    private void doAddField(String signature, String fieldName, int dims)
    {
		ConstantPool pool = classFile.pool();
		classFile.addField(new ClassField(ACC_PUBLIC,
								pool.addUtf8(fieldName),
								pool.addUtf8(signature),
								new AttributeVector()));
    }
    
    private byte[] getClassFileBytes()
    {
        try {
            byte[] bytes = classFile.getBytes();
            bytes[7] = 49; // major version; the served class-file library leaves a new class at 0
            return bytes;
        } catch (IOException ioe) {
        	// A failed serialization is returned as null; buildClass then yields no class.
        	return null;
   		}
    }
}
