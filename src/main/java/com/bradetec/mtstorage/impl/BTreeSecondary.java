package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeValueNotFoundException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Interface to BTree class used by secondary BTree indexes,
 * which differ from other public BTrees in that the API operates
 * on tree primary keys, stored as values in this secondary BTree.
 */
final  class BTreeSecondary {
    
    /**
     * Data used to return results for executed operations.
     */
    static class Status {
        /** 
         * DBK of the current BTree
         */
        long m_treeDBK;
    
        /**
         * True if the current BTree was modified. 
         */
        boolean m_treeModified;
        
        /**
         * True if the current BTree was created. 
         */
        boolean m_treeCreated;

        public String toString() {
            return " treeDBK " + m_treeDBK +
                " treeModified " + m_treeModified +
                " treeCreated " + m_treeCreated;
        }
    }
    
    /* No operation */
    private static final int NO_OPERATION = 0;

    /* Create tree */
    private static final int CREATE_OPERATION = 1;
    
    /* Delete tree */
    private static final int DELETE_OPERATION = 2;

    /* Add a value to the tree */
    private static final int ADD_OPERATION = 3;

    /* Remove a value from the tree */
    private static final int REMOVE_OPERATION = 4;

    private BTreeAbstractBufferSupply m_bufferSupply;
    
    private Logger m_logger;
    
    /**
     * Transaction number of the current atomic operation
     * encapsulated by this BTree.
     */
    private long m_transactionNum;

    
    /** Current operation */
    private int m_operation;

    /** Status obtained from executing the current operation */
    private Status m_status;

    /** Input treeDBK for delete, add and remove operations */
    private long m_inputTreeDBK;

    /** Input position between 0 and size() inclusive at which to insert
     *  entry in secondary index.
     */
    private int m_inputEntryPosition;

    /** Input value for add and remove operations */
    private byte[] m_inputValue;
    
    /** List of input values for create operation */
    private ArrayList m_inputValues;

    
    /**
     * Builds a two-value tree, then adds, navigates and deletes, printing results; it ends the JVM
     * with System.exit.
     */
    public void UNIT_TEST() throws java.io.IOException {
        
        byte[] val1 = new byte[8];
        val1[0] = (byte)1;
        byte[] val2 = new byte[8];
        val2[0] = (byte)2;
        ArrayList values = new ArrayList();
        values.add(val1);
        values.add(val2);
        
        create(values, 0);
        
        Status stat = exec();
        System.out.println("Created status " + stat);
        long treeDBK = stat.m_treeDBK;
        
        val1 = new byte[8];
        val1[0] = (byte)1;
        System.out.println("Contains value 1 " + contains(treeDBK, val1));

        System.out.println("Contains value null " + contains(treeDBK, null));

        val1 = new byte[8];
        val1[0] = (byte)4;
        add(treeDBK, val1);
        stat = exec();
        
        System.out.println("Added status " + stat);
        System.out.println("Contains value 4 " + contains(treeDBK, val1));
        val1[0] = (byte)2;
        // After adding 4, the tree holds 1, 2 and 4, so next after 2 prints 4 and prev before 4
        // prints 2.
        System.out.println("Next after 2 " + next(treeDBK, val1)[0]);
        val1[0] = (byte)4;
        System.out.println("Prev before 4 " + prev(treeDBK, val1)[0]);
        val1[0] = (byte)2;
        System.out.println("Prev before 2 " + prev(treeDBK, val1)[0]);
        System.out.println("first " + first(treeDBK)[0]);
        System.out.println("last " + last(treeDBK)[0]);
        
        delete(treeDBK);
        stat = exec();
        System.out.println("DELETED TREE " + stat);
        
        System.exit(0);
        
    }

    
    /**
     * Holds at most one pending operation; create, delete, add and remove only record it, and exec
     * runs it.
     */
    BTreeSecondary(
            BTreeAbstractBufferSupply bufferSupply,
            Logger logger) {
        m_bufferSupply = bufferSupply;
        m_logger = logger;
        m_operation = NO_OPERATION;
        m_status = new Status();
    }

    void setTransNum(long transactionNum) {
        m_transactionNum = transactionNum;
    }

