package com.zenvenix;

import com.zenvenix.imp.ObjectReference;

/**
* The abstract base class from which user-defined persistent objects
* subclass.  It holds the object's barrier state and its object reference.
*/
public abstract class Persistent implements IPersistent, IPersistentHooks {

  // ===========================================================================
  // STATE INSTANCE VARIABLES
  // ===========================================================================

  /**
  * State of the object.
  * A negative value means a read barrier is up, the bit 2 means a write
  * barrier is up and the bit 4 means the object is cached.
  * The values 1 and 3 mark a lazy object.
  */
  private transient byte objectState = 0;


  // ===========================================================================
  // NON-STATE INSTANCE VARIABLES
  // ===========================================================================

    /**
    * Class Name
    */
    public final static String className = "com.zenvenix.Persistent";

    /**
    * Handle to the Object.
    */
    protected transient ObjectReference ref;

    // ===========================================================================
    // K CALLBACKS
    // ===========================================================================

    public abstract void initializeContents(GenericObject genericObject) ;

    public abstract void clearContents();

    public abstract void flushContents(GenericObject genericObject);

    /**
     * Hook called after the contents have been initialized. Does nothing by default.
     */
    public void postInitializeContents() {}


    /**
     * Hook called before the contents are flushed. Does nothing by default.
     */
    public void preFlushContents() {}

    /**
     * Hook called before the contents are cleared. Does nothing by default.
     */
    public void preClearContents() {}


    /**
     * Fetches a persistent object or array if it still has a read barrier.
     * @param o object to fetch
     * @see IPersistent
     */
    public static void fetch(Object o) {
        if (o instanceof com.zenvenix.IPersistent) {
            fetch((com.zenvenix.IPersistent) o);
        }
        else if (com.zenvenix.imp.Utilities.isArray (o)) {
            com.zenvenix.imp.ObjectManager.fetch(o);
        }
    }

    /**
     * Fetches the object if it still has a read barrier.
     * @param o PersistentCapable to fetch
     * @see IPersistent
     */
    public static void fetch(com.zenvenix.IPersistent o) {
        if (o.ODIgetState() < 0)
            com.zenvenix.imp.ObjectManager.fetch(o);
    }

    /**
     * @param o object to fetch
     *
     */
    public static void fetch(com.zenvenix.Persistent o) {
        fetch((com.zenvenix.IPersistent) o);
    }

    /**
     * A String argument resolves here and is never fetched.
     */
    public static void fetch(String s) {
    }


    /**
     * Fetches all objects reachable from the given object.
     * @param o object to deep fetch
     */
    public static void deepFetch(Object o) {
        com.zenvenix.imp.ObjectManager.deepFetch(o);
    }

    public static void deepFetch(String s) {
    }



    /**
     * Get ready to write.
     * @param o object to dirty
     */
    public static void dirty(Object o) {
        // Unlike ObjectStore.dirty(Object), boxed primitives are not rejected here. Anything that
        // is neither persistent nor an array, including null, is ignored.
        if (o instanceof com.zenvenix.IPersistent) {
            dirty((com.zenvenix.IPersistent) o);
        }
        else if (com.zenvenix.imp.Utilities.isArray (o)) {
            com.zenvenix.imp.ObjectManager.dirty(o);
        }
    }

    /**
     * Get ready to write.
     * @param o PersistentCapable to dirty
     */
    public static void dirty(com.zenvenix.Persistent o) {
        dirty((com.zenvenix.IPersistent) o);
    }

    /**
     * Get ready to write, if the object has a write barrier.
     * @param o PersistentCapable to dirty
     */
    public static void dirty(com.zenvenix.IPersistent o) {
        if ((o.ODIgetState() & 2) != 0)
            com.zenvenix.imp.ObjectManager.dirty(o);
    }

    public static void dirty(String s) {
        throw new ObjectException("Attempt to call dirty() on a String, which cannot be modified.");
    }


    // ===========================================================================
    // OBJECT OPERATIONS
    // ===========================================================================

    /**
     * Overrides Object.clone().
     * Clone an object.  fetch or dirty needs to have been called
     * on the object prior to the clone.
     *
     */
    protected Object clone()
    throws CloneNotSupportedException
    {
        // Only the read barrier blocks cloning. An object with just its write barrier up can be
        // cloned, and the copy still starts with no barriers.
        if (objectState < 0)
            throw new ObjectException(
                "The invocation of clone() must be preceded by a call to either com.zenvenix.Persistent.fetch() or com.zenvenix.Persistent.dirty()");
        Persistent c = (Persistent)super.clone();

        // Clear out the state and ref of the cloned object
        // so that it doesn't think its storage object has been loaded or locked.
        // Wait to do this until after the super.clone() call.
        c.objectState = 0;
        c.ref = null;

        return c;
    }



