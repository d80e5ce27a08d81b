package com.bradetec.mf.framework.elementversion;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Told of the changes of the directory service once each change is committed.
 */
public interface IArrayElementNotificationListener
{
    /**
     * Changes (deltas, deletes, envelopes) of any folders.
     */
    public void elementsChanged(IBasicElement[] elements);

    /**
     * Whole elements written together, all in the same folder.
     */
    public void elementsChanged(IDirElement[] elements);
}
