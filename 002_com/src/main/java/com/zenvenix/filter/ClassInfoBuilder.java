/*
 * Builds, in memory, the class file of a generated ClassInfo subclass for one class described by a
 * ClassAction. makeClassInfo creates the ClassFile, adds a private static Field array named
 * "fields", and adds five methods, each made by its own builder. Every builder shares the new
 * class's constant pool and follows the same pattern: it chains instructions from an empty
 * InsnTarget head, then wraps them in a Code attribute with fixed max stack and max locals values.
 * The static initializer fills the "fields" array once, and getFields returns it, so both must
 * refer to the same class name. The finished ClassFile is returned to the caller for writing.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.ExceptionsAttribute;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.SourceFileAttribute;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds only static builders; implementing VMConstants lets opcodes and access flags such as NEW
 * or ACC_PUBLIC be used unqualified.
 */
class ClassInfoBuilder implements VMConstants {
  /**
   * classInfoClass is expected in VM form with slashes, because it is passed straight into field
   * references. The returned ClassFile is not written here.
   */
  static ClassFile makeClassInfo(ClassAction ca, String classInfoClass, FilterEnv filterEnv) {

    // The generated class extends com/zenvenix/ClassInfo and is named by the caller, the same name used
    // for the field reference in getFields and the static initializer.
    ClassFile cinfo = new ClassFile(classInfoClass, "com/zenvenix/ClassInfo");
    // make our class public and final.

    cinfo.setAccessFlags(ACC_PUBLIC|ACC_FINAL);
    // Every constant below goes into this one pool, which is why each builder receives it: pool
    // indices are only meaningful within cinfo.
    ConstantPool pool = cinfo.pool();

    // add attribute field!
    cinfo.addField(new ClassField(
      ACC_STATIC|ACC_PRIVATE,  // access
      pool.addUtf8("fields"),  // name
      pool.addUtf8("[Lcom/zenvenix/Field;"),        // signature
      new AttributeVector()));  // attrs: none

    // add method create()
    cinfo.addMethod(buildCreateMethod(pool, ca, ca.isInstantiable(), "create", "()Lcom/zenvenix/IPersistent;"));

    // add method getClassDescriptor()
    cinfo.addMethod(buildGetClassDescriptor(pool, ca));

    // add method getFields()
    cinfo.addMethod(buildGetFields(pool, ca, classInfoClass));

    // add method <init>()
    cinfo.addMethod(buildInit(pool, ca));

    // add initializing method <clinit>()
    cinfo.addMethod(buildClinit(pool, ca, classInfoClass, filterEnv));

    // add generic SourceFile attribute
    cinfo.attributes().addElement(new SourceFileAttribute(
      pool.addUtf8("SourceFile"), pool.addUtf8("Generated.java")));

    return cinfo;

  }

    /*////////////////////////////////////////////////////////////////
     * create() method
     */

  private static ClassMethod buildCreateMethod(ConstantPool pool, ClassAction ca, boolean isInstantiable, String methodName, String methodSignature) {
    AttributeVector methodAttrs = new AttributeVector();
    ClassMethod createMethod = new ClassMethod(
      ACC_PUBLIC,               // access flags
      pool.addUtf8(methodName), // method name
      pool.addUtf8(methodSignature),        // method signature
      methodAttrs);  // attrs: none
      
    // The InsnTarget serves as an empty list head. append returns the appended instruction, so
    // insn always tracks the tail, while firstInsn stays at the head and is later handed to the
    // Code attribute.
    Insn firstInsn = new InsnTarget();
    Insn insn = firstInsn;
    // For an instantiable class, create() returns new C(this); otherwise it returns null. Each
    // branch ends in ARETURN, so the method always returns a reference.
    if (isInstantiable) {
      // Builds new C(this): the ClassInfo itself is passed to the class's constructor taking a
      // com/zenvenix/ClassInfo.
      insn = insn.append(Insn.create(NEW, pool.addClass(ca.className())));
      insn = insn.append(Insn.create(DUP));
      insn = insn.append(Insn.create(ALOAD_0));  // this pointer
      insn = insn.append(Insn.create(INVOKESPECIAL, pool.addMethodRef(ca.className(), "<init>", "(Lcom/zenvenix/ClassInfo;)V")));
      insn = insn.append(Insn.create(ARETURN));
    } else {
      insn = insn.append(Insn.create(ACONST_NULL));  // no instance
      insn = insn.append(Insn.create(ARETURN));
    }

    // The stack peaks at 3 in the instantiable path: the new reference, its DUP, and this. The
    // null path needs only 1. Max locals is 1 because only this is used.
    methodAttrs.addElement(new CodeAttribute(
      pool.addUtf8("Code"), 
      isInstantiable ? 3 : 1,
      1,
      firstInsn,
      new ExceptionTable(),    // exception table
      new AttributeVector())); // attrs: none
      
    return createMethod;
  }

