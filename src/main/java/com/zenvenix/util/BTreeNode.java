package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A persistent B-tree node. Keys are kept as fixed-size slots in one byte array, and child or
 * value references in a parallel array. Subclasses supply the key type, the reference type and the
 * dynamic ClassInfo.
 */
abstract public class BTreeNode implements IPersistent
{

  /**
   * The minimum number of entries in a node.
   */
  static int MIN_MAX_ENTRIES = 100; 
  
  // Constants for find operation
  final static int FIND_LESS_THAN_EQUAL = 1;
  final static int FIND_EQUAL = 2;
  final static int FIND_GREATER_THAN_EQUAL = 3;
  final static int FIND_GREATER_THAN = 4;

  //------------------------------------
  // Instance Members

  protected short numEntries = 0;
  protected BTreeImpl btree;
  /**
   * Entry i's key occupies bytes i * keySize to (i + 1) * keySize - 1. Entry i's value is
   * values[i].
   */
  protected byte[] keys;
  protected Reference[] values;
  protected boolean childrenAreLeaves;

  //------------------------------------
  // Transient fields
  private transient ReferenceType referenceTypeTransient;
  private transient KeyType keyTypeTransient;

  //------------------------------------
  // Static Methods & Members

  abstract ReferenceType REFTYPE();

  abstract KeyType KEYTYPE();
  
  /**
   * Constructor that leaves the fields uninitialized.
   */
  public BTreeNode(ClassInfo classInfo)
  {
  }

  public BTreeNode()
  {
  }
    /**
     * Create a new BTreeNode instance.
     * @param btree The b tree this node belongs to.
     */
    public BTreeNode(BTreeImpl btree) {
        this.btree = btree;
    }

  /**
   * Allocate the key and value arrays for this node.
   */
  protected BTreeNode init()
  {
    // Keep track of the keys as a byte stream.
    keys = new byte[ maxEntries() * KEYTYPE().size() ];
    values = REFTYPE().getEmptyArray(maxEntries());
    return this;
  }

  /**
   * Return the ReferenceType to use to reference the children of this
   * non-leaf node.  For non-leaf nodes, the default implementation is
   * to return REFTYPE().  Subclasses may override this method to return
   * a different ReferenceType.
   */
  ReferenceType nonLeafChildRefType() {
      return REFTYPE();
  }

  /**
   * Return the ReferenceType to use to reference the values of this
   * leaf node. For leaf nodes, the default implementation is
   * to return REFTYPE().childLeafType().
   * Subclasses may override this method to return a different ReferenceType.
   */
  ReferenceType leafChildRefType() {
      return REFTYPE().childLeafType();
  }
  
  int headerSize()
  {
      return BTreeNode.HEADER_SIZE;
  }
  

  //-------------------------------------------
  // Code for custom number of entries in a node.
  //-------------------------------------------

  /**
   * Note the maxEntries information is not serialized and is computed on the fly.
   */
  transient short maxEntries = Short.MIN_VALUE;

  /**
   * The max number of entries that are valid for this node.
   */
  static short maxEntries(KeyType keyType, ReferenceType refType) {
    return computeMaxEntries(keyType.size(), refType.size(),
                             HEADER_SIZE,
                             BTreeImpl.PAGE_SIZE);
  }

  /**
   * The max number of entries that are valid for this node.
   */
  short maxEntries() {
      // maxEntries is transient and starts at Short.MIN_VALUE. A negative value means it has not
      // been computed yet for this instance, including after the node is loaded.
      if (maxEntries < 0)
          maxEntries = maxEntries(KEYTYPE(), REFTYPE());
      return maxEntries;
  }

  /**
   * Calculate the maximum number of entries that can be in a buffer
   * based on the size of the keys and values in the buffer, the
   * buffer header size, and the buffer size.
   */
  private static short computeMaxEntries(int keySize, int valueSize,
                                         int headerSize, int pageSize)
  {
      // Each entry takes one key slot plus one value slot. For example, with keySize 8, valueSize
      // 8, headerSize 15 and pageSize 4096, (4096 - 15) / 16 = 255 entries fit. If fewer than
      // MIN_MAX_ENTRIES fit, the count is recomputed for twice the page size, and it must then
      // exceed MIN_MAX_ENTRIES. The result is rounded down to an even number, so 255 becomes 254.
      int sizePerEntry = (keySize + valueSize);
      int result = (pageSize - headerSize) / sizePerEntry;
      if (result < MIN_MAX_ENTRIES)  {
          // Fall back to a doubled page size
          result = (2 * pageSize - headerSize) / sizePerEntry;
          odiAssert (result > MIN_MAX_ENTRIES, "Too few entries");
      }
      
      odiAssert (result <= Short.MAX_VALUE, "Too many entries");
      return (short)((result / 2) * 2);
  }

