/*
 * Generates the bytecode methods and fields that a class-file filter injects into a
 * persistence-capable class. Each make method names its method and descriptor through the class's
 * constant pool. It builds an instruction chain headed by an InsnTarget, with insn tracking the
 * tail, and wraps it in a Code attribute whose max stack and locals are set by hand; the method is
 * returned without being added to the class file. The member names supplied by ClassAction (class
 * info, ref, state and hash code) must match fields in the class, and buildClassInfoMember creates
 * the class info field that the generated initializeContents and flushContents read and the
 * registration code writes. registerClassInfo needs a static initializer that already has a Code
 * attribute, such as the one makeClassInit builds.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstClass;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionRange;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.ExceptionsAttribute;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements VMConstants so the opc_ opcodes and T_ type codes can be used unqualified; every
 * member is static, so the class is used only as a set of builder functions.
 */
class MethodBuilder implements VMConstants {

    /**
     * Builds a private static final method that behaves like returning
     * ClassInfo.get(Class.forName(name)) and returns null on ClassNotFoundException. The name is
     * turned from internal slash form into the dotted form forName expects, so "a/b/C" is pushed
     * as "a.b.C".
     */
    static ClassMethod makeGetClassInfoInstance(ClassAction ca, FilterEnv env) {
        ConstantPool pool = ca.classFile().pool();
        ConstClass thisClass = ca.classFile().className();

        AttributeVector methodAttrs = new AttributeVector();
        ClassMethod getClassInfoInstanceMethod =
          new ClassMethod(ACC_PRIVATE | ACC_STATIC | ACC_FINAL,
              pool.addUtf8("getClassInfoInstance"),
              pool.addUtf8("()Lcom/zenvenix/ClassInfo;"),
              methodAttrs);

        // method body
        InsnTarget firstInsn = new InsnTarget();
        // firstInsn stays the head of the chain for the Code attribute, while insn always points
        // at the last appended instruction, since append returns the new tail.
        Insn insn = firstInsn;

        // push class name
        insn = insn.append(
            Insn.create(opc_ldc, 
                pool.addString(ca.className().replace('/','.'))));

        // call Class.forName
        insn = insn.append(
            Insn.create(opc_invokestatic,
                pool.addMethodRef("java/lang/Class", "forName",
                "(Ljava/lang/String;)Ljava/lang/Class;")));

        // call ClassInfo.get
        insn = insn.append(
            Insn.create(opc_invokestatic,
                pool.addMethodRef("com/zenvenix/ClassInfo", "get",
                "(Ljava/lang/Class;)Lcom/zenvenix/ClassInfo;")));

        // endPC labels the areturn, so the normal path returns the ClassInfo before reaching the
        // handler code that follows it in the chain.
        InsnTarget endPC = new InsnTarget();
        endPC.append(Insn.create(opc_areturn));
        insn = insn.append(endPC);

        InsnTarget handlerPC = new InsnTarget();
        // The method is static with no arguments, so local 0 is free; the caught exception is
        // stored there, which empties the stack before null is pushed, and this is why max locals
        // is 1.
        handlerPC.append(Insn.create(opc_astore_0));
        insn = insn.append(handlerPC);

        // return null
        insn = insn.append(Insn.create(opc_aconst_null));
        insn = insn.append(Insn.create(opc_areturn));

        ExceptionTable exceptionTable = new ExceptionTable();
        ConstClass catchType = pool.addClass("java/lang/ClassNotFoundException");
        // The arguments are start, end and handler: the protected range runs from firstInsn up to
        // handlerPC, covering both calls and the areturn. Only ClassNotFoundException is caught;
        // any other exception propagates to the caller.
        ExceptionRange range =
            new ExceptionRange(firstInsn, handlerPC, handlerPC, catchType);
        exceptionTable.addElement(range);

        methodAttrs.addElement(
             new CodeAttribute(pool.addUtf8("Code"),
                             2,                // max stack
                             1,                // max locals
                             firstInsn,        // instruction stream
                             exceptionTable, 
                             new AttributeVector()));
        return getClassInfoInstanceMethod;
    }

