/*
 * Concrete host manager bean that pairs AbstractHostManagerBean with IHostManagerBean, with no
 * added logic.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;

public class HostManagerBean
extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractHostManagerBean
implements IHostManagerBean
{
	public HostManagerBean( MgmtBeanFactory _factory )
	{
		super( _factory );
	}
}
