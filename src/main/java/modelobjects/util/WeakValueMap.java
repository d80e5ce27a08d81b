package modelobjects.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>A Map implementation that stores weak references to its values 
 * (using WeakReference objects).  Entries whose values have been garbage 
 * collected are removed when the map is next modified.</p>
 * 
 * <p>In addition to the usual methods for a Map, this class also has
 * a <code>clean()</code> method which will remove from the map any entries 
 * whose weak values have been garbage collected.
 */
public class WeakValueMap 
    extends HashMap 
{
    /**
     * Collected WeakValue references are queued here, and processRefQueue drains the queue to drop
     * stale entries.
     */
    private ReferenceQueue  refQueue
        = new ReferenceQueue();

    /*
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    public Object put( Object key, Object value )
    {
        // Stale entries are purged before the new entry is stored. A queued reference for this key
        // is then checked against the entry it is about to replace.
        processRefQueue();
        WeakValue weakVal = new WeakValue( value, 
            refQueue, key );
        WeakValue prev = (WeakValue)super.put( key, weakVal );

        // Returns the previous value only if it has not yet been collected. A collected previous
        // value comes back as null, just like an absent key.
        return (prev == null) ? null : prev.get();
    }

    /*
     * @see java.util.Map#putAll(java.util.Map)
     */
    public void putAll( Map map )
    {
        Iterator       entries = map.entrySet().iterator();
        Map.Entry      entry;

        while (entries.hasNext())
        {
            entry = (Map.Entry)entries.next();
            // get, not the entry's value, so a WeakValueMap source gives its values unwrapped
            put( entry.getKey(), map.get( entry.getKey() ) );
        }
    }

    /*
     * @see java.util.Map#get(java.lang.Object)
     */
    public Object get( Object key )
    {
        // get does not purge the queue. A key whose value was collected still has an entry here
        // but returns null.
        WeakValue      val = (WeakValue)super.get( key );

        return (val == null) ? null : val.get();
    }

    /*
     * @see java.util.Map#remove(java.lang.Object)
     */
    public Object remove( Object key )
    {
        processRefQueue();
        WeakValue      prev = (WeakValue)super.remove( key );

        return (prev == null) ? null : prev.get();
    }

    /*
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue( Object obj )
    {
        // values() here are the WeakValue wrappers from HashMap, not the referents, so each one is
        // unwrapped before comparing.
        Iterator       vals = values().iterator();
        WeakValue      wv;
        Object         val;

        while (vals.hasNext())
        {
            wv = (WeakValue)vals.next();
            val = wv.get();

            // The identity check also catches a null argument matching a collected value or a
            // stored null.
            if (val == obj)
            {
                return true;
            }
            else if ((val != null) && val.equals( obj ))
            {
                return true;
            }
        }

        return false;
    }

    /*
     * @see java.util.Map#toString()
     */
    public String toString()
    {
        StringBuffer   buf = new StringBuffer();
        Iterator       entries = entrySet().iterator();
        boolean        first = true;
        Map.Entry      entry;
        Object         key, val;

        buf.append( "{" );

        while (entries.hasNext())
        {
            entry = (Map.Entry)entries.next();
            key = entry.getKey();
            // A collected value prints as null until the entry is purged.
            val = ((WeakValue)entry.getValue()).get();

            if (first)
            {
                first = false;
            }
            else
            {
                buf.append( ", " );
            }

            buf.append( key + "=" + val );
        }

        buf.append( "}" );

        return buf.toString();
    }

    /**
     * Removes from the map all weak values that have been garbage
     * collected. This is the same as the internal maintenance done
     * at map modification time, but provided as a convenient API.
     */
    public void clean()
    {
        processRefQueue();
    }

    /**
     * Removes all the weak values that have been garbage
     * collected, plus all the keys associated with them.
     */
    private void processRefQueue()
    {
        WeakValue      wv;

        // poll never blocks, so cleaning only removes what the collector has already queued.
        while ((wv = (WeakValue)refQueue.poll()) != null)
        {
            // Only drop the entry if it still holds this collected value,
            // not a newer value put under the same key.
            if (super.get( wv.key ) == wv)
            {
                // This bypasses the overridden remove, so the queue is drained only by this loop.
                super.remove( wv.key );
            }
            // Clears the key link so the dead reference object no longer holds the key reachable.
            wv.key = null;
        }
    }

    /**
     * The key is held strongly alongside each weak value so the map entry can be found once the
     * value has been collected.
     */
    private static class WeakValue
        extends WeakReference
    {
        Object         key;

        WeakValue( Object value, ReferenceQueue refQueue, Object key )
        {
            super( value, refQueue );
            this.key = key;
        }
    }
}