    /*////////////////////////////////////////////////////////////////
     * getClassDescriptor() method
     */

  private static ClassMethod buildGetClassDescriptor(ConstantPool pool, ClassAction ca) {
    AttributeVector methodAttrs = new AttributeVector();
    ClassMethod getClassDescriptorMethod = 
      new ClassMethod(
        ACC_PUBLIC, // access flags
	pool.addUtf8("getClassDescriptor"), // method name
	pool.addUtf8("()Ljava/lang/Class;"), // method signature
	methodAttrs // attrs: none
      );
      
    Insn firstInsn = new InsnTarget();
    Insn insn = firstInsn;

    // The LDC pushes the dotted user name, the form Class.forName takes; forName pops it and
    // pushes the Class, so the depth never exceeds 1.
    insn = insn.append(Insn.create(LDC, pool.addString(ca.userClassName())));
    insn = insn.append(Insn.create(INVOKESTATIC, pool.addMethodRef("java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;")));
    insn = insn.append(Insn.create(ARETURN));

    methodAttrs.addElement(new CodeAttribute(
      pool.addUtf8("Code"),  // attribute name
      1,  // max stack
      1,  // max locals
      firstInsn,
      new ExceptionTable(), // exception table
      new AttributeVector())); // no attrs

    // Declares ClassNotFoundException, the checked exception Class.forName can throw, since the
    // generated code does not catch it.
    methodAttrs.addElement(new ExceptionsAttribute(
      pool.addUtf8("Exceptions"), // attribute name
      // exceptions
      pool.addClass("java/lang/ClassNotFoundException")
    ));

    return getClassDescriptorMethod;
  }
    /*////////////////////////////////////////////////////////////////
     * getFields() method
     */

  private static ClassMethod buildGetFields(ConstantPool pool, ClassAction ca, String thisClass) {
    AttributeVector methodAttrs = new AttributeVector();
    ClassMethod getFieldsMethod = new ClassMethod(
      ACC_PUBLIC,           // access flags
      pool.addUtf8("getFields"),  // name
      pool.addUtf8("()[Lcom/odi/Field;"),
      methodAttrs);  // attrs: none
      
    Insn firstInsn = new InsnTarget();
    Insn insn = firstInsn;

    // Reads the array that <clinit> stored. thisClass has to equal the generated class's own name,
    // or the reference points elsewhere.
    insn = insn.append(Insn.create(GETSTATIC, pool.addFieldRef(thisClass, "fields", "[Lcom/zenvenix/Field;")));
    insn = insn.append(Insn.create(ARETURN));


    methodAttrs.addElement(new CodeAttribute(
      pool.addUtf8("Code"),  // attribute name
      1,  // max stack
      1,  // max locals
      firstInsn,
      new ExceptionTable(),    // exception table
      new AttributeVector()));  // no subattrs

    return getFieldsMethod;
  }

    /*////////////////////////////////////////////////////////////////
     * <init> method
     */
  private static ClassMethod buildInit(ConstantPool pool, ClassAction ca) {
    AttributeVector methodAttrs = new AttributeVector();
    ClassMethod createMethod = new ClassMethod(
      ACC_PUBLIC,                // access flags
      pool.addUtf8("<init>"),    // method name
      pool.addUtf8("()V"),       // method signature
      methodAttrs);  // attrs: none

    Insn firstInsn = new InsnTarget();
    Insn insn = firstInsn;

    // Calls the no-argument ClassInfo constructor on this; create() depends on instances of this
    // class existing so it can pass this along.
    insn = insn.append(Insn.create(ALOAD_0));
    insn = insn.append(Insn.create(INVOKESPECIAL, pool.addMethodRef("com/zenvenix/ClassInfo", "<init>", "()V")));
    insn = insn.append(Insn.create(RETURN));

    methodAttrs.addElement(new CodeAttribute(
      pool.addUtf8("Code"),  // attribute name
      1,  // max stack
      1,  // max locals
      firstInsn,
      new ExceptionTable(),    // exception table
      new AttributeVector()));  // no subattributes

    return createMethod;
  }