    /**
    * Destroys the object if it is persistent.
    */
    public final void destroyInternal() {
        // Transient objects are left alone. Unlike ObjectStore.destroy, this does not call
        // preDestroyPersistent.
        if (ObjectStore.isPersistent(this))
            com.zenvenix.imp.ObjectManager.destroy(this);
    }

    /**
      * Override for subclass destroy operations.
      */
    public void destroy()
    {
      destroyInternal();
    }

    public void preDestroyPersistent() {}

    // ===========================================================================
    // PACKAGE/HELPER METHODS
    // ===========================================================================

    /**
     * Test the objectState for a Write Barrier
     * @return <code>true</code> if object has write barrier is up; <code>false</code> otherwise
     */
    public static boolean hasWriteBarrier(IPersistent o) {
        // The byte is sign-extended before masking, which leaves bit 2 unchanged. So the hollow
        // state -126 still reports a write barrier.
        return ((int)o.ODIgetState() & 2) != 0;
    }

    /**
     * Test the objectState for a Read Barrier
     * @return <code>true</code> if the read barrier is up; <code>false</code> otherwise
     */
    public static boolean hasReadBarrier(IPersistent o) {
        return (o.ODIgetState() < 0);
    }

    /**
     * Test the objectState for the cached bit
     * @return <code>true</code> if the object is cached; <code>false</code> otherwise
     */
    public static boolean isCached(IPersistent o) {
        return (o.ODIgetState() & 4) !=0;
    }

    /**
     * Set the object to be hollow: read and write barriers up, cached bit clear.
     */
    public static void makeHollow(IPersistent o) {
        // -126 is 0x82 as a byte. The sign bit makes it negative (read barrier up) and bit 2 sets
        // the write barrier. Any lazy marking is dropped.
        o.ODIsetState((byte) -126);
    }



    /**
     * Set the object state to cached: read and write barriers up, cached bit set.
     */
    public static void makeCached(IPersistent o) {
        // -122 is 0x86: the hollow value plus bit 4, the cached bit. Any lazy marking is dropped.
        o.ODIsetState((byte) -122);
    }

    /**
     * Set the objectState to be readable, i.e. only a write barrier.
     * Keeps the lazy marking.
     *
     */
    public static void makeReadable(IPersistent o) {
        // 3 keeps the lazy marking alongside the write barrier. 2 is the write barrier alone.
        o.ODIsetState(isLazyObject(o) ? (byte) 3 : (byte) 2);
    }

    /**
     * Set the objectState to be writable, i.e. no barriers.
     * Keeps the lazy marking.
     */
    public static void makeWritable(IPersistent o) {
        // 1 is lazy with no barriers. 0 is no barriers at all.
        o.ODIsetState(isLazyObject(o) ? (byte) 1 : (byte) 0);
    }

    /**
     * The identity hash code of the object, independent of its persistent state.
     *
     */
    public final int transientHashCode() {
        // Always Object's identity hash, even if a subclass overrides hashCode().
        return super.hashCode();
    }


    /**
     * Maintain lazy info that exists in objectState.
     */
    public static void setLazyObject(IPersistent o, boolean newStatus) {
        // Setting lazy: 2 becomes 3, and every other state, negative ones included, becomes 1,
        // losing its barriers and cached bit. Clearing lazy: 1 becomes 0, 3 becomes 2, and
        // anything else is a fatal internal error.
        byte objState = o.ODIgetState();
        if (newStatus) { // new lazy
                         // by definition, not locked so can't be readBarriersUpAndLazy
            objState = (objState == 2) ? (byte) 3 : (byte) 1;
        }
        else { // clear lazy
            if (objState == 1) {
                objState = 0;
            }
            else if (objState == 3) {
                objState = 2;
            }
            else
                throw new FatalInternalException("Attempt to set lazyObject to false, but present state is not barriersDownAndLazy or writeBarrierSetAndLazy. objectState=" + objState);
        }
        o.ODIsetState(objState);
    }


    /**
     * True iff objectState indicates we're doing lazy loading.
     */
    public static boolean isLazyObject(IPersistent o) {
        byte objState = o.ODIgetState();
        // State 3 also has bit 2 set, so a lazy object can still report a write barrier.
        return (objState == 1) || (objState == 3);
    }

    public boolean isStale() {
        return com.zenvenix.imp.ObjectManager.isStale(this);
    }

    public boolean isDestroyed() {
        return com.zenvenix.imp.ObjectManager.isDestroyed(this);
    }



    // ===========================================================================
    // INTERNAL VISIBILITY METHODS
    // Get and set the reference and state information.
    // ===========================================================================

    public final ObjectReference ODIgetRef() {
        return ref;
    }

    public final void ODIsetRef(ObjectReference objRef) {
        ref = objRef;
    }

    public final byte ODIgetState() {
        return objectState;
    }

    public final void ODIsetState(byte state) {
        this.objectState = state;
    }


}
