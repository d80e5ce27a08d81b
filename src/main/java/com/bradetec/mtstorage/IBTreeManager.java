/*
 * Interface for operating on B-trees held in storage, each identified by the long id that
 * createBTree returns. Every method except createBTree takes a Long transaction handle, and every
 * method takes a B-tree name and may throw IOException. Iteration goes through advance, which
 * moves an AbstractBTreeIterator, while getFirstKey and getLastKey return the keys at either end
 * of a tree. remove comes in two forms: one returns a byte array, the other takes a content
 * argument and a lock flag and returns nothing.
 */
package com.bradetec.mtstorage;

import java.io.IOException;

/**
 *  This interface encapsulates the access to the underlying components of the BTree
 *  storage.
 */

public interface IBTreeManager 
{
    public long createBTree(Long context, boolean unique, String btreeName) throws IOException;
    
    public void clear(Long txnHandle, long tree, String btreeName, boolean doLocks) throws IOException;
    
    public void delete(Long txnHandle, long tree, String btreeName, boolean withLocks) throws IOException;

    public byte[] get(Long txnHandle, long restrictToTree, byte[] key, 
            byte[] keyContent, String btreeName) throws IOException;
    
    public byte[] put(Long txnHandle, long putToTree, byte[] key, 
            byte[] data, String btreeName, boolean unique) throws IOException;
    
    public boolean contains(Long txnHandle, long tree, byte[] key, 
            byte[] keyContent, String btreeName) throws IOException;

    public boolean containsKey(Long txnHandle, long tree, byte[] key, String btreeName) throws IOException;


    public byte[] remove(Long txnHandle, long restrictToTree, byte[] key, String btreeName) throws IOException;
    
    public void remove(Long txnHandle, long restrictToTree, byte[] key, byte[] removeOnlyTheContent, 
                       String btreeName, boolean withLocks) throws IOException;

    public void advance(Long txnHandle, AbstractBTreeIterator iterator, String btreeName) throws IOException;
    
    public byte[] getFirstKey(Long txnHandle, long treeDbk, String btreeName) throws IOException;
    
    public byte[] getLastKey(Long txnHandle, long treeDbk, String btreeName) throws IOException;
}