  private static ClassMethod buildClinit(ConstantPool pool, ClassAction ca, String thisClass, FilterEnv filterEnv) {
    AttributeVector methodAttrs = new AttributeVector();
    // build the static initializer
    ClassMethod createMethod = new ClassMethod(
      ACC_STATIC,                // access flags
      pool.addUtf8("<clinit>"),    // method name
      pool.addUtf8("()V"),       // method signature
      methodAttrs);  // attrs: none

    Insn firstInsn = new InsnTarget();
    Insn insn = firstInsn;

    // collect the field actions that are actually persistent
    Vector v = new Vector();
    FieldAction fieldAct;
    // Only persistent fields are kept, and their order in v sets each Field's index in the
    // generated array.
    Enumeration e = ca.fieldActions();
    while (e.hasMoreElements())
    {
        fieldAct = (FieldAction)e.nextElement();
        if (fieldAct.isPersistent())
            v.addElement(fieldAct);
    }

    // Pushes the count and allocates Field[count]. For example, with 2 persistent fields, this
    // yields a two-element array that the loop fills at indexes 0 and 1.
    insn = insn.append(InsnUtils.integerConstant(v.size(), pool));
    insn = insn.append(Insn.create(ANEWARRAY, pool.addClass("com/zenvenix/Field")));
    for (int i = 0; i < v.size(); i++)
    {
	fieldAct = (FieldAction)v.elementAt(i);
	String fieldName = fieldAct.fieldName();
	String createMethodName = null;
	String createMethodSig = null;
	String fieldClassName = null;
	int nFieldDims = -1;
	createMethodName = fieldAct.createMethod();
	createMethodSig = fieldAct.createMethodSig();
	fieldClassName = fieldAct.fieldClassName();
	nFieldDims = fieldAct.nDims();

	// The stack peaks here for a field with both a class name and dimensions: array, dup, index,
	// name, class name, dims, which is 6 and matches the max stack declared below. After
	// INVOKESTATIC it drops to 4: array, array, index, Field.
	insn = insn.append(Insn.create(DUP));
	insn = insn.append(InsnUtils.integerConstant(i, pool));
	insn = insn.append(Insn.create(LDC, pool.addString(fieldName)));
	
	// String fields and fields without a class name skip this argument, so the createMethodSig
	// from FieldAction must describe exactly the arguments pushed here.
	if (fieldClassName != null && !fieldClassName.equals("java/lang/String")) {
	    insn = insn.append(Insn.create(LDC, 
					   pool.addString(ClassControl.userClassFromVMClass(fieldClassName))));
	}
	
	// nDims is pushed only when positive, so a non-array field passes no dimension argument.
	if (nFieldDims > 0)
	    insn = insn.append(InsnUtils.integerConstant(nFieldDims, pool));

	insn = insn.append(Insn.create(INVOKESTATIC, pool.addMethodRef("com/zenvenix/Field", createMethodName, createMethodSig)));
	
	// makeIndexable is called on the Field on the stack and returns a Field, so the stack depth
	// does not change.
	if (fieldAct.isIndexable()) {
	    insn = insn.append(Insn.create(INVOKEVIRTUAL, 
					   pool.addMethodRef("com/zenvenix/Field", 
							 "makeIndexable", "()" + "Lcom/zenvenix/Field;")));
	}
	// Only String fields may be embedded. Any other class stops generation with a FilterError, and
	// the embedded length is passed to makeEmbedded as an int.
	if (fieldAct.isEmbeddable()) {
	    if (fieldClassName.equals("java/lang/String")) {
		int size = fieldAct.embeddedLength();
		filterEnv.message("Embedded string field: " + fieldName + "[" + size + "]");
		insn = insn.append(InsnUtils.integerConstant(size, pool));
		insn = insn.append(Insn.create(INVOKEVIRTUAL, 
					       pool.addMethodRef("com/zenvenix/Field", 
								 "makeEmbedded",
								 "(I)Lcom/zenvenix/Field;")));
	    } else {
		throw new FilterError("Unknown embedded field type:" + fieldClassName);
	    }
	}

	// AASTORE pops array, index and Field, leaving the original array as the one stack entry when
	// the iteration ends.
	insn = insn.append(Insn.create(AASTORE));
    }

    // Stores the array left after the loop into "fields"; with zero persistent fields this stores
    // an empty array.
    insn = insn.append(Insn.create(PUTSTATIC, pool.addFieldRef(thisClass, "fields", "[Lcom/zenvenix/Field;")));
    insn = insn.append(Insn.create(RETURN));

    // Max stack 6 follows from the deepest per-field sequence traced above.
    methodAttrs.addElement(new CodeAttribute(
      pool.addUtf8("Code"),  // attribute name
      6,  // max stack
      3,  // max locals
      firstInsn,
      new ExceptionTable(),    // exception table
      new AttributeVector())); // no subattributes

    return createMethod;
  }

}
