package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 *  The base class for element comparators.  Provides an empty body for the non-file system aware comparator compare
 *  method.  Extend this class if filesystem access is unnecessary.
 */
public abstract class AbstractElementComparator implements ElementComparator<IDirElement>
{
    /**
     * The filesystem-aware variant ignores the service and delegates to the two-argument compare,
     * so subclasses only need to override that one.
     */
    public int compare(IDirElement element1, IDirElement element2, IDirectoryFileSystemService dirFSS)
            throws Exception
    {
        return compare(element1, element2);
    }

    /**
     * Returns 0 by default, so all elements compare as equal and their order is left unchanged.
     */
    public int compare(IDirElement element1, IDirElement element2)
    {
        // No comparison.
        return 0;
    }
}
