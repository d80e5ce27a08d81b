package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.runtime.IBackupStatus;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The data transfer object that provides access to current backup properties and status.
 *
 */
public class BackupStatus implements Serializable, IBackupStatus {


    /** explicit serialization UID. */
    private static final long serialVersionUID = 0L;

    /** version number that we write as the first field. */    
    private static final int SERIALIZATION_VERSION = 1;

    /** date format used when formatting times for display. */
    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    
    /**
     * The status map contains all properties of the backup. 
     */
    HashMap m_status = new HashMap();
    
    /**
     * The returned HashMap's name for in progress status property.
     */
    public final static String IN_PROGRESS = "IN_PROGRESS";
    
    /**
     * The returned HashMap's name for start time status property.
     */
    public final static String START_TIME = "START_TIME";
    
    /**
     * The returned HashMap's name for completion time status property.
     */
    public final static String COMPLETION_TIME = "COMPLETION_TIME";
    
    /**
     * The returned HashMap's name for backup location property.
     */
    public final static String LOCATION = "LOCATION";
    
    static {
        // Two-digit year and 24-hour clock, e.g. 1700000000000 ms prints in a form like "23/11/14
        // 22:13:20" in UTC; the result depends on the default time zone.
        SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
    }
    
    /**
     * Default constructor.
     */
    public BackupStatus() {
        // All four keys are always present after construction, so the getters never unbox a
        // missing entry.
        this.m_status.put(IN_PROGRESS, Boolean.FALSE);
        // -1 is the sentinel for "never started"; toString prints it raw instead of formatting it
        // as a date.
        this.m_status.put(START_TIME, new Long(-1));
        this.m_status.put(COMPLETION_TIME, new Long(-1));
        // Empty string means no backup location has been set yet.
        this.m_status.put(LOCATION, "");
    }
    
    /**
     * Support for custom serialization.
     * @param out outpput stream
     * @throws IOException exception
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
    {
    	// The version is written but never checked on read; it only keeps the stream layout fixed
    	// as an int followed by the map.
    	out.writeInt(BackupStatus.SERIALIZATION_VERSION);
    	// Only the map is written, so every property must live in m_status to survive
    	// serialization.
    	out.writeObject(this.m_status);
    }
    
    /**
     * Support for custom deserialization.
     * @param in input stream
     * @throws IOException exception
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException
    {
        //sink version
        in.readInt(); 
        // The version int has already been consumed, so the next object in the stream must be the
        // map.
        try {
            // A map that lacks a key, or holds one of the wrong type, only fails later inside a
            // getter.
            this.m_status = (HashMap)in.readObject();
        }    
        catch (ClassNotFoundException inCNFE) { 
            // Rethrown as IOException because readObject declares only IOException here.
            throw new IOException("Could not read BackupStatus: " + inCNFE.toString());
        }   
    }
    
    /**
     * Starts backup.
     * @param backupPath backup path.
     */
    public void startBackup(String backupPath) {
        // Start time and location are replaced, and a previous completion time is reset to -1.
        this.m_status.put(IN_PROGRESS, Boolean.TRUE);
        this.m_status.put(START_TIME, new Long(System.currentTimeMillis()));
        this.m_status.put(COMPLETION_TIME, new Long(-1));
        this.m_status.put(LOCATION, backupPath);
    }
    
    
    /**
     * Fails the backups.
     */
    public void failBackup() {
        // The start time and location are kept, so a failed run still shows where and when it
        // began.
        this.m_status.put(IN_PROGRESS, Boolean.FALSE);
        // -1 completion time together with IN_PROGRESS false marks a run that did not finish.
        this.m_status.put(COMPLETION_TIME, new Long(-1));
    }
    
    /**
     * Stops the backup.
     */
    public void finishBackup() {
        this.m_status.put(IN_PROGRESS, Boolean.FALSE);
        // A completion time other than -1 only appears after a successful finish.
        this.m_status.put(COMPLETION_TIME, new Long(System.currentTimeMillis()));
    }
    
    /**
     * gets in progress property
     * @return true if backup is currently running
     */
    public boolean isInProgress() {
        // Throws NullPointerException if IN_PROGRESS was set to null through setInProgress.
        return ((Boolean)this.m_status.get(IN_PROGRESS)).booleanValue();
    }
    
    /**
     * get time when backup was started.
     * @return start time of backup
     */
    public long getStartTime() {
        // Returns -1 if no backup has been started.
        return ((Long)this.m_status.get(START_TIME)).longValue();
    }
    
    /**
     * Get completion time of backup
     * @return completion time of backup.
     */
    public long getCompletionTime() {
        // Returns -1 while the backup is running, after a failure, or if none ever ran.
        return ((Long)this.m_status.get(COMPLETION_TIME)).longValue();
    }
    
    /**
     * Get backup path (location)
     * @return backup path (location)
     */
    public String getLocation() {
        return (String)this.m_status.get(LOCATION);
    }
    
    /**
     * Formats for display.
     * @return formatted data.
     */
    public String toString() {
        String result, time;
        
        // -1 is shown as is rather than formatted, which would give a date around the epoch.
        if (this.getStartTime() == -1) {
            result = "Start time: -1";
        }
        else {
            // SimpleDateFormat is not thread-safe, and this shared static instance is used without
            // synchronization.
            time = SIMPLE_DATE_FORMAT.format(new Date(this.getStartTime()));
            result = "Start time: " + time;
        }
        
        result += ", location: " + this.getLocation();
        
        if (this.getCompletionTime() == -1) {
            result += ", completion time: -1";
        }
        else {
            time = SIMPLE_DATE_FORMAT.format(new Date(this.getCompletionTime()));
            result +=", completion time: " + time;
        }
        
        result += ", in progress: " + this.isInProgress();

        return result;
    }

    
        /**
         * sets the in progress property.
         * @param inProgress true if backup is currently running
         */
         public void setInProgress(Boolean inProgress) {
        // Accepts null, which makes isInProgress throw later.
        this.m_status.put(IN_PROGRESS, inProgress);
    }
    
        /**
         * Sets time when backup was started.
         * @param startTime start time
         */
         public void setStartTime(Long startTime) {
        // Accepts null, which makes getStartTime and toString throw later.
        this.m_status.put(START_TIME, startTime);
    }    

        /**
         * Sets time when backup was completed.
         * @param completionTime completion time
         */     
        public void setCompletionTime(Long completionTime) {
        // Use -1 for "not completed"; null makes getCompletionTime throw.
        this.m_status.put(COMPLETION_TIME, completionTime);
    }
       /**
        * Sets backup path (location).
        * @param location location
        */
         public void setLocation(String location) {
        this.m_status.put(LOCATION, location);
    }
        
}
