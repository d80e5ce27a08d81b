package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.IDirectoryFileSystemService;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Serializable comparator for query results that may also consult the
 * IDirectoryFileSystemService while comparing.
 */
public interface ElementComparator<E> extends Comparator<E>, Serializable
{
	/**
	 * Compares two elements with access to the IDirectoryFileSystemService object.
	 * It is recommended to extend the class AbstractElementComparator.
	 *
	 * @param el1 first IDirElement object to be compared
	 * @param el2 second IDirElement object to be compared
	 * @param fileService IDirectoryFileSystemService object
	 * @return int result of comparison. If negative then el1 is before el2
	 * 			If positive then el1 is after el2. If zero than it does not matter
	 */
    public int compare(E el1, E el2, IDirectoryFileSystemService fileService) throws Exception;
    
}
