package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractDomainBean;

/**
 * Marker interface to denote the DomainBean
 */
public interface IDomainBean extends IAbstractDomainBean
{
}