    long getTransNum() {
        return m_transactionNum;
    }

    BTreeAbstractBufferSupply getBufferSupply() {
        return m_bufferSupply;
    }

    Logger getLogger() {
        return m_logger;
    }
    
    /**
     * Record operation to create a new tree for the input values.
     * 
     * @param values List of byte[]
     * @param inputEntryPosition Entry position of the new tree. 
     */
    void create(
            ArrayList values,
            int inputEntryPosition) {
                
        // Recording a second operation before exec is a programming error, so it throws Error
        // rather than replacing the first.
        if (m_operation != NO_OPERATION) {
            throw new Error("BTreeSecondary: Pending request was not executed");
        }
        m_operation = CREATE_OPERATION;
        m_inputValues = values;
        m_inputEntryPosition = inputEntryPosition;
    }

    /**
     * Record operation to delete the tree.
     */
    void delete(long treeDBK) {
        if (m_operation != NO_OPERATION) {
            throw new Error("BTreeSecondary: Pending request was not executed");
        }
        m_operation = DELETE_OPERATION;
        m_inputTreeDBK = treeDBK;
    }
    
    /**
     * Record operation to add a value to the tree.
     */
    void add(
            long treeDBK,
            byte[] value) {
        
        if (m_operation != NO_OPERATION) {
            throw new Error("BTreeSecondary: Pending request was not executed");
        }
        m_operation = ADD_OPERATION;
        m_inputTreeDBK = treeDBK;
        m_inputValue = value;
    }

    /**
     * Record operation to remove a value from the tree.
     */
    void remove(
            long treeDBK,
            byte[] value) {
        
        if (m_operation != NO_OPERATION) {
            throw new Error("BTreeSecondary: Pending request was not executed");
        }
        m_operation = REMOVE_OPERATION;
        m_inputTreeDBK = treeDBK;
        m_inputValue = value;
    }
    
    /**
     * Execute the operation recorded by above.
     * 
     * @return the shared Status object holding the results of the
     *  operation, or null if no operation was recorded.
     */
    Status exec() 
        throws java.io.IOException {
        
        // The same Status object is reused and returned by every exec, so callers must read it
        // before the next exec.
        m_status.m_treeCreated = false;
        m_status.m_treeModified = false;
        try {
        
            switch (m_operation) {
                case NO_OPERATION:
                    return null;
    
                case CREATE_OPERATION:
                    return doCreate();
                case DELETE_OPERATION:
                    return doDelete();
        
                case ADD_OPERATION:
                    return doAdd();
   
                case REMOVE_OPERATION:
                    return doRemove();
   
                default:
                    throw new Error("Unknown operation " + m_operation);
            }
        } finally {
            // Clears the operation even when it throws, so a failed operation is not run again and
            // the next one can be recorded.
            m_operation = NO_OPERATION;
        }
    }

    /**
     * Execute create operation.
     */
    private Status doCreate() 
        throws java.io.IOException {
        
        // Values are stored as keys with null data; the trailing 0L is passed as is to BTree.
        BTree tree =
            new BTree(
                    m_logger,
                    null,
                    true,
                    m_bufferSupply,
                    m_transactionNum,
                    0L);
        
        int sz = m_inputValues.size();
        // Values are inserted in list order; an empty list still creates an empty tree.
        for (int i=0; i<sz; i++) {
            tree.put((byte[])m_inputValues.get(i), null, m_transactionNum, null);
        }
        
        // The entry position is not used here; callers read it back with getEntryPosition.
        m_status.m_treeDBK = tree.getTreeDbk();
        m_status.m_treeCreated = true;
        return m_status;
    }
    
    /**
     * Returns the position given to the last create call.
     */
    int getEntryPosition() {
        return m_inputEntryPosition;
    }

    /**
     * Execute delete operation.
     */
    private Status doDelete() 
        throws java.io.IOException {

        BTree tree = 
            new BTree(
                    m_logger,
                    null,
                    m_inputTreeDBK,
                    m_bufferSupply);

        tree.delete(m_transactionNum);
        // Delete always reports the tree as modified.
        m_status.m_treeModified = true;
        return m_status;
    }

