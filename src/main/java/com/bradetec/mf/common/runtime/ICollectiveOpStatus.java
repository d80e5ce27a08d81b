package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The results of one operation invoked on several components, one entry per component.
 */
public interface ICollectiveOpStatus extends Serializable
{
    /**
     * @return the number of entries.
     */
    public int getCount();

    /**
     * Indexes run from 0 to getCount() - 1, with one entry per component.
     */
    public String getComponentName(int index);

    public boolean operationIsSuccessful(int index);

    public Object getReturnValue(int index);

    public Throwable getThrowable(int index);
}