    /**
     * Builds a public initializeContents(GenericObject) that copies each persistent field out of
     * the argument into this object by calling a getter on the argument with the field's index and
     * the class info. It then chains to the superclass version. Locals are 0 = this, 1 = the
     * GenericObject, 2 = the class info.
     */
    static ClassMethod makeInitializeContents(ClassAction ca, FilterEnv env) {
	ConstantPool pool = ca.classFile().pool();
	ConstClass thisClass = ca.classFile().className();
	
	AttributeVector methodAttrs = new AttributeVector();
	ClassMethod initializeContentsMethod =
	new ClassMethod(ACC_PUBLIC,
			pool.addUtf8("initializeContents"),
			pool.addUtf8("(Lcom/zenvenix/GenericObject;)V"),
			methodAttrs);

	// method body
	Insn firstInsn;
	Insn insn = firstInsn = new InsnTarget();

	// store the class info in local 2
	insn = insn.append(
	Insn.create(opc_getstatic,
		    pool.addFieldRef(thisClass.asString(),
				     ca.getClassInfoMember(),
				     "Lcom/zenvenix/ClassInfo;")));

	// The class info is read once from the static member into local 2, so every field's getter
	// call reuses it instead of repeating the getstatic.
	insn = insn.append(Insn.create(opc_astore_2));

	for( Enumeration e = ca.fieldActions();
	     e.hasMoreElements(); ) {
	    FieldAction act = (FieldAction) e.nextElement();
	    
	    // only persistent fields are copied
	    if (!act.isPersistent())
		continue;

	    // The index is the field's position as known to FieldAction and becomes the first int
	    // argument of the getter; integerConstant chooses the instruction that pushes that value.
	    int idx = act.index();

	    // this.field = obj.getMethod(idx, classInfo)
	    insn = insn.append(Insn.create(opc_aload_0));
	    
	    insn = insn.append(Insn.create(opc_aload_1));
	    insn = insn.append(InsnUtils.integerConstant(idx, pool));
	    insn = insn.append(Insn.create(opc_aload_2));

	    // The getter's name and signature come from the FieldAction, so the value it leaves on the
	    // stack has the kind the following putfield expects.
	    insn = insn.append(
	      Insn.create(opc_invokevirtual,
		pool.addMethodRef("com/zenvenix/GenericObject",
				  act.getMethod(),
				  act.getMethodSig())));

	    // Dispatches on the getter's return code. Primitive codes and code 14 go straight to
	    // putfield; codes 12 and 13 may need a cast first, and any other code stops the build with
	    // a FilterError.
	    switch (act.getMethodReturn()) {
	    case T_BOOLEAN:
	    case T_CHAR:
	    case T_FLOAT:
	    case T_DOUBLE:
	    case T_BYTE:
	    case T_SHORT:
	    case T_INT:
	    case T_LONG:
	    case 14:
		// supported types
		break;

	    case 12:
	    case 13:
		// requires no action if field type is Object
		// else mop up the class
		if (!act.typeDescriptor().equals("Ljava/lang/Object;")) {
		    // A field whose descriptor is not exactly Object gets a checkcast to its type, so the
		    // putfield verifies. For example, a field typed "Ljava/lang/String;" is cast to
		    // String, while an Object field takes the value as it is.
		    ConstClass fieldType=pool.addClass(act.typeName());
		    insn = insn.append(Insn.create(opc_checkcast, fieldType));
		}
		break;

	    default:
		throw new FilterError("unexpected return type");
	    }

	    // putfield consumes the this pushed at the start of the step and the fetched value,
	    // leaving the stack empty for the next field.
	    insn = insn.append(
		   Insn.create(opc_putfield,
			       pool.addFieldRef(thisClass.asString(),
						act.fieldName(),
						act.typeDescriptor())));
	    
	}

	ConstClass superClass = ca.classFile().superName();
	
	// When getImplementsPersistence is false, the method ends by calling the superclass's
	// initializeContents with the same GenericObject; when it is true, that call is left out.
	if (!ca.getImplementsPersistence()) {
	    // call super.initializeContents(obj)
	    insn = insn.append(Insn.create(opc_aload_0));
	    insn = insn.append(Insn.create(opc_aload_1));
	    insn = insn.append(
		   Insn.create(opc_invokespecial,
			       pool.addMethodRef(superClass.asString(),
						 "initializeContents",
						 "(Lcom/zenvenix/GenericObject;)V")));
	}
	insn = insn.append(Insn.create(opc_return));

	// Max stack 4 covers this, the GenericObject, the index and the class info just before the
	// getter call; max locals 3 covers the three slots described above.
	methodAttrs.addElement(new CodeAttribute(pool.addUtf8("Code"), 
							 4,                // max stack
							 3,                // max locals
							 firstInsn,        // instruction stream
							 new ExceptionTable(),               // exceptions
							 new AttributeVector()));
	
	return initializeContentsMethod;
    }

