package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one short state in two alternating files so that one good copy survives a failed write.
 */
public final class ReplicationState {
    
    // The replication state files
    private static final String REPLICATION_STATE_FILE_NAME_1 = "replication_state";
    private static final String REPLICATION_STATE_FILE_NAME_2 = "replication_state_2";

    
    // The default replication state
    private short m_defaultState;
    
    ReplicationState(short dfltState) {
        m_defaultState = dfltState;
    }
    
    /**
     * Saves the replication state in a file.
     * State will be persisted in one of two files
     * so that a bad write can be recovered from.
     */
    public void setPersistentReplicationState(String storageName, short state) throws IOException  {

        // If the storage directory doesn't exist, the state is not persisted.
        File dbDir = new File(storageName);
        // With no storage directory, nothing is written and no error is raised.
        if (!dbDir.exists())
            return;

        // Calculate which file we write to next.
        File stateFile1 = new File(dbDir, REPLICATION_STATE_FILE_NAME_1);
        File stateFile2 = new File(dbDir, REPLICATION_STATE_FILE_NAME_2);
        File stateFile = nextStateFileToWrite(stateFile1, stateFile2);

        // Save state and delete other file.
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(stateFile));

        // Must wrap primitives in an object in order to write them out
        oos.writeObject(new Short(state));
        // The other file is deleted only after this write closes, so one readable copy always
        // exists.
        oos.close();
        
        if (stateFile == stateFile1)
            stateFile2.delete();
        else
            stateFile1.delete();
                
    }

    public short getPersistentReplicationState(String storageName) throws IOException {
        short state = m_defaultState;

        // If the storage DIR does not exist, there is obviously no
        // state associated with it, so return the default.
    
        File dbDir = new File(storageName);
        if (!dbDir.exists())
            return state;

        File stateFile1 = new File(dbDir, REPLICATION_STATE_FILE_NAME_1);
        File stateFile2 = new File(dbDir, REPLICATION_STATE_FILE_NAME_2);
        if (!stateFile1.exists() && !stateFile2.exists())
            return state;
        // The file that would be written next is the stale one, so the other holds the current
        // state.
        File stateFileToWrite = nextStateFileToWrite(stateFile1, stateFile2);
        
        File stateFile = (stateFileToWrite == stateFile1)? stateFile2:stateFile1;
                
        Short value = getStateFromFile(stateFile);
        // A missing or unreadable current file is treated as corruption rather than falling back
        // to the default.
        if (value == null)
        	throw new IOException("Storage corruption: No replication state for " + storageName);
    	
    	return value.shortValue();
    }
    
    /**
     * Returns null for a missing file, an unreadable file or contents that are not a Short.
     */
    private Short getStateFromFile(File stateFile) {
        ObjectInputStream ois = null;
        FileInputStream fi = null;
        try {
            if (!stateFile.exists()) 
                return null;
                  fi = new FileInputStream(stateFile);
            ois = new ObjectInputStream(fi);
            return (Short) ois.readObject();
        }
        catch (Exception e) {
            return null;
        }
        finally {
            // Closing the object stream also closes the file stream, so only one of them is closed
            // here.
            if (ois != null) try { ois.close(); } catch (Exception e) { }
            else if (fi != null) try { fi.close(); } catch (Exception e) { }
        }
    }

    /**
     * Picks the file to overwrite: the first one when neither file exists, otherwise the one not
     * currently holding the good state.
     */
    private File nextStateFileToWrite(File stateFile1, File stateFile2) {
        boolean file1Exists = stateFile1.exists();
        boolean file2Exists = stateFile2.exists();
        if (!file1Exists && !file2Exists)
            return stateFile1;
        if (file1Exists && file2Exists) {
            File nextFile = null;
            // Look for errors in the files.
            Short val1 = getStateFromFile(stateFile1);
            Short val2 = getStateFromFile(stateFile2);
            // When both files are readable, the older one is overwritten.
            if (val1 != null && val2 != null) return (stateFile1.lastModified() > stateFile2.lastModified()? stateFile2:stateFile1);
            if (val1 != null)
                nextFile = stateFile2;
            else
                nextFile = stateFile1;
            // Remove the bad one
            nextFile.delete();
            return nextFile;
        }
        return (file1Exists ?  stateFile2 : stateFile1);
    }


}
