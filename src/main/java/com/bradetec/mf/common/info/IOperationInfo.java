package com.bradetec.mf.common.info;

/**
 * Describes a management operation of a component.
 */
public interface IOperationInfo extends IManagementInfo
{
    /**
     * @return the class name of the operation's result.
     */
    public String getReturnType();
}