    /**
     * Builds flushContents(GenericObject), the reverse of initializeContents: for each persistent
     * field it calls a setter on the argument with the index, this object's field value and the
     * class info, using the same local layout.
     */
    static ClassMethod makeFlushContents(ClassAction ca, FilterEnv env) {
	ConstantPool pool = ca.classFile().pool();
	ConstClass thisClass = ca.classFile().className();
	
	AttributeVector methodAttrs = new AttributeVector();
	ClassMethod flushContentsMethod = new ClassMethod(ACC_PUBLIC,
							  pool.addUtf8("flushContents"),
							  pool.addUtf8("(Lcom/zenvenix/GenericObject;)V"),
							  methodAttrs);
	
	// method body
	Insn firstInsn;
	Insn insn = firstInsn = new InsnTarget();

	// store the class info in local 2
	insn = insn.append(
	Insn.create(opc_getstatic,
		    pool.addFieldRef(thisClass.asString(),
				     ca.getClassInfoMember(),
				     "Lcom/zenvenix/ClassInfo;")));
	
	// As in initializeContents, local 2 holds the class info for the whole loop, so the static
	// field must already exist under the name from getClassInfoMember.
	insn = insn.append(Insn.create(opc_astore_2));

	for( Enumeration e = ca.fieldActions();
	     e.hasMoreElements(); ) {
	    FieldAction act = (FieldAction) e.nextElement();
	    
	    // only persistent fields are copied
	    if (!act.isPersistent())
		continue;
	    
	    int idx = act.index();

	    // obj.setMethod(idx, this.field, classInfo)
	    
	    insn = insn.append(Insn.create(opc_aload_1));
	    insn = insn.append(InsnUtils.integerConstant(idx, pool));
	    // this is pushed after the index because the getfield below replaces it with the field's
	    // value, which leaves the stack as GenericObject, index, value, and then class info.
	    insn = insn.append(Insn.create(opc_aload_0));

	    insn = insn =
		insn.append(
		  Insn.create(opc_getfield,
			      pool.addFieldRef(thisClass.asString(),
					       act.fieldName(),
					       act.typeDescriptor())));
	    
	    insn = insn.append(Insn.create(opc_aload_2));
	    
	    // The setter is looked up on GenericObject with the name and descriptor supplied by the
	    // FieldAction, so its parameter type must match the field value pushed by the getfield.
	    insn = insn.append(
	      Insn.create(opc_invokevirtual,
			  pool.addMethodRef("com/zenvenix/GenericObject",
					    act.setMethod(),
					    act.setMethodSig())));
	}

        ConstClass superClass = ca.classFile().superName();

 	if (!ca.getImplementsPersistence()) {
 	    // call super.flushContents(obj)
	    insn = insn.append(Insn.create(opc_aload_0));
	    insn = insn.append(Insn.create(opc_aload_1));
	    insn = insn.append(
		   Insn.create(opc_invokespecial,
			       pool.addMethodRef(superClass.asString(),
						 "flushContents",
						 "(Lcom/zenvenix/GenericObject;)V")));
 	}

	// return
	insn = insn.append(Insn.create(opc_return));
	
	// The max stack has to allow for the field value, which takes two slots for a long or double;
	// max locals 3 is the same this, argument and class-info layout.
	methodAttrs.addElement(new CodeAttribute(pool.addUtf8("Code"), 
						 6,                // max stack
						 3,                // max locals
						 firstInsn,        // instruction stream
						 new ExceptionTable(),               // exceptions
						 new AttributeVector()));
	
	return flushContentsMethod;
    }

    /**
     * Builds a no-argument clearContents that resets each persistent field to zero or null and
     * then, as in the other builders, chains to the superclass unless the class implements
     * persistence itself.
     */
    static ClassMethod makeClearContents(ClassAction ca, FilterEnv env) {
	ConstantPool pool = ca.classFile().pool();
	ConstClass thisClass = ca.classFile().className();
	
	AttributeVector methodAttrs = new AttributeVector();
	ClassMethod clearContentsMethod =
            new ClassMethod(ACC_PUBLIC, 
			    pool.addUtf8("clearContents"),
			    pool.addUtf8("()V"),
			    methodAttrs);
	
	// method body
	Insn insn = new InsnTarget();
	Insn firstInsn = insn;
	
	for( Enumeration e = ca.fieldActions();
	     e.hasMoreElements(); ) {
	    FieldAction act = (FieldAction) e.nextElement();
	    
	    // only persistent fields are cleared
	    if (!act.isPersistent())
		continue;
	    
	    int idx = act.index();
	    
	    insn = insn.append(Insn.create(opc_aload_0));
	    // The zero constant is chosen from the getter's return code. Boolean, byte, short, int and
	    // char all use iconst_0 because the JVM holds them as ints; float, long and double use
	    // their own zero constants; codes 12 to 14 use null. Any other code fails with
	    // FilterError.
	    switch (act.getMethodReturn()) {
	    case T_BOOLEAN:
	    case T_BYTE:
	    case T_SHORT:
	    case T_INT:
		insn = insn.append(Insn.create(opc_iconst_0));
		break;
	    case T_FLOAT:
		insn = insn.append(Insn.create(opc_fconst_0));
		break;
	    case T_DOUBLE:
		insn = insn.append(Insn.create(opc_dconst_0));
		break;
	    case T_LONG:
		insn = insn.append(Insn.create(opc_lconst_0));
		break;
	    case T_CHAR:
		insn = insn.append(Insn.create(opc_iconst_0));
		break;
	    case 12:
	    case 13:
	    case 14:
		insn = insn.append(Insn.create(opc_aconst_null));
		break;
	    default:
		throw new FilterError("unexpected return type");
	    }
	    
	    // The pushed zero is stored with the field's own descriptor, so the constant chosen above
	    // has to match that descriptor's kind.
	    insn = insn =
		insn.append(
		  Insn.create(opc_putfield,
			      pool.addFieldRef(thisClass.asString(),
					       act.fieldName(), act.typeDescriptor())));
	}
	
        ConstClass superClass = ca.classFile().superName();

 	if (!ca.getImplementsPersistence()) {
 	    // call super.clearContents()
	    insn = insn.append(Insn.create(opc_aload_0));
	    insn = insn.append(
		   Insn.create(opc_invokespecial,
			       pool.addMethodRef(superClass.asString(),
						 "clearContents",
						 "()V")));
 	}

	// return
	insn = insn.append(Insn.create(opc_return));
	
	// Max stack 3 allows for this plus a two-slot long or double zero; only local 0 (this) is
	// used.
	methodAttrs.addElement(
	    new CodeAttribute(pool.addUtf8("Code"), 
			      3,                // max stack
			      1,                // max locals
			      firstInsn,        // instruction stream
			      new ExceptionTable(),               // exceptions
			      new AttributeVector()));
	
	return clearContentsMethod;
    }

