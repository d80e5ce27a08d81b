package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractGenericComponentBean;

/**
 * This interface represents the Generic Component bean.
 */
public interface IGenericComponentBean extends IAbstractGenericComponentBean
{
   // no special methods
}
