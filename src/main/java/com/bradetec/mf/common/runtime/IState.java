package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The state of a runtime object.
 */
public interface IState extends Serializable
{
    public IIdentity getRuntimeIdentity();

    /**
     * An index into the implementing type's STATE_TEXT table.
     */
    public short getState();

    public String getStateString();
}