    /**
     * Builds a public constructor taking a ClassInfo. It calls either the superclass's (ClassInfo)
     * constructor or its no-argument one, and in the second case it may also seed the hash code
     * field.
     */
    static ClassMethod makeClassInfoCtor(ClassAction ca, FilterEnv env) {
	ConstantPool pool = ca.classFile().pool();
	ConstClass thisClass = ca.classFile().className();

	AttributeVector methodAttrs = new AttributeVector();
	ClassMethod classInfoCtorMethod =
	     new ClassMethod(ACC_PUBLIC,
			     pool.addUtf8("<init>"),
			     pool.addUtf8("(Lcom/zenvenix/ClassInfo;)V"),
			     methodAttrs);
	// method body
	Insn firstInsn;
	Insn insn = firstInsn = new InsnTarget();
	
	ConstClass superClass = ca.classFile().superName();
	// Set to false when the class implements persistence itself, or when the superclass is Object,
	// which has only a no-argument constructor; in both cases super() is called instead.
	boolean doClassInfoSuper = true;
	if (ca.getImplementsPersistence() || 
	    superClass.asString().equals("java/lang/Object"))
	    doClassInfoSuper = false;
	
	insn = insn.append(Insn.create(opc_aload_0));
	if (doClassInfoSuper) {
	    // call super(classinfo);
	    insn = insn.append(Insn.create(opc_aload_1));
	    insn = insn.append(
	      Insn.create(opc_invokespecial,
			  pool.addMethodRef(superClass.asString(), "<init>",
						 "(Lcom/zenvenix/ClassInfo;)V")));
	} else {
	    // call super()
	    insn = insn.append(
              Insn.create(opc_invokespecial,
		          pool.addMethodRef(superClass.asString(), "<init>",
						 "()V")));
	    
	    // The hash code field is seeded only on the super() path. On the super(classInfo) path
	    // this constructor writes no hash code.
	    if (ca.getNeedsHashCode()) {
		// this is pushed before the static call, so the stack holds this and the new int when
		// putfield stores it into the hash code member.
		insn = insn.append(Insn.create(opc_aload_0));
		insn = insn.append(
                  Insn.create(opc_invokestatic,
                              pool.addMethodRef("com/zenvenix/util/HashPersistent",
						 "getNextHashCode",
						 "()I")));
		insn = insn.append(
		    Insn.create(opc_putfield,
				pool.addFieldRef(thisClass.asString(),
						 ca.getHashCodeMember(),
						 "I")));
	    }
	}

	// Two slots are enough on both paths: this plus the ClassInfo argument, or this plus the new
	// hash code.
	int stackMax = 2;
	insn = insn.append(Insn.create(opc_return));

 	methodAttrs.addElement(
	    new CodeAttribute(pool.addUtf8("Code"),
			      stackMax,                // max stack
			      2,                // max locals
			      firstInsn,          // instruction stream
			      new ExceptionTable(),               // exceptions
			      new AttributeVector()));

	return classInfoCtorMethod;
    }

    // makes an empty <clinit> method for the class
    static ClassMethod makeClassInit(ClassAction ca, FilterEnv env) {
	// Max stack and locals are both 0 because the body is a bare return; registerClassInfo can
	// later prepend code and raise the recorded max stack.
	ConstantPool pool = ca.classFile().pool();
	ConstClass thisClass = ca.classFile().className();
	
	AttributeVector methodAttrs = new AttributeVector();
	ClassMethod classInitMethod = new ClassMethod(ACC_STATIC,
						      pool.addUtf8("<clinit>"),
						      pool.addUtf8("()V"),
						      methodAttrs);
	
	// method body
	Insn firstInsn;
	Insn insn = firstInsn = new InsnTarget();
	
	insn = insn.append(Insn.create(opc_return));
	
	methodAttrs.addElement(new CodeAttribute(pool.addUtf8("Code"), 
						 0,                // max stack
						 0,                // max locals
						 firstInsn,        // instruction stream
						 new ExceptionTable(),               // exceptions
						 new AttributeVector()));
	
	return classInitMethod;
    }

    // add a static com.zenvenix.ClassInfo field to the class, or check
    // the one already there.
    static void buildClassInfoMember(ClassAction ca, FilterEnv env) {
	// The same member name is used by the getstatic in initializeContents and flushContents and by
	// the putstatic in buildRegisterClassInfo, so all of them refer to this field.
	String memberName = ca.getClassInfoMember();
	ConstantPool pool = ca.classFile().pool();
	ClassFile cfile = ca.classFile();
	ConstClass thisClass = cfile.className();

	ClassField cf = cfile.findField(memberName);
	if (cf != null) {
	    // An existing field is accepted only if it is static, not final, and has exactly the
	    // ClassInfo descriptor. Otherwise env.error reports it and the method returns without
	    // adding a field.
	    if (!cf.isStatic() || cf.isFinal() ||
		!cf.signature().toString().equals("Lcom/zenvenix/ClassInfo;"))
		env.error("Member " + memberName +
			  " of class " + ca.classControl().userClassName() +
			  " must be static, non-final and of type " +
			  "com.zenvenix.ClassInfo.");
	    
	} else {
	    // The new field is created with only ACC_STATIC, so it has package access and is not
	    // final, which meets the same rule applied to an existing field.
	    cf = new ClassField(ACC_STATIC, 
				pool.addUtf8(memberName),
				pool.addUtf8("Lcom/zenvenix/ClassInfo;"),
				new AttributeVector());
	    cfile.addField(cf);
	}
    }

