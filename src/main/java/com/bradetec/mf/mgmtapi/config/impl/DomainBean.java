/*
 * Concrete domain bean binding the generated AbstractDomainBean to IDomainBean, with no added
 * behaviour.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.mf.mgmtapi.config.IDomainBean;

public class DomainBean
extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractDomainBean
implements IDomainBean
{
	public DomainBean( MgmtBeanFactory _factory )
	{
		super( _factory );
	}
}
