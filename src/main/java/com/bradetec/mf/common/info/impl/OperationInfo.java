package com.bradetec.mf.common.info.impl;

import com.bradetec.mf.common.info.IOperationInfo;

import java.lang.reflect.Method;

import javax.management.MBeanOperationInfo;

/**
 * A JMX operation description built from the method that carries out the operation.
 */
public class OperationInfo extends MBeanOperationInfo implements IOperationInfo
{
    private static final long serialVersionUID = 0L;

    public OperationInfo(String description, Method method)
    {
        // JMX takes the name, parameter signature and return type from the method, and sets the
        // impact to UNKNOWN.
        super(description, method);
    }
}
