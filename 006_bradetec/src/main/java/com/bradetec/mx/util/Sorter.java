/*
 * Sorts an array of objects in place by locale-sensitive collation order of a string key per
 * element, keeping a parallel CollationKey array aligned with it so every swap moves both
 * together. The public overloads build or accept the keys, then internalSort runs a
 * median-of-three quicksort that leaves ranges of five or fewer elements unordered, and a final
 * insertion sort over the whole range finishes them. Every public overload catches any exception,
 * prints its stack trace and still returns the array.
 */
package com.bradetec.mx.util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Vector;

/**
 * Utility class for sorting.
 */
public final class Sorter
{
    
    /**
     * Shared collator for the default locale; the keys it builds decide the order for every
     * overload except the one that takes a key provider.
     */
    public static final Collator COLLATOR = Collator.getInstance();

    /**
     * Sorts the strings of the given vector into a new array.
     * @param v the vector of strings
     */
    public static String[] sort(Vector v)
    {
        // Copies into a new array, so the vector keeps its own order; a non-String element makes
        // copyInto throw before the try below is reached.
        String[] arr = new String[v.size()];
        v.copyInto(arr);
        try
        {
            // The cast holds because the returned array is arr itself.
            arr = (String[]) sort(arr, arr.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return arr;
    }

    
    public static Object[] sort(Object[] arr)
    {
        return sort(arr, arr.length);
    }
   
   
    public static Object[] sort(Object[] arr, int length)
    {
        
        try
        {
            // A fresh all-null key array makes the three-argument overload compute every key
            // itself.
            sort(arr, new CollationKey[length], length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return arr;
    }
 
    /**
     * Sorts the first length elements of the array in place, building the
     * collation keys first if they are not given.
     * @param arr the array to sort
     */
    public static Object[] sort(Object[] arr, CollationKey[] colKeys, int length)
    {
        
        try
        {        
            if ( length > 0 )
            {
                
                // Keys are computed only when the first slot is null; otherwise the first length
                // supplied keys are used as they stand and must line up with arr.
                if ( colKeys[0] == null )
                {
                    for ( int i = 0; i < length; i++ )
                    {                
                        Object theElem = null;
                                                
                        // Key text is a String as is, the first element of an Object[] row (which
                        // must itself be a String), or else toString().
                        if ( arr[i] instanceof String )
                        {
                            theElem = (String)arr[i];
                        }
                        else if ( arr[i] instanceof Object[])
                        {
                            Object[] o = (Object[])arr[i];
                            theElem = (String)o[0];
                        }
                        else
                        {   
                            theElem = arr[i].toString();
                        }

                        colKeys[i] = COLLATOR.getCollationKey((String)theElem);
                    }                    
                }
                internalSort(arr, colKeys, length);
            }
        }                
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return arr;
    }
    
    
    /**
     * Sorts the first length elements of the array in place, using the
     * collation keys supplied by the given provider.
     * @param arr the array to sort
     */
    public static Object[] sort(Object[] arr, ICollationKeyProvider colKeyProvider, int length)
    {
        
        try
        {        
            if ( length > 0 )
            {
                // Keys come from the provider, one per element among the first length.
                CollationKey[] colKeys = new CollationKey[length];
                
                if ( colKeys[0] == null )
                {
                    for ( int i = 0; i < length; i++ )
                    {                
                        colKeys[i] = colKeyProvider.getCollationKey(arr[i]);
                    }                    
                }
                internalSort(arr, colKeys, length);
            }
        }                
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return arr;
    }
        
    
    
    private static void quickSort(Object[] arr, CollationKey[] colKeys, int lObound, int uObound) throws Exception
    {
        int cutoffPoint = 4;
        int iPivEl = 0;
        Object tmp = null;

        int diff = uObound - lObound;
        // Ranges spanning five or fewer elements (diff up to 4) are left for the final insertion
        // sort.
        if (diff > cutoffPoint)
        {

            // Median-of-three: bounds 0 and 10 give midpoint 5, and the three conditional swaps
            // leave the keys at 0, 5 and 10 in ascending order.
            iPivEl = (uObound + lObound) >> 1;

            CollationKey t2 = colKeys[lObound];
            CollationKey t3 = colKeys[iPivEl];

            if (t2.compareTo(t3) > 0)
            {
                swap(arr, colKeys, lObound, iPivEl);
            }

            t2 = colKeys[lObound];
            CollationKey t4 = colKeys[uObound];

            if (t2.compareTo(t4) > 0)
            {
                swap(arr, colKeys, lObound, uObound);
            }

            CollationKey t5 = colKeys[iPivEl];
            if (t5.compareTo(colKeys[uObound]) > 0)
            {
                swap(arr, colKeys, iPivEl, uObound);
            }

            // The pivot moves to uObound - 1; the key at lObound is no greater and the key at
            // uObound no smaller than it, so the two scans below stop without bounds checks.
            swap(arr, colKeys, iPivEl, uObound - 1);
            int i = lObound;
            int j = uObound - 1;

            CollationKey vol = colKeys[j];

            for (;;)
            {
                while (colKeys[++i].compareTo(vol) < 0)
                    ;
                while (colKeys[--j].compareTo(vol) > 0)
                    ;
                // Once the scans cross, the pivot is swapped into slot i, its final place, and the
                // parts on either side are sorted recursively.
                if (j < i)
                    break;
                else
                    swap(arr, colKeys, i, j);
            }

            swap(arr, colKeys, i, uObound - 1);
            quickSort(arr, colKeys, lObound, j);
            quickSort(arr, colKeys, i + 1, uObound);
        }
    }

    private static void swap(Object[] arr, CollationKey[] colKeys, int l, int r)
    {
        Object tmp = arr[l];
        arr[l] = arr[r];
        arr[r] = tmp;

        CollationKey tmpColKey = colKeys[l];
        colKeys[l] = colKeys[r];
        colKeys[r] = tmpColKey;
    }

    /*
     * sorts elements belonging to the range s, p from array using collation key collection. the elements in the 
     * collation key collection must have the same relative position as the elements in array.
     */
    private static void insertionSort(Object[] arr, CollationKey[] colKeys, int s, int p) throws Exception
    {
        int j;

        for (int k = s + 1; k <= p; k++)
        {

            Object el = arr[k];
            CollationKey colKey = colKeys[k];

            j = k;

            // Shifts each larger key and its element one slot right, then drops the saved pair
            // into the gap; the strict greater-than keeps equal keys in input order.
            while ( (j > s) && (colKeys[j-1].compareTo(colKey) > 0))     
            {

                arr[j] = arr[j - 1];
                colKeys[j] = colKeys[j - 1];
                j = j - 1;
            }

            arr[j] = el;
            colKeys[j] = colKey;
        }
    }

    private static void internalSort(Object[] arr, CollationKey[] colKeys, int length) throws Exception
    {
        // Turns the count into the last inclusive index; for 3 elements quickSort(0, 2) does
        // nothing since 2 <= 4, and insertion sort does all the work.
        length --;
        quickSort(arr, colKeys, 0, length);
        insertionSort(arr, colKeys, 0, length);
    }
}
