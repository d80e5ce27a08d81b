package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The status of the last online backup of a storage.
 */
public interface IBackupStatus extends Serializable
{
    public boolean isInProgress();

    public long getStartTime();

    /**
     * Read together with isInProgress to tell whether the backup finished.
     */
    public long getCompletionTime();

    /**
     * @return where the backup is written.
     */
    public String getLocation();
}
