/*
 * Builds a test storage holding one root object plus NUM_OBJECTS data objects, then reads, updates
 * or churns them. The root is an array of 8-byte dbkeys, one per object, and each object's first
 * four bytes hold an int value. main chooses between creation and display from its arguments,
 * while updateObjects, displayObjects(IStorage) and createDeleteLoop work on a storage the caller
 * has already opened. The reading code always fetches the root from dbkey 1, so it relies on the
 * root having been allocated there.
 */
package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.impl.Storage;
import com.bradetec.mtstorage.replication.util.BitUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Test helper which creates, updates and displays a set of objects in a storage.
 */
public class TestCreateStorage
{
    private static String DB_NAME;
    private static int NUM_OBJECTS = 200;
    private static int OBJ_SIZE    = 120000;

    /**
     * args[0] names the storage and args[1] selects the action: exactly "create" builds the
     * objects and any other value displays them. Fewer than two arguments throws.
     */
    public static void main(String[] args) throws Exception { 
        DB_NAME = args[0];
        
        if (args[1].equals("create"))        
           createObjects();       
        else
           displayObjects();        
    }
    
    /**
     * Reads the root in its own transaction, then updates each object in a separate transaction,
     * multiplying its stored int by ten. An object created with value 3 reads 30 after one pass
     * and 300 after two; repeated passes eventually overflow the int and wrap.
     */
    static void updateObjects(IStorage storage, int millisBatch) throws Exception { 
        byte[] root = new byte[NUM_OBJECTS * 8];
        long rootDbkey = 1;
        Long tr1 = storage.begin();        
        storage.get(tr1, rootDbkey, root, 0);
        storage.commit(tr1);
        int rootPointer = 0;
        
        for (int i = 0; i < NUM_OBJECTS; i++)
        {   
            // the delay is given in seconds
            if (millisBatch > 0)
                Thread.sleep(millisBatch * 1000);
            
            Long tr = storage.begin();            
            long dbkey = BitUtil.getLong(root, rootPointer);
            byte[] obj = new byte[OBJ_SIZE];
            storage.get(tr, dbkey, obj, 0);
            int value = BitUtil.getInt(obj, 0);
            BitUtil.putInt(obj, 0, value * 10);
            storage.update(tr, dbkey, obj, 0 , obj.length);
            storage.commit(tr);
            System.out.println("Update " + dbkey + " to " + value * 10);
            rootPointer += 8;
        }        
    }
    
    private static void displayObjects()
        throws IOException
    {
        IStorage storage = new Storage();
        storage.open(DB_NAME, false, new HashMap());
        lookupObjects(storage);
        storage.close();
    }
    
    static void displayObjects(IStorage storage)
        throws IOException
    {       
        lookupObjects(storage);
    }
    
    private static void lookupObjects(IStorage storage)
        throws IOException
    {
        Long tr = storage.begin();
        byte[] root = new byte[NUM_OBJECTS * 8];
        long rootDbkey = 1;
        storage.get(tr, rootDbkey, root, 0);
        int rootPointer = 0;
        
        for (int i = 0; i < NUM_OBJECTS; i++)
        {
            long dbkey = BitUtil.getLong(root, rootPointer);
            byte[] obj = new byte[OBJ_SIZE];
            storage.get(tr, dbkey, obj, 0);
            System.out.println("Found object id " + dbkey + " value " + BitUtil.getInt(obj, 0));
            rootPointer += 8;
        }        
        storage.commit(tr);
    }
    
    static void createDeleteLoop(IStorage storage)
    throws IOException
    {
    	// Allocates and then deletes one object per iteration, each step in its own transaction,
    	// and pauses 100 ms on every tenth iteration (j = 0, 10, 20, ...).
    	for (int j = 0 ; j < 2000000000 ;  j++)
    	{
    		Long tr = storage.begin();
    		byte[] obj = new byte[OBJ_SIZE];
    		long rootDbkey = storage.allocate(tr, 0, (byte) 0x66, obj.length);
    		storage.update(tr, rootDbkey, obj, 0 , obj.length);
    		storage.commit(tr);
    		
    		tr = storage.begin();
    		storage.delete(tr, rootDbkey);
    		storage.commit(tr);
    		if ( (j % 10) == 0)
    		{
    			try
            	{
    				System.out.println("Sleeping for 100 millis at iteration " + j);
            		Thread.sleep(100);
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
    		}
    	}
    }
    
    private static void createObjects()
        throws IOException        
    {    
    	IStorage storage = new  Storage();
        storage.open(DB_NAME, true, new HashMap());
        
        // All allocations and writes share this one transaction, which commits only after the
        // filled root has been written.
        Long tr = storage.begin();
        byte[] root = new byte[NUM_OBJECTS * 8];
        long rootDbkey = storage.allocate(tr, 0,(byte) 0x66, root.length);
        System.out.println("Create root " + rootDbkey);
        
        int rootPointer = 0;
        
        for (int i = 0; i < NUM_OBJECTS; i++)
        {
            byte[] obj = new byte[OBJ_SIZE];
            long dbkey = storage.allocate(tr, 0,(byte) 0x66, obj.length);
            System.out.println("Create object " + i + " id " + dbkey);
            BitUtil.putInt(obj, 0, i);
            storage.update(tr, dbkey, obj, 0 , obj.length);
            // Each dbkey takes 8 bytes of the root, so object i's key sits at offset 8*i; object
            // 5's key, for example, is at offset 40.
            BitUtil.putLong(root, rootPointer, dbkey);
            rootPointer += 8;
        }
        
        storage.update(tr, rootDbkey, root, 0 , root.length);
        storage.commit(tr);
        storage.close();
    }

}
