package com.bradetec.ma.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.impl.AbstractMgmtBeanFactory;

/**
 * The factory that management beans are built by and refer to; the generated factories of each
 * product area extend it and register their bean types.
 */
public class MgmtBeanFactory extends AbstractMgmtBeanFactory
{
    /**
     * createBeanObject passes the factory as a MgmtBeanFactory, so factories must be instances of
     * this class.
     */
    public MgmtBeanFactory()
    {
        super();
    }
}
