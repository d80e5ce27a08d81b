package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractHostManagerBean;

/**
 *  Interface for the Host Manager bean
 *
 */
public interface IHostManagerBean extends IAbstractHostManagerBean
{
   // no special methods
}
