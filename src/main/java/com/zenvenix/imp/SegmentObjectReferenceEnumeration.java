package com.zenvenix.imp;

import com.zenvenix.util.BitSet;

import java.util.NoSuchElementException;

/**
 * 
 * This class provides an enumeration on instances of a
 * given type in a segment. The segment to scan and the type
 * must be specified in the constructor. The methods for this
 * class are hasMoreElements() (returns a boolean) and nextElement()
 * (returns an ObjectReference).
 * 
 */
public class SegmentObjectReferenceEnumeration
{

  private Segment         segment;
  private int             refSize;
  private byte[]          obuf;
  private int             opos;
  private int             olen;
  private MutatingObjRef  last         = null;           // ObjectReference of last object returned
  private BitSet          AFTs         = null;                     // User defined and AFT types of this class
  private int[]           sizes        = null;
  private Class           ofType       = null;
  private boolean         userType;
  private boolean         hasAdvanced;
  private int             schemaClassCount;
  
  public SegmentObjectReferenceEnumeration (Segment segment) {
    this(segment, null);
  }
  
  /**
   * A null type enumerates all objects and leaves AFTs and sizes null. Arrays and String get no
   * sizes array.
   */
  public SegmentObjectReferenceEnumeration (Segment segment, Class type) 
  {
    Database db = (Database)segment.getDatabase();
    this.segment = segment;
    if (type != null) {
      ofType = type;
      userType = Utilities.isUserDefinedType(type);
      AFTs = segment.om.schemaManager.getAFTSubClasses(ofType, db);
      schemaClassCount = db.serverGetSchemaClassCount();      
      if (!(type.isArray() || type == String.class)) {
        sizes = segment.om.schemaManager.getAFTSizes(AFTs);
      } 
    }
    refSize = segment.om.objectAccess.referenceSize;
    // For example, a buffer size of 1 and a refSize of 8 give 8 bytes.
    obuf = new byte[segment.serverGetObjectsBufferSize() * refSize];
    // Starts one slot before 0, and olen starts at 0, so the first advance asks the server.
    opos = -refSize;
    hasAdvanced = false;
  }
  
  public boolean hasMoreElements ()
  {
    // The first advance is delayed until asked. A null obuf marks the end.
    if (!hasAdvanced) {
      advance();
      hasAdvanced = true;
    }
    return obuf != null;
  }
  
  public ObjectReference nextElement ()
  {
    if (hasMoreElements()) {
      last = segment.om.objRefFactory.createMutating (obuf, opos);
      advance ();
      return last;
    }
    throw new NoSuchElementException("No more objects.");
  }
  
  /* This method wraps a simple iterator over a segment with a means
     of returning an arbitrary number of instances at a time
     */
  private void advance ()
  {
    // The schema class count is rechecked on every step, so subclasses added mid-enumeration are
    // included in later server fetches.
    if (ofType != null && userType) {
      // Check to see if there are new sub-classes for the requested type.
      Database db = (Database)segment.getDatabase();
      int newSchemaClassCount = db.serverGetSchemaClassCount();
      if (schemaClassCount != newSchemaClassCount) {
        segment.om.schemaManager.extendAFTSubClasses(ofType, AFTs, db);
        schemaClassCount = newSchemaClassCount;
        if (!(ofType.isArray() || ofType == String.class)) {
          sizes = segment.om.schemaManager.getAFTSizes(AFTs);
        } 
      }
    }
    opos += refSize;
    if (opos < olen)
      return;
    // Need to ask serv for more objs
    int nn = (ofType == null)
            ? segment.serverGetObjects(obuf,last)
            : segment.serverGetObjects(obuf,last,AFTs,sizes,ofType.isArray());
    // A zero count ends the enumeration for good, because obuf stays null.
    if (nn == 0) {
      // We've exhausted the broker's collection
      obuf = null;
      return;
    }
    // For example, 3 objects with a refSize of 8 give olen 24 and positions 0, 8 and 16.
    olen = nn * refSize;
    opos = 0;
  }
}
