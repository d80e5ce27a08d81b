package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Both compare methods have defaults: the three-argument form delegates to the two-argument one,
 * which reports every pair as equal. Subclasses override whichever they need.
 */
public abstract class AbstractElementComparator implements ElementComparator<IDirElement>
{
	public int compare(IDirElement el1, IDirElement el2, IDirectoryFileSystemService directoryService) throws Exception
	{
		//Override this method if you need access to Directory Queries via the IDirectoryFileSystemService object
		return compare(el1, el2);
	}


	/**
	 * Returning 0 leaves input order in place for a stable sort until a subclass overrides this.
	 */
	public int compare(IDirElement el1, IDirElement el2)
	{
		//Override this method if you need access only to the pure IDirElement object
		return 0;
	}
}
