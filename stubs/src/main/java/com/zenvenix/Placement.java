// Stand-in for the object store's placement base (com.zenvenix.Placement), written from its
// subclasses Database, Segment and Cluster: where a new persistent object goes.
package com.zenvenix;

public abstract class Placement {

    public abstract Session getSession();

    public abstract Database getDatabase();

    public abstract Segment getSegment();

    public abstract Cluster getCluster();
}