  /**
   * These sizes must equal those that init and initializeContents allocate, since the arrays are
   * stored embedded at a fixed length.
   */
  static Field[] getDynamicFields(ReferenceType refType, KeyType keyType) {

      // Create a new byte array for keys and Reference array for values.
      // Both should be embedded.

    Field[] fields = {
        Field.createByteArray("keys", 1)
            .makeEmbedded( maxEntries(keyType, refType) * keyType.size() ),
        Field.createReferenceArray("values", 1, refType)
            .makeEmbedded( maxEntries(keyType, refType) ),
    };

    return fields;
  }


  /* Dynamic ClassInfos are cached in a map of
   *    (class name : ClassInfo) entries.
   */

  /**
   * Return the ClassInfo object allocated if one exists; otherwise allocate
   * one, cache it, and then return it.
   */
  static ClassInfo getClassInfo(String name, Field[] fields)
  {
    // Check if a matching entry already exists.
    ClassInfo cf = (ClassInfo)classInfos.get( name);

    if (cf == null)
    {
      // The lookup is repeated under the lock so that two threads missing the cache at once do not
      // both register a ClassInfo for the same name.
      synchronized ( BTreeNode.class)
      {
         // check inside the lock if the class info does not yet exist.
         cf = (ClassInfo)classInfos.get(name);
         if (cf == null)
         {
           // Now create a new classinfo for this object
           cf = createClassInfo( name, fields);
           classInfos.put( name, cf);
         }
      }
    }
    return cf;
  }

  /**
   * Return the ClassInfo for the named class that contains the extra fields.
   */
  static ClassInfo getClassInfo(String className, ReferenceType refType, KeyType keyType) {
          return getClassInfo( className, getDynamicFields(refType, keyType));
  }


  static ClassInfo getClassInfo(Class objClass,ReferenceType refType, KeyType keyType) {
          return getClassInfo( objClass.getName(), refType, keyType);
  }


  /* Return the dynamic ClassInfo of this node class. */
   abstract ClassInfo getClassInfo();

   private static final int HEADER_SIZE = 15 ;
  private static Field[] fields = {
      Field.createShort("numEntries"),
      Field.createClass("btree","com.zenvenix.util.BTreeImpl"),
      Field.createBoolean("childrenAreLeaves"),
    };
 
  /**
   * Static initializers run in textual order, so fields must stay declared above this line.
   * createClassInfo does not use classInfos, so classInfos being declared later is harmless here.
   */
  private static ClassInfo myOdiClassInfoInstance = createClassInfo("com.zenvenix.util.BTreeNode", fields);


  /**
   * A map of class infos for a particular dynamic class.
   */
  private static final Map classInfos = new HashMap(10);
  
  /**
   * Create and register a dynamic ClassInfo for the named class.
   */
  private static synchronized ClassInfo createClassInfo(String className, Field[] fields) {
          ClassInfo _classInfo = ClassInfo.register(ClassInfo.getDynamic( className, fields));
          if (BTreeImpl.debug) {
            System.out.println("[BTREE.DEBUG] createClassInfo: ClassInfo for "
                               + className + " = " + _classInfo + "; Fields: " + printFields(fields));
          }
          return _classInfo;
  }