    /**
     * Execute add operation.
     */
    private Status doAdd() throws java.io.IOException {
        
         BTree tree = 
            new BTree(
                    m_logger,
                    null,
                    m_inputTreeDBK,
                    m_bufferSupply);
         
         ArrayList allreadyExists = new ArrayList();
         
         tree.put(m_inputValue, null, m_transactionNum, allreadyExists);
         // Modified only when put left the list empty, meaning the value was not already present.
         m_status.m_treeModified = (allreadyExists.size() == 0);
         return m_status;
    }

    /**
     * Execute remove operation.
     */
    private Status doRemove() throws java.io.IOException {
        
        BTree tree = 
            new BTree(
                    m_logger,
                    null,
                    m_inputTreeDBK,
                    m_bufferSupply);
        
        ArrayList allreadyRemoved = new ArrayList();
        
        tree.remove(m_inputValue, null, m_transactionNum, allreadyRemoved);
        // Modified only when remove left the list empty; a value that was already absent leaves
        // the tree unchanged.
        m_status.m_treeModified = (allreadyRemoved.size() == 0);
        return m_status;
    }

    /**
     * Return primary key of first value in tree.
     */
    byte[] first(long treeDBK) 
        throws java.io.IOException {
        
        // Each query opens the tree again from its DBK; no BTree object is cached between calls.
        BTree tree = 
            new BTree(
                    m_logger,
                    null,
                    treeDBK,
                    m_bufferSupply);
        
        return tree.getFirstKey();
    }

    /**
     * Return primary key of last value in tree.
     */
    byte[] last(long treeDBK) 
        throws java.io.IOException {
        
         BTree tree = 
            new BTree(
                    m_logger,
                    null,
                    treeDBK,
                    m_bufferSupply);
        
         return tree.getLastKey();
    }

    /**
     * Return whether value is in index.
     */
    boolean contains(long treeDBK, byte[] value) 
        throws java.io.IOException {
        
        BTree tree = 
            new BTree(
                    m_logger,
                    null,
                    treeDBK,
                    m_bufferSupply);
    
        return tree.contains(value, null);
    }
    
    /** 
     * @return true if secondary key contains just one colliding value.
     */
    boolean containsSingleValue(long treeDBK) 
        throws java.io.IOException {
        
        BTree tree = 
            new BTree(
                    m_logger,
                    null,
                    treeDBK,
                    m_bufferSupply);
    
        // Throws Error on an empty tree; otherwise steps twice and is true when the second step
        // runs past the end.
        BTreeIteratorState iterator = new BTreeIteratorState(treeDBK, false);
        tree.advance(iterator);
        if (iterator.getAfterLast()) {
            throw new Error("containsSingleValue: The tree is empty");
        }
        tree.advance(iterator);
        return iterator.getAfterLast();
    }

    
    
    
    /**
     * Return byte[] key of next value, where next denotes next higher
     * key according to secondary index comparator.
     * If the input value is the highest in the index, throw
     * BTreeValueNotFoundException.
     */
    byte[] next(long treeDBK, byte[] value) 
        throws java.io.IOException {
        
        return nextInternal(treeDBK, value, false);
    }

    /**
     * Return byte[] value of previous value, where prev denotes next 
     * lower value according to secondary index comparator.
     * If the input value is the lowest in the index, throw
     * BTreeValueNotFoundException.
     */
    byte[] prev(long treeDBK, byte[] value) 
        throws java.io.IOException {
        
        return nextInternal(treeDBK, value, true);
    }

    byte[] nextInternal(long treeDBK, byte[] value, boolean reverse) 
        throws java.io.IOException {

        BTree tree = 
            new BTree(
                    m_logger,
                    null,
                    treeDBK,
                    m_bufferSupply);
    
        // The iterator starts from value and moves forward, or backward when reverse is set, so
        // the first step yields its neighbour.
        BTreeIteratorState iterator = 
            new BTreeIteratorState(treeDBK, value, null, reverse);
        
        tree.advance(iterator);
        if (iterator.getAfterLast()) {
            // Reaching the end means value had no neighbour in that direction.
            throw new BTreeValueNotFoundException(); 
        }
        
        return iterator.getCurrentKey();
    }

}
