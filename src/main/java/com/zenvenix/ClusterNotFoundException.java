/*
 * Cluster exception for a missing cluster; the second constructor builds its message from the
 * cluster and segment numbers plus the database path.
 */
package com.zenvenix;

public class ClusterNotFoundException extends ClusterException {
    public ClusterNotFoundException(String message) {
        super(message);
    }

    public ClusterNotFoundException(Database database, int segmentNumber, int clusterNumber) {
        super("Cluster "+clusterNumber + " of Segment "+segmentNumber+
              " was not found in the database \"" + database.getPath()+"\".");
    }
}