    /**
     * Inserts registration code ahead of the existing code of a static initializer. Each
     * registerInfo element must be a ClassAction or a FieldNote; anything else stops with
     * FilterError.
     */
    static void registerClassInfo(ClassAction ca, ClassMethod clInit,
				  Vector registerInfo, FilterEnv env) {
	ClassFile cfile = ca.classFile();
	ConstantPool pool = cfile.pool();
	CodeAttribute codeAttr = clInit.codeAttribute();
	
	// The registration code can only be joined onto an existing instruction stream, so a static
	// initializer without a Code attribute is an error.
	if (codeAttr == null)
	    throw new FilterError("Unable to find the code attribute");
	
	Insn firstInsn = codeAttr.theCode();
	
	// walk the associated vector and build appropriate instructions
	int minStack = 0;
	// newInsn is the head of the new chain; each helper appends its instructions starting from it.
	Insn newInsn = new InsnTarget();
	Insn insn = newInsn;
	for (Enumeration e = registerInfo.elements(); e.hasMoreElements(); ) {
	    Object element = e.nextElement();
	    int stackUsed = 0;
	    if (element instanceof ClassAction)
		stackUsed =
		    buildRegisterClassInfo(insn, ca, (ClassAction) element);
	    else if (element instanceof FieldNote)
		stackUsed =
		    buildRegisterFieldNote(insn, ca, (FieldNote) element);
	    else
		throw new FilterError("Unhandled register case: " + element);
	    
	    // Each registration step leaves the stack empty, so the code needs the largest single
	    // step's stack, not the sum of them all.
	    if (stackUsed > minStack)
		minStack = stackUsed;
	}

	// join the chains
	newInsn.append(firstInsn);
	// After this, the registration code heads the Code attribute, with the original static
	// initializer code joined to it.
	codeAttr.setTheCode(newInsn);

	// The recorded max stack is only ever raised. For example, a static initializer from
	// makeClassInit records 0, and a ClassAction step raises it to 1.
	if (codeAttr.stackUsed() < minStack)
	    codeAttr.setStackUsed(minStack);
    }
    
    // calls getClassInfoInstance() of this class; the result is stored
    // in the class info member if regCa is this class and the class is
    // not an interface, otherwise it is discarded
    private static int buildRegisterClassInfo(Insn insn,
					      ClassAction ca,
					      ClassAction regCa) {
	ClassFile cfile = ca.classFile();
	ConstantPool pool = cfile.pool();
	ConstClass thisClass = cfile.className();
	
	// call getClassInfoInstance()
	insn.append(
	  Insn.create(opc_invokestatic,
	    pool.addMethodRef(thisClass.asString(),
			      "getClassInfoInstance",
			      "()Lcom/zenvenix/ClassInfo;")));

	if (!cfile.isInterface() && ca == regCa)
	    insn.append(
	      Insn.create(opc_putstatic,
		pool.addFieldRef(thisClass.asString(),
				 ca.getClassInfoMember(),
				 "Lcom/zenvenix/ClassInfo;")));
	else
	    insn.append(Insn.create(opc_pop));

	// One slot is used, for the returned ClassInfo reference, which is then consumed either by
	// putstatic or by pop.
	return 1;
    }

    /**
     * Emits up to three static ClassInfo calls, one for each note flag that is set, each passing
     * the user-visible field name as a string constant. Returns 1 if any call was emitted and 0 if
     * none were; with every flag false nothing is appended.
     */
    private static int buildRegisterFieldNote(Insn insn,
					      ClassAction ca,
					      FieldNote fieldNote) {
	ClassFile cfile = ca.classFile();
	ConstantPool pool = cfile.pool();
	String fieldName = fieldNote.getFieldAction().userFieldName();

	// make a method call for each positive field note
	int stackUsed = 0;
	// The flags are checked independently, so they can combine: a note that is both transient and
	// indexable produces two calls. Each call pushes and consumes one string.
	if (fieldNote.getNoteFieldTransient()) {
	    insn.append(Insn.create(opc_ldc, pool.addString(fieldName)));

	    insn.append(
	      Insn.create(opc_invokestatic,
	        pool.addMethodRef("com/zenvenix/ClassInfo",
				  "noteTransientField",
				  "(Ljava/lang/String;)V")));

	    stackUsed = 1;
	}

	if (fieldNote.getNoteFieldPersistent()) {
	    insn.append(Insn.create(opc_ldc, pool.addString(fieldName)));

	    insn.append(
	      Insn.create(opc_invokestatic,
		pool.addMethodRef("com/zenvenix/ClassInfo",
				  "notePersistentField",
				  "(Ljava/lang/String;)V")));

	    stackUsed = 1;
	}

	if (fieldNote.getNoteFieldIndexable()) {
	    insn.append(Insn.create(opc_ldc, pool.addString(fieldName)));

	    insn.append(
	      Insn.create(opc_invokestatic,
		pool.addMethodRef("com/zenvenix/ClassInfo",
				  "noteIndexableField",
				  "(Ljava/lang/String;)V")));

	    stackUsed = 1;
	}

	return stackUsed;
    }

