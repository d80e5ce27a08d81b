/*
 * Builds B-tree nodes whose class is picked by a (ReferenceType, KeyType) pair, separately for
 * inner and leaf nodes. Each pair maps to a nested class whose name encodes the two enumerated
 * values. Two LazyMapMap instances hold one factory per pair, and each factory finds its class by
 * that name with Class.forName and then creates instances reflectively. The node classes decode
 * their own class name in instance initializers to recover the ref and key types and fetch class
 * info. A static block registers eight standard pairs when the class loads, and createTopNode
 * builds a throwaway inner node before making the leaf top node.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ReferenceType;

import java.lang.reflect.Constructor;

/**
 * Every factory operation is static; because the constructor is private, instance is the only
 * object of this type.
 */
public class BTreeNodeFactory {
    private BTreeNodeFactory() {}

    public static BTreeNodeFactory instance = new BTreeNodeFactory();

    /**
     * A leaf request returns a node typed by the parent's leafChildRefType, otherwise one typed by
     * nonLeafChildRefType; both use the parent's KEYTYPE, so children keep the parent's key
     * layout.
     */
    public static BTreeNode createNode(BTreeImpl btree, BTreeNode parent, boolean isLeaf) {
        return isLeaf ? createLeafNode(btree, parent) : createNonLeafNode(btree, parent);
    }

    /**
     * Reports the class name createNode would produce for the same arguments without creating a
     * node; the inner-node branch resolves to the private overload taking ReferenceType and
     * KeyType.
     */
    public static String newNodeClassName(BTreeImpl btree, BTreeNode parent, boolean isLeaf) {
        return isLeaf
            ? newLeafNodeClassName(parent.leafChildRefType(), parent.KEYTYPE(), btree)
            : newNodeClassName(parent.nonLeafChildRefType(), parent.KEYTYPE(), btree);
    }

    public static BTreeNode createTopNode(BTreeImpl btree) {

        // create a dummy node just to initialize this REF/KEY combination
        newNode(btree.getTopNodeType(), btree.getKeyType(), null);
        // This leaf goes through the BTreeImpl constructor and then init(), unlike the dummy
        // above, which passes a null tree and so gets the no-arg constructor and no init(); the
        // dummy object itself is dropped.
        return newLeafNode(btree.getTopNodeType(), btree.getKeyType(), btree);
    }

    static BTreeNode createNonLeafNode(BTreeImpl btree, BTreeNode parent) {
        return newNode(parent.nonLeafChildRefType(), parent.KEYTYPE(), btree);
    }

    static BTreeLeafNode createLeafNode(BTreeImpl btree, BTreeNode parent) {
        return newLeafNode(parent.leafChildRefType(), parent.KEYTYPE(), btree);
    }

    /**
     * The third lookup argument is null; the createNew overrides below do not read it. A null
     * btree selects the dummy path in the factory's createNode.
     */
    private static BTreeNode newNode(ReferenceType refType, KeyType keyType, BTreeImpl btree) {
        return ((AbstractNodeFactory) nodeFactories.get(refType, keyType, null))
            .createNode(btree);
    }

    /**
     * The cast holds because leafNodeFactories builds only LeafNodeFactoryImpl, whose names
     * resolve to the BTreeLeafNode__ref_ classes, all extending BTreeLeafNodeImpl.
     */
    private static BTreeLeafNode newLeafNode(ReferenceType refType, KeyType keyType,
        BTreeImpl btree) {
        return (BTreeLeafNode) ((AbstractNodeFactory) leafNodeFactories.get(refType, keyType, null))
            .createNode(btree);
    }

    /**
     * Returns the class held by the pair's factory, so the name matches what newNode instantiates
     * for the same pair.
     */
    private static Class newNodeClass(ReferenceType refType, KeyType keyType, BTreeImpl btree) {
        return ((AbstractNodeFactory) nodeFactories.get(refType, keyType, null)).getNodeClass();
    }

    private static String newNodeClassName(ReferenceType refType, KeyType keyType,
        BTreeImpl btree) {
        return newNodeClass(refType, keyType, btree).getName();
    }

    /**
     * Returns the runtime class of the factory object stored for the pair, not the node class that
     * factory creates.
     */
    private static Class factoryClass(ReferenceType refType, KeyType keyType) {
        return nodeFactories.get(refType, keyType, null).getClass();
    }

