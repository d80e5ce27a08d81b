/*
 * Records the state of one backup: whether it is running, its start and completion times in epoch
 * milliseconds, and its location. All four are kept as entries of a single map under the key
 * constants. startBackup, finishBackup and failBackup move a record through a run, while the
 * setters write single entries directly. Serialization writes a version number followed by the
 * map, and toString renders the times with a shared formatter, showing -1 for times that are not
 * set.
 */
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.runtime.IBackupStatus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BackupStatus implements Serializable,IBackupStatus {
    
    private static final long serialVersionUID = 0L;
    /**
     * Written ahead of the map by writeObject. readObject reads it back but does not check it.
     */
    private static final int SERIALIZATION_VERSION = 1;
    
    private static SimpleDateFormat SIMPLE_DATE_FORMAT;
    
    HashMap m_status;
    
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String START_TIME = "START_TIME";
    public static final String COMPLETION_TIME = "COMPLETION_TIME";
    public static final String LOCATION = "LOCATION";
    
    static {
        SIMPLE_DATE_FORMAT = new SimpleDateFormat();   
        SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
    }
    
    /**
     * The defaults describe a backup that has never run. Every getter relies on its key being
     * present with the right wrapper type.
     */
    public BackupStatus() {
        m_status = new HashMap();
        // set up using default values
        m_status.put(IN_PROGRESS, Boolean.FALSE);
        m_status.put(START_TIME, new Long(-1));
        m_status.put(COMPLETION_TIME, new Long(-1));
        m_status.put(LOCATION, "");
    }
    
    /**
     * Serialization Support.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // simple version management
        out.writeInt(SERIALIZATION_VERSION);
        out.writeObject(m_status);
    }
      
   /**
    * Serialization Support.
    */
    private void readObject(ObjectInputStream in) throws IOException {
        // version header, currently not evaluated
        in.readInt();
        // A ClassNotFoundException is rethrown as IOException carrying only its text, since this
        // method declares only IOException.
        try {
            m_status = (HashMap)in.readObject();            
        } catch (ClassNotFoundException e2) {
            throw new IOException("Could not read BackupStatus: "+e2.toString());
        }
    }
    
    public void startBackup(String location) {
        m_status.put(IN_PROGRESS, Boolean.TRUE);
        m_status.put(START_TIME, new Long(System.currentTimeMillis()));
        // The completion time is cleared so that an earlier finished run is not reported for this
        // one.
        m_status.put(COMPLETION_TIME, new Long(-1));
        m_status.put(LOCATION, location);
    }

    /**
     * After a failure the record keeps its start time but shows completion -1 and not in progress,
     * which tells it apart from a finished run.
     */
    public void failBackup() {
        m_status.put(IN_PROGRESS, Boolean.FALSE);
        // leave the start time and location alone
        m_status.put(COMPLETION_TIME, new Long(-1));
    }

    public void finishBackup() {
        m_status.put(IN_PROGRESS, Boolean.FALSE);
        // The start time and location set by startBackup are kept.
        m_status.put(COMPLETION_TIME, new Long(System.currentTimeMillis()));
    }
    

    /**
     * Method isInProgress
     *
     * Implementation of IBackupStatus
     * @return boolean
     */
    public boolean isInProgress() {
        
        return ((Boolean)m_status.get(IN_PROGRESS)).booleanValue();
    }

    public long getStartTime() {
        return (((Long)m_status.get(START_TIME)).longValue());
    }

    public long getCompletionTime() {
        return (((Long)m_status.get(COMPLETION_TIME)).longValue());
    }

    public String getLocation() {
        return ((String)m_status.get(LOCATION));
    }

    public String toString() {
        
        // For a fresh instance this yields "Start time: -1, location: , completion time: -1, in
        // progress: false".
        String ret = "Start time: ";
        if (getStartTime()==-1) {
            ret += "-1";
        } else {
            ret += SIMPLE_DATE_FORMAT.format(new Date(getStartTime()));
        }
        ret+=", location: "+getLocation();
        if (getCompletionTime()==-1) {
            ret += ", completion time: -1";
        } else {
            ret += ", completion time: "+SIMPLE_DATE_FORMAT.format(new Date(getCompletionTime()));
        }
        ret += ", in progress: "+isInProgress();
        return ret;
    }

    /**
     * These store the given object as is. A null makes the matching time or progress getter throw
     * NullPointerException when it unboxes.
     */
    public void setInProgress(Boolean inProgress)
    {
        m_status.put(IN_PROGRESS, inProgress);
    }

    public void setStartTime(Long startTime)
    {
        m_status.put(START_TIME, startTime);
    }

    public void setCompletionTime(Long completionTime)
    {
        m_status.put(COMPLETION_TIME, completionTime);
    }

    public void setLocation(String location)
    {
        m_status.put(LOCATION, location);
    }
}