   /**
    * Builds ODIgetRef, which returns the ObjectReference field named by getRefMember. One stack
    * slot holds this and then the field value.
    */
   static ClassMethod makeODIGetRef(ClassAction ca, FilterEnv env) {
	ConstantPool pool = ca.classFile().pool();
	ConstClass thisClass = ca.classFile().className();
	
	AttributeVector methodAttrs = new AttributeVector();
	ClassMethod ODIGetRefMethod = new ClassMethod(ACC_PUBLIC,
						      pool.addUtf8("ODIgetRef"),
						      pool.addUtf8("()Lcom/zenvenix/imp/ObjectReference;"),
						      methodAttrs);

	// method body
	Insn firstInsn;
	Insn insn = firstInsn = new InsnTarget();
	
	insn = insn.append(Insn.create(opc_aload_0));
	insn = insn.append(
	       Insn.create(opc_getfield,
			   pool.addFieldRef(thisClass.asString(),
					    ca.getRefMember(),
					    "Lcom/zenvenix/imp/ObjectReference;")));
	insn = insn.append(Insn.create(opc_areturn));

 	methodAttrs.addElement(new CodeAttribute(pool.addUtf8("Code"),
						 1,				// max stack
						 1,				// max locals
						 firstInsn,			// instruction stream
						 new ExceptionTable(),		       // exceptions
						 new AttributeVector()));
	
	return ODIGetRefMethod;

    }

    /**
     * Builds ODIsetRef, which stores its argument into the same reference field; locals are this
     * and the argument.
     */
    static ClassMethod makeODISetRef(ClassAction ca, FilterEnv env) {
	ConstantPool pool = ca.classFile().pool();
	ConstClass thisClass = ca.classFile().className();
	
	AttributeVector methodAttrs = new AttributeVector();
	ClassMethod ODISetRefMethod = new ClassMethod(ACC_PUBLIC,
						      pool.addUtf8("ODIsetRef"),
						      pool.addUtf8("(Lcom/zenvenix/imp/ObjectReference;)V"),
						      methodAttrs);

	// method body
	Insn firstInsn;
	Insn insn = firstInsn = new InsnTarget();
	
	insn = insn.append(Insn.create(opc_aload_0));
	insn = insn.append(Insn.create(opc_aload_1));
	insn = insn.append(
	       Insn.create(opc_putfield,
			   pool.addFieldRef(thisClass.asString(),
					    ca.getRefMember(),
					    "Lcom/zenvenix/imp/ObjectReference;")));
	insn = insn.append(Insn.create(opc_return));

 	methodAttrs.addElement(new CodeAttribute(pool.addUtf8("Code"),
						 2,				// max stack
						 2,				// max locals
						 firstInsn,			// instruction stream
						 new ExceptionTable(),		       // exceptions
						 new AttributeVector()));
	
	return ODISetRefMethod;

    }

    /**
     * Builds ODIgetState, which returns the byte field named by getObjectStateMember. It uses
     * ireturn because a byte result travels as an int on the JVM stack.
     */
    static ClassMethod makeODIGetState(ClassAction ca, FilterEnv env) {
	ConstantPool pool = ca.classFile().pool();
	ConstClass thisClass = ca.classFile().className();
	
	AttributeVector methodAttrs = new AttributeVector();
	ClassMethod ODIGetStateMethod = new ClassMethod(ACC_PUBLIC,
							pool.addUtf8("ODIgetState"),
							pool.addUtf8("()B"),
							methodAttrs);
	
	// method body
	Insn firstInsn;
	Insn insn = firstInsn = new InsnTarget();
	
	insn = insn.append(Insn.create(opc_aload_0));
	insn = insn.append(
	       Insn.create(opc_getfield,
			   pool.addFieldRef(thisClass.asString(),
					    ca.getObjectStateMember(),
					    "B")));
	insn = insn.append(Insn.create(opc_ireturn));

 	methodAttrs.addElement(new CodeAttribute(pool.addUtf8("Code"),
						 1,				// max stack
						 1,				// max locals
						 firstInsn,		        // instruction stream
						 new ExceptionTable(),		       // exceptions
						 new AttributeVector()));

	return ODIGetStateMethod;

    }