    private static String newLeafNodeClassName(ReferenceType refType, KeyType keyType,
        BTreeImpl btree) {
        return newLeafNodeClass(refType, keyType, btree).getName();
    }

    private static Class newLeafNodeClass(ReferenceType refType, KeyType keyType,
        BTreeImpl btree) {
        return ((AbstractNodeFactory) leafNodeFactories.get(refType, keyType, null)).getNodeClass();
    }

    /**
     * Leaf counterpart of factoryClass, reading leafNodeFactories.
     */
    private static Class leafFactoryClass(ReferenceType refType, KeyType keyType) {
        return leafNodeFactories.get(refType, keyType, null).getClass();
    }

    //--------------------- INITIALIZATION OF THE BTREE FACTORIES ---------------------//

    private static LazyMapMap nodeFactories = new NodeFactoryMap();
    /**
     * Keyed by the same pairs as nodeFactories, but its entries come from createLeafNodeFactory,
     * so the two maps never share a factory.
     */
    private static LazyMapMap leafNodeFactories = new LeafNodeFactoryMap();

    /**
     * The override receives both keys as Object and passes them on to createNodeFactory; the third
     * argument is ignored.
     */
    static class NodeFactoryMap extends LazyMapMap { //DEFAULT

        public Object createNew(Object refType, Object keyType, Object[] ignored) {
            return createNodeFactory(refType, keyType);
        }
    }

    static class LeafNodeFactoryMap extends LazyMapMap { //DEFAULT

        public Object createNew(Object refType, Object keyType, Object[] ignored) {
            return createLeafNodeFactory(refType, keyType);
        }
    }

    /**
     * Casts the untyped keys to their enum types, so a key of another type throws
     * ClassCastException. The new factory resolves its node class at once, so a missing class
     * fails here, not at node creation.
     */
    static AbstractNodeFactory createNodeFactory(Object refType, Object keyType) {
        ReferenceType _refType;
        _refType = _refType = (ReferenceType) refType;
        KeyType _keyType = (KeyType) keyType;
        return new NodeFactoryImpl(_refType, _keyType);
    }

    /**
     * Same as createNodeFactory, but the factory resolves the BTreeLeafNode__ref_ class for the
     * pair.
     */
    static AbstractNodeFactory createLeafNodeFactory(Object refType, Object keyType) {
        ReferenceType _refType;
        _refType = _refType = (ReferenceType) refType;
        KeyType _keyType = (KeyType) keyType;
        return new LeafNodeFactoryImpl(_refType, _keyType);
    }

    // ----------- Utility methods to help us find the right class to install ----------
    // extract the value of the RefType enum from a class name
    private static int extractRefEnum(Class clazz) {
        // Example: for ...$BTreeNode__ref_2__key_3 the text from just after "__ref_" up to "__key"
        // is "2"; a segment that is not digits makes parseInt throw NumberFormatException.
        String className = clazz.getName();
        int start = className.indexOf("__ref_");
        int end = className.indexOf("__key");
        // A class whose name lacks the generated pattern, such as a further subclass under another
        // name, stops here.
        if (start == -1 || end == -1) {
            throw new FatalInternalException("invalid node factory class " + className);
        }
        start += 6; // length("__ref_")
        return Integer.parseInt(className.substring(start, end));
    }

    // extract the value of the KeyType enum from a class name
    private static int extractKeyEnum(Class clazz) {
        String className = clazz.getName();
        // The key value runs from just after "__key_" to the end of the name, so the suffix must
        // be digits only: "...__key_3" gives 3.
        int start = className.indexOf("__key_");
        int end = className.length();
        if (start == -1) {
            throw new FatalInternalException("invalid node factory class " + className);
        }
        start += 6; // length("__key_")
        return Integer.parseInt(className.substring(start, end));
    }

    // create a classname from the int enum values for the refType and keyType
    private static String makeNodeClassName(int refEnum, int keyEnum) {
        // Uses '$' because Class.forName expects the binary name of a nested class; refEnum 1 and
        // keyEnum 4 name BTreeNode__ref_1__key_4 below.
        return "com.zenvenix.util.BTreeNodeFactory$BTreeNode__ref_" + refEnum + "__key_" + keyEnum;
    }

    private static String makeLeafNodeClassName(int refEnum, int keyEnum) {
        return "com.zenvenix.util.BTreeNodeFactory$BTreeLeafNode__ref_" + refEnum + "__key_" + keyEnum;
    }

