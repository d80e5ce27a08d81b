/*
 * Copies a persistent object's state between its Java fields, found by reflection, and a
 * GenericObject handle, and can also reset those fields to zero or null. Three
 * ApplyToPersistentFields helpers walk the class chain from the concrete class up to, but not
 * including, DynamicPersistent. Each pairs every ClassInfo field with the next declared field that
 * is neither static nor transient, and passes the handle a 1-based field number. The field's type
 * code chooses which typed getter or setter is used. hashCode prefers a public int field named
 * ODITheHashCode, read after ObjectStore.fetch, over identity hashing.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.imp.Reference;
import com.zenvenix.imp.ReferenceType;

import java.lang.reflect.Field;

public abstract class DynamicPersistent extends Persistent
{
  public static final String className = "com.zenvenix.util.DynamicPersistent";

  /**
   * Modifier mask: a declared field carrying either bit is not persistent and is skipped.
   */
  private static final int staticOrTransient =
    java.lang.reflect.Modifier.STATIC |
    java.lang.reflect.Modifier.TRANSIENT;

  /**
   * Resolved once per instance at construction. It is null when no such public field exists, and
   * hashCode then falls back to identity.
   */
  transient Field ODITheHashCodeField = findODITheHashCodeField();

  public DynamicPersistent ()
  {
    super ();
  }

  public DynamicPersistent (ClassInfo ci)
  {
    super ();
  }

  /**
   * Each helper keeps ci, fields and handle as state for the current apply call. The public entry
   * points below are synchronized so that concurrent calls on one object do not overwrite that
   * state partway through.
   */
  private transient ApplyToPersistentFields initializeContents
    = new ApplyToPersistentFields () {
	void fieldAction (Field rfield, int i)
	  {
	    // The handle numbers fields from 1, hence i+1.
	    initializeField (rfield, ci, fields[i], i+1, handle);
	  }
      };

  private transient ApplyToPersistentFields flushContents
    = new ApplyToPersistentFields () {
	void fieldAction (Field rfield, int i)
	  {
	    flushField (rfield, ci, fields[i], i+1, handle);
	  }
      };

  private transient ApplyToPersistentFields clearContents
    = new ApplyToPersistentFields () {
	void fieldAction (Field rfield, int i)
	  {
	    // Clearing needs neither the handle nor the ClassInfo.
	    clearField (rfield, fields[i]);
	  }
      };

  public synchronized void initializeContents (GenericObject handle)
  {
    initializeContents.apply (getClass(), handle);
  }

  public synchronized void flushContents (GenericObject handle)
  {
    flushContents.apply (getClass(), handle);
  }

  public synchronized void clearContents ()
  {
    // Passes a null handle, which clearField never reads.
    clearContents.apply (getClass(), null);
  }

  public int hashCode ()
  {
    if (ODITheHashCodeField != null)
      {
	try
	  {
	    ObjectStore.fetch (this);
	    return ODITheHashCodeField.getInt (this);
	  }
	catch (IllegalAccessException e)
	  {
	    throw new ObjectStoreException (getClass().getName() +
					    ".hashCode()" +
					    " was inaccessible");
	  }
      }
    return System.identityHashCode (this);
  }

  public boolean equals (Object o)
  {
    return super.equals (o);
  }

  public String toString ()
  {
    return getClass().getName() + "@" + System.identityHashCode(this);
  }

  /**
   * getFields returns only public fields, inherited ones included, so a non-public ODITheHashCode
   * is not found.
   */
  private Field findODITheHashCodeField ()
  {
    Field rfields[] = getClass().getFields();
    for (int i=0; i<rfields.length; i++)
      {
	if (rfields[i].getName().equals("ODITheHashCode"))
	  {
	    return rfields[i];
	  }
      }
    return null;
  }

  private void illegalAccessException (Exception e)
  {
    throw new ObjectStoreException (
						       "Subclasses of " +
						       DynamicPersistent.class.getName() + " must be public and " +
						       "have public fields, or they must use the " +
						       " JDK 1.2 access control mechanism to enable access");
  }
  
  /**
   * The declared field must have the same name as the ClassInfo field at this position. Otherwise
   * FatalInternalException is raised, because the two field orders disagree. The type code picks
   * the typed getter on the handle and the matching reflective setter.
   */
  void initializeField (Field rfield, ClassInfo ci, com.zenvenix.Field field,
			int i, GenericObject handle)
  {
    if (!field.getName().equals (rfield.getName()))
      {
	throw new FatalInternalException ("fields don't match " +
					  "at field number: " + i +
					  " ClassInfo field: " +
					  field.getName() +
					  " versus reflection API field:" +
					  rfield.getName());
      }
    try 
      {
	// Codes 1 through 9 read through the primitive and String getters named in each case; 15
	// through 17 read through the class, interface and array getters.
	switch (field.getType())
	  {
	  case 1:
	    rfield.setByte (this, handle.getByteField (i, ci));
	    break;
	  case 2:
	    rfield.setChar (this, handle.getCharField (i, ci));
	    break;
	  case 3:
	    rfield.setShort (this, handle.getShortField (i, ci));
	    break;
	  case 4:
	    rfield.setInt (this, handle.getIntField (i, ci));
	    break;
	  case 5:
	    rfield.setLong (this, handle.getLongField (i, ci));
	    break;
	  case 6:
	    rfield.setFloat (this, handle.getFloatField (i, ci));
	    break;
	  case 7:
	    rfield.setDouble (this, handle.getDoubleField (i, ci));
	    break;
	  case 8:
	    rfield.setBoolean (this, handle.getBooleanField (i, ci));
	    break;
	  case 9:
	    rfield.set (this, handle.getStringField (i, ci));
	    break;
	  case 16:
	    rfield.set (this, handle.getInterfaceField (i, ci));
	    break;
	  case 15:
	    rfield.set (this, handle.getClassField (i, ci));
	    break;
	  case 17:
	    rfield.set (this, handle.getArrayField (i, ci));
	    break;
	  // Reference codes map to ReferenceType 0 through 4 by subtracting 10, so code 12 uses
	  // reference type 2. Any other code is fatal.
	  default:
	    // reference types are numbered 10 through 14
	    if (field.getType() >= 10 &&
		field.getType() <= 14)
	      {
		ReferenceType refType = ReferenceType.getReferenceType (field.getType() - 10);
		rfield.set (this, refType.getFieldValue ((com.zenvenix.imp.GenericObject)handle, i,
							 ci));
	      }
	    else
	      {
		throw new FatalInternalException ("Unrecognized Field type: " + field.getType());
	      }
	  }
      }
    catch (IllegalAccessException e) {illegalAccessException (e);}
  }

  /**
   * Resets a field to its type's zero value: numeric fields get 0, char gets '\0' and boolean gets
   * false. Every object-valued code, references included, gets null.
   */
  void clearField (Field rfield, com.zenvenix.Field field)
  {
    if (!field.getName().equals (rfield.getName()))
      {
	throw new FatalInternalException ("fields don't match." +
					  " ClassInfo field: " +
					  field.getName() +
					  " versus reflection API field:" +
					  rfield.getName());
      }
    try 
      {
	switch (field.getType())
	  {
	  case 1:
	    rfield.setByte (this, (byte)0);
	    break;
	  case 2:
	    rfield.setChar (this, '\0');
	    break;
	  case 3:
	    rfield.setShort (this, (short)0);
	    break;
	  case 4:
	    rfield.setInt (this, 0);
	    break;
	  case 5:
	    rfield.setLong (this, 0);
	    break;
	  case 6:
	    rfield.setFloat (this, 0.0f);
	    break;
	  case 7:
	    rfield.setDouble (this, 0.0);
	    break;
	  case 8:
	    rfield.setBoolean (this, false);
	    break;
	  case 9:
	  case 15:
	  case 16:
	  case 17:
	    rfield.set (this, null);
	    break;
	  default:
	    if (field.getType() >= 10 &&
		field.getType() <= 14)
	      {
		rfield.set (this, null);
	      }
	    else
	      {
		throw new FatalInternalException ("Unrecognized Field type: " + field.getType());
	      }
	  }
      }
    catch (IllegalAccessException e) {illegalAccessException (e);}
  }

  /**
   * Mirrors initializeField under the same name check: it reads each Java field reflectively and
   * writes it through the handle setter chosen by the same type code.
   */
  void flushField (Field rfield, ClassInfo ci, com.zenvenix.Field field,
		   int i, GenericObject handle)
  {
    if (!field.getName().equals (rfield.getName()))
      {
	throw new FatalInternalException ("fields don't match at" +
					  " field number: " + i +
					  " ClassInfo field: " +
					  field.getName() +
					  " versus reflection API field:" +
					  rfield.getName());
      }
    try 
      {
	switch (field.getType())
	  {
	  case 1:
	    handle.setByteField (i, rfield.getByte (this), ci);
	    break;
	  case 2:
	    handle.setCharField (i, rfield.getChar (this), ci);
	    break;
	  case 3:
	    handle.setShortField (i, rfield.getShort (this), ci);
	    break;
	  case 4:
	    handle.setIntField (i, rfield.getInt (this), ci);
	    break;
	  case 5:
	    handle.setLongField (i, rfield.getLong (this), ci);
	    break;
	  case 6:
	    handle.setFloatField (i, rfield.getFloat (this), ci);
	    break;
	  case 7:
	    handle.setDoubleField (i, rfield.getDouble (this), ci);
	    break;
	  case 8:
	    handle.setBooleanField (i, rfield.getBoolean (this), ci);
	    break;
	  case 9:
	    handle.setStringField (i, (String)rfield.get (this), ci);
	    break;
	  case 16:
	    handle.setInterfaceField (i, rfield.get (this), ci);
	    break;
	  case 15:
	    handle.setClassField (i, rfield.get (this), ci);
	    break;
	  case 17:
	    handle.setArrayField (i, rfield.get (this), ci);
	    break;
	  default:
	    if (field.getType() >= 10 &&
		field.getType() <= 14)
	      {
		ReferenceType refType = ReferenceType.getReferenceType (field.getType() - 10);
                // The field's value must be a Reference or null; any other object fails the cast
                // with ClassCastException.
                refType.setFieldValue ((Reference)(rfield.get (this)), (com.zenvenix.imp.GenericObject) handle, i, ci);
	      }
	    else
	      {
		throw new FatalInternalException ("Unrecognized Field type: " + field.getType());
	      }
	  }
      }
    catch (IllegalAccessException e) {illegalAccessException (e);}
  }

  /**
   * Each instance reuses its helpers for every apply, and the fields hold the per-call state that
   * fieldAction reads.
   */
  private static abstract class ApplyToPersistentFields
  {
    ClassInfo ci;
    Field[] rfields;
    GenericObject handle;
    com.zenvenix.Field[] fields;

    abstract void fieldAction (Field rfield, int i);

    /**
     * Relies on the declared fields that are neither static nor transient appearing in the same
     * order as the ClassInfo fields; the name checks in the field actions catch a mismatch.
     * Recursion then handles the superclass's own fields with that class's ClassInfo. A class that
     * extends DynamicPersistent directly stops after one level.
     */
    void apply (Class cl, GenericObject handle)
    {
      this.handle = handle;
      ci = ClassInfo.get (cl.getName());
      fields = ci.getFields();
      rfields = cl.getDeclaredFields ();
      int ri = nextPersistentField (-1);
      for (int i=0; i<fields.length; i++) 
	{
	  fieldAction (rfields[ri], i);
	  ri = nextPersistentField (ri);
	}
      Class superClass = cl.getSuperclass();
      if (superClass != DynamicPersistent.class)
	{
	  apply (superClass, handle);
	}
    }

    /**
     * Returns the index of the next declared field after ri that is neither static nor transient,
     * so starting from -1 finds the first one. The result equals rfields.length when none remain.
     */
    int nextPersistentField (int ri)
    {
      do 
	{
	  ri++;
	}
      while (ri < rfields.length &&
	     (rfields[ri].getModifiers() & staticOrTransient) != 0);
      return ri;
    }
  }
}