    static ClassMethod makeODISetState(ClassAction ca, FilterEnv env) {
	ConstantPool pool = ca.classFile().pool();
	ConstClass thisClass = ca.classFile().className();

	AttributeVector methodAttrs = new AttributeVector();
	ClassMethod ODISetStateMethod = new ClassMethod(ACC_PUBLIC,
							pool.addUtf8("ODIsetState"),
							pool.addUtf8("(B)V"),
							methodAttrs);
	
	// method body
	Insn firstInsn;
	Insn insn = firstInsn = new InsnTarget();
	
	insn = insn.append(Insn.create(opc_aload_0));
	// The byte parameter occupies local 1 as an int, so it is loaded with iload_1 before the
	// putfield to the "B" field.
	insn = insn.append(Insn.create(opc_iload_1));
	insn = insn.append(
	       Insn.create(opc_putfield,
			   pool.addFieldRef(thisClass.asString(),
					    ca.getObjectStateMember(),
					    "B")));
	insn = insn.append(Insn.create(opc_return));

 	methodAttrs.addElement(new CodeAttribute(pool.addUtf8("Code"),
						 2,				// max stack
						 2,				// max locals
						 firstInsn,		        // instruction stream
						 new ExceptionTable(),		       // exceptions
						 new AttributeVector()));
	
	return ODISetStateMethod;

    }

    /**
     * Reports the change through env.message, then builds a public no-argument void method with
     * the given name whose body is a single return; the one local is this.
     */
    static ClassMethod makeNullMethod(ClassAction ca, FilterEnv env, String methodName) {
	env.message("Modifying class " + ca.classControl().userClassName() +
		    " to contain an empty " + methodName + " method.");
		
	ConstantPool pool = ca.classFile().pool();
	ConstClass thisClass = ca.classFile().className();
	
	AttributeVector methodAttrs = new AttributeVector();
	ClassMethod nullMethod =
            new ClassMethod(ACC_PUBLIC, 
			    pool.addUtf8(methodName),
			    pool.addUtf8("()V"),
			    methodAttrs);
	
	// method body
	Insn firstInsn;
	Insn insn = firstInsn = new InsnTarget();
	
	insn = insn.append(Insn.create(opc_return));
	
	methodAttrs.addElement(
	    new CodeAttribute(pool.addUtf8("Code"), 
			      0,                // max stack
			      1,                // max locals (this)
			      firstInsn,        // instruction stream
			      new ExceptionTable(),               // exceptions
			      new AttributeVector()));
	return nullMethod;
    }

    /**
     * Builds hashCode, which returns the stored hash code field. When a state member exists, the
     * fetch is skipped if the state byte is 0 or more: a state of -1 calls ObjectStore.fetch
     * first, while 0 or 2 goes straight to the return. Without a state member, every call fetches.
     */
    static ClassMethod makeHashCode(ClassAction ca, FilterEnv env) {
        
        ConstantPool pool = ca.classFile().pool();
        ConstClass thisClass = ca.classFile().className();

        AttributeVector methodAttrs = new AttributeVector();
        ClassMethod hashCodeMethod =
            new ClassMethod(ACC_PUBLIC,
                            pool.addUtf8("hashCode"),
                            pool.addUtf8("()I"),
                            methodAttrs);
        
        // method body
        Insn firstInsn;
        Insn insn = firstInsn = new InsnTarget();
        // returnStart is created before it is placed in the chain so the ifge above it can name it
        // as its jump target.
        InsnTarget returnStart = new InsnTarget();

        // If state code is out there, check it first.
        if (ca.getObjectStateMember() != null) {
            insn = insn.append(Insn.create(opc_aload_0));
            // skip the fetch if objectState >= 0
            insn = insn.append(Insn.create(opc_getfield,
                                           pool.addFieldRef(thisClass.asString(),
                                                            ca.getObjectStateMember(),
                                                            "B")));
            insn = insn.append(Insn.create(opc_ifge, returnStart));
        }

        // Fetch the object.
        insn = insn.append(Insn.create(opc_aload_0));
        // fetch consumes this and returns nothing, so the stack is empty at returnStart on both
        // the jump path and the fetch path.
        insn = insn.append(Insn.create(opc_invokestatic,
                                       pool.addMethodRef("com/zenvenix/ObjectStore",
                                                         "fetch",
                                                         "(Lcom/zenvenix/IPersistent;)V")));
        // return this.hashCode;
        insn = insn.append(returnStart);
        insn = insn.append(Insn.create(opc_aload_0));
        insn = insn.append(Insn.create(opc_getfield,
                                       pool.addFieldRef(thisClass.asString(),
                                                        ca.getHashCodeMember(),
                                                        "I")));
        insn = insn.append(Insn.create(opc_ireturn));
        
        methodAttrs.addElement(
            new CodeAttribute(pool.addUtf8("Code"),
                              1,                // max stack
                              1,                // max locals
                              firstInsn,        // instruction stream
                              new ExceptionTable(),               // exceptions
                              new AttributeVector()));
        return hashCodeMethod;
    }
    
    /**
     * Builds a private ODIComputeHashCode that returns the next value from
     * HashPersistent.getNextHashCode; because it is private, clone calls it with invokespecial.
     */
    static ClassMethod makeODIComputeHashCode(ClassAction ca, FilterEnv env) {

        ClassFile cFile = ca.classFile();
        ConstantPool pool = cFile.pool();
        ConstClass thisClass = cFile.className();
        ConstClass superClass = cFile.superName();
        AttributeVector methodAttrs = new AttributeVector();
        ClassMethod hashCodeMethod =
            new ClassMethod(ACC_PRIVATE, 
                            pool.addUtf8("ODIComputeHashCode"),
                            pool.addUtf8("()I"),
                            methodAttrs);

        // Body is very simple, calls HashPersistent.getNextHashCode()
        Insn firstInsn;
        Insn insn = firstInsn = new InsnTarget();
        insn = insn.append(
            Insn.create(opc_invokestatic,
                        pool.addMethodRef("com/zenvenix/util/HashPersistent",
                                          "getNextHashCode",
                                          "()I")));
        insn = insn.append(Insn.create(opc_ireturn));
        methodAttrs.addElement(
            new CodeAttribute(pool.addUtf8("Code"),
                              1,                // max stack
                              1,                // max locals
                              firstInsn,        // instruction stream
                              new ExceptionTable(),               // exceptions
                              new AttributeVector()));
        return hashCodeMethod;
    }