    // given a refEnum and a keyEnum, find the corresponding BTreeNode class
    private static Class findNodeClass(int refEnum, int keyEnum) {
        try {
            // A pair with no matching nested class, or a class that fails to load, surfaces as
            // FatalInternalException with the cause's text appended.
            return Class.forName(makeNodeClassName(refEnum, keyEnum));
        } catch (Exception e) {
            throw new FatalInternalException(
                "Can not locate node class for ref=" + refEnum + " and key=" + keyEnum + ":" + e);
        }
    }

    // given a refEnum and a keyEnum, find the corresponding BTreeLeafNode class
    private static Class findLeafNodeClass(int refEnum, int keyEnum) {
        try {
            // Same lookup as findNodeClass, against the leaf class names.
            return Class.forName(makeLeafNodeClassName(refEnum, keyEnum));
        } catch (Exception e) {
            throw new FatalInternalException(
                "Can not locate node class for ref=" + refEnum + " and key=" + keyEnum + ":" + e);
        }
    }

    // create an instance of a BTreeNode given Class
    private static BTreeNode newNodeInstance(Class nodeClass, BTreeImpl btree) {
        try {
            // getConstructor finds only a public constructor whose single parameter is exactly
            // BTreeImpl; each generated class declares one. An exception thrown inside the
            // constructor arrives wrapped and is rewrapped below.
            Constructor ctor = nodeClass.getConstructor(BTreeImpl.class);
            return (BTreeNode) ctor.newInstance(btree);
        } catch (Exception e) {
            throw new FatalInternalException(
                "Can not create new node class " + nodeClass.getName() + ":" + e);
        }
    }

    private static BTreeNode newNodeInstance(Class nodeClass) {
        try {
            // Class.newInstance needs a public no-arg constructor, which each generated class
            // provides.
            return (BTreeNode) nodeClass.newInstance();
        } catch (Exception e) {
            throw new FatalInternalException(
                "Can not create new node class " + nodeClass.getName() + ":" + e);
        }
    }

    //-------------------- Node Factory Implementation Classes -------------------//

    // use this factory when creating a node
    // it uses the enum values to find the correct class to use
    public static class NodeFactoryImpl extends AbstractNodeFactory {
        /**
         * Resolved once in the constructor, so every createNode call for this pair reuses the same
         * class.
         */
        private final Class nodeClass;

        NodeFactoryImpl(ReferenceType refType, KeyType keyType) { //DEFAULT
            // figure out the class of the node that we create
            nodeClass = findNodeClass(refType.getEnumeratedValue(), keyType.getEnumeratedValue());
        }

        /**
         * A null tree yields a bare instance from the no-arg constructor with no init(); otherwise
         * the node receives the tree and the result of init() is returned.
         */
        public final BTreeNode createNode(BTreeImpl btree) {
            if (btree == null) { //dummy call
                return newNodeInstance(nodeClass);
            }
            return newNodeInstance(nodeClass, btree).init();
        }

        public final Class getNodeClass() {
            return nodeClass;
        }
    }

    // use this factory when creating a leaf node
    public static class LeafNodeFactoryImpl extends AbstractNodeFactory {
        private final Class nodeClass;

        LeafNodeFactoryImpl(ReferenceType refType, KeyType keyType) { //DEFAULT
            // figure out the class of the node that we create
            nodeClass = findLeafNodeClass(refType.getEnumeratedValue(), keyType.getEnumeratedValue());
        }

        /**
         * Mirrors NodeFactoryImpl.createNode; newLeafNode casts the result to BTreeLeafNode.
         */
        public final BTreeNode createNode(BTreeImpl btree) {
            if (btree == null) { //dummy call
                return newNodeInstance(nodeClass);
            }
            return newNodeInstance(nodeClass, btree).init();
        }

        public final Class getNodeClass() {
            return nodeClass;
        }
    }

    // all classes derive from this.  They add constructors.  This
    // abstract class add overrides.
    public static abstract class BTreeNodeImpl extends BTreeNode {
        /**
         * Instance initializers run in text order after super() returns, so _refType and _keyType
         * are set before cinfo reads them, and all three are still null while the BTreeNode
         * constructor runs.
         */
        private final transient ReferenceType _refType;
        {
            // getClass() returns the concrete generated subclass, so its name supplies the ref
            // value; instantiating this class under another name fails in extractRefEnum.
            _refType = ReferenceType.getReferenceType(extractRefEnum(getClass()));
        }
        private final transient KeyType _keyType;
        {
            _keyType = KeyType.getKeyType(extractKeyEnum(getClass()));
        }
        private final transient ClassInfo cinfo;
        {
            // Looks up class info with the two values just decoded, so the field order above must
            // stay as it is.
            cinfo = BTreeNode.getClassInfo(getClass(), _refType, _keyType);
        }

