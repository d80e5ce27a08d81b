/*
 * Concrete logger bean that binds the generated abstract base to ILoggerBean. Its two nested
 * types, for metrics collection and component collections, forward the parent, name and new-object
 * flag to their generated parents without added logic.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.ILoggerBean;

public class LoggerBean
extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractLoggerBean
implements ILoggerBean
{
	public LoggerBean( MgmtBeanFactory _factory )
	{
		super( _factory );
	}


    /**
     * This is the logger's own metrics collection type, distinct from the same-named classes in
     * other beans.
     */
    public static class MetricsCollectionType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractLoggerBean.AbstractMetricsCollectionType implements com.bradetec.mf.mgmtapi.config.ILoggerBean.IMetricsCollectionType
{
    public MetricsCollectionType( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}
    /**
     * Pass-through type that gives component collections their ILoggerBean interface.
     */
    public static class ComponentCollectionsType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractLoggerBean.AbstractComponentCollectionsType implements com.bradetec.mf.mgmtapi.config.ILoggerBean.IComponentCollectionsType
{
    public ComponentCollectionsType( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}
}