  private static StringBuffer printFields(Field[] fields) {
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < fields.length; ++i) {
      buff.append(";" + fields[i].getName()
                  + "(type=" + fields[i].getType() + ")");
    }
    return buff;
  }

 ////////////////////////// IPersistent interface implementation //////////////

  /**
   * Read the fields from the Generic object.
   */
  @Override
  public void initializeContents(GenericObject gobject)
  {
    numEntries = gobject.getShortField(1, myOdiClassInfoInstance);
    btree = (BTreeImpl)gobject.getClassField(2, myOdiClassInfoInstance);
    childrenAreLeaves = gobject.getBooleanField(3, myOdiClassInfoInstance);
    // Indices 1..3 above refer to the base ClassInfo (numEntries, btree, childrenAreLeaves).
    // Indices 1 and 2 here refer to the dynamic ClassInfo (keys, values). Both sets must match the
    // order of their Field arrays and the indices used in flushContents.
    keys = (byte[])gobject.getEmbeddedArrayField( 1, getClassInfo(), new byte[ maxEntries() * KEYTYPE().size() ]  );

    values = gobject.getEmbeddedLazyReferenceArrayField(2, getClassInfo(), maxEntries(),  REFTYPE());
  }

  /**
   * Write the fields to the Generic object.
   */
  @Override
  public void flushContents(GenericObject gobject)
  {
      gobject.setShortField(1, this.numEntries, myOdiClassInfoInstance);
      gobject.setClassField(2, this.btree, myOdiClassInfoInstance);
      gobject.setBooleanField(3, this.childrenAreLeaves, myOdiClassInfoInstance);

      gobject.setEmbeddedArrayField(1, this.keys, getClassInfo());
      gobject.setEmbeddedLazyReferenceArrayField(2, this.values, getClassInfo(), REFTYPE());

  }

  /**
   * Reset the fields.
   */
  @Override
  public void clearContents()
  {
    // childrenAreLeaves and the transient fields are not reset.
    this.numEntries = 0;
    this.btree = null;
    this.keys = null;
    this.values = null;
  }




 ////////////////////////// end of IPersistent interface //////////////

 private transient ObjectReference ref;
 public transient byte objectState;

  @Override
  public final ObjectReference ODIgetRef() {
      return this.ref;
  }

  @Override
  public final void ODIsetRef(ObjectReference ref) {
      this.ref = ref;
  }
  
  @Override
  public final byte ODIgetState() {
      return this.objectState;
  }
  
  @Override
  public final void ODIsetState(byte objectState) {
      this.objectState = objectState;
  }

  /**
   * Fetch the object.
   */
  protected final void fetch()
  {
      // A negative objectState means the contents still need to be read. Otherwise nothing is
      // loaded.
      if (objectState < 0)
          ObjectManager.fetch(this);
  }

  /**
   * Dirty the object.
   * Only done when bit 0x0002 of objectState is set.
   */
  protected final void dirty()
  {
     // Only a state with bit 0x0002 set is reported to the ObjectManager. Otherwise the write is
     // not recorded.
     if ( (objectState & 0x0002) != 0 )
       ObjectManager.dirty( this);
  }

  /////////////////////  End of ODI read/write code ///////////////////

  protected void copyEntries(int fromIndex, BTreeNode toNode,
                             int toIndex, int numToCopy) {
      this.fetch();            // Ensure this is valid
      com.zenvenix.ObjectStore.dirty(toNode); // Ensure toNode is dirty
      odiAssert(fromIndex + numToCopy <= this.numEntries,"Bad index");
      int keySize = KEYTYPE().size();
      // System.arraycopy copies overlapping ranges of the same array correctly, which is what lets
      // a node shift its own entries up or down. Only the source range is checked; the caller must
      // make sure toNode has room.
      System.arraycopy(this.keys, fromIndex * keySize,
                       toNode.keys, toIndex * keySize, numToCopy * keySize);
      copyValues(fromIndex, toNode, toIndex, numToCopy);
  }

    private transient int valuesOffset = -1;

    protected void copyValues(int fromIndex, BTreeNode toNode,
			      int toIndex, int numToCopy) {
    System.arraycopy(values, fromIndex, toNode.values, toIndex, numToCopy);
  }

  protected void nullValues(int index, int count) {
      int max = index + count;
      for (int i = index; i < max; i++) {
          values[i] = REFTYPE().NULL();
      }
  }

  /**
   * A slot exactly at numEntries compares as lower than any key. Any index beyond that is an
   * error.
   */
  protected int compareKey(byte[] key, int index)
  {
    this.fetch();
    if (index < numEntries) {
        int keySize = KEYTYPE().size();
        return KEYTYPE().compare(key, keys, index * keySize, btree);
    } else if (index == numEntries) {
        return 1;
    } else {
        throw new FatalInternalException("Bad index");
    }
  }

  /**
   * Both indices must be below their node's entry count. The other node is fetched before its keys
   * are read.
   */
  protected int compareKey(int thisIndex, BTreeNode node, int nodeIndex)
  {
    this.fetch();
    if (thisIndex < numEntries && nodeIndex < node.getNumEntries()) {
        int keySize = KEYTYPE().size();
        com.zenvenix.ObjectStore.fetch(node);
        return KEYTYPE().compare(this.keys, thisIndex * keySize,
			       node.keys, nodeIndex * keySize, btree);
    } else {
        throw new FatalInternalException("Bad index");
    }
  }

  /**
   * Return the first index, starting at index, whose key matches
   * substring, or numEntries if no key matches.
   */
    int findSubstringMatch(int index,
                              byte[] substring,
                              boolean caseInsensitive) {
        this.fetch();
        for (;index < numEntries &&
                 ! KEYTYPE().substringMatch(keys, index * KEYTYPE().size(), substring, caseInsensitive, btree);
             index++)
            ; 
        return index;
    }

  /**
   * Return true if the child at index contains the key+value pair.
   */
  protected boolean compareValue(int index, ObjectReference value, byte[] key) {

    BTreeNode child =  getChildNode(index);
    if (key == null)
      key = getKey( index, null);

    // On a non-leaf node this recurses into the child until a leaf compares the actual key+value
    // pair.
    return (child.find(key, value, FIND_EQUAL) >= 0); // Will compare entire value
  }

  /**
   * Get the key for an index, reusing a key buffer if provided
   * @param index The entry index to get the key from
   * @param keyBuffer A keyBuffer to reuse, this is typically the
   * buffer returned from a previous invocation of getKey.  If null is
   * passed, a new key buffer will be created.
   * @return The key.
   */
  protected byte[] getKey( int index, byte[] keyBuffer)
  {
    this.fetch();
    odiAssert(index < numEntries,"Bad index");
    int keySize = KEYTYPE().size();
    return KEYTYPE().getKey(keys, index * keySize, keyBuffer, btree);
  }


  /**
   * Set a key.
   * @param index Index to set.
   * @param key The key to set.
   */
  protected void setKey( int index, byte[] key)
  {
    dirty();
    int keySize = KEYTYPE().size();
    KEYTYPE().setKey(key, keys, index * keySize, btree);
    if (BTreeImpl.debug)
       System.out.println("Set key " +  keyToString(key)
                          + " at index " + index + "(offset=" + index * keySize + ")");
  }

  protected void deallocate()
  {
    btree.deallocateNode(this);
  }

  /**
   * non-leaf version of remove key
   */
  protected void remove( int index)
  {

    dirty();
    BTreeNode child = getChildNode(index);

    if (BTreeImpl.debug)
        System.out.println("Destroying key at index "+ index+ " for non-leaf node");
    KEYTYPE().destroy( this.keys, index * KEYTYPE().size(),
                       this.getIsLeaf(), this.btree);

    // The key is destroyed and the child released before the following entries shift down over
    // slot index. For example, removing index 2 of 5 copies entries 3..4 to 2..3, clears slot 4,
    // and leaves 4 entries.
    child.deallocate();

    // Shift any values ahead of the removed value down one slot
    if (numEntries > index + 1)
      this.copyEntries(index + 1, this, index, numEntries - index - 1);

    // Null out the last entry.
    this.clearEntries(numEntries - 1, 1);

    // Reduce the number of entries
    numEntries--;

  }
  
  /**
   * Return an iterator on the specified entry
   */
  protected KeyByteIterator keyByteIterator(int index) {
    return new KeyByteIterator(this, index);
  }
  
  /**
   * Iterate over the bytes of a key. 
   * The iterator can be reset to iterate over another entry.
   */
  static class KeyByteIterator extends ByteIterator
  {
      protected KeyType.ByteIterator keyItr;
      protected BTreeNode node;

      /**
       * Initialize an iterator for a particular index.
       */
      protected KeyByteIterator(BTreeNode node, int index) { 
        this.reset(node, index);
      }

    /**
     * @return true if there are more bytes that defined the key.
     */
    @Override
    public boolean hasNext()
    { return this.keyItr.hasNext();
    }

    /**
     * @return the next byte defining the key.
     */
    @Override
    public byte next()
    { return this.keyItr.next();
    }

    /**
     * Reset this iterator to iterate over an entry of a node.
     */    
    protected void reset(BTreeNode node,
                         int index)
    { this.node = node;
      // The node is fetched before its keys array is read. Entry index starts at byte keySize *
      // index.
      ObjectStore.fetch( node);
      this.keyItr = node.KEYTYPE().getByteIterator( node.keys, node.KEYTYPE().size() * index, node.btree);

      this.keyItr.reset();

    }    
  }
  

  /**
   * Find an exact match of a key by binary search, returning -9999 if
   * the key is not present.  If not found, lastLow[0] is set to the
   * index that the key would belong in.
   */
  final int findMatchingKey(byte[] key, int low, int high, int /*OUT*/ [] lastLow) {
    if (BTreeImpl.debug) {
      System.out.println("Looking for key " 
                         + keyToString(key)
                         + " in range [ "
                         + low + "," + high + "]");
    }

    // When low passes high, low is the index where the key would be inserted. For example,
    // searching [10,20,30] for 25 ends with low = 2, high = 1. With duplicate keys, any one of the
    // equal entries may be returned, not necessarily the first.
    if ( low > high) { // Not found
      lastLow[0] = low;  // to be used for finding ranges
      return -9999; // find range
    }
    int mid = (low+high)/2;
    int compare = compareKey(key, mid);
    if (compare < 0) {
        return findMatchingKey(key, low, mid-1, lastLow);
    } else if (compare > 0) {
        return findMatchingKey(key, mid+1, high, lastLow);
    } else {
        if (BTreeImpl.debug)
            System.out.println("Found match at " + mid);
        return mid;
    }
  }

  /**
   * Find a key with the specified search criteria, returning the index
   * such that compareKey(key, key[index]) matches.  Return values:
   * <ul>
   * <li>FIND_EQUAL</li> returns key[index] == key, or a negative value if not found
   * <li>FIND_GREATER_THAN_EQUAL</li> returns key[index] >= key
   * <li>FIND_LESS_THAN_EQUAL</li> returns key[index] <= key
   * <li>FIND_GREATER_THAN</li> returns -9999
   * </ul>
   * @param key The key to use for the find.
   * @param operation The find operation, as defined above.
   * @return The index.
   */
  final int find(byte[] key, int operation) {
    this.fetch();
    int[] lastLow = new int[] { 0 };
    int pos = findMatchingKey(key, 0, numEntries-1, lastLow);

    if (BTreeImpl.debug)
            System.out.println("Key "+ keyToString(key) + " found at index "+ pos);

    // FIND_GREATER_THAN always yields -9999, whether or not the key is present.
    if (operation == FIND_GREATER_THAN)
      return -9999;  // Find range.

    if (pos >= 0) return pos;

    if (operation == FIND_EQUAL)
       return(pos); // note this will be less than 0

    return findRange(lastLow[0], key, operation);
  }

  /**
   * Find a key+value pair with the specified search criteria.
   * Searches for a set of key+value pairs which match the specified
   * key, and returns the index of the exact key+value pair if found
   * or -9999 if not found.  If the operation is FIND_LESS_THAN_EQUAL or
   * FIND_GREATER_THAN_EQUAL and no exact match exists, the index of
   * the key range which would contain the specified key+value is
   * returned.
   * @param key The key to use for the find.
   * @param value The value to use for the find.
   * @param operation The find operation, as defined above.
   * @return The index.
   */
  int find(byte[] key, ObjectReference value, int operation) {
    this.fetch();
    int[] lastLow = new int[] {0};
    int pos = findMatchingKey(key, 0, numEntries - 1, lastLow);
    
    if (BTreeImpl.debug) 
        System.out.println("Key "+ keyToString(key) + " found at index "+ pos +
                           " Now searching for Reference "
                           + value );
    if (BTreeImpl.debug && value != null) {
        System.out.println("REference is "
                           + ((ObjectManager)value.getPlacement().getSession()).findObject(value));
    }

    if (operation == FIND_GREATER_THAN)
      pos = -9999;  // Find range.

    if (pos >= 0) { // found a key match, now match the value
        
        int exact = -1;
        int l = 0;
        int h = 0;
        // check for exact match
        for (h = pos; h < numEntries && compareKey( key, h) == 0; h++)
        {
          if (compareValue(h, value, key)) {
            exact = h;
            break;
          }
        }
        if ( exact < 0) {
          for (l = pos - 1; l >= 0 && compareKey( key, l) == 0; l--) {
            if (compareValue(l, value, key)) {
              exact = l;
              break;
            }
          }
        }
        
        if (exact < 0)
        {
          switch ( operation)
          {
            case FIND_GREATER_THAN :
            case FIND_GREATER_THAN_EQUAL:
                return h;
            case FIND_LESS_THAN_EQUAL:
                return l;
            case FIND_EQUAL:
                return -9999; // not found
            default:
            break;
          }
        }
        else {
            // valid exact match key+value pair
            return (operation != FIND_GREATER_THAN) ? exact : -9999;
        }
    }
    if (operation == FIND_EQUAL)
       return -9999; // not found
    return findRange(lastLow[0], key, operation);
  }

  /**
   * Called after not finding a key belonging to a range calculate the correct index
   * @param l The index above where the item should belong.
   * @param key The key to use for the find.
   * @param operation The find operation, as defined above.
   * @return The range index. 
   */
  private int findRange(int l, byte[] key, int operation) {
    // take care of case where match is above or beyond end of current list of entries

    boolean isAbove = (l >= numEntries) || (compareKey( key, l) < 0);

    // l is the insertion point left by findMatchingKey, and isAbove means the key sorts below
    // entry l or l is past the end. For example, with keys [10,20,30]: key 25 gives l = 2, so
    // LESS_THAN_EQUAL returns 1 and GREATER_THAN_EQUAL returns 2. Key 35 gives l = 3, so they
    // return 2 and 3. A result of -1 or numEntries means no such entry exists.
    if (operation == FIND_LESS_THAN_EQUAL)
      return (isAbove) ? l-1 : l;
    
    else { // FIND_GREATER_THAN_EQUAL
      return (isAbove) ? l :l+1;
    }
  }



  /**
   * Shift the entries from index up by one and set the value at index.
   */
  void insertValue(ObjectReference value, int index)
  {

    // shift entries
    odiAssert(index <= this.numEntries,"Bad index");
    // This only makes room and stores the value; the caller must set the key and increase
    // numEntries.
    if (index < numEntries)
      this.copyEntries(index,this,index+1,numEntries -index);
    setValue(index, value);

  }

  /**
   * Fetch the nth child, and set its key within this node
   */
  void insertKey(byte[] key, int index) {
      // The key argument is not used; the key is taken from the child already stored at index.
      BTreeNode child = getChildNode(index);
      updateKey(index, child);
  }

  /**
   * Update the key in this class based on its child node.
   */
  protected void updateKey(int childIndex, BTreeNode child) {
      this.dirty();
      int keySize = KEYTYPE().size();
      // The parent key at childIndex is always a copy of the child's first key (slot 0).
      // validateKey reports a mismatch when checkValue is set.
      System.arraycopy(child.keys, 0, this.keys, childIndex * keySize, keySize);
  }

  /**
   * Update the value in this class after return from insertion.
   * Does nothing by default.
   */
  protected void updateValue(int index, Reference value) {
  }

  final boolean insert(byte[] key, ObjectReference value, int index)
  {
      this.fetch();
      // A full node is left untouched and false is returned, so the caller has to split or
      // redistribute before retrying.
      if (numEntries == btree.getMaxNodeEntries()) {
          return false;
      } else {
          odiAssert(index <= this.numEntries,"Bad index");

          this.dirty();

          // The order of these steps matters. The shift opens slot index, and setValue stores the
          // child reference there. insertKey and updateInsertedValue then resolve the child
          // through values[index], so they must run after setValue. Until insertKey overwrites it,
          // the key at index is a stale copy of the entry that was shifted up.
          shiftEntries(index);
          setValue(index, value);
          numEntries++;
          insertKey(key, index);
          updateInsertedValue(index);
          if (BTreeImpl.debug)
              System.out.println("Inserted value "
                                 + value + " at index "
                                 + index + "; values[i]="
                                 + values[index] );
          return true;
      }
  }

  /**
   * Update an inserted value.  Override this for custom
   * non-leaf values
   * @param index The index of the value pair.
   */
  protected void updateInsertedValue(int index) {
      BTreeNode valueNode = getChildNode(index);
      valueNode.updateAfterInsert(this, index);
  }

  void updateAfterInsert(BTreeNode parent, int parentIndex) {
  }

  /**
   * After the shift, slot index still duplicates the entry that moved up, until the caller
   * overwrites it.
   */
  final void shiftEntries(int index) {
      // shift entries
      if (index < this.numEntries)
          this.copyEntries(index, this, index + 1, numEntries - index);
  }

  /**
   * Move a block of entries from one node to another
   * @param fromIndex The index in this node from which entries are
   * being moved.
   * @param toNode The node to which to move the entries.
   * @param toIndex The index in <code>toNode</code> in which to move
   * the entries.
   * @param numToMove The number of entries to move.
   */
  final void moveEntries( int fromIndex, BTreeNode toNode,
                          int toIndex, int numToMove)
  {
      // For example, with this node at 5 entries, toNode at 3, fromIndex 0, toIndex 1 and
      // numToMove 2: toNode's entries 1..2 move to 3..4, this node's 0..1 go into toNode's 1..2,
      // this node's 2..4 shift to 0..2, and slots 3..4 are cleared. The counts end at 3 and 5.
      // Moving within one node is rejected because these copies would overwrite each other.
      this.fetch();
      com.zenvenix.ObjectStore.dirty(toNode);
      odiAssert(this != toNode,"Move to this");

      // Make room for entries.
      if (toNode.numEntries > toIndex)
          toNode.copyEntries( toIndex, toNode, toIndex + numToMove,
                              toNode.numEntries - toIndex);

      // Move entries
      this.copyEntries( fromIndex, toNode, toIndex, numToMove);

      // Shift up any entries left after movement
      if ( fromIndex + numToMove < this.numEntries)
      {
          this.copyEntries( fromIndex + numToMove, this, fromIndex,
                            this.numEntries - fromIndex - numToMove);
      }

      // Null out and reduce the number of entries
      this.clearEntries( this.numEntries - numToMove, numToMove);
      this.numEntries -= numToMove;
      toNode.numEntries += numToMove;
  }
  
  boolean compareLeafEntry(byte[] key, boolean compareValue, ObjectReference value, int index) {
    throw new FatalInternalException("can not compareLeafEntry for non-leaf nodes");
  }

  /**
   * This does not fetch; callers such as getChildNode fetch first.
   */
  protected Reference getChildReference(int index) {
      return values[index];
  }

  /**
   * Return the child node at the specified entry index.
   */
  protected Object getValue(int index) {
    return getChildNode(index);
  }

  /**
   * Store a reference to the value at the index, or the null
   * reference if the value is null.
   */
  protected void setValue(int index, ObjectReference value) {
      this.dirty();
      // A null reference is stored as the reference type's own null, never as a Java null.
      values[index] =
          ObjRefUtils.isNull(value)
              ? REFTYPE().NULL()
              : REFTYPE().getReference(value);
      if (BTreeImpl.debug) {
          System.out.println("Set value "
                             + ((ObjectManager)value.getPlacement().getSession()).findObject(value)
                             + " as lazy ref="
                             + values[index] + " at index " + index +
                             " in node with lazyref=" +
                             REFTYPE().getReference(this) );
      }
  }



  public BTreeNode getChildNode(int childIndex) {
      this.fetch();
      // The typecode is chosen from childrenAreLeaves, so that flag must be correct before any
      // child is resolved.
      return (BTreeNode) this.getChildReference(childIndex).resolve(btree.cluster,
                                                                    childrenAreLeaves
                                                                        ? btree.leafNodeAFTypecode
                                                                        : btree.nonLeafNodeAFTypecode);
  }


  /**
   * Print out the entries of this node and its children.
   * @param stream The stream on which the output should be sent.
   */
  protected void printContents( PrintStream stream, int level)
  {
    this.fetch();
    byte[] keyBuffer = new byte[KEYTYPE().size()];
    for (int i = 0; i < numEntries; i++) {
      for (int j = 0; j < level; j++) {
        stream.print("  ");
      }
      stream.print(i+": "+ keyToString(this.getKey(i, keyBuffer)));
      Reference value = getChildReference(i);
      stream.println(" => ("+value+")");
      this.getChildNode(i).printContents(stream, level+1);
    }
  }

  /**
   * Check that the contents of the b tree+ node appear to be valid.
   */
  boolean checkValid(PrintStream stream, BTreeCheckValidInfo info)
  {
    // A null info marks the outermost call, which starts a fresh walk. Only that call, at the top
    // node, compares the item count with btree.size().
    this.fetch();
    if (info == null) {
        info = new BTreeCheckValidInfo(stream);
        info.prevLeaf = btree.getTop();
    }

    validateNumEntries(info);

    validateClassName(info);

    validateLinks(info);

    for (int i=0; i < numEntries; i++)
    {
      validateKey(info, i);

      validateChildren(stream, info, i);
    }
    // Slots between numEntries and maxEntries must hold null values.
    for (int i = numEntries; i < maxEntries; i++) {
        validateValue(info, i);
    }
    if ( this == btree.getTop()) {
      if ( btree.size() != info.nItems) {
        info.assertFailure( "Found "+ info.nItems+ " items but size is " + btree.size());
      }
    }
    return info.ok;
  }

  void validateNumEntries(BTreeCheckValidInfo info) {
      odiAssert(info != null,"BTreeCheckValidInfo argument must not be null");
      int maxEntries = btree.getMaxNodeEntries();
      // Every node except the top must be at least half full. For example, with a maximum of 254
      // the minimum is 127. The top node may be empty.
      int minEntries = (this == btree.getTop()) ? 0 : maxEntries / 2;
      if (numEntries < minEntries || numEntries > maxEntries) {
          info.assertFailure("Node has "+ numEntries+ " entries");
      }
      if ( this == btree.getTop()) {
          if ( btree.size() < btree.getMaxNodeEntries()) {
              info.odiAssert( this.getIsLeaf(), "Single node is not leaf" );
          }
      }
  }

  void validateClassName(BTreeCheckValidInfo info) {
      odiAssert(info != null,"BTreeCheckValidInfo argument must not be null");
      String name = this.getClass().getName();
      if (!name.equals(BTreeNodeFactory.newNodeClassName( btree, this, false))) {
          info.assertFailure("Node class is "+ this.getClass().getName() +
                             " but should be " + BTreeNodeFactory.newNodeClassName(btree, this, false));
      }
  }

  void validateLinks(BTreeCheckValidInfo info) {
  }

  void validateKey(BTreeCheckValidInfo info, int i) {
      odiAssert(info != null,"BTreeCheckValidInfo argument must not be null");
      // validate entry orders should return ints
      int compare = compareKey(info.lastKey, i);
      if (compare > 0) {
          info.assertFailure("Key " + keyToString(info.lastKey)
                             + " appears before key " + keyToString(getKey(i, null)));
      } else if (compare < 0) {
          if (info.checkValue && i == 0) {
              info.assertFailure("Parent key "
                          + keyToString(info.lastKey) + " does not match first child key "+ keyToString(getKey(i, null) ) );
          }

      } else { // compare == 0
          if (!btree.getDuplicateKeys()) {
              if (i != 0) {
                  info.assertFailure( "Key "+ keyToString(info.lastKey)+
                                             " is duplicated");
              }
          } else {
              if (getIsLeaf() && info.checkValue && info.lastKeyValues.contains(getValue(i))) {
                  info.assertFailure("Duplicate entry for key "
                                     + keyToString(getKey(i,null)) +
                                     ", value" +getValue(i));
              }
          }
      }
      info.lastKey = getKey( i, null);
      // lastKeyValues only collects values for the current run of equal keys, so it is reset
      // whenever the key changes.
      if (compare != 0) {
          info.lastKeyValues.clear();
      }
  }

  void validateChildren(PrintStream stream, BTreeCheckValidInfo info, int i) {
      odiAssert(info != null,"BTreeCheckValidInfo argument must not be null");
      BTreeNode child = getChildNode(i);
      child.checkValid(stream, info);
  }

  void validateValue(BTreeCheckValidInfo info, int i) {
      info.odiAssert( getValue(i) == null,
                      "Value beyond node length was not null." );
  }
   
  final void clear()
  {
      this.dirty();
      // The entries are cleared while numEntries still covers them, and only then is the count
      // reset.
      clearEntries(0, numEntries); 
    
      // Set numEntries to 0
      numEntries = 0;
  }
  
  /**
   * Return the setting of the childrenAreLeaves field.
   * @return The setting of the childrenAreLeaves field: 'true' if children
   * are leaf nodes; 'false' for non-leaf nodes within the b tree.
   */
  final public boolean getChildrenAreLeaves()
  {
    return this.childrenAreLeaves;
  }

  /**
   * Set the childrenAreLeaves field.
   * @param value 'true' if this node's children are leaf nodes,
   * false otherwise.
   */
  final public void setChildrenAreLeaves(boolean value)
  {
    this.childrenAreLeaves = value;
  }

  /**
   * Return 'true' if this object is a leaf node, 'false' otherwise.
   * The default implementation returns false to indicate that this node
   * is not a leaf node.  Leaf nodes should override this method to
   * return 'true'.
   */
  public boolean getIsLeaf()
  {
    return false;
  }



  /**
   * Return the number of entries within the current node.
   * @return The number of entries within this node.
   */
  final public int getNumEntries()
  {
    this.fetch();
    return numEntries;
  }

  /**
   * Set the number of entries.  For internal use only.
   * @param value The new number of entries
   */
  final void setNumEntries(short value)
  {
    this.dirty();
    numEntries = value;
  }

  /**
   * Clear a number of entries.
   * @param index The first index to clear.
   * @param numToClear The number of entries to clear.
   */
  void clearEntries(int index, int numToClear)
  {
    this.dirty();
    // Each slot is overwritten through the key type with the shared zero-length key, and its value
    // is set to REFTYPE().NULL().
    int max = index + numToClear;
    for (int i = index; i < max; i++) {
        setKey(i, nullKey);
    }
    nullValues(index, numToClear);
  }

  private static byte[] nullKey = new byte[0];
  
  /**
   * Convert a key as a set of bytes to a printable string.
   */
  static String keyToString(byte[] key)
    {
        // Masking with 0xFF keeps negative bytes from sign-extending. For example, {0x0A,
        // (byte)0xFF} prints as "0x0aff".
        StringBuffer buffer = new StringBuffer(2 + key.length * 2);
        buffer.append("0x");
        for (int j = 0; j < key.length; j++) {
            int b = key[j] & 0xFF;
            buffer.append(Character.forDigit(b >>> 4, 16));
            buffer.append(Character.forDigit(b & 0xF, 16));
        }
        return buffer.toString();
    }

  /**
   * This check runs whether or not Java assertions are enabled.
   */
  static void odiAssert(boolean test, String failureMessage) {
      if (!test) {
          throw new FatalInternalException(failureMessage);
      }
  }

  /**
   * Compare two keys as unsigned bytes, treating bytes beyond the
   * length of a key as 0.
   */
  public static int compareKeys(byte[] key1, int offset1, int length1,
                                byte[] key2, int offset2, int length2) {
      // Bytes are compared unsigned and the shorter key is padded with zeros. For example, 0x80
      // against 0x7F gives 128 - 127 = 1, and {1} equals {1,0}.
      int b1,b2;
      int max = (length1 > length2) ? length1 : length2;
      for (int i = 0; i < max; i++) {
          b1 = (i < length1) ? key1[offset1 + i] : 0;
          b2 = (i < length2) ? key2[offset2 + i] : 0;
          if (b1 != b2) {
              return (b1 & 0xFF) - (b2 & 0xFF);
          }
      }
      return 0;
  }

  /**
   * Copy a key into buf, allocating a new buffer if buf is null or too
   * small.  Bytes of buf beyond the key are set to 0.
   */
  static byte[] dupKey(byte[] key, int offset, int length, byte[] buf) {
    // A buffer that is large enough is reused, and its bytes past length are zeroed. For example,
    // length 3 into an 8-byte buffer zeroes bytes 3..7. The returned array may therefore be longer
    // than the key.
    if (buf == null || length > buf.length) {
      buf = new byte[length];
    }
    copyKey(key, offset, length, buf, 0, buf.length);
    return buf;
  }

  static void copyKey(byte[] src, int srcIndex, int srcLength, 
  /*OUT*/ byte[] dst, int dstIndex, int dstLength) {
    odiAssert(srcLength <= dstLength, "Source too long" );
    System.arraycopy( src, srcIndex, dst, dstIndex, srcLength );
    if (srcLength < dstLength) {
        for (int i = srcLength; i < dstLength; i++) {
            dst[dstIndex + i] = 0;
        }
    }
  }
  
  /**
   * Trailing zero bytes are not counted, which matches compareKeys treating missing bytes as zero.
   * For example, {5,0,7,0,0} has length 3.
   */
  static int keyLength(byte key[]) {
    for (int i = key.length-1; i >= 0; --i) {
      if (key[i] != 0) {
        return i+1;
      }
    }
    return 0;
  }
  
  static int keyLength(byte key[], int offset, int length) {
    // The result is measured from offset, not from the start of the array.
    for (int i = offset+length-1; i >= offset; --i) {
      if (key[i] != 0) {
        return i-offset+1;
      }
    }
    return 0;
  }

}
