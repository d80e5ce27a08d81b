package com.bradetec.mx.util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Vector;

public final class Sorter
{

    /**
     * Shared by every sort and built for the default locale, so the order follows that locale's
     * collation rules.
     */
    public final static Collator COLLATOR = Collator.getInstance();







    public static String[] sort ( Vector orderThese )
    {
        String [] ordered = new String[orderThese.size()];

        // Elements must all be Strings. copyInto runs outside the try, so any other element
        // escapes as an ArrayStoreException.
        orderThese.copyInto(ordered);

        try
        {
            // The array is sorted in place and returned as is, so this cast holds.
            return ( String[] ) sort (ordered, ordered.length);
        }

        catch ( Exception e )
        {
            e.printStackTrace();
            return ordered;
        }
    }


    public static Object [] sort ( Object [] orderThese)
    {
            return sort(orderThese,orderThese.length);
    }



    /**
     * Only the first count elements are sorted and the rest stay where they are. Errors are
     * printed and swallowed, which can leave the array partly sorted.
     */
    public static Object [] sort ( Object [] orderThese, int count)
    {
        try {
            CollationKey keys[] = new CollationKey[count];
            sort(orderThese, keys, count);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return orderThese;
    }


    public static Object [] sort ( Object [] orderThese, CollationKey [] keys, int count)
    {
        // Build keys if not already built
        try {
            if( count > 0 ) {
                // Keys are built only when keys[0] is null. A caller passing prebuilt keys must
                // supply one per element at matching positions. Keys are reordered together with
                // the elements.
                if (keys[0] == null)
                {
                    for(int i=0; i<count; i++)
                    {
                        // The key is the String itself, the first element
                        // of an Object[], or the toString() of anything else

                        String keyString = null;
                        if(orderThese[i] instanceof String) {
                            keyString = (String) orderThese[i];
                        }
                        else if(orderThese[i] instanceof Object[]) {
                            // For an Object[] element, its first item must be a String. Anything
                            // else fails the cast and aborts the sort.
                            keyString  = (String)((Object[])orderThese[i])[0];
                        }
                        else {
                            keyString  = orderThese[i].toString();
                        }

                        keys[i] = Sorter.COLLATOR.getCollationKey(keyString);
                    }
                }
                internalSort(orderThese, keys, count);
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return orderThese;
    }


    /**
    * Sorts an Object[] by the collation keys that the given
    * provider builds for its elements.
    *
    * @param  orderThese  Of type Object[]
    * @param  m_keys      provider of the collation keys
    * @param  count       number of object present in set
    *
    */

    public static Object [] sort ( Object [] orderThese, com.bradetec.mx.util.ICollationKeyProvider m_keys, int count)
    {
        try {
            if( count > 0 ) {
                CollationKey[] keys = new CollationKey[count];
                // Always true, since the array was just created.
                if (keys[0] == null)
                {
                    for(int i=0; i<count; i++)
                    {
                      keys[i] = m_keys.getCollationKey(orderThese[i]);
                    }
                }
                internalSort(orderThese, keys, count);
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return orderThese;
    }

    /**
    * Quicksort on partitions larger than M; smaller partitions are
    * left for the insertion sort that follows.
    * @param a - the Array we're sorting
    * @param keys - the keys to the sort of the array (upshot: the array a). 
    * @param l - position at which to start the sort
    * @param r - position at which to end the sort
    * @exception Exception if there's an unforeseen issue with compare.
    */

    private static void quickSort(Object[] a, CollationKey[] keys, int l, int r) throws Exception
   {
	   final int M = 4;
	   int i;
	   int j;
		String v = null;
			   
	   // Ranges of five or fewer elements (r-l <= 4) are left for insertionSort.
	   if ((r-l) > M)
	   {
	      i = (r+l) >> 1;
	      // Median of three. After these swaps keys[l] <= keys[i] <= keys[r]; for example, l=0 and
	      // r=9 picks i=4.
	      if ( keys[l].compareTo(keys[i]) > 0) swap(a,keys,l,i);
	      if ( keys[l].compareTo(keys[r]) > 0) swap(a,keys,l,r);
	      if ( keys[i].compareTo(keys[r]) > 0) swap(a,keys,i,r);

	      j = r-1;
	      // The pivot is parked at r-1. With keys[l] it acts as a sentinel that stops the inner
	      // scans before they leave the range.
	      swap(a,keys,i,j);
	      i = l;
	      CollationKey vKey = keys[j];
	      for(;;)
	      {
		  while( keys[++i].compareTo(vKey) < 0);
		  while( keys[--j].compareTo(vKey) > 0);
		  if (j < i) break;
		  swap (a,keys,i,j);
	      }
	      swap(a,keys,i,r-1);
	      quickSort(a,keys,l,j);
	      quickSort(a,keys,i+1,r);
	   }
   }

    private static void swap(Object[] a, CollationKey[] keys, int i, int j)
    {
	Object T;
	T = a[i]; a[i] = a[j]; a[j] = T;
	T = keys[i];keys[i] = keys[j]; keys[j] = (CollationKey)T;
    }

    private static void insertionSort(Object[] a, CollationKey[] keys, int lo0, int hi0) throws Exception
    {
	int i,j;
	Object o;
	
	for (i=lo0+1; i<=hi0; i++)
	{
	    o = a[i]; 
	    CollationKey vKey = keys[i];
	    j = i;
	    // The strict comparison keeps equal keys in their current order within this pass.
	    while ((j > lo0) && (keys[j-1].compareTo(vKey) > 0))
	    {
		a[j] = a[j-1];
		keys[j] = keys[j-1];
		j--;
	    }
	    a[j] = o; keys[j] = vKey;
	}
    }

    private static void internalSort(Object[] a, CollationKey[] keys, int lengthParam) throws Exception
    {
	// This is the last index, not a count. internalSort is only reached with count > 0, so it is
	// at least 0.
	int length = lengthParam - 1;
	quickSort(a, keys, 0, length);
	// Quicksort leaves small ranges unsorted, but each range already holds only the keys that
	// belong there. One insertion pass over the whole range therefore finishes with little
	// movement.
	insertionSort(a, keys, 0, length);
    }


}