    /**
     * Builds a protected synchronized clone. It runs the same state check and fetch as hashCode,
     * calls the superclass clone, casts the result to this class, and then resets the per-instance
     * fields on the copy before returning it.
     */
    static ClassMethod makeClone(ClassAction ca, FilterEnv env) {
        ClassFile cFile = ca.classFile();
        ConstantPool pool = cFile.pool();
        ConstClass thisClass = cFile.className();
        ConstClass superClass = cFile.superName();
        AttributeVector methodAttrs = new AttributeVector();
        ClassMethod cloneMethod =
            new ClassMethod(ACC_PROTECTED | ACC_SYNCHRONIZED, 
                            pool.addUtf8("clone"),
                            pool.addUtf8("()Ljava/lang/Object;"),
                            methodAttrs);
        Insn firstInsn;
        Insn insn = firstInsn = new InsnTarget();
        InsnTarget cloneStart = new InsnTarget();
        // Fetch unless objectState >= 0
        // The same state test as in hashCode: a state of 0 or above skips the fetch.
        if (ca.getObjectStateMember() != null) {
            insn = insn.append(Insn.create(opc_aload_0));
            insn = insn.append(Insn.create(opc_getfield,
                                           pool.addFieldRef(thisClass.asString(),
                                                            ca.getObjectStateMember(),
                                                            "B")));
            insn = insn.append(Insn.create(opc_ifge, cloneStart));
        }
        insn = insn.append(Insn.create(opc_aload_0));
        insn = insn.append(Insn.create(opc_invokestatic,
                                       pool.addMethodRef("com/zenvenix/ObjectStore",
                                                         "fetch",
                                                         "(Lcom/zenvenix/IPersistent;)V")));
        // Call clone 
        insn = insn.append(cloneStart);
        insn = insn.append(Insn.create(opc_aload_0));
        insn = insn.append(Insn.create(opc_invokespecial,
                                       pool.addMethodRef(superClass.asString(),
                                                         "clone",
                                                         "()Ljava/lang/Object;")));
        // The cast lets the following putfield instructions, which name this class's fields,
        // verify against the copy.
        insn = insn.append(Insn.create(opc_checkcast, thisClass));

        // Give the clone a new hash code
        if( ca.getNeedsHashCode()) {
            // Two dups leave three references on the stack: one is the receiver for
            // ODIComputeHashCode, one is the target of putfield, and the last remains for later
            // steps and areturn. This is the peak that max stack 3 allows for.
            insn = insn.append(Insn.create(opc_dup));
            insn = insn.append(Insn.create(opc_dup));
            insn = insn.append(Insn.create(opc_invokespecial,
                                           pool.addMethodRef(thisClass.asString(),
                                                             "ODIComputeHashCode",
                                                             "()I")));
            insn = insn.append(Insn.create(opc_putfield,
                                           pool.addFieldRef(thisClass.asString(),
                                                            ca.getHashCodeMember(),
                                                            "I")));
        }
        // Nullify the ODIRef if present.
        if (ca.getNeedsODIRefMethods()) {
            // Each optional reset follows the same pattern of dup, push a value, putfield, so
            // exactly one copy reference stays on the stack for the final areturn.
            insn = insn.append(Insn.create(opc_dup));
            insn = insn.append(Insn.create(opc_aconst_null));
            insn = insn.append(Insn.create(opc_putfield,
                                           pool.addFieldRef(thisClass.asString(),
                                                            ca.getRefMember(),
                                                            "Lcom/zenvenix/imp/ObjectReference;")));
        }
        // Reset the object state to 0
        if (ca.getNeedsODIStateMethods()) {
            insn = insn.append(Insn.create(opc_dup));
            insn = insn.append(Insn.create(opc_iconst_0));
            insn = insn.append(Insn.create(opc_putfield,
                                           pool.addFieldRef(thisClass.asString(),
                                                            ca.getObjectStateMember(),
                                                            "B")));
        }

        
        insn = insn.append(Insn.create(opc_areturn));
        methodAttrs.addElement(
            new CodeAttribute(pool.addUtf8("Code"), 
			      3,                // max stack
			      2,                // max locals
			      firstInsn,        // instruction stream
			      new ExceptionTable(),               // exceptions
			      new AttributeVector()));
        // The Exceptions attribute declares CloneNotSupportedException, the same checked exception
        // Object.clone declares, which the superclass clone call may throw.
        methodAttrs.addElement(
            new ExceptionsAttribute(pool.addUtf8("Exceptions"),
                                    pool.addClass("java/lang/CloneNotSupportedException")));
        
        return cloneMethod;
    }
}
