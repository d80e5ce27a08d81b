package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
	This class records a reference to a persistent object as a
	database, a segment id, a cluster id and a location.

	<p>A reference can be encoded as a string with <code>toString</code>
	and decoded again with <code>fromString</code>.
*/

public class ExternalReference implements Cloneable {
	/**
	 * Sentinels for the null reference. isNull requires all four fields to hold these values
	 * together with a null database.
	 */
	static private final int NULL_SEGMENTID = -1;
	static private final int NULL_CLUSTERID = -1;
	static private final long NULL_LOCATION = -1;

	private Database database;
	private int clusterId = NULL_CLUSTERID;
	private int segmentId = NULL_SEGMENTID;
	private long location = NULL_LOCATION;

	// The isNull() method depends on the fact that this
	// constructor initializes all fields to null values.
	// The fromString method also depends on this fact.
        /**
	    Constructs an ExternalReference that refers to the value <code>null</code>.
	 */
	public ExternalReference() {
	    // setObject(null) first calls setNull, so every field starts at its sentinel, which isNull
	    // and fromString("NULL") rely on.
	    setObject(null);
	}


	// Two ExternalReferences are equal if they have the same segment, cluster and
	// location and refer to the same database (or databases with the same path).
	public boolean equals(Object obj) {
		// The instanceof test alone already rejects null.
		if (obj == null || !(obj instanceof ExternalReference)) {
			return false;
		}
		else {
			ExternalReference e = (ExternalReference)obj;
			// Databases match if they are the same instance or both non-null with equal paths, so
			// separately opened handles on one path compare equal.
			return (e.segmentId == segmentId && e.clusterId == clusterId
			&& e.location == location && (e.database == database
				|| (e.database != null && database != null && e.database.getPath().equals(database.getPath()))));
		}
	}
	public int hashCode()
	{
		// The null-database case uses only the segment id and location, so it agrees with equals
		// for null references.
		if (database == null) {
			return (int) (((long) segmentId) ^ location);
		}
		// Casting to the implementation class requires every Database here to be a
		// com.zenvenix.imp.Database. The database id, segment id and location are XORed as longs and
		// then truncated to int.
		return (int) 
	                (((com.zenvenix.imp.Database)database).getDatabaseId()
                         ^ ((long) segmentId)
                         ^ location);
	}
	public Database getDatabase() {
		return database;
	}

	public int getSegmentId() {
		return segmentId;
	}

	public int getClusterId() {
		return clusterId;
	}

	public long getLocation() {
		return location;
	}

	public void setDatabase(Database d) {
		database = d;
	}

	public void setSegmentId(int segid) {
		segmentId = segid;
	}

	public void setClusterId(int cluid) {
		clusterId = cluid;
	}

	public void setLocation(long loc) {
		location = loc;
	}

	/**
	    Constructs an ExternalReference that refers to the given object.

	    @param object The object to reference
	    @see #getObject()
	    @see #isNull()
	 */
	public ExternalReference(Object object) {
	    setObject(object);
	}

	/**
	 * Stores the values unchecked; no range validation happens here.
	 */
	public ExternalReference(Database d, int segid, int cluid, long loc) {
		database = d;
		segmentId = segid;
		clusterId = cluid;
		location = loc;
	}

	/**
	    Returns the object referenced by this <code>ExternalReference</code>.

	    @return The referenced object
	    @see #setObject
	    @see #isNull
	*/
	public Object getObject() {
		// Resolution of the reference is delegated to the object manager.
		return ObjectManager.getExtRef(this);
	}

	/**
	    Sets the object referenced by this ExternalReference to the new value.

	    @param object The object that will be referenced by this
		ExternalReference object
			
	    @see #getObject
	    @see #setNull
	*/
	public void setObject(Object object) {
		/* A null argument first clears this reference. */
		if (object == null) setNull();
		// Called even for null, after setNull, so the object manager sees the null case as well.
		ObjectManager.setExtRef(object,this);
	}

