package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.impl.Element;

import java.util.ArrayList;

/**
 * A list of changed elements that keeps an estimate of the size of its contents, so that the
 * notifications sent to a container can be cut into batches of a bounded size.
 */
public final class SizedArrayList extends ArrayList
{
    private static final long serialVersionUID = 0L;

    /**
     * Only add(Object) changes this; other ways of adding or removing items leave it as it is.
     */
    private int m_estimatedContentSize;

    /**
     * Only Element and IDeltaElement items add to the estimate; any other item is stored but
     * counts as zero bytes.
     */
    public boolean add(Object item)
    {
        if (item instanceof Element)
        {
            m_estimatedContentSize += ((Element)item).estimateSize();
        }
        else if (item instanceof IDeltaElement)
        {
            m_estimatedContentSize += ((IDeltaElement)item).toBytes().length;
        }
        return super.add(item);
    }

    /**
     * @return the estimated size in bytes of the elements added
     */
    public int getEstimatedContentSize()
    {
        return m_estimatedContentSize;
    }
}
