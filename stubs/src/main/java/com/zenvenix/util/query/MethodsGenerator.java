// Stand-in for the object store's query code generator (com.zenvenix.util.query.MethodsGenerator),
// written from QueryEvalTree, the query evaluation nodes and util.Path, and from the code that
// QPT's expression nodes emit: it collects the predicates, field getters and invariant expressions
// of a query, gives each an index, and builds a Methods subclass that evaluates them.
// The class is written with the served class-file library (com.sun.jdo...enhancer.classfile):
// one method per collected expression, with the element under test in local 1 (QPT.ThisRef loads
// it with aload_1) and one field per free variable (QPT.FreeVariableRef reads it from the generated
// object in local 0); predicate, getField and expression dispatch on the index, bind copies the
// free variable values into the fields.
package com.zenvenix.util.query;

import com.sun.jdo.api.persistence.enhancer.classfile.AttributeVector;
import com.sun.jdo.api.persistence.enhancer.classfile.ClassField;
import com.sun.jdo.api.persistence.enhancer.classfile.ClassFile;
import com.sun.jdo.api.persistence.enhancer.classfile.ClassMethod;
import com.sun.jdo.api.persistence.enhancer.classfile.CodeAttribute;
import com.sun.jdo.api.persistence.enhancer.classfile.ConstantPool;
import com.sun.jdo.api.persistence.enhancer.classfile.ExceptionTable;
import com.sun.jdo.api.persistence.enhancer.classfile.Insn;
import com.sun.jdo.api.persistence.enhancer.classfile.InsnTarget;
import com.sun.jdo.api.persistence.enhancer.classfile.InsnUtils;
import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MethodsGenerator {

    private static final String METHODS_CLASS = "com/zenvenix/util/query/Methods";
    private static final String BINDINGS_CLASS = "com/zenvenix/util/query/FreeVariableBindings";

    /**
     * Class files are written as version 49.0: ldc of a class constant needs it, and below 50 the
     * JVM verifies by type inference, so no stack map frames are needed.
     */
    private static final int CLASS_MAJOR_VERSION = 49;

    private static final int ACC_PUBLIC = 0x0001;
    private static final int ACC_PRIVATE = 0x0002;
    private static final int ACC_FINAL = 0x0010;
    private static final int ACC_SUPER = 0x0020;

    private static int s_classCounter = 0;

    private final FreeVariables m_freeVariables;
    private final Class m_elementType;
    private final Vector m_predicates = new Vector();
    private final Vector m_getFields = new Vector();
    private final Vector m_expressions = new Vector();

    public MethodsGenerator(FreeVariables freeVariables, Class elementType) {
        m_freeVariables = (freeVariables == null) ? new FreeVariables() : freeVariables;
        m_elementType = elementType;
    }

    /**
     * Adds a boolean expression of the element; returns the index to pass to Methods.predicate.
     */
    public int addPredicate(QPT.Expr expr) {
        m_predicates.addElement(expr);
        return m_predicates.size() - 1;
    }

    /**
     * Adds a value of the element, such as an index path; returns the index to pass to
     * Methods.getField.
     */
    public int addGetField(QPT.Expr expr) {
        m_getFields.addElement(expr);
        return m_getFields.size() - 1;
    }

    /**
     * Adds an expression that does not depend on the element; returns the index to pass to
     * Methods.expression.
     */
    public int addExpression(QPT.Expr expr) {
        m_expressions.addElement(expr);
        return m_expressions.size() - 1;
    }

    /**
     * Builds the Methods class in a QueryClassLoader under the given loader and returns an unbound
     * instance of it.
     */
    public Methods createInstance(ClassLoader classLoader) {
        String className;
        synchronized (MethodsGenerator.class) {
            className = "com/zenvenix/util/query/GeneratedMethods" + (++s_classCounter);
        }
        ClassFile classFile = new ClassFile(className, METHODS_CLASS);
        classFile.setAccessFlags(ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        ConstantPool pool = classFile.pool();
        String elementVMName = Utilities.getClassVMName(m_elementType);
        String elementSig = "L" + elementVMName + ";";

        // One field per free variable, read by FreeVariableRef and written by bind.
        Enumeration names = m_freeVariables.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Class type = (Class) m_freeVariables.get(name);
            classFile.addField(new ClassField(ACC_PRIVATE, pool.addUtf8(name),
                                              pool.addUtf8(Utilities.getClassSignature(type)),
                                              new AttributeVector()));
        }

        addConstructor(classFile);

        for (int i = 0; i < m_predicates.size(); i++) {
            QPT.Expr expr = (QPT.Expr) m_predicates.elementAt(i);
            Insn first = new InsnTarget();
            Insn insn = expr.getInstructions(first, classFile, true);
            insn.append(Insn.create(172));                                 // ireturn
            addMethod(classFile, ACC_PRIVATE, "predicate" + i, "(" + elementSig + ")Z", first, 2);
        }
        for (int i = 0; i < m_getFields.size(); i++) {
            QPT.Expr expr = (QPT.Expr) m_getFields.elementAt(i);
            Insn first = new InsnTarget();
            Insn insn = expr.getInstructions(first, classFile, false);
            insn = box(insn, expr.getResultType(), pool);
            insn.append(Insn.create(176));                                 // areturn
            addMethod(classFile, ACC_PRIVATE, "getField" + i, "(" + elementSig + ")Ljava/lang/Object;", first, 2);
        }
        for (int i = 0; i < m_expressions.size(); i++) {
            QPT.Expr expr = (QPT.Expr) m_expressions.elementAt(i);
            Insn first = new InsnTarget();
            Insn insn = expr.getInstructions(first, classFile, false);
            insn = box(insn, expr.getResultType(), pool);
            insn.append(Insn.create(176));                                 // areturn
            addMethod(classFile, ACC_PRIVATE, "expression" + i, "(" + elementSig + ")Ljava/lang/Object;", first, 2);
        }

        addDispatch(classFile, "predicate", "(ILjava/lang/Object;)Z", "(" + elementSig + ")Z",
                    m_predicates.size(), elementVMName, true, 172);
        addDispatch(classFile, "getField", "(ILjava/lang/Object;)Ljava/lang/Object;",
                    "(" + elementSig + ")Ljava/lang/Object;", m_getFields.size(), elementVMName, true, 176);
        addDispatch(classFile, "expression", "(I)Ljava/lang/Object;",
                    "(" + elementSig + ")Ljava/lang/Object;", m_expressions.size(), elementVMName, false, 176);
        addBind(classFile);

        byte[] bytes;
        try {
            bytes = classFile.getBytes();
        } catch (IOException e) {
            throw new FatalInternalException("Could not write the query methods class: " + e);
        }
        // minor_version at bytes 4-5, major_version at bytes 6-7
        bytes[4] = 0;
        bytes[5] = 0;
        bytes[6] = (byte) (CLASS_MAJOR_VERSION >> 8);
        bytes[7] = (byte) CLASS_MAJOR_VERSION;

        QueryClassLoader loader = new QueryClassLoader(classLoader);
        try {
            Class methodsClass = loader.addClass(className.replace('/', '.'), bytes);
            return (Methods) methodsClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new FatalInternalException("Could not create the query methods class: " + e);
        } catch (LinkageError e) {
            throw new FatalInternalException("Could not load the query methods class: " + e);
        }
    }

    private void addConstructor(ClassFile classFile) {
        ConstantPool pool = classFile.pool();
        Insn first = new InsnTarget();
        Insn insn = first.append(Insn.create(42));                         // aload_0
        insn = insn.append(Insn.create(183, pool.addMethodRef(METHODS_CLASS, "<init>", "()V")));
        insn.append(Insn.create(177));                                     // return
        addMethod(classFile, ACC_PUBLIC, "<init>", "()V", first, 1);
    }

    /**
     * The public entry point: compares the index with each collected one and calls its method,
     * passing the element cast to the element type (or null for expressions); an unknown index
     * goes to Methods.noSuchIndex.
     */
    private void addDispatch(ClassFile classFile, String name, String signature, String targetSig,
                             int count, String elementVMName, boolean withElement, int returnOp) {
        ConstantPool pool = classFile.pool();
        String className = classFile.className().asString();
        Insn first = new InsnTarget();
        Insn insn = first;
        for (int i = 0; i < count; i++) {
            InsnTarget next = new InsnTarget();
            insn = insn.append(Insn.create(27));                           // iload_1
            insn = insn.append(InsnUtils.integerConstant(i, pool));
            insn = insn.append(Insn.create(160, next));                    // if_icmpne
            insn = insn.append(Insn.create(42));                           // aload_0
            if (withElement) {
                insn = insn.append(Insn.create(44));                       // aload_2
                insn = insn.append(Insn.create(192, pool.addClass(elementVMName)));   // checkcast
            } else {
                insn = insn.append(Insn.create(1));                        // aconst_null
            }
            insn = insn.append(Insn.create(183, pool.addMethodRef(className, name + i, targetSig)));
            insn = insn.append(Insn.create(returnOp));
            insn = insn.append(next);
        }
        insn = insn.append(Insn.create(27));                               // iload_1
        insn = insn.append(Insn.create(184, pool.addMethodRef(METHODS_CLASS, "noSuchIndex", "(I)V")));
        insn = insn.append(Insn.create(returnOp == 172 ? 3 : 1));          // iconst_0 or aconst_null
        insn.append(Insn.create(returnOp));
        addMethod(classFile, ACC_PUBLIC, name, signature, first, withElement ? 3 : 2);
    }

    /**
     * bind(FreeVariableBindings): each free variable field takes the bound value, unboxed for a
     * primitive type. The bindings were checked against the free variables by QueryEvalTree.
     */
    private void addBind(ClassFile classFile) {
        ConstantPool pool = classFile.pool();
        String className = classFile.className().asString();
        Insn first = new InsnTarget();
        Insn insn = first;
        Enumeration names = m_freeVariables.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Class type = (Class) m_freeVariables.get(name);
            insn = insn.append(Insn.create(42));                           // aload_0
            insn = insn.append(Insn.create(43));                           // aload_1
            insn = insn.append(Insn.create(18, pool.addString(name)));     // ldc
            insn = insn.append(Insn.create(182, pool.addMethodRef(BINDINGS_CLASS, "get",
                                                                  "(Ljava/lang/Object;)Ljava/lang/Object;")));
            insn = unbox(insn, type, pool);
            insn = insn.append(Insn.create(181, pool.addFieldRef(className, name, Utilities.getClassSignature(type))));
        }
        insn.append(Insn.create(177));                                     // return
        addMethod(classFile, ACC_PUBLIC, "bind", "(L" + BINDINGS_CLASS + ";)V", first, 2);
    }

    private static final Class[] PRIMITIVES = {
        boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class };
    private static final String[] WRAPPERS = {
        "java/lang/Boolean", "java/lang/Byte", "java/lang/Character", "java/lang/Short",
        "java/lang/Integer", "java/lang/Long", "java/lang/Float", "java/lang/Double" };
    private static final String[] UNBOX_METHODS = {
        "booleanValue", "byteValue", "charValue", "shortValue", "intValue", "longValue", "floatValue", "doubleValue" };

    private static int primitiveIndex(Class type) {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i] == type)
                return i;
        }
        return -1;
    }

    /**
     * A primitive result becomes its wrapper object; a void result becomes null.
     */
    private static Insn box(Insn insn, Class type, ConstantPool pool) {
        if (type == void.class)
            return insn.append(Insn.create(1));                            // aconst_null
        int i = primitiveIndex(type);
        if (i < 0)
            return insn;
        String sig = "(" + Utilities.getClassSignature(type) + ")L" + WRAPPERS[i] + ";";
        return insn.append(Insn.create(184, pool.addMethodRef(WRAPPERS[i], "valueOf", sig)));
    }

    private static Insn unbox(Insn insn, Class type, ConstantPool pool) {
        int i = primitiveIndex(type);
        if (i < 0)
            return insn.append(Insn.create(192, pool.addClass(type.isArray()
                                                              ? Utilities.getClassSignature(type)
                                                              : Utilities.getClassVMName(type))));
        insn = insn.append(Insn.create(192, pool.addClass(WRAPPERS[i])));
        return insn.append(Insn.create(182, pool.addMethodRef(WRAPPERS[i], UNBOX_METHODS[i],
                                                              "()" + Utilities.getClassSignature(type))));
    }

    private static void addMethod(ClassFile classFile, int access, String name, String signature,
                                  Insn first, int maxLocals) {
        ConstantPool pool = classFile.pool();
        CodeAttribute code = new CodeAttribute(pool.addUtf8("Code"), maxStack(first), maxLocals, first,
                                               new ExceptionTable(), new AttributeVector());
        AttributeVector attributes = new AttributeVector();
        attributes.addElement(code);
        classFile.addMethod(new ClassMethod(access, pool.addUtf8(name), pool.addUtf8(signature), attributes));
    }

    /**
     * The stack depth in words, followed through the instructions in their written order. At a
     * join the depth carried from the instruction before is never less than on the other path in
     * the code the expression nodes emit (a branch yields its value on both paths), so the
     * result is an upper bound.
     */
    private static int maxStack(Insn first) {
        int depth = 0;
        int max = 0;
        for (Insn insn = first; insn != null; insn = insn.next()) {
            depth -= insn.nStackArgs();
            if (depth < 0)
                depth = 0;
            depth += insn.nStackResults();
            if (depth > max)
                max = depth;
        }
        return max;
    }
}
