/*
 * Stores sorted byte-array keys with their values in a B-tree whose nodes live in pages named by a
 * long dbk and reached only through a buffer supply. A parsed node is cached on its buffer's
 * m_cachedState. Reads fetch pages read-only, while every write re-fetches the page for update,
 * changes the node, stores it back in m_cachedState and then calls doneUpdateBuffer with the
 * transaction number. Inserts and removes recurse from the root and report splits or emptied
 * children back to the parent, which adjusts its separator entries; a root split rebuilds the root
 * in place, so the root dbk is fixed for the tree's life. Iterators keep only the current key and
 * value and search again from the root on every step; an optional secondary tree is given the
 * transaction number before each change and run after leaf changes.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeKeyNotFoundException;
import com.bradetec.mtstorage.BTreeValueNotFoundException;

import java.io.IOException;
import java.util.ArrayList;

final class BTree{
  /**
   * Page of the root node; assigned only by the constructors, since root splits rebuild the root
   * on the same page, so getTreeDbk stays valid after any insert.
   */
  private long              m_rootDbk;
  private Logger            m_logger;
  /**
   * Every page read, allocation, write-back and release goes through this supply; node objects are
   * cached on its buffers.
   */
  private BTreeAbstractBufferSupply m_bufferSupply;
  /**
   * True means put replaces the stored value; false means each key collects several values, added
   * and stepped through one by one.
   */
  private boolean           m_noDuplicates;
  /**
   * When set, it receives the transaction number before each mutating call, and its exec() status
   * after a leaf change tells whether a secondary tree was created or modified.
   */
  private BTreeSecondary    m_secondary;

  /**
   * used to create a new BTree
   * we choose to create and store first root node from withing BTree
   */
  public BTree(Logger logger, 
        BTreeSecondary secondary, 
        boolean noDuplicates, 
        BTreeAbstractBufferSupply bufferSupply,
        long transactionNum, 
        long useThisDbk) throws IOException{
    m_logger = logger;
    m_noDuplicates = noDuplicates;
    m_bufferSupply = bufferSupply;
    m_secondary = secondary;//may be null!
    // create the root node 
    AllocatedNode allocatedRoot = allocateLeaf(transactionNum, useThisDbk);
    BTreeAbstractNode root = allocatedRoot.m_node;
    m_rootDbk = allocatedRoot.m_buffer.m_dbk;
    root.initializeRoot(true);
    // Same write protocol as everywhere below: attach the changed node to the buffer, then commit
    // it under the transaction.
    allocatedRoot.m_buffer.m_cachedState = root;
    bufferSupply.doneUpdateBuffer(allocatedRoot.m_buffer, transactionNum);
  }

  public BTree(Logger logger, 
        BTreeSecondary secondary, 
        long dbk, 
        BTreeAbstractBufferSupply bufferSupply) throws  IOException{
    m_logger = logger;
    m_bufferSupply = bufferSupply;
    m_secondary = secondary;
    m_rootDbk = dbk;
    // retrieve the root node
    BTreeAbstractNode root = nodeFromDbk(dbk, false).m_node;
    m_noDuplicates = root.getUniqueIndex();
  }

  boolean isUnique(){
    return m_noDuplicates;
  }

  long getTreeDbk(){
    return m_rootDbk;
  }

  /**
   * Follows getNextLevelDbk(key) from the root down to the one leaf that can hold the key, then
   * lets that leaf look up the value, passing valueBuffer through.
   */
  byte[] get(byte[] key, byte[] valueBuffer) throws IOException{
    BTreeAbstractNode subTree = nodeFromDbk(m_rootDbk, false).m_node;
    while(!(subTree instanceof BTreeLeafNode)){
      long dbk = ((BTreeNode)subTree).getNextLevelDbk(key);
      subTree = nodeFromDbk(dbk, false).m_node;
    }
    return subTree.getValue(key, valueBuffer);
  }

  /**
   * The first call positions the iterator; later calls move it one entry on, from the stored
   * current key and value.
   */
  void advance(BTreeIteratorState iterator) throws IOException{
    if( iterator.getAfterLast()){
      throw new IOException("Tried to advance the iterator over the edge.");
    }
    if( !iterator.isInitialized()){
      if(iterator.isReverse()){
        if( iterator.hasInitialKey()){
          // equalOk is true so that the initial key itself is included when it exists.
          initIteratorBackward(iterator.getInitialKey(), iterator, true);
        } else 
          initIteratorBackward(iterator);
      } else {
        if( iterator.hasInitialKey())
          initIteratorForward(iterator.getInitialKey(), iterator, true);
        else 
          initIteratorForward(iterator);
      }
      return;
    }
    // With unique keys each key has one value, so the next entry is simply the next strictly
    // greater (or smaller) key, found by a fresh search.
    if( m_noDuplicates){
      if(iterator.isReverse())
        initIteratorBackward(iterator.getCurrentKey(), iterator, false);
      else
        initIteratorForward(iterator.getCurrentKey(), iterator, false);
      return;
    }
    if( iterator.isReverse())
      advanceIteratorBackward(iterator);
    else 
      advanceIteratorForward(iterator);
  }

  /**
   * Finds the first key at or after the current one. A different key means the current key is
   * gone, so the iterator moves to the new key's first value. The same key means the next value of
   * that key is wanted; when getNextValue throws, the key has no value after the current one and
   * the search restarts strictly after the key.
   */
  private void advanceIteratorForward(BTreeIteratorState iterator) throws IOException{
    byte[] currentKey = iterator.getCurrentKey();
    BTreeAbstractNode tree = nodeFromDbk(m_rootDbk, false).m_node;
    // The iterator's own key buffer is reused as the search key, so every field is reset,
    // including m_isInfinite, which initIteratorBackward(iterator) sets to true.
    iterator.m_keyBuffer.m_buffer = currentKey;
    iterator.m_keyBuffer.m_length = (currentKey != null ? currentKey.length : 0);
    iterator.m_keyBuffer.m_offset = 0;
    iterator.m_keyBuffer.m_isNull = (currentKey == null);
    iterator.m_keyBuffer.m_isInfinite = false;
    KeyLocation keyLocation = findGreaterKeyLocation(tree, iterator.m_keyBuffer, true);
    if( keyLocation == null){ // end of the scan
      iterator.setAfterLast();
      return;
    }
    BTreeLeafNode leaf = (BTreeLeafNode)nodeFromDbk(keyLocation.m_dbk, false).m_node;
    byte[] nextKey = keyFromBuffer(leaf.getKey(keyLocation.m_position));
    if( !BTreeKeyBuffer.keysEqual(nextKey, currentKey)){
      iterator.setCurrentKey(nextKey);
      iterator.setCurrentValue(leaf.getFirstEntryValue(keyLocation.m_position, new byte[8]));
    } else {
      try{
        iterator.setCurrentValue(leaf.getNextValue(keyLocation.m_position, iterator.getCurrentValue(), new byte[8]));
      } catch(BTreeValueNotFoundException e){
        initIteratorForward(currentKey, iterator, false);
      }
    }
  }
            
  /**
   * Mirror of advanceIteratorForward: looks for the last key at or before the current one and
   * walks a key's values from last to first with getPrevValue, falling back to the strictly
   * smaller key when the current value was the first.
   */
  private void advanceIteratorBackward(BTreeIteratorState iterator) throws IOException{
    byte[] currentKey = iterator.getCurrentKey();
    BTreeAbstractNode tree = nodeFromDbk(m_rootDbk, false).m_node;
    iterator.m_keyBuffer.m_buffer = currentKey;
    iterator.m_keyBuffer.m_length = (currentKey != null ? currentKey.length : 0);
    iterator.m_keyBuffer.m_offset = 0;
    iterator.m_keyBuffer.m_isNull = (currentKey == null);
    iterator.m_keyBuffer.m_isInfinite = false;
    KeyLocation keyLocation = findSmallerKeyLocation(tree, iterator.m_keyBuffer, true);
    if( keyLocation == null){ // end of the scan
      iterator.setAfterLast();
      return;
    }
    BTreeLeafNode leaf = (BTreeLeafNode)nodeFromDbk(keyLocation.m_dbk, false).m_node;
    byte[] prevKey = keyFromBuffer(leaf.getKey(keyLocation.m_position));
    if( !BTreeKeyBuffer.keysEqual(prevKey, currentKey)){
      iterator.setCurrentKey(prevKey);
      // Backward order enters a key at its last value, so the values of each key come out in
      // reverse.
      iterator.setCurrentValue(leaf.getLastEntryValue(keyLocation.m_position, new byte[8]));
    } else {
      try{
        iterator.setCurrentValue(leaf.getPrevValue(keyLocation.m_position, iterator.getCurrentValue(), new byte[8]));
      } catch(BTreeValueNotFoundException e){
        initIteratorBackward(currentKey, iterator, false);
      }
    }
  }

  /**
   * Places the iterator on the largest key below key (or equal to it when equalOk), at that key's
   * last value; no such key ends the scan.
   */
  private void initIteratorBackward(byte[] key, BTreeIteratorState iterator, boolean equalOk) throws IOException{
    BTreeAbstractNode tree = nodeFromDbk(m_rootDbk, false).m_node;
    iterator.m_keyBuffer.m_buffer = key;
    iterator.m_keyBuffer.m_length = (key != null ? key.length : 0);
    iterator.m_keyBuffer.m_offset = 0;
    iterator.m_keyBuffer.m_isNull = (key == null);
    iterator.m_keyBuffer.m_isInfinite = false;
    KeyLocation keyLocation = findSmallerKeyLocation(tree, iterator.m_keyBuffer, equalOk);
    if( keyLocation == null){ // end of the scan
      iterator.setAfterLast();
      return;
    }
    BTreeLeafNode leaf = (BTreeLeafNode)nodeFromDbk(keyLocation.m_dbk, false).m_node;
    iterator.setCurrentKey(keyFromBuffer(leaf.getKey(keyLocation.m_position)));
    iterator.setCurrentValue(leaf.getLastEntryValue(keyLocation.m_position, new byte[8]));
  }

  /**
   * Places the iterator on the smallest key above key (or equal to it when equalOk), at its first
   * value.
   */
  private void initIteratorForward(byte[] key, BTreeIteratorState iterator, boolean equalOk) throws IOException{
    BTreeAbstractNode tree = nodeFromDbk(m_rootDbk, false).m_node;
    iterator.m_keyBuffer.m_buffer = key;
    iterator.m_keyBuffer.m_length = (key != null ? key.length : 0);
    iterator.m_keyBuffer.m_offset = 0;
    iterator.m_keyBuffer.m_isNull = (key == null);
    iterator.m_keyBuffer.m_isInfinite = false;
    KeyLocation keyLocation = findGreaterKeyLocation(tree, iterator.m_keyBuffer, equalOk);
    if( keyLocation == null){ // end of the scan
      iterator.setAfterLast();
      return;
    }
    BTreeLeafNode leaf = (BTreeLeafNode)nodeFromDbk(keyLocation.m_dbk, false).m_node;
    BTreeKeyBuffer.BufferKey keyBuffer = leaf.getKey(keyLocation.m_position);
    // An infinite key is not a real entry; reaching it means there is nothing further to visit.
    if( !keyBuffer.m_isInfinite){
      iterator.setCurrentKey(keyFromBuffer(keyBuffer));
      iterator.setCurrentValue(leaf.getFirstEntryValue(keyLocation.m_position, new byte[8]));
    } else iterator.setAfterLast();
  }

  /**
   * In a leaf the answer is the leaf's own position, or null when -1. In an inner node the search
   * goes into the child that covers key; when that child holds nothing smaller, the answer is the
   * last key of the child to its left. For example, if key maps to child 2 and every key there is
   * at least key, the result is the last key of child 1. At child 0 the null goes up, so the
   * parent tries its own left neighbour.
   */
  private KeyLocation findSmallerKeyLocation(BTreeAbstractNode tree, 
                                             BTreeKeyBuffer.BufferKey key, 
                                             boolean equalOk) throws IOException{
    if( tree instanceof BTreeLeafNode){
      int position;
      if( equalOk)
        position = tree.getKeySmallerEqualPosition(key);
      else
        position = tree.getKeySmallerPosition(key);
      if( position != -1){
        return new KeyLocation(position, tree.m_dbk);
      }
      return null;
    }
    int nextLevelPosition = ((BTreeNode)tree).getNextLevelPosition(key);
    long dbk = ((BTreeNode)tree).getNextLevelDbk(nextLevelPosition);
    KeyLocation keyLocation = findSmallerKeyLocation(nodeFromDbk(dbk, false).m_node, key, equalOk);
    if( keyLocation != null) return keyLocation;
    // Keys in the left neighbour are all below key, so its last key is the nearest smaller one.
    if( nextLevelPosition > 0){
      dbk = ((BTreeNode)tree).getNextLevelDbk(nextLevelPosition-1);
      return findLastKeyLocation(nodeFromDbk(dbk, false).m_node);
    }
    return null;
  }

  /**
   * Mirror of findSmallerKeyLocation: when the covering child has no greater key, the result is
   * the first key of the next child, if this node has one.
   */
  private KeyLocation findGreaterKeyLocation(BTreeAbstractNode tree, 
                                             BTreeKeyBuffer.BufferKey key, 
                                             boolean equalOk) throws IOException{
    if( tree instanceof BTreeLeafNode){
      int position;
      if( equalOk)
        position = tree.getKeyGreaterEqualPosition(key);
      else
        position = tree.getKeyGreaterPosition(key);
      if( position != -1){
        BTreeKeyBuffer.BufferKey keyFound = tree.getKey(position);
        // Landing on the infinite key means no real key lies after key in the tree.
        if( keyFound.m_isInfinite) 
          return null;
        return new KeyLocation(position, tree.m_dbk);
      }
      return null;
    }
    int nextLevelPosition = ((BTreeNode)tree).getNextLevelPosition(key);
    long dbk = ((BTreeNode)tree).getNextLevelDbk(nextLevelPosition);
    KeyLocation keyLocation = findGreaterKeyLocation(nodeFromDbk(dbk, false).m_node, key, equalOk);
    if( keyLocation != null) 
      return keyLocation;
    if( nextLevelPosition+1 < tree.getNumEntries()){
      dbk = ((BTreeNode)tree).getNextLevelDbk(nextLevelPosition+1);
      return findFirstKeyLocation(nodeFromDbk(dbk, false).m_node);
    }
    return null;
  }

  /**
   * Follows the last child pointer at each level; in an empty leaf the position comes out as -1.
   */
  private KeyLocation findLastKeyLocation(BTreeAbstractNode tree) throws IOException{
    if( tree instanceof BTreeLeafNode){
      return new KeyLocation(tree.getNumEntries()-1, tree.m_dbk);
    }
    int nextLevelPosition = tree.getNumEntries()-1;
    long dbk = ((BTreeNode)tree).getNextLevelDbk(nextLevelPosition);
    return findLastKeyLocation(nodeFromDbk(dbk, false).m_node);
  }

  /**
   * Follows child 0 at each level down to position 0 of the leftmost leaf.
   */
  private KeyLocation findFirstKeyLocation(BTreeAbstractNode tree) throws IOException{
    if( tree instanceof BTreeLeafNode){
      return new KeyLocation(0, tree.m_dbk);
    }
    long dbk = ((BTreeNode)tree).getNextLevelDbk(0);
    return findFirstKeyLocation(nodeFromDbk(dbk, false).m_node);
  }

  /**
   * A node with more than one entry is never empty; a leaf with one entry or none counts as empty,
   * and an inner node with a single entry is empty exactly when its only child is.
   */
  private boolean isEmpty(BTreeAbstractNode tree) throws IOException{
    if( tree.getNumEntries() > 1) 
      return false;
    if( tree instanceof BTreeLeafNode)
      return true;
    long dbk = ((BTreeNode)tree).getNextLevelDbk(0);
    return isEmpty(nodeFromDbk(dbk, false).m_node);
  }

  /**
   * The leftmost leaf's first key is the smallest; if it is the infinite key the tree holds no
   * entries and the iterator ends at once.
   */
  private void initIteratorForward(BTreeIteratorState iterator) throws IOException{
    BTreeAbstractNode tree = nodeFromDbk(m_rootDbk, false).m_node;
    KeyLocation keyLocation = findFirstKeyLocation(tree);
    BTreeLeafNode leaf = (BTreeLeafNode)nodeFromDbk(keyLocation.m_dbk, false).m_node;
    BTreeKeyBuffer.BufferKey firstKey = leaf.getKey(keyLocation.m_position);
    if( firstKey.m_isInfinite)
      iterator.setAfterLast();
    else {
      iterator.setCurrentKey(keyFromBuffer(firstKey));
      iterator.setCurrentValue(leaf.getFirstEntryValue(keyLocation.m_position, new byte[8]));
    }
  }

  private void initIteratorBackward(BTreeIteratorState iterator) throws IOException{
    BTreeAbstractNode tree = nodeFromDbk(m_rootDbk, false).m_node;
    // An infinite search key lies above every key, so a strictly-smaller search yields the largest
    // stored key.
    iterator.m_keyBuffer.m_isInfinite = true;
    KeyLocation keyLocation = findSmallerKeyLocation(tree, iterator.m_keyBuffer, false);
    if( keyLocation == null){
      iterator.setAfterLast();
      return;
    }
    BTreeLeafNode leaf = (BTreeLeafNode)nodeFromDbk(keyLocation.m_dbk, false).m_node;
    iterator.setCurrentKey(keyFromBuffer(leaf.getKey(keyLocation.m_position)));
    iterator.setCurrentValue(leaf.getLastEntryValue(keyLocation.m_position, new byte[8]));
  }

  /**
   * Copies the key bytes out of the node's page buffer into a new array of exactly m_length bytes;
   * a null key stays null.
   */
  private static byte[] keyFromBuffer(BTreeKeyBuffer.BufferKey key){
    if( key.m_isNull) return null;
    byte[] retKey = new byte[key.m_length];
    System.arraycopy(key.m_buffer, key.m_offset, retKey, 0, key.m_length);
    return retKey;
  }

  /**
   * Inserts a value under key, where a null key is stored as a null key rather than refused. The
   * one-slot oldValue array is the out-parameter that insertValue fills with the replaced value,
   * so the return is non-null only when a unique tree overwrote an existing value. alreadyExists,
   * when given, receives a marker when the call changed nothing.
   */
  byte[] put(byte[] key, byte[] value, long transactionNum, ArrayList alreadyExists) throws IOException{
    if( m_secondary != null)
      m_secondary.setTransNum(transactionNum);
    Object[] oldValue = new Object[1];
    BTreeKeyBuffer.BufferKey bufferKey = new BTreeKeyBuffer.BufferKey(key, 
                                                                      0,  // cuz we create a new one key
                                                                      (key != null ? key.length : 0),
                                                                      false, 
                                                                      (key == null));
    insert(bufferKey, value, oldValue, transactionNum, alreadyExists);
    return (byte[])oldValue[0];
  }

  /**
   * Same descent as get; the leaf alone decides whether the key is present.
   */
  boolean containsKey(byte[] key) throws IOException{
    BTreeAbstractNode subTree = nodeFromDbk(m_rootDbk, false).m_node;
    while(!(subTree instanceof BTreeLeafNode)){
      long dbk = ((BTreeNode)subTree).getNextLevelDbk(key);
      subTree = nodeFromDbk(dbk, false).m_node;
    }
    BTreeLeafNode leaf = (BTreeLeafNode)subTree;
    return leaf.containsKey(key);
  }

  boolean isEmpty() throws IOException{
    BTreeAbstractNode tree = nodeFromDbk(m_rootDbk, false).m_node;
    return isEmpty(tree);
  }

  /**
   * Same descent as get, then checks for this exact key and value pair in the leaf.
   */
  boolean contains(byte[] key, byte[] value) throws IOException{
    BTreeAbstractNode subTree = nodeFromDbk(m_rootDbk, false).m_node;
    while(!(subTree instanceof BTreeLeafNode)){
      long dbk = ((BTreeNode)subTree).getNextLevelDbk(key);
      subTree = nodeFromDbk(dbk, false).m_node;
    }
    BTreeLeafNode leaf = (BTreeLeafNode)subTree;
    return leaf.containsValue(key, value);
  }

  /**
   * Removes the key with a null value and a one-slot oldValue, which selects the leaf's whole-key
   * removal and returns the value it removed, or null when the key was absent.
   */
  byte[] remove(byte[] key, long transactionNum, ArrayList alreadyRemoved) throws IOException{
    if( m_secondary != null)
      m_secondary.setTransNum(transactionNum);
    BTreeKeyBuffer.BufferKey bufferKey = new BTreeKeyBuffer.BufferKey(key, 
                                                                      0,  // cuz we create a new one key
                                                                      (key != null ? key.length : 0), 
                                                                      false, 
                                                                      (key == null));
    Object[] oldValue = new Object[1];
    remove(nodeFromDbk(m_rootDbk, false), bufferKey, null, transactionNum, oldValue, alreadyRemoved);
    return (byte[])oldValue[0];
  }

  /**
   * Removes one key and value pair; oldValue is null, so the leaf's value removal is used and only
   * alreadyRemoved tells whether anything was removed.
   */
  void remove(byte[] key, byte[] value, long transactionNum, ArrayList alreadyRemoved) throws IOException{
    if( m_secondary != null)
      m_secondary.setTransNum(transactionNum);
    BTreeKeyBuffer.BufferKey bufferKey = new BTreeKeyBuffer.BufferKey(key, 
                                                                      0,  // cuz we create a new one key
                                                                      (key != null ? key.length : 0), 
                                                                      false, 
                                                                      (key == null));
    remove(nodeFromDbk(m_rootDbk, false), bufferKey, value, transactionNum, null, alreadyRemoved);
  }
  
  /**
   * Result of removing from one subtree, passed to its parent.
   */
  private class NodeRemoveState{    
    /**
     * The subtree's last key, which its parent uses as the separator for it, no longer exists.
     */
    boolean m_lastKeyRemoved; 
    /**
     * The subtree's node became empty and its page was released.
     */
    boolean m_empty;
    NodeRemoveState(boolean lastKeyRemoved, boolean empty){
      m_lastKeyRemoved = lastKeyRemoved;
      m_empty = empty;
    }
  }


  /**
   * Recursive removal. In a leaf, an absent key only records the not-found signals. Whether the
   * key is the leaf's last one is taken before the change, because the parent's separator for this
   * leaf equals that last key. After the removal the key may still be present, since with
   * duplicates only one value may go, so lastKeyRemoved also checks that the key is gone. An
   * emptied leaf is released instead of written back.
   */
  private NodeRemoveState remove(AllocatedNode targetReadonly, 
                                 BTreeKeyBuffer.BufferKey key, 
                                 byte[] value, 
                                 long transactionNum, 
                                 Object[] oldValue, 
                                 ArrayList alreadyRemoved) throws IOException{
    BTreeAbstractNode node = targetReadonly.m_node;
    if( node instanceof BTreeLeafNode){
      int position = node.getKeyPosition(key);
      if( position == -1){
        if( oldValue != null) oldValue[0] = null;
        if( alreadyRemoved != null) alreadyRemoved.add("alreadyRemoved");
        return new NodeRemoveState(false, false);
      }
      // have a key to be removed , check if it will be the last in the node. 
      boolean lastKeyInNode = position+1 == node.getNumEntries();
      AllocatedNode target = nodeFromDbk(node.m_dbk, true);
      boolean entryWasThere;
      if( oldValue == null){
        entryWasThere = ((BTreeLeafNode)target.m_node).remove(key, position, value);
        if( !entryWasThere && alreadyRemoved != null)
          alreadyRemoved.add("alreadyRemoved"); // signals that nothing was removed
      } else {     
        oldValue[0] = ((BTreeLeafNode)target.m_node).remove(key, position);
      }
      // check if the last key was removed
      boolean lastKeyRemoved = lastKeyInNode ? (target.m_node.getKeyPosition(key) == -1) : false;
      boolean thisEmpty =  (target.m_node.getNumEntries() == 0);
      if( thisEmpty){
        releaseNode(target, transactionNum);
      } else {
        target.m_buffer.m_cachedState = target.m_node;
        m_bufferSupply.doneUpdateBuffer(target.m_buffer, transactionNum);
      }
      BTreeSecondary.Status status = null;
      if( m_secondary != null)
        status = m_secondary.exec();
      // A secondary status that reports no change also counts as nothing removed.
      if( status != null && !status.m_treeModified && alreadyRemoved != null)
        alreadyRemoved.add("alreadyRemoved");
      return new NodeRemoveState(lastKeyRemoved, thisEmpty);
    }
    long dbk = ((BTreeNode)node).getNextLevelDbk(key);
    AllocatedNode subTree = nodeFromDbk(dbk, false);
    NodeRemoveState nodeState = remove(subTree, key, value, transactionNum, oldValue, alreadyRemoved);
    // if we have an empty node as a result (and none-empty otherwise) - need to remove this node from the up-level
    if( !nodeState.m_empty && !nodeState.m_lastKeyRemoved)
      return new NodeRemoveState(false, false);
    // have a node to be removed , check if it will be the last in the node
    int nextLevelPosition = ((BTreeNode)node).getNextLevelPosition(key);
    // This node loses its own last key when the affected child was its last entry, and that must
    // be reported to the level above.
    boolean lastKeyRemoved = nextLevelPosition+1 == node.getNumEntries();
    BTreeKeyBuffer.BufferKey nextLevelKey = ((BTreeNode)node).getKey(nextLevelPosition);
    AllocatedNode target = nodeFromDbk(node.m_dbk, true);
    ((BTreeNode)target.m_node).remove(nextLevelKey, true);
    boolean thisEmpty =  (target.m_node.getNumEntries() == 0);
    // This node is released only when it became empty because its child was released.
    if( thisEmpty && nodeState.m_empty){
      releaseNode(target, transactionNum);
    } else { 
      if( !nodeState.m_empty && nodeState.m_lastKeyRemoved){
        // re-add the key of previous tree to the node 
        // (cuz it was temporarily removed from it) with a new value
        subTree = nodeFromDbk(dbk, false);
        target.m_node.insert(subTree.m_node.getLastKey(), dbkToBytes(dbk), true);
      }
      target.m_buffer.m_cachedState = target.m_node;
      m_bufferSupply.doneUpdateBuffer(target.m_buffer, transactionNum);
    }
    return new NodeRemoveState(lastKeyRemoved, thisEmpty);
  }

  /**
   * Starts a forward iterator at key with equalOk and counts values while the key stays the same;
   * a unique tree therefore gives 0 or 1.
   */
  int countKeyEntries(byte[] key) throws IOException{
    BTreeIteratorState iterator = new BTreeIteratorState(m_rootDbk, key, false);
    int count = 0;
    while(true){
      advance(iterator);
      if( iterator.getAfterLast()) 
        return count;
      if(!BTreeKeyBuffer.keysEqual(key, iterator.getCurrentKey())){
        return count;
      }
      count++;
    }
  }
  
  /**
   * Throws BTreeKeyNotFoundException when the tree holds no real key.
   */
  byte[] getFirstKey() throws IOException{
    BTreeIteratorState iterator = new BTreeIteratorState(m_rootDbk, false);
    initIteratorForward(iterator);
    if( iterator.getAfterLast()) 
      throw new BTreeKeyNotFoundException();
    return iterator.getCurrentKey();
  }

  byte[] getLastKey() throws IOException{
    BTreeIteratorState iterator = new BTreeIteratorState(m_rootDbk, true);
    initIteratorBackward(iterator);
    if( iterator.getAfterLast()) 
      throw new BTreeKeyNotFoundException();
    return iterator.getCurrentKey();
  }

  private void releaseNode(AllocatedNode allocatedNode, long transactionNum) throws IOException{
    m_bufferSupply.releaseBuffer(allocatedNode.m_buffer, transactionNum);
  }

  /**
   * Parses a page into a node only on the first fetch of that buffer, then keeps the node in
   * m_cachedState and tells the supply through setCachedState; later fetches reuse that object.
   * forUpdate only selects how getBuffer hands out the page, and a write still needs
   * doneUpdateBuffer.
   */
  private AllocatedNode nodeFromDbk(long dbk, boolean forUpdate) throws IOException{
    BTreeAbstractBufferSupply.AllocatedBuffer buffer = m_bufferSupply.getBuffer(dbk, forUpdate);
    BTreeAbstractNode node = null;
    if( buffer.m_cachedState != null)
      node = (BTreeAbstractNode)buffer.m_cachedState;
    else {
      node = BTreeAbstractNode.createExistingNode(m_logger, buffer, m_secondary);
      buffer.m_cachedState = node;
      m_bufferSupply.setCachedState(buffer);
    }
    return new AllocatedNode(node, buffer);
  }

  private AllocatedNode allocateLeaf(long transactionNum, long useThisPage) throws IOException{
    return allocateNodeOrLeaf(true, transactionNum, useThisPage);
  }

  private AllocatedNode allocateNode(long transactionNum) throws IOException{
    return allocateNodeOrLeaf(false, transactionNum, 0);
  }

  /**
   * useThisPage is passed to allocateBuffer; allocateNode always passes 0.
   */
  private AllocatedNode allocateNodeOrLeaf(boolean leaf, long transactionNum, long useThisPage) throws IOException{
    BTreeAbstractBufferSupply.AllocatedBuffer buffer = m_bufferSupply.allocateBuffer(transactionNum, useThisPage);
    BTreeAbstractNode node = BTreeAbstractNode.createNewNode(m_logger, buffer, leaf, m_noDuplicates, m_secondary, true);
    return new AllocatedNode(node, buffer);
  }

  /**
   * Pairs a parsed node with the buffer it lives in, so a caller can change the node and commit
   * that buffer.
   */
  static class AllocatedNode{
    BTreeAbstractNode m_node;
    BTreeAbstractBufferSupply.AllocatedBuffer m_buffer;

    AllocatedNode(BTreeAbstractNode node, BTreeAbstractBufferSupply.AllocatedBuffer buffer){
      m_node = node;
      m_buffer = buffer;
    }
  }
    

  /**
   * Handles a split that reaches the root. The old root's content is copied into a freshly
   * allocated page R, and the root page is then rebuilt as a new node with two entries: R's last
   * key pointing to R, and the split-off node N's last key pointing to N. The tree therefore grows
   * one level while the root keeps the same dbk.
   */
  private void insert(BTreeKeyBuffer.BufferKey key, byte[] value, Object[] oldValue, long transactionNum, ArrayList alreadyExists) throws IOException{
    AllocatedNode newNode = insertValue(m_rootDbk, key, value, oldValue, transactionNum, alreadyExists);
    if( newNode != null){
      // we'll need to create new root
      BTreeAbstractNode readonlyRoot = nodeFromDbk(m_rootDbk, false).m_node;
      AllocatedNode rootReplacement = null;
      if(readonlyRoot instanceof BTreeLeafNode)
        rootReplacement = allocateLeaf(transactionNum, 0);
      else
        rootReplacement = allocateNode(transactionNum);
      // The replacement node is the one copy returns, so the field is updated before its last key
      // is read and the page committed.
      rootReplacement.m_node = readonlyRoot.copy(rootReplacement.m_node);
      BTreeKeyBuffer.BufferKey rootReplacementKey = rootReplacement.m_node.getLastKey();
      byte[] rootReplacementDbk = getAllocatedNodeDbk(rootReplacement);
      rootReplacement.m_buffer.m_cachedState = rootReplacement.m_node;
      m_bufferSupply.doneUpdateBuffer(rootReplacement.m_buffer, transactionNum);
      // two left nodes created. Let's build the new root 
      AllocatedNode root = nodeFromDbk(m_rootDbk, true);
      // The root's old content now lives in R, so the root page starts over from an empty node.
      root.m_node = root.m_node.createEmptyNode(m_secondary, true);      
      root.m_node.initializeRoot(rootReplacementKey, rootReplacementDbk, true);
      root.m_node.insert(newNode.m_node.getLastKey(), getAllocatedNodeDbk(newNode), true );
      root.m_buffer.m_cachedState = root.m_node;
      m_bufferSupply.doneUpdateBuffer(root.m_buffer, transactionNum);
    }
  }

  /**
   * Returns null when targetDbk took the insert without splitting, or the new right-hand sibling
   * when it split, so the caller must add an entry for that sibling. In a leaf, a new key goes to
   * insertInNode, an existing key in a duplicate tree gets another value, and an existing key in a
   * unique tree has its value replaced with the old one placed in oldValue. An inner node passes
   * the insert down and, if its child split, inserts the new sibling's last key and dbk, which may
   * split this node in turn.
   */
  private AllocatedNode insertValue(long targetDbk, BTreeKeyBuffer.BufferKey key, byte[] value, Object[] oldValue, long transactionNum, ArrayList alreadyExists) throws IOException{
    BTreeAbstractNode targetTreeReadonly = nodeFromDbk(targetDbk, false).m_node;
    // Reset at every level, so oldValue only keeps a value set by the leaf.
    oldValue[0] = null;
    if( targetTreeReadonly instanceof BTreeLeafNode)
    {
      int position = targetTreeReadonly.getKeyPosition(key);
      if( position == -1){
        return insertInNode(targetDbk, key, value, transactionNum);
      } else {
        if(!m_noDuplicates)
          return addValueInNode(targetDbk, key, position, value, transactionNum, alreadyExists);
        // must replace old value with new value 
        AllocatedNode targetTree = nodeFromDbk(targetDbk, true);
        oldValue[0] = targetTree.m_node.replace(key, position, value);
        if( alreadyExists != null)
          if( BTreeKeyBuffer.keysEqual(value, (byte[])oldValue[0]))
            alreadyExists.add("exists"); // signals that nothing was replaced
        targetTree.m_buffer.m_cachedState = targetTree.m_node;
        m_bufferSupply.doneUpdateBuffer(targetTree.m_buffer, transactionNum);
        return null;
      }
    }
    long subTreeDbk = ((BTreeNode)targetTreeReadonly).getNextLevelDbk(key);
    AllocatedNode newNode = insertValue(subTreeDbk, key, value, oldValue, transactionNum, alreadyExists);
    if( newNode != null){
      return insertInNode(targetDbk, newNode.m_node.getLastKey(), getAllocatedNodeDbk(newNode), transactionNum);
    }
    return null;
  }

  /**
   * Adds a value to an existing key in a duplicate tree. When the leaf has no room, a new leaf is
   * allocated, the existing records are split between the two, and the value goes to whichever
   * half now holds the key. The new leaf is returned for the parent to index, and null is returned
   * when no split happened.
   */
  private AllocatedNode addValueInNode(long targetDbk, 
                                       BTreeKeyBuffer.BufferKey key, 
                                       int position, 
                                       byte[] value, 
                                       long transactionNum, 
                                       ArrayList alreadyExists) throws IOException{
    BTreeLeafNode targetTreeReadonly = (BTreeLeafNode)nodeFromDbk(targetDbk, false).m_node;
    if(!targetTreeReadonly.canAddValue(position, value, alreadyExists)){
      // we'll need to split the target
      AllocatedNode allocatedNode = null;
      if( targetTreeReadonly instanceof BTreeLeafNode)
        allocatedNode = allocateLeaf(transactionNum, 0);
      else
        allocatedNode = allocateNode(transactionNum);
      BTreeLeafNode newNode = (BTreeLeafNode)allocatedNode.m_node;
      AllocatedNode targetTree = nodeFromDbk(targetDbk, true);
      targetTree.m_node.split(newNode, true);//distribute existing read only records
            // get the proper target node in splitting environment
      int newNodePosition = newNode.getKeyPosition(key);
      if( newNodePosition == -1)
        ((BTreeLeafNode)targetTree.m_node).addValue(key, value, true); 
      else
        newNode.addValue(key, value, true);
      targetTree.m_buffer.m_cachedState = targetTree.m_node;
      m_bufferSupply.doneUpdateBuffer(targetTree.m_buffer, transactionNum);
      // done update the new node
      long allocatedDbk = allocatedNode.m_buffer.m_dbk;
      // save results in the disk storage
      allocatedNode.m_buffer.m_cachedState = allocatedNode.m_node;
      m_bufferSupply.doneUpdateBuffer(allocatedNode.m_buffer, transactionNum);
      BTreeSecondary.Status splitStatus = null;
      if( m_secondary != null)
        splitStatus = m_secondary.exec();
      // A secondary tree created by this add has its dbk stored on the key's entry, in whichever
      // leaf owns the key after the split.
      if( splitStatus != null && splitStatus.m_treeCreated){
        long ownerDbk = (newNodePosition == -1) ? targetDbk : allocatedDbk;
        AllocatedNode owner = nodeFromDbk(ownerDbk, true);
        // In the old leaf the key's position is looked up again, since the split may have moved
        // it.
        int ownerPosition = (newNodePosition == -1) ? owner.m_node.getKeyPosition(key) : newNodePosition;
        ((BTreeLeafNode)owner.m_node).setSecondaryTreeDBK(ownerPosition, splitStatus.m_treeDBK, true);
        owner.m_buffer.m_cachedState = owner.m_node;
        m_bufferSupply.doneUpdateBuffer(owner.m_buffer, transactionNum);
      }
      return nodeFromDbk(allocatedDbk, false);
    }
    // still can insert the value without split
    if( alreadyExists != null && !alreadyExists.isEmpty())
      return null; // nothing to add after all
    AllocatedNode targetTree = nodeFromDbk(targetDbk, true);
    ((BTreeLeafNode)targetTree.m_node).addValue(key, value, true); 
    targetTree.m_buffer.m_cachedState = targetTree.m_node;
    m_bufferSupply.doneUpdateBuffer(targetTree.m_buffer, transactionNum);
    BTreeSecondary.Status status = null;
    if( m_secondary != null)
      status = m_secondary.exec();
    if( status != null && status.m_treeCreated){
      targetTree = nodeFromDbk(targetDbk, true);
      ((BTreeLeafNode)targetTree.m_node).setSecondaryTreeDBK(position, status.m_treeDBK, true);
      targetTree.m_buffer.m_cachedState = targetTree.m_node;
      m_bufferSupply.doneUpdateBuffer(targetTree.m_buffer, transactionNum);
    }
    return null;
  }

  /**
   * Inserts a key and value into one node. If canInsert says it does not fit, a new node of the
   * same kind takes part of the records, insertInNew picks the half that should get the key, both
   * pages are committed, and the new node is returned for the parent. Otherwise the insert is done
   * in place and null is returned.
   */
  private AllocatedNode insertInNode(long targetDbk, BTreeKeyBuffer.BufferKey key, byte[] value, long transactionNum) throws IOException{
    BTreeAbstractNode targetTreeReadonly = nodeFromDbk(targetDbk, false).m_node;

    if(!targetTreeReadonly.canInsert(key, value)){//insertion is not possible
      // we'll need to split the target
      AllocatedNode allocatedNode = null;
      if( targetTreeReadonly instanceof BTreeLeafNode)
        allocatedNode = allocateLeaf(transactionNum, 0);
      else
        allocatedNode = allocateNode(transactionNum);
      BTreeAbstractNode newNode = allocatedNode.m_node;
      AllocatedNode targetTree = nodeFromDbk(targetDbk, true);
      targetTree.m_node.split(newNode, true);//distribute existing read only records
            // get the proper target node in splitting environment
      if( BTreeAbstractNode.insertInNew(key, targetTree.m_node, newNode)){
        newNode.insert(key, value, true); 
      } else {
        targetTree.m_node.insert(key, value, true);
      }
      targetTree.m_buffer.m_cachedState = targetTree.m_node;
      m_bufferSupply.doneUpdateBuffer(targetTree.m_buffer, transactionNum);
      // done update the new node
      long allocatedDbk = allocatedNode.m_buffer.m_dbk;
      // save results in the disk storage
      allocatedNode.m_buffer.m_cachedState = allocatedNode.m_node;
      m_bufferSupply.doneUpdateBuffer(allocatedNode.m_buffer, transactionNum);
      return nodeFromDbk(allocatedDbk, false);
    }
    // still can insert the value without split
    AllocatedNode targetTree = nodeFromDbk(targetDbk, true);
    targetTree.m_node.insert(key, value, true); 
    targetTree.m_buffer.m_cachedState = targetTree.m_node;
    m_bufferSupply.doneUpdateBuffer(targetTree.m_buffer, transactionNum);
    return null;
  }

  /**
   * Releases every page of the tree; a root that is a leaf is released directly.
   */
  void delete(long transactionNum) throws IOException{
    if( m_secondary != null)
      m_secondary.setTransNum(transactionNum);
    BTreeAbstractNode rootreadOnly = nodeFromDbk(m_rootDbk, false).m_node;
    if( rootreadOnly instanceof BTreeNode){
      deleteNode((BTreeNode)rootreadOnly, transactionNum);
    } else {
      releaseNode(nodeFromDbk(m_rootDbk, true), transactionNum);
    }
    return;
  }

  /**
   * Children are released before the node that points to them, so the node's entries can still be
   * read while its subtrees are visited.
   */
  private void deleteNode(BTreeNode tree, long transactionNum) throws IOException{
    int numEntries = tree.getNumEntries();
    
    for(int i = 0; i < numEntries; i++){
      long nodeDbk = tree.getNextLevelDbk(i);
      BTreeAbstractNode subTree = nodeFromDbk(nodeDbk, false).m_node;
      if( subTree instanceof BTreeNode){
        deleteNode((BTreeNode)subTree, transactionNum);
      } else {
        releaseNode(nodeFromDbk(subTree.m_dbk, true), transactionNum);
      }
    }
    // done delete the node
    releaseNode(nodeFromDbk(tree.m_dbk, true), transactionNum);
  }

  /**
   * Child pointers in inner nodes are stored as 8-byte values written with BitUtil.putLong at
   * offset 0; the debug printer reads them back with getLong.
   */
  private static byte[] getAllocatedNodeDbk(AllocatedNode allocatedNode){
    byte[] buffer = new byte[8];
    BitUtil.putLong(buffer, 0/*offset*/, allocatedNode.m_buffer.m_dbk);
    return buffer;
  }

  private static byte[] dbkToBytes(long dbk){
    byte[] buffer = new byte[8];
    BitUtil.putLong(buffer, 0/*offset*/, dbk);
    return buffer;
  }

  /**
   * Counts entries by summing countLeaf over every leaf reachable from the root.
   */
  long countTree() throws IOException{
    return countTree(nodeFromDbk(m_rootDbk, false).m_node);
  }

  private long countTree(BTreeAbstractNode tree) throws IOException{
    if( tree instanceof BTreeLeafNode){
      return countLeaf(((BTreeLeafNode)tree));
    }
    long count = 0;
    int numEntries = tree.getNumEntries();
    BTreeKeyBuffer.BufferKey key = null;
    for( int i = 0; i < numEntries; i++){
      long nodeDbk = ((BTreeNode)tree).getNextLevelDbk(i);
      BTreeAbstractNode subTree = nodeFromDbk(nodeDbk, false).m_node;
      count += countTree(subTree);
    }
    return count;
  }

  /**
   * A trailing infinite key is not a real entry; for example, a leaf with 4 entries whose last key
   * is infinite counts 3.
   */
  private int countLeaf(BTreeLeafNode leaf){
    int numEntries = leaf.getNumEntries();
    if( numEntries == 0) return 0;
    BTreeKeyBuffer.BufferKey key = leaf.getKey(numEntries - 1);
    // handle the last key properly
    return key.m_isInfinite ? numEntries - 1 : numEntries;
  }
  
  private void printTreeDEBUG() throws IOException{
    printTreeDEBUG(nodeFromDbk(m_rootDbk, false).m_node, 0);
  }

  /**
   * Prints each inner entry with its child dbk, indented by depth, before printing the subtree,
   * and checks the order of neighbouring keys with keyOrderSanityDEBUG.
   */
  private void printTreeDEBUG(BTreeAbstractNode tree, int level) throws IOException{
    String shift = getShiftDEBUG(level );
    if( tree instanceof BTreeLeafNode){
      printLeafDEBUG( ((BTreeLeafNode)tree), level);
      return;
    }
    int numEntries = tree.getNumEntries();
    BTreeKeyBuffer.BufferKey prevKey = null;
    BTreeKeyBuffer.BufferKey key = null;
    for( int i = 0; i < numEntries; i++){
      key = tree.getKey(i);
      String keyVal = keyToStringDEBUG(key);
      byte[] value = tree.getValueDEBUG(i);
      long nodeDbk = BitUtil.getLong(value, 0);
      BTreeAbstractNode subTree = nodeFromDbk(nodeDbk, false).m_node;
      System.out.println(shift+" node key: "+keyVal+" dbk: "+nodeDbk);
      if( prevKey != null)
        BTreeKeyBuffer.keyOrderSanityDEBUG(prevKey, key);
      printTreeDEBUG(subTree, level+1);
      prevKey = key;
    }
  }

  /**
   * Prints each leaf entry with its value read as a long from offset 0, or "null" when the leaf
   * returns no value.
   */
  static void printLeafDEBUG(BTreeLeafNode leaf, int level) throws IOException{
    int numEntries = leaf.getNumEntries();
    String shift = getShiftDEBUG(level);
    BTreeKeyBuffer.BufferKey prevKey = null;
    BTreeKeyBuffer.BufferKey key = null;
    System.out.println(shift+"Leaf node numEntries: "+numEntries);
    for( int i = 0; i < numEntries; i++){
      key = leaf.getKey(i);
      String keyVal = key.toString();
      byte[] value = leaf.getValueDEBUG(i);
      long longVal = 0;
      if( value != null) longVal = BitUtil.getLong(value, 0);
      System.out.println(shift+"key: "+i+" "+keyVal+" value: "+(value != null ? new Long(longVal).toString() : "null"));
      if( prevKey != null)
        BTreeKeyBuffer.keyOrderSanityDEBUG(prevKey, key);
      prevKey = key;
    }
  }

  /**
   * Shows null keys as null, infinite keys as INFI, and any other key as the int in its first four
   * bytes.
   */
  static String keyToStringDEBUG(BTreeKeyBuffer.BufferKey key){
    String keyVal = "";
    if(key.m_isNull)
      keyVal = null;
    else  if(key.m_isInfinite)
      keyVal = "INFI";
    else 
      keyVal = new Integer(BitUtil.getInt(key.m_buffer, key.m_offset)).toString();
    return keyVal;
  }

  /**
   * Two spaces of indentation per tree level.
   */
  private static String getShiftDEBUG(int level){
    String shift = "";
    for( int i = 0; i < level; i++) shift = shift+"  ";
    return shift;
  }
  
  /**
   * Position of a key inside the leaf stored at m_dbk, as found by the search helpers.
   */
  private class KeyLocation{
    int m_position;
    long m_dbk;
    
    KeyLocation(int position, long dbk){
      m_position = position;
      m_dbk = dbk;
    }
  }
}