	/**
	    Returns a string representation of this ExternalReference.
	 */
	public String toString() {
		// A null database encodes as "NULL", which fromString maps back to a null reference.
		if (database == null) return "NULL";

		String path = database.getPath();
		// A '|' in the path would make the encoding ambiguous, because fromString splits at the
		// first '|'.
		if (path.indexOf('|') != -1) {
			throw new ObjectStoreException("Cannot encode a pathname with a | in it: " + path);
		}
		// Ids are left out of the encoding when both are zero. For example, segment 3, cluster 1 and location 42
		// on path db encode as "db|3 1 42", while segment 0 and cluster 0 give "db|42".
		if (segmentId == 0) {
			if (clusterId == 0) {
				return path + "|" + location;
			}
			else return path + "|" + segmentId + " " + clusterId + " " + location;
		}
		else return path + "|" + segmentId + " " + clusterId + " " + location;
	}

	/**
	 * Parses "NULL", "path|loc", "path|seg loc" or "path|seg clu loc". Omitted ids default to 0,
	 * and the database is opened by path.
	 */
	public static ExternalReference fromString(String string) {
		if (string.equals("NULL")) {
			return new ExternalReference();
		}

		// Split at the first '|', which toString guarantees is the only one.
		int vbar = string.indexOf('|');
		if (vbar == -1)
			throw new IllegalArgumentException("Invalid encoded ExternalReference (there is no |): " + string);
		String path = string.substring(0,vbar);

		int segId = 0;
		int cluId = 0;
		long loc = 0;
		int space = -1;
		int locStart = vbar+1;
		// With no space after the bar, the whole remainder is the location.
		space = string.indexOf(' ',vbar+1);
		if (space >= 0) {
			try {
				segId = Integer.parseInt(string.substring(vbar+1,space));
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid encoded ExternalReference (the segment id is not a number): " + string);
			}
			if (segId < 0)
				throw new IllegalArgumentException(segId + " is not a valid segment ID");
			locStart = space + 1;

			// A second space means three numbers follow the bar; with only two, the second one is
			// the location.
			space = string.indexOf(' ',space+1);
			if (space >= 0) { // There is a cluster id
				try {
					cluId = Integer.parseInt(string.substring(locStart,space));
				}
				catch (NumberFormatException e) {
					throw new IllegalArgumentException("Invalid encoded ExternalReference (the cluster id is not a number): " + string);
				}
				// Negative cluster ids are rejected, except -4.
				if (cluId < 0)
					if (cluId != -4)
						throw new IllegalArgumentException(cluId + " is not a valid cluster ID");
				locStart = space + 1;
			}
		}

		try {
			// Long.parseLong throws NumberFormatException for an empty remainder, which is then
			// reported as an invalid location.
			loc = Long.parseLong(string.substring(locStart));
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid encoded ExternalReference (the location is not a number): " + string);
		}

		// Opening the database happens last, so malformed strings fail before any database is
		// opened.
		return new ExternalReference(Database.open(path, 8), segId, cluId, loc);
	}


	/**
	    Reports whether this external reference currently references the NULL object.

	    @return 	The value <code>true</code> if this <code>ExternalReference</code>
			is set to <code>null</code>, and <code>false</code> in all
			other cases.
	    @see #setNull
	    @see #setObject
	*/
	public boolean isNull() {
	    // All four fields must hold their sentinels; for example, a reference with a null database
	    // but segment 0 is not null.
	    return (database == null && segmentId == NULL_SEGMENTID && clusterId == NULL_CLUSTERID && location == NULL_LOCATION);
	}

	/**
	    Sets this ExternalReference to the NULL external reference.

	    @see #isNull
	    @see #setObject
	*/
	public void setNull() {
	    database = null;
	    segmentId = NULL_SEGMENTID;
	    clusterId = NULL_CLUSTERID;
	    location = NULL_LOCATION;
	}

}