        final ClassInfo getClassInfo() {
            return cinfo;
        }

        protected BTreeNodeImpl() {
            super();
        }

        protected BTreeNodeImpl(ClassInfo cinfo) {
            super(cinfo);
        }

        protected BTreeNodeImpl(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }

        /**
         * Final overrides report the types decoded from the class name, whichever constructor was
         * used.
         */
        public final KeyType KEYTYPE() {
            return _keyType;
        }

        public final ReferenceType REFTYPE() {
            return _refType;
        }
    }
    /**
     * Leaf counterpart of BTreeNodeImpl, with the same initialization order and name decoding but
     * class info from BTreeLeafNode.getClassInfo.
     */
    public static abstract class BTreeLeafNodeImpl extends BTreeLeafNode {
        private final transient ReferenceType _refType;
        {
            _refType = ReferenceType.getReferenceType(extractRefEnum(getClass()));
        }
        private final transient KeyType _keyType;
        {
            _keyType = KeyType.getKeyType(extractKeyEnum(getClass()));
        }
        private final transient ClassInfo linfo;
        {
            // Needs _refType and _keyType from the two initializers above, which run first.
            linfo = BTreeLeafNode.getClassInfo(getClass(), _refType, _keyType);
        }

        final ClassInfo getClassInfo() {
            return linfo;
        }

        protected BTreeLeafNodeImpl() {
            super();
        }

        protected BTreeLeafNodeImpl(ClassInfo cinfo) {
            super(cinfo);
        }

        protected BTreeLeafNodeImpl(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }

        public final KeyType KEYTYPE() {
            return _keyType;
        }

        public final ReferenceType REFTYPE() {
            return _refType;
        }
    }

    //---------------- Set up the required BTreeNode factories ---------------//

