/*
 * Concrete generic component bean that binds AbstractGenericComponentBean to IGenericComponentBean
 * and adds nothing else.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.mf.mgmtapi.config.IGenericComponentBean;

public class GenericComponentBean
extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractGenericComponentBean
implements IGenericComponentBean
{
	public GenericComponentBean( MgmtBeanFactory _factory )
	{
		super( _factory );
	}
}