    static {
        // bootstrap 8 standard combinations
        bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.KEY_4BYTE);
        bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.KEY_8BYTE);
        bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.VARKEY_4BYTEREF);
        bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.VARKEY_8BYTEREF);
        bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.KEY_4BYTE);
        bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.KEY_8BYTE);
        bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.VARKEY_4BYTEREF);
        bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.VARKEY_8BYTEREF);
    }

    // Bootstrap helpers that force the loading of the standard combinations of ref/key-types
    // specifically calls BTreeNode.getClassInfo of the appropriate node classes
    private static void bootstrap(ReferenceType refType, KeyType keyType) {
        // Builds the same names that findNodeClass and findLeafNodeClass resolve, so class info is
        // registered under the names the factories later load. A pair whose enumerated values have
        // no matching nested class would fail in findNodeClass when its factory is first built.
        String nodeClass =
            makeNodeClassName(refType.getEnumeratedValue(), keyType.getEnumeratedValue());
        BTreeNode.getClassInfo(nodeClass, refType, keyType);
        String leafNodeClass =
            makeLeafNodeClassName(refType.getEnumeratedValue(), keyType.getEnumeratedValue());
        // Each pair registers both its inner and its leaf class name.
        BTreeLeafNode.getClassInfo(leafNodeClass, refType, keyType);
    }

    //--------------------- Here's the definitions of the BTreeNodes -------------------//

    public static class BTreeNode__ref_1__key_1 extends BTreeNodeImpl {
        /**
         * Public no-arg constructor, reached through Class.newInstance on the dummy path when
         * createNode gets a null tree.
         */
        public BTreeNode__ref_1__key_1() {
            super();
        }

        public BTreeNode__ref_1__key_1(ClassInfo cinfo) {
            super(cinfo);
        }

        /**
         * Called reflectively through getConstructor(BTreeImpl.class), so it must stay public with
         * exactly this parameter type.
         */
        public BTreeNode__ref_1__key_1(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    /**
     * The name suffixes are parsed back by extractRefEnum and extractKeyEnum, so renaming any of
     * these classes breaks both factory lookup and the instance initializers.
     */
    public static class BTreeNode__ref_1__key_2 extends BTreeNodeImpl {
        public BTreeNode__ref_1__key_2() {
            super();
        }

        public BTreeNode__ref_1__key_2(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeNode__ref_1__key_2(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    public static class BTreeNode__ref_1__key_3 extends BTreeNodeImpl {
        public BTreeNode__ref_1__key_3() {
            super();
        }

        public BTreeNode__ref_1__key_3(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeNode__ref_1__key_3(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    public static class BTreeNode__ref_1__key_4 extends BTreeNodeImpl {
        public BTreeNode__ref_1__key_4() {
            super();
        }

        public BTreeNode__ref_1__key_4(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeNode__ref_1__key_4(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }

    /**
     * Classes for ref value 2 follow the same three-constructor layout as those for ref value 1.
     */
    public static class BTreeNode__ref_2__key_1 extends BTreeNodeImpl {
        public BTreeNode__ref_2__key_1() {
            super();
        }

        public BTreeNode__ref_2__key_1(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeNode__ref_2__key_1(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    public static class BTreeNode__ref_2__key_2 extends BTreeNodeImpl {
        public BTreeNode__ref_2__key_2() {
            super();
        }

        public BTreeNode__ref_2__key_2(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeNode__ref_2__key_2(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    public static class BTreeNode__ref_2__key_3 extends BTreeNodeImpl {
        public BTreeNode__ref_2__key_3() {
            super();
        }

        public BTreeNode__ref_2__key_3(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeNode__ref_2__key_3(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    public static class BTreeNode__ref_2__key_4 extends BTreeNodeImpl {
        public BTreeNode__ref_2__key_4() {
            super();
        }

        public BTreeNode__ref_2__key_4(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeNode__ref_2__key_4(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }

    // LEAF CLASSES

    public static class BTreeLeafNode__ref_1__key_1 extends BTreeLeafNodeImpl {
        /**
         * Leaf classes are looked up through makeLeafNodeClassName, so each must match that name
         * exactly.
         */
        public BTreeLeafNode__ref_1__key_1() {
            super();
        }

        public BTreeLeafNode__ref_1__key_1(ClassInfo cinfo) {
            super(cinfo);
        }

        /**
         * Used by LeafNodeFactoryImpl.createNode with a non-null tree, after which init() runs.
         */
        public BTreeLeafNode__ref_1__key_1(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    public static class BTreeLeafNode__ref_1__key_2 extends BTreeLeafNodeImpl {
        public BTreeLeafNode__ref_1__key_2() {
            super();
        }

        public BTreeLeafNode__ref_1__key_2(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeLeafNode__ref_1__key_2(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    public static class BTreeLeafNode__ref_1__key_3 extends BTreeLeafNodeImpl {
        public BTreeLeafNode__ref_1__key_3() {
            super();
        }

        public BTreeLeafNode__ref_1__key_3(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeLeafNode__ref_1__key_3(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    public static class BTreeLeafNode__ref_1__key_4 extends BTreeLeafNodeImpl {
        public BTreeLeafNode__ref_1__key_4() {
            super();
        }

        public BTreeLeafNode__ref_1__key_4(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeLeafNode__ref_1__key_4(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }

    /**
     * Leaf classes for ref value 2 complete the eight leaf combinations, matching the eight inner
     * classes above.
     */
    public static class BTreeLeafNode__ref_2__key_1 extends BTreeLeafNodeImpl {
        public BTreeLeafNode__ref_2__key_1() {
            super();
        }

        public BTreeLeafNode__ref_2__key_1(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeLeafNode__ref_2__key_1(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    public static class BTreeLeafNode__ref_2__key_2 extends BTreeLeafNodeImpl {
        public BTreeLeafNode__ref_2__key_2() {
            super();
        }

        public BTreeLeafNode__ref_2__key_2(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeLeafNode__ref_2__key_2(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    public static class BTreeLeafNode__ref_2__key_3 extends BTreeLeafNodeImpl {
        public BTreeLeafNode__ref_2__key_3() {
            super();
        }

        public BTreeLeafNode__ref_2__key_3(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeLeafNode__ref_2__key_3(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
    /**
     * Key value 4 is the highest suffix declared; a larger key value has no class and fails in
     * findLeafNodeClass.
     */
    public static class BTreeLeafNode__ref_2__key_4 extends BTreeLeafNodeImpl {
        public BTreeLeafNode__ref_2__key_4() {
            super();
        }

        public BTreeLeafNode__ref_2__key_4(ClassInfo cinfo) {
            super(cinfo);
        }

        public BTreeLeafNode__ref_2__key_4(BTreeImpl btreeImpl) {
            super(btreeImpl);
        }
    }
}
